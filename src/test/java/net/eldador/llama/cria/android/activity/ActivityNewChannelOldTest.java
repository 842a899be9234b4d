/*
 * Tests ActivityNewChannelOld, a chat screen built on a ViewPager. It opens the screen on a joined
 * channel, sends a line from its input, follows a new join to its page, and checks that a
 * destroyed screen is no longer registered with the service. The controller is kept in a field so
 * that tearDown can close a screen that a failing test left open.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityNewChannelOldTest {
    private ServiceCria service;
    private ActivityController<ActivityNewChannelOld> controller;

    @After
    public void tearDown() {
        // a page left open would go on clearing notifications after the test
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestSupport.logout(service);
    }

    @Test
    public void opensOnChannelSendsAndFollowsJoin() throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("Botdom");
        // The screen is opened only after the service has the channel, so its page exists when the
        // adapter is built.
        TestSupport.waitFor(true, () -> service.channelNames.contains("#Botdom"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNewChannelOld.class)
                .putExtra("channelName", "#Botdom");
        controller = Robolectric.buildActivity(ActivityNewChannelOld.class, intent).setup();
        ActivityNewChannelOld activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TestSupport.waitFor(true, () -> pager.getAdapter() != null);
        // With one channel joined there are two pages, and the screen opens on #Botdom. The join
        // below raises this to three.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("#Botdom", activity.getCurrentChannelName());

        activity.txtSend.setText("hello from the old screen");
        activity.findViewById(R.id.btnSend).performClick();
        // Sending writes a packet for chat:Botdom with the text as a msg main body, and clears the
        // input box.
        TestSupport.waitFor(true, () -> StandIns.damn().received("TestUser")
                .contains("send chat:Botdom\n\nmsg main\n\nhello from the old screen"));
        assertEquals("", activity.txtSend.getText().toString());

        service.cria.sendJoinChannel("Lounge");
        TestSupport.waitFor(true, () -> pager.getAdapter().getCount() == 3);
        // A new join adds a page and makes it the current one.
        assertEquals("#Lounge", activity.getCurrentChannelName());

        // a closed screen leaves nothing behind in the service
        activity.finish();
        controller.pause().stop().destroy();
        // Nulled so that tearDown does not destroy the same screen twice.
        controller = null;
        assertFalse(TestSupport.registered(service, activity));
    }
}
