/*
 * Exercises ServiceCria against StandIns.damn() with a logged-in TestUser and, where needed, an
 * OtherUser peer. It covers the server room list with its grouping and search, channel tabs with
 * their listeners, pages and saved autojoin list, and notifications for mentions and private
 * lines. Each test instance names its room from the clock, so no two tests share a room. join
 * waits on the service's channelNames, the list the tabs follow. tearDown stops the service client
 * and the peer.
 */
package net.eldador.llama.cria.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

import java.util.ArrayList;
import java.util.List;

import net.eldador.llama.cria.android.util.RoomInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class ServiceCriaTest {

    /**
     * nanoTime in base 36 gives "Svc" plus lowercase letters and digits, and JUnit builds a new
     * instance for each test method.
     */
    private final String room = "Svc" + Long.toString(System.nanoTime(), 36);
    private ServiceCria service;
    private Peer peer;

    @After
    public void tearDown() {
        TestSupport.logout(service);
        if (peer != null) {
            peer.close();
        }
    }

    private void join(String name) {
        service.cria.sendJoinChannel(name);
        // The name carries its "#" prefix, as callers pass "#" + room.
        TestSupport.waitFor(true, () -> service.channelNames.contains(name));
    }

    private static List<String> names(RoomInfo[] rooms) {
        List<String> names = new ArrayList<>();
        for (RoomInfo info : rooms) {
            names.add(info.name);
        }
        return names;
    }

    @Test
    public void initCriaLogsInAndListsServerRooms() throws Exception {
        service = TestSupport.login("TestUser");
        assertTrue(TestSupport.pageText(service, "SYSTEM").contains("Logged in as TestUser."));
        join("#" + room);
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel(room);
        TestSupport.waitFor(true, () -> StandIns.damn().members("#" + room).size() == 2);
        boolean[] told = new boolean[1];
        // The flag sits in a one-element array because a lambda may only capture effectively final
        // locals.
        service.addMasterRoomListener(() -> told[0] = true);
        service.grabServerRooms();
        TestSupport.waitFor(true, () -> told[0]);
        // rooms with two users or more come first
        RoomInfo[][] groups = service.getServerRooms();
        assertTrue(names(groups[0]).contains(room));
        assertTrue(names(groups[1]).containsAll(List.of("Botdom", "Lounge", "DataShare")));
        // "BOTD" matches Botdom ignoring case; a search returns a single group rather than the
        // active and quiet pair.
        RoomInfo[][] found = service.getServerRooms("BOTD");
        assertEquals(1, found.length);
        assertEquals(List.of("Botdom"), names(found[0]));
        assertEquals("zEdWard", found[0][0].owner);
    }

    @Test
    public void joinedChannelGetsTabAndPageAndAutojoinListIsKept() throws Exception {
        service = TestSupport.login("TestUser");
        List<String> updates = new ArrayList<>();
        // Records each change as type and tab index; SYSTEM holds index 0, so the first joined
        // room gives "ADD 1".
        service.addChannelListListener((type, index) -> updates.add(type + " " + index));
        join("#" + room);
        assertEquals(List.of("SYSTEM", "#" + room), service.channelNames);
        assertEquals(List.of("ADD 1"), updates);
        service.cria.sendMsg("first line", new Channel(room));
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("first line"));
        // The page holds its script as well as the chat, including appendChat.
        assertTrue(service.getBufferedChat("#" + room).contains("function appendChat(line, height)"));
        // #DSGateway, joined at login, is kept out of the tabs and pages
        assertFalse(service.channelNames.contains("#DSGateway"));
        service.saveChannelList();
        // The saved autojoin value is the joined room with its "#"; SYSTEM is left out.
        assertEquals("#" + room, PreferenceManager.getDefaultSharedPreferences(service).getString("autojoin", null));
        service.cria.sendPartChannel(room);
        // After the part, only SYSTEM is left.
        TestSupport.waitFor(true, () -> service.channelNames.size() == 1);
        assertEquals("REMOVE 1", updates.get(updates.size() - 1));
        // Calling initCria again makes the room come back, as the wait below shows.
        service.initCria(service.getPackageManager().getPackageInfo(service.getPackageName(), 0));
        TestSupport.waitFor(true, () -> service.channelNames.contains("#" + room));
    }

    /** The text of the channel's notification, "" without one. */
    private String note(String channel) {
        // getChannelID maps a channel name to its notification id, which cancelNotify also uses.
        Notification note = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(service.getChannelID(channel));
        // Title, then text: for example "#Svcabc: OtherUser\nhello testuser", the sender's name
        // and the line on separate lines.
        return note == null ? "" : shadowOf(note).getContentTitle() + ": " + shadowOf(note).getContentText().toString().trim();
    }

    @Test
    public void mentionsAndPrivateLinesNotifyWhileNoScreenIsVisible() throws Exception {
        service = TestSupport.login("TestUser");
        join("#" + room);
        // the user's own join line names the user, but is no one else's line
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("TestUser has joined"));
        assertEquals("", note("#" + room));
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel(room);
        TestSupport.waitFor(true, () -> StandIns.damn().members("#" + room).size() == 2);
        // "testuser" in lower case still counts as naming TestUser.
        peer.sendMsg("hello testuser", new Channel(room));
        TestSupport.waitFor(true, () -> note("#" + room).endsWith("hello testuser"));
        assertEquals("#" + room + ": OtherUser\nhello testuser", note("#" + room));
        peer.sendMsg("nothing for you", new Channel(room));
        TestSupport.waitFor(true, () -> TestSupport.pageText(service, "#" + room).contains("nothing for you"));
        // A line that does not name the user leaves the earlier notification as it was.
        assertEquals("#" + room + ": OtherUser\nhello testuser", note("#" + room));
        service.cria.sendJoinPChat("OtherUser");
        // Both sides must join the private chat before the service shows it as "@OtherUser".
        peer.sendJoinPChat("TestUser");
        TestSupport.waitFor(true, () -> service.channelNames.contains("@OtherUser"));
        peer.sendMsg("psst", new Channel("TestUser", ChannelType.PCHAT));
        TestSupport.waitFor(true, () -> note("@OtherUser").endsWith("psst"));
        service.cancelNotify(service.getChannelID("@OtherUser"));
        assertEquals("", note("@OtherUser"));
    }
}
