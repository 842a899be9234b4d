/*
 * Tests ActivityNewChannel, the chat screen with a ViewPager of channel pages and a drawer list,
 * against a logged-in service. setUp joins a room whose name is unique to each run, waits for the
 * join line on its page, and opens the screen the way the notification's intent does. tab(name)
 * finds the FragmentChannel that the service holds for a channel. The tests act through the input
 * box, menu items and a page's JavaScript interface. They check the server's packet log, the page
 * text, the pager, the drawer and the preferences. tearDown closes the screen unless it is already
 * destroyed, logs out and closes any second user.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.telvania.dAmn.util.Channel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.FragmentChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class ActivityNewChannelTest {

    /**
     * JUnit makes a new instance for each test, and the name is built from System.nanoTime in base
     * 36. So each test joins its own room, and no members or lines from another test are in it.
     */
    private final String room = "Chan" + Long.toString(System.nanoTime(), 36);
    private ServiceCria service;
    private Peer peer;
    private ActivityController<ActivityNewChannel> controller;
    private ActivityNewChannel activity;
    private ViewPager pager;
    private SharedPreferences prefs;

    /** The chat screen opened on a room with a line, as the notification's intent opens it. */
    @Before
    public void setUp() throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("#" + room);
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("TestUser has joined"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNewChannel.class)
                .putExtra("channelName", "#" + room);
        controller = Robolectric.buildActivity(ActivityNewChannel.class, intent).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Also waits for the service to hold a tab for the room, not only for the screen to be up.
        TestSupport.waitFor(true, () -> tab("#" + room) != null);
    }

    @After
    public void tearDown() {
        // a page left open would go on clearing notifications after the test
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TestSupport.logout(service);
        if (peer != null) {
            peer.close();
        }
    }

    private FragmentChannel tab(String name) {
        return (FragmentChannel) service.getTab(new Channel(name));
    }

    private WebView web() {
        return (WebView) tab("#" + room).getView().findViewById(R.id.webView);
    }

    private boolean received(String packet) {
        // Matches on a substring of any recorded packet, so a test can check one body line without
        // repeating the whole packet.
        return StandIns.damn().received("TestUser").stream().anyMatch(p -> p.contains(packet));
    }

    private void send(String text) {
        activity.txtSend.setText(text);
        // Clicking btnSend takes the same path as a user's tap.
        activity.findViewById(R.id.btnSend).performClick();
    }

    private Intent menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Returns null when the item starts no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void peerJoins(String user, String name) throws Exception {
        // The second user is kept in the field so that tearDown closes it. The wait reads the
        // room's members on the server, not on the client.
        peer = new Peer(user).login(true);
        peer.sendJoinChannel(name);
        TestSupport.waitFor(true, () -> StandIns.damn().members(name).contains(user));
    }

    @Test
    public void pagesAndDrawerFollowJoinsAndParts() {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Page 0 is SYSTEM and page 1 is the room. The join adds page 2 and moves to it. Drawer
        // row n shows page n-1, so page 2 appears in drawer row 3.
        assertEquals(1, pager.getCurrentItem());
        service.cria.sendJoinChannel("#" + room + "b");
        TestSupport.waitFor(true, () -> pager.getAdapter().getCount() == 3);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("#" + room + "b", drawer.getAdapter().getItem(3));
        // Part acts on the current page, which is the new room, and its packet names the room
        // without '#'.
        menu(R.id.menuPart);
        TestSupport.waitFor(true, () -> pager.getAdapter().getCount() == 2);
        assertTrue(received("part chat:" + room + "b"));
        assertEquals(List.of("SYSTEM", "#" + room), service.channelNames);
        // After the part there are two channels and three drawer rows: one row before the pages
        // plus one row per page.
        assertEquals(3, drawer.getAdapter().getCount());
        // drawer row 1 is page 0, SYSTEM, which can't be parted
        shadowOf(drawer).performItemClick(1);
        assertEquals(0, pager.getCurrentItem());
        menu(R.id.menuPart);
        // Part on the SYSTEM page shows a toast and sends nothing.
        assertEquals(activity.getString(R.string.toastPartNonChannel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsTextCommandsAndActionsWithColours() {
        // The ARGB values appear in the abbr title without their alpha byte, name colour first:
        // 0xFF336699 becomes 336699 and 0xFFCC0000 becomes CC0000.
        prefs.edit().putBoolean("send_colors", true).putInt("name_color", 0xFF336699).putInt("msg_color", 0xFFCC0000).commit();
        String colours = " <abbr title=\"colors:336699:CC0000\"></abbr>";
        send("café <b>bold</b> & co");
        assertEquals("", activity.txtSend.getText().toString());
        send("/me waves");
        // é goes out as &eacute;, while <b> and & pass through unchanged. /me becomes an action
        // packet that carries the same colour tag.
        TestSupport.waitFor(true, () -> received("msg main\n\ncaf&eacute; <b>bold</b> & co" + colours)
                && received("action main\n\nwaves" + colours));
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("waves"));
        // A bare /me sends nothing. It clears the input and writes the help for Me on the SYSTEM
        // page.
        send("/me");
        assertEquals("", activity.txtSend.getText().toString());
        assertTrue(TestSupport.pageText(service, "SYSTEM").contains("Help: Me"));
        // /clear empties the room's stored text and reloads the WebView with an empty chat div.
        send("/clear");
        assertEquals("", TestSupport.pageText(service, "#" + room));
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("<div id=\"chat\"></div>"));
    }

    @Test
    public void enterSendsOnlyWithEnterToSend() {
        activity.txtSend.setText("not yet");
        // Without enterToSend, Enter does not send, and the text stays in the box.
        activity.txtSend.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.txtSend.getText().toString().contains("not yet"));
        prefs.edit().putBoolean("enterToSend", true).commit();
        activity.txtSend.setText("by enter");
        activity.txtSend.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.txtSend.setText("by send key");
        // With enterToSend set, both Enter and the IME send action send the text, and each send
        // clears the box.
        activity.txtSend.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", activity.txtSend.getText().toString());
        TestSupport.waitFor(true, () -> received("msg main\n\nby enter") && received("msg main\n\nby send key"));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // Each entry holds the menu id, the screen it should start and the channelName extra it
        // should carry, which is null for screens that take none.
        Object[][] screens = {{R.id.menuJoin, ActivityRoomList.class, null}, {R.id.menuOptions, ActivityOptions.class, null},
            {R.id.menuDevMsg, ActivityDevMsg.class, null}, {R.id.menuTitle, ActivityRoomTitle.class, "#" + room},
            {R.id.menuTopic, ActivityRoomTopic.class, "#" + room}};
        for (Object[] screen : screens) {
            Intent intent = menu((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            assertEquals(screen[2], intent.getStringExtra("channelName"));
        }
        // The contact item starts an intent that wraps the mail intent in EXTRA_INTENT. The mail
        // text includes the client's agent string.
        Intent mail = menu(R.id.menuContact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(service.cria.getAgent()));
        menu(R.id.menuSaveChannels);
        assertEquals("The autojoin list has been updated!", ShadowToast.getTextOfLatestToast());
        // Only the room is saved to autojoin; SYSTEM is left out.
        assertEquals("#" + room, prefs.getString("autojoin", null));
        menu(R.id.menuClear);
        assertEquals("", TestSupport.pageText(service, "#" + room));
        // a stopped screen is unbound; its menu still works
        controller.pause().stop();
        mail = menu(R.id.menuContact).getParcelableExtra(Intent.EXTRA_INTENT);
        // The contact mail is still built after the stop, and its text still holds the agent
        // prefix.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("dAmnMessenger/"));
        // Once destroyed, the screen is skipped by tearDown's isDestroyed check.
        controller.destroy();
    }

    @Test
    public void usersMenuTabsPickedUsersIntoInput() throws Exception {
        peerJoins("OtherUser", "#" + room);
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("OtherUser has joined"));
        activity.txtSend.setText("hi");
        Intent request = menu(R.id.menuUsers);
        DialogTabUsers dialog = Robolectric.buildActivity(DialogTabUsers.class, request).setup().get();
        ListView users = (ListView) dialog.findViewById(R.id.userList);
        // The wait needs an index greater than 0, so a match in row 0 would not count.
        TestSupport.waitFor(true, () -> shadowOf(users).findIndexOfItemContainingText("~OtherUser") > 0);
        shadowOf(users).performItemClick(shadowOf(users).findIndexOfItemContainingText("~OtherUser"));
        dialog.findViewById(R.id.btnTab).performClick();
        // The dialog's result is handed back under the original request. The picked name is put in
        // front of the existing text with ": ", so "hi" becomes "OtherUser: hi".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals("OtherUser: hi", activity.txtSend.getText().toString());
    }

    @Test
    public void peerLineShowsOnPageAndTapsReachInputAndJoin() throws Exception {
        NotificationManager notes = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = service.getChannelID("#" + room);
        // the page cleared the notification of the join line that came before the screen
        assertNull(shadowOf(notes).getNotification(id));
        peerJoins("OtherUser", "#" + room);
        peer.sendMsg("TestUser, look now", new Channel(room));
        // A new line is appended through a javascript:appendChat URL; the page is not reloaded.
        TestSupport.waitFor(true, () -> shadowOf(web()).getLastLoadedUrl().contains("now"));
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("javascript:appendChat('"));
        assertTrue(TestSupport.pageText(service, "#" + room).contains("TestUser, look now"));
        // While the page is open, the room's notification stays cleared for the new line too.
        assertNull(shadowOf(notes).getNotification(id));
        // the name's link calls the tab's JavaScript interface, which exposes annotated methods only
        Matcher link = Pattern.compile("cria\\.iTabUser\\('([^']*)'\\)").matcher(service.getBufferedChat("#" + room));
        assertTrue(link.find());
        for (String method : new String[] {"iTabUser", "iOpenChannel"}) {
            assertTrue(FragmentChannel.class.getMethod(method, String.class).isAnnotationPresent(JavascriptInterface.class));
        }
        // The same name works as a toggle. The first tap sets the input to "OtherUser: " and the
        // second tap removes it again.
        tab("#" + room).iTabUser(link.group(1));
        TestSupport.waitFor(true, () -> activity.txtSend.getText().toString().equals("OtherUser: "));
        tab("#" + room).iTabUser(link.group(1));
        TestSupport.waitFor(true, () -> activity.txtSend.getText().toString().isEmpty());
        // a tap on a channel name
        tab("#" + room).iOpenChannel("#" + room + "b");
        TestSupport.waitFor(true, () -> service.channelNames.contains("#" + room + "b"));
    }

    @Test
    public void privateChatRequestDialogRejectsAndAccepts() throws Exception {
        service.cria.sendJoinChannel("#DataShare");
        peerJoins("PoliceBot", "#DataShare");
        TestSupport.waitFor(true, () -> StandIns.damn().members("#DataShare").contains("TestUser"));
        // The request arrives twice: the first dialog is answered No and the second Yes. reset()
        // clears the last dialog so that the wait sees the new one.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            ShadowAlertDialog.reset();
            peer.sendNPMsg("CDS:LINK:REQUEST:TestUser", Channel.DATASHARE);
            TestSupport.waitFor(true, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Private chat request from PoliceBot.", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
        }
        // No sends a CDS:LINK:REJECT packet naming the requester. Yes opens the private chat
        // @PoliceBot.
        TestSupport.waitFor(true, () -> received("npmsg main\n\nCDS:LINK:REJECT:PoliceBot"));
        TestSupport.waitFor(true, () -> service.channelNames.contains("@PoliceBot"));
        assertFalse(service.channelNames.contains("#DataShare"));
    }

    @Test
    public void logoutDisconnectsAndClosesTheService() throws Exception {
        menu(R.id.menuLogout);
        assertTrue(activity.isFinishing());
        // the host ends the finished screen before the logout's closing step runs
        controller.pause().stop().destroy();
        TestSupport.waitFor(true, () -> shadowOf(service).isStoppedBySelf());
        // Only once the service has stopped itself has the disconnect gone out and userName been
        // cleared.
        assertTrue(received("disconnect"));
        assertFalse(service.cria.isConnected());
        assertNull(service.userName);
        // The destroyed screen is no longer registered with the service.
        assertFalse(TestSupport.registered(service, activity));
    }
}
