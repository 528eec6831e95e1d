/*
 * Robolectric checks of the app start: the manifest launcher opens the login form with the public
 * key already copied, and MainActivity lists the states in resource order.
 */
package ve.gob.cenditel.alertatemprana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is resolved from the manifest, so the test follows whatever activity is
        // declared there.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(SplashScreenActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_text_user).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_text_pass).getVisibility());
        // The key is copied into the data directory during launch, before any login.
        assertTrue(new File(app.getApplicationInfo().dataDir, "public.der").exists());
        // With no stored login, the splash screen starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainActivityListsTheStates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView states = (ListView) activity.findViewById(R.id.states_list);

        // The list holds 24 states, from Amazonas at position 0 to Distrito Capital at 23.
        assertEquals(24, states.getAdapter().getCount());
        assertEquals("Amazonas", states.getAdapter().getItem(0).toString());
        assertEquals("Distrito Capital", states.getAdapter().getItem(23).toString());
    }
}
