/*
 * Scans raw HTML text with regular expressions and builds no DOM. findMedia collects items in
 * three passes (players, og meta tags, bare links), and findFrames lists iframe URLs for the
 * caller. Every candidate URL goes through resolve, which decodes entities, makes the URL absolute
 * and keeps only http(s) ones, and then through the caller's seen set. Because the seen set is
 * passed in, it can span several calls. Items left with no quality are dropped in addItem.
 */
package com.draberel.media_webbrowser;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the media and the frames of one HTML page with regular expressions. Found URLs are
 * resolved against the page URL; a URL already in the seen set is dropped.
 */
class MediaPageParser {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", FLAGS);
    /**
     * The backreference \1 makes the closing tag match the opening one. Group 2 holds the opening
     * tag's attributes and group 3 the inner HTML with the source tags.
     */
    private static final Pattern PLAYER = Pattern.compile("<(video|audio)\\b([^>]*)>(.*?)</\\1\\s*>", FLAGS);
    private static final Pattern SOURCE = Pattern.compile("<source\\b([^>]*)>", FLAGS);
    private static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", FLAGS);
    /**
     * Used with matches(), so the whole value must be og:video or og:audio, optionally followed by
     * :url or :secure_url.
     */
    private static final Pattern OG_MEDIA = Pattern.compile("og:(video|audio)(:url|:secure_url)?", FLAGS);
    private static final Pattern FRAME = Pattern.compile("<iframe\\b([^>]*)>", FLAGS);
    /**
     * A quoted (or unquoted href) URL whose path ends in a media extension, with an optional query.
     */
    private static final Pattern LINK = Pattern.compile("(?:[\"']|href=)([^\"'\\s<>]+?\\."
            + "(?:mp4|m4v|webm|mkv|avi|mov|flv|3gp|mp3|m4a|ogg|wav|m3u8)(?:[?#][^\"'\\s<>]*)?)(?=[\"'\\s>])", FLAGS);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-f]{1,5}|#[0-9]{1,6}|amp|lt|gt|quot|apos|nbsp);", FLAGS);

    /**
     * Players first (one item per player, one quality per source), then og:video/og:audio meta
     * tags, then media links; each of these gives one item.
     */
    static ArrayList<MediaDetectorItem> findMedia(String html, String pageUrl, Set<String> seen) {
        Matcher m = TITLE.matcher(html);
        // Whitespace runs, including newlines inside the title, collapse to one space. A page
        // without a title gives "", which makes addItem fall back to a file name.
        String title = m.find() ? decode(m.group(1)).replaceAll("\\s+", " ").trim() : "";
        ArrayList<MediaDetectorItem> items = new ArrayList<>();

        m = PLAYER.matcher(html);
        while (m.find()) {
            ArrayList<MediaDetectorQualityItem> qualities = new ArrayList<>();
            // The player tag's own src counts as the first quality, before its source children.
            addQuality(qualities, m.group(2), pageUrl, seen);
            Matcher s = SOURCE.matcher(m.group(3));
            while (s.find()) {
                addQuality(qualities, s.group(1), pageUrl, seen);
            }
            addItem(items, title, pageUrl, qualities);
        }

        m = META.matcher(html);
        while (m.find()) {
            String property = attr(m.group(1), "property");
            if (property == null) {
                property = attr(m.group(1), "name");
            }
            if (property != null && OG_MEDIA.matcher(property).matches()) {
                addLink(items, title, pageUrl, attr(m.group(1), "content"), seen);
            }
        }

        // This pass runs last, so links already taken from players or meta tags are rejected by
        // the seen set.
        m = LINK.matcher(html);
        while (m.find()) {
            addLink(items, title, pageUrl, m.group(1), seen);
        }
        return items;
    }

    static ArrayList<String> findFrames(String html, String pageUrl) {
        ArrayList<String> frames = new ArrayList<>();
        Matcher m = FRAME.matcher(html);
        while (m.find()) {
            // Frames are deduplicated only within this list, not through the seen set.
            String url = resolve(pageUrl, attr(m.group(1), "src"));
            if (url != null && !frames.contains(url)) {
                frames.add(url);
            }
        }
        return frames;
    }

    /**
     * A source is named by its label, resolution, size or type attribute, else by its file name.
     */
    private static void addQuality(ArrayList<MediaDetectorQualityItem> qualities, String attrs, String pageUrl, Set<String> seen) {
        String url = resolve(pageUrl, attr(attrs, "src"));
        // Set.add returns false for a URL already present, so each URL is kept once across all
        // passes.
        if (url != null && seen.add(url)) {
            String name = null;
            // The first key present wins: a source with both label and type is named by its label.
            for (String key : new String[]{"label", "res", "size", "type"}) {
                if (name == null) {
                    name = attr(attrs, key);
                }
            }
            qualities.add(new MediaDetectorQualityItem(url, name != null ? name : fileName(url)));
        }
    }

    private static void addLink(ArrayList<MediaDetectorItem> items, String title, String pageUrl, String link, Set<String> seen) {
        ArrayList<MediaDetectorQualityItem> qualities = new ArrayList<>();
        String url = resolve(pageUrl, link);
        if (url != null && seen.add(url)) {
            qualities.add(new MediaDetectorQualityItem(url, fileName(url)));
        }
        addItem(items, title, pageUrl, qualities);
    }

    private static void addItem(ArrayList<MediaDetectorItem> items, String title, String pageUrl, ArrayList<MediaDetectorQualityItem> qualities) {
        if (!qualities.isEmpty()) {
            String name = title.isEmpty() ? fileName(qualities.get(0).getUrl()) : title;
            items.add(new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, name, pageUrl, qualities));
        }
    }

    /**
     * The value of a name="..." (or '...' or bare) attribute, entities decoded; null when absent.
     */
    private static String attr(String attrs, String name) {
        // (?:^|\s) stops data-src from matching src. The pattern is compiled on each call because
        // the name varies.
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", FLAGS).matcher(attrs);
        if (!m.find()) {
            return null;
        }
        // Only one of the three groups is set: the double-quoted, single-quoted or bare value. A
        // blank value counts as absent.
        String value = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
        value = decode(value).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * An absolute http(s) URL, or null. Script-escaped slashes ("\/") are unescaped first.
     */
    private static String resolve(String pageUrl, String link) {
        if (link == null) {
            return null;
        }
        try {
            URL url = new URL(new URL(pageUrl), decode(link).replace("\\/", "/"));
            // A scheme Java cannot handle throws and yields null. A handled non-http scheme such
            // as ftp is filtered out here.
            return url.getProtocol().startsWith("http") ? url.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fileName(String url) {
        String path = url.replaceAll("[?#].*", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String decode(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1).toLowerCase();
            String c;
            if (e.startsWith("#")) {
                // The digit limits keep the code at or below 0xFFFFF or 999999, both within the
                // range Character.toChars accepts, so it cannot throw.
                int code = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                c = new String(Character.toChars(code));
            } else {
                c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : " ";
            }
            // quoteReplacement is needed because &#36; decodes to "$", which appendReplacement
            // would otherwise read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
