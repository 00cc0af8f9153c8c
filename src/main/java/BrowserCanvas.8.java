import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    static int mode;
    static boolean paused;

    static ReaderMidlet midlet;

    static int[] settings = new int[155];

    static Display display;

    static long timers[] = new long[10];
    static String[] messages = new String[32];

    static Graphics graphics;

    static int[] colors = { 0x0, 0xffffff, 0xff, 0xd2d2d2, 0xf0f0f0, 0x969696,
        0x787878, 0x0, 0xffffff, 0xff, 0xffffff, 0x969696,
        0xf0f0f0, 0x828282, 0xff, 0xb4, 0xffffff, 0x0,
        0xdcdcdc, 0x0, 0xffffdc, 0x0};

    static String[] strings;
    static Image[] images;

    static int[] codes;
    static String[] names2;

    static String[] names;

    static Font font;

    /**
     * Paints one page and its overlays in fixed order, with later layers drawn over earlier ones.
     * The order is: the body for the current display mode, then the title bar, the corner badge,
     * the search panel, dialog modes, the pop-up or inline list, the status line, the scroll
     * indicators, and last the nested context page. page[1] holds the per-page settings and
     * page[5] the item records. settings[0] and settings[1] are used throughout as the screen
     * width and height.
     */
    void paintScreen(Graphics G, Object[] page, int offSc) {
        int[] setting = (int[])page[1];
        String[] strPage = (String[])page[2];
        Font pageFont = (Font)page[4];
        int[][] items = (int[][])page[5];
        String[] strItems = (String[])page[6];
        boolean dispUserLoc = false;
        // Any exception, including an index or division error, ends painting for the whole frame
        // with no message, so every layer after the failing one is skipped.
        try {
            int dispMode = setting[8];
            // When offSc is positive and a context page exists, the page uses its alternate
            // display mode from setting[9].
            if (offSc > 0 && page[20] != null)
                dispMode = setting[9];

            if (dispMode == 1) {
                G.setFont(pageFont);
                translateTo(G, 0, 0);
                G.setColor(0xffffff);
                G.fillRect(0, 0, settings[0], settings[1]);
                if (setting[75] == 0 && items != null) {
                    paintItems(G, page);
                    // The tooltip for item settings[21] appears only after 1000 ms since timers[4]
                    // and only while settings[42] is 0. Its text comes from item[7] for type 1 and
                    // item[9] for type 4.
                    if (System.currentTimeMillis() - timers[4] >= 1000 && settings[21] >= 0) {
                        int[] item = items[settings[21]];
                        String text = null;
                        if (item[5] == 1)
                            text = strItems[item[7]];
                        else if (item[5] == 4)
                            text = strItems[item[9]];
                        if (text != null && text.length() > 0 && settings[42] == 0) {
                            G.setFont(pageFont);
                            // The tooltip is placed in page coordinates, 20 pixels below the
                            // position held in setting[45] and setting[46].
                            translateTo(G, -setting[47], -setting[48]);
                            int w = pageFont.stringWidth(text) + 6;
                            G.setColor(0xffffdc);
                            G.fillRect(setting[45], setting[46] + 20, w, setting[30] + 6);
                            G.setColor(0);
                            G.drawRect(setting[45], setting[46] + 20, w, setting[30] + 6);
                            drawText(G, text, setting[45] + 3 + 1, setting[46] + 23 + setting[30]);
                        }
                    }
                    // Scroll indicators are drawn only after the item view of mode 1.
                    dispUserLoc = true;
                }
                else {
                    if (settings[136] > 0) {
                        String[] menuItems = (String[])page[10];
                        byte[][] menuItemMasks = (byte[][])page[11];
                        byte[][][] menuTopDescrMasks = (byte[][][])page[12];
                        int[][] menuXY = (int[][])page[13];
                        String[][] strTopDescr3 = (String[][])page[14];
                        translateTo(G, 0, 0);
                        int menuY = settings[1] - setting[30] * 2 - 6;
                        G.setColor(colors[14]);
                        G.fillRect(0, menuY, settings[0], settings[1] - menuY);
                        menuY++;
                        G.setColor(colors[16]);
                        drawText(G, strPage[3], 4, menuY + setting[30] + setting[31]);
                        menuY += settings[7] + 2;
                        drawText(G, menuItems[setting[70]], 4, menuY + setting[30] + setting[31]);
                    }
                }
            }

            if (dispMode == 2) {
                G.setColor(0xffffff);
                translateTo(G, 0, 0);
                G.fillRect(0, 0, settings[0], settings[1]);
                if (items != null) {
                    // A page smaller than the screen is centred. Along an axis where it is larger,
                    // it is shifted by the scroll offset from setting[57] or setting[58] instead.
                    int dispX = (settings[0] - setting[50]) / 2;
                    int dispY = (settings[1] - setting[51]) / 2;
                    int scrX = 0;
                    int scrY = 0;
                    if (setting[50] > settings[0]) {
                        dispX = -setting[57];
                        scrX = setting[57];
                    }
                    if (setting[51] > settings[1]) {
                        dispY = -setting[58];
                        scrY = setting[58];
                    }
                    translateTo(G, dispX, dispY);
                    for (int idx = 0; idx < items.length; idx++) {
                        int[] item = items[idx];
                        // setting[49] is a fixed-point scale in 1/256 units. For example, item[1]
                        // = 100 with scale 128 gives x = 50.
                        int x = item[1] * setting[49] >> 8;
                        int y = item[2] * setting[49] >> 8;
                        int w = item[3] * setting[49] >> 8;
                        int h = item[4] * setting[49] >> 8;
                        // Items entirely outside the visible window are skipped. The window is one
                        // screen wide and tall, starting at the scroll offset.
                        if (x + w >= scrX && y + h >= scrY && x < scrX + settings[0] && y < scrY + settings[1]) {
                            switch (item[5]) {
                                case 1:
                                case 4: // pictures
                                    try {
                                        int srcImg = item[8];
                                        int srcIdx = item[9];
                                        if (item[5] == 4) {
                                            srcImg = item[10];
                                            srcIdx = item[11];
                                        }
                                        // drawFrame receives the unscaled item rectangle, while
                                        // the placeholder below uses the scaled one.
                                        drawFrame(G, srcImg, srcIdx, item[1], item[2], item[3], item[4], page);
                                    } catch (Throwable t) {
                                            // image not available: draw a placeholder
                                            if (w > 2 && h > 2) {
                                                G.setColor(0);
                                                G.drawRect(x, y, w - 1, h - 1);
                                                G.drawLine(x, y, x + w - 1, y + h - 1);
                                            }
                                    }
                                    break;
                                case 13: // box
                                    if (item[setting[6]] == 0) {
                                        G.setColor(item[7]);
                                        G.fillRect(x, y, w, h);
                                    }
                                    int style = item[8];
                                    int color = 0;
                                    if (setting[5] > 0)
                                        color = item[setting[5]];

                                    // Border styles: 1 draws a one-pixel outline just outside the
                                    // box, 2 draws one just inside it, and any larger value draws
                                    // a solid frame style-1 pixels thick.
                                    if (style == 1) {
                                        G.setColor(color);
                                        G.drawRect(x - 1, y - 1, w + 1, h + 1);
                                    }
                                    else if (style == 2) {
                                        if (w > 2 && h > 2) {
                                            G.setColor(color);
                                            G.drawRect(x, y, w - 1, h - 1);
                                        }
                                    }
                                    else if (style > 2) {
                                        // For example, style 4 gives a 3-pixel frame made of four
                                        // filled strips, with the side strips fitted between the
                                        // top and bottom ones.
                                        style--;
                                        G.setColor(color);
                                        G.fillRect(x, y, w, style);
                                        G.fillRect(x, y + h - style, w, style);
                                        G.fillRect(x, y + style, style, h - 2 * style);
                                        G.fillRect(x + w - style, y + style, style, h - 2 * style);
                                    }
                                    // a background
                                    try {
                                        int bcgImg = item[9];
                                        if (bcgImg > 0) {
                                            int ofsX = 0;
                                            int ofsY = 0;
                                            int pieceW = item[11];
                                            int pieceH = item[12];
                                            int idx2 = item[10];
                                            // Tiles the background row by row, clipping the last
                                            // tile in each direction. For example, width 50 with
                                            // 20-pixel pieces draws tiles at 0, 20 and 40, of
                                            // widths 20, 20 and 10.
                                            while(true) {
                                                int offW = pieceW;
                                                int offH = pieceH;
                                                if (offW > item[3] - ofsX)
                                                    offW = item[3] - ofsX;
                                                if (offH > item[4] - ofsY)
                                                    offH = item[4] - ofsY;
                                                drawFrame(G, bcgImg, idx2, item[1] + ofsX, item[2] + ofsY, offW, offH, page);
                                                ofsX += pieceW;
                                                if (ofsX >= item[3]) {
                                                    ofsX = 0;
                                                    ofsY += pieceH;
                                                    if (ofsY < item[4])
                                                        continue;
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Throwable t) {
                                    }
                                    break;
                                case 0: // line
                                    G.setColor(item[8]);
                                    G.drawLine(x, y, x + w, y);
                                    break;
                            }
                        }
                    }
                    translateTo(G, 0, 0);
                    // draw outline
                    G.setColor(0);
                    G.drawRect(dispX, dispY, setting[50] - 1, setting[51] - 1);
                    // draw screen
                    G.setColor(0xff0000);
                    G.drawRect(dispX + setting[55], dispY + setting[56], setting[52] - 1, setting[53] - 1);
                }
            }

            if (dispMode == 3) {
                Vector layItems = (Vector)page[16];
                translateTo(G, 0, 0);
                G.setColor(0xffffff);
                G.fillRect(0, 0, settings[0], settings[1]);
                G.setFont(pageFont);
                // Layout coordinates are page coordinates, so a single translation by the scroll
                // offset setting[61] serves every entry.
                translateTo(G, 0, -setting[61]); // translate once for all items
                boolean isSelected = false;
                for (int idx = 0; idx < layItems.size(); idx++) {
                    int[] layInfo = (int[]) layItems.elementAt(idx);
                    int y = layInfo[3];
                    // The early break assumes layItems is ordered by increasing top y. An unsorted
                    // list would leave later visible entries undrawn.
                    if (y >= setting[61] + settings[1])
                        break;
                    int h = layInfo[5];
                    if (y + h < setting[61])
                        continue;
                    int x = layInfo[2];
                    int w = layInfo[4];
                    switch (layInfo[0]) {
                        case 3: // link
                            drawRaisedBox(x + 2, y + 2, w - 4, h - 4);
                            G.setColor(0);
                            if (setting[63] == idx)
                                G.setColor(0xff0000);
                            drawText(G, strItems[layInfo[7]], x + 5 + 1, y + 5 + setting[30] + setting[31]);
                            break;
                        case 6: // check box
                            x += w - setting[30];
                            y += (h - setting[30]) / 2;
                            G.setColor(0xffffff);
                            G.fillRect(x, y, setting[30], setting[30]);
                            G.setColor(0);
                            if (setting[63] == idx)
                                G.setColor(0xff0000);
                            G.drawRect(x, y, setting[30], setting[30]);
                            int[] info = items[layInfo[1]];
                            if (info[10] == 1) { // checked?
                                int mx = (setting[30] - 12) / 2;
                                G.drawImage(images[1], x + 2 + mx, y + 2 + mx + 1, 20);
                            }
                            break;
                        case 5: // radio button
                            // Radio size is 60% of the line height, clamped to fit inside the
                            // cell. For example, settings[7] = 15 gives 9.
                            int sz = settings[7] * 6 / 10;
                            if (sz >= w - 2)
                                sz = w - 2;
                            if (sz > h - 2)
                                sz = h - 2;
                            x += (w - sz) / 2;
                            y += sz;
                            G.setColor(0xffffff);
                            G.fillArc(x, y, sz, sz, 0, 360);
                            G.setColor(0);
                            if (idx == setting[63])
                                G.setColor(0xff0000);
                            G.drawArc(x, y, sz, sz, 0, 360);
                            if (layInfo[10] > 0) {
                                int br2 = sz * 2 / 3;
                                G.drawArc(x + (sz - br2) / 2 - 2, y + (sz - br2) / 2 - 2, br2, br2, 0, 360);
                            }
                            break;
                        case 0: // text
                            String s = strItems[layInfo[7]];
                            G.setColor(0);
                            if (layInfo[6] > 0)
                                G.setColor(0xff);
                            // with layInfo[6] == 2 the previous highlight state is kept
                            if (setting[63] == idx)
                                isSelected = true;
                            else if (layInfo[6] != 2)
                                isSelected = false;
                            if (isSelected) {
                                G.fillRect(x, y, w, h);
                                G.setColor(0xffffff);
                            }
                            drawText(G, s.substring(layInfo[8], layInfo[9]), x + 1, y + setting[30] + setting[31]);
                            if (layInfo[6] > 0)
                                G.drawLine(x, y + setting[30] + 1, x + w, y + setting[30] + 1);    
                            break;
                        case 1: // image
                        case 4:
                            int itmIdx = layInfo[1];
                            // This overwrites the page scale setting[49] with this image's own
                            // scale, and it stays changed after the loop.
                            setting[49] = layInfo[7];
                            int imgIdx = items[itmIdx][8];
                            int frmIdx = items[itmIdx][9];
                            if (items[itmIdx][5] == 4) {
                                imgIdx = items[itmIdx][10];
                                frmIdx = items[itmIdx][11];
                            }
                            boolean ok = false;
                            try {
                                // Converts back from scaled to unscaled coordinates for drawFrame.
                                // A zero scale throws here, and the catch turns that into the
                                // placeholder.
                                int offX = (x << 8) / setting[49];
                                int offY = (y << 8) / setting[49];
                                int offW = (w << 8) / setting[49];
                                int offH = (h << 8) / setting[49];
                                ok = drawFrame(graphics, imgIdx, frmIdx, offX, offY, offW, offH, page);
                            } catch (Throwable t) {
                            }
                            if (!ok) {
                                G.setColor(0);
                                G.drawRect(x, y, w - 1, h - 1);
                                G.drawLine(x, y, x + w - 1, y + h - 1);
                            }
                            if (idx == setting[63]) {
                                if (w > 4 && h > 4) {
                                    G.setColor(0xff);
                                    G.drawRect(x, y, w - 1, h - 1);
                                    G.drawRect(x + 1, y + 1, w - 3, h - 3);
                                }
                            }
                            break;
                        case 7: // text field
                            int iIdx = layInfo[1];
                            drawTextField(G, x, y, w, h, strItems[items[iIdx][9]], idx == setting[63], layInfo[10], page);
                            break;
                        case 8: // option
                             iIdx = layInfo[1];
                            drawOptionList(G, x, y, w, h, items[iIdx], idx == setting[63], page);
                            break;
                    }
                }
                translateTo(G, 0, 0);
                G.setColor(colors[17]);
                G.fillRect(settings[0] - 3, 0, 3, settings[1]);
                // Scroll thumb geometry treats setting[62] as content length beyond one screen.
                // For example, with height 320, setting[62] 960 and offset 480, the thumb is at
                // 480*320/1280 = 120 and is 320*320/1280 = 80 tall.
                int dispX = setting[61] * settings[1] / (setting[62] + settings[1]); // Y
                int dispY = settings[1] * settings[1] / (setting[62] + settings[1]); // H
                if (dispY < 3)
                    dispY = 3;
                // setting[99] and setting[101] are also written by the scroll-indicator branch
                // below, so whichever runs last in a frame leaves its values there.
                setting[99] = dispX;
                setting[101] = dispY;
                G.setColor(colors[18]);
                G.fillRect(settings[0] - 3, dispX, 3, dispY);
            }

            translateTo(G, 0, 0);
            G.setFont(font);
            // messages[12] is the fallback title, and it is drawn only in a nonzero display mode.
            String title = messages[12];
            if (strPage[0] != null)
                title = strPage[0];
            if (title != null && dispMode > 0) {
                G.setColor(colors[15]);
                G.fillRect(0, settings[1] - settings[7] - 6, settings[0], settings[7] + 6);
                G.setColor(colors[16]);
                drawText(G, title, 4, settings[1] - 5 + settings[8]);
            }
            if (settings[41] > 0) {
                int x = settings[0] - 3 * settings[7] - 1;
                G.setColor(0xffffff);
                G.fillRect(x, 0, settings[7] * 3, settings[7] + 4);
                G.setColor(0);
                G.drawRect(x, 0, settings[7] * 3, settings[7] + 4);
                drawText(G, strings[573], x + 3 + 1, settings[7] + 2);
            }
            if (setting[89] > 0) {
                int dX = 6 * settings[6] + 6;
                drawPanel(0, 0, dX, settings[7] * 2 + 26);
                drawField(font, strPage[13], 3, 3, dX - 6, settings[7] + 6, setting[90] == 0);
                addHitArea(0, 3, 3, dX - 6, settings[7] + 6, 0);
                int dX2 = 6;
                int dY2 = settings[7] + 14;
                drawButton(font, strings[343], dX2, dY2, setting[90] == 1);
                drawButton(font, strings[342], dX2 + settings[6] * 3, dY2, setting[90] == 2);
                addHitArea(1, dX2, dY2, font.stringWidth(strings[343]) + 6, settings[7] + 6, 1);
                addHitArea(2, dX2 + settings[6] * 3, dY2, font.stringWidth(strings[342]) + 6, settings[7] + 6, 2);
            }

            if (dispMode == 10) {
                String[] menuItems = (String[])page[10];
                byte[][] menuItemMasks = (byte[][])page[11];
                byte[][][] menuTopDescrMasks = (byte[][][])page[12];
                int[][] menuXY = (int[][])page[13];
                String[][] strTopDescr4 = (String[][])page[14];
                boolean[] menuEnabled2 = (boolean[])page[15];
                int dispX = settings[6] * 10 + 8;
                int w2 = settings[6] * 2 + 8;
                int dispY = dispX + w2 * 2 + 12;
                int h = (settings[7] + 2) * 9 + 12;
                int x = (settings[0] - dispY) / 2;
                int y = (settings[1] - h) / 2;
                drawPanel(x, y, dispY, h);
                x += 3;
                int wCol1 = x + w2 + 3;
                int wCol2 = wCol1 + dispX + 3;
                y += 3;
                h -= 6;
                drawSunkenBox(wCol1, y, dispX, h);
                drawRightArrow(x, y, w2, h, page);
                drawLeftArrow(wCol2, y, w2, h, page);
                int menuItem0 = 259;
                int itmCount = 9;
                // The menu shows 9 entries from strings[259], or 8 from strings[268] when
                // setting[33] is 1. menuEnabled2 needs at least that many entries.
                if (setting[33] == 1) {
                    menuItem0 = 268;
                    itmCount = 8;
                }
                int idx2 = y + 3;
                for (int idx = 0; idx < itmCount; idx++) {
                    G.setColor(colors[7]);
                    if (!menuEnabled2[idx])
                        G.setColor(colors[13]);
                    if (idx == setting[32]) {
                        G.setColor(colors[9]);
                        G.fillRect(wCol1 + 2, idx2, dispX - 3, settings[7] + 2);
                        G.setColor(colors[8]);
                    }
                    drawText(G, strings[menuItem0 + idx], wCol1 + 3 + 1, idx2 + settings[7] + settings[8]);
                    idx2 += settings[7] + 2;
                }
            }

            if (dispMode == 31) {
                int dispX = settings[6] * 10 + 6 + settings[6] / 2;
                int dispY = (settings[7] + 2) * 12 + 6;
                int x = (settings[0] - dispX) / 2;
                int y = (settings[1] - dispY) / 2;
                int lx = settings[6] * 3;

                int dX = font.stringWidth("NEXT") + 10;

                int x2 = settings[0] - settings[6] - dX * 2;
                x = (settings[0] - x2) / 2;
                drawPanel(x - dX, y - 3, x2 + dX * 2, dispY + 6);
                drawSunkenBox(x, y, x2, dispY);
                drawRightArrow(x - dX + 3, y, dX - 6, dispY, page);
                drawLeftArrow(x + x2 + 3, y, dX - 6, dispY, page);
                addHitArea(12, x - dX + 3, y, dX - 6, dispY, 12);
                addHitArea(13, x + x2 + 3, y, dX - 6, dispY, 13);
                y += 3;
                x += 3;
                x2 -= 6;
                dispY -= 6;
                int c = y;
                int h2 = dispY;
                int y2 = y;
                // Shows at most 12 rows starting at settings[39]. settings[40] selects a block of
                // 12 code entries, and the hit-area id is the row counter itself.
                for (int idx0 = settings[39]; idx0 < codes.length / 2 && idx0 < settings[39] + 12; idx0++) {
                    addHitArea(idx0, x, y2, x2, settings[7] + 2, idx0);
                    G.setColor(colors[7]);
                    if (idx0 == settings[38]) {
                        G.setColor(colors[9]);
                        G.fillRect(x - 1, y2, x2 + 3, settings[7] + 2);
                        G.setColor(colors[8]);
                    }
                    int idx = idx0 + settings[40] * 12;
                    // The short names in strings[316] are packed: the first 12 are 2 characters
                    // each and the rest are 3. For example, idx 5 starts at 10, and idx 13 starts
                    // at 24 + 3 = 27 with length 3.
                    int p = idx * 2; // start position
                    int l = 2; // length
                    if (idx >= 12) {
                        p = 12 * 2 + (idx - 12) * 3;
                        l = 3;
                    }
                    String s = strings[316].substring(p, p + l);
                    for (int idx1 = 282; idx1 <= 315; idx1++) {
                        // Codes of 98 and above take their label from names2, up to the first
                        // newline or the whole string if there is none.
                        if (codes[idx] >= 98) {
                            String notes = names2[idx];
                            int n = notes.indexOf('\n');
                            if (n < 0) // no notes
                                n = notes.length();
                            s += notes.substring(0, n);
                            break;
                        }
                        // Each of strings[282..315] must begin with a two-digit code. The label
                        // runs from character 2 to the first newline, and a missing newline throws
                        // here and ends the frame.
                        int r = Integer.parseInt(strings[idx1].substring(0, 2));
                        if (r != codes[idx])
                            continue;
                        int n = strings[idx1].indexOf('\n');
                        // Code 30 shows one of two fixed labels depending on setting[34]. Codes 10
                        // and 11 get a left or right arrow appended.
                        if (r == 30) {
                            if (setting[34] > 0)
                                s += strings[574];
                            else
                                s += strings[575];
                        } else {
                            s += strings[idx1].substring(2, n);
                            if (r == 10)
                                s += "\u2190";
                            else if (r == 11)
                                s += "\u2192";
                        }
                        break;
                    }
                    int cut = fitText(font, s, 0, s.length(), x2);
                    drawText(G, s.substring(0, cut), x + 1, y2 + settings[7] + settings[8]);
                    y2 += settings[7] + 2;
                }
            }

            if (dispMode == 21) {
                int dispX = settings[0] * 8 / 10; // w
                // Panel height covers two label lines plus 8 + setting[88] rows: the two fields
                // and the 6 + setting[88] buttons below.
                int dispY = (settings[7] + 2) * 2 + (settings[7] + 10) * (8 + setting[88]) + 6;
                int x = (settings[0] - dispX) / 2;
                int y = (settings[1] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                dispX -= 6;
                G.setColor(colors[0]);
                drawText(G, strings[330], x + 1, y + settings[7] + settings[8]);
                y += settings[7] + 2;
                drawField(font, strPage[11], x, y, dispX, settings[7] + 6, setting[87] == 0);
                addHitArea(0, x, y, dispX, settings[7] + 6, 0);
                y += settings[7] + 10;
                G.setColor(colors[7]);
                drawText(G, strings[331], x + 1, y + settings[7] + settings[8]);
                y += settings[7] + 2;
                drawField(font, strPage[12], x, y, dispX, settings[7] + 6, setting[87] == 1);
                addHitArea(1, x, y, dispX, settings[7] + 6, 1);
                y += settings[7] + 10;
                // Focus index setting[87] is 0 or 1 for the two fields and 2 onward for the
                // buttons. Hit-area ids use the same numbering.
                for (int idx2 = 0; idx2 < 6 + setting[88]; idx2++) {
                    drawButton(font, strings[332 + idx2], x, y, setting[87] == 2 + idx2);
                    addHitArea(2 + idx2, x, y, font.stringWidth(strings[332 + idx2]), settings[7] + 6, 2 + idx2);
                    y += settings[7] + 10;
                }
            }

            if (dispMode == 25) {
                int w = settings[0] - 20;
                int dispX = settings[0];
                int dispY = settings[7] * 8 + 20;
                int x = (settings[0] - dispX) / 2;
                int y = (settings[1] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                dispX -= 6;
                dispY -= 6;
                G.setColor(colors[0]);
                drawText(G, strings[80], x + 1, y + settings[7]);
                y += settings[7] + 4;
                drawSunkenBox(x, y, dispX, settings[7] + 6);
                // setting[92] is 0 when focus is on the first field and 1 when it is on the
                // button.
                if (setting[92] == 0) {
                    G.setColor(colors[9]);
                    G.fillRect(x + 1, y + 1, dispX - 1, settings[7] + 4);
                    G.setColor(colors[8]);
                }
                else
                    G.setColor(colors[7]);
                int len = fitText(font, strPage[14], 0, strPage[14].length(), dispX - 6);
                drawText(G, strPage[14].substring(0, len), x + 3 + 1, y + settings[7] + 2 + settings[8]);
                y += settings[7] * 2;
                G.setColor(colors[0]);
                drawText(G, strings[81], x + 1, y + settings[7] + settings[8]);
                y += settings[7] + 4;
                drawSunkenBox(x, y, dispX, settings[7] + 6);
                int imx = fitText(font, strPage[15], 0, strPage[15].length(), dispX - 6);
                G.setColor(colors[0]);
                drawText(G, strPage[15].substring(0, imx), x + 3 + 1, y + settings[7] + 2 + settings[8]);
                y += settings[7] * 2 + 6;
                drawButton(font, strings[576], x + 3, y, setting[92] == 1);
            }

            if (setting[44] > 0) {
                G.setFont(font);
                String[] elements = (String[])page[17];
                String[] strPage18 = (String[])page[18];
                int dispX = settings[6] * 8 + 6;
                int dispY = strPage18.length * (settings[7] + 2) + 6;
                int x = (settings[0] - dispX) / 2;
                int y = (settings[1] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                for (int i = 0; i < strPage18.length; i++) {
                    G.setColor(colors[0]);
                    if (i == settings[105]) {
                        G.setColor(colors[2]);
                        G.fillRect(x, y, dispX - 6, settings[7] + 1);
                        G.setColor(colors[1]);
                    }
                    String item = strPage18[i];
                    int len = fitText(font, item, 0, item.length(), dispX - 6);
                    drawText(G, item.substring(0, len), x + 1, y + settings[7] + settings[8]);
                    y += settings[7] + 2;
                }
            }
            else if (strPage[8] != null) {
                String[] strPage16 = (String[])page[17];
                String[] atems = (String[])page[18];
                int itemHeightSett = settings[7];
                int itemTextOffset = settings[8];
                Font iFont = font;
                // List modes 0 and 1 use the page font and its height. Other modes keep the shared
                // font and settings[7].
                if (setting[42] == 0 || setting[42] == 1) {
                    itemHeightSett = setting[30];
                    itemTextOffset = settings[8];
                    iFont = pageFont;
                }
                G.setFont(iFont);
                translateTo(G, 0, 0);
                // A negative setting[42] selects the raised style. In that style the selected row
                // is filled blue and a thin built-in scroll bar is drawn.
                if (setting[42] >= -1)
                    drawOutlineBox(setting[37], setting[38], setting[39], setting[40]);
                else
                    drawRaisedBox(setting[37], setting[38], setting[39], setting[40]);
                int x = setting[37];
                int y = setting[38];
                int dispX = setting[39];
                int dispY = setting[40];
                // Draws the window of setting[41] rows starting at setting[36], stopping at the
                // end of the list.
                for (int idx = setting[36]; idx < setting[36] + setting[41] && idx < strPage16.length; idx++) {
                    G.setColor(0);
                    int x3 = 0;
                    if (setting[42] == 2) { // mark box
                        G.setColor(0);
                        G.drawRect(x + 3, y, itemHeightSett - 2, itemHeightSett - 2);
                        // In modes 1 and 2, strPage[8] holds one flag character per entry, and '1'
                        // marks it. It must be at least as long as the highest shown index.
                        if (strPage[8].charAt(idx) == '1')
                            G.drawImage(images[1], x + 5, y + 3, 20);
                        x3 = itemHeightSett;
                    }
                    if (setting[42] == 1) { // mark line
                        if (strPage[8].charAt(idx) == '1') {
                            G.setColor(0xff);
                            G.fillRect(x, y, dispX, itemHeightSett + 1);
                            G.setColor(0xffffff);
                        }
                    }
                    if (idx == setting[35]) { // selected item
                        if (setting[42] >= 0) {
                            G.setColor(0xff0000); // highlight
                        } else {
                            G.setColor(0xff);
                            G.fillRect(x, y, dispX, itemHeightSett + 1);
                            G.setColor(0xffffff);
                        }
                    }
                    String item = strPage16[idx];
                    String s = item.substring(0, fitText(iFont, item, 0, item.length(), dispX - x3 - 3));
                    drawText(G, s, x + x3 + 2 + 1, y + itemHeightSett + itemTextOffset);
                    y += itemHeightSett + 1;
                    // end of line
                }
                // scroll bar
                if (setting[42] >= 0) {
                    // drawScrollBar reads the row height from setting[30], so it is set
                    // temporarily. It is then restored from the page font's height, not from its
                    // previous value.
                    setting[30] = itemHeightSett;
                    drawScrollBar(G, x + dispX - itemHeightSett, setting[38], setting[40], setting[36], setting[41], strPage16.length, page);
                    setting[30] = pageFont.getHeight();
                }
                else {
                    // The bar is drawn only when the list does not fit in its window.
                    if (setting[41] < strPage16.length) {
                        translateTo(G, 0, 0);
                        G.setColor(colors[17]);
                        G.fillRect(setting[37] + setting[39] - 3, setting[38], 3, setting[40]);
                        // For example, 100 entries, 10 shown, height 200 and first row 30 put the
                        // thumb 60 below the top, with height 20 and a minimum of 3.
                        int w = setting[36] * setting[40] / strPage16.length + setting[38];
                        int h = setting[41] * setting[40] / strPage16.length;
                        if (h < 3)
                            h = 3;
                        G.setColor(colors[18]);
                        G.fillRect(setting[37] + setting[39] - 3, w, 3, h);
                    }
                }

            }


            if (messages[22] != null || setting[75] == 1 || setting[76] == 1) {
                String msg = messages[22];
                // Mode 1 puts a fixed prefix before the message. Mode 2 shows the percentage
                // followed by the message. Mode 3 shows only the percentage and drops the message.
                if (settings[126] == 1) {
                    msg = strings[557];
                    if (messages[22] != null)
                        msg += messages[22];
                }
                else if (settings[126] == 2) {
                    String pref;
                    // The prefix is picked by the number of digits in the percentage: under 10,
                    // under 100, or larger.
                    if (settings[127] < 10)
                        pref = strings[561];
                    else if (settings[127] < 100)
                        pref = strings[562];
                    else
                        pref = strings[563];
                    msg = pref + Integer.toString(settings[127]) + "% ";
                    if (messages[22] != null)
                        msg += messages[22];
                }
                else if (settings[126] == 3) {
                    String pref;
                    if (settings[127] < 10)
                        pref = strings[558];
                    else if (settings[127] < 100)
                        pref = strings[559];
                    else
                        pref = strings[560];
                    msg = pref + Integer.toString(settings[127]) + "%";
                }
                G.setColor(colors[14]);
                // This band covers the same rectangle as the title bar, so the status line
                // replaces the title while it is shown.
                G.fillRect(0, settings[1] - settings[7] - 2 - 4, settings[0], settings[7] + 6);
                // Progress bar length is proportional to settings[127]. For example, 40% of a
                // 240-pixel width gives 96.
                int barLen = settings[127] * settings[0] / 100;
                if (barLen > 0) {
                    G.setColor(colors[15]);
                    G.fillRect(0, settings[1] - settings[7] - 2 - 4, barLen, settings[7] + 6);
                }
                G.setColor(colors[16]);
                drawText(G, msg, 4, settings[1] - 1 - 4 + settings[8]);
            }

            if (dispUserLoc) {
                int resX = settings[0] - 4;
                int resY = settings[1] - 4;
                // Horizontal and vertical indicators map the scroll offset and the viewport onto
                // the track. For example, track 236, setting[12] 944 and offset 472 give x 118 and
                // length 59. A zero setting[12] or setting[13] throws and ends the frame.
                int x = setting[47] * resX / setting[12];
                int dispX = resX * resX / setting[12];
                int y = setting[48] * resY / setting[13];
                int dispY = resY * resY / setting[13];
                if (dispY < 2)
                    dispY = 2;
                // Stores the indicator geometry in setting[98..101] for later use outside this
                // method.
                setting[98] = x;
                setting[99] = y;
                setting[100] = dispX;
                setting[101] = dispY;
                int barW = 4;
                G.setColor(colors[17]);
                // setting[106] values 1 to 4 each invert one indicator part. XOR with 0xffffff
                // gives the complementary RGB colour.
                if (setting[106] == 2) // selected
                    G.setColor(colors[17] ^ 0xffffff); // opposite
                G.fillRect(0, settings[1] - barW, settings[0], barW);
                G.setColor(colors[17]);
                if (setting[106] == 4)
                    G.setColor(colors[17] ^ 0xffffff); // opposite
                G.fillRect(settings[0] - barW, 0, barW, settings[1]);
                G.setColor(colors[18]);
                if (setting[106] == 1)
                    G.setColor(colors[18] ^ 0xffffff); // opposite
                G.fillRect(x, settings[1] - barW, dispX, barW);
                G.setColor(colors[18]);
                G.drawRect(x, settings[1] - barW, dispX, barW - 1);
                G.setColor(colors[18]);
                if (setting[106] == 3)
                    G.setColor(colors[18] ^ 0xffffff); // opposite
                G.fillRect(settings[0] - barW, y, barW, dispY);
                G.setColor(colors[18]);
                G.drawRect(settings[0] - barW, y, barW - 1, dispY);
                G.setColor(colors[17]);
                G.fillRect(settings[0] - 3, settings[1] - 3, 3, 3);

                // The pointer is drawn in screen coordinates: its page position minus the scroll
                // offset. The image used depends on whether setting[16] is negative.
                if (settings[42] == 0) { // pointer
                    if (setting[16] >= 0)
                        G.drawImage(images[4], setting[45] - 6 - setting[47], setting[46] - 2 - setting[48], 20);
                    else
                        G.drawImage(images[0], setting[45] - 5 - setting[47], setting[46] - 3 - setting[48], 20);
                }
            }
            // The context page is painted last and over everything else, with mode 2 when offSc is
            // positive and 0 otherwise.
            if (page[20] != null) {
                if (offSc > 0)
                    paintContext(G, (Object[])page[20], 2);
                else
                    paintContext(G, (Object[])page[20], 0);
            }
        } catch (Throwable t) {
        }
    }
}
