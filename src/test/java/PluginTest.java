/*
 * Runs the plug-in jobs as a user runs them: installing from page links and typed URLs, running in
 * a tab or inside the page, keys, painting and fetches, then info, update, move, remove, the home
 * key, passing a link, bookmarks, a key shortcut and the palette. Class setup compiles Hello with
 * the system javac at run time, packs it into jars with different manifests, writes them with a
 * package list and data files into a copied page tree, and starts the browser on plugins.html.
 * Tests run in name order on shared state: plug-ins installed early are updated, moved and removed
 * later, and each plug-in's start count in its data block keeps growing. Helpers read plug-in
 * fields through the current tab's JavaVM and read the store at offsets derived from the plug-in
 * list; FeedTest reuses compile, jar, copyTree, vm and field.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plug-in jobs (jobs.md §30) as a user runs them: the plug-in Hello (src/test/plugin) is compiled
 * and packed into jars at run time, served by the stand-in from a copy of stubs/pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginTest extends BrowseBase {
    /**
     * Directory the stub serves; tests overwrite or delete jars in it between steps.
     */
    static File pages;
    /**
     * One compiled Hello class, packed into every jar pluginJar builds.
     */
    static byte[] helloClass;

    @BeforeClass
    public static void startMidlet() throws Exception {
        pages = new File("target/plugin-pages");
        copyTree(new File("stubs/pages").toPath(), pages.toPath());
        helloClass = compile("Hello").get("Hello");
        // Three jars of the same class under different names and permissions.
        write("hello.jar", pluginJar("Hello", "1.0", "home"));
        write("inline.jar", pluginJar("Inline", "1.0", "inline"));
        write("other.jar", pluginJar("Other", "1.0", "data"));
        // The package lists the jar names one per line.
        write("pack.jpk", "inline.jar\nother.jar\n".getBytes("UTF-8"));
        write("data.txt", "sync data".getBytes("UTF-8"));
        write("async.txt", "async data".getBytes("UTF-8"));
        write("plugins.html", ("<html><head><title>Plug-in links</title></head><body>"
                + "<p><a href=\"hello.jar\">Hello</a></p><p>1</p><p>2</p><p>3</p><p>4</p><p><a href=\"pack.jpk\">Pack</a></p></body></html>")
                .getBytes("UTF-8"));
        // The server serves the copied tree.
        startWith(new ProxyStub(pages), "plugins.html");
        waitStart("Plug-in links");
    }

    // ---- helpers ----

    /** Compiles src/test/plugin/Jiglet.java and the named plug-in sources; class bytes by name. */
    static Map<String, byte[]> compile(String... names) throws Exception {
        // A fresh temporary directory per call, so the listing holds only this compile's classes.
        File out = Files.createTempDirectory("plugin").toFile();
        // Six fixed arguments come before the plug-in sources.
        String[] args = new String[names.length + 6];
        // No debug info, and class files for release 8.
        args[0] = "-g:none";
        args[1] = "--release";
        args[2] = "8";
        args[3] = "-d";
        args[4] = out.getPath();
        args[5] = "src/test/plugin/Jiglet.java";
        for (int i = 0; i < names.length; i++) {
            args[6 + i] = "src/test/plugin/" + names[i] + ".java";
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac returns 0 on success; anything else fails the test.
        assertEquals(0, javac.run(null, null, null, args));
        Map<String, byte[]> classes = new HashMap<String, byte[]>();
        for (File f : out.listFiles()) {
            // The key is the file name without ".class", so a nested class shows up as
            // Outer$Inner.
            classes.put(f.getName().replace(".class", ""), Files.readAllBytes(f.toPath()));
        }
        return classes;
    }

    /**
     * Negative, so that 0-9 remain free as deflate levels.
     */
    static final int STORED = -2, DESCRIPTORS = -1;

    /**
     * A jar of name/bytes pairs: STORED entries, deflated ones with data DESCRIPTORS (as the jar
     * tool writes), or deflated ones at this level 0-9 with their sizes in the local headers.
     */
    static byte[] jar(int level, Object... entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        // STORED and DESCRIPTORS keep the stream's default level.
        if (level >= 0) z.setLevel(level);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = (byte[]) entries[i + 1];
            ZipEntry e = new ZipEntry((String) entries[i]);
            // With DESCRIPTORS, size and CRC are left unset, so ZipOutputStream writes a data
            // descriptor after each deflated entry.
            if (level != DESCRIPTORS) {
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                // A STORED entry must have its size and CRC set before putNextEntry.
                if (level == STORED) {
                    e.setMethod(ZipEntry.STORED);
                } else {
                    // Deflates once in raw mode, as zip entries are, only to learn the compressed
                    // size; ZipOutputStream compresses again at the same level and throws if its
                    // size differs from the one set.
                    Deflater d = new Deflater(level, true);
                    d.setInput(data);
                    d.finish();
                    // 1000 spare bytes cover the growth of data that does not compress, as at
                    // level 0.
                    byte[] buf = new byte[data.length + 1000];
                    int n = 0;
                    while (!d.finished()) n += d.deflate(buf, n, buf.length - n);
                    e.setCompressedSize(n);
                }
            }
            z.putNextEntry(e);
            z.write(data);
            z.closeEntry();
        }
        z.close();
        return b.toByteArray();
    }

    /** The Hello class under a manifest (strings[404] = jiglet.txt, keys strings[406..411]). */
    static byte[] pluginJar(String name, String version, String permission) throws Exception {
        // CRLF lines; Class is always Hello and the short name is the name plus " short".
        String manifest = "Name=" + name + "\r\nClass=Hello\r\nVersion=" + version + "\r\nDataSize=16\r\nPermission="
                + permission + "\r\nRequire=1.0.0\r\nShortName=" + name + " short\r\n";
        return jar(DESCRIPTORS, "jiglet.txt", manifest.getBytes("UTF-8"), "Hello.class", helloClass);
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(new File(pages, name).toPath(), data);
    }

    static void copyTree(final Path from, final Path to) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory exists before
            // its files are copied.
            for (Path p : (Iterable<Path>) s::iterator) {
                // Resolving the relative path as a string lets source and target lie on different
                // file systems.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Null when no installed plug-in has this name.
     */
    static PluginData plugin(String name) {
        for (PluginData p : BrowserCanvas.plugins) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The running VM of the current tab (or of the page's in-page context), or null. */
    static JavaVM vm() {
        // settings[18] indexes the current entry; it can be past the end when no entry is there.
        int i = BrowserCanvas.settings[18];
        if (i >= BrowserCanvas.entries.length) {
            return null;
        }
        // Type 2 entries are the plug-in context themselves; other entries keep an in-page context
        // in slot 20, which may be null.
        Object[] ctx = BrowserCanvas.entryTypes[i] == 2 ? BrowserCanvas.entries[i] : (Object[]) BrowserCanvas.entries[i][20];
        return ctx == null ? null : (JavaVM) ctx[3];
    }

    /** A field of the plug-in object: Integer, or the String it refers to. */
    static Object field(JavaVM vm, String name) {
        for (FieldInfo f : vm.fields) {
            if (f.name.equals(name)) {
                // slotIndex 2 means the value indexes vm.objects; any other slot returns the boxed
                // int.
                return f.slotIndex == 2 ? vm.objects[f.value] : (Object) f.value;
            }
        }
        return null;
    }

    static int pixel(int x, int y) throws Exception {
        // Masking drops the alpha byte so results compare with plain RGB values.
        return screen().getRGB(x, y) & 0xffffff;
    }

    static void waitField(final String name, final Object value) throws Exception {
        try {
            waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    JavaVM vm = vm();
                    return vm != null && value.equals(field(vm, name));
                }
            });
        } catch (AssertionError e) {
            // On timeout, saves a screenshot and rethrows with the field's value and the browser
            // state.
            saveScreen("plugin-fail");
            JavaVM vm = vm();
            throw new AssertionError(name + "=" + (vm == null ? "no vm" : field(vm, name)) + " tab " + BrowserCanvas.settings[18]
                    + " types " + Arrays.toString(BrowserCanvas.entryTypes) + " plugins " + BrowserCanvas.plugins.length
                    + " dialog " + BrowserCanvas.messages[2] + " requests " + server.requests);
        }
    }

    /** From a page or a plug-in tab: left soft, then root row 2 (Plug-ins), leaves the cursor on row {@code id}. */
    static void pluginList(String id) throws Exception {
        softLeft();
        waitMenu(BrowserCanvas.rootMenu);
        // Two DOWNs move from row 0 to row 2 of the root menu.
        gameAction(Canvas.DOWN);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
        select(id);
    }

    /** In the plug-in list: moves the cursor down to row {@code id}. */
    static void select(String id) throws Exception {
        MenuList list = BrowserCanvas.rootMenu.children[2];
        waitMenu(list);
        // Bounded by the row count, so a missing id stops the loop and the assert fails.
        for (int i = 0; i < list.ids.length && !id.equals(list.ids[list.selected]); i++) {
            gameAction(Canvas.DOWN);
        }
        assertEquals(id, list.ids[list.selected]);
    }

    static ProxyStub.Request lastRequest() {
        return server.requests.get(server.requests.size() - 1);
    }

    /** Where a plug-in's jar is stored: the jars and data blocks lie back to back in list order. */
    static int offset(String name) {
        // Jars and data blocks start at 165260 in BrowserCanvas.plugins order; the second
        // plug-in's jar lies at 165260 plus the first's jarSize and dataSize.
        int offset = 165260;
        for (PluginData p : BrowserCanvas.plugins) {
            if (p.name.equals(name)) {
                return offset;
            }
            offset += p.jarSize + p.dataSize;
        }
        return -1;
    }

    /** Byte 0 of a plug-in's data block in the store (the plug-in counts its starts there). */
    static int storedStarts(String name) {
        // One byte read right after the jar, at the start of the data block.
        return BrowserCanvas.readRecord(offset(name) + plugin(name).jarSize, 1)[0];
    }

    static void waitStored(final String name, final int starts) throws Exception {
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return storedStarts(name) == starts;
            }
        });
    }

    static void waitPixel(final int rgb) throws Exception {
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pixel(100, 100) == rgb;
            }
        });
    }

    /** Right soft: the plug-in exits and its tab or in-page context goes. */
    static void exitPlugin() throws Exception {
        softRight();
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                // Done when no VM is left and only one entry remains.
                return vm() == null && BrowserCanvas.entries.length == 1;
            }
        });
    }

    static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(pages, name).toPath());
    }

    // ---- jobs ----

    @Test
    public void a_installPackageFromALinkRunsInThePage() throws Exception {
        waitPage("Plug-in links");
        focusLink("pack.jpk");
        gameAction(Canvas.FIRE);
        waitField("starts", 1);
        // Command 14 fetched the package from its link.
        assertEquals(14, lastRequest().command);
        assertEquals(server.base() + "pack.jpk", lastRequest().url);
        // The package installs both of its jars.
        assertEquals(2, BrowserCanvas.plugins.length);
        assertEquals(server.base() + "other.jar", plugin("Other").sourceUrl);
        assertEquals("Inline", vm().pluginData.name);
        // Entry type 1: a page whose in-page context holds the VM.
        assertEquals(1, BrowserCanvas.entryTypes[BrowserCanvas.settings[18]]);
        waitStored("Inline", 1);
        // The plug-in paints (100, 100) in 0x00C000 after starting.
        waitPixel(0x00C000);
    }

    @Test
    public void b_keysAndPaintReachIt() throws Exception {
        key(Canvas.KEY_NUM5);
        // Keys 5 and 7 each change the colour painted at (100, 100).
        waitPixel(0xFF0000);
        key(Canvas.KEY_NUM7);
        waitPixel(0x0000FF);
    }

    @Test
    public void c_fetchesThroughTheServer() throws Exception {
        gameAction(Canvas.FIRE);
        // FIRE makes the plug-in fetch data.txt through command 13; key 1 fetches async.txt.
        waitField("text", "sync data");
        assertEquals(13, lastRequest().command);
        assertEquals(server.base() + "data.txt", lastRequest().url);
        key(Canvas.KEY_NUM1);
        waitField("text", "async data");
        assertEquals(server.base() + "async.txt", lastRequest().url);
    }

    @Test
    public void d_installFromATypedJarLinkRunsInItsTab() throws Exception {
        // Closes Inline first, so that the typed URL opens on a page.
        exitPlugin();
        key(Canvas.KEY_NUM0);
        enterText(server.base() + "hello.jar");
        waitField("starts", 1);
        // Command 12 fetched a single jar.
        assertEquals(12, lastRequest().command);
        assertEquals(server.base() + "hello.jar", lastRequest().url);
        // Entry type 2: the plug-in runs in its own tab.
        assertEquals(2, BrowserCanvas.entryTypes[BrowserCanvas.settings[18]]);
        assertEquals("Hello", vm().pluginData.name);
        waitStored("Hello", 1);
        waitPixel(0x00C000);
        softLeft(); // the main menu over the tab, closed again: the plug-in's screen is drawn again
        waitMenu(BrowserCanvas.rootMenu);
        // Up to three right softs, while the main menu is still shown, close it again.
        for (int i = 0; i < 3 && "runMainMenu".equals(where()); i++) softRight();
        waitPixel(0x00C000);
    }

    @Test
    public void e_runFromTheListInItsTab() throws Exception {
        exitPlugin();
        int id = plugin("Hello").id;
        pluginList("P" + id);
        gameAction(Canvas.FIRE);
        // The start count read from the store continues from the earlier run.
        waitField("starts", 2);
        assertEquals(2, BrowserCanvas.entryTypes[BrowserCanvas.settings[18]]);
        waitStored("Hello", 2);
    }

    @Test
    public void f_runInsideThePageFromTheList() throws Exception {
        exitPlugin();
        pluginList("P" + plugin("Inline").id);
        gameAction(Canvas.FIRE);
        waitField("starts", 2);
        assertEquals(1, BrowserCanvas.entryTypes[BrowserCanvas.settings[18]]);
        assertEquals("Inline", vm().pluginData.name);
        waitPixel(0x00C000);
        exitPlugin();
    }

    @Test
    public void g_infoShowsTheManifest() throws Exception {
        pluginList("P" + plugin("Hello").id);
        // Action 0 opens the info dialog titled strings[377].
        action(0);
        String info = dialog(BrowserCanvas.strings[377]);
        assertEquals("Name: Hello\nVersion: 1.0\nHello short\nFeatures: Home\nShort name: ", info);
    }

    @Test
    public void h_updateOneKeepsItsData() throws Exception {
        write("hello.jar", pluginJar("Hello", "1.1", "home"));
        int id = plugin("Hello").id;
        // Action 1 updates after two dialogs; the id, the list length and the stored start count
        // stay, and the stored jar equals the new file's bytes.
        action(1);
        dialog("Update to version 1.1 from version 1.0");
        dialog(BrowserCanvas.strings[548]);
        assertEquals(12, lastRequest().command);
        assertEquals(server.base() + "hello.jar", lastRequest().url);
        PluginData p = plugin("Hello");
        assertEquals("1.1", p.version);
        assertEquals(id, p.id);
        assertEquals(3, BrowserCanvas.plugins.length);
        assertArrayEquals(served("hello.jar"), BrowserCanvas.readRecord(offset("Hello"), p.jarSize));
        assertEquals(2, storedStarts("Hello"));
    }

    @Test
    public void i_updateAllTakesOnlyNewerVersions() throws Exception {
        write("other.jar", pluginJar("Other", "1.1", "data"));
        int before = server.requests.size();
        action(2);
        // Each installed plug-in is checked with one request; only Other has a newer version, so
        // one is updated.
        dialog(BrowserCanvas.strings[442], Canvas.LEFT, Canvas.FIRE);
        assertEquals("1" + BrowserCanvas.strings[585] + "\nOther", dialog("1"));
        assertEquals(before + 3, server.requests.size());
        assertEquals("1.1", plugin("Other").version);
        assertEquals("1.0", plugin("Inline").version);
    }

    @Test
    public void j_moveUp() throws Exception {
        int other = plugin("Other").id;
        select("P" + other);
        // The row above Other, where action 4 must move it.
        final int row = BrowserCanvas.rootMenu.children[2].selected - 1;
        action(4);
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return BrowserCanvas.rootMenu.children[2].selected == row;
            }
        });
        assertEquals("P" + other, BrowserCanvas.rootMenu.children[2].ids[row]);
        assertEquals(other, BrowserCanvas.pluginOrder[row]);
        // Record 370060 holds a 2-byte count and then 4-byte plug-in ids; 14 bytes cover three
        // ids, and the low bytes at 1 and 5 + 4 * row are checked.
        byte[] r = BrowserCanvas.readRecord(370060, 14);
        assertEquals(3, r[1]);
        assertEquals(other, r[5 + 4 * row]);
        assertNotNull(BrowserCanvas.background); // writes to the last record keep the wallpaper
    }

    @Test
    public void k_removeCompactsTheStore() throws Exception {
        final int inline = plugin("Inline").id;
        select("P" + inline);
        int[] order = BrowserCanvas.pluginOrder.clone();
        final MenuList old = BrowserCanvas.rootMenu.children[2];
        // Action 3 removes after the strings[550] dialog is confirmed.
        action(3);
        dialog(BrowserCanvas.strings[550], Canvas.LEFT, Canvas.FIRE);
        waitUntil(5000, new Callable<Boolean>() { // the list is shown again once the store is written
            public Boolean call() {
                return BrowserCanvas.currentMenu != old && BrowserCanvas.currentMenu == BrowserCanvas.rootMenu.children[2];
            }
        });
        assertNull(plugin("Inline"));
        // The remaining jars read back equal to their served files at the offsets recomputed from
        // the shortened list.
        assertArrayEquals(served("other.jar"), BrowserCanvas.readRecord(offset("Other"), plugin("Other").jarSize));
        assertArrayEquals(served("hello.jar"), BrowserCanvas.readRecord(offset("Hello"), plugin("Hello").jarSize));
        assertEquals(2, storedStarts("Hello"));
        int[] left = BrowserCanvas.pluginOrder;
        byte[] r = BrowserCanvas.readRecord(370060, 10);
        // The 10 bytes cover the count and two ids; the order keeps its earlier sequence without
        // Inline.
        assertArrayEquals(new int[] {2, left[0], left[1]}, new int[] {r[1], r[5], r[9]});
        assertArrayEquals(Arrays.stream(order).filter(i -> i != inline).toArray(), left);
    }

    @Test
    public void l_homePluginRunsFromTheHomeKey() throws Exception {
        int id = plugin("Hello").id;
        gameAction(Canvas.LEFT);
        waitMenu(BrowserCanvas.rootMenu);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // Settings
        MenuList settings = BrowserCanvas.rootMenu.children[4];
        waitMenu(settings);
        // Two DOWNs reach Home page, three more reach its plug-in entry, whose first row id is
        // "SH3" plus the plug-in id.
        gameAction(Canvas.DOWN);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // Home page
        waitMenu(settings.children[2]);
        for (int i = 0; i < 3; i++) {
            gameAction(Canvas.DOWN);
        }
        gameAction(Canvas.FIRE); // Plugin
        waitMenu(settings.children[2].children[3]);
        assertEquals("SH3" + id, settings.children[2].children[3].ids[0]);
        gameAction(Canvas.FIRE);
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                // Choosing it sets settings[74] to 3 and settings[80] to the plug-in id.
                return BrowserCanvas.settings[74] == 3 && BrowserCanvas.settings[80] == id;
            }
        });
        leave();
        // Byte 7 of record 141608 holds the chosen plug-in id.
        assertEquals(id, BrowserCanvas.readRecord(141608, 8)[7]);
        key(Canvas.KEY_NUM3); // home
        waitField("starts", 3);
        assertEquals(2, BrowserCanvas.entryTypes[BrowserCanvas.settings[18]]);
        exitPlugin();
    }

    @Test
    public void m_passTheLinkToAPlugin() throws Exception {
        waitIn("processState");
        key(Canvas.KEY_NUM5); // page info
        final Object[] page = BrowserCanvas.entries[BrowserCanvas.settings[18]];
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the page's state value at slot 1, index 8, becomes 21, then reads
                // the URL from slot 2, index 12.
                return ((int[]) page[1])[8] == 21;
            }
        });
        String url = ((String[]) page[2])[12];
        assertTrue(url, url.startsWith(server.base()));
        for (int i = 0; i < 5; i++) {
            // Five DOWNs reach the entry that passes the link to a plug-in.
            gameAction(Canvas.DOWN);
        }
        gameAction(Canvas.FIRE); // pass to a plug-in
        waitIn("selectFromList");
        gameAction(Canvas.FIRE); // Hello, first in the order
        // Hello receives the URL in its "text" field.
        waitField("text", url);
        assertEquals("Hello", vm().pluginData.name);
        exitPlugin();
    }

    @Test
    public void n_updateAndInstallErrors() throws Exception {
        pluginList("P" + plugin("Hello").id);
        action(2); // nothing newer
        dialog(BrowserCanvas.strings[442], Canvas.LEFT, Canvas.FIRE);
        dialog(BrowserCanvas.strings[584]);
        // With the jar gone, an update fails with strings[549] and the installed version stays
        // 1.1.
        new File(pages, "hello.jar").delete();
        action(1);
        dialog(BrowserCanvas.strings[549]);
        assertEquals("1.1", plugin("Hello").version);
        leave();
        // LF-separated manifest without a Class line; install fails with strings[423].
        String manifest = "Name=Bad\nVersion=1.0\nDataSize=0\nPermission=data\nRequire=";
        write("noclass.jar", jar(STORED, "jiglet.txt", (manifest + "1.0.0").getBytes("UTF-8"), "Hello.class", helloClass));
        // The same manifest with a Class line and Require 1.2.0; install stops at strings[440],
        // declined with RIGHT then FIRE.
        write("newer.jar", jar(STORED, "jiglet.txt", ("Class=Hello\n" + manifest + "1.2.0").getBytes("UTF-8"), "Hello.class", helloClass));
        key(Canvas.KEY_NUM0);
        enterText(server.base() + "noclass.jar");
        dialog(BrowserCanvas.strings[423]);
        waitIn("processState");
        key(Canvas.KEY_NUM0);
        enterText(server.base() + "newer.jar");
        dialog(BrowserCanvas.strings[440], Canvas.RIGHT, Canvas.FIRE); // no update page
        waitIn("processState");
        // Neither jar is installed, so two plug-ins remain.
        assertEquals(2, BrowserCanvas.plugins.length);
        assertEquals(server.base() + "newer.jar", lastRequest().url);
    }

    @Test
    public void o_bookmarkAPluginThenOpenIt() throws Exception {
        PluginData hello = plugin("Hello");
        pluginList("P" + hello.id);
        // Action 5 bookmarks the plug-in at the top level; the bookmark's description is its
        // source URL.
        action(5);
        BookmarkTest.pick(0); // the top level
        BookmarkTest.dialog(93);
        assertEquals(hello.sourceUrl, BookmarkTest.mark("Hello").description);
        leave();
        int starts = storedStarts("Hello"), requests = server.requests.size();
        BookmarkTest.menu(0, 0); // Bookmarks, the first one
        waitField("starts", starts + 1);
        assertEquals("Hello", vm().pluginData.name);
        assertEquals(requests, server.requests.size()); // installed: run, not fetched
        exitPlugin();
    }

    // ---- issue 7, job 25: a key set to run a plug-in (99); job 23: the palette through a plug-in (natives 405-407) ----

    @Test
    public void p_aKeySetToAPluginRunsIt() throws Exception {
        // Menu path 4, 3, 1 reaches the setting for key '2'; choice 33 sets code 99.
        SettingsTest.menu(4, 3, 1); // key '2'
        SettingsTest.choose(33); // 99: a plug-in chosen with pickItem
        waitIn("selectFromList");
        gameAction(Canvas.FIRE); // Hello, first in the order
        waitIn("runMainMenu");
        assertEquals(99, BrowserCanvas.codes[1]);
        // The key's target holds the plug-in name, a newline and its source URL.
        assertEquals("Hello\n" + plugin("Hello").sourceUrl, BrowserCanvas.shortcutTargets[1]);
        leave();
        int starts = storedStarts("Hello");
        key(Canvas.KEY_NUM2);
        waitField("starts", starts + 1);
        assertEquals("Hello", vm().pluginData.name);
    }

    @Test
    public void q_aPluginReadsAndSetsThePalette() throws Exception {
        assertEquals(0xD2D2D2, BrowserCanvas.colors[3]);
        // The plug-in changes palette colour 3; both the in-memory colour and the stored one
        // change.
        key(Canvas.KEY_NUM3); // Hello: palette colour 3 set to 0x123456, then painted in it as read back
        waitPixel(0x123456);
        assertEquals(0x123456, BrowserCanvas.colors[3]);
        // Bytes 9 to 11 of record 141488 hold colour 3 as R, G, B.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, Arrays.copyOfRange(BrowserCanvas.readRecord(141488, 12), 9, 12));
        exitPlugin();
    }
}
