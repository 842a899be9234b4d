/*
 * Tests the dialog screens: DialogTabUsers and DialogUserList on a room shared by TestUser and
 * OtherUser, DialogEditText filled from the service's tmpEditText, and the layout of
 * ActivityChannelTab. openOnRoom logs in, has both users join "UsersD", waits until the service's
 * channel holds both, and opens the screen with a "channelName" extra. rows reads the list back as
 * header strings and as user names taken from the "txt" key of map items. tearDown stops the
 * service's client and the peer, both of which only openOnRoom sets.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ServiceCria service;
    private Peer peer;

    @After
    public void tearDown() {
        TestSupport.logout(service);
        if (peer != null) {
            peer.close();
        }
    }

    /** TestUser (Founders) and OtherUser (Guests) in a fresh room; opens the screen on the channel given. */
    private <T extends Activity> T openOnRoom(Class<T> screen, String channelName) throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("UsersD");
        // Waits for the service's own channel before the peer logs in, so TestUser's join
        // completes before OtherUser's.
        TestSupport.waitFor(true, () -> service.cria.getChannel("UsersD") != null);
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel("UsersD");
        // The users list can still be null right after the join, hence the null check before the
        // size.
        TestSupport.waitFor(true, () -> service.cria.getChannel("UsersD").users != null
                && service.cria.getChannel("UsersD").users.size() == 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("channelName", channelName);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idles the main looper once, so that what the screen posts while starting has run before
        // it is returned.
        TestSupport.waitFor(true, () -> true);
        return activity;
    }

    /** The rows: section headers and user names. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Users are Map items with their name under "txt"; section headers are plain Strings.
            rows.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("txt") : (String) item);
        }
        return rows;
    }

    @Test
    public void tabUsersReturnsCheckedUsers() throws Exception {
        DialogTabUsers dialog = openOnRoom(DialogTabUsers.class, "#UsersD");
        ListView list = (ListView) dialog.findViewById(R.id.userList);
        assertEquals(Arrays.asList("Founders", "~TestUser", "Guests", "~OtherUser"), rows(list));
        Button tab = (Button) dialog.findViewById(R.id.btnTab);
        // No user is checked yet, so the button starts disabled.
        assertFalse(tab.isEnabled());
        shadowOf(list).performItemClick(3);
        // Rows 3 and 1 check ~OtherUser and ~TestUser; with two checked the label reads "Tab
        // Users".
        shadowOf(list).performItemClick(1);
        assertEquals("Tab Users", tab.getText().toString());
        // A second click on row 1 unchecks ~TestUser, leaving one user, so the label turns
        // singular.
        shadowOf(list).performItemClick(1);
        assertTrue(tab.isEnabled());
        assertEquals("Tab User", tab.getText().toString());
        // A long press opens the user's card.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("~TestUser", shadowOf(dialog).getNextStartedActivity()
                .getStringExtra(ActivityUserCard.EXTRA_USERNAME));
        tab.performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // TOTAL holds the count of checked users, each name stored under "TAB_USER_" plus its
        // index from 0.
        assertEquals(1, result.getIntExtra(DialogTabUsers.TOTAL, 0));
        assertEquals("~OtherUser", result.getStringExtra("TAB_USER_0"));
        // The default is true, so the assertion only passes if HIDE was written as false.
        assertFalse(result.getBooleanExtra(DialogTabUsers.HIDE, true));
        // A channel the client is not in can't be listed.
        Intent none = new Intent(RuntimeEnvironment.getApplication(), DialogTabUsers.class).putExtra("channelName", "#NotJoined");
        assertTrue(Robolectric.buildActivity(DialogTabUsers.class, none).setup().get().isFinishing());
        assertEquals("Error loading dialog.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userListShowsSectionsAndOpensProfile() throws Exception {
        DialogUserList dialog = openOnRoom(DialogUserList.class, "#UsersD");
        ListView list = (ListView) dialog.findViewById(R.id.userList);
        assertEquals(Arrays.asList("Founders", "~TestUser", "Guests", "~OtherUser"), rows(list));
        assertEquals("~OtherUser", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
        shadowOf(list).performItemClick(3);
        Intent profile = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("http://OtherUser.deviantart.com/", profile.getDataString());
    }

    @Test
    public void editTextShowsTextAndCancelReturnsNothing() {
        // bindService creates the service without logging in; the dialog reads its starting text
        // from tmpEditText, so this must be set before the dialog is built.
        TestSupport.bindService().tmpEditText = "Some text";
        DialogEditText dialog = Robolectric.buildActivity(DialogEditText.class).setup().get();
        TestSupport.waitFor(true, () -> true);
        assertEquals("Some text", ((EditText) dialog.findViewById(R.id.txtEdit)).getText().toString());
        // Cancel finishes the dialog with RESULT_CANCELED and no data.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void channelTabShowsItsPage() {
        // Built with no intent and no login.
        ActivityChannelTab tab = Robolectric.buildActivity(ActivityChannelTab.class).setup().get();
        assertTrue(tab.findViewById(R.id.webView) instanceof WebView);
    }
}
