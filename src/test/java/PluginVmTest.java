/*
 * Builds a jar holding the compiled VmOps class, serves it from a copied page tree, and has the
 * emulated browser open its URL so JavaVM runs it. Setup waits for the start page, types the jar
 * URL, keeps the first VM that appears, and waits until its "strings" field is set or another VM
 * is current. The same class bytes are then defined by a child class loader and compute is run on
 * the real JVM. Each test compares named fields of the two objects, and the last test reads
 * entries from an in-memory jar.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in interpreter (JavaVM) and jar reader (JarInflater): the test plug-in VmOps
 * (src/test/plugin) is installed from a typed .jar URL and run by JavaVM; each opcode group's
 * results are compared with the same class run on the real JVM.
 */
public class PluginVmTest extends EmulatorTestBase {
    /**
     * Both fields are filled once in startMidlet and shared by every test; vm is never replaced
     * after it is first seen.
     */
    static JavaVM vm;
    static Object real;

    @BeforeClass
    public static void startMidlet() throws Exception {
        File pages = new File("target/vm-pages");
        PluginTest.copyTree(new File("stubs/pages").toPath(), pages.toPath());
        final Map<String, byte[]> classes = PluginTest.compile("VmOps");
        String manifest = "Name=VmOps\nClass=VmOps\nVersion=1.0\nDataSize=0\nPermission=data\nRequire=1.0.0\n";
        Files.write(new File(pages, "vmops.jar").toPath(),
                PluginTest.jar(PluginTest.DESCRIPTORS, "jiglet.txt", manifest.getBytes("UTF-8"), "VmOps.class", classes.get("VmOps")));
        startWith(new ProxyStub(pages), "index.html");
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof BrowserCanvas && BrowserCanvas.entries.length == 1
                        && "Stand-in home".equals(BrowserCanvas.entries[0][0]) && BrowserCanvas.settings[44] == 0;
            }
        });
        key(Canvas.KEY_NUM0);
        enterText(server.base() + "vmops.jar");
        // The VM is kept once it runs; the wait ends when its last group is done or its tab has gone.
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The poll that first sees a VM stores it and returns false, so the next poll
                // checks that same VM.
                if (vm == null) {
                    vm = PluginTest.vm();
                    return false;
                }
                return PluginTest.field(vm, "strings") != null || PluginTest.vm() != vm;
            }
        });
        // findClass is reached only when the parent loader lacks the name, so VmOps is defined
        // from the compiled bytes in the map; any other unknown name throws.
        ClassLoader loader = new ClassLoader(PluginVmTest.class.getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, b, 0, b.length);
            }
        };
        real = loader.loadClass("VmOps").newInstance();
        // compute runs exactly once here, and the field comparisons rely on the fields it filled.
        real.getClass().getMethod("compute").invoke(real);
    }

    /** Each named field of the plug-in object holds the same text in JavaVM as on the real JVM. */
    static void same(String... names) throws Exception {
        for (String name : names) {
            Field f = real.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The field name is the assertion message, so a failure shows which group differs.
            assertEquals(name, f.get(real), PluginTest.field(vm, name));
        }
    }

    @Test
    public void intAndLongArithmeticAndConversions() throws Exception {
        same("arith");
    }

    @Test
    public void comparesBranchesAndSwitches() throws Exception {
        same("branch", "switches");
    }

    @Test
    public void arraysAndStaticAndInstanceFields() throws Exception {
        same("arrays", "fields");
    }

    @Test
    public void ownAndPlatformCallsAndStringsThroughTheMethodTable() throws Exception {
        same("calls", "strings");
    }

    @Test
    public void methodWithTryCatchLoadsAndRuns() throws Exception {
        same("caught");
    }

    @Test
    public void setInfoWithoutValuesGivesEmptyValues() throws Exception {
        // Slot 5 keeps the name with an empty value, and slot 6 has both parts empty.
        assertArrayEquals(new String[] {"name", ""}, (String[]) vm.sharedSlots[5]);
        assertArrayEquals(new String[] {"", ""}, (String[]) vm.sharedSlots[6]);
        same("info");
    }

    @Test
    public void jarReaderInflatesLargeRandomAndEmptyEntries() throws Exception {
        byte[] random = new byte[70000];
        new Random(5).nextBytes(random);
        StringBuilder t = new StringBuilder();
        // Lines are appended until the text reaches at least 60000 characters; i*7919%1000 varies
        // the numbers, e.g. i=1 gives 919 and i=2 gives 838.
        for (int i = 0; t.length() < 60000; i++) {
            t.append("line ").append(i * 7919 % 1000).append(" of the jar reader test\n");
        }
        Object[] entries = {"empty", new byte[0], "small.txt", "jiglet jiglet".getBytes("UTF-8"), "dir/text.txt",
            t.toString().getBytes("UTF-8"), "dir/random.bin", random};
        byte[] jar = PluginTest.jar(9, entries); // stored and descriptor jars: PluginTest installs them
        for (int i = 0; i < entries.length; i += 2) {
            // Names sit at even indexes with their bytes just after; the empty entry must come
            // back as a zero-length array, not null.
            assertArrayEquals((String) entries[i], (byte[]) entries[i + 1], JavaVM.readJarEntry(jar, (String) entries[i]));
        }
        // A name absent from the jar yields null.
        assertNull(JavaVM.readJarEntry(jar, "missing"));
    }
}
