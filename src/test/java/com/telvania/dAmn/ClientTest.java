/*
 * Runs the chat client end to end against the server that damn() returns. Each test builds Client
 * peers, logs them in, sends commands, then waits with waitFor until the client's printed lines,
 * its recorded listener events or the server's list of received packets show the expected effect.
 * Client extends Peer with two records: the status sequence as one space-separated string, and a
 * synchronized list of events. holds runs a check under the client's own lock, so channel and user
 * fields are read consistently with packet handling. setUp clears the server's packet record so
 * each test's counts start from nothing, and tearDown closes every client made through client().
 */
package com.telvania.dAmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.StandIns.damn;
import static support.TestSupport.waitFor;

import com.telvania.dAmn.packet.Packet;
import com.telvania.dAmn.packet.SocketReader;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.User;
import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.auth.simple.SimpleAuth;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ClientStatus;
import com.telvania.dAmn.util.enumeration.PropertyType;
import com.telvania.dAmn.util.interfaces.SocketListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandIns;
import support.TestSupport.Peer;

public class ClientTest {

    /**
     * Each client made through client() is added here so tearDown can close it even when an
     * assertion fails midway.
     */
    private final List<Client> clients = new ArrayList<Client>();

    /** A peer that also keeps its status changes and the listener calls a test records. */
    static class Client extends Peer {
        StringBuffer states; // filled from dAmnClient's constructor already, so no initializer
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        Client(String user) throws Exception {
            super(user);
        }

        /**
         * Each status is followed by a space, so expected sequences end in one; a client that
         * never connects records just "OFFLINE ".
         */
        @Override
        protected void onStatusChange(ClientStatus status) {
            if (states == null) {
                states = new StringBuffer();
            }
            states.append(status).append(' ');
        }

        @Override
        public void onUpdateProperties(PropertyType type, Channel channel) {
            events.add(type + " " + channel);
        }

        /** Reads client state under the lock the packet handlers hold. */
        synchronized boolean holds(BooleanSupplier condition) {
            return condition.getAsBoolean();
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        damn().clearReceived();
    }

    @After
    public void tearDown() {
        for (Client c : clients) {
            c.close();
        }
    }

    /**
     * Creates a client without connecting it, so a test can change its settings before calling
     * login or start.
     */
    private Client client(String user) throws Exception {
        Client c = new Client(user);
        clients.add(c);
        return c;
    }

    /**
     * login(false) returns the peer itself, so the cast gives back the same Client that was
     * registered for teardown.
     */
    private Client online(String user) throws Exception {
        return (Client) client(user).login(false);
    }

    /** Joins as the program does and waits until the stand-in lists the user in it. */
    private static Channel join(Client c, String name) {
        c.sendJoinChannel(name);
        // A private chat ("@" prefix) has no room name on the server side, because the server
        // lists it as pchat:A:B. So for those only the client's own channel state is awaited, and
        // for rooms the server must also list the user as a member.
        waitFor(false, () -> c.holds(() -> c.getChannel(name) != null && c.getChannel(name).users != null)
                && (name.startsWith("@") || damn().members(name).contains(c.getUserName())));
        return c.getChannel(name);
    }

    /**
     * Counts exact matches, so a test can prove a packet went out once, or twice after a
     * reconnect.
     */
    private static long count(String user, String packet) {
        return damn().received(user).stream().filter(packet::equals).count();
    }

    @Test
    public void connectsHandshakesAndLogsIn() throws Exception {
        Client c = client("TestUser");
        assertEquals(ClientStatus.OFFLINE, c.getStatus());
        c.login(false);
        // Handshaking comes before the logged-off state, and that comes before logged-on; the
        // client never skips a step here.
        assertEquals("OFFLINE HANDSHAKING LOGGED_OFF LOGGED_ON ", c.states.toString());
        List<String> got = damn().received("TestUser");
        int handshake = got.indexOf("dAmnClient 0.3\nagent=" + c.getAgent() + "\nos=Unknown\n");
        assertTrue(handshake >= 0);
        // The login packet must come directly after the handshake, one place later in the received
        // list, and it must carry the token the server issues for this user.
        assertEquals(handshake + 1, got.indexOf("login TestUser\npk=" + damn().issueToken("TestUser") + "\n"));
        assertTrue(c.printed("Logged in as TestUser."));
    }

    // The first failed login reconnects once; the second one stops the client.
    @Test
    public void failedLoginRetriesOnceThenStops() throws Exception {
        Client c = client("TestUser");
        c.setUserDamnToken("wrongtoken");
        c.addOnLoginFailListener(() -> c.events.add("login failed"));
        c.start();
        waitFor(false, () -> c.printed("Reconnecting in 5 seconds..."));
        waitFor(false, () -> c.printed("Not reconnecting."));
        assertTrue(c.printed("Login failed. authentication failed"));
        // The fail listener fires once for each of the two attempts.
        assertEquals(List.of("login failed", "login failed"), c.events);
        // Two identical login packets: the first try and the single reconnect.
        assertEquals(2, count("TestUser", "login TestUser\npk=wrongtoken\n"));
        assertTrue(c.states.indexOf("LOGGED_ON") < 0);
    }

    @Test
    public void refusedConnectionGivesUpAfterFourAttempts() throws Exception {
        Client c = client("TestUser");
        c.setServerInfo(new ServerInfo(ServerInfo.Type.DAMN, "chat.deviantart.com", 3901));
        // Turned off so that the only retries counted are the four connect attempts.
        c.willAutoReconnect = false;
        c.start();
        // Waits up to ten seconds for the client's run to finish before checking the output.
        c.join(10000);
        assertTrue(c.printed("Failed to connect, attempt 4/4."));
        assertTrue(c.printed("Not reconnecting."));
        // Only "OFFLINE ": no connection was made, so the handshake state never appears.
        assertEquals("OFFLINE ", c.states.toString());
    }

    @Test
    public void reconnectRejoinsSavedChannels() throws Exception {
        Client c = online("TestUser");
        join(c, "#LibRejoin");
        c.forceDisconnect("Hard disconnect by user.", true);
        // A forced disconnect prints a part line for each saved room, with the given reason.
        assertTrue(c.printed("#LibRejoin <null> TestUser has left #LibRejoin [Hard disconnect by user.]"));
        waitFor(false, () -> c.printed("Reconnecting in 5 seconds..."));
        // Two joins of the same room, one before the drop and one from the rejoin after logging in
        // again.
        waitFor(false, () -> count("TestUser", "join chat:LibRejoin\n") == 2
                && damn().members("#LibRejoin").contains("TestUser"));
        assertEquals(2, count("TestUser", "login TestUser\npk=" + damn().issueToken("TestUser") + "\n"));
    }

    @Test
    public void simpleAuthFetchesTokenAndLogsIn() throws Exception {
        // the login's redirect is not followed, so its cookie is kept; other connections still follow
        HttpURLConnection.setFollowRedirects(true);
        assertEquals(damn().issueToken("OtherUser"), SimpleAuth.retrieveDamnToken("Test", "OtherUser", "otherpass"));
        // The global follow-redirects setting is left as it was set above.
        assertTrue(HttpURLConnection.getFollowRedirects());
        // A wrong password yields null rather than an exception.
        assertNull(SimpleAuth.retrieveDamnToken("Test", "OtherUser", "wrongpass"));
        Client c = client("OtherUser");
        c.setAuthType(AuthType.SIMPLE);
        c.setUserDamnToken(null);
        c.setUserPassword("otherpass");
        c.login(false);
        assertTrue(c.printed("Grabbed damnToken!"));
        // The token itself is never printed, only the notice that it was fetched.
        assertFalse(c.printed(damn().issueToken("OtherUser")));
        // with a wrong password no token can be had: one error, and the client's thread ends
        Client bad = client("OtherUser");
        bad.setAuthType(AuthType.SIMPLE);
        bad.setUserDamnToken(null);
        bad.setUserPassword("wrongpass");
        bad.start();
        bad.join(10000);
        assertFalse(bad.isAlive());
        // Exactly one ERROR line: the failed token fetch stops the client instead of retrying.
        assertEquals(List.of("ERROR: Bad username or password."), bad.lines.stream().filter(l -> l.startsWith("ERROR")).toList());
        // nor with a static token that was never set
        Client none = client("OtherUser");
        none.setUserDamnToken(null);
        none.start();
        none.join(10000);
        assertFalse(none.isAlive());
        assertTrue(none.printed("ERROR: AuthType STATIC_TOKEN requires a damnToken."));
    }

    // A proxy gets a complete upgrade request, ended by its blank line, before the greeting.
    @Test
    public void proxyGetsTheWholeUpgradeRequest() throws Exception {
        // Port 0 takes a free port and the backlog is one; the ten-second socket time-outs make
        // the test fail instead of hanging if the client sends nothing.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            proxy.setSoTimeout(10000);
            Client c = client("TestUser");
            c.setServerInfo(new ServerInfo(ServerInfo.Type.DAMN_PROXY, "localhost", proxy.getLocalPort()));
            c.willAutoReconnect = false;
            c.start();
            try (Socket s = proxy.accept()) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                assertEquals("GET /chat/ws HTTP/1.1", in.readLine());
                // Skips the header lines up to the blank line that ends the request.
                while (!in.readLine().isEmpty()) {
                }
                // Through a proxy the greeting starts with "chatclient 0.3", unlike the
                // "dAmnClient 0.3" handshake sent on a direct connection.
                assertTrue(in.readLine().startsWith("chatclient 0.3"));
            }
        }
    }

    @Test
    public void joinsAndPartsRoomsAndPrivateChats() throws Exception {
        Client a = online("TestUser");
        Client b = online("OtherUser");
        join(a, "#LibJoinPart");
        assertTrue(a.printed("Joined #LibJoinPart."));
        join(b, "#LibJoinPart");
        waitFor(false, () -> a.printed("#LibJoinPart <Server> OtherUser has joined #LibJoinPart."));
        // Parting a room the client never joined must not disturb the real part that follows.
        a.sendPartChannel("#NotJoined");
        a.sendPartChannel("#LibJoinPart");
        waitFor(false, () -> b.printed("#LibJoinPart <Server> TestUser has left #LibJoinPart."));
        // After the part the room is removed from the client's own channel list.
        waitFor(false, () -> a.holds(() -> a.getChannel("#LibJoinPart") == null));
        assertEquals(List.of("OtherUser"), damn().members("#LibJoinPart"));

        // both sides name the private chat pchat:OtherUser:TestUser, so they meet in it
        Channel ab = join(a, "@OtherUser");
        Channel ba = join(b, "@TestUser");
        // Each side sends exactly one join, under the same combined name.
        assertEquals(1, count("TestUser", "join pchat:OtherUser:TestUser\n"));
        assertEquals(1, count("OtherUser", "join pchat:OtherUser:TestUser\n"));
        a.sendMsg("psst", ab);
        waitFor(false, () -> b.printed("@TestUser <TestUser> psst"));
        b.sendPartChannel(ba);
        waitFor(false, () -> b.printed("Left channel @TestUser."));
        assertTrue(b.holds(() -> b.getChannel("@TestUser") == null));
        // Once OtherUser parts, the server still lists TestUser in the private chat.
        assertEquals(List.of("TestUser"), damn().members("pchat:OtherUser:TestUser"));
    }

    // The order of names in a private chat ignores case and puts a prefix first.
    @Test
    public void privateChatNamesAgree() throws Exception {
        Client amy = client("amy");
        Client zed = client("zEdWard");
        Client test = client("TestUser");
        Client amyx = client("amyx");
        // "amy" sorts before "zEdWard" whichever side asks.
        assertEquals("amy:zEdWard", zed.getPChatName("amy"));
        assertEquals("amy:zEdWard", amy.getPChatName("zEdWard"));
        // Ignoring case, "amy" comes before "TestUser", though an uppercase T sorts before a
        // lowercase a when case counts.
        assertEquals("amy:TestUser", test.getPChatName("amy"));
        assertEquals("amy:TestUser", amy.getPChatName("TestUser"));
        // "amy" is a prefix of "amyx", so it goes first.
        assertEquals("amy:amyx", amy.getPChatName("amyx"));
        assertEquals("amy:amyx", amyx.getPChatName("amy"));
        Packet p = Packet.parse("join pchat:amy:TestUser\ne=ok\n", new Packet());
        // From a join packet, each side gets back the other user's name.
        assertEquals("TestUser", amy.getPChatName(p));
        assertEquals("amy", test.getPChatName(p));
        // A private chat naming the same user twice gives null.
        assertNull(amy.getPChatName(Packet.parse("join pchat:amy:amy\ne=ok\n", new Packet())));
    }

    // Emotes are encoded and pastes expanded in msg only; npmsg goes out as typed and arrives as msg.
    @Test
    public void sendsAndReceivesMessages() throws Exception {
        Client a = client("TestUser");
        // Set before login so that the emote cloud is used from the start.
        a.useEmoteCloud = true;
        a.login(false);
        Client b = online("OtherUser");
        b.addOnChatListener((from, channel, msg) -> b.events.add(from + " " + channel + " " + msg));
        Channel room = join(a, "#LibChat");
        join(b, "#LibChat");
        // Waits until the emote cloud has loaded, before any emote is sent.
        waitFor(false, () -> a.emoteCloud.toString() != null);
        // Each emote name is replaced by the thumb code the emote cloud supplies.
        a.sendMsg("hi :llama: :catwave:", room);
        a.sendActionMsg("waves", room);
        a.sendNPMsg("as typed :llama:", room);
        // A paste reference in msg becomes a link plus the paste's fetched text inside bcode.
        a.sendMsg("see pasteAb12Cd34", room);
        // Twenty npmsg packets sent back to back are later checked for order on the server.
        for (int i = 0; i < 20; i++) {
            a.sendNPMsg("n" + i, room);
        }
        waitFor(false, () -> b.printed("#LibChat <TestUser> hi :thumb101: :thumb202:")
                && b.printed("#LibChat * TestUser waves") && b.printed("#LibChat <TestUser> as typed :llama:")
                && b.printed("Hello, dAmn!"));
        List<String> sent = damn().received("TestUser");
        assertTrue(sent.contains("send chat:LibChat\n\nmsg main\n\nhi :thumb101: :thumb202:"));
        assertTrue(sent.contains("send chat:LibChat\n\naction main\n\nwaves"));
        assertTrue(sent.contains("send chat:LibChat\n\nnpmsg main\n\nas typed :llama:"));
        assertTrue(sent.contains("send chat:LibChat\n\nmsg main\n\n<a href=\"http://pastebin.com/Ab12Cd34\">Pastebin ID: "
                + "Ab12Cd34</a><bcode>public class Hello {\n    public static void main(String[] a) {\n"
                + "        System.out.println(\"Hello, dAmn!\");\n    }\n}\n</bcode>"));
        // An action also reaches the chat listeners, with its bare text.
        assertTrue(b.events.contains("TestUser #LibChat waves"));
        // packets reach the server in the order they were sent
        waitFor(false, () -> b.printed("#LibChat <TestUser> n19"));
        String numbered = "send chat:LibChat\n\nnpmsg main\n\nn";
        // Filters by prefix only, so the i-th packet left must end in i.
        List<String> got = damn().received("TestUser").stream().filter(p -> p.startsWith(numbered)).toList();
        for (int i = 0; i < 20; i++) {
            assertEquals(numbered + i, got.get(i));
        }
    }

    @Test
    public void roomPropertiesFillTheChannel() throws Exception {
        Client a = online("TestUser");
        Channel ch = join(a, "#LibProps");
        // Title and topic are set before the two other users join.
        a.sendSetProperty(ch, "title", "New title");
        a.sendSetProperty(ch, "topic", "New topic");
        join(online("zEdWard"), "#LibProps");
        join(online("amy"), "#LibProps");
        // Waits until title, topic and both guests have arrived, since they come in separate
        // packets.
        waitFor(false, () -> a.holds(() -> "New title".equals(ch.title) && "New topic".equals(ch.topic)
                && ch.getPrivClass("Guests").users.size() == 2));
        assertEquals("New title", damn().title("#LibProps"));
        // The title's poster is recorded with it.
        assertEquals("TestUser", ch.titlePoster);
        // Privilege classes are listed from the highest level to the lowest.
        assertEquals("[99:  Founders, 75:  Operators, 50:  Members, 25:  Guests, 1:  Banned]", ch.privClasses.toString());
        // The room's creator lands in Founders.
        assertEquals("TestUser", ch.getPrivClass("Founders").users.get(0).name);
        // organizeUsers sorts a class by name, ignoring case
        assertEquals("amy", ch.getPrivClass("Guests").users.get(0).name);
        assertEquals("zEdWard", ch.getPrivClass("Guests").users.get(1).name);
        // getUser finds "zEdWard" from "zedward", so the lookup ignores case, and the user's
        // symbol is "$".
        assertEquals("$", ch.getUser("zedward").symbol);
        for (PropertyType type : PropertyType.values()) {
            // Every property type except ALL is reported once for this room.
            assertEquals(type != PropertyType.ALL, a.events.contains(type + " #LibProps"));
        }
    }

    // A user joining a room is cached and looked up; the reply lists each connection with its rooms.
    @Test
    public void whoisListsConnectionsAndFillsTheCache() throws Exception {
        Client a = online("TestUser");
        join(a, "#LibWho");
        Client b = online("OtherUser");
        // A second login as OtherUser gives that user two connections for the whois reply to list.
        online("OtherUser");
        List<Whois> replies = Collections.synchronizedList(new ArrayList<Whois>());
        a.addOnWhoisListener(w -> {
            if (w.userName.equals("OtherUser")) {
                replies.add(w);
            }
        });
        join(b, "#LibWho");
        waitFor(false, () -> !replies.isEmpty());
        // Only one info request goes out for OtherUser.
        assertEquals(1, count("TestUser", "get login:OtherUser\np=info\n"));
        Whois w = replies.get(0);
        assertEquals("Other User", w.realName);
        assertEquals("~", w.symbol);
        assertEquals("http://a.deviantart.net/avatars/o/t/otheruser.jpg?0", w.userIcon);
        assertEquals(2, w.connections.size());
        // The first connection is the one that joined the room; the second has no rooms.
        assertEquals(List.of("chat:LibWho"), w.connections.get(0).channels);
        assertEquals(List.of(), w.connections.get(1).channels);
        // The cache entry gains the whois symbol and avatar, read under the client's lock.
        assertTrue(a.holds(() -> {
            User u = a.userCache.stream().filter(c -> c.name.equals("OtherUser")).findFirst().get();
            return u.symbol.equals("~") && u.avatar.equals(w.userIcon);
        }));
    }

    @Test
    public void moderatesARoom() throws Exception {
        Client owner = online("OtherUser");
        Client user = online("TestUser");
        Channel room = join(owner, "#LibMod");
        join(user, "#LibMod");
        user.addOnPrivChangeListener((name, pc, by, ch) -> user.events.add(name + " " + pc + " by " + by));
        user.addOnKickListener((name, self, ch, reason) -> user.events.add("kicked " + name + " " + self + " " + reason));
        user.addOnJoinFailListener((ch, reason) -> user.events.add("join failed " + ch + " " + reason));
        user.addOnServerErrorListener(error -> user.events.add("error " + error));

        // TestUser has no rights to kick, so the server answers with a "not privileged" error.
        user.sendKick(user.getChannel("#LibMod"), "OtherUser", null);
        waitFor(false, () -> user.events.contains("error not privileged"));
        // A promotion with no class named moves TestUser to Members.
        owner.sendPromote(room, "TestUser", null);
        waitFor(false, () -> user.events.contains("TestUser Members by OtherUser"));
        owner.sendDemote(room, "TestUser", "Guests");
        waitFor(false, () -> user.events.contains("TestUser Guests by OtherUser"));
        assertTrue(user.printed("#LibMod <Server> TestUser was made a member of Guests by OtherUser."));
        // Sent raw, since the admin command has no helper; the reply lists each class with its
        // level.
        owner.sendRaw("send chat:LibMod\n\nadmin\n\nshow privclass");
        waitFor(false, () -> owner.printed("#LibMod <Server> <br/><code><pre>99 Founders\n75 Operators\n50 Members\n"
                + "25 Guests\n1 Banned\n</pre></code>"));

        owner.sendKick(room, "TestUser", "bye");
        // The kick listener gets true for the client's own kick, along with the reason.
        waitFor(false, () -> user.events.contains("kicked TestUser true bye")
                && owner.printed("#LibMod <Server> TestUser was kicked from #LibMod by OtherUser. [bye]"));
        assertTrue(user.printed("You were kicked from #LibMod by OtherUser. [bye]"));
        owner.sendBan(room, "TestUser");
        // The ban is checked through the server's own record of the user's class.
        waitFor(false, () -> "Banned".equals(damn().privClass("#LibMod", "TestUser")));
        user.sendJoinChannel("#LibMod");
        // A banned user's join fails, and the failure reaches the join-fail listener.
        waitFor(false, () -> user.events.contains("join failed #LibMod not privileged"));
        assertTrue(user.printed("Failed to join #LibMod. [not privileged]"));
        owner.sendUnBan(room, "TestUser");
        // After the unban the user is back in Guests and can join again.
        waitFor(false, () -> "Guests".equals(damn().privClass("#LibMod", "TestUser")));
        join(user, "#LibMod");
    }

    // Silence: the first read time-out pings (a whois of oneself on dAmn), the third drops the link.
    @Test
    @SuppressWarnings("unchecked")
    public void pongsAndTimesOut() throws Exception {
        Client c = online("TestUser");
        c.willAutoReconnect = false;
        // The server sends a ping, and the client must answer with exactly one pong.
        damn().ping("TestUser");
        waitFor(false, () -> count("TestUser", "pong\n") == 1);

        // Reads the client's private reader and its listener list through reflection, to swap in a
        // reader whose input the test controls.
        Field readerField = dAmnClient.class.getDeclaredField("socketReader");
        readerField.setAccessible(true);
        SocketReader socketReader = (SocketReader) readerField.get(c);
        Field listeners = SocketReader.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        BlockingQueue<Boolean> reads = new LinkedBlockingQueue<Boolean>();
        // Each read blocks until the test queues a value: true raises a read time-out, false ends
        // the stream with -1.
        SocketReader silent = new SocketReader(new DataInputStream(new InputStream() {
            @Override
            public int read() throws SocketTimeoutException {
                try {
                    if (reads.take()) {
                        throw new SocketTimeoutException();
                    }
                } catch (InterruptedException e) {
                }
                return -1;
            }
        }));
        // Moves the client's first listener onto the controlled reader, so its time-outs and close
        // reach the client.
        silent.addListener(((List<SocketListener>) listeners.get(socketReader)).get(0));
        // The real reader is stopped first, so only the controlled reader drives the client.
        socketReader.stopReading();
        silent.start();
        reads.add(true);
        // The first time-out sends a whois of the client's own name, and the link stays up.
        waitFor(false, () -> count("TestUser", "get login:TestUser\np=info\n") == 1);
        assertTrue(c.isConnected());
        // Two more time-outs make three, which drops the connection.
        reads.add(true);
        reads.add(true);
        waitFor(false, () -> c.printed("Disconnected Socket timeout"));
        silent.stopReading();
        // Unblocks any pending read with -1, so the controlled reader can end.
        reads.add(false);
    }

    @Test
    public void disconnectLeavesTheRooms() throws Exception {
        Client a = online("TestUser");
        Client b = online("OtherUser");
        join(a, "#LibBye");
        join(b, "#LibBye");
        // Turned off so the client stops after the user's disconnect instead of coming back.
        a.setCanReconnect(false);
        a.sendDisconnect();
        waitFor(false, () -> b.printed("#LibBye <Server> TestUser has left #LibBye. [quit]"));
        a.join(10000);
        assertTrue(a.printed("Disconnected by user"));
        assertTrue(a.printed("Not reconnecting."));
        // The disconnect packet is sent exactly once.
        assertEquals(1, count("TestUser", "disconnect\n"));
    }
}
