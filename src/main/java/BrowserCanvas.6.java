import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
    static Display display;
    static int status;
    static boolean suspended;
    static ReaderMidlet midlet;
    static int[] globals = new int[155];
    static long[] timestamps = new long[10];
    static String[] globalStrings = new String[32];
    static String[] strings;
    static int[] colors = {0, 16777215, 255, 13816530, 15790320,
            9868950, 7895160, 0, 16777215,
            255, 16777215, 9868950, 15790320,
            8553090, 255, 180, 16777215, 0, 14474460,
            0, 16777180, 0};
    static Font defaultFont;
    static int[] numbers;
    static Image[] images;
    static String[] captions;
    static Object[] objects = null;
    static boolean enabled = false;
    static int[] bookmarkTypes;
    static int[] bookmarkSizes;
    static int[] bookmarkPositions;
    static String[] bookmarkTitles;
    static long[] bookmarkTimes;
    static String[] bookmarkUrls;
    static PluginData[] plugins;

int selectOption(Object[] els) { // activates the focused item of the page; returns -1, or 4 to leave the page
    try {
        int[] p = (int[]) els[1];
        String[] b2 = (String[]) els[2];
        Font k2 = (Font) els[4];
        // arrays of items on the page
        int[][] itemsInts = (int[][]) els[5];
        String[] itemsStrings = (String[]) els[6];
        Image[] itemsImages = (Image[]) els[7];
        int[] pageFlags = (int[]) els[24];
        // page history
        String[] itemsNames = (String[]) els[10];
        byte[][] historyBytes = (byte[][]) els[11];
        byte[][][] historyBlocks = (byte[][][]) els[12];
        int[][] itemsSizesData = (int[][]) els[13];
        String[][] itemsSizes = (String[][]) els[14];
        byte[] postBytes = (byte[]) els[9];
        int[] itemData = itemsInts[p[16]];

        // click coordinates inside the item, for image maps and image buttons
        int px = 0;
        int py = 0;
        if ((itemData[5] == 1 || itemData[5] == 4) && (itemData[5] != 1 || itemsInts[p[16]][11] == 1)) {
            px = p[45] - itemsInts[p[16]][1] + 1;
            py = p[46] - itemsInts[p[16]][2] + 1;
        }

        String url = null;
        String name = "";
        byte[] postData = null;

        switch (itemData[5]) {

        case 0: // link
        case 1: // frame link
        case 14:
            url = itemsStrings[itemData[6]];
            name = b2[1];
            if (itemData[6] >= p[28]) {
                // a purely numeric target is a phone number: offer to call it
                name = "";
                boolean numeric = true;
                for (int k3 = 0; k3 < url.length(); k3++) {
                    char ch = url.charAt(k3);
                    if (ch < '0' || ch > '9') {
                        numeric = false;
                        break;
                    }
                }
                if (numeric) {
                    try {
                        flushState();
                        String url1 = "tel:" + url;
                        ((MIDlet) midlet).platformRequest(url1);
                    } catch (Throwable t) {
                        ;
                    } // ignore exception
                    flushState();
                    url = null;
                }
            }
            break;

        case 3:
            if (itemData[9] == 1) {
                // reset button: restore the saved values of the form's fields
                for (int t = 0; t < itemsInts.length; t++) {
                    int it = itemsInts[t][5];
                    if (it >= 5 && it <= 9 && itemsInts[t][6] == itemData[6]) {
                        switch (it) {
                        case 5:
                        case 6:
                            itemsInts[t][10] = itemsInts[t][9];
                            break;
                        case 7:
                        case 8:
                            itemsStrings[itemsInts[t][9]] = itemsStrings[itemsInts[t][8]];
                            break;
                        default:
                            break;
                        }
                    }
                }
                break;
            }
            // otherwise submit the form

        case 4:
            // submit the form: collect the fields of the same form into post data
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                writePostHeader(data, 0);

                int counter = 0;
                name = b2[1];
                for (int i2 = 0; i2 < itemsInts.length; i2++) {
                    int[] theseInts = itemsInts[i2];
                    int type = theseInts[5];
                    if (type >= 3 && type <= 10 && (itemData[6] == theseInts[6])) {
                        switch (theseInts[5]) {
                        case 3: // submit button
                        case 4: // image button
                            // only the button that was pressed is sent
                            if (i2 == p[16]) {
                                String fieldName2 = itemsStrings[theseInts[7]];
                                String value = itemsStrings[theseInts[8]];
                                if (theseInts[5] == 3 && (fieldName2.length() > 0)) {
                                    addFormField(data, fieldName2, value);
                                    counter++;
                                }
                                if (theseInts[5] == 4 && (px > 0)) {
                                    if (fieldName2.length() > 0) {
                                        addFormField(data, fieldName2 + ".x", Integer.toString(px - 1));
                                        addFormField(data, fieldName2 + ".y", Integer.toString(py - 1));
                                    } else {
                                        addFormField(data, "x", Integer.toString(px - 1));
                                        addFormField(data, "y", Integer.toString(py - 1));
                                    }
                                    counter += 2;
                                }
                            }
                            break;
                        case 5: // radio button
                        case 6: // checkbox
                            if (theseInts[10] == 1) {
                                String fieldName2 = itemsStrings[theseInts[7]];
                                String value = itemsStrings[theseInts[8]];
                                if (fieldName2.length() > 0) {
                                    addFormField(data, fieldName2, value);
                                    counter++;
                                }
                            }
                            break;
                        case 7: // text field
                        {
                            String fieldName2 = itemsStrings[theseInts[7]];
                            String value = itemsStrings[theseInts[9]];
                            if (fieldName2.length() > 0) {
                                addFormField(data, fieldName2, value);
                                counter++;
                            }
                        }
                        break;
                        case 8: // select multiple
                        {
                            String fieldName2 = itemsStrings[theseInts[7]];
                            if (fieldName2.length() > 0) {
                                String values = itemsStrings[theseInts[9]];
                                for (int m = 0; m < values.length(); m++) {
                                    if (values.charAt(m) == '1') {
                                        addFormField(data, fieldName2, itemsStrings[theseInts[10] + m * 2 + 1]);
                                        counter++;
                                    }
                                }
                            }
                        }
                        break;
                        case 9: { // upload image data into file
                            int m = theseInts[8] - 1;
                            if (m >= 0) {
                                try {
                                    String fieldName2 = itemsStrings[theseInts[7]];
                                    byte[] imgData = (byte[]) ((Object[]) els[21])[m];
                                    addFormFile(data, fieldName2, System.currentTimeMillis() + ".jpg", imgData);
                                    counter++;
                                } catch (Throwable tt) {
                                    ;
                                }
                            }
                        }
                        break;
                        case 10: // hidden
                        {
                            String fieldName2 = itemsStrings[theseInts[7]];
                            if (fieldName2.length() > 0) {
                                addFormField(data, fieldName2, itemsStrings[theseInts[8]]);
                                counter++;
                            }
                        }
                        break;
                        default:
                            break;
                        }
                    }
                }
                postData = data.toByteArray();
                try {
                    data.close();
                } catch (Throwable tt) {
                    ;
                }
                // the first two bytes hold the number of fields
                postData[0] = (byte) (counter >> 8);

                postData[1] = (byte) counter;

                url = itemsStrings[itemData[6]];
            } catch (Throwable tt) {
                ;
            }
            break;

        case 5: // radio button: uncheck the others of the same group
            for (int j2 = 0; j2 < itemsInts.length; j2++) {
                if (itemsInts[j2][5] == 5 && itemsInts[j2][6] == itemData[6] &&
                        itemsInts[j2][7] == itemData[7]) {
                    itemsInts[j2][10] = 0;
                }
            }
            itemData[10] = 1;
            break;

        case 6: // checkbox
            itemData[10] = 1 - itemData[10]; // toggle state
            break;

        case 7: { // text field
            int edit = 0;
            if (itemData[10] >> 8 > 0) { // numeric data
                edit = 4;
            }
            String newValue = promptText(itemsStrings[itemData[9]], edit);
            if (newValue != null) {
                itemsStrings[itemData[9]] = newValue;
            }
            break;
        }

        case 8: { // select list
            globals[42] = 1;
            redraw(1);
            p[35] = 0;
            p[36] = itemData[12];
            b2[8] = itemsStrings[itemData[9]];
            String[] multSelectData = new String[b2[8].length()];
            int itemPos = itemData[10];
            for (int ii = 0; ii < multSelectData.length; ii++) {
                multSelectData[ii] = itemsStrings[itemPos + ii * 2];
            }
            els[17] = multSelectData; // option strings for selectItem

            // start at the first selected option
            for (int ii = 0; ii < b2[8].length(); ii++) {
                if (b2[8].charAt(ii) == '1') {
                    p[35] = ii;
                    break;
                }
            }
            // here we compute best x,y, w,h for popup window
            int h = p[30]; // height of an entry line
            if (p[8] == 3) {
                int[] rects = (int[]) ((Vector) els[16]).elementAt(
                        p[63]);
                p[37] = rects[2] + 2;
                p[38] = rects[3] + 2 - p[61];
                p[39] = rects[4] - 4;
                p[40] = rects[5] - 4;
            } else {
                // p[47] and p[48] are the scroll offsets
                p[37] = itemData[1] + 2 - p[47];
                p[38] = itemData[2] + 2 - p[48];
                p[39] = itemData[3] - 4;
                p[40] = itemData[4] - 4;
            }
            p[42] = itemData[11]; // 0 selects a single option, otherwise options are toggled
            if (p[40] < h * 4) { // too small: open the list above or below the item
                if (p[38] >= globals[1] / 2) { // lower half of the screen
                    p[41] = (p[38] - 4) / (h + 4);
                    if (p[41] > multSelectData.length) {
                        p[41] = multSelectData.length;
                    }
                    p[40] = p[41] * (h + 1) + 4;
                    p[38] -= (p[40] - 1);
                } else { // upper half of the screen
                    p[41] = (globals[1] - p[38] - p[40] - 4) / (h + 1);
                    if (p[41] > multSelectData.length) {
                        p[41] = multSelectData.length;
                    }
                    p[38] += (p[40] + 1);
                    p[40] = p[41] * (h + 1) + 4;
                }
            } else {
                p[37] = itemData[1] + 2 - p[47];
                p[38] = itemData[2] + 2 - p[48];
                p[39] = itemData[3] - 4;
                p[40] = itemData[4] - 4;
            }
            els[18] = null; // no command popup
            int ret = selectItem(els, null);
            if (ret >= 0) {
                if (p[42] == 0) {
                    String s = "";
                    for (int ii = 0; ii < multSelectData.length; ii++) {
                        char ch = '0';
                        if (ii == p[35])
                            {
                                ch = '1';
                            }
                        s = s + ch;
                    }
                    b2[8] = s;
                }

                // and here we save selected value for later re-display
                itemsStrings[itemData[9]] = b2[8];
                itemData[12] = p[36]; // also save picklist position
            }
            b2[8] = null;
            globals[42] = 0;
            break;
        }

        default:
            break;
        }

        if (url != null) {
            boolean handled = false;
            String h2 = url.toLowerCase();

            // handle prefixes and specials
            if (h2.startsWith(strings[62])) {
                h2 = h2.substring(11);
                if (h2.startsWith(strings[63]) || h2.startsWith(strings[64])) {
                    navigate(-1, els);
                    handled = true;
                } else if (h2.startsWith(strings[66])) {
                    navigate(-2, els);
                    handled = true;
                } else if (h2.startsWith(strings[67]) || h2.startsWith(strings[68])) {
                    navigate(1, els);
                    handled = true;
                } else if (h2.startsWith(strings[69]) || h2.startsWith(strings[70])) {
                    openPage(b2[1], null, 3, els);
                    handled = true;
                } else if (h2.startsWith(strings[71])) {
                    // take the quoted first argument of a Javascript call
                    int ob = h2.indexOf('(');
                    int oc = h2.indexOf(')', ob);
                    if (ob >= 0 && oc > ob) {
                        h2 = h2.substring(ob + 1, oc);
                        int osb = h2.indexOf('"');
                        int osc = h2.indexOf('"', osb + 1);
                        if (osb >= 0 && osc >= 0) {
                            h2 = h2.substring(osb + 1, osc);
                        }
                        osb = h2.indexOf('\'');
                        osc = h2.indexOf('\'', osb + 1);
                        if (osb >= 0 && osc >= 0) {
                            h2 = h2.substring(osb + 1, osc);
                        }
                        runMenu(h2, -1);
                    }
                    return -1;
                } else if (h2.startsWith(strings[73]) || h2.startsWith(strings[74])) {
                    // on the first page of the history, leave the page
                    if (p[70] == 0) {
                        return 4;
                    }
                    navigate(-1, els);
                    return -1;

                } else if (h2.startsWith(strings[74])) {
                    return -1;
                } else {
                    runMenu(strings[72], -1);
                    return -1;
                }
            }
            if (handled) {
                return -1;
            }

            // links ending in \u0003 are handed to the platform
            if (url.endsWith("\u0003")) {
                try {
                    flushState();
                    String url1 = resolveUrl(b2[2], url.substring(0, url.length() - 1));
                    ((MIDlet) midlet).platformRequest(url1);
                } catch (Throwable t) {
                    ;
                }
                return -1;
            }
            if (url.startsWith(strings[82])) {
                // add a bookmark with the title and url given in the link
                String url2 = url.substring(11);
                b2[14] = "";
                b2[15] = "";
                if (url2.indexOf(strings[83]) > 0) {
                    int start = url2.indexOf(strings[83]) + 6;
                    int end = url2.indexOf('&', start);
                    if (end < 0) {
                        end = url2.length();
                    }
                    b2[14] = urlDecode(url2.substring(start, end));
                }
                if (url2.indexOf(strings[84]) > 0) {
                    int start = url2.indexOf(strings[84]) + 4;
                    int end = url2.indexOf('&', start);
                    if (end < 0) {
                        end = url2.length();
                    }
                    b2[15] = urlDecode(url2.substring(start, end));
                }
                addBookmark(els);
                return -1;
            }

            // if it's a link NOT postData, check if it's link to this same URL with hash
            if ((h2.indexOf('#') >= 0)
                    && (postData == null || postData.length < 2)) {
                int hash = h2.indexOf('#');
                String base = resolveUrl(b2[1], h2.substring(0, hash));
                String baseThis = b2[1];
                if (hash == 0 || baseThis.toLowerCase().equals(base)) {
                    h2 = h2.substring(hash);
                    // push the current page onto the history
                    int og = p[70];
                    if (p[70] >= 0) {
                        buildOptionLabels(els);
                    }
                    p[70]++;
                    if (p[70] >= 10) {
                        // history is full: drop the oldest entry
                        deleteCachedPage(itemsNames[0]);
                        System.arraycopy(itemsNames, 1, itemsNames, 0, 9);
                        System.arraycopy(historyBytes, 1, historyBytes, 0, 9);
                        System.arraycopy(historyBlocks, 1, historyBlocks, 0, 9);
                        System.arraycopy(itemsSizesData, 1, itemsSizesData, 0, 9);
                        System.arraycopy(itemsSizes, 1, itemsSizes, 0, 9);
                        p[70]--;
                    }
                    itemsNames[p[70]] = itemsNames[og];
                    historyBytes[p[70]] = historyBytes[og];
                    historyBlocks[p[70]] = historyBlocks[og];
                    scrollToItem(h2.substring(1), els);
                    return -1;
                }
            }
            // for image maps, append the click position to the url
            int typ = itemData[5];
            if (typ == 1 || typ == 14) {
                int z = url.indexOf(0);
                if (z > 0) {
                    String u1 = url.substring(0, z);
                    String u2 = url.substring(z);
                    if (px > 0) {
                        u1 += "?" + (px - 1) + "," + (py - 1);
                    }
                    url = u1 + u2;
                } else if (px > 0) {
                    url += "?" + (px - 1) + "," + (py - 1);
                }
            }

            b2[4] = name;
            els[9] = postData;
            if (b2[2].startsWith("local:")) {
                // it's a cached item - leave URL and name empty
                b2[4] = "";
                b2[2] = "";
            }

            // open selected page/image
            openPage(b2[2], url, 1, els);
        }
        return -1;
    } catch (Throwable tt) {
        return -1;
    }
}

void addBookmark(Object[] els) {
    int[] p = (int[]) els[1];
    String[] b2 = (String[]) els[2];
    Font k2 = (Font) els[4];

    // prompt for the bookmark's title and url, then add it to the bookmark list
    if (bookmarkTypes == null) {
        loadBookmarks();
    }
    // at most 10 bookmarks
    int count = 0;
    for (int y = 0; y < bookmarkSizes.length; y++) {
        if (bookmarkSizes[y] > 0 && bookmarkTitles[y].length() > 0) {
            count++;
        }
    }
    if (count >= 10) {
        // alert them that bookmark list is full
        runMenu(strings[78], 0);
        return;

    }

    p[92] = 0;
    flushState();
    p[9] = p[8];
    p[8] = 25;
    setSoftLabels(strings[18], strings[16]);
    while (true) {
        redraw(1);
        sleep(50);
        int keyc = pollKey();
        if (keyc == globals[109]) {
            p[92] = 0;
        }
        if (keyc == globals[110]) {
            p[92] = 1;
        }
        if (keyc == 65534) {
            p[92] = 1;
            keyc = 8;
        }
        if (keyc == 8) {
            if (p[92] == 0) {
                String s = promptText(b2[14], 0);
                if (s != null && s.length() > 0) {
                    b2[14] = s;
                }
            } else {
                if (b2[14].length() > 0 && b2[15].length() > 0) {
                    try {
                        b2[15] = normalizeUrl(b2[15]);
                        int[] pos2 = bookmarkPositions;
                        int[] estLen2 = bookmarkTypes;
                        int[] realLen2 = bookmarkSizes;
                        String[] title2 = bookmarkTitles;
                        long[] time2 = bookmarkTimes;
                        String[] url2 = bookmarkUrls;
                        bookmarkPositions = new int[pos2.length + 1];
                        bookmarkTypes = new int[estLen2.length + 1];
                        bookmarkSizes = new int[realLen2.length + 1];
                        bookmarkTitles = new String[estLen2.length + 1];
                        bookmarkTimes = new long[estLen2.length + 1];
                        bookmarkUrls = new String[url2.length + 1];
                        System.arraycopy(pos2, 0, bookmarkPositions, 0, pos2.length);
                        System.arraycopy(estLen2, 0, bookmarkTypes, 0, estLen2.length);
                        System.arraycopy(realLen2, 0, bookmarkSizes, 0, realLen2.length);
                        System.arraycopy(title2, 0, bookmarkTitles, 0, title2.length);
                        System.arraycopy(time2, 0, bookmarkTimes, 0, time2.length);
                        System.arraycopy(url2, 0, bookmarkUrls, 0, url2.length);
                        bookmarkPositions[estLen2.length] = 0;
                        bookmarkTypes[estLen2.length] = 1;
                        bookmarkSizes[realLen2.length] = 2;
                        bookmarkTitles[estLen2.length] = b2[14];
                        bookmarkTimes[estLen2.length] = 0L;
                        bookmarkUrls[url2.length] = b2[15];
                        refreshVms();
                        runMenu(strings[79], -1);
                        break;
                    } catch (Throwable tt) {
                        break;
                    }
                }
            }
        }
        // if ESC pressed
        if (keyc == 0 || keyc == 65535) {
            break;
        }
    }
    p[8] = p[9];
}

// display list of items, return selected one
int selectItem(Object[] els, String name) {
    int[] p = (int[]) els[1];
    String[] b2 = (String[]) els[2];
    Font k2 = (Font) els[4];
    String[] b6 = (String[]) els[17];
    String[] b7 = (String[]) els[18];
    int old = p[8];

    b2[9] = name;
    if (name != null) {
        p[38] += globals[7] + 6;
        p[40] -= globals[7] + 6;
    }
    p[8] = 0;
    int pixelWide = globals[7];
    if (p[42] == 0 || p[42] == 1)
    {
        pixelWide = p[30];
    }
    globals[105] = -1;
    p[41] = p[40] / (pixelWide + 1); // num of visible items
    flushState();
    int NUMLINES = b6.length;
    int SCREENLINES = p[41];
    int rc = -1;
    long t = System.currentTimeMillis();
    while (true) {
        if (!(b7 == null) || (name == strings[374] && p[35] < b6.length - 2))
        {
            setSoftLabels(strings[14], strings[16]);
        } else {
            setSoftLabels(strings[18], strings[16]);
        }

        // keep the selected line visible
        if (p[36] > p[35] - 1) {
            p[36] = p[35] - 1;
        }
        if (p[36] <= p[35] - SCREENLINES + 1) {
            p[36] = p[35] - SCREENLINES + 2;
        }
        if (p[36] > NUMLINES - SCREENLINES) {
            p[36] = (NUMLINES - SCREENLINES);
        }
        if (p[36] < 0) {
            p[36] = 0;
        }
        redraw(1);

        sleep(60 - (int) (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        int keyc = pollKey();
        if (NUMLINES >= 0) {
            if (keyc == globals[109]) {
                p[35] = (p[35] + NUMLINES - 1) % NUMLINES;
                if (p[35] == 0) {
                    flushState();
                }
            }
            if (keyc == globals[110]) {
                p[35] = (p[35] + 1) % NUMLINES;
                if (p[35] == NUMLINES - 1) {
                    flushState();
                }
            }
        }
        if (keyc == 8) {
            if (p[42] > 0)
            {
                // toggle the selected one
                String s = "";
                for (int ii = 0; ii < NUMLINES; ii++) {
                    char ch = b2[8].charAt(ii);
                    if (ii == p[35]) {
                        if (ch == '0') {
                            ch = '1';
                        }
                        else {
                            ch = '0';
                        }
                    }
                    s = s + ch;
                }


                b2[8] = s;
                b7 = null;
            } else {
                rc = p[35];
                break;
            }
        }
        // left softkey: show the command popup if there is one
        if (keyc == 65534) {
            if (name == strings[374]) {
                if (p[35] < b6.length - 2) // plugin entries get a popup of commands
                {
                    int len = 2;
                    if ((plugins[p[35]].flags & 4) > 0) {
                        len++;
                    }
                    b7 = new String[len];
                    System.arraycopy(strings, 384, b7, 0, len);
                } else {
                    b7 = null;
                }
                els[18] = b7;
            }
            if (b7 != null) {
                globals[105] = 0;
                flushState();
                p[44] = 1;
                setSoftLabels("", strings[16]);
                // show popup menu
                while (true) {
                    redraw(1);
                    int popupKey = pollKey();
                    sleep(60 - (int) (System.currentTimeMillis() - t));
                    t = System.currentTimeMillis();
                    if (popupKey == globals[109]) {
                        globals[105] = (globals[105] + b7.length - 1) % b7.length;
                        if (globals[105] == 0) {
                            flushState();
                        }
                    }
                    if (popupKey == globals[110]) {
                        globals[105] = (globals[105] + 1) % b7.length;
                        if (globals[105] == b7.length - 1) {
                            flushState();
                        }
                    }
                    if (popupKey == 8) {
                        break;
                    }
                    // look for ESC or OK: abort
                    if (popupKey == 65535 || popupKey == 0) {
                        globals[105] = -1;
                        break;
                    }
                }
                p[44] = 0;

                // return the selected line if a command was chosen
                if (globals[105] >= 0) {
                    rc = p[35];
                    break;
                }
                continue;
            }
            if (name == strings[317]) {
                rc = -2;
                break;
            }
            rc = p[35];
            break;
        }

        // if ESC pressed -- leave without a value
        if (keyc == 65535 || keyc == 0) {
            break;
        }
    }
    p[8] = old;
    return rc;
}
}
