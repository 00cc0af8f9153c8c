import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    static Display display;
    static int mode;

    static boolean enabled;
    static ReaderMidlet midlet;

    static int[] settings = new int[155];
    static long[] timers = new long[10];
    static String[] messages = new String[32];
    static String[] strings;
    static String[] labels;
    static int[] colors = {0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950,
            15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0};

    static Graphics graphics;
    static Font font;
    static int[] offsets;
    static int[] fontSizes;

    static Image[] images;
    static Image background;

    static String[] names2;
    static int[] sizes;
    static int[] hashes;
    static String[] names;

    static String[] choices = null;

    static Object[] pending = null;
    static boolean dirty = false;

    static Object[][] entries = new Object[0][];
    static int[] entryTypes = new int[0];

    static PluginData[] plugins;

    /**
     * Lays out images start..start+len-1 (1-based into pageImages) in rows of the given width. A
     * new row starts when a row is full, and drawing stops once the rows pass the height. A tile
     * at the edge is clipped to the space left. Tiles outside the view are skipped; the view is at
     * intdata[47], intdata[48] and measures settings[0] by settings[1].
     */
    void drawTiles(Graphics g, int start, int len, int x, int y, int width, int height, Object[] loadState) {
        int[] intdata = (int[]) loadState[1];
        String[] loadParams = (String[]) loadState[2];
        Font font = (Font) loadState[4];
        int[][] pageSubmit = (int[][]) loadState[5];
        String[] pageTexts = (String[]) loadState[6];
        Image[] pageImages = (Image[]) loadState[7];
        int[] imageIndexes = (int[]) loadState[24];

        int offsetX = 0;
        int offsetY = 0;
        for (int n = 0; n < len; n++) {
            Image img = pageImages[start + n - 1];

            int x1 = x + offsetX;
            int y1 = y + offsetY;
            int x2 = img.getWidth();
            if (x2 > width - offsetX) {
                x2 = width - offsetX;
            }
            int y2 = img.getHeight();
            if (y2 > height - offsetY) {
                y2 = height - offsetY;
            }

            if (x1 + img.getWidth() >= intdata[47]
                    && x1 < intdata[47] + settings[0]
                    && y1 + img.getHeight() >= intdata[48]
                    && y1 < intdata[48] + settings[1]) {
                drawImageClipped(img, x1, y1, 0, 0, x2, y2);
            }

            offsetX += img.getWidth();
            if (offsetX >= width) {
                offsetX = 0;
                offsetY += img.getHeight();

                if (offsetY >= height) {
                    return;
                }
            }
        }
    }

    /**
     * When intdata[49] == 256, tiles are drawn as in drawTiles, but only vertical visibility is
     * tested, against intdata[61]. Any other value, or an exception, draws an outline with a
     * diagonal instead. The method always returns true.
     */
    boolean drawFrame(Graphics g, int start, int count, int x, int y, int width, int height,
                      Object[] loadState) {
        int[] intdata = (int[]) loadState[1];
        String[] loadParams = (String[]) loadState[2];
        Font font = (Font) loadState[4];
        Image[] pageImages = (Image[]) loadState[7];
        int[] imageIndexes = (int[]) loadState[24];

        try {
            if (intdata[49] == 256) {
                graphics = g;
                int offsetX = 0;
                int offsetY = 0;

                for (int n = 0; n < count; n++) {
                    Image img = pageImages[start + n - 1];

                    int x1 = x + offsetX;
                    int y1 = y + offsetY;
                    int x2 = img.getWidth();
                    if (x2 > width - offsetX) {
                        x2 = width - offsetX;
                    }
                    int y2 = img.getHeight();
                    if (y2 > height - offsetY) {
                        y2 = height - offsetY;
                    }

                    if (y1 + img.getHeight() >= intdata[61]
                            && y1 < intdata[61] + settings[1]) {
                        drawImageClipped(img, x1, y1, 0, 0, x2, y2);
                    }

                    offsetX += img.getWidth();
                    if (offsetX >= width) {
                        offsetX = 0;
                        offsetY += img.getHeight();

                        if (offsetY >= height) {
                            return true;
                        }
                    }
                }

                return true;
            }
        } catch (Throwable ignored) {
        }

        // Values are scaled by intdata[49]/256; for example, 128 maps 100 to 50.
        int x1 = x * intdata[49] >> 8;
        int y1 = y * intdata[49] >> 8;
        int x2 = width * intdata[49] >> 8;
        int y2 = height * intdata[49] >> 8;

        g.setColor(0);
        g.drawRect(x1, y1, x2, y2);
        g.drawLine(x1, y1, x1 + x2, y1 + y2);
        return true;
    }

    void openPage(String url, String baseUrl, int pageType, Object[] loadState) {

        try {
            int[] intdata = (int[]) loadState[1];
            String[] loadParams = (String[]) loadState[2];
            Font font = (Font) loadState[4];
            int[][] pageSubmit = (int[][]) loadState[5];
            String[] pageTexts = (String[]) loadState[6];
            byte[] bookmarkData = (byte[]) loadState[9];

            // The previous plugin context is disposed before any navigation, including the bundled
            // pages below.
            if (loadState[20] != null) {
                disposeContext((Object[]) loadState[20]);
                loadState[20] = null;
            }

            // An empty url means the page in messages[9]. A null url ends the method through the
            // catch, and nothing is loaded.
            if (url != null && url.length() == 0) {
                url = messages[9];
            }

            // If a transfer is still running, intdata[77] asks the image stream to stop after its
            // current image. The loop further down waits for settings[45] to drop to 0.
            if (settings[45] > 0) {
                intdata[77] = 1;
            }
            closeConnection();

            // These two urls load bundled resources with no request. If settings[60] != 0, the
            // "_en" variant is used.
            if (url.equals(strings[7])) {
                intdata[71] = 1;

                String locale = "";
                if (settings[60] != 0) {
                    locale = "_en";
                }

                String blankHtml = "blank" + locale + ".dat";
                parsePage(loadResource(blankHtml), loadState);
                intdata[17] = 0;
                return;
            }

            if (url.equals(strings[8])) {
                intdata[71] = 1;

                String locale = "";
                if (settings[60] != 0) {
                    locale = "_en";
                }

                String errorHtml = "error" + locale + ".dat";

                parsePage(loadResource(errorHtml), loadState);
                intdata[17] = 0;
                return;
            }

            String targetUrl = resolveUrl(url, baseUrl);

            loadParams[5] = null;

            int hashPos = targetUrl.indexOf('#');
            // This searches for a NUL character. The fragment runs from after '#' up to the NUL,
            // or to the end of the string. A '#' at index 0 gives no fragment.
            int queryPos = targetUrl.indexOf(0);
            if (queryPos < 0) {
                queryPos = targetUrl.length();
            }

            if (hashPos > 0) {
                loadParams[5] = targetUrl.substring(hashPos + 1, queryPos);
            }

            String hostUrlPart = targetUrl;
            if (targetUrl.indexOf('?') > 0) {
                int qIdx = targetUrl.indexOf('?');
                hostUrlPart = targetUrl.substring(0, qIdx);

                if (hostUrlPart.startsWith(strings[586])) {
                    String rest = targetUrl.substring(qIdx + 1);
                    int uIdx = rest.indexOf(strings[587]);

                    if (uIdx >= 0) {
                        // This skips 3 characters past the match of strings[587]. The decoded
                        // value replaces the target only if it starts with strings[4] and ends
                        // with one of the two plugin suffixes.
                        String decoded = urlDecode(rest.substring(uIdx + 3));

                        if (decoded.startsWith(strings[4])
                                && (decoded.endsWith(strings[449])
                                || decoded.endsWith(strings[456]))) {
                            hostUrlPart = decoded;
                            targetUrl = hostUrlPart;
                        }
                    }
                }
            }

            int pluginId = -1;

            boolean isPlugin = false;
            if (hostUrlPart.endsWith(strings[449])) {
                isPlugin = true;
                pluginId = openPlugin(targetUrl, null);
            }

            if (hostUrlPart.endsWith(strings[456])) {
                isPlugin = true;
                // This call is given the original url and baseUrl, not the resolved or unwrapped
                // target.
                pluginId = installPlugin(url, baseUrl, false,
                        false, 0);
            }

            // If the plugin is found, has flag bit 2 set and intdata[70] >= 0, it runs in a new
            // context: intdata[8] becomes 40 and the old value is kept in intdata[9]. Any other
            // found plugin gets its own screen. An id that matches no plugin loads nothing. A
            // negative id returns when pageSubmit is set, and otherwise falls back to messages[9].
            if (isPlugin) {
                if (pluginId >= 0) {
                    for (int n = 0; n < plugins.length; n++) {
                        if (plugins[n].key == pluginId) {
                            if ((plugins[n].flags & 2) > 0
                                    && loadState != null && intdata[70] >= 0) {
                                loadState[20] = createContext("L"
                                        + pluginId);
                                intdata[9] = intdata[8];
                                intdata[8] = 40;
                                return;
                            } else {
                                pushScreen(Integer.toString(pluginId), 2,
                                        2);
                                intdata[91] = 1;
                                return;
                            }
                        }
                    }
                    return;
                }

                if (pageSubmit != null) {
                    return;
                }

                targetUrl = messages[9];
            }

            if (hostUrlPart.endsWith(strings[624])) {
                String rmsDir = strings[628];
                runMenu(rmsDir, -1);
                return;
            }

            intdata[17] = 0;
            intdata[71] = pageType;

            // A navigation from a shown page gets the next number in settings[124]. Page type 2
            // leaves settings[125] unchanged. processData sets dirty only while settings[125]
            // still equals settings[124].
            if (dirty && intdata[71] != 2) {
                settings[124]++;
                settings[125] = settings[124];
            }

            settings[127] = 0;
            loadParams[6] = targetUrl;
            // The bytes in loadState[9] go out with this request only once, because the slot is
            // cleared before sending.
            byte[] requestData = bookmarkData;
            bookmarkData = null;
            loadState[9] = bookmarkData;
            pending = loadState;
            settings[126] = 1;

            if (requestData == null) {
                requestData = new byte[2];
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            writeU16(os, 0x7);
            writeInt(os, settings[48]);
            writeU16(os, settings[125]);

            writeU8(os, 0);

            Font dispFont = getFont(fontSizes[settings[53]]);
            writeU8(os, dispFont.stringWidth("A") * 2);

            writeU8(os, dispFont.getHeight());

            // Bit 4 is always set. A pending intdata[27] forces 8 once and overrides settings[51]
            // and [52]. settings[52] == 2 adds 24. The largest total, 4+64+24+256 = 348, fits in
            // 16 bits.
            int options = 0;

            options += 4;

            if (intdata[27] > 0) {
                options += 8;
                intdata[27] = 0;
            } else {
                if (settings[51] == 0) {
                    options += 64;
                }

                if (settings[51] == 2) {
                    options += 2;
                }

                if (settings[52] == 0) {
                    options += 8;
                }

                if (settings[52] == 2) {
                    options += 8;
                    options += 16;
                }
            }

            if (settings[54] == 1) {
                options += 256;
            }

            if (settings[54] == 2) {
                options += 128;
            }

            writeU16(os, options);

            writeU8(os, intdata[10]);

            writeString(os, targetUrl);

            writeString(os, loadParams[4]);

            os.write(requestData, 0, requestData.length);

            writeU16(os, 755);

            // A value of 3 is sent as 127. Other values pass through unchanged.
            if (settings[68] == 3) {
                writeU8(os, 127);
            } else {
                writeU8(os, settings[68]);
            }

            writeString(os, messages[10]);
            writeU8(os, settings[69]);

            String bt = "";

            writeString(os, bt);

            writeU16(os, settings[0]);

            writeU8(os, settings[60]);

            writeU8(os, 2);

            requestData = os.toByteArray();
            os.close();
            os = null;

            byte[] serialData = null;
            byte[] bookmarkData2 = null;

            // The first request sends the journal and sets timers[9] to 1. Later requests send
            // serialized state only with more than 716800 bytes free and at least 120000 ms since
            // timers[9]. While timers[9] is 1, that time test always passes.
            if (timers[9] == 0L) {
                serialData = Bookmark.serializeJournal(settings[48]);
                timers[9] = 1L;
            } else {
                System.gc();
                if (Runtime.getRuntime().freeMemory() > 716800L
                        && System.currentTimeMillis() - timers[9] >= 120000L) {
                    bookmarkData2 = serialize();
                }
            }

            // Each slot holds what writeRecord returned, or -1 if that record was not sent, so
            // processData looks up only records present in this packet.
            intdata[72] = -1;
            intdata[73] = -1;
            intdata[74] = -1;

            intdata[72] = -1;
            intdata[73] = -1;
            intdata[74] = -1;

            os = new ByteArrayOutputStream();

            writeInt(os, settings[48]);
            writeInt(os, 0);

            // requestData is always non-null here, so the packet holds one to three records.
            int recordCount = 0;
            if (requestData != null) {
                recordCount++;
            }
            if (serialData != null) {
                recordCount++;
            }
            if (bookmarkData2 != null) {
                recordCount++;
            }

            writeU8(os, recordCount);

            if (requestData != null) {
                // The request is record type 0 or 3, chosen by settings[59]. The journal is type 1
                // and the serialized state is type 2.
                if (settings[59] == 0) {
                    intdata[72] = writeRecord(os, requestData, 0);
                } else {
                    intdata[72] = writeRecord(os, requestData, 3);
                }
            }
            if (serialData != null) {
                intdata[73] = writeRecord(os, serialData, 1);
            }
            if (bookmarkData2 != null) {
                intdata[74] = writeRecord(os, bookmarkData2, 2);
            }
            byte[] packetData = os.toByteArray();
            os.close();
            os = null;

            loadParams[4] = "";
            // The per-transfer byte count starts at the request size. processData adds the reply
            // sizes, and addCredit uses the total and resets it.
            settings[87] = packetData.length;

            while (settings[45] > 0) {
                sleep(10);
            }

            intdata[11] = 0;
            intdata[18] = 1;
            loadParams[7] = targetUrl;

            settings[127] = 0;
            messages[22] = targetUrl;
            // Marks a transfer as running. processData resets this on completion, on failure, and
            // for any other callback type.
            settings[45] = 1;
            intdata[77] = 0;

            startDownload(strings[3], packetData, loadState,
                    1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * callbackType 1 parses the page reply, and callbackType 2 reads the image stream.
     * settings[87] adds up the reply bytes for addCredit.
     */
    void processData(byte[] data, Object[] loadState, int callbackType) {
        int[] intdata = (int[]) loadState[1];
        String[] loadParams = (String[]) loadState[2];
        Font font = (Font) loadState[4];
        int[][] pageSubmit = (int[][]) loadState[5];
        String[] pageTexts = (String[]) loadState[6];
        String[] closeLabels = (String[]) loadState[10];
        byte[][] pageBitmaps = (byte[][]) loadState[11];
        byte[][][] imageData = (byte[][][]) loadState[12];
        int[][] imageSizes = (int[][]) loadState[13];
        String[][] imageURLs = (String[][]) loadState[14];

        if (data != null) {
            settings[87] += data.length;
        }

        if (callbackType == 1) {
            try {
                if (data != null) {
                    settings[126] = 2;
                    settings[127] = 0;

                    // Records are found by the values that openPage stored. The journal merge runs
                    // before the state load and before the page parse.
                    if (intdata[73] >= 0) {
                        byte[] bookmarkData2 = findRecord(
                                data, intdata[73]);

                        if (bookmarkData2 != null) {
                            Bookmark.merge(bookmarkData2);
                            tryOpen((String) null);
                        }
                    }

                    if (intdata[74] >= 0) {
                        byte[] bookmarkData2 = findRecord(
                                data, intdata[74]);

                        if (bookmarkData2 != null) {
                            load(bookmarkData2);
                        }
                    }

                    settings[127] = 10;

                    if (intdata[72] >= 0) {
                        byte[] pageData = findRecord(
                                data, intdata[72]);

                        if (intdata[70] >= 0) {
                            buildOptionLabels(loadState);
                        }

                        parsePage(pageData, loadState);
                    }

                    // dirty is not set if settings[124] has moved on since this request. It is
                    // also not set when settings[124] is 0 and loadParams[1] starts with "local:".
                    if (settings[125] == settings[124]
                            && (settings[124] > 0 || !loadParams[1].startsWith("local:"))) {
                        dirty = true;
                    }
                } else if (pageSubmit != null) {
                    messages[22] = null;
                    settings[45] = 0;
                    if (intdata[77] == 0) {
                        intdata[11] = 1;
                    }

                } else {
                    messages[22] = null;
                    settings[45] = 0;
                    if (intdata[77] == 0) {
                        intdata[11] = 1;
                    }

                    // With no data and no pageSubmit, this counts as a failure, and the catch
                    // shows the error page.
                    throw new Exception();
                }
            } catch (Throwable wtf) {
                settings[127] = 0;

                if (pending == loadState) {
                    messages[22] = null;
                }

                // The error page is shown only if intdata[70] < 0 or dirty is not yet set.
                // Otherwise the current page stays.
                if (intdata[70] < 0 || !dirty) {
                    String locale = "";
                    if (settings[60] != 0) {
                        locale = "_en";
                    }

                    String errorHtml = "error" + locale + ".dat";

                    parsePage(loadResource(errorHtml),
                            loadState);
                }
                settings[45] = 0;
            }
        } else if (callbackType == 2) {

            try {
                Image[] pageImages = (Image[]) loadState[7];
                int[] imageIndexes = (int[]) loadState[24];

                byte[] buffer = findRecord(data, intdata[72]);

                int bufferPos = 0;

                intdata[22] += buffer.length;

                long lastLoadTime = System.currentTimeMillis();

                while (bufferPos < buffer.length) {

                    // Each image arrives after a 4-byte length prefix, which may be split across
                    // calls. intdata[25] counts from -4 up to 0, and the first byte goes into the
                    // top 8 bits, so bytes 00 00 01 2C give 300. intdata[26] must start at 0
                    // because the bytes are ORed in.
                    if (intdata[25] < 0) {

                        // parse header
                        int shifts = -intdata[25] - 1;
                        int bitShift = shifts * 8;
                        intdata[26] |= ((int) buffer[bufferPos] & 0xFF) << bitShift;
                        intdata[25]++;

                        if (intdata[25] == 0) {
                            // Before allocating, this rejects a negative length, a length larger
                            // than free memory, and an image index outside this entry's slots.
                            if (intdata[26] < 0
                                    || intdata[26] > Runtime.getRuntime().freeMemory()
                                    || intdata[24] < 0
                                    || intdata[24] >= imageData[intdata[70]].length) {
                                throw new Exception();
                            }
                            imageData[intdata[70]][intdata[24]] = new byte[intdata[26]];
                        }
                        bufferPos++;
                    } else {

                        // copy image data

                        if (bufferPos + intdata[26] - intdata[25] < buffer.length) {
                            // This branch runs when the image ends before the buffer does.
                            // Otherwise the else branch takes the whole rest of the buffer, which
                            // also covers an image that ends exactly at the buffer end.
                            System
                                    .arraycopy(
                                            buffer,
                                            bufferPos,
                                            imageData[intdata[70]][intdata[24]],
                                            intdata[25],
                                            intdata[26] - intdata[25]);
                            bufferPos += intdata[26] - intdata[25];
                            intdata[25] = intdata[26];
                        } else {
                            int n = buffer.length - bufferPos;
                            System.arraycopy(buffer, bufferPos,
                                    imageData[intdata[70]][intdata[24]],
                                    intdata[25], n);
                            intdata[25] += n;
                            bufferPos += n;
                        }

                        // The image is still incomplete. The rest arrives in a later call, and
                        // intdata[24], [25] and [26] hold the place to resume from.
                        if (intdata[25] != intdata[26]) {
                            continue;
                        }

                        // openPage sets intdata[77] when a new page is requested during a
                        // transfer. The stream then stops after its current complete image.
                        if (intdata[77] == 1) {
                            break;

                        } else {
                            // On low memory, images of other type-1 entries are released first;
                            // the current entry, settings[18], is kept. If memory is still low,
                            // intdata[22] is set to the expected total so the transfer counts as
                            // finished.
                            if (!hasEnoughMemory()) {
                                for (int n = 0; n < entryTypes.length; n++) {
                                    if (n != settings[18]
                                            && entryTypes[n] == 1) {
                                        releaseImages(entries[n]);
                                    }
                                }
                                System.gc();
                                if (!hasEnoughMemory()) {
                                    intdata[22] = intdata[23];
                                    break;
                                }
                            }

                            // Sets up for the next image's length prefix. intdata[26] must be zero
                            // because the prefix bytes are ORed in.
                            intdata[25] = -4;

                            intdata[26] = 0;

                            intdata[24]++;

                            loadState[7] = pageImages;
                            // Progress is a percentage of image slots; for example, 3 of 12 gives
                            // 25.
                            settings[127] = 100 * intdata[24]
                                    / pageImages.length;

                            // Yields 10 ms, at most once every 100 ms, while a long buffer is
                            // being handled.
                            if (System.currentTimeMillis()
                                    - lastLoadTime >= 100L) {

                                Thread.sleep(10);

                                lastLoadTime = System.currentTimeMillis();
                            }
                        }
                    }
                }

                // intdata[22] counts received bytes against the expected total in intdata[23]. On
                // an incomplete stream the state is saved and the method returns early, so
                // settings[45] and intdata[75..77] stay as they are.
                if (intdata[22] >= intdata[23] || intdata[77] != 0) {
                    if (settings[65] >= 2 && intdata[18] > 0) {
                        vibrate(200);
                    }
                    settings[45] = 0;
                    onHide(loadState);
                    addCredit(settings[87]);
                } else {
                    saveState(loadState);
                    return;
                }

            } catch (Throwable wtf) {
                settings[45] = 0;
            }

            intdata[75] = 0;
            intdata[76] = 0;
            intdata[77] = 0;

            if (pending == loadState) {
                messages[22] = null;
                settings[45] = 0;
            }
        } else {
            settings[45] = 0;
        }
    }

    // Adds the transferred bytes (in 128-byte units) and their cost to the totals
    // and records the first cost threshold crossed by this transfer.
    void addCredit(int n) {
        if (n > 0) {
            int amt = 0;

            switch (settings[63]) {
                case 1:
                    // Units are whole 128-byte blocks. For example, n = 25600 gives 200 units,
                    // charged 200*5/100+1 = 11 at rate 1, or 200*2/100+1 = 5 at rate 2. Any other
                    // settings[63] charges 0 but still adds the units.
                    amt = n / 128 * 5 / 100 + 1;
                    break;

                case 2:
                    amt = n / 128 * 2 / 100 + 1;
                    break;

                default:
                    break;
            }

            int oyen = n / 128;
            int oAmt = settings[84];

            settings[83] += oyen;
            settings[84] += amt;

            saveSettings();

            if (amt > 0) {

                messages[12] = oyen + strings[321] + amt
                        + strings[322] + settings[83] + strings[321]
                        + settings[84] + '\u5186';

                timers[5] = System.currentTimeMillis();
            }

            settings[88] = 0;

            if (settings[64] < 3) {

                // A settings[64] of 1 or 2 gives a step of 1000. Values of 3 or more skip the
                // threshold check.
                int step = 500;

                if (settings[64] == 1) {
                    step *= 2;
                }
                if (settings[64] == 2) {
                    step *= 2;
                }

                // For example, with a step of 500 and a total going from 480 to 1020, this records
                // 500, not 1000.
                for (int threshold = step; threshold <= settings[84]; threshold += step) {
                    if (oAmt < threshold && settings[84] >= threshold) {
                        settings[88] = threshold;
                        break;
                    }
                }
            }
        }
        // Reset even when n <= 0, so the next transfer's count starts from zero.
        settings[87] = 0;
    }
}
