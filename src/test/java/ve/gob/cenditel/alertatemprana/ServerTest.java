/*
 * Base for Robolectric activity tests that talk to the local web services server over HTTP. A new
 * server object is built and started before each test and stopped after it, and `stopServer` must
 * run before the next test starts because every instance binds the same fixed port. The static
 * helpers act on activities as a user would: they type into fields, click buttons found by their
 * label, and open the activity that an action launched. `waitFor` then polls until the server's
 * answers have reached the UI.
 */
package ve.gob.cenditel.alertatemprana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServicesServer;

/**
 * Runs each test against the stand-in web services server of stubs/server.
 */
abstract class ServerTest {

    /**
     * This is a fresh instance for each test, so subclasses can seed it with `addAccount` or
     * inspect `getReports` without seeing data from earlier tests.
     */
    WebServicesServer server;

    @Before
    public void startServer() throws Exception {
        server = new WebServicesServer(WebServicesServer.KEY_FILE);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for the web service callbacks. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // `idle()` runs tasks posted to the main thread, and the sleep leaves time for the HTTP
        // threads. With 400 rounds of 50 ms, the wait gives up after about 20 seconds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This checks the condition again, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the most recent toast is compared, so a matching toast that a later one replaced
        // counts as not shown.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Builds the activity that the given one started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Each call takes the next queued intent, so repeated calls step through the activities
        // that were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Clicks the button that shows the text, as a user would. */
    static void click(Activity activity, String text) {
        // When no button carries the text, `findButton` returns null and this line throws
        // `NullPointerException`.
        findButton(activity.getWindow().getDecorView(), text).performClick();
    }

    private static Button findButton(View view, String text) {
        // The search is depth-first in child order and returns the first exact, case-sensitive
        // match.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
