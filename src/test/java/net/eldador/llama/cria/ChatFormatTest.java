/*
 * Checks the HTML line that Cria.getFormatedOutput builds for each ChatFormat. Each test uses an
 * unconnected Client whose constructor sets the output flags directly. Client.format replaces the
 * clock part of a timestamp with T, so expected strings stay fixed, and row keeps only the opening
 * tag, which carries the highlight class. Calls on one Client share its per-channel alternation,
 * so the order of format calls within a test decides whether a line gets the A or the B class.
 */
package net.eldador.llama.cria;

import static org.junit.Assert.assertEquals;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.User;

import org.junit.Test;

public class ChatFormatTest {

    /** The colours tag as dAmn relays it (tablumps), and as the page shows it. */
    private static final String COLORS = "&abbr\tcolors:FF0000:0000FF\t&/abbr\t";
    private static final String SHOWN = "<abbr title=\"colors:FF0000:0000FF\"></abbr>";

    /** An unconnected client with the given output settings. */
    private static class Client extends Cria {
        /**
         * Sets Cria's fields straight away instead of through a connection; the user name set here
         * is what the Self highlight compares against, and the test's "hey testuser" line shows
         * that case is ignored.
         */
        Client(ChatFormat format, boolean timestamps, boolean colors, boolean avatars) throws Exception {
            super(ReleasePlatform.PC);
            killPostDisconnect = false;
            chatFormat = format;
            showTimestamp = timestamps;
            showColors = colors;
            showAvatars = avatars;
            setUserName("TestUser");
        }

        String format(String channel, String user, String msg) {
            // The regex turns HH:MM:SS, plus anything after it up to the next '<' or ']', into T,
            // so any time with any trailing suffix inside "[...]" becomes "[T]".
            return getFormatedOutput(new Channel(channel), user, msg).replaceAll("\\d\\d:\\d\\d:\\d\\d [^<\\]]*", "T");
        }

        /** The first tag of the line, which carries the highlight class. */
        String row(String channel, String user, String msg) {
            String line = format(channel, user, msg);
            // Cuts after the first '>', e.g. "<tr class=\"highlightB\">" out of a whole table row.
            return line.substring(0, line.indexOf('>') + 1);
        }
    }

    // Rows of a channel alternate A/B, lines naming or sent by the user get the Self class.
    @Test
    public void tableUsesColoursTagTimestampsAndAlternatingHighlight() throws Exception {
        // TABLE with timestamps and colours on: the colours tag gives the name its first colour
        // and the message its second, and the tag itself stays in the message as an empty abbr.
        Client c = new Client(ChatFormat.TABLE, true, true, false);
        assertEquals("<tr class=\"highlightB\"><td class=\"timeStamp\">T</td><td class=\"userName\"><font color=\"#FF0000\">"
                + "<b><a href=\"http://cria.example/OtherUser\" class=\"userName\">&lt;OtherUser&gt;</a></b></font></td>"
                + "<td class=\"message\"><font color=\"#0000FF\">hi " + SHOWN + "</font></td></tr>",
                c.format("#Botdom", "OtherUser", "hi " + COLORS));
        // A line with no user has no name cell; it names testuser, so it is Self, and as the
        // second #Botdom line it gets A.
        assertEquals("<tr class=\"highlightSelfA\"><td class=\"timeStamp\">T</td><td class=\"message\">hey testuser</td></tr>",
                c.format("#Botdom", null, "hey testuser"));
        // The third #Botdom line is B again, and a line sent by the user is Self too.
        assertEquals("<tr class=\"highlightSelfB\">", c.row("#Botdom", "TestUser", "x"));
        // #Lounge keeps its own count, so its first line starts at B.
        assertEquals("<tr class=\"highlightB\">", c.row("#Lounge", "OtherUser", "x"));
    }

    @Test
    public void ulWithoutColours() throws Exception {
        // With colours off no font tags are added, but the colours tag is still shown as an abbr.
        Client c = new Client(ChatFormat.UL, true, false, false);
        assertEquals("<li class=\"rowHighlightB\"><span class=\"timeStamp\">[T]</span> <span class=\"userName\">OtherUser:</span> "
                + "<span class=\"message\">hi " + SHOWN + "</span></li>", c.format("#Botdom", "OtherUser", "hi " + COLORS));
        // The second #Botdom line, so A; naming TestUser at the start of the message makes it Self
        // even though OtherUser sent it.
        assertEquals("<li class=\"rowHighlightSelfA\">", c.row("#Botdom", "OtherUser", "TestUser: hi"));
    }

    @Test
    public void divLinksUserAndChannels() throws Exception {
        // DIV gives the user name an onclick that opens a user tab, and turns " #Botdom" in the
        // message, leading space included, into a span that opens the channel.
        Client c = new Client(ChatFormat.DIV, false, false, false);
        assertEquals("<div class=\"row\"><div class=\"rowHighlightB\"><span class=\"userName\" "
                + "onclick=\"cria.iTabUser(QUOTEOtherUserQUOTE);\">OtherUser:</span> <span class=\"message\">see"
                + "<span onclick=\"cria.iOpenChannel(QUOTE #BotdomQUOTE);\"> #Botdom</span></span></div></div>",
                c.format("#Botdom", "OtherUser", "see #Botdom"));
    }

    @Test
    public void damnMessengerWithAndWithoutAvatars() throws Exception {
        // The avatar URL is looked up in userCache, so the user is added before formatting; with
        // it the row gets an avatarArea and a hasAvatar text area.
        Client c = new Client(ChatFormat.DAMN_MESSENGER, false, false, true);
        User user = new User("OtherUser");
        user.avatar = "http://a.deviantart.net/avatars/o.png";
        c.userCache.add(user);
        assertEquals("<div class=\"row\"><div class=\"rowHighlightB\"><div class=\"avatarArea\"><img class=\"avatar\" "
                + "src=\"http://a.deviantart.net/avatars/o.png\" width=\"64px\" height=\"64px\" /></div>"
                + "<div class=\"textArea hasAvatar\"><span class=\"userName\" onclick=\"cria.iTabUser(QUOTEOtherUserQUOTE);\">"
                + "OtherUser</span><br/><span class=\"message\">hi</span><div class=\"spacing\"></div></div></div></div>",
                c.format("#Botdom", "OtherUser", "hi"));
        // A Server line shows no name and no avatar and uses the noAvatar area; as the second line
        // of the channel it gets A.
        assertEquals("<div class=\"row\"><div class=\"rowHighlightA\"><div class=\"textArea noAvatar\">"
                + "<span class=\"message\">joined</span></div></div></div>", c.format("#Botdom", "Server", "joined"));
        // A fresh client starts alternation at B again; with avatars off and timestamps on, the
        // row uses the oldNoAvatar layout instead.
        c = new Client(ChatFormat.DAMN_MESSENGER, true, false, false);
        assertEquals("<div class=\"row\"><div class=\"rowHighlightB\"><div class=\"oldNoAvatar\"><span class=\"timeStamp\">T"
                + "</span> <span class=\"userName\" onclick=\"cria.iTabUser(QUOTEOtherUserQUOTE);\">OtherUser</span><br/>"
                + "<span class=\"message\">hi</span></div></div></div>", c.format("#Botdom", "OtherUser", "hi"));
    }
}
