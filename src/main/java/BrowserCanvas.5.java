import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared state lives in static fields. Each screen entry is an Object[] with fixed slots: [1] the
 * int state array, [2] labels, [4] the font, [5] layout items, [6] item texts. In the search and
 * navigation code an item row holds x at [1], y at [2], width at [3], height at [4], type at [5],
 * group at [6] and text index at [7].
 */
class BrowserCanvas extends Canvas implements Runnable, CommandListener {
    static Display display;
    static int mode;
    static boolean paused;
    static ReaderMidlet midlet;
    /**
     * settings[0] and settings[1] act as the viewport width and height when wrapping lines and
     * scrolling.
     */
    static int[] settings = new int[155];
    static String[] strings;
    static int[] colors = new int[] {
            0, 0xffffff, 0xff, 0xd2d2d2, 0xf0f0f0, 0x969696, 0x787878, 0, 0xffffff, 0xff, 0xffffff, 0x969696, 0xf0f0f0, 0x828282, 0xff, 0xb4,
            0xffffff, 0, 0xdcdcdc, 0, 0xffffdc, 0
    };
    static Font font;
    static int[] fontSizes;
    static Image[] images;
    static int[] codes;
    static String[] names2;
    static String[] names;
    String[] lines;
    static Object[][] entries = new Object[0][];
    static int[] entryTypes = new int[0];
    static Object[] activeEntry;
    static PluginData[] plugins;

    // Deliver text to the screen entry that belongs to the named plugin, opening a new one if none exists.
    int writeToPlugin(String pluginName, Object[] screen, String content) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] menuTexts = (String[]) screen[6];
        // The plugin's id is the port number that screen entries keep in slot 0 of their state
        // array. It stays -1 when no plugin has this name.
        int targetPort = -1;
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].name.equals(pluginName)) {
                targetPort = plugins[i].id;
                break;
            }
        }
        if (targetPort >= 0) {
            Object[] entry = null;
            try {
                int findBase = -1;
                for (int i = 0; i < entries.length; i++) {
                    entry = entries[i];
                    // A type 1 entry wraps another screen entry in slot 20, and that inner entry
                    // is the one matched. A null slot is skipped.
                    if (entryTypes[i] == 1) {
                        entry = (Object[])entries[i][20];
                    }
                    if (entry != null && ((int[]) entry[1])[0] == targetPort) {
                        findBase = i;
                        break;
                    }
                }
                // No screen serves this port yet, so pushScreen opens one and leaves its index in
                // settings[18].
                if (findBase < 0) {
                    pushScreen(java.lang.Integer.toString(targetPort), 2, 2);
                    findBase = settings[18];
                }
                else {
                    // An existing screen is made current through settings[18] before the data is
                    // queued.
                    settings[18] = findBase;
                }
                // getBytes uses the platform default charset.
                setPendingData(findBase, content.getBytes());
                return 1;
            }
            catch (Throwable x) {
                return 1;
            }
        }
        return -1;
    }

    // URL-encode a string: spaces become '+', characters found in the string table stay, the rest become %xx.
    static String urlEncode(String input) {
        byte[] bytes = input.getBytes();
        String r = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte unsigned: byte -61 becomes 195 and is written as "%c3".
            // toHexString gives lowercase digits without padding, hence the added zero: 10 becomes
            // "%0a".
            int b = bytes[i] & 0xff;
            if (b == 0x20) {
                r += '+';
            }
            else if (strings[526].indexOf((char) b) >= 0) {
                r += (char) b;
            }
            else {
                r += '%' + (b < 16 ? "0" : "") + java.lang.Integer.toHexString(b);
            }
        }
        return r;
    }

    // Decode a percent-encoded string back into bytes.
    static String urlDecode(String s) {
        // Output holds at most 5120 bytes. Each input character yields one byte, and a '%' also
        // consumes the next two characters.
        byte[] buf = new byte[5120];
        int p = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                char msn = s.charAt(++i);
                char lsn = s.charAt(++i);
                // Each digit's index in strings[373], halved, is taken as its 4-bit value. A
                // character missing from the table gives -1 / 2, which is 0.
                int msi = strings[373].indexOf(msn) / 2;
                int lsi = strings[373].indexOf(lsn) / 2;
                buf[p++] = (byte) (msi << 4 | lsi);
            }
            else if (c == '+') {
                buf[p++] = ' ';
            }
            else {
                buf[p++] = (byte) c;
            }
        }
        // The bytes are decoded with the platform default charset.
        return new String(buf, 0, p);
    }

    // Position and register a layout item for the current line, wrapping if needed.
    void placeItem(int[] item, Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        Vector entries = (Vector) screen[16];
        // Wrap when the item would come within 3 pixels of the right edge. With settings[0] = 240,
        // x = 200 and width 40, 240 >= 237 holds, so the item starts a new line. That line starts
        // state[66] lower, and its height restarts at state[30] + 1.
        if (state[64] + item[4] >= settings[0] - 3) {
            state[64] = 0;
            state[65] += state[66];
            state[66] = state[30] + 1;
        }
        item[2] = state[64];
        item[3] = state[65];
        entries.addElement(item);
        // The line height grows to the tallest item placed on it.
        if (state[66] < item[5]) {
            state[66] = item[5];
        }
        state[64] += item[4];
    }

    // Switch to the menu entry at the given offset from the current one, loading it if needed.
    void selectOption(int offset, Object[] screen) {
        settings[127] = 0;
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        String[] fullDomains = (String[]) screen[10];
        byte[][] types = (byte[][]) screen[11];
        byte[][][] fields = (byte[][][]) screen[12];
        int[][] tables = (int[][]) screen[13];
        String[][] history = (String[][]) screen[14];
        state[18] = 0;
        // A task is running on another thread. state[77] asks it to stop, and this thread polls
        // every 100 ms until the flag is cleared, for example by resetScreen. The caller blocks
        // until then.
        if (state[75] > 0 || state[76] > 0) {
            state[77] = 1;
            while (state[77] > 0) {
                sleep(100);
            }
        }
        int choice = state[70] + offset;
        // Only choices 0 to 9 exist. An offset leading outside them does nothing, and so does an
        // empty slot.
        if (choice < 0 || choice >= 10) {
            return;
        }
        if (fullDomains[choice] != null) {
            buildOptionLabels(screen);
            state[71] = 2;
            state[70] = choice;
            // types[choice] decides the path. With no data, onShow runs and the page is fetched
            // through openPage. Otherwise background task 2 shows the stored data, with
            // activeEntry set to this screen.
            if (types[choice] == null) {
                onShow(screen);
            }
            // Pages are saved only when moving to another choice, not when the current one is
            // reloaded.
            if (offset != 0) {
                savePages();
            }
            if (types[choice] != null) {
                settings[126] = 2;
                state[75] = 1;
                showFrame(1);
                activeEntry = screen;
                startTask(2);
            }
            else {
                openPage(fullDomains[choice], null, 3, screen);
            }
        }
    }

    // Reset a screen's counters, vibrating first if the setting asks for it.
    void resetScreen(Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        String[] fullDomains = (String[]) screen[10];
        byte[][] types = (byte[][]) screen[11];
        byte[][][] fields = (byte[][][]) screen[12];
        int[][] tables = (int[][]) screen[13];
        String[][] history = (String[][]) screen[14];
        Image[] screenImages = (Image[]) screen[7];
        int[] imageData = (int[]) screen[24];
        // state[24] records how many images the screen holds.
        state[24] = screenImages.length;
        // Vibration needs settings[65] at 2 or more and a nonzero state[18].
        if (settings[65] >= 2 && state[18] > 0) {
            vibrate(200);
        }
        state[18] = 0;
        // Clearing state[77] releases the wait loop in selectOption.
        state[77] = 0;
        state[76] = 0;
    }

    // Map a keypad key to its "code:name" shortcut entry; returns null for other keys.
    String keyLabel(int key) {
        if ((key >= '0' && key <= '9') || key == '*' || key == '#') {
            // '1' to '9' map to 0 to 8 (0x31 is '1'). '0' maps to 9, '*' to 10 and '#' to 11.
            int i = key - 0x31;
            if (key == '0') {
                i = 9;
            }
            if (key == '*') {
                i = 10;
            }
            if (key == '#') {
                i = 11;
            }
            // A positive settings[41] selects the second bank, entries 12 to 23. Any keypad key
            // consumes it.
            if (settings[41] > 0) {
                i += 12;
            }
            // In the second bank, code 71 yields no label.
            if (codes[i] == 71 && settings[41] > 0) {
                settings[41] = 0;
                return null;
            }
            settings[41] = 0;
            return codes[i] + ":" + names2[i];
        }
        return null;
    }

    // Search forward from the cursor for the search text, moving to the first match found.
    boolean searchForward(Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] menuTexts = (String[]) screen[6];
        // labels[13] holds the search text, and an empty term never matches.
        if (labels[13].length() == 0) {
            return false;
        }
        int outerStartLine = -1;
        int outerStartSubString = 0;
        // Find the text item (type 0) under the cursor (state[45], state[46]); if several contain
        // it, the last one wins. The start offset is the first character whose preceding text is
        // wider than the cursor's distance from the item's left edge, or the text length if there
        // is none.
        for (int outerIndx = 0; outerIndx < items.length; outerIndx++) {
            if (items[outerIndx][5] == 0) {
                int x = items[outerIndx][1];
                int y = items[outerIndx][2];
                int w = items[outerIndx][3];
                int h = items[outerIndx][4];
                if (state[45] >= x && state[46] >= y
                        && state[45] < x + w && state[46] < y + h) {
                    outerStartLine = outerIndx;
                    int fromX = state[45] - x;
                    String txt = menuTexts[items[outerIndx][7]];
                    outerStartSubString = txt.length();
                    for (int sub = 0; sub < txt.length(); sub++) {
                        if (font.stringWidth(txt.substring(0, sub)) > fromX) {
                            outerStartSubString = sub;
                            break;
                        }
                    }
                }
            }
        }
        // The cursor is over no text item. Start at the first text item that lies at or right of
        // the cursor, or that ends at or below it.
        if (outerStartLine == -1) {
            outerStartLine = 0;
            for (int outerIndx = 0; outerIndx < items.length; outerIndx++) {
                if (items[outerIndx][5] == 0) {
                    int x = items[outerIndx][1];
                    int y = items[outerIndx][2];
                    int w = items[outerIndx][3];
                    int h = items[outerIndx][4];
                    if (x >= state[45] || y + h >= state[46]) {
                        outerStartLine = outerIndx;
                        break;
                    }
                }
            }
        }
        int outerIndx = outerStartLine;
        int[] endings = new int[100];
        int[] linenums = new int[100];
        String term = labels[13].toLowerCase();
        while (outerIndx < items.length) {
            if (items[outerIndx][5] == 0) {
                int startSubString = 0;
                if (outerStartSubString >= 0 && outerIndx == outerStartLine) {
                    // Start one character past the cursor so the match already under it is not
                    // found again.
                    startSubString = outerStartSubString + 1;
                }
                int visitedCount = 0;
                String joined = menuTexts[items[outerIndx][7]];
                int commonGroup = items[outerIndx][6];
                // endings holds cumulative lengths and linenums the item of each piece, for at
                // most 100 items per group.
                endings[visitedCount] = joined.length();
                linenums[visitedCount] = outerIndx;
                visitedCount++;
                outerIndx++;
                // Join the following text items of the same group into one string.
                while (outerIndx < items.length && visitedCount < endings.length
                        && items[outerIndx][5] == 0 && commonGroup == items[outerIndx][6]) {
                    joined += menuTexts[items[outerIndx][7]];
                    endings[visitedCount] = joined.length();
                    linenums[visitedCount] = outerIndx;
                    visitedCount++;
                    outerIndx++;
                }
                // Both sides are lowercased, so matching ignores case.
                int idx = joined.toLowerCase().indexOf(term, startSubString);
                if (idx >= 0) {
                    // Map the joined offset back to an item. With pieces "abc" and "def" (endings
                    // 3 and 6), a match at 4 falls in the second piece at offset 4 - 3 = 1.
                    int prevEnding = 0;
                    for (int indx = 0; indx < visitedCount; indx++) {
                        int ending = endings[indx];
                        if (ending > idx) {
                            moveCursorTo(linenums[indx], idx - prevEnding, screen);
                            break;
                        }
                        prevEnding = ending;
                    }
                    return true;
                }
                continue;
            }
            outerIndx++;
        }
        return false;
    }

    // Search backward from the cursor for the search text, moving to the closest match before it.
    boolean searchBackward(Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] menuTexts = (String[]) screen[6];
        if (labels[13].length() == 0) {
            return false;
        }
        int outerIndx = 0;
        int outerEndLine = 0;
        int outerEndSubString = 0;
        boolean outerRunTo = true;
        // The end line is the text item under the cursor, or the last text item scanned if none
        // contains it. outerEndSubString is the character just before the first one crossing the
        // cursor, or 0.
        for (; outerIndx < items.length; outerIndx++) {
            if (items[outerIndx][5] != 0) {
                continue;
            }
            int x = items[outerIndx][1];
            int y = items[outerIndx][2];
            int w = items[outerIndx][3];
            int h = items[outerIndx][4];
            if (state[45] >= x && state[46] >= y
                    && state[45] < x + w && state[46] < y + h) {
                outerEndLine = outerIndx;
                int fromX = state[45] - x;
                String txt = menuTexts[items[outerIndx][7]];
                outerEndSubString = 0;
                for (int sub = 0; sub < txt.length(); sub++) {
                    if (font.stringWidth(txt.substring(0, sub)) > fromX) {
                        outerEndSubString = sub - 1;
                        break;
                    }
                }
                outerRunTo = false;
                break;
            }
            outerEndLine = outerIndx;
        }
        if (outerRunTo) {
            for (; outerIndx < items.length; outerIndx++) {
                if (items[outerIndx][5] != 0) {
                    continue;
                }
                int x = items[outerIndx][1];
                int y = items[outerIndx][2];
                int w = items[outerIndx][3];
                int h = items[outerIndx][4];
                if (x + w >= state[45] && y >= state[46]) {
                    break;
                }
                outerEndLine = outerIndx;
            }
        }
        int outerIndx2 = 0;
        int[] endings = new int[100];
        int[] linenums = new int[100];
        int foundLine = -1;
        int foundSubString = 0;
        String term = labels[13].toLowerCase();
        groups:
        while (outerIndx2 <= outerEndLine) {
            if (items[outerIndx2][5] == 0) {
                String joined = menuTexts[items[outerIndx2][7]];
                int visitedCount = 0;
                int commonGroup = items[outerIndx2][6];
                endings[visitedCount] = joined.length();
                linenums[visitedCount] = outerIndx2;
                visitedCount++;
                outerIndx2++;
                for (; outerIndx2 <= outerEndLine
                        && visitedCount < endings.length
                        && items[outerIndx2][5] == 0 && commonGroup == items[outerIndx2][6]; visitedCount++, outerIndx2++) {
                    joined += menuTexts[items[outerIndx2][7]];
                    endings[visitedCount] = joined.length();
                    linenums[visitedCount] = outerIndx2;
                }
                String lower = joined.toLowerCase();
                while (lower.length() > 0) {
                    int idx = -1;
                    // Find the last occurrence in the remaining text. If there is none, move on to
                    // the next group.
                    while (true) {
                        int nidx = lower.indexOf(term, idx + 1);
                        if (nidx < 0) {
                            if (idx < 0) {
                                continue groups;
                            }
                            int matchLine = -1;
                            int matchOffset = idx;
                            int indx = 0;
                            while (indx < visitedCount) {
                                if (endings[indx] <= idx) {
                                    indx++;
                                    continue;
                                }
                                matchLine = linenums[indx];
                                if (indx > 0) {
                                    matchOffset = idx - endings[indx - 1];
                                }
                                break;
                            }
                            // A match counts only when it lies in an earlier item, or in the
                            // cursor's item at a smaller offset.
                            if (matchLine >= 0
                                    && (matchLine < outerEndLine || matchLine == outerEndLine
                                    && matchOffset < outerEndSubString)) {
                                foundLine = matchLine;
                                foundSubString = matchOffset;
                                continue groups;
                            }
                            // The last match lies past the cursor; look again in the text before it.
                            lower = lower.substring(0, idx);
                            break;
                        }
                        idx = nidx;
                    }
                }
                continue;
            }
            outerIndx2++;
        }
        if (foundLine >= 0) {
            moveCursorTo(foundLine, foundSubString, screen);
            return true;
        }
        return false;
    }

    // Put the cursor at a character offset in an item and center the viewport on it.
    void moveCursorTo(int itemIndx, int subStringStart, Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] menuTexts = (String[]) screen[6];
        // The x offset is the pixel width of the text before the target character, so
        // subStringStart must not exceed the text length.
        int newx = items[itemIndx][1] + font.stringWidth(menuTexts[items[itemIndx][7]].substring(0, subStringStart));
        int newy = items[itemIndx][2] + state[30] / 2;
        // The cursor sits 3 pixels right of that point and half a line height (state[30]) below
        // the item top.
        state[45] = newx + 3;
        state[46] = newy;
        // The viewport (state[47], state[48]) centers on the cursor, then is limited to the page
        // size state[12] x state[13] with 3 pixels of slack. The lower bound is applied last, so a
        // page narrower than the screen scrolls to 0: page width 200 with settings[0] = 240 gives
        // -37, then 0.
        state[47] = state[45] - settings[0] / 2;
        state[48] = state[46] - settings[1] / 2;
        if (state[47] > state[12] - settings[0] + 3) {
            state[47] = state[12] - settings[0] + 3;
        }
        if (state[48] > state[13] - settings[1] + 3) {
            state[48] = state[13] - settings[1] + 3;
        }
        if (state[47] < 0) {
            state[47] = 0;
        }
        if (state[48] < 0) {
            state[48] = 0;
        }
        clampCursor(0, 0, screen);
    }

    // Find the interactive item closest to the current cursor position by distance.
    int findNearestItem(Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] menuTexts = (String[]) screen[6];
        int bestItem = -1;
        // -1 >>> 2 is 0x3FFFFFFF, a start distance above any usual squared gap.
        int bestDd = bestItem >>> 2;
        for (int i = 0; i < items.length; i++) {
            int[] thisLine = items[i];
            // Only types 0 to 9 with positive width and height take part. The result is -1 if none
            // do.
            if (thisLine[5] < 0 || thisLine[5] > 9) {
                continue;
            }
            int w = thisLine[3];
            int h = thisLine[4];
            if (w <= 0 || h <= 0) {
                continue;
            }
            int tx = thisLine[1];
            int ty = thisLine[2];
            // This is the gap to the nearest edge, and it is zero when the cursor is inside.
            // Against an item at x 10 with width 20, cursor x 5 gives dx 5, and cursor x 35 gives
            // 5 too.
            int dx = 0;
            if (state[45] < tx) {
                dx = tx - state[45];
            }
            if (state[45] > tx + w) {
                dx = state[45] - (tx + w);
            }
            int dy = 0;
            if (state[46] < ty) {
                dy = ty - state[46];
            }
            if (state[46] > ty + h) {
                dy = state[46] - (ty + h);
            }
            int dd = dx * dx + dy * dy;
            if (dd < bestDd) {
                bestItem = i;
                bestDd = dd;
            }
        }
        return bestItem;
    }

    // Move the cursor to the next (direction 1) or previous selectable item.
    void navigate(int direction, Object[] screen) {
        // Any Throwable ends the move silently, and state already written stays written.
        try {
            int[] state = (int[]) screen[1];
            String[] labels = (String[]) screen[2];
            Font font = (Font) screen[4];
            int[][] items = (int[][]) screen[5];
            String[] menuTexts = (String[]) screen[6];
            if (items == null) {
                return;
            }
            int oldState45 = state[45];
            int oldState46 = state[46];
            int oldMouseitem18 = 0;
            int oldMouseitem19 = 0;
            if (state[16] >= 0) {
                int tx = items[state[16]][1];
                int ty = items[state[16]][2];
                int tw = items[state[16]][3];
                int th = items[state[16]][4];
            }
            int target = -1;
            if (direction == 1) {
                // With no current item (state[16] < 0), the search starts from the cursor
                // position.
                if (state[16] < 0) {
                    int bestBox = -1;
                    int bbx = state[45];
                    int bby = state[46];
                    int bbw = 0;
                    int bbh = 0;
                    int startItem = 0;
                    // The scan starts at the last item of type 8 or less that lies above and left
                    // of the cursor. Earlier items are not considered.
                    for (int i = items.length - 1; i >= 0; i--) {
                        int[] thisLine = items[i];
                        if (thisLine[5] <= 8 && (thisLine[2] < state[46] && thisLine[1] < state[45])) {
                            startItem = i;
                            break;
                        }
                    }
                    // Walk outward through the enclosing boxes, the whole page last.
                    for (int bbo = state[14]; bbo >= -1; bbo--) {
                        int bx = 0;
                        int by = 0;
                        int bw = state[12];
                        int bh = state[13];
                        // Only type 13 items act as boxes, taken from index state[14] downward. -1
                        // stands for the whole page, state[12] x state[13]. Each box must contain
                        // the previous one, and the first is tested against a zero-size box at the
                        // cursor.
                        if (bbo >= 0 && items[bbo][5] != 13) {
                            continue;
                        }
                        if (bbo >= 0) {
                            bx = items[bbo][1];
                            by = items[bbo][2];
                            bw = items[bbo][3];
                            bh = items[bbo][4];
                        }
                        if (bx > bbx || by > bby || bx + bw < bbx + bbw || by + bh < bby + bbh) {
                            continue;
                        }
                        bestBox = bbo;
                        for (int i = startItem; i < items.length; i++) {
                            int[] thisLine = items[i];
                            // A candidate has a positive group and lies fully inside the box. It
                            // must also be below the cursor's y, or right of the cursor while
                            // reaching its line.
                            if (thisLine[6] > 0 && thisLine[1] >= bx
                                    && thisLine[2] >= by && thisLine[1] + thisLine[3] <= bx + bw
                                    && thisLine[2] + thisLine[4] <= by + bh) {
                                if (thisLine[2] >= state[46]) {
                                    target = i;
                                    // Setting bbo to -2 ends the box loop after the break.
                                    bbo = -2;
                                    break;
                                }
                                if (thisLine[1] >= state[45]
                                        && thisLine[2] + thisLine[4] >= state[46]) {
                                    target = i;
                                    bbo = -2;
                                    break;
                                }
                            }
                        }
                        bbx = bx;
                        bby = by;
                        bbw = bw;
                        bbh = bh;
                    }
                }
                else {
                    int i = state[16] + 1;
                    // Skip the remaining items of the current item's text group.
                    boolean inGroup = items[state[16]][5] == 0 && items[state[16]][6] > 0;
                    for (; i < items.length; i++) {
                        if (inGroup) {
                            // inGroup stays true only while the following items carry the current
                            // item's group number, and once false it stays false. Type 10 items
                            // are never a target.
                            inGroup = items[state[16]][5] == 0 && items[state[16]][6] > 0;
                            if (inGroup) {
                                inGroup = items[i][6] == items[state[16]][6];
                            }
                        }
                        if (items[i][6] > 0 && items[i][5] != 10 && !inGroup) {
                            target = i;
                            break;
                        }
                    }
                }
            }
            else if (state[16] < 0) {
                int bestBox = -1;
                int bbx = state[45];
                int bby = state[46];
                int bbw = 0;
                int bbh = 0;
                // Going backward with no current item, the scan starts at the first item below the
                // cursor, or right of it on its line, and runs toward the top.
                int startItem = items.length - 1;
                for (int i = 0; i < items.length; i++) {
                    int[] thisLine = items[i];
                    if (thisLine[2] >= state[46]) {
                        startItem = i;
                        break;
                    }
                    if (thisLine[1] >= state[45] && thisLine[2] + thisLine[4] >= state[46]) {
                        startItem = i;
                        break;
                    }
                }
                // Walk outward through the enclosing boxes, the whole page last.
                for (int bbo = state[14]; bbo >= -1; bbo--) {
                    int bx = 0;
                    int by = 0;
                    int bw = state[12];
                    int bh = state[13];
                    if (bbo >= 0 && items[bbo][5] != 13) {
                        continue;
                    }
                    if (bbo >= 0) {
                        bx = items[bbo][1];
                        by = items[bbo][2];
                        bw = items[bbo][3];
                        bh = items[bbo][4];
                    }
                    if (bx > bbx || by > bby || bx + bw < bbx + bbw || by + bh < bby + bbh) {
                        continue;
                    }
                    bestBox = bbo;
                    for (int i = startItem; i >= 0; i--) {
                        int[] thisLine = items[i];
                        if (thisLine[6] > 0 && thisLine[1] >= bx
                                && thisLine[2] >= by && thisLine[1] + thisLine[3] <= bx + bw
                                && thisLine[2] + thisLine[4] <= by + bh) {
                            // Going backward, a candidate must end above the cursor or start at or
                            // above-left of it.
                            if (thisLine[2] + thisLine[4] < state[46]) {
                                target = i;
                                bbo = -2;
                                break;
                            }
                            if (thisLine[1] <= state[45]
                                    && thisLine[2] <= state[46]) {
                                target = i;
                                bbo = -2;
                                break;
                            }
                        }
                    }
                    bbx = bx;
                    bby = by;
                    bbw = bw;
                    bbh = bh;
                }
                // If no box yields a target, take the last item of type 0 to 9 with a group that
                // ends above the cursor and starts at or left of it.
                if (target < 0) {
                    for (int i = items.length - 1; i >= 0; i--) {
                        int[] thisLine = items[i];
                        if (thisLine[6] > 0 && thisLine[5] >= 0 && thisLine[5] <= 9
                                && thisLine[2] + thisLine[4] < state[46] && thisLine[1] <= state[45]) {
                            target = i;
                            break;
                        }
                    }
                }
            }
            else {
                // Going backward from a current item, the last selectable item before it wins.
                boolean inGroup = items[state[16]][5] == 0 && items[state[16]][6] > 0;
                for (int i = 0; i < state[16]; i++) {
                    if (items[i][6] > 0 && items[i][5] != 10) {
                        boolean selectable = true;
                        // A run of text items that reaches the current item belongs to its group.
                        if (inGroup && items[i][5] == 0) {
                            int end;
                            for (end = i; end < state[16] && items[end][5] == 0 && items[end][6] == items[state[16]][6]; end++) {
                            }
                            // Such a run would select the current group again, so it is skipped.
                            if (end == state[16]) {
                                selectable = false;
                            }
                        }
                        if (selectable) {
                            target = i;
                        }
                    }
                }
            }
            if (target >= 0) {
                state[16] = target;
                // Center the cursor on the target and scroll so it sits mid-screen, clamped to the
                // page. Unlike moveCursorTo, there is no 3-pixel slack here.
                state[45] = items[target][1] + items[target][3] / 2;
                state[46] = items[target][2] + items[target][4] / 2;
                state[47] = state[45] - settings[0] / 2;
                state[48] = state[46] - settings[1] / 2;
                if (state[47] + settings[0] >= state[12]) {
                    state[47] = state[12] - settings[0];
                }
                if (state[48] + settings[1] >= state[13]) {
                    state[48] = state[13] - settings[1];
                }
                if (state[47] < 0) {
                    state[47] = 0;
                }
                if (state[48] < 0) {
                    state[48] = 0;
                }
            }
        }
        catch (Throwable x) {
        }
    }

}
