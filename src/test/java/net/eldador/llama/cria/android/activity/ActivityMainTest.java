/*
 * Tests what ActivityMain does at launch: it starts ServiceCria, and then either the licence check
 * refuses it or a missing network shows a notice. Before each test, bind registers a ServiceCria
 * binder with the shadow application. A bindService from the activity then connects without the
 * test setting up anything for the licence check.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;

import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private Application app;

    /** The host's part of binding only: the licence stays the launcher's own business. */
    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        ServiceCria service = Robolectric.setupService(ServiceCria.class);
        // Any bindService for this ComponentName receives the binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceCria.class),
                service.onBind(new Intent()));
    }

    @Test
    public void launchStartsServiceAndIsRefusedByLicenceCheck() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs the steps the launch posted to the main thread, so that the toast and the finish
        // have happened before the assertions.
        ShadowLooper.idleMainLooper();
        ShadowApplication shadow = shadowOf(app);
        assertEquals(ServiceCria.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals("Error: This app is NOT licensed!", ShadowToast.getTextOfLatestToast());
        // When the launch is refused, it shows the toast, stops the service it started, finishes
        // and opens no other screen.
        assertEquals(ServiceCria.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchWithoutNetworkShowsNoInternetNotice() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both wifi and mobile are reported as DISCONNECTED, so the launch sees no network.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, false));
        }
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("No internet connection. Connect to a network and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // In this case no stop of the service is recorded, unlike the licence refusal.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
