/*
 * Covers the helper utilities: tab lumps turned into plain codes or HTML, the DiFi entry point
 * writing its response to a file, md5 and signature hashing, ordering that ignores case, splitting
 * of BDS parameters, masking of secret values, Base64 round trips, variable names that ignore
 * case, and user markup. StandIns.start() runs once before all tests, since some helpers fetch
 * data over the network.
 */
package com.telvania.dAmn.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class UtilTest {

    /**
     * Each lump starts with "&" and ends its fields with tabs; the lone "&\t" at the end closes
     * the link lump.
     */
    private static final String LUMPS = "&b\tHi&/b\t &dev\t~\tzEdWard\t &emote\t:llama:\t15\t15\tLlama\tllama.gif\t "
            + "&avatar\tTestUser\t1\t &link\thttp://x.example/a.png\t&\t";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void tabLumpsBecomeTextOrHtml() {
        // The unformatted form turns users, emotes and avatars into colon codes and keeps a link
        // as its bare URL.
        assertEquals("<b>Hi</b> :devzEdWard: :llama: :iconTestUser: http://x.example/a.png",
                TabLumps.parseTabLumpsUnformatted(LUMPS));
        assertEquals("<b>Hi</b> <a href=\"http://zEdWard.deviantart.com/\">~zEdWard</a> "
                + "<img src=\"http://e.deviantart.net/emoticons/llama.gif\" width=\"15\" height=\"15\" alt=\":llama:\" "
                + "title=\"Llama\" /> <a href=\"http://TestUser.deviantart.com/\"><img "
                + "src=\"http://a.deviantart.net/avatars/t/e/testuser.gif?0\" alt=\"testuser\" width=\"50px\" "
                + "height=\"50px\" /></a> <a href=\"http://x.example/a.png\"><img src=\"http://x.example/a.png\" "
                + "style=\"max-width:128px; max-height:128px;\" /></a>", TabLumps.parseTabLumpsFormatted(LUMPS));
        // a link with a script scheme stays text; "$" in an emote or a mature thumb's title is plain text
        assertFalse(TabLumps.parseTabLumpsFormatted("&a\tjavascript:go()\t\tx&/a\t &link\tjavascript:go()\tgo\t&\t "
                + "&link\tjavascript:go()\t&\t").contains("href"));
        assertEquals("<img src=\"http://e.deviantart.net/emoticons/cash.gif\" width=\"15\" height=\"15\" alt=\":$\" "
                + "title=\"$1 \\o/\" />", TabLumps.parseTabLumpsFormatted("&emote\t:$\t15\t15\t$1 \\o/\tcash.gif\t"));
        assertEquals(" <a href=\"http://www.deviantart.com/art/Cost-5-123\">[Mature Deviation: Cost $5]</a> ",
                TabLumps.parseTabLumpsFormatted("&thumb\t123\tCost $5\t300x200\t1\tfs1/x.jpg\t0:2:0\t"));
    }

    @Test
    public void difiMainWritesTheRoomList() throws Exception {
        // DiFi.main writes out.txt in the working directory, and the finally block deletes it even
        // if parsing fails.
        File out = new File("out.txt");
        try {
            DiFi.main(new String[0]);
            JSONObject content = new JSONObject(new String(Files.readAllBytes(out.toPath()))).getJSONObject("DiFi")
                    .getJSONObject("response").getJSONArray("calls").getJSONObject(0).getJSONObject("response")
                    .getJSONObject("content");
            // The third room in the list, at index 2.
            JSONObject room = content.getJSONArray("rooms").getJSONObject(2);
            assertEquals("Botdom", room.getString("chatname"));
            assertEquals("zEdWard", room.getString("owner"));
        } finally {
            out.delete();
        }
    }

    @Test
    public void hashesAndOrders() throws Exception {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Util.md5("a"));
        // The signature is the md5 of the three parts joined, lowercased, with spaces removed: "Hi
        // There", "Bob" and "Bot" give "hitherebobbot".
        assertEquals(Util.md5("hitherebobbot"), Util.getSig("Hi There", "Bob", "Bot"));
        assertTrue(Util.comesBefore("abc", "abd"));
        assertFalse(Util.comesBefore("abd", "abc"));
        // A prefix comes first.
        assertTrue(Util.comesBefore("ab", "abc"));
        assertFalse(Util.comesBefore("abc", "ab"));
        // Equal strings count as coming before each other.
        assertTrue(Util.comesBefore("abc", "abc"));
        // Sorted ignoring case, so "A" comes before "b" and "c".
        assertArrayEquals(new CharSequence[] { "A", "b", "c" }, Util.organize(new CharSequence[] { "b", "c", "A" }));
    }

    // BDS parameters follow the third colon; the last one keeps its commas.
    @Test
    public void getParamsSplitsAfterTheThirdColon() {
        assertArrayEquals(new String[] { "testuser", "go away, now" },
                Util.getParams("CDS:LINK:REJECT:testuser,go away, now", 2));
        assertArrayEquals(new String[] { "a,b" }, Util.getParams("BDS:BOTCHECK:DIRECT:a,b", 1));
        // fewer parameters than asked for, or fewer than three colons
        assertArrayEquals(new String[] { "testuser" }, Util.getParams("CDS:LINK:REJECT:testuser", 2));
        // With fewer than three colons the result is empty.
        assertArrayEquals(new String[0], Util.getParams("BDS:BOTCHECK", 1));
    }

    @Test
    public void masksSecrets() {
        // The values of code and refresh_token are masked, while grant_type is left as it is.
        assertEquals("grant_type=authorization_code&code=PROTECTED&refresh_token=PROTECTED",
                Util.maskString("grant_type=authorization_code&code=abc123&refresh_token=r1"));
        // In JSON only the access_token value is masked; expires_in stays.
        assertEquals("{\"access_token\":\"PROTECTED\",\"expires_in\":3600}",
                Util.maskString("{\"access_token\":\"t0k\",\"expires_in\":3600}"));
    }

    @Test
    public void base64RoundTrip() throws Exception {
        assertEquals("VGVzdFVzZXI6cGFzcw==", Util.encodeBase64("TestUser:pass"));
        assertEquals("TestUser:pass", Util.decodeBase64(Util.encodeBase64("TestUser:pass")));
        // A non-ASCII character survives the round trip.
        assertEquals("caf\u00e9", Util.decodeBase64(Util.encodeBase64("caf\u00e9")));
    }

    @Test
    public void variableNamesIgnoreCase() {
        VariableSet vars = new VariableSet();
        vars.setVar("Name", "old");
        // The second name differs from the first only in case, so it replaces the first value
        // instead of adding one.
        vars.setVar("NAME", "new");
        assertEquals(1, vars.getSize());
        assertEquals("new", vars.getVar("name"));
    }

    @Test
    public void userMarkUpOnlyForExistingUsers() {
        // A known user becomes a :dev...: code, while "nobody" is returned as it was given.
        assertEquals(":devzEdWard:", Util.getUserMarkUp("zEdWard"));
        assertEquals("nobody", Util.getUserMarkUp("nobody"));
    }
}
