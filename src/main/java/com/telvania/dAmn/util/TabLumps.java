/*
 * Converts tablump chat text into HTML or plain codes. Each lump is an ampersand code followed by
 * tab-separated fields, each ending in a tab. The conversion runs a fixed sequence of regex and
 * literal replacements. The unformatted path turns avatars, devs and thumbs into colon codes and
 * emotes into their text. The formatted path first escapes quotes, then expands avatars, emotes,
 * bare links and thumbs into images and anchors, using loops that rewrite one lump per pass and
 * calling getAvatar for avatar URLs. Both paths then drop empty attributes and finish with literal
 * open and close lumps.
 */
package com.telvania.dAmn.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for the purpose of parsing dAmn's tablump formatting to other markup languages like HTML.
 */
public final class TabLumps {

    /**
     * Index into a thumb lump's colon-separated flag list; when that entry equals 2, the formatted
     * output shows a text link instead of the image.
     */
    private static final int FLAG_THUMB_MATURE = 1;

    /**
     * Spliced into generated img tags to cap linked images and thumbs at 128 pixels in each
     * dimension; the surrounding spaces separate it from the neighbouring attribute text.
     */
    private static final String imageSizer = " style=\"max-width:128px; max-height:128px;\" ";

    /** A link lump's URL; only these schemes become an href, so a script URL stays plain text. */
    private static final String linkUrl = "((?:https?|ftp|mailto):[^\t]+)";

    /**
     * Parses the given damntalk message's tablump markup language. Avatars, devs and thumbs become their text codes,
     * emotes become their text, and the remaining lumps are changed into HTML tags.
     * 
     * @param msg
     *            The tablump'd message.
     * @return The parsed message.
     */
    public static final String parseTabLumpsUnformatted(String msg) {
        String ret = msg;
        // The number field is matched but dropped, so "&avatar\tBob\t3\t" becomes ":iconBob:".
        ret = ret.replaceAll("&avatar\t([a-zA-Z0-9-]+)\t([0-9]+)\t", ":icon$1:");
        // The single character before the name is discarded, so a "~" and "bob" give ":devbob:".
        ret = ret.replaceAll("&dev\t(.)\t([a-zA-Z0-9-]+)\t", ":dev$2:");
        // Only the first field survives; the lazy fourth group lets the title stop at the tab
        // before the final path field.
        ret = ret.replaceAll("&emote\t([^\t]+)\t([0-9]+)\t([0-9]+)\t(.*?)\t([a-z0-9./=-]+)\t", "$1");
        // Opens an anchor only; its closing tag comes from the later "&/a" literal replacement.
        ret = ret.replaceAll("&a\t" + linkUrl + "\t([^\t]*)\t", "<a href=\"$1\" title=\"$2\">");
        // Runs before the scheme-checked rule, so an unlabelled link collapses to its raw text
        // here, and the next rule only sees labelled links.
        ret = ret.replaceAll("&link\t([^\t]+)\t&\t", "$1");
        // Labelled links whose URL fails the scheme filter keep their raw lump text.
        ret = ret.replaceAll("&link\t" + linkUrl + "\t([^\t]+)\t&\t", "<a href=\"$1\">$2</a>");
        ret = ret.replaceAll("&acro\t([^\t]+)\t", "<acronym title=\"$1\">");
        ret = ret.replaceAll("&abbr\t([^\t]+)\t", "<abbr title=\"$1\">");
        // The seven-field thumb form must run first; the six-field pattern would otherwise consume
        // its first six fields and leave a stray field and tab behind.
        ret = ret.replaceAll("&thumb\t([0-9]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t",
                ":thumb$1:");
        ret = ret.replaceAll("&thumb\t([0-9]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t", ":thumb$1:");
        // Alt and title may be empty here; the attribute cleanup below deals with them.
        ret = ret.replaceAll("&img\t([^\t]+)\t([^\t]*)\t([^\t]*)\t", "<img src=\"$1\" alt=\"$2\" title=\"$3\" />");
        ret = ret.replaceAll("&iframe\t([^\t]+)\t([0-9%]*)\t([0-9%]*)\t&/iframe\t",
                "<iframe src=\"$1\" width=\"$2\" height=\"$3\" />");
        // Each tag loses at most one empty width, height, title or alt. The greedy first group
        // picks the last such attribute, and replaceAll resumes after that tag's bracket. For
        // example, an img with alt="" and title="" keeps alt="".
        ret = ret.replaceAll("<([^>]+) (width|height|title|alt)=\"\"([^>]*?)>", "<$1$3>");
        // Every literal ends with its tab, so "&b\t" cannot match inside "&bcode\t". The order
        // among these simple replacements therefore does not change the result.
        ret = ret.replace("&b\t", "<b>");
        ret = ret.replace("&/b\t", "</b>");
        ret = ret.replace("&bcode\t", "<pre><code>");
        ret = ret.replace("&/bcode\t", "</code></pre>");
        ret = ret.replace("&i\t", "<i>");
        ret = ret.replace("&/i\t", "</i>");
        ret = ret.replace("&u\t", "<u>");
        ret = ret.replace("&/u\t", "</u>");
        ret = ret.replace("&s\t", "<s>");
        ret = ret.replace("&/s\t", "</s>");
        ret = ret.replace("&sup\t", "<sup>");
        ret = ret.replace("&/sup\t", "</sup>");
        ret = ret.replace("&sub\t", "<sub>");
        ret = ret.replace("&/sub\t", "</sub>");
        ret = ret.replace("&code\t", "<code>");
        ret = ret.replace("&/code\t", "</code>");
        ret = ret.replace("&p\t", "<p>");
        ret = ret.replace("&/p\t", "</p>");
        ret = ret.replace("&ul\t", "<ul>");
        ret = ret.replace("&/ul\t", "</ul>");
        ret = ret.replace("&ol\t", "<ol>");
        ret = ret.replace("&/ol\t", "</ol>");
        ret = ret.replace("&li\t", "<li>");
        ret = ret.replace("&/li\t", "</li>");
        ret = ret.replace("&br\t", "<br/>");
        ret = ret.replace("&/a\t", "</a>");
        ret = ret.replace("&/acro\t", "</acronym>");
        ret = ret.replace("&/abbr\t", "</abbr>");
        return ret;
    }

    /**
     * Parses the given damntalk message's tablump markup language, changing it into HTML-readable, formatted markup.
     * 
     * @param msg
     *            The tablump'd message.
     * @return The parsed message.
     */
    public static final String parseTabLumpsFormatted(String msg) {
        // Escaping comes before any tag is generated, so quotes in the message text become
        // entities while the attribute quotes inserted later stay intact.
        String ret = msg;
        ret = ret.replace("'", "&#39;");
        ret = ret.replace("'", "&#39;");
        ret = ret.replace("\"", "&quot;");
        // Each loop below builds a fresh matcher on the updated string and replaces only the first
        // match per pass. It stops once no lump of that kind remains.
        Pattern pattern = Pattern.compile("&avatar\t([a-zA-Z0-9-]+)\t([0-9]+)\t");
        Matcher matcher;
        while ((matcher = pattern.matcher(ret)).find()) {
            int start = matcher.start();
            int end = matcher.end();
            // The whole lump is lower-cased, so the alt text and avatar path use lower case, while
            // the href's $1 comes from the original-case text.
            String user = ret.substring(start, end).toLowerCase();
            // Fields are pulled out by re-matching the lump against the pattern text. For example,
            // "&avatar\tBob\t5\t" gives num 5 and user "bob".
            int num = Integer.parseInt(user.replaceFirst(pattern.toString(), "$2"));
            user = user.replaceFirst(pattern.toString(), "$1");
            String imgSrc = getAvatar(user, num);
            // The first avatar lump in the string is the one just read, because find() scanned
            // from the start.
            ret = ret.replaceFirst(pattern.toString(),
                    "<a href=\"http://$1.deviantart.com/\"><img src=\"" + imgSrc + "\" alt=\"" + user
                            + "\" width=\"50px\" height=\"50px\" /></a>");
        }
        // Unlike the unformatted path, the leading character stays in the link text, so "~" and
        // "bob" read "~bob".
        ret = ret.replaceAll("&dev\t(.)\t([a-zA-Z0-9-]+)\t", "<a href=\"http://$2.deviantart.com/\">$1$2</a>");
        pattern = Pattern.compile("&emote\t([^\t]+)\t([0-9]+)\t([0-9]+)\t(.*?)\t([a-z0-9./=-]+)\t");
        while ((matcher = pattern.matcher(ret)).find()) {
            int start = matcher.start();
            int end = matcher.end();
            String emote = ret.substring(start, end); // returns everything
                                                      // from tag
            String alt = emote.replaceFirst(pattern.toString(), "$1");
            String width = emote.replaceFirst(pattern.toString(), "$2");
            String height = emote.replaceFirst(pattern.toString(), "$3");
            String title = emote.replaceFirst(pattern.toString(), "$4");
            emote = emote.replaceFirst(pattern.toString(), "$5");
            String imgSrc = "http://e.deviantart.net/emoticons/" + emote;
            // quoteReplacement stops dollar signs or backslashes in the emote fields from being
            // read as group references.
            ret = ret.replaceFirst(pattern.toString(), Matcher.quoteReplacement("<img src=\"" + imgSrc + "\" width=\""
                    + width + "\" height=\"" + height + "\" alt=\"" + alt + "\" title=\"" + title + "\" />"));
        }
        // Same rules as the unformatted path, except that links without a label are left for the
        // loop below.
        ret = ret.replaceAll("&a\t" + linkUrl + "\t([^\t]*)\t", "<a href=\"$1\" title=\"$2\">");
        ret = ret.replaceAll("&link\t" + linkUrl + "\t([^\t]+)\t&\t", "<a href=\"$1\">$2</a>");
        ret = ret.replaceAll("&acro\t([^\t]+)\t", "<acronym title=\"$1\">");
        ret = ret.replaceAll("&abbr\t([^\t]+)\t", "<abbr title=\"$1\">");
        // Bare link lumps with an allowed scheme become either an image or a "[LINK]" anchor.
        pattern = Pattern.compile("&link\t" + linkUrl + "\t&\t");
        while ((matcher = pattern.matcher(ret)).find()) {
            int start = matcher.start();
            int end = matcher.end();
            String linkLump = ret.substring(start, end);
            String link = linkLump.replaceFirst(pattern.toString(), "$1");
            // The extension is the text after the last run of dots, lower-cased, so a URL ending
            // ".PNG" yields "png" and an image. A URL without a dot yields the whole URL, which
            // becomes a text link.
            String[] parse = link.split("[.]+");
            String ext = parse[parse.length - 1].toLowerCase();
            String tag;
            if (ext.equals("jpg") || ext.equals("gif") || ext.equals("png") || ext.equals("bmp")) {
                tag = "<a href=\"" + link + "\"><img src=\"" + link + "\"" + imageSizer + "/></a>";
            }
            else {
                tag = "<a href=\"" + link + "\">[LINK]</a>";
            }
            ret = ret.replaceFirst(pattern.toString(), Matcher.quoteReplacement(tag));
        }
        // Field 3 holds the size as WxH, field 5 a colon-separated image path, and field 6
        // colon-separated integer flags.
        pattern = Pattern.compile("&thumb\t([0-9]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t([^\t]+)\t");
        while ((matcher = pattern.matcher(ret)).find()) {
            int start = matcher.start();
            int end = matcher.end();

            String wh = ret.substring(start, end);
            wh = wh.replaceFirst(pattern.toString(), "$3"); // Width x Height
            // For example, "300x150" gives w 300 and h 150; a size without two integer parts
            // throws and aborts the whole parse.
            String[] whp = wh.split("[x]+");
            int w = Integer.parseInt(whp[0]);
            int h = Integer.parseInt(whp[1]);
            int thumbW = 0;
            int thumbH = 0;
            // The ratio uses integer division. With 300x150, 300/150 = 2 > 1, so thumbH =
            // 150*128/300 = 64. A ratio below 2 either way leaves both values at 0.
            if (w / h > 1) {
                thumbH = (h * 128) / w;
            }
            else if (h / w > 1) {
                thumbW = (w * 128) / h;
            }

            String strFlags = ret.substring(start, end);
            strFlags = strFlags.replaceFirst(pattern.toString(), "$6");
            // Every flag must parse as an int, and at least two are needed because index
            // FLAG_THUMB_MATURE is read below.
            String[] flagsParse = strFlags.split("[:]+");
            int[] flags = new int[flagsParse.length];
            for (int flagIdx = 0; flagIdx < flags.length; flagIdx++) {
                flags[flagIdx] = Integer.parseInt(flagsParse[flagIdx]);
            }

            // show mature dev as a link to dA, else show image thumb
            String thumbTitle = ret.substring(start, end);
            thumbTitle = thumbTitle.replaceFirst(pattern.toString(), "$2");
            String thumb = ret.substring(start, end);
            thumb.replaceFirst(pattern.toString(), "$6");
            // The slug joins the title, with spaces turned to hyphens, to a hyphen and the id,
            // then strips other characters. Title "My Art!" with id 42 gives "My-Art-42".
            String linkName = thumb.replaceFirst(pattern.toString(), "$2").replace(" ", "-");

            linkName = linkName + "-" + thumb.replaceFirst(pattern.toString(), "$1");
            String link = "http://www.deviantart.com/art/" + linkName.replaceAll("[^A-Za-z0-9-+]+", "");

            // thumbnail path: colons in the lump become slashes
            thumb = thumb.replaceFirst(pattern.toString(), "$5");
            thumb = thumb.replace(":", "/");
            String imgSrc = "http://th02.deviantart.net/" + thumb;

            String tag;
            // A mature flag of 2 gives a text link naming the title instead of the thumbnail
            // image.
            if (flags[FLAG_THUMB_MATURE] != 2) {
                tag = "<a href=\"" + link + "\"><img src=\"" + imgSrc + "\"" + imageSizer + " /></a>";
            }
            else {
                tag = " <a href=\"" + link + "\">[Mature Deviation: " + thumbTitle + "]</a> ";
            }
            ret = ret.replaceFirst(pattern.toString(), Matcher.quoteReplacement(tag));
        }
        ret = ret.replaceAll("&img\t([^\t]+)\t([^\t]*)\t([^\t]*)\t", "<img src=\"$1\" alt=\"$2\" title=\"$3\" />");
        // Width and height get a px suffix here, unlike the unformatted path.
        ret = ret.replaceAll("&iframe\t([^\t]+)\t([0-9%]*)\t([0-9%]*)\t&/iframe\t",
                "<iframe src=\"$1\" width=\"$2px\" height=\"$3px\" />");
        ret = ret.replaceAll("<([^>]+) (width|height|title|alt)=\"\"([^>]*?)>", "<$1$3>");

        ret = ret.replace("&b\t", "<b>");
        ret = ret.replace("&/b\t", "</b>");
        // Code blocks carry a prettyprint class in this path only.
        ret = ret.replace("&bcode\t", "<pre><code class=\"prettyprint\">");
        ret = ret.replace("&/bcode\t", "</code></pre>");
        ret = ret.replace("&i\t", "<i>");
        ret = ret.replace("&/i\t", "</i>");
        ret = ret.replace("&u\t", "<u>");
        ret = ret.replace("&/u\t", "</u>");
        ret = ret.replace("&s\t", "<s>");
        ret = ret.replace("&/s\t", "</s>");
        ret = ret.replace("&sup\t", "<sup>");
        ret = ret.replace("&/sup\t", "</sup>");
        ret = ret.replace("&sub\t", "<sub>");
        ret = ret.replace("&/sub\t", "</sub>");
        ret = ret.replace("&code\t", "<code class=\"prettyprint\">");
        ret = ret.replace("&/code\t", "</code>");
        ret = ret.replace("&p\t", "<p>");
        ret = ret.replace("&/p\t", "</p>");
        ret = ret.replace("&ul\t", "<ul>");
        ret = ret.replace("&/ul\t", "</ul>");
        ret = ret.replace("&ol\t", "<ol>");
        ret = ret.replace("&/ol\t", "</ol>");
        ret = ret.replace("&li\t", "<li>");
        ret = ret.replace("&/li\t", "</li>");
        ret = ret.replace("&br\t", "<br/>");
        ret = ret.replace("&/a\t", "</a>");
        ret = ret.replace("&/acro\t", "</acronym>");
        ret = ret.replace("&/abbr\t", "</abbr>");
        return ret;
    }

    /**
     * The low two bits of num pick the extension: 1 gif, 2 jpg, 3 png, while 0 leaves it null and
     * gives the default avatar. The next four bits become the query suffix. The first two
     * characters of the lower-cased name, with '-' mapped to '_', form the directories. For
     * example, "Bob" with num 6 gives jpg, suffix 1 and b/o/bob.jpg?1. A name shorter than two
     * characters throws.
     */
    public static final String getAvatar(String user, int num) {
        String[] exts = new String[5];
        exts[1] = ".gif";
        exts[2] = ".jpg";
        exts[3] = ".png";
        int tnum = num & 0x3; // determines file type
        int cacheBuster = (num >> 2) & 0xF;
        String ext = exts[tnum];
        String s = user.toLowerCase();
        char char1 = s.charAt(0);
        char char2 = s.charAt(1);
        // Specific dA avatar URLs
        if (char1 == '-') {
            char1 = '_';
        }
        if (char2 == '-') {
            char2 = '_';
        }
        String imgSrc;
        if (ext != null) {
            imgSrc = "http://a.deviantart.net/avatars/" + char1 + "/" + char2 + "/" + s + ext + "?" + cacheBuster;
        }
        else {
            imgSrc = "http://a.deviantart.net/avatars/default.gif";
        }
        return imgSrc;
    }
}
