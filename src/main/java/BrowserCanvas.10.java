import java.util.Vector;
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

    // --- Global integer table ---
    // (127 - loading progress in percent, 122 - status code of the last page,
    //  53 - current font size index)
    static int[] settings = new int[155];

    // --- Global string table ---
    // (21 - status message of the last page)
    static String[] messages = new String[32];

    static String[] labels;

    // --- Color table ---
    static int[] colors = {0x00000000, 0x00FFFFFF, 0x000000FF, 0x00D2D2D2, 0x00F0F0F0, 0x00969696, 0x00787878,
            0x00000000, 0x00FFFFFF, 0x000000FF, 0x00FFFFFF, 0x00969696, 0x00F0F0F0, 0x00828282, 0x000000FF,
            0x000000B4, 0x00FFFFFF, 0x00000000, 0x00DCDCDC, 0x00000000, 0x00FFFFDC, 0x00000000};

    static Graphics graphics;

    static Font font;

    // --- Per font size index values (stored in page property 31) ---
    static int[] offsets;

    // --- Font sizes, indexed by font size index ---
    static int[] fontSizes;

    static Image[] images;

    static int[] sizes;

    // --- Hash codes compared against resolved link addresses ---
    static int[] hashes;

    static String[] names;

    static Object[] pending = null;

    String[] lines;

    // --- Page structure whose images are loaded by the background task ---
    static Object[] activeEntry;


    // Method for parsing web page data received from network
    // Parameters:
    // data - page data (null to use the cached data of the current history slot)
    // entry - reference pointing to web page structure
    void parsePage(byte[] data, Object[] entry) {
        int[] properties = (int[]) entry[1];
        String[] urls = (String[]) entry[2];
        Font fontObj = (Font) entry[4];
        int[][] layout = (int[][]) entry[5];
        String[] content = (String[]) entry[6];
        String[] urlList = (String[]) entry[10];
        byte[][] pageData = (byte[][]) entry[11];
        byte[][][] images = (byte[][][]) entry[12];
        int[][] positions = (int[][]) entry[13];
        String[][] formData = (String[][]) entry[14];
        Image[] imageList = (Image[]) entry[7];
        int[] imageBounds = (int[]) entry[24];
        Vector errLog = (Vector) entry[16];

        try {
            // Page parsing started
            properties[75] = 1;

            if (data == null) data = pageData[properties[70]];

            // Release web page image list
            releaseImages(entry);

            // Clear web page layout
            entry[5] = null;

            // Clear web page text
            entry[6] = null;
            layout = null;

            properties[54] = 1;

            if (errLog != null) {
                errLog.removeAllElements();
                errLog = null;
                entry[16] = null;
            }

            System.gc();

            // Index pointing to current position in binary data
            int index1 = 0;
            int index2 = 0;

            // Progress
            settings[127] = 20;

            // Length of the optional header block
            int status = data[index1++] & 0xFF;
            if (status > 0) {
                index2 = index1 + status;

                int bgColor = data[index1++] & 0xFF;

                if (bgColor != settings[50]) {
                    if (properties[71] == 1) {
                        settings[50] = bgColor;
                        writeRecordBytes(371084, new byte[]{(byte) bgColor});
                    }
                }
                index1 = index2;

                // Status code
                status = data[index1++] & 0xFF;
            }

            // Status message
            int length = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            String title = readStringAt(data, index1, length);
            index1 += length;

            // Error status
            if (status > 0) {
                settings[122] = status;
                messages[21] = title;
                throw new Exception();
            } else if ((status == 0) && (title.length() > 0)) {
                settings[122] = 1;
                messages[21] = title;
            }

            // Page URL
            length = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            urls[1] = readStringAt(data, index1, length);
            index1 += length;

            // Original page URL
            length = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            urls[2] = readStringAt(data, index1, length);
            index1 += length;

            // Page title
            length = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            urls[3] = readStringAt(data, index1, length);
            index1 += length;

            boolean localPage = urls[1].startsWith("local");

            if ((urls[6] != null) && (urls[1].equals("local:error"))) {
                urls[1] = urls[6];
                urls[2] = urls[6];
            }

            if (urls[1].length() == 0)
                urls[1] = urls[2];
            if (urls[3].length() == 0) {
                // If no title, generate it from URL
                urls[3] = urls[1];
                if (urls[3].startsWith("http://"))
                    urls[3] = urls[3].substring(7);
            }
            urls[6] = null;

            urls[4] = "";

            // Update page title with loaded one
            entry[0] = urls[3];

            properties[10] = data[index1++] & 0xFF;

            // Page width
            properties[12] = (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);

            // Page height
            properties[13] = (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);

            properties[15] = 0;

            // Number of images
            int imageCount = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            imageList = new Image[imageCount];
            entry[7] = imageList;

            properties[23] = (data[index1++] & 0xFF) << 24 | (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);

            // Number of extra text slots
            int extraTextCount = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);

            // Number of logical elements
            length = (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);

            // Each element takes at least two bytes of the remaining data
            if (length > (data.length - index1) / 2) {
                throw new Exception();
            }

            // Element table
            layout = new int[length][11];

            // Set when a form field element carries 15 fields
            boolean multiForm = false;

            // Logical elements
            for (int i = 0; i < length; i++) {
                // Number of fields in element
                int n = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
                if (n > 11) {
                    layout[i] = new int[n];
                }
                for (int m = 1; m < n; m++) {
                    if ((m != 2) && (m != 4))
                        layout[i][m] = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
                    else
                        // Fields 2 and 4 take three bytes
                        layout[i][m] = (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
                }

                // Form field elements get one extra slot
                if (layout[i][5] == 13) {
                    int[] tmp = layout[i];
                    layout[i] = new int[tmp.length + 1];
                    System.arraycopy(tmp, 0, layout[i], 0, tmp.length);
                }
                if ((i % 100 == 0) && (length > 0)) {
                    settings[127] = 20 + (30 * i) / length;
                }
                if ((layout[i][5] == 0x0D) && (n == 15)) {
                    multiForm = true;
                }
            }
            if (multiForm) {
                properties[5] = 0xD;
                properties[6] = 0xE;
                properties[7] = 0xF;
            } else {
                properties[5] = -1;
                properties[6] = 0xD;
                properties[7] = 0xE;
            }

            entry[5] = layout;

            entry[21] = new Object[30];

            // Web page text fragments
            settings[127] = 50;
            int textCount = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            String[] text = new String[textCount + extraTextCount + 50];
            for (int i = 0; i < textCount; i++) {
                int temp = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
                text[i] = readStringAt(data, index1, temp);
                index1 += temp;
                if (i % 100 == 0) {
                    settings[127] = 50 + (30 * i) / textCount;
                }
            } // for
            entry[6] = text;

            // Table of 24-bit values referenced by elements
            settings[127] = 80;
            length = (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            int[] offsetList = new int[length];
            for (int i = 0; i < length; i++) {
                offsetList[i] = (data[index1++] & 0xFF) << 16 | (data[index1++] & 0xFF) << 8 | (data[index1++] & 0xFF);
            } // for

            System.gc();

            // Next available string index
            properties[28] = textCount + extraTextCount;
            int nextText = properties[28];
            // Next string index for radio button and checkbox texts
            int altText = textCount;

            int minX = properties[12] + 10;
            int minY = properties[13] + 10;

            char[] phone = new char[30];

            // Page layout setup
            for (int i = 0; i < layout.length; i++) {
                int[] item = layout[i];
                // Field of the element holding a reference into offsetList
                int colorField = 0;

                int tagType = item[5];

                switch (tagType) {
                    case 0:
                        // Text fragment
                        colorField = 8;
                        break;
                    case 0x0D:
                        // Form field
                        colorField = 7;
                        properties[14] = i;
                        if (properties[5] > 0) {
                            if (item[properties[5]] > 0) {
                                item[properties[5]] = offsetList[item[properties[5]] - 1];
                            } else {
                                item[properties[5]] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Minimum X and Y of the content
                if ((tagType >= 0) && (tagType <= 0x8)) {
                    if (item[1] < minX)
                        minX = item[1];
                    if (item[2] < minY)
                        minY = item[2];
                }

                if (tagType == 0) {
                    // Text fragment

                    if ((item[6] == 0) && (nextText < text.length)) {
                        String phoneText = text[item[7]];

                        // Check for URL
                        if ((phoneText.indexOf("ttp://") < 0) && (phoneText.indexOf("TTP://") < 0)) {
                            // Check for a phone number of 10 or 11 digits starting with zero
                            int k = 0;
                            boolean phoneSearch = false;
                            int phoneFlag = 0;
                            while ((k < phoneText.length()) && (phoneFlag < 20)) {
                                if (phoneSearch) {
                                    char digitChar = phoneText.charAt(k);
                                    if ((digitChar >= '0') && (digitChar <= '9')) {
                                        phone[phoneFlag++] = digitChar;
                                    } else if ((digitChar >= 0xFF10) && (digitChar <= 0xFF19)) {
                                        phone[phoneFlag++] = (char) ('0' + (digitChar - 0xFF10));
                                    } else if ((digitChar == '(') || (digitChar == ')') || (digitChar == '-') ||
                                            (digitChar == 0xFF0D) ||
                                            (digitChar == 0xFF08) || (digitChar == 0xFF09) ||
                                            (digitChar == 0x2212) || (digitChar == 0x3000) ||
                                            (digitChar == ' ') || (digitChar == '0')) {
                                        // Separators allowed inside a number
                                    } else {
                                        phoneSearch = false;
                                        if ((phoneFlag == 10) || (phoneFlag == 11)) {
                                            break;
                                        } else {
                                            phoneFlag = 0;
                                        }
                                    } // if
                                    k++;
                                } else {
                                    int found = phoneText.indexOf('0', k);
                                    if (found < 0) {
                                        found = phoneText.indexOf(0xFF10, k);
                                        if (found < 0)
                                            break;
                                    }
                                    k = found;
                                    phoneSearch = true;
                                    phoneFlag = 0;
                                } // if
                            } // while

                            if ((phoneFlag == 10) || (phoneFlag == 11)) {
                                // Phone number found
                                text[nextText] = new String(phone, 0, phoneFlag);
                                item[6] = nextText;
                                nextText++;
                            }
                        } else {
                            if (phoneText.indexOf("ttp://") >= 0) {
                                phoneText = phoneText.substring(phoneText.indexOf("ttp://"));
                            } else if (phoneText.indexOf("TTP://") >= 0) {
                                phoneText = phoneText.substring(phoneText.indexOf("TTP://"));
                            }

                            // URL found
                            phoneText = 'h' + phoneText;

                            // Join following plain text fragments into the URL
                            int linkStart = i;
                            int linkEnd = i;
                            linkEnd++;
                            while ((linkEnd < layout.length) && (layout[linkEnd][5] == 0) && (layout[linkEnd][6] <= 0)) {
                                phoneText += text[layout[linkEnd][7]];
                                linkEnd++;
                            } // while
                            // Cut the URL at the first character that cannot belong to it
                            StringBuffer sb = new StringBuffer();
                            for (int r = 0; r < phoneText.length(); r++) {
                                char ch = phoneText.charAt(r);
                                if (((!isPrintable(ch)) || (ch == ' ')) && (ch != '.')) {
                                    break;
                                }
                                sb.append(ch);
                            } // for

                            phoneText = sb.toString();

                            if (phoneText.length() > 7) {
                                text[nextText] = phoneText;
                                for (int r = linkStart; r < linkEnd; r++) {
                                    layout[r][6] = nextText;
                                }
                                nextText++;
                            }
                        } // if
                    }
                } else if ((tagType >= 5) && (tagType <= 9) && (item[6] == 0)) {
                    item[6] = 1;
                }

                if (colorField > 0) {
                    if (item[colorField] > 0) {
                        item[colorField] = offsetList[item[colorField] - 1];
                        if (tagType == 0xD) {
                            item[properties[6]] = 0;
                        }
                    } else {
                        if (tagType == 0xD) {
                            item[properties[6]] = 1;
                        } else {
                            item[colorField] = -1;
                        }
                    }
                } else if ((tagType == 7) || (tagType == 8)) {
                    // Copy the text of a radio button or checkbox into its own slot
                    text[altText] = text[item[8]];
                    item[9] = altText;
                    altText++;
                }

                if ((i % 100 == 0) && (layout.length > 0)) {
                    settings[127] = 80 + (20 * i) / layout.length;
                }

                // Links whose resolved address hash is listed get another color
                if ((settings[56] == 0) && (item[5] == 0) && (item[6] > 0)) {
                    try {
                        String str = text[item[6]];
                        int hashCode = resolveUrl(urls[2], str).hashCode();
                        boolean listed = false;
                        for (int h = 0; h < hashes.length; h++) {
                            if (hashCode == hashes[h]) {
                                listed = true;
                                break;
                            }
                        }
                        if (listed) {
                            if (item[9] > 0) {
                                item[8] = offsetList[item[9] - 1];
                            } else {
                                // Default to purple color
                                item[8] = 0x800080;
                            }
                        }
                    } catch (Throwable e) {
                    } // try
                }
            } // for

            if (minX >= properties[12]) {
                minX = 0;
            }
            if (minY >= properties[13]) {
                minY = 0;
            }
            properties[47] = minX;
            properties[48] = minY;

            properties[45] = properties[47] + settings[0] / 2;
            properties[46] = properties[48] + settings[1] / 2;

            clampCursor(0, 0, entry);
            properties[61] = 0;

            // History keeps not more than 10 pages
            if (properties[71] == 1) {
                properties[70]++;

                if (properties[70] >= 10) {
                    // Arrays are full, eliminate 1st element
                    logMessage(urlList[0]);
                    System.arraycopy(urlList, 1, urlList, 0, 9);
                    System.arraycopy(pageData, 1, pageData, 0, 9);
                    System.arraycopy(images, 1, images, 0, 9);
                    System.arraycopy(positions, 1, positions, 0, 9);
                    System.arraycopy(formData, 1, formData, 0, 9);
                    properties[70]--;
                }

                // Clear the slots from the current one on
                for (int i = properties[70]; i < 10; i++) {
                    urlList[i] = null;
                    pageData[i] = null;
                    images[i] = null;
                    positions[i] = new int[5];
                    formData[i] = null;
                }
            } // if

            // Current font size index
            int fontIndex = settings[53];

            if (properties[71] != 2) {
                // Current page address
                urlList[properties[70]] = urls[1];

                // Current page data
                pageData[properties[70]] = data;

                // Images for current page
                images[properties[70]] = new byte[imageCount][];

                if ((properties[71] == 3) && (positions[properties[70]] != null)) {
                    // Restore the stored cursor position and offsets
                    properties[45] = positions[properties[70]][0];
                    properties[46] = positions[properties[70]][1];
                    properties[47] = positions[properties[70]][2];
                    properties[48] = positions[properties[70]][3];

                    positions[properties[70]][4] = fontIndex;

                    if ((properties[45] == 0) && (properties[46] == 0)) {
                        properties[45] = settings[0] / 2;
                        properties[46] = settings[1] / 2;
                    }
                } else {
                    // Cursor position, as well as X and Y offset
                    positions[properties[70]] = new int[5];
                    positions[properties[70]][0] = settings[0] / 2;
                    positions[properties[70]][1] = settings[1] / 2;
                    positions[properties[70]][2] = 0;
                    positions[properties[70]][3] = 0;

                    // Current font size
                    positions[properties[70]][4] = fontIndex;
                }

                onHide(entry);

                savePages();

                if (!urls[1].startsWith("local:")) {
                    addCacheEntry(urls[3], urls[1]);
                }
            } else {
                applyFormValues(entry);

                fontIndex = positions[properties[70]][4];
            } // if

            if (properties[12] < settings[0] - 4) {
                properties[12] = settings[0] - 4;
            }
            if (properties[13] < settings[1] - 4) {
                properties[13] = settings[1] - 4;
            }

            // Local pages use the first font size
            if (localPage) {
                fontIndex = 0;
            }

            fontObj = fontForSize(fontSizes[fontIndex]);

            properties[29] = fontObj.stringWidth("A") * 2;

            // Page line height
            properties[30] = fontObj.getHeight();

            properties[31] = offsets[settings[53]];

            if (localPage) {
                // Arrange local page elements in rows
                int rowHeight = properties[30] + 2;
                int rowTop = 0;
                for (int i = 0; i < layout.length; i++) {
                    layout[i][2] = rowTop;

                    if (i < 2) {
                        layout[i][4] = rowHeight + 2;
                    } else {
                        layout[i][4] = rowHeight + 6;
                    } // if

                    // Width of type 3 elements from their text length
                    if (layout[i][5] == 3) {
                        String str = text[layout[i][8]];
                        layout[i][3] = 6 + (str.getBytes().length * rowHeight) / 2;
                    } // if

                    rowTop += layout[i][4];
                } // for
            } // if

            // Arrange adjoining text fragments on the same row
            int prevStrokeRange = -1, prevStrokeHeight = 0, prevStrokeRow = -1;
            for (int i = 0; i < layout.length; i++) {
                int[] item = layout[i];
                if (item[5] == 0) {
                    if (prevStrokeRow != item[2]) {
                        prevStrokeRange = -1;
                    } // if
                    if (prevStrokeRange == item[1]) {
                        prevStrokeRange = item[1] + item[3];
                        // Update X coordinate depending on text width
                        item[1] = prevStrokeHeight;
                        prevStrokeHeight += fontObj.stringWidth(text[item[7]]);
                    } else {
                        prevStrokeRange = -1;
                    } // if

                    if (prevStrokeRange < 0) {
                        prevStrokeRange = item[1] + item[3];
                        prevStrokeHeight = item[1] + fontObj.stringWidth(text[item[7]]);
                        prevStrokeRow = item[2];
                    } // if
                } else {
                    prevStrokeRange = -1;
                    prevStrokeRow = -1;
                } // if
            } // for

            // Update text element width
            for (int i = 0; i < layout.length; i++) {
                int[] item = layout[i];
                if (item[5] == 0) {
                    item[3] = fontObj.stringWidth(text[item[7]]);
                } // if
            } // for

            // Find for each image the minimum rectangle surrounding
            // the elements that refer to it
            int[] bounds = new int[imageCount * 4];
            try {
                // Initialize rectangle coordinates
                for (int i = 0; i < bounds.length; i += 4) {
                    // Minimum values (X, Y)
                    bounds[i + 0] = 0xFFFFFF;
                    bounds[i + 1] = 0xFFFFFF;
                    // Maximum values (X, Y)
                    bounds[i + 2] = 0;
                    bounds[i + 3] = 0;
                } // for

                for (int i = 0; i < layout.length; i++) {
                    int[] item = layout[i];
                    int type = item[5];
                    if ((type == 1) || (type == 4) || (type == 0xD)) {
                        // First image index (1-based) and image count
                        int first = item[8];
                        int n = item[9];

                        if (type == 4) {
                            first = item[10];
                            n = item[11];
                        } else if (type == 0xD) {
                            first = item[9];
                            n = item[10];
                        } // if

                        if (first > 0) {
                            first--;
                            int x1 = item[1];
                            int y1 = item[2];
                            int x2 = item[1] + item[3];
                            int y2 = item[2] + item[4];
                            for (int r = first; r < first + n; r++) {
                                int r2 = r * 4;
                                if (x1 < bounds[r2 + 0]) {
                                    bounds[r2 + 0] = x1;
                                } // if
                                if (y1 < bounds[r2 + 1]) {
                                    bounds[r2 + 1] = y1;
                                } // if
                                if (x2 > bounds[r2 + 2]) {
                                    bounds[r2 + 2] = x2;
                                } // if
                                if (y2 > bounds[r2 + 3]) {
                                    bounds[r2 + 3] = y2;
                                } // if
                            } // for
                        } // if
                    } // if
                } // for
            } catch (Throwable e) {
            } // try

            entry[24] = bounds;

            entry[10] = urlList;
            entry[11] = pageData;
            entry[12] = images;
            entry[13] = positions;
            entry[14] = formData;

            // Font with which page is displayed
            entry[4] = fontObj;

            properties[22] = 0;
            properties[24] = 0;
            properties[25] = -4;
            properties[26] = 0;

            // Progress
            settings[127] = 100;

            if (urls[5] != null) {
                scrollToItem(urls[5], entry);
            } // if

            if (properties[23] > 0) {
                if (((settings[65] == 1) || (settings[65] == 3)) &&
                        (properties[18] > 0)) {
                    vibrate(200);
                } // if
                if (properties[71] == 2) {
                    if (images[properties[70]] != null) {
                        settings[126] = 3;
                        settings[127] = 0;
                        properties[76] = 1;
                        activeEntry = entry;

                        startTask(3);
                    } else {
                        settings[126] = 3;
                        settings[127] = 0;
                        saveState(entry);
                    } // if
                } else {
                    settings[126] = 3;
                    settings[127] = 0;
                    saveState(entry);
                } // if
            } else {
                if ((settings[65] > 0) && (properties[18] > 0)) {
                    vibrate(200);
                }
                properties[75] = 0;
                properties[76] = 0;
                properties[77] = 0;
                if (pending == entry) {
                    messages[22] = null;
                }
                properties[18] = 0;
                settings[45] = 0;

                addCredit(settings[87]);
            } // if
        } catch (Throwable e) {
            if (settings[124] > 0) {
                settings[124]++;
                settings[125] = settings[124];
            } // if

            String language = "";
            if (settings[60] != 0) {
                language = "_en";
            } // if

            // Show the error page (always the English one)
            data = loadResource("error" + "_en" + ".dat");
            parsePage(data, entry);
        }

        // Current page is parsed
        properties[75] = 0;
    } // parsePage()

    // Returns true if more than 100 KB of memory is free after garbage collection
    boolean hasEnoughMemory() {
        System.gc();

        if (Runtime.getRuntime().freeMemory() > 100 * 1024) {
            return true;
        } else {
            return false;
        } // if
    } // hasEnoughMemory()

    // Method for saving the cursor position and the form values of the
    // current page into its history slot
    // Parameters:
    // entry - reference pointing to web page structure
    void buildOptionLabels(Object[] entry) {
        int[] properties = (int[]) entry[1];
        String[] urls = (String[]) entry[2];
        Font fontObj = (Font) entry[4];
        int[][] layout = (int[][]) entry[5];
        String[] content = (String[]) entry[6];
        String[] urlList = (String[]) entry[10];
        byte[][] pageData = (byte[][]) entry[11];
        byte[][][] images = (byte[][][]) entry[12];
        int[][] positions = (int[][]) entry[13];
        String[][] formData = (String[][]) entry[14];

        // Save cursor position and offsets
        positions[properties[70]][0] = properties[45];
        positions[properties[70]][1] = properties[46];
        positions[properties[70]][2] = properties[47];
        positions[properties[70]][3] = properties[48];

        try {
            // Clear current value list
            formData[properties[70]] = null;

            // Collect values
            Vector f = new Vector();
            for (int i = 0; i < layout.length; i++) {
                int tagType = layout[i][5];
                switch (tagType) {
                    case 5:
                        f.addElement(Integer.toString(layout[i][10]));
                        break;
                    case 6:
                        f.addElement(Integer.toString(layout[i][10]));
                        break;
                    case 7:
                        if (layout[i][10] >> 8 > 0) {
                            f.addElement("");
                        } else {
                            f.addElement(content[layout[i][9]]);
                        }
                        break;
                    case 8:
                        f.addElement(content[layout[i][9]]);
                        break;
                    default:
                        break;
                } // switch
            } // for

            formData[properties[70]] = new String[f.size()];
            for (int i = 0; i < formData[properties[70]].length; i++) {
                formData[properties[70]][i] = (String) f.elementAt(i);
            }
        } catch (Throwable e) {
        } // try
    } // buildOptionLabels()

} // class BrowserCanvas
