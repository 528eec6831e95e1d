/*
 * Robolectric tests of the report flow: choosing state, municipality and parish, sending a report,
 * listing saved reports, resending or deleting them from a context menu, and the logout and
 * navigation menus. A report is saved on the phone before sending, and the server's answer decides
 * whether its status becomes 1 (sent) or stays 0. Logins are simulated by writing the preferences
 * the splash screen reads, with account id 7, and the database is read back through DataBaseHelper
 * to check what was stored.
 */
package ve.gob.cenditel.alertatemprana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServicesServer;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends ServerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Account id 7 is what the sent reports must carry as account.
     */
    private void saveLogin() {
        app.getSharedPreferences("atpref", Context.MODE_PRIVATE).edit()
                .putString("loginKey", "true").putString("idKey", "7").commit();
    }

    /** The app started after a login: the remembered login opens MainActivity. */
    private MainActivity loggedIn() {
        saveLogin();
        // Starting the splash screen with a stored login goes straight to MainActivity.
        return next(Robolectric.setupActivity(SplashScreenActivity.class), MainActivity.class);
    }

    private static <T extends Activity> T pick(Activity places, int position, Class<T> expected) {
        // The states, municipalities and parishes screens each use the list id states_list, so one
        // helper taps any of them.
        shadowOf((ListView) places.findViewById(R.id.states_list)).performItemClick(position);
        return next(places, expected);
    }

    private static ListAdapter list(Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getAdapter();
    }

    /** Chooses a menu item of the activity's own options menu. */
    private static void menu(Activity activity, int itemId) {
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, so the item ids match its
        // inflated menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    private ReportFormActivity sendReport() {
        // Positions 12, 0 and 0 reach the first parish of the first municipality of Mérida, as
        // choosePlace checks.
        ReportFormActivity form = pick(pick(pick(loggedIn(), 12, MunicipalitiesListActivity.class), 0,
                ParishesListActivity.class), 0, ReportFormActivity.class);
        ((Spinner) form.findViewById(R.id.issues_list)).setSelection(2, false);
        // Idling the main looper delivers the spinner's selection callback before the send;
        // position 2 is the third issue, which the server should receive as issue 3.
        shadowOf(Looper.getMainLooper()).idle();
        // Quotes, a newline and a backslash check that the comment arrives with only the quotes
        // dropped.
        type(form, R.id.issue_comment, "Crecida del \"río\" Chama\nC:\\fotos");
        menu(form, R.id.action_send_report);
        return form;
    }

    private List<ReportItem> reports() {
        return new DataBaseHelper(app).getAllReports();
    }

    private void saveReport(int status) throws Exception {
        DataBaseHelper db = new DataBaseHelper(app);
        db.createDataBase();
        // setReport returns the new id, which then gets the wanted status; issue 1 is Inundación.
        db.setReportStatus(db.setReport(520, 1, "Quebrada desbordada\nC:\\fotos"), status);
    }

    /** Long-presses a report as a user would, and returns the titles of the context menu. */
    private static String longPress(ReportListActivity activity, int position) {
        ListView listView = (ListView) activity.findViewById(R.id.reports_list);
        // Robolectric shows the context menu as an alert dialog whose list items are the menu
        // titles, joined here with commas.
        listView.showContextMenuForChild(listView.getChildAt(position));
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(items.getItem(i));
        }
        return titles.toString();
    }

    private static void chooseInDialog(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void choosePlace() {
        MunicipalitiesListActivity municipalities = pick(loggedIn(), 12, MunicipalitiesListActivity.class);
        assertEquals(23, list(municipalities, R.id.states_list).getCount());
        assertEquals("Alberto Adriani", list(municipalities, R.id.states_list).getItem(0).toString());

        ParishesListActivity parishes = pick(municipalities, 0, ParishesListActivity.class);
        assertEquals(7, list(parishes, R.id.states_list).getCount());

        ReportFormActivity form = pick(parishes, 0, ReportFormActivity.class);
        assertEquals("Mérida >> Alberto Adriani >> Gabriel Picón González",
                ((TextView) form.findViewById(R.id.geo_position_path)).getText().toString());
        Spinner issues = (Spinner) form.findViewById(R.id.issues_list);
        assertEquals(6, issues.getAdapter().getCount());
        assertEquals("Inundación", issues.getAdapter().getItem(0).toString());
    }

    @Test
    public void sendReport_isSavedSentAndReceived() throws Exception {
        ReportFormActivity form = sendReport();

        waitForToast("Alerta enviada.");
        next(form, ReportListActivity.class);
        Map<String, String> received = server.getReports().get(0);
        // The parish id received matches the one the form was opened with.
        assertEquals(String.valueOf(form.parish_id), received.get("parish"));
        assertEquals("3", received.get("issue"));
        assertEquals("7", received.get("account"));
        assertEquals("Crecida del río Chama\nC:\\fotos", received.get("comment"));
        // The answered report is stored as sent, with status 1.
        assertEquals(1, reports().get(0).getStatus());
    }

    @Test
    public void sendReport_failedStaysUnsent() throws Exception {
        // With the server down, the report is still saved, the failure toast shows and the form
        // moves to the report list.
        server.stop();
        ReportFormActivity form = sendReport();
        waitForToast("La alerta no fue enviada reintentelo mas tarde.");
        next(form, ReportListActivity.class);

        // A server that can't decrypt the report answers an error status.
        server = new WebServicesServer(WebServicesServer.KEY_FILE);
        server.start();
        // A fresh key pair's public key replaces the app's key, so the server can't decrypt what
        // it receives.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        try (FileOutputStream out = new FileOutputStream(new File(app.getApplicationInfo().dataDir, "public.der"))) {
            out.write(generator.generateKeyPair().getPublic().getEncoded());
        }
        // Clearing the recorded toasts makes the next wait need a new toast with the same text.
        ShadowToast.reset();
        form = sendReport();
        waitForToast("La alerta no fue enviada reintentelo mas tarde.");
        next(form, ReportListActivity.class);

        // Neither report reached the server, and both stay saved as unsent.
        assertTrue(server.getReports().isEmpty());
        assertEquals(2, reports().size());
        assertEquals(0, reports().get(0).getStatus());
        assertEquals(0, reports().get(1).getStatus());
    }

    @Test
    public void listReports() throws Exception {
        saveReport(0);
        // The list shows newest first, so the sent report is child 0 and the unsent one child 1.
        saveReport(1);
        ListView listView = (ListView) Robolectric.setupActivity(ReportListActivity.class).findViewById(R.id.reports_list);

        View sent = listView.getChildAt(0);
        assertEquals("Inundación", ((TextView) sent.findViewById(R.id.list_text)).getText().toString());
        assertEquals("Quebrada desbordada\nC:\\fotos", ((TextView) sent.findViewById(R.id.secondLine)).getText().toString());
        // Date and time are joined by a space, in the dd/MM/yyyy and hh:mm a formats.
        assertTrue(((TextView) sent.findViewById(R.id.date_text)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
        // Sent reports show ic_sent; unsent ones show ic_alert.
        assertEquals(R.drawable.ic_sent, shadowOf(((ImageView) sent.findViewById(R.id.list_status)).getDrawable()).getCreatedFromResId());
        View unsent = listView.getChildAt(1);
        assertEquals(R.drawable.ic_alert, shadowOf(((ImageView) unsent.findViewById(R.id.list_status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contextMenuOffersResendOnlyForUnsent() throws Exception {
        saveReport(0);
        saveReport(1);
        ReportListActivity activity = Robolectric.setupActivity(ReportListActivity.class);

        // The sent report offers only delete; the unsent one offers resend first, then delete.
        assertEquals("Eliminar", longPress(activity, 0));
        assertEquals("Reenviar, Eliminar", longPress(activity, 1));
    }

    @Test
    public void resendUnsentReport() throws Exception {
        // Logging in sets the account id that the resent report must carry.
        loggedIn();
        saveReport(0);
        ReportListActivity activity = Robolectric.setupActivity(ReportListActivity.class);

        longPress(activity, 0);
        // Item 0 of the unsent report's menu is Reenviar.
        chooseInDialog(0);
        waitForToast("Alerta enviada.");
        next(activity, ReportListActivity.class);
        assertEquals("Quebrada desbordada\nC:\\fotos", server.getReports().get(0).get("comment"));
        assertEquals("7", server.getReports().get(0).get("account"));
        // After the server accepts it, the report's status becomes 1.
        assertEquals(1, reports().get(0).getStatus());
    }

    @Test
    public void deleteReportAfterConfirming() throws Exception {
        saveReport(0);
        saveReport(1);
        ReportListActivity activity = Robolectric.setupActivity(ReportListActivity.class);

        longPress(activity, 0);
        // Position 0 holds the sent report, whose only item is Eliminar; the negative button of
        // the confirmation keeps both reports.
        chooseInDialog(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reports().size());

        longPress(activity, 0);
        chooseInDialog(0);
        // The positive button deletes the report, updates the list and leaves the unsent one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reporte eliminado", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity, R.id.reports_list).getCount());
        assertEquals(1, reports().size());
        assertEquals(0, reports().get(0).getStatus());
    }

    @Test
    public void logOutFromEachScreen() {
        MainActivity main = loggedIn();
        MunicipalitiesListActivity municipalities = pick(main, 0, MunicipalitiesListActivity.class);
        ParishesListActivity parishes = pick(municipalities, 0, ParishesListActivity.class);
        ReportListActivity reportList = Robolectric.setupActivity(ReportListActivity.class);

        for (Activity activity : new Activity[] {main, municipalities, parishes, reportList}) {
            // The login is stored again before each screen, since the previous logout cleared it.
            saveLogin();
            menu(activity, R.id.action_logout);
            next(activity, SplashScreenActivity.class);
            assertFalse(app.getSharedPreferences("atpref", Context.MODE_PRIVATE).contains("loginKey"));
        }
        // After logging out, the splash screen stays on the form and starts nothing.
        Robolectric.setupActivity(SplashScreenActivity.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void moveBetweenScreens() {
        MainActivity main = loggedIn();
        MunicipalitiesListActivity municipalities = pick(main, 0, MunicipalitiesListActivity.class);
        ParishesListActivity parishes = pick(municipalities, 0, ParishesListActivity.class);

        for (Activity activity : new Activity[] {main, municipalities, parishes}) {
            // The check report item opens the report list from each list screen.
            menu(activity, R.id.action_check_report);
            next(activity, ReportListActivity.class);
        }
        ReportListActivity reportList = Robolectric.setupActivity(ReportListActivity.class);
        // From the report list, the make report item leads back to MainActivity.
        menu(reportList, R.id.action_make_report);
        next(reportList, MainActivity.class);
    }
}
