import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares the same settings, menus and bookmark list.
 */
class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    static Display display;

    static int mode;

    static boolean paused;

    static ReaderMidlet midlet;

    static int[] settings;

    static long[] timers;

    static String[] messages;

    static String[] strings;

    static String[] labels;

    static int[] colors;

    static Font font;

    static int[] codes;

    static Image background;

    static String[] hints2;

    static MenuList rootMenu;

    static Bookmark[] bookmarks;

    static String[] names;

    static String[] choices;

    static String[] bookmarkTitles;

    static MenuList currentMenu;

    static Object[][] entries;

    static int[] entryTypes;

    static PluginData[] plugins;

    static int[] enabledPlugins;

    static {
        rootMenu = null;
        settings = new int[155];
        timers = new long[10];
        messages = new String[32];
        choices = null;
        colors = new int[]{0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950, 15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0};
        // entries and entryTypes are parallel: entryTypes[j] gives the kind of entries[j]. Both
        // start empty.
        entries = new Object[0][];
        entryTypes = new int[0];

    }

    // Commands start with 'B' (bookmark), 'U' (URL history), 'P' (plugin) or 'H'.
    // Returns 0 when a page was opened or a message shown, 2 when the menu stays.
    int handleCommand(String command, Object[] args, int browserCanvas) {
        // Any exception in any branch, such as a bad number, a missing bookmark or a short array,
        // ends here as 2, leaving the menu shown.
        try {
            // 0: open in the current page, otherwise open on a new screen
            int start = (((settings[70]
                    != 0) && (args != null)) ? 0 : 1);
            if (command.charAt(0) == 'B') {
                Bookmark mark = null;
                bookmarks = Bookmark.getBookmarks();
                try {
                    int index = Integer.parseInt(command.substring(1));
                    int i = 0;
                    while (i < bookmarks.length) {
                        if (bookmarks[i].sequence == index) {
                            mark = bookmarks[i];
                            break;
                        }
                        i++;
                    }
                } catch (Throwable inputSource) {
                }
                // The menu is rebuilt at the mark's parent folder. Without a mark, the folder
                // sequence is read from the third character on, and if that fails too, the outer
                // catch returns 2.
                int val = ((mark != null) ? mark.parentSequence : Integer.parseInt(command.substring(2)));
                if ((browserCanvas == 0) || (browserCanvas == 1)) {

                    if (mark != null) {
                        if (browserCanvas == 0) {
                            // Mode 0 edits the name and mode 1 the description, which is stored as
                            // a normalized URL. An empty or cancelled prompt keeps the old value,
                            // and the message is strings[94] or strings[95].
                            String text = promptText(mark.name, 0);
                            if ((text != null) && (text.length() > 0)) mark.name = text;
                        } else {
                            String text = promptText(mark.description, 0);
                            if ((text != null) && (text.length() > 0)) mark.description = normalizeUrl(text);
                        }
                        Bookmark.update(mark, mark.name, mark.description, mark.parentSequence);
                        tryOpen(strings[94 + browserCanvas]);
                    }
                } else if (browserCanvas == 2) {

                    if (mark != null) {
                        int displayName = pickBookmark();
                        // A negative pick means nothing was chosen, so the list is only reloaded.
                        if (displayName < 0) {
                            bookmarks = Bookmark.getBookmarks();
                        } else if ((!mark.isFolder) || (!isDescendant(bookmarks, displayName, mark.sequence))) {
                            Bookmark.update(mark, mark.name, mark.description, displayName);
                            tryOpen(strings[102]);
                        } else {
                            runMenu(strings[101], -1);
                        }
                    }
                } else if (browserCanvas == 3) {
                    String text = promptText("", 0);
                    int arr_j = 0;
                    int line = 0;
                    int arr_i = 0;
                    // There is no break, so the last bookmark whose sequence is val supplies the
                    // parent and store key. With no match, both stay 0.
                    for (; arr_i < bookmarks.length; arr_i++)
                        if (bookmarks[arr_i].sequence != val)
                            continue;
                        else {
                            arr_j = bookmarks[arr_i].sequence;
                            line = bookmarks[arr_i].storeKey;
                        }

                    if ((text != null) && (text.length() > 0)) {
                        Bookmark.addAndGetSequence(text, line, arr_j);
                        tryOpen(strings[100]);
                        bookmarks = Bookmark.getBookmarks();
                    }
                } else if (browserCanvas == 4) {
                    if ((mark != null) && (runMenu(strings[519], 1) == 0)) {
                        Bookmark.remove(mark);
                        tryOpen(strings[98]);
                    }
                } else if (browserCanvas == 5) {
                    // The item above the cursor is swapped with this one, so the top item cannot
                    // move up. Items carry a one-character prefix before the sequence number. If
                    // either sequence is missing from bookmarks, the -1 index throws and the outer
                    // catch returns 2.
                    if ((mark != null) && (currentMenu.cursor > 0)) {
                        int min = Integer.parseInt(currentMenu.items[currentMenu.cursor].substring(1));
                        int cursor = Integer.parseInt(currentMenu.items[(currentMenu.cursor - 1)].substring(1));
                        int j = -1;
                        int i = -1;
                        int display = 0;
                        for (; display < bookmarks.length; display++)
                            if (bookmarks[display].sequence == min)
                                j = display;
                            else if (bookmarks[display].sequence == cursor) i = display;

                        bookmarks[j] = bookmarks[i];
                        bookmarks[i] = mark;
                        tryOpen((String) null);
                        bookmarks = Bookmark.getBookmarks();
                    }
                } else if ((browserCanvas == 6) &&
                        (!mark.isFolder)) {
                    // Only a non-folder opens. A folder falls through to the menu rebuild at its
                    // parent.
                    if (start != 0) {
                        pushScreen(mark.description, 1, 1);
                    } else {
                        openPage(mark.description, null, 1, args);
                    }
                    return 0;
                }
                // keep each menu level's cursor and scroll across the rebuild
                int[] all3 = new int[20];
                int[] count3 = new int[20];
                MenuList value = currentMenu;
                int arr_j = 0;
                for (; value != null; value = value.next) {
                    all3[arr_j] = value.cursor;
                    count3[arr_j] = value.scroll;
                    arr_j++;
                }
                initBookmarkMenu(val);
                MenuList dele = currentMenu;
                for (int arr_i = 0; dele != null; dele = dele.next) {
                    dele.cursor = all3[arr_i];
                    dele.scroll = count3[arr_i];
                    arr_i++;
                }
                return 2;
            }
            if (command.charAt(0) == 'U') {
                // Stays -1 when the text after 'U' is not a number, as in the placeholder forms.
                int value = -1;
                try {
                    value = Integer.parseInt(command.substring(1));
                } catch (Throwable inputSource) {
                }
                if (browserCanvas == 0) {
                    if (value >= 0) {
                        String text = promptText(choices[value], 4);
                        if ((text != null) && (text.length() > 0)) {
                            String url = normalizeUrl(text);
                            addHistory(url);
                            saveHistory(choices);
                            buildDownloadMenu();
                            if (start != 0) {
                                pushScreen(url, 1, 1);
                            } else {
                                openPage(url, null, 1, args);
                            }
                            return 0;
                        }
                    }
                } else if (browserCanvas == 1) {

                    // A value of -1 leaves the history untouched.
                    if (value >= 0) {
                        String[] urls = choices;
                        // Removes entry value by copying around it. With 5 entries and value 2,
                        // slots 0-1 are copied, then old slots 3-4 land in 2-3, since
                        // choices.length - value is 2.
                        choices = new String[urls.length - 1];
                        System.arraycopy(urls, 0, choices, 0, value);
                        System.arraycopy(urls, value + 1, choices, value, choices.length - value);
                        saveHistory(choices);
                        buildDownloadMenu();
                        // After buildDownloadMenu the menu returns to root child 1, and mode 2
                        // below does the same.
                        currentMenu = rootMenu.children[1];
                    }
                } else if (browserCanvas == 2) {

                    choices = new String[0];
                    saveHistory(choices);
                    buildDownloadMenu();
                    currentMenu = rootMenu.children[1];
                } else {
                    String text = null;
                    // Without args the 'E' prompt starts empty; with args its default is
                    // args[2][1].
                    if (args == null) {
                        text = expandPlaceholder(command, "");
                    } else {
                        int[] all2 = (int[]) args[1];
                        String[] count2 = (String[]) args[2];
                        Font v = (Font) args[4];
                        text = expandPlaceholder(command, count2[1]);
                    }
                    if (text != null) {
                        String url = normalizeUrl(text);
                        if (start != 0) {
                            pushScreen(url, 1, 1);
                        } else {
                            openPage(url, null, 1, args);
                        }
                        return 0;
                    }
                }
                return 2;
            }
            if (command.charAt(0) == 'P') {
                int value = -1;
                try {
                    value = Integer.parseInt(command.substring(1));
                    // When indexOfPage finds this id, every mode but 2 shows strings[454] and
                    // returns without running the action.
                    if ((browserCanvas != 2) && (indexOfPage(value) >= 0)) {
                        runMenu(strings[454], -1);
                        return 0;
                    } else {
                        PluginData values = null;
                        for (int j = 0; j < plugins.length; j++)
                            if (value == plugins[j].id) {
                                values = plugins[j];
                                break;
                            }
                        int all4 = -1;
                        int count4 = -1;
                        if (browserCanvas == 0) {
                            if (values != null) {
                                StringBuffer value2 = new StringBuffer();
                                value2.append(strings[377]).append(displayName(values));
                                value2.append(strings[378]).append(values.version);
                                value2.append(strings[379]).append(summary(values));


                                value2.append(strings[380]);
                                boolean flag = true;
                                // Flag bits 1, 2, 4 and 8 select strings[432] to strings[435],
                                // joined by commas. For example, flags 5 lists strings[432] and
                                // strings[434].
                                int i = 1;
                                for (int j = 0; j < 4; j++) {
                                    if ((values.flags & i) > 0) {
                                        if (!flag) value2.append(',');
                                        value2.append(strings[432 + j]);
                                        flag = false;
                                    }
                                    i *= 2;
                                }

                                value2.append(strings[381]).append(shortName(values));


                                runMenu(value2.toString(), -1);
                            }
                            return 2;
                        } else if (browserCanvas == 1) {
                            // The position is read before updatePlugin and buildPluginMenu so it
                            // can be put back afterwards.
                            all4 = rootMenu.children[2].cursor;
                            count4 = rootMenu.children[2].scroll;

                            updatePlugin(value, -1);
                        } else if (browserCanvas == 2) {
                            if (runMenu(strings[442], 1) == 0) {
                                // The second question is asked only when something would change:
                                // an entry not of type 1, or a type-1 entry whose slot 20 is set.
                                // Answer 1 cancels the whole reset.
                                boolean hints5 = false;
                                for (int j = 0; j < entries.length; j++) {
                                    if (entryTypes[j] == 1) {
                                        if (entries[j][20] != null) hints5 = true;
                                    } else hints5 = true;
                                }
                                if (hints5) {
                                    if (runMenu(strings[443], 1) == 1) return 0;
                                    // Type-1 entries stay, with slot 20 cleared. All others are
                                    // removed, and j steps back so the same index is checked again
                                    // after removeEntry.
                                    for (int j = 0; j < entries.length; j++) {
                                        if (entryTypes[j] == 1) {
                                            if ((Object[]) entries[j][20] != null) {
                                                entries[j][20] = null;
                                                continue;
                                            }
                                            continue;
                                        }
                                        removeEntry(j);
                                        j--;
                                    }

                                }
                                // settings[114] is zeroed before the loop and read after it as the
                                // count shown with messages[20]; a count of 0 shows strings[584]
                                // instead. The loop stops at the first updatePlugin call that
                                // returns false.
                                settings[114] = 0;
                                messages[20] = strings[585];
                                for (int j = 0; j < plugins.length; j++) {
                                    if (!updatePlugin(plugins[j].id, j + 1)) break;

                                }

                                if (settings[114] == 0) runMenu(strings[584], -1);
                                else runMenu(new StringBuffer().append(settings[114]).append(messages[20]).toString(), -1);
                                all4 = rootMenu.children[2].cursor;
                                count4 = rootMenu.children[2].scroll;
                            }
                        } else if (browserCanvas == 3) {

                            all4 = rootMenu.children[2].cursor;
                            count4 = rootMenu.children[2].scroll;
                            if (runMenu(strings[550], 1) == 0) {
                                setMessage(strings[652]);
                                removePlugin(value);
                            }
                        } else if (browserCanvas == 4) {
                            int j = -1;
                            for (int dele = 0; dele < enabledPlugins.length; dele++) {
                                if (enabledPlugins[dele] != value) continue;
                                j = dele;
                                break;
                            }
                            // j is 0 for the first item and -1 when the id is not enabled; neither
                            // case moves anything.
                            if (j > 0) {
                                int i = enabledPlugins[j];
                                enabledPlugins[j] = enabledPlugins[(j - 1)];
                                enabledPlugins[(j - 1)] = i;
                                saveOrder();
                                all4 = rootMenu.children[2].cursor;
                                count4 = rootMenu.children[2].scroll;
                                // The cursor follows the item up one row, and scroll is pulled
                                // down so it never exceeds the cursor: cursor 3 with scroll 3
                                // becomes 2 and 2.
                                if (count4 > --all4) count4 = all4;

                            }
                        } else if (browserCanvas == 5) {

                            int key = pickBookmark();
                            if (key >= 0) {
                                int displayName = 0;
                                // There is no break, so the last match gives the store key. It is
                                // 0 when the picked sequence matches none.
                                for (int dele = 0; dele < bookmarks.length; dele++)
                                    if (bookmarks[dele].sequence == key) displayName = bookmarks[dele].storeKey;


                                Bookmark.add(values.url, values.title, displayName, key);
                                tryOpen(strings[93]);
                            }
                        }
                        buildPluginMenu();
                        // Modes that saved no position leave all4 at -1, keeping what
                        // buildPluginMenu set.
                        if (all4 >= 0) {
                            rootMenu.children[2].cursor = all4;
                            rootMenu.children[2].scroll = count4;
                        }
                        currentMenu = rootMenu.children[2];
                        return 2;
                    }

                } catch (Throwable inputSource) {
                }

                return 2;
            }
            if (command.charAt(0) == 'H') {
                int value = Integer.parseInt(command.substring(1));
                // The number after 'H' indexes hints2 directly.
                String text = hints2[value];
                if (start != 0) {
                    pushScreen(text, 1, 1);
                } else {
                    openPage(text, null, 1, args);
                }
                return 0;
            }
            return 2;
        } catch (Throwable error) {
            return 2;
        }

    }

    String expandPlaceholder(String dele, String inputSource) {
        char v = dele.charAt(1);
        String i = null;
        String j = null;
        // 73 is 'I' and prompts with an empty field, 69 is 'E' and prompts prefilled with
        // inputSource, and 81 is 'Q' and prompts nothing. Any other second character starts a
        // history index.
        if (v == 73) {
            i = promptText("", 4);
        } else if (v == 69) {
            i = promptText(inputSource, 4);
        } else if (v != 81) {
            i = choices[Integer.parseInt(dele.substring(1))];
        }
        // Whatever is entered or picked goes into the history first, which is saved and the
        // download menu rebuilt, before the trimmed URL is returned.
        if ((i != null) && (i.length() > 0)) {
            String url = normalizeUrl(i);
            addHistory(url);
            saveHistory(choices);
            buildDownloadMenu();
            j = url;
        }
        return j.trim();
    }
}
