/**
 * Compile-time API of the test plug-ins, test side only (it is not put in the jars): JavaVM maps
 * each call by name and descriptor to its call id (JavaVM.classMethodTable, class "Jiglet").
 * The bodies let the same classes also run on the real JVM for comparison.
 */
public class Jiglet {
    public static int DW, DH;

    public static void setColor(int rgb) {}
    public static void fillRect(int x, int y, int w, int h) {}
    public static void drawString(String s, int x, int y) {}
    public void repaint() {}
    public static void exit() {}
    public static int getKey() { return -1; }
    public static void sleep(int ms) {}
    public static byte[] readData(int offset, int length) { return new byte[length]; }
    public static boolean writeData(int offset, byte[] data) { return true; }
    public static byte[] getPushedData() { return null; }
    public static byte[] httpGet(String url) { return null; }
    public static int httpRequest(String url, byte[] body) { return 0; }
    public static byte[] getResponse(int id) { return null; }
    public String getBaseUrl() { return null; }
    public static int parseInt(String s) { return Integer.parseInt(s); }
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
    // feed table (natives 397-403)
    public static String[][] getBookmarks() { return new String[0][]; }
    public static String[][] getEntries(String feedId) { return new String[0][]; }
    public static void submitForm() {}
    public static void markBookmark(String feedId, int active) {}
    public static void removeMarkedBookmarks() {}
    public static void markEntry(String itemId, int unread) {}
    public static void removeEntry(String itemId) {}
    // tab info rows (native 404)
    public void setInfo(String[] labels, String[] values) {}
    // palette (natives 405-407)
    public static int getPaletteColor(int index) { return 0; }
    public static int[] getPalette() { return new int[22]; }
    public static void setPalette(int[] colors) {}
}
