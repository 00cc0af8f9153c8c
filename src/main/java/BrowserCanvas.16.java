import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
    static Display display;
    static int mode = 0;
    static boolean paused = false;
    static ReaderMidlet midlet;
    static int[] settings = new int[155];
    static long[] timers = new long[10];
    static String[] messages = new String[32];
    static String[] strings;
    static String[] names;
    static int[] colors = {0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950,
            15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0};
    static Graphics graphics;
    static Font font;
    static int[] fontSizes;
    static Image[] images;
    static int[] codes;
    static String[] names2;
    static Image background;
    static int[] sizes;
    static int[] offsets2;
    static int[] flags;
    static MenuList rootMenu = null;
    static boolean[] enabled;
    static String[] labels;
    static String[] captions = null;
    static Object[] viewingEntry = null;
    static boolean SOFTKEYS_SWAPPED = false;
    static int[] codes2;
    static String[] captions1;
    static char[] digits = new char[5];
    static Object[][] entries = new Object[0][];
    static int[] entryTypes = new int[0];
    static byte[] rawData;
    static HttpConnection connection;
    static byte[] payload;
    static Object[] activeEntry;
    static char[] charBuffer = new char[100];
    static PluginData[] plugins;

    /* private */ int runMenu(String menuName, int selectedColor) {
        flushState();
        messages[2] = menuName;
        settings[25] = selectedColor;
        settings[27] = 0;
        if (strings == null)
            setSoftLabels("", "BACK");
        else
            setSoftLabels("", strings[16]);
        int handlingIndex = -1;
        int redShift = -1;
        settings[20] = 0;
        clearHitAreas();
        while (true) {
            settings[28] = 0;
            showFrame(4);
            sleep(80);
            int ch = pollKey();

            if (settings[133] > 0) {
                return 1;
            }

            int hit = pollHit();
            if (hit >= 200) {
                ch = 8;
            } else if (hit == 199) {
                ch = 0;
            } else if (hit >= 0 && settings[25] >= 0) {
                settings[25] = hit;
            }

            if (settings[25] >= 0) {
                if (ch == settings[112]) {
                    settings[25] = 0;
                }
                if (ch == settings[111]) {
                    settings[25] = 1;
                }
            }

            if (settings[26] == 2)
            {
                if (ch == 65535 || ch == 0)
                {
                    settings[25] = 0;
                    return settings[25];
                }
            } else if (ch == 65534 || ch == 65535 || ch == 0)
            {
                settings[25] = 1;
                return settings[25];
            }

            if (ch == 8)
                return settings[25];

            if (ch == 1 && settings[27] > 0) {
                settings[27]--;
            }

            if (ch == 6 && settings[28] > 0) {
                settings[27]++;
            }
        }
    }

    /**
     * Runs the given task on a new thread and waits until the thread has taken it.
     */
    /* private */ void startTask(int type) {
        settings[100] = type;
        new Thread(this).start();
        while (settings[100] > 0)
            sleep(10);
    }

    /* private */ static void closeConnection() {
        while (settings[44] > 0) {
            try {
                connection.close();
                connection = null;
            } catch (Throwable err) {
            }
            sleep(100);
        }
    }

    public void run() {
        int task = settings[100];
        settings[100] = 0;

        if (task == 90) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            int lastWord = -1;
            int imageIndex = -1;
            while (true) {
                if (settings[18] < entryTypes.length && entryTypes[settings[18]] == 1) {
                    try {
                        Object[] entry1 = entries[settings[18]];
                        int[] data = (int[]) entry1[1];
                        String[] tokens = (String[]) entry1[2];
                        Font font = (Font) entry1[4];

                        if (!loadVisibleImage(entries[settings[18]]))
                            releaseUnusedImages(entries[settings[18]]);
                        int cursorPos = data[47];
                        int countMatches = data[48];
                    } catch (Throwable error) {

                    }
                    sleep(30);
                } else {
                    sleep(500);
                }
            }
        }

        Object[] entry;
        int requestMode;

        entry = activeEntry;
        requestMode = settings[101];

        if (task == 99)// Initialize
        {
            initialize();
            return;
        }

        if (task == 1)// Network request
        {
            payload = null;

            try {
                if (rawData == null)//GET request.
                {
                    connection = (HttpConnection) Connector.open(messages[3] + messages[4], Connector.READ, false);
                    connection.setRequestMethod(HttpConnection.GET);

                    if (messages[30] != null && messages[30].length() > 0) {
                        connection.setRequestProperty("X-Kabuki-SubID", messages[30]);
                    }
                } else//POST Request
                {
                    connection =
                            (HttpConnection) Connector.open(messages[3] + messages[4], Connector.READ_WRITE, false);
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    if (messages[30] != null && messages[30].length() > 0) {
                        connection.setRequestProperty("X-Kabuki-SubID", messages[30]);
                    }

                    OutputStream out = ((OutputConnection) connection).openOutputStream();
                    out.write(rawData);
                    out.close();
                    out = null;
                    rawData = null;
                }

                System.gc();

                int maxData = 1024;
                InputStream in = ((InputConnection) connection).openInputStream();

                payload = new byte[(int) ((ContentConnection) connection).getLength()];
                int read = 0, w;
                while (true) {
                    int target = payload.length - read;
                    if (target > maxData)
                        target = maxData;

                    w = in.read(payload, read, target);

                    if (w <= 0) {
                        if (read < payload.length) {
                            byte[] tmp = new byte[read];
                            System.arraycopy(payload, 0, tmp, 0, tmp.length);
                            payload = tmp;
                            tmp = null;
                        }
                        in.close();
                        in = null;

                        break;
                    }

                    read += w;
                }
            } catch (Throwable t) {
                payload = null;
            }
            try {
                connection.close();
            } catch (Throwable err) {
            }
            connection = null;
            if (entry != null) {
                int found = 0;
                settings[44] = 0;//Inactive

                for (int i = 0; i < entries.length; i++) {
                    if (entries[i] == entry || (entryTypes[i] == 1 && entries[i][20] == entry))
                    {
                        found = 1;

                        settings[44] = 0;
                        Object[] item = null;
                        if (entryTypes[i] == 1) {
                            if (entries[i][20] == entry)
                                item = (Object[]) entries[i][20];
                        } else
                            item = entries[i];

                        if (item != null)
                        {
                            byte[] data = findRecord(payload, settings[134]);
                            settings[134] = -1;
                            setContextBytes(data, item);
                        }
                        else {
                            processData(payload, entries[i], settings[101]);
                        }
                        break;
                    }
                }

                if (found == 0) {
                    messages[22] = null;
                    settings[45] = 0;
                }
            } else {
                settings[44] = 0;
            }
        } else if (task == 2)
        {
            parsePage((byte[]) null, entry);
        } else if (task == 3) {
            resetScreen(entry);
        }
        else if (task == 4) {
            int[] minutes = {0, 5, 10, 30, 60};
            while (true) {
                boolean exit = false;
                try {
                    Thread.sleep(500);

                    if (settings[67] != 5 && settings[67] >= 1 && (int) (System.currentTimeMillis() - timers[3]) / 60000 >= minutes[settings[67]]) {
                        if (ReaderMidlet.launchCount == 0) {
                            midlet.notifyDestroyed();
                        } else {
                            exit = true;
                        }
                    }

                    if (exit && ReaderMidlet.launchCount == 1) {
                        settings[133] = 1;
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /* private */ byte[] fetchData(String urlString, byte[] postData) {
        closeConnection();

        messages[4] = urlString;
        rawData = postData;

        settings[101] = 1;
        activeEntry = null;
        settings[100] = 1;
        run();

        return payload;
    }

    /* private */ void startDownload(String pageURL, byte[] data, Object[] entry, int type) {
        closeConnection();// Ends any previous connection

        messages[4] = pageURL;
        rawData = data;
        settings[44] = 1;
        activeEntry = entry;
        settings[101] = type;

        startTask(1);
    }

    /* private */
    static int writeRecord(ByteArrayOutputStream out, byte[] data, int type)
            throws Throwable {
        int sid = settings[46];
        writeU16(out, settings[46]);
        settings[46]++;
        if (settings[46] > 65535) {
            settings[46] = 0;
        }
        writeU16(out, type);
        writeU8(out, 1);
        writeInt(out, data.length);
        out.write(data);
        return sid;
    }

    /**
     * Returns the body of the record with the given id from a block of records
     * (count, then id, length and body of each), or null.
     */
    /* private */
    static byte[] findRecord(byte[] data, int id) {
        byte[] result = null;
        if (data != null) {
            int pos = 0;
            int count = (data[pos++] & 255) << 8 | data[pos++] & 255;
            for (int i = 0; i < count; i++) {
                int recordId = (data[pos++] & 255) << 8 | data[pos++] & 255;
                int len = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
                if (id == recordId) {
                    result = new byte[len];
                    System.arraycopy(data, pos, result, 0, result.length);
                    break;
                }
                pos += len;
            }
        }
        return result;
    }

    static int readU8(InputStream s)
            throws Throwable {
        return s.read();
    }

    static int readU16(InputStream s)
            throws Throwable {
        return s.read() << 8 | s.read();
    }

    static int readInt(InputStream s)
            throws Throwable {
        return (s.read() << 24) | (s.read() << 16) | (s.read() << 8) | (s.read());
    }

    static long readLong(InputStream s)
            throws Throwable {
        return ((long) s.read()) << 56 | ((long) s.read()) << 48 | ((long) s.read()) << 40 | ((long) s.read()) << 32 |
               ((long) s.read()) << 24 | ((long) s.read()) << 16 | ((long) s.read()) << 8 | ((long) s.read());
    }

    static long readLongAt(byte[] d, int p) {
        return ((long) (d[p++] & 255)) << 56
               | ((long) (d[p++] & 255)) << 48
               | ((long) (d[p++] & 255)) << 40
               | ((long) (d[p++] & 255)) << 32
               | ((long) (d[p++] & 255)) << 24
               | ((long) (d[p++] & 255)) << 16
               | ((long) (d[p++] & 255)) << 8
               | ((long) (d[p++] & 255));
    }

    static String readString(InputStream s)
            throws Throwable {
        int len = (s.read() << 8 | s.read()) / 2;
        char[] tmp = charBuffer;
        if (len >= 100) {
            tmp = new char[len];
        }

        for (int i = 0; i < len; i++) {
            tmp[i] = (char) (s.read() << 8 | s.read());
        }
        return new String(tmp, 0, len);
    }

    static String readStringAt(byte[] d, int p, int len) {
        len /= 2;

        char[] s = charBuffer;
        if (len >= 100) {
            s = new char[len];
        }

        for (int i = 0; i < len; i++) {
            s[i] = (char) (((d[p++] & 255) << 8) | (d[p++] & 255));
        }

        return new String(s, 0, len);
    }

    static void writeU8(OutputStream s, int value)
            throws Exception {
        s.write(value);
    }

    static void writeU16(OutputStream s, int value)
            throws Exception {
        s.write(value >> 8);
        s.write(value);
    }

    static void writeInt(OutputStream s, int value)
            throws Exception {
        s.write(value >> 24);
        s.write(value >> 16);
        s.write(value >> 8);
        s.write(value);
    }

    static void writeLong(OutputStream s, long value)
            throws Exception {
        s.write((int) (value >> 56));
        s.write((int) (value >> 48));
        s.write((int) (value >> 40));
        s.write((int) (value >> 32));
        s.write((int) (value >> 24));
        s.write((int) (value >> 16));
        s.write((int) (value >> 8));
        s.write((int) value);
    }

    static void writeString(OutputStream s, String value)
            throws Exception {
        int len = value.length() * 2;
        writeU16(s, len);
        for (int i = 0; i < value.length(); i++) {
            writeU16(s, value.charAt(i));
        }
    }

    /* private */ boolean tryOpen(String message) {
        boolean ok = true;

        try {
            Bookmark.save(settings[48]);
            commitRecords();
            if (message != null) {
                runMenu(message, -1);
                initBookmarkMenu(-1);
            }
        } catch (Throwable err) {
            Bookmark.load(settings[48]);

            runMenu(strings[97], -1);
            ok = false;
        }

        return ok;
    }

    /* private */ void loadSettings() {
        byte[] data = readRecordBytes(134120, 100);
        int pos = 0;
        settings[52] = data[pos++] & 255;
        settings[51] = data[pos++] & 255;
        settings[53] = data[pos++] & 255;
        settings[54] = data[pos++] & 255;
        settings[55] = data[pos++] & 255;
        settings[56] = data[pos++] & 255;
        settings[57] = data[pos++] & 255;
        settings[63] = data[pos++] & 255;
        settings[64] = data[pos++] & 255;
        settings[65] = data[pos++] & 255;
        settings[66] = data[pos++] & 255;
        settings[67] = data[pos++] & 255;//(auto-off in minutes)
        settings[68] = data[pos++] & 255;
        settings[69] = data[pos++] & 255;
        settings[73] = data[pos++] & 255;
        settings[74] = data[pos++] & 255;
        settings[70] = data[pos++] & 255;
        settings[71] = data[pos++] & 255;
        settings[58] = data[pos++] & 255;
        settings[72] = data[pos++] & 255;
        settings[60] = data[pos++] & 255;
        settings[59] = data[pos++] & 255;

        data = readRecordBytes(136368, 5120);
        codes = new int[24];
        names2 = new String[24];
        int offset = 0;
        for (int i = 0; i < 24; i++) {
            codes[i] = data[offset++];
            int len = (data[offset++] & 255) << 8 | (data[offset++] & 255);
            names2[i] = new String(data, offset, len);
            offset += len;
        }

        data = readRecordBytes(134220, 100);
        settings[75] = (data[0] & 255) << 8 | data[1] & 255;
        settings[76] = (data[2] & 255) << 8 | data[3] & 255;

        data = readRecordBytes(134320, 2048);
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            messages[9] = readString(bin);
            messages[10] = readString(bin);
            messages[11] = readString(bin);

            boolean fErr = false;
            if (messages[11].length() < 3 || messages[11].length() > 8) {
                fErr = true;
            }

            for (int i = 0; i < messages[11].length(); i++) {
                char ch = messages[11].charAt(i);
                if (ch < '0' || ch > '9') {
                    fErr = true;
                }
            }

            if (fErr) {
                messages[11] = strings[605];
            }

            bin.close();
            bin = null;
        } catch (Throwable t) {
        }

        data = readRecordBytes(141608, 100);
        offset = 0;
        settings[79] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
        settings[80] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;

        data = readRecordBytes(141488, 100);
        offsets2 = new int[66];
        boolean allZero = true;
        for (int i = 0; i < 66; i++) {
            offsets2[i] = data[i] & 255;
            if (offsets2[i] > 0) {
                allZero = false;
            }
        }

        if (allZero)
            applyPalette(-1, false);
        else
            applyPalette(0, false);

        // An out-of-range font size index falls back to the first one
        if (settings[53] >= fontSizes.length)
            settings[53] = 0;
    }

    /* private */ static String currentName() {
        if (settings[74] == 2)
            return messages[7];
        else if (settings[74] == 1) {
            return strings[7];
        } else {
            return messages[9];
        }
    }

    /* private */ void loadImage(boolean notify) {
        byte[] background = null;
        try {
            setMessage("Loading...");

            background = loadResource("jigb-bg.png");
            byte[] data = new byte[20480];
            data[0] = (byte) (background.length >> 24);
            data[1] = (byte) (background.length >> 16);
            data[2] = (byte) (background.length >> 8);
            data[3] = (byte) (background.length);
            System.arraycopy(background, 0, data, 4, background.length);
            writeRecordBytes(1000, data);
            commitRecords();
            background = data;
        } catch (Throwable err) {
        }

        try {
            BrowserCanvas.background =
                    Image.createImage(background, 4, (background[0] & 255) << 24 | (background[1] & 255) << 16 |
                                                     (background[2] & 255) << 8 | background[3] & 255);
            if (notify) {
                runMenu(strings[555], -1);
            }
        } catch (Throwable err) {
            if (notify) {
                runMenu(strings[556], -1);
            }
        }
    }

    /* private */ void saveData() {
        try {
            setMessage("Saving Data...");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writeString(bout, messages[9]);
            writeString(bout, messages[10]);
            writeString(bout, messages[11]);

            byte[] data = bout.toByteArray();
            bout.close();
            bout = null;
            if (data.length < 2048) {
                writeRecordBytes(134320, data);
            }

            data = new byte[100];
            data[0] = (byte) (settings[75] >> 8);
            data[1] = (byte) settings[75];
            data[2] = (byte) (settings[76] >> 8);
            data[3] = (byte) settings[76];
            writeRecordBytes(134220, data);

            data = new byte[5120];
            int pos = 0;
            for (int i = 0; i < codes.length; i++) {
                data[pos++] = (byte) codes[i];
                byte[] bytes = names2[i].getBytes();
                data[pos++] = (byte) (bytes.length >> 8);
                data[pos++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, data, pos, bytes.length);
                pos += bytes.length;
            }
            writeRecordBytes(136368, data);

            data = new byte[100];
            pos = 0;
            data[pos++] = (byte) settings[52];
            data[pos++] = (byte) settings[51];
            data[pos++] = (byte) settings[53];
            data[pos++] = (byte) settings[54];
            data[pos++] = (byte) settings[55];
            data[pos++] = (byte) settings[56];
            data[pos++] = (byte) settings[57];
            data[pos++] = (byte) settings[63];
            data[pos++] = (byte) settings[64];
            data[pos++] = (byte) settings[65];
            data[pos++] = (byte) settings[66];
            data[pos++] = (byte) settings[67];
            data[pos++] = (byte) settings[68];
            data[pos++] = (byte) settings[69];
            data[pos++] = (byte) settings[73];
            data[pos++] = (byte) settings[74];
            data[pos++] = (byte) settings[70];
            data[pos++] = (byte) settings[71];
            data[pos++] = (byte) settings[58];
            data[pos++] = (byte) settings[72];
            data[pos++] = (byte) settings[60];
            data[pos++] = (byte) settings[59];
            writeRecordBytes(134120, data);

            pos = 0;
            data = new byte[100];
            data[pos++] = (byte) (settings[79] >> 24);
            data[pos++] = (byte) (settings[79] >> 16);
            data[pos++] = (byte) (settings[79] >> 8);
            data[pos++] = (byte) settings[79];
            data[pos++] = (byte) (settings[80] >> 24);
            data[pos++] = (byte) (settings[80] >> 16);
            data[pos++] = (byte) (settings[80] >> 8);
            data[pos++] = (byte) settings[80];
            writeRecordBytes(141608, data);

            data = new byte[100];
            for (int i = 0; i < offsets2.length; i++) {
                data[i] = (byte) offsets2[i];
            }
            writeRecordBytes(141488, data);

            commitRecords();
        } catch (Throwable err) {
        }
    }

    /* private */ void resetState(boolean showMenu) {
        settings[51] = 0;
        settings[52] = 0;
        settings[53] = 0;
        settings[54] = 1;
        settings[55] = 0;
        settings[56] = 0;
        settings[57] = 0;
        settings[58] = 0;
        settings[63] = 0;
        settings[64] = 0;
        settings[65] = 0;
        settings[66] = 1;
        settings[68] = 0;
        settings[69] = 0;
        settings[73] = 1;
        settings[75] = 50;
        settings[76] = 50;
        settings[60] = 0;
        if (settings[49] == 182) {
            settings[60] = 2;
        }
        settings[60] = 1;

        loadStrings(null, false);

        settings[67] = 0;
        for (int i = 0; i < codes.length; i++) {
            String code = strings[320].substring(i * 3, i * 3 + 2);
            codes[i] = Integer.parseInt(code);
        }

        for (int i = 0; i < offsets2.length; i++) {
            offsets2[i] = sizes[i];
        }
        applyPalette(0, false);

        String savedName = messages[9];
        messages[9] = messages[7];
        if (messages[7].endsWith(strings[449])) {
            int pluginInd = -1;
            for (int i = 0; i < plugins.length; i++) {
                if (plugins[i].fileName.equals(messages[7])) {
                    pluginInd = plugins[i].id;
                    break;
                }
            }
            if (pluginInd < 0) {
                pluginInd = openPlugin(messages[7], null);
            }
            if (pluginInd >= 0) {
                settings[74] = 3;
                settings[80] = pluginInd;
                messages[9] = messages[3];
            } else {
                messages[9] = savedName;
            }
        }

        saveData();
        if (showMenu) {
            buildSettingsMenu();
        }
    }

    /* private */ static void initDate() {
        settings[83] = 0;
        settings[84] = 0;

        Calendar calendar = Calendar.getInstance();
        settings[85] = calendar.get(Calendar.MONTH) + 1;
        settings[86] = calendar.get(Calendar.DATE);
        saveSettings();
    }

}
