package ve.gob.cenditel.alertatemprana;

import android.app.Application;

/**
 * Application object that holds the id of the logged in account for the activities that send
 * reports.
 */
public class GlobalClass extends Application {

    /**
     * This is null until a login or a remembered login sets it. It lives only in memory, for the
     * life of the process.
     */
    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
