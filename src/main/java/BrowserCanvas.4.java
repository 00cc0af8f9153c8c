import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The page canvas. Its static arrays are shared by every open page. Per-page data lives in the
 * Object[] passed to processState, so switching entries swaps only that array.
 */
class BrowserCanvas extends Canvas implements Runnable, CommandListener {
    static Display display;
    static int appState;
    static boolean paused;
    static ReaderMidlet midlet;
    static int[] settings = new int[155];
    static long[] timers = new long[10];
    static String[] messages = new String[32];
    static String[] strings;
    static String[] labels;
    //色
    static int[] colors = {0x0, 0xffffff, 0xff, 0xd2d2d2, 0xf0f0f0, 0x969696, 0x787878, 0x0, 0xffffff, 0xff,
            0xffffff, 0x969696, 0xf0f0f0, 0x828282, 0xff, 0xb4, 0xffffff, 0x0, 0xdcdcdc, 0x0, 0xffffdc, 0x0};
    static Graphics graphics;
    static Font font;
    static int[] offsets;
    static int[] fontSizes;
    static Image[] images;
    static int[] codes;
    static String[] names2;
    static Image background;
    static String[] titles;
    static String[] hints2;
    static int[] hashes;
    static Bookmark[] bookmarks;
    static boolean[] enabled;
    static String[] names;
    static Object[] pending = null;
    static boolean dirty = false;
    static int[] counts2;
    static String[] hints;
    static String[] captions;
    static char[] digits = new char[5];
    static Object[][] entries = new Object[0][];
    static Object[] activeEntry;
    static PluginData[] plugins;
    //> ユーザー入力
    static int lastX;
    static int dragY;
    static int curX;
    static int curY;
    static boolean autoScroll;
    static boolean fullScreen;
    static long lastTapTime = 0L;

    // ページ表示中のメインループ
    int processState(Object[] state) {
        // Runs one open page until it hands control back. The return value says what follows: 1,
        // 2, 3, 4, 5, or a value passed up from a plugin or action. state[1] holds the int
        // registers and state[2] the strings. state[5] and state[6] hold the laid-out items and
        // their string values, and state[10] to state[14] the history slots indexed by refs[70].
        // state[16] is the list view and state[20] a running plugin context. Each items entry
        // holds x, y, width and height in [1] to [4], the type in [5], and in [6] the index of the
        // link value, with 0 meaning no link.
        int[] refs = (int[]) state[1];
        String[] strs = (String[]) state[2];
        Font font = (Font) state[4];
        // A pending request with a negative refs[70] returns 5 before any setup. Inside the loop
        // the same request returns 4 or 1.
        if (refs[91] > 0 && refs[70] < 0) {
            refs[91] = 0;
            return 5;
        }
        resetTiming();
        // A running plugin (40) is left in place. Any other view restarts in the page view.
        if (refs[8] != 40) {
            refs[8] = 1;
        }
        long lastTime = System.currentTimeMillis();
        int startupKey = 0;
        flushState();
        if (strs[10] != null) {
            int[][] items = (int[][]) state[5];
            String[] values = (String[]) state[6];
            String[] histHosts = (String[]) state[10];
            byte[][] histTitles = (byte[][]) state[11];
            byte[][][] histHints = (byte[][][]) state[12];
            int[][] histBodies = (int[][]) state[13];
            String[][] histForms = (String[][]) state[14];
            String url = strs[10];
            int openMode = 1;
            strs[10] = null;
            int needOpen = 1;
            // 履歴を戻った場合: キャッシュがあれば即表示、なければリロード
            if (url.startsWith("MV:")) {
                // The "MV:" prefix is taken off, and the URL is written to history slot refs[70]
                // before onShow.
                url = url.substring(3);
                histHosts[refs[70]] = url;
                onShow(state);
                if (histTitles[refs[70]] != null) {
                    refs[17] = 0;
                    settings[126] = 2;
                    refs[75] = 1;
                    showFrame(1);
                    refs[71] = 2;
                    activeEntry = state;
                    setRenderMode(2);
                    needOpen = 0;
                } else {
                    openMode = 3;
                }
            }
            if (needOpen != 0) {
                openPage(url, null, openMode, state);
            }
        }
        int canMove = 1;
        long firstTapTime = System.currentTimeMillis();
        // refs[17] == 1 asks for the current page to be reloaded once on entry.
        if (refs[17] == 1) {
            refs[17] = 0;
            openPage(currentName(), null, 1, state);
        }

        while (true) {
            int[][] items = (int[][]) state[5];
            String[] values = (String[]) state[6];

            if (settings[133] > 0) {
                return 3;
            }

            if (refs[91] > 0) {
                refs[91] = 0;
                if (refs[70] < 0) {
                    return 4;
                }
                return 1;
            }

            if (settings[88] > 0) {
                runMenu(
                        new StringBuffer().append(settings[85])
                                .append(strings[323])
                                .append(settings[86])
                                .append(strings[324])
                                .append(settings[88])
                                .append(strings[325]).toString(),
                        -1);
                settings[88] = 0;
            }
            if (settings[122] > 0) {
                int dialog = settings[122];
                String msg = messages[21];
                // The request and message are cleared before the dialog is shown, so it appears
                // once. An empty message falls back to strings[390]. Dialog 2 then opens a URL and
                // ends the application.
                settings[122] = 0;
                messages[21] = null;
                if (msg.length() == 0) msg = strings[390];
                runMenu(msg, -1);
                if (dialog == 2) {
                    openUrl("http://www.vendor.example/", false);
                    ((MIDlet) midlet).notifyDestroyed();
                }
            }
            if (refs[11] > 0) {
                refs[11] = 0;
                if (runMenu(strings[391], 0) == 0) {
                    openPage(strs[7], null, 1, state);
                }
            }
            if (messages[12] != null) {
                if (getKeyMask() > 0) startupKey = 1;
                if (settings[13] == 0xfffe || settings[13] == 0xffff) {
                    timers[5] = 0L;
                    startupKey = 1;
                }
                // The 0xfffe and 0xffff cases above set timers[5] to 0. That makes the elapsed
                // time equal the whole clock value, so the startup message is cleared in the same
                // pass. An ordinary key press only arms startupKey, and the message then stays
                // until 2500 ms after timers[5].
                if (System.currentTimeMillis() - timers[5] >= 2500L && startupKey == 1) {
                    timers[5] = 0L;
                    messages[12] = null;
                    startupKey = 0;
                }
            }
            // The status text in strs[0] is cleared 1.5 s after it was set.
            if (timers[6] > 0L && System.currentTimeMillis() - timers[6] >= 1500L) {
                strs[0] = null;
                timers[6] = 0L;
            }
            // 並行処理の終了
            if (refs[20] >= 0 && refs[20] < entries.length && entries[refs[20]][5] != null) {
                // The bounds check comes first so that a stale refs[20] cannot index past entries.
                // The finished entry is passed on through settings[18].
                settings[18] = refs[20];
                refs[20] = -1;
                return 1;
            }

            int step = -1;
            // Any Throwable thrown in one pass is swallowed by the empty catch at the bottom, and
            // the loop starts the next pass. This covers a key label with no colon and an index
            // past an array's end. Whatever the pass had already changed in refs, settings or strs
            // stays changed.
            try {
                if (refs[89] == 0) {
                    switch (refs[8]) {
                        case 1: { // Ready
                            showCommand(state);
                            fullScreen = false;
                            showFrame(1);
                            // Frames are paced to about 60 ms, counting the time already used,
                            // with at least 10 ms of sleep. For example, 45 ms of work gives a 15
                            // ms sleep.
                            int timeoutMs = 60 - (int) (System.currentTimeMillis() - firstTapTime);
                            if (timeoutMs < 10) timeoutMs = 10;
                            sleep(timeoutMs);
                            firstTapTime = System.currentTimeMillis();
                            if (refs[75] > 0) sleep(100);

                            int readyKey = pollKey();
                            if (getKeyMask() > 0) timers[4] = 0L;

                            if (items != null) {
                                int maskA = getKeyMask();
                                int pressedAction = settings[15];
                                settings[15] = -1;
                                // Paging moves one text line less than refs[30] + 2 plus twice
                                // settings[54]. For example, refs[30] = 12 and settings[54] = 3
                                // give 20 pixels.
                                int pageUnit = refs[30] + 2 + settings[54] * 2;
                                if (pressedAction == 48) {
                                    refs[46] -= pageUnit;
                                    clampCursor(0, -pageUnit, state);
                                    flushState();
                                }
                                if (pressedAction == 49) {
                                    refs[46] += pageUnit;
                                    clampCursor(0, pageUnit, state);
                                    flushState();
                                }

                                int handled = 0;
                                if ((maskA & 0x66) > 0) {
                                    if (canMove != 0) {
                                        int prevX = refs[45];
                                        int prevY = refs[46];
                                        int ymove = computeFrameRate();
                                        // Each direction bit comes from the key numbers in
                                        // settings[109] to settings[112], read as bit positions in
                                        // the key mask. All four can apply in the same frame.
                                        if ((maskA & (1 << settings[109])) > 0) refs[46] -= ymove;
                                        if ((maskA & (1 << settings[110])) > 0) refs[46] += ymove;
                                        if ((maskA & (1 << settings[112])) > 0) refs[45] -= ymove;
                                        if ((maskA & (1 << settings[111])) > 0) refs[45] += ymove;
                                        clampCursor(refs[45] - prevX, refs[46] - prevY, state);
                                    }
                                } else if (handled == 0) {
                                    resetTiming();
                                    canMove = 1;
                                }
                                int clickedUI = 1;
                                // settings[153] requests one scroll of two text lines: up when it
                                // is 1, down otherwise. It is reset to -1 after use.
                                if (settings[153] >= 0) {
                                    int prevY = refs[46];
                                    if (settings[153] == 1) {
                                        refs[46] -= settings[7] * 2;
                                    } else {
                                        refs[46] += settings[7] * 2;
                                    }
                                    clampCursor(0, refs[46] - prevY, state);
                                    settings[153] = -1;
                                }

                                if (autoScroll) {
                                    int tx = curX;
                                    int ty = curY;
                                    if (tx < 0) tx = lastX;
                                    if (ty < 0) ty = dragY;

                                    // The 8 pixels at the right edge are the vertical bar and the
                                    // 8 pixels at the bottom are the horizontal bar. The right
                                    // edge is tested first, so the corner belongs to the vertical
                                    // bar.
                                    if (lastX >= settings[0] - 8) {
                                        // 縦スクロールバー
                                        if (ty >= refs[99] && ty < refs[99] + refs[101] || refs[103] >= 0) {
                                            // refs[103] keeps the grab offset inside the thumb for
                                            // the whole drag, so the thumb does not jump to the
                                            // finger. While it is set (>= 0) the drag continues
                                            // even if the finger leaves the thumb.
                                            if (refs[103] < 0) refs[103] = ty - refs[99];
                                            int prevY = refs[48];
                                            // Moves the page in proportion to the thumb top, which
                                            // is the touch point minus the grab offset in
                                            // refs[103]. For example, on a page 2000 high with a
                                            // 300-high screen, a thumb top at 150 gives a vertical
                                            // scroll of 1000.
                                            refs[48] = refs[13] * (ty - refs[103]) / settings[1];
                                            if (refs[48] < 0) refs[48] = 0;
                                            // The highest vertical scroll is the page height minus
                                            // the screen height plus a 3-pixel margin. The same
                                            // limit appears in steps 22, 23 and 25.
                                            if (refs[48] > refs[13] - settings[1] + 3) {
                                                refs[48] = refs[13] - settings[1] + 3;
                                            }
                                            // The cursor moves by the same amount as the scroll,
                                            // so it stays at the same screen position.
                                            refs[46] += refs[48] - prevY;
                                            clampCursor(0, 0, state);
                                            refs[106] = 3;
                                        } else {
                                            // A tap on the track outside the thumb pages by one
                                            // screen once. dragY is then cleared, so further pages
                                            // come only while the touch lasts longer than 400 ms
                                            // after lastTapTime.
                                            if (dragY >= 0 || System.currentTimeMillis() - lastTapTime > 400L) {
                                                if (ty < refs[99]) {
                                                    refs[48] -= settings[1];
                                                    refs[46] -= settings[1];
                                                } else {
                                                    refs[48] += settings[1];
                                                    refs[46] += settings[1];
                                                }
                                                clampCursor(0, 0, state);
                                                dragY = -1;
                                            }
                                            refs[106] = 4;
                                        }
                                    } else if (dragY >= settings[1] - 8) {
                                        // 横スクロールバー
                                        if (tx >= refs[98] && tx < refs[98] + refs[100] || refs[103] >= 0) {
                                            if (refs[103] < 0) refs[103] = tx - refs[98];
                                            int prevX = refs[47];
                                            refs[47] = refs[12] * (tx - refs[103]) / settings[0];
                                            if (refs[47] < 0) refs[47] = 0;
                                            if (refs[47] > refs[12] - settings[0] + 3) {
                                                refs[47] = refs[12] - settings[0] + 3;
                                            }
                                            refs[45] += refs[47] - prevX;
                                            clampCursor(0, 0, state);
                                            refs[106] = 1;
                                        } else {
                                            // This is the horizontal twin of the track paging
                                            // above. lastX is cleared after one page.
                                            if (lastX >= 0 || System.currentTimeMillis() - lastTapTime > 400L) {
                                                if (tx < refs[98]) {
                                                    refs[47] -= settings[0];
                                                    refs[45] -= settings[0];
                                                } else {
                                                    refs[47] += settings[0];
                                                    refs[45] += settings[0];
                                                }
                                                clampCursor(0, 0, state);
                                                lastX = -1;
                                            }
                                            refs[106] = 2;
                                        }
                                    } else {
                                        if (refs[104] >= 0) {
                                            // ドラッグ量だけ表示位置を移動
                                            int px = tx - refs[104];
                                            int py = ty - refs[105];
                                            // A move of 3 pixels or less on an axis is ignored,
                                            // because 3*3 = 9 < 10, so small jitter does not
                                            // scroll. Each axis is tested separately.
                                            if (px * px >= 10) refs[47] -= px;
                                            if (py * py >= 10) refs[48] -= py;
                                            // The cursor is placed under the finger in page
                                            // coordinates, that is, the scroll plus the screen
                                            // point.
                                            refs[45] = refs[47] + tx;
                                            refs[46] = refs[48] + ty;
                                            clampCursor(0, 0, state);
                                        }
                                        // A new drag origin is taken only when the finger is at
                                        // least 8 pixels inside every edge. The edges are kept for
                                        // the scroll bars.
                                        if (curX >= 8 && curX < settings[0] - 8 && curY >= 8 && curY < settings[1] - 8) {
                                            refs[104] = curX;
                                            refs[105] = curY;
                                        }
                                        refs[106] = 0;
                                    }
                                } else {
                                    // 短いタップは決定扱い
                                    if (System.currentTimeMillis() - lastTapTime < 300L
                                            && lastX < settings[0] - 9 && dragY < settings[1] - 9) {
                                        // A tap shorter than 300 ms outside the 9-pixel scroll bar
                                        // strips selects at the tapped point. clickedUI is 0, so
                                        // the nearest-anchor search below is skipped and the tap
                                        // position is used as is.
                                        refs[45] = refs[47] + lastX;
                                        refs[46] = refs[48] + dragY;
                                        clampCursor(0, 0, state);
                                        showFrame(1);
                                        readyKey = 8;
                                        clickedUI = 0;
                                    }
                                    // Releasing the pointer ends any thumb drag and pan origin, so
                                    // the next touch starts fresh.
                                    refs[103] = -1;
                                    refs[102] = 0;
                                    refs[104] = -1;
                                    refs[105] = -1;
                                    refs[106] = 0;
                                }

                                // 長押しでメニュー
                                if (readyKey == 8) {
                                    long holdStart = System.currentTimeMillis();
                                    // This busy-waits without sleeping for at most 400 ms while
                                    // any key bit is held. Holding past 400 ms opens the
                                    // five-entry option list instead of acting as a plain select.
                                    while (getKeyMask() > 0 && System.currentTimeMillis() - holdStart < 400L) {
                                    }
                                    if (System.currentTimeMillis() - holdStart >= 400L) {
                                        labels = new String[5];
                                        System.arraycopy(strings, 633, labels, 0, 5);
                                        // Option 4 opens the focused link in the external handler
                                        // when it is a text link. Otherwise it opens the page URL
                                        // strs[1].
                                        int scrollOption = chooseOption();
                                        if (scrollOption == 0) {
                                            step = 36;
                                        } else if (scrollOption == 1) {
                                            step = 30;
                                        } else if (scrollOption == 2) {
                                            step = 32;
                                        } else if (scrollOption == 3) {
                                            step = 33;
                                        } else if (scrollOption == 4) {
                                            String nextUrl = strs[1];
                                            if (refs[16] > 0 && items[refs[16]][5] == 0) {
                                                String href = values[items[refs[16]][6]];
                                                nextUrl = resolveUrl(strs[2], href);
                                            }
                                            openUrl(nextUrl, false);
                                        }
                                        readyKey = -1;
                                    }
                                }
                                if (readyKey == 8) {
                                    settings[42] = 0;
                                    if (refs[16] >= 0) {
                                        int dialog = processAction(state);
                                        if (dialog >= 0) return dialog;
                                    } else if (clickedUI != 0) {
                                        // 近くのアンカーを探す
                                        int bestIndex = -1;
                                        int bestDist = 1000000;
                                        for (int i = 0; i < items.length; i++) {
                                            int[] entry = items[i];
                                            // Only linked items (entry[6] > 0) with a width that
                                            // are not type 13 can be snapped to. Text (type 0)
                                            // uses the line height settings[7] in place of its own
                                            // height.
                                            if (entry[6] > 0 && entry[3] > 0 && entry[5] != 13) {
                                                int ch = entry[4];
                                                if (entry[5] == 0) {
                                                    ch = settings[7];
                                                }
                                                // Only items that overlap the visible screen are
                                                // candidates.
                                                if (entry[1] + entry[3] >= refs[47]
                                                        && entry[2] + entry[4] >= refs[48]
                                                        && entry[1] < refs[47] + settings[0]
                                                        && entry[2] <= refs[48] + settings[1]) {
                                                    int dx = 0;
                                                    if (refs[45] < entry[1]) {
                                                        dx = entry[1] - refs[45];
                                                    } else if (refs[45] > entry[1] + entry[3]) {
                                                        dx = refs[45] - (entry[1] + entry[3]);
                                                    }
                                                    int dy = 0;
                                                    if (refs[46] < entry[2]) {
                                                        dy = entry[2] - refs[46];
                                                    } else if (refs[46] > entry[2] + ch) {
                                                        dy = refs[46] - (entry[2] + ch);
                                                    }
                                                    int dist = dx * dx + dy * dy;
                                                    // The distance is the squared gap from the cursor to
                                                    // the item's rectangle, and it is 0 inside the
                                                    // rectangle. Only items within 50 pixels are taken,
                                                    // since 50*50 = 2500.
                                                    if (dist < bestDist && dist < 2500) {
                                                        bestDist = dist;
                                                        bestIndex = i;
                                                    }
                                                }
                                            }
                                        }

                                        if (bestIndex >= 0) {
                                            int[] entry = items[bestIndex];
                                            if (refs[45] < entry[1]) {
                                                // The cursor is pulled a quarter character width or
                                                // half a line height inside the chosen item, not
                                                // onto its edge. The bottom test uses entry[4] even
                                                // for text.
                                                refs[45] = entry[1] + settings[6] / 4;
                                            } else if (refs[45] >= entry[1] + entry[3]) {
                                                refs[45] = entry[1] + entry[3] - settings[6] / 4;
                                            }
                                            if (refs[46] < entry[2]) {
                                                refs[46] = entry[2] + settings[7] / 2;
                                            } else if (refs[46] >= entry[2] + entry[4]) {
                                                refs[46] = entry[2] + entry[4] - settings[7] / 2;
                                            }
                                        }

                                        // カーソル下のテキスト
                                        int hitIndex = -1;
                                        for (int i = 0; i < items.length; i++) {
                                            int[] entry = items[i];
                                            if (refs[45] >= entry[1] && refs[46] >= entry[2]
                                                    && refs[45] < entry[1] + entry[3]
                                                    && refs[46] < entry[2] + entry[4] && entry[5] == 0) {
                                                hitIndex = i;
                                                break;
                                            }
                                        }
                                        if (hitIndex >= 0) {
                                            int lineIndex = hitIndex;
                                            int rectX2 = items[hitIndex][1] + items[hitIndex][3];
                                            int scrollX = items[hitIndex][1];
                                            // 行頭まで拡張
                                            for (int ii = hitIndex - 1; ii >= 0; ii--) {
                                                int[] subItem = items[ii];
                                                if (subItem[5] != 0 || subItem[1] + subItem[3] != scrollX) {
                                                    break;
                                                }
                                                scrollX = subItem[1];
                                            }
                                            if (items[lineIndex][6] > 0) {
                                                if (lineIndex == hitIndex) {
                                                    scrollX -= 6;
                                                    if (scrollX < 0) scrollX = 0;
                                                    if (scrollX < refs[47]) {
                                                        // Scrolls left toward the line start by at most half
                                                        // the space between the cursor and the right edge,
                                                        // so the cursor stays on screen. The 6-pixel margin
                                                        // is taken off first, with a floor of 0.
                                                        int halfW = (refs[47] + settings[0] - refs[45]) / 2;
                                                        int dx = refs[47] - scrollX;
                                                        if (dx >= halfW) dx = halfW;
                                                        refs[47] -= dx;
                                                    } else if (rectX2 >= refs[47] + settings[0]) {
                                                        int halfW = (refs[45] - refs[47]) / 2;
                                                        int dx = scrollX - refs[47];
                                                        if (dx >= halfW) dx = halfW;
                                                        refs[47] += dx;
                                                    }
                                                } else if (scrollX >= rectX2 - settings[0] + 6) {
                                                    if (scrollX < refs[47]) {
                                                        refs[47] = scrollX - 3;
                                                    } else if (rectX2 >= refs[47] + settings[0] - 6) {
                                                        refs[47] = rectX2 - settings[0] + 6;
                                                    }
                                                } else if (rectX2 >= refs[47] + settings[0] - 6) {
                                                    refs[47] = rectX2 - settings[0] + 6;
                                                }
                                            } else {
                                                // For text that is not a link, the line start goes 3
                                                // pixels from the left edge and the cursor is
                                                // centred horizontally.
                                                refs[47] = scrollX - 3;
                                                refs[45] = refs[47] + settings[0] / 2;
                                            }
                                            if (refs[47] < 0) refs[47] = 0;
                                        }
                                        clampCursor(0, 0, state);
                                    }
                                }
                                if (readyKey == 65535 && settings[45] == 0) {
                                    // Key 65535 opens the menu: step 70 (the twelve-entry list) or
                                    // step 5 (the edit menu), depending on settings[57].
                                    step = (settings[57] == 0) ? 70 : 5;
                                    canMove = 0;
                                }
                                // Key 0 leaves the page only when launchCount is 1.
                                if (readyKey == 0 && ReaderMidlet.launchCount == 1) {
                                    settings[42] = 0;
                                    return 3;
                                }
                            }
                            String label = keyLabel(readyKey);
                            if (label != null) {
                                // Key labels have the form "type:text". For types 98 and 99, the
                                // URL is what follows the first line break after the colon.
                                int n = label.indexOf(58);
                                int type = Integer.parseInt(label.substring(0, n));
                                if (type >= 98) {
                                    String body = label.substring(n + 1);
                                    String eiu = body.substring(body.indexOf(10) + 1);
                                    if (type == 99) {
                                        // プラグインを探し、なければ開く
                                        int found = 0;
                                        int pluginId = -1;
                                        // When several plugins have the same source, the last one
                                        // in the array wins. A plugin not found is opened first.
                                        // If its id then matches no entry, nothing happens and
                                        // step stays -1.
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].source.equals(eiu)) {
                                                pluginId = plugins[i].id;
                                                found = 1;
                                            }
                                        }
                                        if (found == 0) {
                                            pluginId = openPlugin(eiu, null);
                                        }
                                        step = -1;
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].id == pluginId) {
                                                // Plugins with flag bit 2 run inside this page as a
                                                // context named "L" plus the id. The current view is
                                                // kept in refs[9] and state 40 takes over. Other
                                                // plugins get their own screen, and the loop returns
                                                // 1.
                                                if ((plugins[i].flags & 2) > 0) {
                                                    state[20] = createContext(new StringBuffer().append("L")
                                                            .append(plugins[i].id).toString());
                                                    refs[9] = refs[8];
                                                    refs[8] = 40;
                                                    setPendingData(settings[18], strs[1].getBytes());
                                                    break;
                                                }
                                                setPendingData(pushScreen(Integer.toString(plugins[i].id), 2, 2),
                                                        strs[1].getBytes());
                                                return 1;
                                            }
                                        }
                                    } else {
                                        openPage(eiu, null, 1, state);
                                        step = -1;
                                    }
                                } else {
                                    step = type;
                                }
                                if (readyKey >= 0) {
                                    settings[41] = 0;
                                }
                                canMove = 0;
                            }
                            if (readyKey >= 0) {
                                settings[41] = 0;
                            }
                            if (readyKey == 65534) {
                                step = 4;
                                settings[42] = 0;
                            }
                            if (readyKey == 65535 && settings[45] > 0) {
                                refs[77] = 1;
                                saveSnapshot();
                            }
                            break;
                        }
                        case 2: { // Navigate
                            setSoftKeys(strings[20], strings[16]);
                            if (refs[54] == 0) {
                                // The frame (refs[55], refs[56]) is kept inside the scaled page.
                                // The overview scroll (refs[57], refs[58]) is then limited so the
                                // whole frame stays visible.
                                if (refs[55] < 0) refs[55] = 0;
                                if (refs[56] < 0) refs[56] = 0;
                                if (refs[55] > refs[50] - refs[52]) refs[55] = refs[50] - refs[52];
                                if (refs[56] > refs[51] - refs[53]) refs[56] = refs[51] - refs[53];
                                // The scaled page is never smaller than the frame. This keeps the
                                // limits above from going negative on later passes.
                                if (refs[50] < refs[52]) refs[50] = refs[52];
                                if (refs[51] < refs[53]) refs[51] = refs[53];
                                if (refs[57] < refs[55] + refs[52] - settings[0]) {
                                    refs[57] = refs[55] + refs[52] - settings[0];
                                }
                                if (refs[57] > refs[55]) refs[57] = refs[55];
                                if (refs[58] < refs[56] + refs[53] - settings[1]) {
                                    refs[58] = refs[56] + refs[53] - settings[1];
                                }
                                if (refs[58] > refs[56]) refs[58] = refs[56];

                                showFrame(1);
                                sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
                                int navKey = pollKey();

                                if (autoScroll) {
                                    if (refs[104] >= 0) {
                                        int px = curX - refs[104];
                                        int py = curY - refs[105];
                                        // Uses the combined squared distance, so a move of about 3
                                        // pixels in total is ignored. The overview scrolls only on
                                        // an axis where it is larger than the screen.
                                        if (px * px + py * py >= 10) {
                                            if (refs[50] > settings[0]) refs[57] -= px;
                                            if (refs[51] > settings[1]) refs[58] -= py;
                                        }
                                    }
                                    refs[104] = curX;
                                    refs[105] = curY;
                                    // A scaled page smaller than the screen is drawn centred. The
                                    // touch point is moved into page coordinates by taking off
                                    // that blank margin.
                                    int blankW = (settings[0] - refs[50]) / 2;
                                    int blankH = (settings[1] - refs[51]) / 2;
                                    if (blankW < 0) blankW = 0;
                                    if (blankH < 0) blankH = 0;
                                    int fx = curX - blankW;
                                    int fy = curY - blankH;
                                    // The frame is centred on the finger. When it passes an edge
                                    // of the visible overview, the overview scrolls by the
                                    // overshoot and the frame is pinned to that edge.
                                    refs[55] = refs[57] + fx - refs[52] / 2;
                                    refs[56] = refs[58] + fy - refs[53] / 2;
                                    if (refs[50] > settings[0]) {
                                        if (refs[55] < refs[57]) {
                                            // 左にはみ出た場合
                                            refs[57] += refs[52] / 2 - fx;
                                            refs[55] = refs[57];
                                        }
                                        if (refs[55] > refs[57] + settings[0] - refs[52]) {
                                            // 右にはみ出た場合
                                            refs[57] -= fx - (settings[0] - refs[52] / 2);
                                            refs[55] = refs[57] + settings[0] - refs[52];
                                        }
                                    }
                                    if (refs[51] > settings[1]) {
                                        if (refs[56] < refs[58]) {
                                            // 上にはみ出た場合
                                            refs[58] += refs[53] / 2 - fy;
                                            refs[56] = refs[58];
                                        }
                                        if (refs[56] > refs[58] + settings[1] - refs[53]) {
                                            // 下にはみ出た場合
                                            refs[58] -= fy - (settings[1] - refs[53] / 2);
                                            refs[56] = refs[58] + settings[1] - refs[53];
                                        }
                                    }
                                } else {
                                    // A short tap centres the frame on the tapped point.
                                    // settings[13] is set to 8 so the next poll acts as a select.
                                    if (System.currentTimeMillis() - lastTapTime < 300L) {
                                        refs[55] = lastX - refs[52] / 2 + refs[57];
                                        refs[56] = dragY - refs[53] / 2 + refs[58];
                                        settings[13] = 8;
                                    }
                                    refs[104] = -1;
                                    refs[105] = -1;
                                }

                                if (navKey == 65534) {
                                    // 縮尺の切り替え
                                    int mx = refs[55] + refs[52] / 2;
                                    int my = refs[56] + refs[53] / 2;
                                    int nx, ny;
                                    // The overview has only two scales: 64/256 (a quarter) and
                                    // 128/256 (a half). The frame centre is halved or doubled so
                                    // the same page point stays under the frame. For example,
                                    // switching from 64 to 128 moves centre (100, 50) to (200,
                                    // 100).
                                    if (refs[49] == 128) {
                                        refs[49] = 64;
                                        nx = mx / 2;
                                        ny = my / 2;
                                    } else {
                                        refs[49] = 128;
                                        nx = mx * 2;
                                        ny = my * 2;
                                    }
                                    // All overview sizes are the full size times refs[49] shifted
                                    // right by 8. For example, a 960-wide page at scale 64 is 240
                                    // wide.
                                    refs[50] = refs[12] * refs[49] >> 8;
                                    refs[51] = refs[13] * refs[49] >> 8;
                                    refs[52] = settings[0] * refs[49] >> 8;
                                    refs[53] = settings[1] * refs[49] >> 8;
                                    refs[55] = nx - refs[52] / 2;
                                    refs[56] = ny - refs[53] / 2;
                                }
                                if (navKey == 8) {
                                    // The frame position is converted back to full-size page
                                    // coordinates. For example, 60 at scale 64 gives 60*256/64 =
                                    // 240. The cursor is then centred in that view.
                                    refs[47] = refs[55] * 256 / refs[49];
                                    refs[48] = refs[56] * 256 / refs[49];
                                    refs[45] = refs[47] + settings[0] / 2;
                                    refs[46] = refs[48] + settings[1] / 2;
                                    step = 1;
                                }
                                if (navKey == 0 || navKey == 65535) {
                                    step = 1;
                                }

                                if (navKey == settings[112]) { // 左
                                    // refs[59] divides the move step. After a -1 poll the next
                                    // arrow moves half a frame, and any arrow sets the step back
                                    // to a whole frame.
                                    refs[55] -= refs[52] / refs[59];
                                    refs[59] = 1;
                                }
                                if (navKey == settings[111]) { // 右
                                    refs[55] += refs[52] / refs[59];
                                    refs[59] = 1;
                                }
                                if (navKey == settings[109]) { // 上
                                    refs[56] -= refs[53] / refs[59];
                                    refs[59] = 1;
                                }
                                if (navKey == settings[110]) { // 下
                                    refs[56] += refs[53] / refs[59];
                                    refs[59] = 1;
                                }
                                if (navKey == -1) {
                                    refs[59] = 2;
                                }
                                // The 3x4 grid follows the keypad: '1' to '9' map to cells 0 to 8,
                                // '*' to 9, '0' to 10 and '#' to 11. The column (0 to 2) places
                                // the frame at 0, 1/2 or all of the free width. The row (0 to 3)
                                // places it at 0, 1/3, 2/3 or all of the free height.
                                if ((navKey >= 48 && navKey <= 57) || navKey == 42 || navKey == 35) {
                                    // For example, '5' gives cell 4, which is column 1 and row 1.
                                    // That puts the frame halfway across and one third down. '#'
                                    // gives cell 11, which is the right edge and the bottom.
                                    int cell = navKey - 49;
                                    if (navKey == 42) cell = 9;
                                    if (navKey == 48) cell = 10;
                                    if (navKey == 35) cell = 11;
                                    int txCell = cell % 3;
                                    int tyCell = cell / 3;
                                    int pw = settings[0] * refs[49] >> 8;
                                    int ph = settings[1] * refs[49] >> 8;
                                    int lx = refs[50] - pw;
                                    int ly = refs[51] - ph;
                                    refs[55] = txCell * lx / 2;
                                    refs[56] = tyCell * ly / 3;
                                }
                                break;
                            }
                            if (refs[75] == 0) {
                                step = 2;
                            }
                            break;
                        }
                        case 3: { // Directory
                            setSoftKeys("MENU", strings[16]);
                            Vector menu = (Vector) state[16];
                            // The list is used only once it is built (refs[68] is 0) and refs[75]
                            // is 0. Before that, the frame below waits.
                            if (menu != null && refs[68] == 0 && refs[75] == 0) {
                                if (refs[61] > refs[62]) refs[61] = refs[62];
                                if (refs[61] < 0) refs[61] = 0;
                                // 選択項目が表示範囲内か
                                if (refs[63] >= 0) {
                                    int[] item = (int[]) menu.elementAt(refs[63]);
                                    // A selected entry that is not fully on screen is dropped, and
                                    // the first link fully in view is taken instead.
                                    if (item[3] < refs[61] || item[3] + item[5] >= refs[61] + settings[1]) {
                                        refs[63] = -1;
                                    }
                                }
                                // 表示範囲内のアンカーを選択状態にする
                                if (refs[63] < 0) {
                                    for (int i = 0; i < menu.size(); i++) {
                                        int[] item = (int[]) menu.elementAt(i);
                                        // Only the first piece of a link (mark 1) that is fully on
                                        // screen is selected.
                                        if (item[6] == 1 && item[3] >= refs[61]
                                                && item[3] + item[5] < refs[61] + settings[1]) {
                                            refs[63] = i;
                                            break;
                                        }
                                    }
                                }

                                showFrame(1);
                                sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
                                int ckey = pollKey();

                                if (autoScroll) {
                                    if (curX < settings[0] - 9) {
                                        refs[103] = -1;
                                        int prev = -1;
                                        for (int i = 0; i < menu.size(); i++) {
                                            int[] item = (int[]) menu.elementAt(i);
                                            if (item[6] == 1) {
                                                // 画面上の座標
                                                int tx = item[2];
                                                int ty = item[3] - refs[61];
                                                int w = item[4];
                                                int h = item[5];
                                                // Only the first piece of each link (mark 1) can be
                                                // hit by the pointer. refs[69] keeps the hit index,
                                                // or -1, for the tap handling on the next release.
                                                if (curX >= tx && curX < tx + w && curY >= ty && curY < ty + h) {
                                                    prev = i;
                                                    break;
                                                }
                                            }
                                        }
                                        if (prev >= 0) refs[63] = prev;
                                        refs[69] = prev;
                                    } else if (autoScroll) {
                                        if (curY >= refs[99] && curY < refs[99] + refs[101]
                                                || refs[103] >= 0) {
                                            // スクロールバーエリア
                                            if (refs[103] < 0) refs[103] = curY - refs[99];
                                            // The thumb position maps to the list scroll over the
                                            // full list height. This height is the maximum scroll
                                            // plus one screen.
                                            refs[61] = (refs[62] + settings[1]) * (curY - refs[103]) / settings[1];
                                        } else if (dragY >= 0 || System.currentTimeMillis() - lastTapTime > 400L) {
                                            if (curY < refs[99]) {
                                                refs[61] -= settings[1];
                                            } else {
                                                refs[61] += settings[1];
                                            }
                                            dragY = -1;
                                        }
                                    }
                                } else if (System.currentTimeMillis() - lastTapTime < 300L) {
                                    // A short tap opens the link last hit in refs[69], and a tap
                                    // on empty space acts as key 65535.
                                    if (refs[69] >= 0) {
                                        ckey = 8;
                                    } else {
                                        ckey = 65535;
                                    }
                                    resetPointer();
                                }
                                if (ckey == settings[109] || ckey == settings[110]) { // 上下
                                    int y2 = 1;
                                    if (ckey == settings[109]) y2 = -1;
                                    int step2 = 1;
                                    if (refs[63] >= 0) {
                                        int size = menu.size();
                                        // The search for the next link looks one margin of three
                                        // lines beyond the visible area. If the link found is
                                        // fully visible the list does not scroll. Otherwise it
                                        // scrolls three lines, for example 39 pixels when refs[30]
                                        // is 12.
                                        int minY = refs[61] - (refs[30] + 1) * 3;
                                        int maxY = refs[61] + settings[1] + (refs[30] + 1) * 3;
                                        for (int i = refs[63] + y2; i >= 0 && i < size; i += y2) {
                                            int[] item = (int[]) menu.elementAt(i);
                                            if (item[6] == 1 && item[3] >= minY && item[3] + item[5] < maxY) {
                                                if (item[3] >= refs[61]
                                                        && item[3] + item[5] < refs[61] + settings[1]) {
                                                    step2 = 0;
                                                }
                                                refs[63] = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (step2 != 0) {
                                        refs[61] += y2 * ((refs[30] + 1) * 3);
                                    }
                                }
                                if (ckey == settings[112]) { // 左
                                    // Left and right page through the list by one screen less two
                                    // text lines.
                                    refs[61] -= settings[1] - settings[7] * 2;
                                    if (refs[61] < 0) refs[61] = 0;
                                }
                                if (ckey == settings[111]) { // 右
                                    refs[61] += settings[1] - settings[7] * 2;
                                    if (refs[61] > refs[62]) {
                                        refs[61] = refs[62];
                                    }
                                }
                                if (ckey == 65534) step = 4;

                                String navKey = keyLabel(ckey);
                                if (navKey != null) {
                                    int n = navKey.indexOf(58);
                                    int type = Integer.parseInt(navKey.substring(0, n));
                                    if (type >= 98) {
                                        String body = navKey.substring(n + 1);
                                        String eiu = body.substring(body.indexOf(10) + 1);
                                        if (type == 99) {
                                            for (int i = 0; i < plugins.length; i++) {
                                                if (plugins[i].source.equals(eiu)) {
                                                    setPendingData(pushScreen(Integer.toString(plugins[i].id), 2, 2),
                                                            strs[1].getBytes());
                                                    return 1;
                                                }
                                            }
                                            runMenu(strings[554], -1);
                                            step = -1;
                                        } else {
                                            openPage(eiu, null, 1, state);
                                            step = -1;
                                        }
                                    } else {
                                        step = type;
                                    }
                                    if (ckey >= 0) {
                                        settings[41] = 0;
                                    }
                                }
                                if (ckey == 65535) {
                                    // 選択中のアンカーへページ側のカーソルを移す
                                    int bestItem = refs[63];
                                    if (bestItem < 0) {
                                        for (int i = 0; i < menu.size(); i++) {
                                            if (((int[]) menu.elementAt(i))[3] >= refs[61]) {
                                                bestItem = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (bestItem >= 0) {
                                        // The page cursor and view are centred on the item behind
                                        // the selected list entry. With no selection, the first
                                        // entry at or below the list top is used.
                                        int[] item = items[((int[]) menu.elementAt(bestItem))[1]];
                                        refs[45] = item[1] + item[3] / 2;
                                        refs[46] = item[2] + item[4] / 2;
                                        refs[47] = refs[45] - settings[0] / 2;
                                        refs[48] = refs[46] - settings[1] / 2;
                                        clampCursor(0, 0, state);
                                    }
                                    // The list is emptied and dropped from state[16], so step 3
                                    // rebuilds it next time.
                                    menu.removeAllElements();
                                    menu = null;
                                    state[16] = null;
                                    step = 1;
                                }
                                // Selecting a list entry focuses its item in the page and runs it.
                                // A non-negative result leaves this loop.
                                if (ckey == 8 && refs[63] >= 0) {
                                    refs[16] = ((int[]) menu.elementAt(refs[63]))[1];
                                    int dialog = processAction(state);
                                    if (dialog >= 0) return dialog;
                                }
                                break;
                            }
                            showFrame(1);
                            sleep(60);
                            // Key 0 leaves the list. Step 3 is requested while refs[75] is 0, so
                            // the list is built once the page is ready.
                            if (pollKey() == 0) {
                                if (menu != null) {
                                    menu.removeAllElements();
                                    state[16] = null;
                                }
                                step = 1;
                            }
                            if (refs[75] == 0) {
                                step = 3;
                            }
                            break;
                        }
                        case 10: { // Edit
                            setSoftKeys("", strings[17]);
                            boolean[] condition = (boolean[]) state[15];

                            showFrame(1);
                            sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                            lastTime = System.currentTimeMillis();
                            int itemMax = 9;
                            // The second page (refs[33] > 0) has 8 entries instead of 9.
                            if (refs[33] > 0) itemMax = 8;
                            int ekey = pollKey();
                            if (ekey == settings[109]) { // 上
                                // The wrap needs at least one true entry in condition among the
                                // first itemMax indices, or this loop never stops. Going up from 0
                                // wraps to itemMax - 1, which is 8 or 7.
                                do {
                                    refs[32] = (refs[32] + itemMax - 1) % itemMax;
                                } while (!condition[refs[32]]);
                                if (refs[32] == 0) flushState();
                            }
                            if (ekey == settings[110]) { // 下
                                do {
                                    refs[32] = (refs[32] + 1) % itemMax;
                                } while (!condition[refs[32]]);
                                if (refs[32] == itemMax - 1) flushState();
                            }
                            // アクセスキー
                            if (ekey >= 49 && ekey <= 57) {
                                int index = ekey - 49;
                                if (index < condition.length && condition[index]) {
                                    refs[32] = index;
                                    ekey = 8;
                                }
                            }
                            if (ekey == 65535) {
                                if (refs[33] > 0) {
                                    ekey = 0;
                                } else {
                                    refs[33] = 1;
                                    refs[32] = 0;
                                    for (int i = 0; i < condition.length; i++) {
                                        condition[i] = true;
                                    }
                                    if (entries.length == 1) {
                                        // With only one open entry, option 6 on the second page is
                                        // switched off.
                                        condition[6] = false;
                                    }
                                }
                            }
                            if (ekey == settings[112]) { // 左
                                step = 10;
                                ekey = 0;
                            }
                            if (ekey == settings[111]) { // 右
                                step = 11;
                                ekey = 0;
                            }
                            if (ekey == 8) {
                                // strings[280] holds three characters per entry, and the first two
                                // are a decimal step number. There are 9 entries per page, and
                                // refs[33] selects the page. For example, page 1, item 2 gives
                                // key2 = 11 and reads characters 33 and 34.
                                int key2 = refs[32] + refs[33] * 9;
                                step = Integer.parseInt(strings[280].substring(key2 * 3, key2 * 3 + 2));
                                // Step 3 builds the list view. When the view that opened this menu
                                // was already the list (refs[9] == 3), the same choice goes back
                                // to the page view instead.
                                if (step == 3 && refs[9] == 3) {
                                    step = 1;
                                }
                                ekey = 0;
                            }
                            if (ekey == 0) {
                                flushState();
                                refs[8] = refs[9];
                                showFrame(1);
                            }
                            break;
                        }
                        case 31: { // AllOpen
                            if (settings[40] == 0) {
                                setSoftKeys("", strings[17]);
                            } else {
                                setSoftKeys("", strings[16]);
                            }
                            boolean[] condition = (boolean[]) state[15];

                            showFrame(1);
                            sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                            lastTime = System.currentTimeMillis();
                            int ekey = pollKey();
                            int npmkey = digitCode();
                            // digitCode() values of 200 and above pick and confirm an entry. 212
                            // and 213 are turned into keys 2 and 5, and 199 cancels. Values 0 to
                            // 11 only move the selection.
                            if (npmkey >= 200) {
                                int index = npmkey - 200;
                                if (index == 13) {
                                    ekey = 5;
                                } else if (index == 12) {
                                    ekey = 2;
                                } else {
                                    settings[38] = index;
                                    ekey = 8;
                                }
                            } else if (npmkey == 199) {
                                ekey = 0;
                            } else if (npmkey >= 0 && npmkey < 12) {
                                settings[38] = npmkey;
                            }
                            // The first key 65535 turns to the second page (settings[40] = 1), and
                            // the second one closes.
                            if (ekey == 65535) {
                                if (settings[40] == 0) {
                                    settings[40] = 1;
                                } else {
                                    ekey = 0;
                                }
                            }
                            if (ekey == 0) {
                                refs[8] = refs[9];
                            }
                            if (ekey == settings[109]) { // 上
                                settings[38] = (settings[38] + 11) % 12;
                            }
                            if (ekey == settings[110]) { // 下
                                settings[38] = (settings[38] + 1) % 12;
                            }
                            // settings[39] is the top of a 12-row window that always holds the
                            // selection settings[38].
                            if (settings[39] > settings[38]) settings[39] = settings[38];
                            if (settings[39] <= settings[38] - 12) settings[39] = settings[38] - 11;
                            // アクセスキー
                            if ((ekey >= 48 && ekey <= 57) || ekey == 42 || ekey == 35) {
                                // This mapping differs from the Navigate grid: '1' to '9' give 0
                                // to 8, '0' gives 9, '*' gives 10 and '#' gives 11. That covers
                                // the 12 entries of one page.
                                int index = ekey - 49;
                                if (ekey == 48) index = 9;
                                if (ekey == 42) index = 10;
                                if (ekey == 35) index = 11;
                                settings[38] = index;
                                ekey = 8;
                            }
                            if (ekey == 8) {
                                refs[8] = refs[9];
                                // codes and names2 hold 12 entries per page, indexed by selection
                                // plus page times 12. A code of 98 opens the URL after the line
                                // break, and 99 starts a plugin by that URL.
                                step = codes[settings[38] + settings[40] * 12];
                                if (step >= 98) {
                                    String entry = names2[settings[38] + settings[40] * 12];
                                    String eiu = entry.substring(entry.indexOf(10) + 1);
                                    if (step != 98) {
                                        // 99: URLでプラグインを探す
                                        int found = 0;
                                        int pluginId = -1;
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].source.equals(eiu)) {
                                                pluginId = plugins[i].id;
                                                found = 1;
                                            }
                                        }
                                        if (found == 0) {
                                            pluginId = openPlugin(eiu, null);
                                        }
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].id == pluginId) {
                                                if ((plugins[i].flags & 2) > 0) {
                                                    state[20] = createContext(new StringBuffer().append("L")
                                                            .append(plugins[i].id).toString());
                                                    refs[9] = refs[8];
                                                    refs[8] = 40;
                                                    setPendingData(settings[18], strs[1].getBytes());
                                                    break;
                                                }
                                                setPendingData(pushScreen(Integer.toString(plugins[i].id), 2, 2),
                                                        strs[1].getBytes());
                                                return 1;
                                            }
                                        }
                                    } else {
                                        openPage(eiu, null, 1, state);
                                    }
                                    step = -1;
                                }
                            }
                            if (ekey == settings[112]) { // 左
                                refs[8] = refs[9];
                                step = 10;
                            }
                            if (ekey == settings[111]) { // 右
                                refs[8] = refs[9];
                                step = 11;
                            }
                            break;
                        }
                        case 40: { // プラグイン実行中
                            // With no context left, the previous view is restored. If that view
                            // was also 40, it falls back to the page view. When refs[70] is
                            // negative and settings[44] is 0, the current page is reopened.
                            if (state[20] == null) {
                                refs[8] = refs[9];
                                if (refs[8] == 40) {
                                    refs[8] = 1;
                                    if (refs[70] < 0 && settings[44] == 0) {
                                        openPage(currentName(), null, 1, state);
                                    }
                                }
                                break;
                            }
                            int result;
                            try {
                                result = runContext((Object[]) state[20]);
                            } catch (Throwable ex) {
                                // An exception inside the plugin is shown once and then handled
                                // the same as a normal finish (result 4).
                                runMenu(strings[387], -1);
                                result = 4;
                            }
                            if (result == 4) {
                                refs[8] = refs[9];
                                disposeContext((Object[]) state[20]);
                                state[20] = null;
                                if (refs[70] < 0 && settings[44] == 0) {
                                    openPage(currentName(), null, 1, state);
                                }
                                break;
                            }
                            if (result > 0) {
                                return result;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // ページ内検索
                    clearHitAreas();
                    setSoftKeys("", strings[16]);
                    showFrame(1);
                    int skey = pollKey();
                    int srvkey = digitCode();
                    // 200 and above pick and confirm an option, 199 cancels, and smaller values
                    // only pick.
                    if (srvkey >= 200) {
                        refs[90] = srvkey - 200;
                        skey = 8;
                    } else if (srvkey == 199) {
                        skey = 0;
                    } else if (srvkey >= 0) {
                        refs[90] = srvkey;
                    }
                    if (skey == 8) {
                        // Search has three options: 0 asks for the text and, once text is given,
                        // moves to option 2; 1 searches backward; 2 searches forward. Arrow keys
                        // move between them without wrapping.
                        if (refs[90] == 0) {
                            String input = promptText(strs[13], 0);
                            if (input != null && input.length() > 0) {
                                strs[13] = input;
                                refs[90] = 2;
                            }
                        } else if (refs[90] == 1) {
                            searchBackward(state);
                        } else {
                            searchForward(state);
                        }
                    }
                    if ((skey == settings[109] || skey == settings[112]) && refs[90] > 0) { // 上/左
                        refs[90]--;
                    }
                    if ((skey == settings[110] || skey == settings[111]) && refs[90] < 2) { // 下/右
                        refs[90]++;
                    }
                    // Keys 0 and 65535 leave search mode.
                    if (skey == 0 || skey == 65535) {
                        refs[89] = 0;
                    }
                }

                switch (step) {
                    case 1:
                        refs[8] = 1;
                        continue;
                    case 2:
                        // 縮小表示へ
                        refs[8] = 2;
                        // 0x40 is a quarter scale (64/256). The frame starts on the current view
                        // scaled down.
                        refs[49] = 0x40;
                        refs[50] = refs[12] * refs[49] >> 8;
                        refs[51] = refs[13] * refs[49] >> 8;
                        refs[52] = settings[0] * refs[49] >> 8;
                        refs[53] = settings[1] * refs[49] >> 8;
                        refs[54] = 0;
                        refs[55] = refs[47] * refs[49] >> 8;
                        refs[56] = refs[48] * refs[49] >> 8;
                        // This centres the frame on screen. For example, with a 240 screen, a
                        // 60-wide frame and frame x 100, the overview scroll is 100 - 120 + 30 =
                        // 10.
                        refs[57] = refs[55] - settings[0] / 2 + refs[52] / 2;
                        refs[58] = refs[56] - settings[1] / 2 + refs[53] / 2;
                        if (refs[57] >= refs[50] - settings[0]) {
                            refs[57] = refs[50] - settings[0];
                        }
                        if (refs[58] >= refs[51] - settings[1]) {
                            refs[58] = refs[51] - settings[1];
                        }
                        // The lower limit of 0 is applied after the upper limit. So a scaled page
                        // narrower than the screen, whose upper limit is negative, still ends at
                        // 0.
                        if (refs[57] < 0) refs[57] = 0;
                        if (refs[58] < 0) refs[58] = 0;
                        refs[59] = 2;
                        continue;
                    case 3: {
                        // 一覧表示を組み立てる
                        Vector oldMenu = (Vector) state[16];
                        // refs[68] is 1 while the list is being built. The list view and step 36
                        // do not use the menu while it is set. If building fails, the view falls
                        // back to the page.
                        refs[68] = 1;
                        try {
                            Vector menu = new Vector();
                            state[16] = menu;

                            int shownItem = findNearestItem(state);
                            refs[63] = -1;
                            refs[61] = 0;
                            refs[64] = 0;
                            refs[65] = 0;
                            refs[66] = 0;
                            int breaked = 1;
                            int prevItem = 0;

                            Font fnt = (Font) state[4];
                            int breakedPos = -1;
                            for (int i = 0; i < items.length; i++) {
                                if (i == shownItem) {
                                    // The list opens scrolled to the top of the line where the
                                    // item nearest the current page view begins.
                                    refs[61] = refs[65]; // 開始行の先頭まで移動
                                }
                                int[] item = items[i];
                                switch (item[5]) {
                                    case 0: { // テキスト
                                        String str = values[item[7]];
                                        int start = 0;
                                        while (start < str.length()) {
                                            // fitText returns the index after the last character
                                            // that fits in what is left of the line (screen width
                                            // minus 3 minus the current x in refs[64]). When
                                            // nothing fits, the pen wraps to a new line and the
                                            // same start is tried again.
                                            int end = fitText(fnt, str, start, str.length() - start,
                                                    settings[0] - 3 - refs[64]);
                                            if (start == end) {
                                                // 1文字も入らなければ次の行へ
                                                refs[64] = 0;
                                                refs[65] += refs[66];
                                                // refs[65] is the top of the current line and
                                                // refs[66] is its height, one text line (refs[30] +
                                                // 1). Taller items raise it through placeItem.
                                                refs[66] = refs[30] + 1;
                                                continue;
                                            }
                                            // Each list entry is an int[11]. [0] is the type and
                                            // [1] is the index in items. [2] and [3] are read back
                                            // as x and list y, and [4] and [5] as width and
                                            // height. [6] is the link mark. For text, [7] is the
                                            // value index, [8] and [9] are the character range,
                                            // and [10] is 1 on the first piece.
                                            int[] into = new int[11];
                                            into[0] = 0;
                                            into[1] = i;
                                            if (item[6] > 0) {
                                                int link = item[6];
                                                // The first piece of a link gets 1 and later pieces
                                                // of the same link get 2. Up/down, the first-visible
                                                // search and next/previous link all match only 1, so
                                                // a link wrapped over several lines is one stop.
                                                // Because prevItem is reset to -1 after any non-text
                                                // item, a link resumed after an image counts as a
                                                // new stop.
                                                if (link != prevItem) {
                                                    into[6] = 1;
                                                } else {
                                                    into[6] = 2;
                                                }
                                                prevItem = link;
                                            } else {
                                                into[6] = 0;
                                                prevItem = 0;
                                            }
                                            into[7] = item[7];
                                            into[4] = fnt.stringWidth(str.substring(start, end));
                                            into[5] = refs[30] + 1;
                                            into[8] = start;
                                            into[9] = end;
                                            if (start == 0) {
                                                into[10] = 1;
                                            }
                                            placeItem(into, state);
                                            start = end;
                                        }
                                        breaked = 0;
                                        break;
                                    }
                                    case 1: // 画像
                                    case 4: { // サムネイル
                                        int imageW = item[3];
                                        int imageH = item[4];
                                        // 画面幅の9割を上限とする
                                        int maxImageSize = settings[0] * 9 / 10;
                                        // Images smaller than 3 pixels on either side are left out
                                        // of the list and do not clear breaked.
                                        if (imageW >= 3 && imageH >= 3) {
                                            int scale = 256;
                                            // Images at or above 90% of the screen width on either
                                            // side are scaled so the longer side becomes that
                                            // limit. The scale is in 1/256 units. For example, on
                                            // a 240-wide screen the limit is 216. A 400x300 image
                                            // gets scale (216<<8)/400 = 138 and is placed at
                                            // 215x161.
                                            if (imageW >= maxImageSize || imageH >= maxImageSize) {
                                                int maxSize = imageW;
                                                if (imageH > imageW) maxSize = imageH;
                                                scale = (maxImageSize << 8) / maxSize;
                                            }
                                            int[] image = new int[11];
                                            image[0] = 1;
                                            image[1] = i;
                                            image[4] = imageW * scale >> 8;
                                            image[5] = imageH * scale >> 8;
                                            image[7] = scale;
                                            if (item[6] > 0) {
                                                image[6] = 1;
                                            } else {
                                                image[6] = 0;
                                            }
                                            placeItem(image, state);
                                            breaked = 0;
                                        }
                                        break;
                                    }
                                    case 3: { // ボタン
                                        int[] button = new int[11];
                                        button[0] = 3;
                                        button[1] = i;
                                        button[7] = item[8];
                                        // A button is its caption width plus 10, and one line plus
                                        // 10 high.
                                        button[4] = fnt.stringWidth(values[item[8]]) + 10;
                                        button[5] = refs[30] + 10;
                                        button[6] = 1;
                                        placeItem(button, state);
                                        breaked = 0;
                                        break;
                                    }
                                    case 5:
                                    case 6: {
                                        int[] area = new int[11];
                                        area[0] = item[5];
                                        area[1] = i;
                                        area[4] = refs[29] + 4;
                                        area[5] = refs[30] + 4;
                                        area[6] = 1;
                                        placeItem(area, state);
                                        breaked = 0;
                                        break;
                                    }
                                    case 7: {
                                        int[] area2 = new int[11];
                                        area2[0] = item[5];
                                        area2[1] = i;
                                        area2[4] = item[3];
                                        // These entries are capped at the screen width minus 10
                                        // and half the screen height.
                                        if (area2[4] > settings[0] - 10) {
                                            area2[4] = settings[0] - 10;
                                        }
                                        area2[5] = item[4];
                                        if (area2[5] > settings[1] / 2) {
                                            area2[5] = settings[1] / 2;
                                        }
                                        area2[6] = 1;
                                        placeItem(area2, state);
                                        breaked = 0;
                                        break;
                                    }
                                    case 8: {
                                        int[] area3 = new int[11];
                                        area3[0] = item[5];
                                        area3[1] = i;
                                        area3[4] = item[3];
                                        if (area3[4] > settings[0] - 10) {
                                            area3[4] = settings[0] - 10;
                                        }
                                        area3[5] = item[4];
                                        if (area3[5] > settings[1] / 2) {
                                            area3[5] = settings[1] / 2;
                                        }
                                        area3[6] = 1;
                                        breaked = 0;
                                        placeItem(area3, state);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // 改行: 連続する改行は1つにまとめる
                                if (item[5] == 16) {
                                    // Consecutive line breaks collapse into one. A break entry is
                                    // added only if something was placed since the last break
                                    // (breaked is 0) and the menu has grown since breakedPos was
                                    // recorded. A page with only breaks adds none.
                                    if (breaked == 0 && breakedPos != menu.size()) {
                                        if (refs[64] > 0) {
                                            refs[65] += refs[66];
                                            refs[66] = refs[30] + 1;
                                        }
                                        refs[65] += refs[66];
                                        refs[64] = 0;
                                        refs[66] = refs[30] + 1;
                                        int[] tobreak = new int[11];
                                        tobreak[0] = 16;
                                        tobreak[1] = 0;
                                        tobreak[4] = 0;
                                        tobreak[5] = 0;
                                        tobreak[6] = 0;
                                        placeItem(tobreak, state);
                                        breakedPos = menu.size();
                                    }
                                    breaked = 1;
                                }
                                if (item[5] != 0) {
                                    prevItem = -1;
                                }
                            }
                            // 最後の行も表示できる高さ
                            refs[62] = refs[65] + refs[66] - settings[1] + refs[30];
                            // The list can scroll until the last line sits one text line above the
                            // screen bottom. For example, with content ending at 1213, a 300
                            // screen and 12-pixel lines, the limit is 925. A list shorter than the
                            // screen gets 0.
                            if (refs[62] < 0) refs[62] = 0;
                            refs[8] = 3;
                        } catch (Throwable ex) {
                            refs[8] = 1;
                        }
                        refs[68] = 0;
                        continue;
                    }
                    case 4:
                        timers[5] = 0L;
                        messages[12] = null;
                        startupKey = 0;
                        return 2;
                    case 5: {
                        // メニューを開く
                        boolean[] markers = (boolean[]) state[15];
                        Image[] imgs = (Image[]) state[7];
                        int[] widths = (int[]) state[24];
                        refs[9] = refs[8];
                        refs[33] = 0;
                        refs[32] = 0;
                        refs[8] = 10;
                        // All menu options start enabled. Options 6 and 7 then depend on an image
                        // under the cursor.
                        for (int i = 0; i < markers.length; i++) {
                            markers[i] = true;
                        }
                        int target = -1;
                        for (int i = 0; i < items.length; i++) {
                            if (items[i][5] == 1 || items[i][5] == 4) {
                                int imgX1 = items[i][1];
                                int imgY1 = items[i][2];
                                int imgX2 = imgX1 + items[i][3];
                                int imgY2 = imgY1 + items[i][4];
                                if (refs[45] >= imgX1 && refs[46] >= imgY1 && refs[45] < imgX2 && refs[46] < imgY2) {
                                    target = i;
                                    break;
                                }
                            }
                        }
                        // 画像の保存可否
                        markers[6] = false;
                        markers[7] = false;
                        if (target >= 0) {
                            markers[6] = true;
                            int imgNum;
                            int imgCount;
                            if (items[target][5] == 1) {
                                imgNum = items[target][8];
                                imgCount = items[target][9];
                            } else {
                                imgNum = items[target][10];
                                imgCount = items[target][11];
                            }
                            // Option 7 is enabled only if every frame of the image, from its
                            // 1-based number for its count, is present in imgs.
                            imgNum--;
                            int imgEnd = imgCount + imgNum;
                            markers[7] = true;
                            for (int i = imgNum; i < imgEnd; i++) {
                                if (i >= imgs.length || imgs[i] == null) {
                                    markers[7] = false;
                                    break;
                                }
                            }
                        }
                        strings[263] = strings[277];
                        if (refs[16] >= 0) {
                            int[] item = items[refs[16]];
                            // Focus on something other than a text or image link keeps the default
                            // title in strings[263] and leaves strs[11] and strs[12] as they were.
                            if (item[5] != 0 && item[5] != 1 || item[6] <= 0) {
                                continue;
                            }
                            strs[11] = values[item[7]];
                            strs[12] = values[item[6]];
                            strs[12] = resolveUrl(strs[2], strs[12]);
                            strings[263] = strings[278];
                        }
                        continue;
                    }
                    case 10:
                        refs[77] = 1;
                        saveSnapshot();
                        refs[77] = 0;
                        switchEntry(-1, state);
                        continue;
                    case 11:
                        refs[77] = 1;
                        saveSnapshot();
                        switchEntry(1, state);
                        refs[77] = 0;
                        continue;
                    case 12:
                        openPage(strs[1], null, 3, state);
                        continue;
                    case 13:
                        if (settings[74] == 3) {
                            pushScreen(Integer.toString(settings[80]), 2, 1);
                            return 1;
                        }
                        openPage(currentName(), null, 1, state);
                        continue;
                    case 20:
                        if (refs[8] == 1) {
                            refs[89] = 1;
                            refs[90] = 0;
                        }
                        continue;
                    case 21:
                        // 先頭へ
                        refs[47] = 0;
                        refs[48] = 0;
                        refs[45] = settings[0] / 2;
                        refs[46] = settings[1] / 2;
                        refs[61] = 0;
                        refs[63] = -1;
                        continue;
                    case 22: {
                        // 末尾へ
                        Vector menu = (Vector) state[16];
                        refs[47] = refs[12] - settings[0] + 3;
                        refs[48] = refs[13] - settings[1] + 3;
                        refs[45] = refs[47] + settings[0] / 2;
                        refs[46] = refs[48] + settings[1] / 2;
                        if (menu != null) {
                            refs[61] = refs[62];
                            refs[63] = -1;
                            for (int i = menu.size() - 1; i >= 0; i--) {
                                int[] item = (int[]) menu.elementAt(i);
                                // Searching from the end stops once an entry lies wholly above the
                                // list top. So the link selected is the last one visible at the
                                // bottom.
                                if (item[3] + item[5] < refs[61]) {
                                    break;
                                }
                                if (item[6] == 1) {
                                    refs[63] = i;
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    case 23: {
                        Vector menu = (Vector) state[16];
                        refs[48] = refs[13] - settings[1] + 3;
                        refs[46] = refs[48] + settings[1] / 2;
                        if (menu != null) {
                            refs[61] = refs[62];
                            refs[63] = -1;
                            for (int i = menu.size() - 1; i >= 0; i--) {
                                int[] item = (int[]) menu.elementAt(i);
                                if (item[3] + item[5] < refs[61]) {
                                    break;
                                }
                                if (item[6] == 1) {
                                    refs[63] = i;
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    case 24:
                        // 前ページ
                        if (refs[8] == 3) {
                            // In the list view, paging moves the list scroll. In the page view, it
                            // moves the page and puts the cursor in the middle of the screen.
                            refs[61] -= settings[1] - settings[7] * 2;
                            if (refs[61] < 0) {
                                refs[61] = 0;
                            }
                            continue;
                        }
                        refs[48] -= settings[1] - settings[7] * 2;
                        if (refs[48] < 0) {
                            refs[48] = 0;
                        }
                        refs[46] = refs[48] + settings[1] / 2;
                        continue;
                    case 25:
                        // 次ページ
                        if (refs[8] == 3) {
                            refs[61] += settings[1] - settings[7] * 2;
                            if (refs[61] > refs[62]) {
                                refs[61] = refs[62];
                            }
                            continue;
                        }
                        refs[48] += settings[1] - settings[7] * 2;
                        if (refs[48] > refs[13] - settings[1] + 3) {
                            refs[48] = refs[13] - settings[1] + 3;
                        }
                        refs[46] = refs[48] + settings[1] / 2;
                        continue;
                    case 26:
                        // 前のリンク
                        if (refs[8] == 3) {
                            Vector menu = (Vector) state[16];
                            int from = refs[63] - 1;
                            if (refs[63] < 0) {
                                from = menu.size() - 1;
                            }
                            for (int i = from; i >= 0; i--) {
                                int[] item = (int[]) menu.elementAt(i);
                                // Previous link: the first mark-1 entry going back whose bottom is
                                // above the screen bottom. The list scrolls up when its top is
                                // above the view.
                                if (item[3] + item[5] < refs[61] + settings[1] && item[6] == 1) {
                                    refs[63] = i;
                                    if (item[3] < refs[61]) {
                                        refs[61] = item[3];
                                    }
                                    break;
                                }
                            }
                            continue;
                        }
                        moveFocus(-1, state);
                        continue;
                    case 27:
                        // 次のリンク
                        if (refs[8] == 3) {
                            Vector menu = (Vector) state[16];
                            int from = refs[63] + 1;
                            if (refs[63] < 0) {
                                from = 0;
                            }
                            for (int i = from; i < menu.size(); i++) {
                                int[] item = (int[]) menu.elementAt(i);
                                // Next link: the first mark-1 entry at or below the list top. The
                                // list scrolls so its bottom is on the last screen row.
                                if (item[3] >= refs[61] && item[6] == 1) {
                                    refs[63] = i;
                                    if (item[3] + item[5] >= refs[61] + settings[1]) {
                                        refs[61] = item[3] + item[5] - settings[1] + 1;
                                    }
                                    break;
                                }
                            }
                            continue;
                        }
                        moveFocus(1, state);
                        continue;
                    case 30: {
                        // 画面情報
                        flushState();
                        strs[11] = strs[3];
                        strs[12] = strs[1];
                        refs[87] = 0;
                        if (refs[16] >= 0) {
                            int[] item = items[refs[16]];
                            // アンカーの対象URLを対象とする
                            if ((item[5] == 0 || item[5] == 1 || item[5] == 14) && item[6] > 0) {
                                if (item[5] == 0) {
                                    strs[11] = values[item[7]];
                                    strs[12] = values[item[6]];
                                } else {
                                    strs[11] = values[item[6]];
                                    strs[12] = values[item[6]];
                                }
                                strs[12] = resolveUrl(strs[2], strs[12]);
                            }
                        }
                        refs[88] = 0;
                        int kind = 8;
                        // A URL with a NUL character is cut there, and the info screen offers a
                        // ninth option (kind 9).
                        if (strs[12].indexOf(0) >= 0) {
                            strs[12] = strs[12].substring(0, strs[12].indexOf(0));
                            refs[88] = 1;
                            kind = 9;
                        }
                        int backPrev = refs[8];
                        refs[8] = 21;
                        clearHitAreas();
                        setSoftKeys("", strings[16]);
                        int key;
                        do {
                            showFrame(1);
                            sleep(50);
                            key = pollKey();
                            int num = digitCode();
                            if (num >= 200) {
                                refs[87] = num - 200;
                                key = 8;
                            } else if (num == 199) {
                                key = 0;
                            } else if (num >= 0) {
                                refs[87] = num;
                            }
                            if (key == settings[109]) { // 上
                                // Selection wraps in both directions. (x + kind - 1) % kind steps
                                // back from 0 to the last option.
                                refs[87] = (refs[87] + kind - 1) % kind;
                            }
                            if (key == settings[110]) { // 下
                                refs[87] = (refs[87] + 1) % kind;
                            }
                            if (key == 8) {
                                switch (refs[87]) {
                                    case 0: { // タイトル編集
                                        String input = promptText(strs[11], 0);
                                        if (input != null && input.length() > 0) {
                                            strs[11] = input;
                                        }
                                        break;
                                    }
                                    case 1: { // アドレス編集
                                        String input = promptText(strs[12], 4);
                                        if (input != null && input.length() > 0) {
                                            strs[12] = input;
                                        }
                                        break;
                                    }
                                    case 2:
                                        key = 0;
                                        break;
                                    case 3:
                                        openPage(strs[12], null, 1, state);
                                        key = 0;
                                        break;
                                    case 4:
                                        openUrl(strs[12], false);
                                        break;
                                    case 5: { // プラグインへ渡す
                                        String format = choosePlugin(2);
                                        if (format != null) {
                                            int dialog = writeToPlugin(format, state, strs[12]);
                                            if (dialog >= 0) {
                                                refs[8] = backPrev;
                                                return dialog;
                                            }
                                        }
                                        break;
                                    }
                                    case 6:
                                        openPage(new StringBuffer().append(strings[551]).append(strs[12]).toString(),
                                                null, 1, state);
                                        key = 0;
                                        break;
                                    case 7:
                                        openPage(new StringBuffer().append(strings[552]).append(strs[12]).toString(),
                                                null, 1, state);
                                        key = 0;
                                        break;
                                    case 8:
                                        openPage(strs[12], null, 1, state);
                                        key = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } while (key != 65534 && key != 65535 && key != 0);
                        // The previous view is restored however the loop ends, including after
                        // edits. Only the plugin option returns early, and it restores the view
                        // first.
                        refs[8] = backPrev;
                        continue;
                    }
                    case 31: {
                        // ブックマーク登録
                        int bookCount = pickBookmark();
                        if (bookCount >= 0) {
                            int group = 0;
                            for (int i = 0; i < bookmarks.length; i++) {
                                // The group comes from the last bookmark with the chosen id, or 0
                                // when there is none.
                                if (bookmarks[i].id == bookCount) {
                                    group = bookmarks[i].group;
                                }
                            }
                            Bookmark.add(strs[3], strs[1], group, bookCount);
                            tryOpen(strings[93]);
                        }
                        continue;
                    }
                    case 32:
                    case 33:
                        if (refs[8] == 1) {
                            // カーソル下の画像を探す
                            int index = -1;
                            // Without a break, the last image under the cursor in item order is
                            // used.
                            for (int i = 0; i < items.length; i++) {
                                int[] item = items[i];
                                if ((item[5] == 1 || item[5] == 4) && refs[45] >= item[1] && refs[46] >= item[2]
                                        && refs[45] < item[1] + item[3] && refs[46] < item[2] + item[4]) {
                                    index = i;
                                }
                            }
                            if (index < 0) {
                                runMenu(strings[339], -1);
                                continue;
                            }
                            Image[] imgs = (Image[]) state[7];
                            int[] widths = (int[]) state[24];
                            int[] item = items[index];
                            Image image = null;
                            try {
                                if (item[5] == 1) {
                                    // Image numbers in items are 1-based. An index out of range
                                    // leaves image null through the empty catch.
                                    image = imgs[item[8] - 1];
                                } else {
                                    image = imgs[item[10] - 1];
                                }
                            } catch (Throwable ex) {
                            }
                            if (step != 32 && image != null) {
                                labels = new String[]{"\u5185\u8535\u30d6\u30e9\u30a6\u30b6\u3067\u4fdd\u5b58",
                                        "\u5f85\u53d7\u753b\u50cf\u306b\u8a2d\u5b9a"};
                                int menu = chooseOption();
                                if (menu == 0) {
                                    String imageUrl;
                                    if (item[5] == 1) {
                                        imageUrl = values[item[10]];
                                    } else {
                                        imageUrl = values[item[12]];
                                    }
                                    openUrl(imageUrl, false);
                                    continue;
                                }
                                if (menu == 1) {
                                    // 待受画像に設定
                                    int in = item[8];
                                    int ix = item[9];
                                    if (item[5] == 4) {
                                        in = item[10];
                                        ix = item[11];
                                    }
                                    String[] action = (String[]) state[10];
                                    byte[][] hostname = (byte[][]) state[11];
                                    byte[][][] imageData = (byte[][][]) state[12];
                                    int[][] flags = (int[][]) state[13];
                                    String[][] lines = (String[][]) state[14];
                                    try {
                                        // The image data comes from the history slot refs[70],
                                        // using the same 1-based number.
                                        byte[] data = imageData[refs[70]][in - 1];
                                        // Only images with at most one frame (ix <= 1) whose bytes
                                        // plus a 4-byte header fit in 20480 are stored. The record
                                        // is always 20480 bytes long, with zero padding after the
                                        // data.
                                        if (ix <= 1 && data.length + 4 <= 20480) {
                                            // 先頭4バイトにデータ長
                                            byte[] buf = new byte[20480];
                                            // The length goes in big-endian order. For example,
                                            // 5000 bytes is stored as 00 00 13 88 and the image
                                            // bytes follow from offset 4.
                                            buf[0] = (byte) (data.length >> 24);
                                            buf[1] = (byte) (data.length >> 16);
                                            buf[2] = (byte) (data.length >> 8);
                                            buf[3] = (byte) data.length;
                                            System.arraycopy(data, 0, buf, 4, data.length);
                                            // The image is decoded before the record is written,
                                            // so data that cannot be decoded throws into the catch
                                            // below and nothing is stored.
                                            background = Image.createImage(data, 0, data.length);
                                            writeRecordBytes(1000, buf);
                                            runMenu("\u5f85\u53d7\u753b\u50cf\u3068\u3057\u3066\u4fdd\u5b58\u3057\u307e\u3057\u305f",
                                                    -1);
                                            continue;
                                        }
                                        runMenu("\u3053\u306e\u753b\u50cf\u306f\u5927\u304d\u3059\u304e\u308b\u305f\u3081\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093",
                                                -1);
                                    } catch (Throwable ex) {
                                        runMenu("\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f", -1);
                                    }
                                }
                                continue;
                            }
                            // Step 33 with no decoded image asks for confirmation. Step 32 skips
                            // both the option list and the confirmation.
                            if (step != 32 && runMenu(strings[340], 0) != 0) {
                                continue;
                            }
                            // refs[27] is set, the current URL is kept in strs[4], and the image
                            // URL is then opened against the base strs[2].
                            refs[27] = 1;
                            String imageUrl;
                            if (item[5] == 1) {
                                imageUrl = values[item[10]];
                            } else {
                                imageUrl = values[item[12]];
                            }
                            strs[4] = strs[1];
                            openPage(strs[2], imageUrl, 1, state);
                        }
                        continue;
                    case 34: {
                        // 表示中のテキストをコピー
                        if (refs[8] == 1) {
                            int pos = findNearestItem(state);
                            for (int i = 0; i < items.length; i++) {
                                int[] item = items[i];
                                // Copying starts at the first text item whose middle is at or
                                // right of the view's left edge and whose top is at or below the
                                // view top. Without one, it starts at the item nearest the view.
                                if (item[5] == 0 && item[1] + item[3] / 2 >= refs[47] && item[2] >= refs[48]) {
                                    pos = i;
                                    break;
                                }
                            }
                            StringBuffer buf = new StringBuffer();
                            int type = 1;
                            // Collection stops once about 1000 characters are gathered. The last
                            // item is appended whole, so the text can run past 1000.
                            for (int i = pos; i < items.length && buf.length() < 1000; i++) {
                                int[] item = items[i];
                                if (item[5] == 0) {
                                    buf.append(values[item[7]]);
                                    type = 0;
                                } else if (item[5] == 16) {
                                    if (type == 0) {
                                        // A line break is added only after text, so runs of breaks
                                        // give one newline.
                                        buf.append('\n');
                                    }
                                    type = 1;
                                }
                            }
                            promptText(buf.toString(), 0);
                            continue;
                        }
                        Vector menu = (Vector) state[16];
                        StringBuffer buf = new StringBuffer();
                        int type = 1;
                        int oldI = -1;
                        for (int j = 0; j < menu.size() && buf.length() < 1000; j++) {
                            int[] item = (int[]) menu.elementAt(j);
                            if (item[3] >= refs[61]) {
                                if (item[0] == 0) {
                                    // A text item split over several list lines is added once as a
                                    // whole.
                                    if (oldI != item[1]) {
                                        buf.append(values[items[item[1]][7]]);
                                        type = 0;
                                        oldI = item[1];
                                    }
                                } else if (item[0] == 16) {
                                    if (type == 0) {
                                        buf.append('\n');
                                    }
                                    type = 1;
                                }
                            }
                        }
                        promptText(buf.toString(), 0);
                        continue;
                    }
                    case 36: {
                        Vector menu = (Vector) state[16];
                        String url = strs[1];
                        int pointedItem = -1;
                        if (refs[8] == 3) {
                            if (menu != null && refs[68] == 0 && refs[75] == 0 && refs[63] >= 0) {
                                pointedItem = ((int[]) menu.elementAt(refs[63]))[1];
                            }
                        } else if (items != null && values != null && refs[16] >= 0) {
                            pointedItem = refs[16];
                        }
                        if (pointedItem >= 0) {
                            int type = items[pointedItem][5];
                            if ((type == 0 || type == 1 || type == 14) && items[pointedItem][6] > 0) {
                                String href = values[items[pointedItem][6]];
                                if (href != null) {
                                    url = resolveUrl(strs[1], href);
                                }
                            }
                        }
                        // messages[0] carries the current page URL to the new screen. The target
                        // is the pointed link, if any, resolved against strs[1].
                        messages[0] = strs[1];
                        pushScreen(url, 1, 1);
                        continue;
                    }
                    case 37:
                        releaseImages(state);
                        // Images are released and the state reference is dropped before gc, so the
                        // page data can be collected.
                        state = null;
                        System.gc();
                        return 4;
                    case 38:
                        if (ReaderMidlet.launchCount == 0) {
                            ((MIDlet) midlet).notifyDestroyed();
                        }
                        ((MIDlet) midlet).notifyPaused();
                        Thread.sleep(300L);
                        // settings[133] is cleared after the pause. Otherwise the check at the top
                        // of the loop would return 3 on the next pass.
                        settings[133] = 0;
                        continue;
                    case 41: {
                        String url = promptText(strs[1], 4);
                        if (url != null && url.length() > 0) {
                            openPage(normalizeUrl(url), null, 1, state);
                        }
                        continue;
                    }
                    case 45: {
                        if (closeCurrent()) {
                            return 1;
                        }
                        // 自分のエントリが残っていなければ抜ける
                        int alive = 0;
                        // closeCurrent may remove this page's state from entries. When it does,
                        // the break below leads to return 1.
                        for (int i = 0; i < entries.length; i++) {
                            if (entries[i] == state) {
                                alive = 1;
                                break;
                            }
                        }
                        if (alive == 0) {
                            break;
                        }
                        continue;
                    }
                    case 50: {
                        String query = promptText("", 0);
                        if (query != null && query.length() > 0) {
                            refs[10] = 0;
                            openPage(extractQuery(new StringBuffer().append(strings[350]).append(urlEncode(query))
                                    .toString(), state), null, 1, state);
                        }
                        continue;
                    }
                    case 51: {
                        String query = promptText("", 0);
                        if (query != null && query.length() > 0) {
                            refs[10] = 1;
                            openPage(extractQuery(new StringBuffer().append(strings[346]).append(urlEncode(query))
                                    .append(strings[347]).toString(), state), null, 1, state);
                        }
                        continue;
                    }
                    case 52: {
                        String query = promptText("", 0);
                        if (query != null && query.length() > 0) {
                            refs[10] = 0;
                            openPage(extractQuery(new StringBuffer().append(strings[351]).append(urlEncode(query))
                                    .toString(), state), null, 1, state);
                        }
                        continue;
                    }
                    case 70:
                        settings[38] = 0;
                        settings[39] = 0;
                        settings[40] = 0;
                        // The twelve-entry list opens on its first page. refs[34] is 1 when the
                        // focused item is a text or image link.
                        refs[9] = refs[8];
                        refs[8] = 31;
                        refs[34] = 0;
                        if (refs[16] >= 0) {
                            int[] item = items[refs[16]];
                            if ((item[5] == 0 || item[5] == 1) && item[6] > 0) {
                                refs[34] = 1;
                            }
                        }
                        clearHitAreas();
                        continue;
                    case 71:
                        settings[41] = 1;
                        continue;
                    case 72:
                        // These toggles flip between 0 and 1 and assume the value is one of the
                        // two.
                        settings[42] = 1 - settings[42];
                        continue;
                    case 73:
                        settings[123] = 1 - settings[123];
                        continue;
                    case 74:
                        // Screen modes cycle from 0 to 3.
                        setScreenMode((settings[108] + 1) % 4);
                        continue;
                    case 76:
                        settings[59] = 1 - settings[59];
                        saveData();
                        // Shows the status text for the new setting, and the timer check near the
                        // top of the loop clears it after 1.5 s.
                        strs[0] = strings[626 + settings[59]];
                        timers[6] = System.currentTimeMillis();
                        continue;
                    default:
                        continue;
                }
                // Only case 45 reaches this return. It breaks out of the switch when this page's
                // state is no longer in entries. Every other step either continues the loop or
                // returns by itself.
                return 1;
            } catch (Throwable ex) {
            }
        }
    }
}
