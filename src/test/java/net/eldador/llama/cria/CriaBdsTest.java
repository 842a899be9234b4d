/*
 * Drives the BDS and CDS data-share protocol end to end under Robolectric. Before TestUser logs
 * in, a PoliceBot peer joins #DSGateway, and setUp waits until the client's own copy of that
 * channel counts the peer as a PoliceBot. Each test then has peers say protocol lines and waits on
 * what StandIns.damn() received from TestUser or on the SYSTEM page text. Received packets are
 * cleared at the end of setUp, so counts cover only the test body. botCheck rebuilds the exact
 * reply the client must send.
 */
package net.eldador.llama.cria;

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
public class CriaBdsTest {

    private ServiceCria service;
    private Peer police;

    @Before
    public void setUp() throws Exception {
        police = new Peer("PoliceBot").login(true);
        police.sendJoinChannel("#DSGateway");
        waitFor(true, () -> in("PoliceBot", "DSGateway"));
        service = TestSupport.login("TestUser");
        waitFor(true, () -> Util.isPoliceBot("PoliceBot", service.cria.getChannel("#DSGateway")));
        // Drops the login traffic so that count() starts from zero in each test.
        StandIns.damn().clearReceived();
    }

    @After
    public void tearDown() {
        police.close();
        TestSupport.logout(service);
    }

    private static boolean in(String user, String ns) {
        List<String> members = StandIns.damn().members(ns);
        return members != null && members.contains(user);
    }

    private static long count(String packet) {
        return StandIns.damn().received("TestUser").stream().filter(p -> p.equals(packet)).count();
    }

    private String system() {
        // Strips tags so that assertions match plain text.
        return service.getBufferedChat("SYSTEM").replaceAll("<[^>]*>", "");
    }

    /** The peer says text in the room; returns once the stand-in has passed it on. */
    private static void say(Peer peer, String room, String text) {
        peer.sendNPMsg(text, new Channel(room));
        // The room goes in without its '#', e.g. "#DSGateway" becomes "send chat:DSGateway"
        // followed by the npmsg body.
        String packet = "send chat:" + room.substring(1) + "\n\nnpmsg main\n\n" + text;
        // Returning only after the relay means lines said one after another reach the client in
        // that order.
        waitFor(true, () -> StandIns.damn().received(peer.getUserName()).contains(packet));
    }

    private String botCheck(String requester) {
        // The version field is the client version with "/0.4" appended; the md5 is taken over
        // name, version, "TestUser" and the requester run together and lower-cased.
        String name = service.cria.getClientName(), version = service.cria.getClientVersion() + "/0.4";
        return "send chat:DSGateway\n\nnpmsg main\n\nBDS:BOTCHECK:CLIENT:" + requester + "," + name + "," + version
                + "," + Util.md5((name + version + "TestUser" + requester).toLowerCase());
    }

    // ALL is answered only for a PoliceBot, DIRECT for anyone that names us; the last reply comes last.
    @Test
    public void botCheckAllAndDirectAreAnswered() throws Exception {
        Peer amy = new Peer("amy").login(true);
        Peer other = new Peer("OtherUser").login(true);
        try {
            amy.sendJoinChannel("#DSGateway");
            other.sendJoinChannel("#DSGateway");
            waitFor(true, () -> in("amy", "DSGateway") && in("OtherUser", "DSGateway"));
            say(amy, "#DSGateway", "BDS:BOTCHECK:ALL");
            say(police, "#DSGateway", "BDS:BOTCHECK:DIRECT:amy,zEdWard");
            say(police, "#DSGateway", "BDS:BOTCHECK:ALL");
            say(other, "#DSGateway", "BDS:BOTCHECK:DIRECT:amy,TESTUSER");
            // OtherUser's DIRECT is said last, so once its reply exists the earlier lines have
            // been handled. The DIRECT names TESTUSER and is still answered, so case is ignored.
            waitFor(true, () -> count(botCheck("OtherUser")) == 1);
        } finally {
            amy.close();
            other.close();
        }
        // Only the PoliceBot's ALL is answered; the ALL from a non-police peer and the police
        // DIRECT that does not name TestUser get no reply.
        assertEquals(1, count(botCheck("PoliceBot")));
        assertEquals(0, count(botCheck("amy")));
    }

    @Test
    public void botCheckOkJoinsDataShareAndAnnouncesCaps() {
        say(police, "#DSGateway", "BDS:BOTCHECK:OK:TestUser");
        // OK for TestUser moves it from the gateway into DataShare and announces its caps exactly
        // once.
        waitFor(true, () -> in("TestUser", "DataShare") && !in("TestUser", "DSGateway")
                && count("send chat:DataShare\n\nnpmsg main\n\nBDS:PROVIDER:CAPS:BOTCHECK,CLINK") == 1);
    }

    @Test
    public void botCheckDeniedIsPrintedAndLeavesGateway() {
        say(police, "#DSGateway", "BDS:BOTCHECK:DENIED:TestUser,Too new");
        // The reason after the comma is printed in brackets.
        waitFor(true, () -> system().contains("Failed to join #DS. [Too new]") && !in("TestUser", "DSGateway"));
    }

    // REQUEST is acknowledged (or rejected for an ignored user); an ACK naming us is accepted; REJECT is told with or without a reason.
    @Test
    public void cLinkRequestAndReject() {
        police.sendJoinChannel("#DataShare");
        service.cria.runCommand("join #DataShare", Channel.SYSTEM);
        // Both sides must be in DataShare before any CDS line is said there.
        waitFor(true, () -> in("PoliceBot", "DataShare") && in("TestUser", "DataShare"));
        say(police, "#DataShare", "CDS:LINK:REQUEST:TestUser");
        // A REQUEST naming TestUser is answered with an ACK addressed to the requester, and SYSTEM
        // shows how to accept.
        waitFor(true, () -> count("send chat:DataShare\n\nnpmsg main\n\nCDS:LINK:ACK:PoliceBot") == 1
                && system().contains("PoliceBot is requesting a pchat. Type /join @PoliceBot to accept."));
        say(police, "#DataShare", "CDS:LINK:ACK:amy");
        say(police, "#DataShare", "CDS:LINK:ACK:testuser");
        waitFor(true, () -> system().contains("CLINK accepted by PoliceBot."));
        // The ACK naming another user is ignored and the lower-case one is accepted; split length
        // minus one counts the occurrences, so the message appears exactly once.
        assertEquals(1, system().split("CLINK accepted by").length - 1);
        say(police, "#DataShare", "CDS:LINK:REJECT:TestUser,Busy now");
        waitFor(true, () -> system().contains("Your pchat request was rejected by PoliceBot. [Busy now]"));
        say(police, "#DataShare", "CDS:LINK:REJECT:testuser");
        // With no reason the text ends right after the name, so the raw HTML is checked for the
        // period followed by the closing span.
        waitFor(true, () -> service.getBufferedChat("SYSTEM").contains("rejected by PoliceBot.</span>"));
        // While PoliceBot is ignored, a REQUEST is refused both on SYSTEM and with a REJECT
        // packet.
        service.cria.runCommand("ignore PoliceBot", Channel.SYSTEM);
        try {
            say(police, "#DataShare", "CDS:LINK:REQUEST:testuser");
            waitFor(true, () -> system().contains("CLINK request rejected. [User is on ignore list]")
                    && count("send chat:DataShare\n\nnpmsg main\n\nCDS:LINK:REJECT:PoliceBot,User is blocked") == 1);
        } finally {
            // The ignore list is saved to a file, so it is undone in finally to keep later tests
            // unaffected.
            service.cria.runCommand("unignore PoliceBot", Channel.SYSTEM);
        }
    }
}
