/*
 * Checks how raw packet text is parsed into a command, parameter, arguments and body, with the
 * body parsed again as a nested packet. It also checks how the i and s arguments hide a packet,
 * how the recv and login handlers act on hidden and visible packets of a mounted Peer, and how
 * SocketReader splits a byte stream into packets and reports the stream's end to its listeners.
 */
package com.telvania.dAmn.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.interfaces.SocketListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import support.TestSupport.Peer;

public class PacketTest {

    /**
     * Each call parses into a new Packet, so no state carries over between cases.
     */
    private static Packet parse(String text) {
        return Packet.parse(text, new Packet());
    }

    @Test
    public void parsesHeaderArgumentsAndNestedBodies() {
        Packet p = parse("recv chat:Botdom\n\nmsg main\nfrom=zEdWard\n\nhello\n\nworld");
        assertEquals("recv", p.getCommand());
        assertEquals("chat:Botdom", p.getParam());
        // The body is everything after the first blank line, with its own blank lines kept.
        assertEquals("msg main\nfrom=zEdWard\n\nhello\n\nworld", p.getBody());
        Packet m = p.getSubpacket();
        assertEquals("msg", m.getCommand());
        assertEquals("main", m.getParam());
        assertEquals("zEdWard", m.getArg("from"));
        assertEquals("hello\n\nworld", m.getBody());

        Packet login = parse("login TestUser\ne=ok\nk=\n");
        assertEquals("TestUser", login.getParam());
        assertEquals("ok", login.getArg("e"));
        // An argument with an empty value gives "", while a missing one gives null.
        assertEquals("", login.getArg("k"));
        assertNull(login.getArg("by"));
        assertEquals("", login.getBody());
        assertNull(login.getSubpacket());
        // a command without a parameter keeps its newline: the ping and pong handlers' names
        assertEquals("ping\n", parse("ping\n").getCommand());
        assertTrue(new PacketPing().isHandlerFor(parse("ping\n")));
        // Null text gives null, not an empty packet.
        assertNull(Packet.parse(null, new Packet()));
    }

    // "i" decides when present, else "s"; anything but 1 hides.
    @Test
    public void hiddenByIThenS() {
        assertFalse(parse("join a\ne=ok\n").isHidden());
        // With no i, s decides: only 1 shows the packet.
        assertFalse(parse("join a\ns=1\n").isHidden());
        assertTrue(parse("join a\ns=0\n").isHidden());
        // When i is present it overrides s, in both directions.
        assertTrue(parse("join a\ni=0\ns=1\n").isHidden());
        assertFalse(parse("join a\ni=1\ns=0\n").isHidden());
    }

    // A hidden message is not printed but still reaches the chat listeners.
    @Test
    public void hiddenMessageReachesListenersOnly() throws Exception {
        Peer client = new Peer("TestUser");
        List<String> chats = new ArrayList<String>();
        client.addOnChatListener((from, channel, msg) -> chats.add(from + " " + channel + " " + msg));
        client.addChannel(new Channel("#Botdom"));
        PacketRecv recv = new PacketRecv();
        recv.mount(client);
        // i=0 hides this message from printing, but the chat listener still records it.
        recv.onPacket(parse("recv chat:Botdom\n\nmsg main\nfrom=zEdWard\ni=0\n\nsecret"));
        recv.onPacket(parse("recv chat:Botdom\n\nmsg main\nfrom=zEdWard\n\nopen"));
        assertEquals(List.of("zEdWard #Botdom secret", "zEdWard #Botdom open"), chats);
        assertFalse(client.printed("secret"));
        assertTrue(client.printed("#Botdom <zEdWard> open"));
        // a room the client has not stored yet is added
        recv.onPacket(parse("recv chat:Lounge\n\nmsg main\nfrom=zEdWard\n\nhi"));
        assertNotNull(client.getChannel("#Lounge"));
        assertTrue(client.printed("#Lounge <zEdWard> hi"));
        // a hidden login failure is not printed but still fails the login
        client.addOnLoginFailListener(() -> chats.add("login failed"));
        PacketLogin login = new PacketLogin();
        login.mount(client);
        // The failure listener fires even though i=0 keeps the failure from being printed.
        login.onPacket(parse("login TestUser\ne=authentication failed\ni=0\n"));
        assertEquals("login failed", chats.get(chats.size() - 1));
        assertFalse(client.printed("Login failed. authentication failed"));
    }

    // A packet whose handling throws leaves nothing behind for the next; a failing read ends the reader.
    @Test
    public void readerSplitsPacketsAndReportsTheClose() throws Exception {
        // Packets are separated by NUL bytes; once the bytes run out, each read throws, which ends
        // the reader.
        byte[] data = "bad\0ping\n\0".getBytes();
        int[] at = {0};
        SocketReader reader = new SocketReader(new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                if (at[0] < data.length) {
                    return data[at[0]++];
                }
                throw new IOException("Stream closed");
            }
        }));
        List<String> got = new ArrayList<String>();
        reader.addListener(new SocketListener() {
            public void onSocketOpen() {
            }

            public void onSocketReadTimeout() {
            }

            public void onSocketGetPacket(Packet packet) {
                got.add(packet.getCommand());
                if (got.size() == 1) {
                    // Only the first packet's handling throws; the test checks that the second
                    // packet is still parsed and delivered.
                    throw new IllegalStateException("handler failed");
                }
            }

            public void onSocketClose() {
                got.add("closed");
            }
        });
        reader.start();
        reader.join(10000);
        // The close is reported after both packets.
        assertEquals(List.of("bad", "ping\n", "closed"), got);
    }
}
