package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void launchStartsServiceAndIsRefusedByLicenceCheck() {
        ServiceCria service = Robolectric.setupService(ServiceCria.class);
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), ServiceCria.class),
                service.onBind(new Intent()));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ServiceCria.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals("Error: This app is NOT licensed!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
