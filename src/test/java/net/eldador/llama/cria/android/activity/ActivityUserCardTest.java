/*
 * Tests ActivityUserCard, opened with a user name in EXTRA_USERNAME that keeps its leading symbol
 * such as "~" or "$". One test waits for the card's whois list and taps a room row to join it. The
 * other reads the visibility of the ignore and unignore items through shown, toggles ignore from
 * the menu, opens the profile link, and checks that a "$" user gets neither item. Both log
 * TestUser in first, and tearDown stops that client and any peer.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserCardTest {
    private ServiceCria service;
    /**
     * Set only in the whois test, hence the null check in tearDown.
     */
    private Peer peer;

    @After
    public void tearDown() {
        TestSupport.logout(service);
        if (peer != null) {
            peer.close();
        }
    }

    private static ActivityUserCard open(String user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserCard.class)
                .putExtra(ActivityUserCard.EXTRA_USERNAME, user);
        return Robolectric.buildActivity(ActivityUserCard.class, intent).setup().get();
    }

    /** Menu items visible after the screen prepares its menu: ignore, unignore. */
    private static List<Boolean> shown(ActivityUserCard activity) {
        // A fresh menu is created and then prepared on each call, since onPrepareOptionsMenu is
        // where visibility follows the ignore state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The order is ignore, then unignore, so a user not ignored gives [true, false].
        return Arrays.asList(menu.findItem(R.id.menuIgnore).isVisible(), menu.findItem(R.id.menuUnignore).isVisible());
    }

    @Test
    public void whoisRowsAndJoinFromCard() throws Exception {
        service = TestSupport.login("TestUser");
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel("CardRoomD");
        // OtherUser must already be in a room when the card opens, for the whois reply to list it.
        TestSupport.waitFor(true, () -> StandIns.damn().members("CardRoomD") != null);
        ActivityUserCard activity = open("~OtherUser");
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The adapter only appears once the whois reply has been handled on the main looper.
        TestSupport.waitFor(true, () -> list.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with no recycled view, and the cast expects every row to be a
            // TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // Real name, then (gpc "guest" shows no gpc row) the rooms under their header.
        assertEquals(Arrays.asList("Other User", "Chatrooms", "#CardRoomD"), rows);
        // Position 2 is "#CardRoomD" in the rows just read; the join sent to the server drops the
        // "#".
        shadowOf(list).performItemClick(2);
        TestSupport.waitFor(true, () -> StandIns.damn().received("TestUser").contains("join chat:CardRoomD\n"));
        assertEquals("Joining #CardRoomD . . .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoreUnignoreAndProfileFromMenu() throws Exception {
        service = TestSupport.login("TestUser");
        ActivityUserCard activity = open("~OtherUser");
        TestSupport.waitFor(true, () -> true);
        assertEquals(Arrays.asList(true, false), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.menuIgnore);
        // Checked right after the click with no wait, so the menu action updates the client's
        // ignore list at once.
        assertTrue(service.cria.isIgnored("OtherUser"));
        assertEquals(Arrays.asList(false, true), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.menuUnignore);
        assertFalse(service.cria.isIgnored("OtherUser"));

        shadowOf(activity).clickMenuItem(R.id.menuProfile);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("http://OtherUser.deviantart.com/", profile.getDataString());
        // Staff ($, ^, @) can't be ignored.
        assertEquals(Arrays.asList(false, false), shown(open("$zEdWard")));
    }
}
