// Stand-in for the browser's proxy server: lays out HTML or plain text in the browser's page format.
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * One page in the format of protocol.md §7, laid out plainly: runs of text wrapped at the screen
 * width, one line after another. A character is taken to be as wide as "A" of the page font
 * (charWidth2 / 2 of the request), full-width ones (from U+1100 on) twice that; the browser
 * measures the runs again but keeps the line breaks made here.
 */
class StubPage {
    /** Fetches an image for the page. */
    interface Loader {
        byte[] load(String url) throws IOException;
    }

    static final int[] COLOURS = {0x000000, 0x0000EE, 0x551A8B}; // text, link, visited link

    final int cw, lh, width;
    final boolean withImages;
    final Loader loader;
    String url = "", base = "", title = "", notice = "";
    int method = -1;
    final List<int[]> els = new ArrayList<int[]>(), tail = new ArrayList<int[]>();
    final List<String> texts = new ArrayList<String>();
    final Map<String, Integer> textIds = new HashMap<String, Integer>();
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    int imageCount, inputs;
    int x, y, lineH, maxX, maxY;
    final StringBuilder run = new StringBuilder();
    int runX, runStyle, runLink;
    int bold, under, strike, link, form;
    boolean space, pre, gap;
    StringBuilder capture;
    Map<String, String> captureTag;
    List<String[]> options;
    Map<String, String> selectTag;
    int listNo = -1;

    StubPage(int charWidth, int lineHeight, int screenWidth, boolean withImages, Loader loader) {
        cw = Math.max(1, charWidth);
        lh = Math.max(1, lineHeight);
        width = (screenWidth > 0 ? screenWidth : 240) - 6;
        lineH = lh;
        this.withImages = withImages;
        this.loader = loader;
        texts.add("");
    }

    /** Turns a fetched document into this page; type is its MIME type. */
    void convert(byte[] data, String type, String pageUrl) throws IOException {
        url = base = pageUrl;
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("image/")) {
            title = pageUrl;
            if (!image(data, pageUrl, "", 0, 0, false)) throw new IOException("Cannot read the image " + pageUrl);
        } else if (type.indexOf("html") >= 0) {
            html(ProxyStub.decode(data, type, true));
        } else if (type.startsWith("text/") || type.indexOf("xml") >= 0) {
            for (String line : ProxyStub.decode(data, type, false).split("\r?\n", -1)) {
                text(line);
                newline();
            }
        } else {
            throw new IOException("Cannot show " + type + ": " + pageUrl);
        }
    }

    // ---- HTML ----

    static final Pattern TAG = Pattern.compile(
            "<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>\"']++|\"[^\"]*+\"|'[^']*+')*+)>|<!--.*?-->|<[!?][^>]*>",
            Pattern.DOTALL);
    static final Pattern ATTR = Pattern.compile(
            "([^\\s=/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);?");
    static final String[] NAMED = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
        "nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "middot", "\u00b7", "hellip", "\u2026",
        "mdash", "\u2014", "ndash", "\u2013", "laquo", "\u00ab", "raquo", "\u00bb", "yen", "\u00a5"};

    void html(String src) {
        Matcher m = TAG.matcher(src);
        String lower = src.toLowerCase();
        int pos = 0;
        while (m.find()) {
            chars(src.substring(pos, m.start()));
            pos = m.end();
            if (m.group(2) == null) continue;
            String name = m.group(2).toLowerCase();
            if (m.group(1).length() == 0 && (name.equals("script") || name.equals("style"))) {
                int end = lower.indexOf("</" + name, pos);
                pos = end < 0 ? src.length() : src.indexOf('>', end) + 1;
                if (pos == 0) pos = src.length();
                m.region(pos, src.length());
                continue;
            }
            Map<String, String> a = new HashMap<String, String>();
            Matcher am = ATTR.matcher(m.group(3));
            while (am.find()) {
                String v = am.group(2) != null ? am.group(2) : am.group(3) != null ? am.group(3) : am.group(4);
                a.put(am.group(1).toLowerCase(), v == null ? "" : decode(v));
            }
            if (m.group(1).length() > 0) close(name); else open(name, a);
        }
        chars(src.substring(pos));
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), r = null;
            try {
                if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } catch (RuntimeException ex) {
                r = null;
            }
            for (int i = 0; r == null && i < NAMED.length; i += 2) if (NAMED[i].equals(e)) r = NAMED[i + 1];
            m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    void chars(String s) {
        if (s.length() == 0) return;
        s = decode(s);
        if (capture != null) capture.append(s); else text(s);
    }

    void open(String t, Map<String, String> a) {
        if (t.equals("title") || t.equals("textarea") || t.equals("button") || (t.equals("option") && options != null)) {
            endOption();
            capture = new StringBuilder();
            captureTag = a;
        } else if (t.equals("br")) {
            newline();
        } else if (t.equals("p") || t.matches("h[1-6]")) {
            paragraph();
            if (t.charAt(0) == 'h') bold++;
        } else if (t.equals("pre")) {
            paragraph();
            pre = true;
        } else if (t.equals("li")) {
            block();
            text(listNo < 0 ? "- " : ++listNo + ". ");
        } else if (t.equals("ol") || t.equals("ul")) {
            block();
            listNo = t.equals("ol") ? 0 : -1;
        } else if (t.matches("div|tr|table|dl|dt|dd|blockquote|center|section|article|header|footer|nav|address")) {
            block();
        } else if (t.equals("td") || t.equals("th")) {
            space = true;
        } else if (t.equals("hr")) {
            block();
            add(new int[]{0, 0, y, width, 2, 2});
            y += 6;
        } else if (t.equals("b") || t.equals("strong")) {
            bold++;
        } else if (t.equals("u") || t.equals("ins")) {
            under++;
        } else if (t.equals("s") || t.equals("strike") || t.equals("del")) {
            strike++;
        } else if (t.equals("a")) {
            String href = a.containsKey("href") ? resolve(a.get("href")) : "";
            // mail and phone links go to the phone: marked with a trailing U+0003 (§7.4)
            link = id(href.matches("(?i)(mailto|tel):.*") ? href + "\u0003" : href);
        } else if (t.equals("base") && a.containsKey("href")) {
            base = resolve(a.get("href"));
        } else if (t.equals("img")) {
            image(a);
        } else if (t.equals("form")) {
            block();
            String action = a.containsKey("action") && a.get("action").length() > 0 ? resolve(a.get("action")) : url.replaceAll("[?#].*", "");
            texts.add(action); // a text of its own: the index tells the forms apart
            form = texts.size() - 1;
            if (method < 0) method = "post".equalsIgnoreCase(a.get("method")) ? 1 : 0;
        } else if (t.equals("input")) {
            input(a);
        } else if (t.equals("select")) {
            options = new ArrayList<String[]>();
            selectTag = a;
        }
        String name = a.containsKey("id") ? a.get("id") : t.equals("a") ? a.get("name") : null;
        if (name != null && name.length() > 0) tail.add(new int[]{0, x, y, 0, 0, 15, 0, id(name.toLowerCase())});
    }

    void close(String t) {
        if (t.equals("title") && capture != null) {
            title = capture.toString().trim().replaceAll("\\s+", " ");
            capture = null;
        } else if (t.equals("textarea") && capture != null) {
            field(captureTag, capture.toString());
        } else if (t.equals("button") && capture != null) {
            String caption = capture.toString().trim();
            capture = null;
            String type = captureTag.get("type");
            if (!"button".equalsIgnoreCase(type)) button(captureTag.get("name"), captureTag.containsKey("value") ? captureTag.get("value") : caption, "reset".equalsIgnoreCase(type));
        } else if (t.equals("option")) {
            endOption();
        } else if (t.equals("select") && options != null) {
            endOption();
            select(selectTag, options);
            options = null;
        } else if (t.equals("p") || t.matches("h[1-6]")) {
            if (t.charAt(0) == 'h') bold = Math.max(0, bold - 1);
            paragraph();
        } else if (t.equals("pre")) {
            pre = false;
            paragraph();
        } else if (t.matches("div|tr|table|dl|dt|dd|blockquote|center|section|article|header|footer|nav|address|li|ol|ul")) {
            block();
            if (t.equals("ol") || t.equals("ul")) listNo = -1;
        } else if (t.equals("b") || t.equals("strong")) {
            bold = Math.max(0, bold - 1);
        } else if (t.equals("u") || t.equals("ins")) {
            under = Math.max(0, under - 1);
        } else if (t.equals("s") || t.equals("strike") || t.equals("del")) {
            strike = Math.max(0, strike - 1);
        } else if (t.equals("a")) {
            link = 0;
        } else if (t.equals("form")) {
            block();
            form = 0;
        }
    }

    String resolve(String href) {
        href = href.trim();
        try {
            return new URL(new URL(base), href).toString();
        } catch (IOException e) {
            return href; // mailto:, tel:, javascript:, feed:// ... stay as written
        }
    }

    // ---- form fields ----

    void input(Map<String, String> a) {
        String type = a.containsKey("type") ? a.get("type").toLowerCase() : "text";
        String name = a.get("name"), value = a.get("value");
        if (type.equals("hidden")) {
            tail.add(new int[]{0, x, y, 0, 0, 10, form, id(name), id(value)});
        } else if (type.equals("checkbox") || type.equals("radio")) {
            int w = Math.max(lh, 2 * cw) + 2; // the browser draws the mark at the right edge
            int[] p = box(w, lh);
            int on = a.containsKey("checked") ? 1 : 0;
            add(new int[]{0, p[0], p[1], w, lh, type.equals("radio") ? 5 : 6, form, id(name), id(value == null ? "on" : value), on, on});
        } else if (type.equals("submit") || type.equals("reset") || type.equals("image")) {
            String caption = value != null ? value : type.equals("image") && a.get("alt") != null ? a.get("alt") : type.equals("reset") ? "Reset" : "Submit";
            button(name, caption, type.equals("reset"));
        } else if (!type.equals("button") && !type.equals("file")) {
            field(a, value);
        }
    }

    void field(Map<String, String> a, String value) {
        capture = null;
        int size = 16;
        try {
            size = Integer.parseInt(a.containsKey("size") ? a.get("size") : a.containsKey("cols") ? a.get("cols") : "16");
        } catch (NumberFormatException e) {
            size = 16;
        }
        int w = Math.min(width, Math.max(4, size) * cw + 8);
        int[] p = box(w, lh + 6);
        boolean password = "password".equalsIgnoreCase(a.get("type"));
        add(new int[]{0, p[0], p[1], w, lh + 6, 7, form, id(a.get("name")), id(value), 0, password ? 0x100 : 0});
        inputs++;
    }

    void button(String name, String caption, boolean reset) {
        int w = width(caption) + 8;
        int[] p = box(w, lh + 6);
        add(new int[]{0, p[0], p[1], w, lh + 6, 3, form, id(name), id(caption), reset ? 1 : 0});
    }

    void endOption() {
        if (options == null || capture == null) return;
        String label = capture.toString().trim().replaceAll("\\s+", " ");
        Map<String, String> a = captureTag;
        options.add(new String[]{label, a.containsKey("value") ? a.get("value") : label, a.containsKey("selected") ? "1" : "0"});
        capture = null;
    }

    void select(Map<String, String> a, List<String[]> opts) {
        if (opts.isEmpty()) return;
        boolean multiple = a.containsKey("multiple");
        StringBuilder pattern = new StringBuilder();
        int longest = 1;
        for (String[] o : opts) {
            pattern.append(multiple || pattern.indexOf("1") < 0 ? o[2] : "0");
            longest = Math.max(longest, width(o[0]));
        }
        if (!multiple && pattern.indexOf("1") < 0) pattern.setCharAt(0, '1');
        int w = Math.min(width, longest + lh + 10);
        int[] p = box(w, lh + 6);
        int first = texts.size();
        for (String[] o : opts) {
            texts.add(o[0]); // label m at first+2m, its value right after it
            texts.add(o[1]);
        }
        add(new int[]{0, p[0], p[1], w, lh + 6, 8, form, id(a.get("name")), id(pattern.toString()), 0, first, multiple ? 1 : 0, 0});
        inputs++;
    }

    // ---- images ----

    void image(Map<String, String> a) {
        String src = a.containsKey("src") ? resolve(a.get("src")) : null, alt = a.get("alt");
        boolean shown = false;
        if (withImages && src != null) {
            try {
                shown = image(loader.load(src), src, alt, number(a.get("width")), number(a.get("height")), a.containsKey("ismap"));
            } catch (IOException e) {
                shown = false;
            }
        }
        if (!shown && alt != null && alt.trim().length() > 0) text("[" + alt.trim() + "]");
    }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds an image element and the image, as PNG, to the image stream; false if unreadable. */
    boolean image(byte[] data, String src, String alt, int w, int h, boolean ismap) throws IOException {
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
        if (im == null) return false;
        if (w <= 0 && h <= 0) {
            w = im.getWidth();
            h = im.getHeight();
        } else if (w <= 0) {
            w = im.getWidth() * h / im.getHeight();
        } else if (h <= 0) {
            h = im.getHeight() * w / im.getWidth();
        }
        if (w > width) {
            h = h * width / w;
            w = width;
        }
        w = Math.max(1, w);
        h = Math.max(1, h);
        if (w != im.getWidth() || h != im.getHeight()) {
            BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            s.createGraphics().drawImage(im.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            im = s;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(png.size());
        png.writeTo(out);
        imageCount++;
        int[] p = box(w, h);
        add(new int[]{0, p[0], p[1], w, h, 1, link, id(alt), imageCount, 1, id(src), ismap ? 1 : 0});
        return true;
    }

    // ---- layout ----

    int width(CharSequence s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += s.charAt(i) >= 0x1100 ? 2 * cw : cw;
        return w;
    }

    int id(String s) {
        if (s == null || s.length() == 0) return 0;
        Integer i = textIds.get(s);
        if (i == null) {
            texts.add(s);
            i = texts.size() - 1;
            textIds.put(s, i);
        }
        return i;
    }

    void add(int[] e) {
        els.add(e);
        maxX = Math.max(maxX, e[1] + e[3]);
        maxY = Math.max(maxY, e[2] + e[4]);
        gap = false;
    }

    /** Flows text: words wrap at the screen width, white space collapses (not inside pre). */
    void text(String s) {
        int style = (bold > 0 ? 1 : 0) | (strike > 0 ? 2 : 0) | (under > 0 || link > 0 ? 4 : 0);
        if (pre) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\n') newline();
                else if (c != '\r') word(c == '\t' ? "    " : String.valueOf(c), style);
            }
            return;
        }
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i))) {
                space = true;
                i++;
                continue;
            }
            int j = i;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j))) j++;
            String w = s.substring(i, j).replace('\u00a0', ' ');
            if (space && x > 0 && !pre) w = " " + w;
            space = false;
            word(w, style);
            i = j;
        }
    }

    void word(String w, int style) {
        if (x > 0 && x + width(w) > width) {
            newline();
            w = w.trim();
        }
        while (width(w) > width - x) { // longer than a line: cut it
            int k = 0;
            while (k < w.length() && x + width(w.substring(0, k + 1)) <= width) k++;
            put(w.substring(0, Math.max(k, 1)), style);
            w = w.substring(Math.max(k, 1));
            newline();
        }
        if (w.length() > 0) put(w, style);
    }

    void put(String s, int style) {
        if (run.length() > 0 && (style != runStyle || link != runLink)) {
            if (s.startsWith(" ")) { // the space between two runs stays with the first
                run.append(' ');
                x += cw;
                s = s.substring(1);
            }
            flush();
        }
        if (run.length() == 0) {
            runX = x;
            runStyle = style;
            runLink = link;
        }
        run.append(s);
        x += width(s);
    }

    void flush() {
        if (run.length() == 0) return;
        String s = run.toString();
        add(new int[]{0, runX, y, width(s), lh, 0, runLink, id(s), runLink > 0 ? 2 : 1, runLink > 0 ? 3 : 0, runStyle});
        run.setLength(0);
    }

    /** Place for a box of w × h on the current line; starts a new line if it does not fit. */
    int[] box(int w, int h) {
        flush();
        if (space && x > 0) x += cw;
        space = false;
        if (x > 0 && x + w > width) newline();
        int[] p = {x, y};
        x += w;
        lineH = Math.max(lineH, h);
        return p;
    }

    void newline() {
        flush();
        add(new int[]{0, 0, y, 0, 0, 16});
        y += lineH + 2;
        x = 0;
        lineH = lh;
        space = false;
    }

    void block() {
        if (x > 0) newline();
        space = false;
    }

    void paragraph() {
        block();
        if (y > 0 && !gap) {
            y += lh / 2;
            gap = true;
        }
    }

    // ---- output ----

    /** The page bytes (§7); the image stream stays in {@link #stream}. */
    byte[] bytes() throws IOException {
        block();
        els.addAll(tail);
        tail.clear();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(0); // no header block: status 0, then its message (a notice, or none)
        ProxyStub.writeStr(out, notice);
        ProxyStub.writeStr(out, url);
        ProxyStub.writeStr(out, base);
        ProxyStub.writeStr(out, title);
        out.writeByte(Math.max(0, method));
        u24(out, Math.max(maxX, width));
        u24(out, Math.max(maxY, y));
        out.writeShort(imageCount);
        out.writeInt(stream.size());
        out.writeShort(inputs);
        u24(out, els.size());
        for (int[] e : els) {
            out.writeShort(e.length);
            for (int f = 1; f < e.length; f++) {
                if (f == 2 || f == 4) u24(out, e[f]); else out.writeShort(e[f]);
            }
        }
        out.writeShort(texts.size());
        for (String s : texts) ProxyStub.writeStr(out, s);
        out.writeShort(COLOURS.length);
        for (int c : COLOURS) u24(out, c);
        return b.toByteArray();
    }

    /** A page that only reports a failure: the browser shows its error page and the message. */
    static byte[] error(int status, String message) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1); // header block of one byte: the flag byte
        out.writeByte(0);
        out.writeByte(status);
        ProxyStub.writeStr(out, message);
        return b.toByteArray();
    }

    static void u24(DataOutputStream out, int v) throws IOException {
        out.writeByte(v >> 16);
        out.writeShort(v);
    }
}
