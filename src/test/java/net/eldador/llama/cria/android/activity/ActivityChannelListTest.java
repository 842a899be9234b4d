/*
 * Robolectric tests that run ActivityChannelList against a ServiceCria logged in through
 * TestSupport. They check the rows the list shows, what a tap or a context menu on a row starts or
 * sends, and what logging out from the menu does. Each test stores the service it gets in the
 * service field so that tearDown can log that session out. Work on the service finishes in the
 * background, so the tests call TestSupport.waitFor on a condition before they read state.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityChannelListTest {
    /**
     * Assigned by each test, so that tearDown logs out the session that test opened.
     */
    private ServiceCria service;

    @After
    public void tearDown() {
        TestSupport.logout(service);
    }

    /**
     * Reads the adapter's items in order so that a test can compare the whole list with one
     * assertEquals. It calls getAdapter() on every pass, so it reflects the adapter in use at the
     * time of the call.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void rowsOpenChannelsAndPartFromContextMenu() throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("Lounge");
        service.cria.sendJoinChannel("Botdom");
        service.cria.sendJoinPChat("OtherUser");
        // The service holds four names here: SYSTEM plus the three joins. Waiting for all four
        // keeps the screen from building its rows before every join has arrived.
        TestSupport.waitFor(true, () -> service.channelNames.size() == 4);
        ActivityChannelList activity = Robolectric.buildActivity(ActivityChannelList.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        TestSupport.waitFor(true, () -> list.getAdapter() != null);
        // The screen adds a fixed Developer Messages row first and sorts the channels, so #Botdom
        // comes before #Lounge even though Lounge was joined first.
        assertEquals(Arrays.asList("Developer Messages", "SYSTEM", "#Botdom", "#Lounge", "@OtherUser"), rows(list));

        // Row 2 is #Botdom, and its text is passed unchanged as the channelName extra of the chat
        // screen.
        shadowOf(list).performItemClick(2);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityNewChannel.class.getName(), chat.getComponent().getClassName());
        assertEquals("#Botdom", chat.getStringExtra("channelName"));
        // Row 0 opens ActivityDevMsg. The service here was never refused, so unlike the next test
        // no isDAProblem extra is added.
        shadowOf(list).performItemClick(0);
        Intent dev = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDevMsg.class.getName(), dev.getComponent().getClassName());
        assertFalse(dev.hasExtra("isDAProblem"));

        // Rows 0 and 1 offer no context menu; the others offer "Part".
        list.showContextMenuForChild(list.getChildAt(1));
        // A null here shows that row 1 opened no dialog, because nothing earlier in this test
        // showed one.
        assertNull(ShadowDialog.getLatestDialog());
        list.showContextMenuForChild(list.getChildAt(3));
        // Row 3 is #Lounge, and item 0 of its menu is Part.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // The row goes away only after the part has gone to the server and back. The recorded
        // packet names the channel without its '#' prefix.
        TestSupport.waitFor(true, () -> !rows(list).contains("#Lounge"));
        assertTrue(StandIns.damn().received("TestUser").contains("part chat:Lounge\n"));
    }

    @Test
    public void devMessagesRowAfterRefusalOpensServerDownMenu() {
        service = TestSupport.bindService();
        // Set before the screen is built, so that the Developer Messages row carries
        // isDAProblem=true.
        service.wasRefused = true;
        ActivityChannelList activity = Robolectric.buildActivity(ActivityChannelList.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        TestSupport.waitFor(true, () -> list.getAdapter() != null);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isDAProblem", false));

        // The intent from the tap is replayed into a real ActivityDevMsg. With isDAProblem set,
        // its menu offers menuContactDA and drops menuRate.
        ActivityDevMsg dev = Robolectric.buildActivity(ActivityDevMsg.class, intent).setup().get();
        MenuBuilder menu = new MenuBuilder(dev);
        dev.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menuContactDA));
        assertNull(menu.findItem(R.id.menuRate));
    }

    @Test
    public void logoutDisconnectsAndServiceClosesScreens() throws Exception {
        service = TestSupport.login("TestUser");
        // not bound yet: nothing to save
        ActivityChannelList unbound = Robolectric.buildActivity(ActivityChannelList.class).create().get();
        MenuBuilder menu = new MenuBuilder(unbound);
        unbound.onCreateOptionsMenu(menu);
        // Saving from a screen that is created but not yet bound does nothing: no toast is shown.
        unbound.onOptionsItemSelected(menu.findItem(R.id.menuSaveChannels));
        assertNull(ShadowToast.getTextOfLatestToast());
        ActivityChannelList activity = Robolectric.buildActivity(ActivityChannelList.class).setup().get();
        ActivityDevMsg other = Robolectric.buildActivity(ActivityDevMsg.class).setup().get();
        TestSupport.waitFor(true, () -> true);
        // Logout finishes this screen and clears userName at once. The other open screen is closed
        // later by the service, so the test waits for it.
        shadowOf(activity).clickMenuItem(R.id.menuLogout);
        assertTrue(activity.isFinishing());
        assertNull(service.userName);
        TestSupport.waitFor(true, () -> other.isFinishing());
        // After logout the server has recorded the disconnect packet, the client reports it is no
        // longer connected and the service has stopped itself.
        assertTrue(StandIns.damn().received("TestUser").contains("disconnect\n"));
        assertFalse(service.cria.isConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
