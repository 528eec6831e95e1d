/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves: a plain
 * Activity whose getSupportActionBar() wraps the platform's own action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // This always gives a wrapper, even around a null platform bar, unlike the support
        // library, which returns null when there is no action bar.
        return new ActionBar(getActionBar());
    }
}
