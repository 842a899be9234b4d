/*
 * Exercises Cria.runCommand for a logged-in TestUser and checks its effects on the server state
 * read from StandIns.damn(), on what a peer prints, and on the SYSTEM page text. run measures the
 * SYSTEM page before and after a command, so it returns only what that command printed. Each
 * instance builds its own room name from System.nanoTime, so rooms do not carry over between
 * tests. Packets are cleared after login, so got sees only what the test body caused. Tests that
 * need OtherUser in the room call joinWithPeer first.
 */
package net.eldador.llama.cria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.waitFor;

import android.os.Environment;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.eldador.llama.cria.android.activity.ActivityNewChannel;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class CriaCommandsTest {

    /**
     * Long.toString(n, 36) writes the nanosecond count in digits and letters, which gives a short
     * suffix that differs per instance.
     */
    private final String room = "Cmd" + Long.toString(System.nanoTime(), 36);
    private final Channel channel = new Channel(room, ChannelType.ROOM);
    private ServiceCria service;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.login("TestUser");
        StandIns.damn().clearReceived();
    }

    @After
    public void tearDown() {
        // Only some tests create a peer, so it may be null.
        if (peer != null) {
            peer.close();
        }
        TestSupport.logout(service);
    }

    /** The page's text, tags dropped (TestSupport.pageText is too slow to poll). */
    private String page(String channelName) {
        return service.getBufferedChat(channelName).replaceAll("<[^>]*>", "");
    }

    /** Runs the command as ActivityNewChannel.sendText does; returns what it printed on SYSTEM. */
    private String run(String line, Channel in) {
        // Slicing from the old length works only while SYSTEM grows; the clear test calls
        // runCommand directly because substring would throw once the page shrinks.
        int start = page("SYSTEM").length();
        service.cria.runCommand(line, in);
        return page("SYSTEM").substring(start);
    }

    private static boolean in(String user, String ns) {
        List<String> members = StandIns.damn().members(ns);
        return members != null && members.contains(user);
    }

    private static boolean got(String packet) {
        return StandIns.damn().received("TestUser").contains(packet);
    }

    private void joinWithPeer() throws Exception {
        run("join #" + room, Channel.SYSTEM);
        // Waits for both the server membership and the client's own Channel, so later commands
        // find the room on both sides.
        waitFor(true, () -> in("TestUser", room) && service.cria.getChannel(room) != null);
        peer = new Peer("OtherUser").login(true);
        // The peer joins after TestUser, so it is present when the room commands below act on it.
        peer.sendJoinChannel("#" + room);
        waitFor(true, () -> in("OtherUser", room));
    }

    @Test
    public void roomCommandsActOnTheRoom() throws Exception {
        joinWithPeer();
        // Repeated spaces between arguments collapse, so "A new  title" is set as "A new title";
        // the same holds for the me and kick lines below.
        run("title A new  title", channel);
        waitFor(true, () -> "A new title".equals(StandIns.damn().title(room)));
        run("topic Be kind", channel);
        waitFor(true, () -> "Be kind".equals(StandIns.damn().topic(room)));
        run("promote OtherUser Operators", channel);
        waitFor(true, () -> "Operators".equals(StandIns.damn().privClass(room, "OtherUser")));
        run("demote OtherUser Members", channel);
        waitFor(true, () -> "Members".equals(StandIns.damn().privClass(room, "OtherUser")));
        run("admin show privs", channel);
        // The subcommand is given in two different cases; both replies are awaited on the room
        // page rather than on SYSTEM.
        run("admin SHOW Users", channel);
        waitFor(true, () -> page("#" + room).contains("99 Founders")
                && page("#" + room).contains("Founders: TestUser"));
        run("me waves  hello", channel);
        run("npmsg <b>as</b> is", channel);
        // The literal backslash-n pairs become newlines, so the peer receives a normal msg packet;
        // npmsg just above keeps its tags as typed.
        run("raw send chat:" + room + "\\n\\nmsg main\\n\\nby raw", channel);
        waitFor(true, () -> peer.printed("* TestUser waves hello") && peer.printed("<TestUser> <b>as</b> is")
                && peer.printed("<TestUser> by raw"));
        run("kick OtherUser spam  again", channel);
        waitFor(true, () -> !in("OtherUser", room));
        // The kick packet carries the user line, a blank line and then the collapsed reason.
        assertTrue(got("kick chat:" + room + "\nu=OtherUser\n\nspam again"));
        run("ban OtherUser", channel);
        waitFor(true, () -> "Banned".equals(StandIns.damn().privClass(room, "OtherUser")));
        // With no argument, part leaves the channel it is run in.
        run("part", channel);
        waitFor(true, () -> !in("TestUser", room));
    }

    @Test
    public void chatJoinsPrivateChatAndRequestsLink() {
        // chat joins a pchat whose name puts OtherUser before TestUser, and asks for a CDS link in
        // DataShare.
        run("chat OtherUser", channel);
        waitFor(true, () -> service.cria.getChannel("@OtherUser") != null
                && got("send chat:DataShare\n\nnpmsg main\n\nCDS:LINK:REQUEST:OtherUser"));
        assertTrue(got("join pchat:OtherUser:TestUser\n"));
        // From SYSTEM, part needs the @-name to know which channel to leave.
        run("part @OtherUser", Channel.SYSTEM);
        waitFor(true, () -> got("part pchat:OtherUser:TestUser\n"));
    }

    @Test
    public void mistakesShowHelpOrError() {
        String notRoom = "ERROR: This channel is not a room.";
        // Each row holds the command, where it runs and the text expected: missing arguments print
        // the command's help, room-only commands outside a room print notRoom, and unknown
        // commands print "Invalid command". Tags are dropped before matching, which is why help
        // parts run together as in "Help: KickDescription:".
        String[][] cases = {
            {"admin", "SYSTEM", "Help: Admin"}, {"admin show", "room", "Help: Admin"},
            {"admin show privs", "SYSTEM", notRoom}, {"ban", "room", "Help: Ban"},
            {"ban OtherUser", "DataShare", notRoom}, {"chat", "room", "Help: Chat"},
            {"demote OtherUser", "room", "Help: Demote"}, {"demote OtherUser Guests", "SYSTEM", notRoom},
            {"promote OtherUser", "room", "Help: Promote"}, {"promote OtherUser Guests", "SYSTEM", notRoom},
            {"help", "room", "Help: Help"}, {"help nosuch", "room", "Help: Help"},
            {"ignore", "room", "Help: Ignore"}, {"ignorelist all", "room", "Help: IgnoreList"},
            {"unignore", "room", "Help: Unignore"}, {"join a b", "room", "Help: Join"},
            {"kick", "room", "Help: Kick"}, {"kick OtherUser", "SYSTEM", notRoom},
            {"me", "room", "Help: Me"}, {"npmsg", "room", "Help: NPMsg"}, {"part", "SYSTEM", "Help: Part"},
            {"raw", "room", "Help: Raw"}, {"title", "room", "Help: Title"}, {"topic", "room", "Help: Topic"},
            {"whois", "room", "Help: WhoIs"}, {"nosuch x", "room", "Invalid command: nosuch."},
            {"HELP kick", "room", "Help: KickDescription: Kicks a user from the current room.Syntax: "
                    + "[/Kick userName] [/Kick userName reason]"},
            {"commands", "room", "Commands: Admin, Away, Back, Ban, Chat, Clear, Commands, Demote, Disconnect, "
                    + "HardDisconnect, Help, Ignore, IgnoreList, Join, Kick, Me, NPMsg, Part, Promote, Raw, "
                    + "Title, Topic, Unignore, WhoIs"}};
        for (String[] c : cases) {
            // "room" is the test room, "SYSTEM" is Channel.SYSTEM, and any other value is
            // DataShare.
            Channel in = c[1].equals("room") ? channel
                    : c[1].equals("SYSTEM") ? Channel.SYSTEM : Channel.DATASHARE;
            String printed = run(c[0], in);
            // The message names the command and what it printed, so a failing row is easy to find.
            assertTrue(c[0] + ": " + printed, printed.contains(c[2]));
        }
    }

    @Test
    public void disconnectAsksTheServerToClose() {
        // Waits until login has put TestUser in #DSGateway, so leaving it can serve as the sign of
        // disconnecting.
        waitFor(true, () -> in("TestUser", "DSGateway"));
        run("disconnect", channel);
        waitFor(true, () -> !in("TestUser", "DSGateway")
                && page("SYSTEM").contains("Disconnected by user"));
        // A soft disconnect asks the server with a disconnect packet; the hard one below drops the
        // connection and sends none.
        assertTrue(got("disconnect\n"));
    }

    @Test
    public void hardDisconnectDropsTheConnection() {
        waitFor(true, () -> in("TestUser", "DSGateway"));
        assertTrue(run("harddisconnect", channel).contains("Disconnected Hard disconnect by user."));
        waitFor(true, () -> !in("TestUser", "DSGateway"));
        assertFalse(got("disconnect\n"));
    }

    // Only mentions while away get the reply, not those with "-away"; the last mention is answered last.
    @Test
    public void awayRepliesToMentions() throws Exception {
        joinWithPeer();
        Channel peerRoom = new Channel("#" + room);
        peer.sendMsg("TestUser: not away yet", peerRoom);
        // Waiting for this mention to show keeps it ahead of the away command, so it must stay
        // unanswered.
        waitFor(true, () -> page("#" + room).contains("not away yet"));
        run("away out to  lunch", channel);
        waitFor(true, () -> peer.printed("* TestUser is away. [out to lunch]"));
        // A mention ending in "-away" is skipped; waiting for it on the page before the next
        // mention keeps the order fixed.
        peer.sendMsg("testuser: skip me -away", peerRoom);
        waitFor(true, () -> page("#" + room).contains("skip me"));
        peer.sendMsg("TestUser: there?", peerRoom);
        // The reply addresses the sender in an abbr tablump and then gives the reason in brackets.
        waitFor(true, () -> peer.printed("<TestUser> &abbr\tOtherUser: \t&/abbr\tI am away. [out to lunch]"));
        assertEquals(1, StandIns.damn().received("TestUser").stream().filter(p -> p.contains("I am away")).count());
        run("back", channel);
        waitFor(true, () -> peer.printed("* TestUser has returned from being away. [out to lunch]"));
    }

    @Test
    public void ignoreListIsSavedAndReadBackByANewClient() throws Exception {
        // The list is kept as Ignore.dat in the app's files directory, with names lower-cased.
        File file = new File(Environment.getDataDirectory() + "/data/" + service.getPackageName() + "/files/Ignore.dat");
        run("join #" + room, Channel.SYSTEM);
        waitFor(true, () -> service.cria.getChannel(room) != null);
        assertTrue(run("ignore OtherUser", channel).contains("Ignored OtherUser."));
        assertTrue(Files.readAllLines(file.toPath()).contains("otheruser"));
        // Ignoring someone also announces it in the room as an action.
        waitFor(true, () -> got("send chat:" + room + "\n\naction main\n\nis now ignoring OtherUser."));
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel("#" + room);
        waitFor(true, () -> page("#" + room).contains("OtherUser has joined #" + room));
        peer.sendMsg("hello from other", channel);
        peer.sendActionMsg("waves", channel);
        waitFor(true, () -> peer.printed("OtherUser waves"));
        // Our own marker is sent after the peer's lines, so once it shows, those lines have been
        // processed and their absence means they were filtered.
        service.cria.sendMsg("marker", channel);
        waitFor(true, () -> page("#" + room).contains("marker"));
        assertFalse(page("#" + room).contains("hello from other") || page("#" + room).contains("waves"));
        TestSupport.logout(service);
        // A new login must read the ignore list back from the file.
        service = TestSupport.login("TestUser");
        assertTrue(run("ignorelist", channel).contains("Ignored Users: otheruser"));
        // unignore matches without regard to case and echoes the name as typed, and the name is
        // removed from the file.
        assertTrue(run("unignore otherUSER", Channel.SYSTEM).contains("Unignored otherUSER."));
        assertFalse(Files.readAllLines(file.toPath()).contains("otheruser"));
        assertFalse(run("ignorelist", channel).contains("otheruser"));
    }

    @Test
    public void whoisPrintsTheCard() throws Exception {
        peer = new Peer("zEdWard").login(true);
        peer.sendJoinChannel("#Botdom");
        waitFor(true, () -> in("zEdWard", "Botdom"));
        run("whois zEdWard", channel);
        // The card arrives asynchronously on SYSTEM; the $-name shows it has been printed.
        waitFor(true, () -> page("SYSTEM").contains("$zEdWard"));
        String page = page("SYSTEM");
        for (String part : new String[] {"Zed Ward", "Premium Member", "Connection 1:", "Chatrooms: #Botdom"}) {
            assertTrue(page, page.contains(part));
        }
        // a profile's text is shown as text, not markup
        Peer amy = new Peer("amy").login(true);
        try {
            run("whois amy", channel);
            // The profile's tags come out escaped as &lt; and &gt;.
            waitFor(true, () -> page("SYSTEM").contains("Amy &lt;i&gt;Lee&lt;/i&gt;"));
        } finally {
            amy.close();
        }
    }

    @Test
    public void clearEmptiesTheMountedPage() {
        // The activity is built and set up so that the SYSTEM tab exists before the page is
        // checked.
        ActivityController<ActivityNewChannel> screen = Robolectric.buildActivity(ActivityNewChannel.class).setup();
        waitFor(true, () -> service.getTab(Channel.SYSTEM) != null);
        assertTrue(page("SYSTEM").contains("Grabbed damnToken!"));
        service.cria.runCommand("clear", Channel.SYSTEM);
        // clear empties the buffered page at once, with no wait needed.
        assertFalse(page("SYSTEM").contains("Grabbed damnToken!"));
        screen.pause().stop().destroy();
    }
}
