/*
 * Sets up the service binding as TestSupport.bindService does, but with no licence set and no
 * login, then creates ActivityMain and idles the main looper once. It then prints the app label
 * and package, the service ActivityMain started, the latest toast, the next activity and whether
 * the launcher finished, printing "none" where no service or activity was started. Nothing is
 * asserted, so the run fails only on an exception.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import net.eldador.llama.cria.android.activity.ActivityMain;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/**
 * The README's start command: runs the app from its launcher in Robolectric, with the stand-ins
 * up, and prints what it shows. Not part of the test run (the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        ServiceCria service = Robolectric.setupService(ServiceCria.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceCria.class),
                service.onBind(new Intent(app, ServiceCria.class)));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs work the launcher posted, so a started service or next screen is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("=== " + app.getString(app.getApplicationInfo().labelRes) + " (" + app.getPackageName() + ")");
        System.out.println("=== service started: " + (started == null ? "none" : started.getComponent().getShortClassName()));
        System.out.println("=== shown: " + ShadowToast.getTextOfLatestToast());
        System.out.println("=== next screen: " + (next == null ? "none" : next.getComponent().getShortClassName()));
        System.out.println("=== launcher finished: " + main.isFinishing());
    }
}
