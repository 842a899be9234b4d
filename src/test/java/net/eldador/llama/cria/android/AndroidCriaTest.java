/*
 * Checks the automatic replies TestUser sends in a fresh room when OtherUser mentions it, and the
 * licensing packet sent to DataShare. setUp joins both users and waits until the server lists both
 * in the room. ask sends one message and waits until the total number of TestUser's msg packets in
 * that room equals the count given, so within a test that count grows by one for each answered
 * message and a message that gets no answer adds nothing.
 */
package net.eldador.llama.cria.android;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.waitFor;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.Util;

import java.util.List;

import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class AndroidCriaTest {

    /**
     * A per-instance room name, so replies from other tests never match the prefix.
     */
    private final String room = "Cria" + Long.toString(System.nanoTime(), 36);
    private ServiceCria service;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("#" + room);
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel("#" + room);
        waitFor(true, () -> {
            List<String> members = StandIns.damn().members(room);
            return members != null && members.contains("TestUser") && members.contains("OtherUser");
        });
    }

    @After
    public void tearDown() {
        peer.close();
        TestSupport.logout(service);
    }

    /** OtherUser says text; returns TestUser's msg replies, once there are as many as expected. */
    private String[] ask(String text, int replies) {
        peer.sendMsg(text, new Channel("#" + room));
        String prefix = "send chat:" + room + "\n\nmsg main\n\n";
        // Waits on an exact total, so an extra reply would make it hang until waitFor gives up.
        waitFor(true, () -> StandIns.damn().received("TestUser").stream().filter(p -> p.startsWith(prefix)).count() == replies);
        return StandIns.damn().received("TestUser").stream().filter(p -> p.startsWith(prefix))
                .map(p -> p.substring(prefix.length())).toArray(String[]::new);
    }

    // criacheck may stand anywhere in the message; about and systemstats must be the whole message.
    @Test
    public void repliesToCriacheckAboutAndSystemstats() {
        String version = service.cria.getClientVersion();
        // The md5 is taken over sender, own name, version and "/0.4LITE", lower-cased; the visible
        // text has a space before LITE, the hashed text does not.
        String response = "CRIARESPONSE: OtherUser " + version + "/0.4 LITE "
                + Util.md5(("OtherUser" + "TestUser" + version + "/0.4LITE").toLowerCase());
        // The mention is matched without regard to case and criacheck may come after other words;
        // the plain form hides the response in an abbr title.
        assertEquals("I am using dAmnMessenger LITE! <abbr title=\"" + response + "\"></abbr>",
                ask("hey TESTUSER: CriaCheck", 1)[0]);
        // verbose shows the same response inside code tags instead.
        assertEquals("I am using dAmnMessenger LITE! <code>" + response + "</code>",
                ask("testuser: criacheck verbose", 2)[1]);
        // "about you" is not the whole word about, so it gets no reply and the next ask still
        // expects a third reply.
        peer.sendMsg("TestUser: about you", new Channel("#" + room));
        assertEquals("<b><a href=\"http://play.google.com/store/apps/details?id=net.eldador.llama.cria.android.lite\">"
                + "dAmnMessenger " + version + "</a></b> <sup><b>BETA LITE</b></sup><br/><sub><b>Author:</b> "
                + ":devexampleauthor:; ", ask("TestUser: about", 3)[2]);
        // Memory values are shown in whole megabytes through two integer divisions by 1024.
        assertEquals("<sub><b>Agent: </b>" + service.cria.getAgent().trim() + "<b>; </b><br/><b>Memory: </b>Memory is "
                + (service.cria.memLow ? "low" : "ok") + "<b>; </b><br/><b>Memory Threshhold: </b>"
                + service.cria.memThreshold / 1024 / 1024 + "Mb<b>; </b><br/><b>Memory Free: </b>"
                + service.cria.memAvailable / 1024 / 1024 + "Mb<b>; </b><br/>", ask("TestUser: systemstats", 4)[3]);
    }

    @Test
    public void sendLicenseInfoGoesToDataShare() {
        service.cria.sendLicenseInfo();
        // After the version come LITE and 0, comma-separated.
        String packet = "send chat:DataShare\n\nnpmsg main\n\nCRIA:LICENSING:INFO:" + service.cria.getClientVersion() + ",LITE,0";
        waitFor(true, () -> StandIns.damn().received("TestUser").contains(packet));
    }
}
