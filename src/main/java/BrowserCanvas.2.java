import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    static Display display;
    static int status;
    static boolean active;
    static ReaderMidlet midlet;
    static int[] settings = new int[155];
    static long[] timestamps = new long[10];
    static String[] messages = new String[32];
    static String[] strings;
    static String[] extraStrings;
    static int[] colors = {0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950,
            15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0};
    static Font font;
    static int[] values;
    static int[] codes;
    static String[] names2;
    static Image background;
    static String[] titles;
    static String[] hints2;
    static int[] cacheDates;
    static int[] cacheTimes;
    static int[] hashes;
    static MenuList rootMenu = null;
    static Bookmark[] bookmarks;
    static boolean[] enabledFlags;
    static String[] captions;
    static Object[] pageData = null;
    static boolean dirty = false;
    static int[] bookmarkTypes;
    static int[] bookmarkSizes;
    static int[] bookmarkPositions;
    static String[] bookmarkTitles;
    static String[] entryUrls;
    static String[] tokens;
    static char[] charBuffer = new char[5];
    static String[] currentItems;
    static MenuList currentMenu;
    static PluginData[] plugins;

    /**
     * Dispatches on the first letter of cmd. Return values: 2 after a folder menu, 1 when a
     * setting step ends early, -1 on a bad home id, 4 for 'T', 0 otherwise. Any Throwable,
     * including an empty cmd or a failed lookup, is swallowed and returns 0. When page is given,
     * page[1] holds the int flags and page[2] holds the string parts.
     */
    int runCommand(String cmd, Object[] page, String line) {
        try {
            String url = null; // 遷移するURL
            String[] parts = null;
            int[] flagsArr = null;

            if (page != null) {
                flagsArr = (int[]) page[1];
                parts = (String[]) page[2];
            }

            // メニュー分岐
            if (cmd.charAt(0) == 'B') {
                // {BA[seq]}ブックマークを追加
                int startIdx = 1;
                // A cmd starting "BA" adds a bookmark, and both letters are skipped before the
                // number is parsed. A plain "B" opens one.
                if (cmd.charAt(1) == 'A') {
                    startIdx = 2;
                }
                int seq = Integer.parseInt(cmd.substring(startIdx));
                bookmarks = Bookmark.getBookmarks();

                Bookmark target = null;
                // The first bookmark whose sequence matches is used. If none matches, target stays
                // null and the later dereference ends in the silent catch.
                for (int i = 0; i < bookmarks.length; i++) {
                    if (bookmarks[i].sequence == seq) {
                        target = bookmarks[i];
                        break;
                    }
                }

                if (startIdx == 1) {
                    // {B[index]}ページを表示
                    url = target.description;
                    // For a folder, a menu is shown and 2 is returned, so the url taken above is
                    // never opened.
                    if (target.isFolder) {
                        runMenu(strings[520], -1);
                        return 2;
                    }
                } else {
                    // ブックマークを追加
                    String title = null;
                    String bookmarkUrl = null;

                    // line must be "title\nurl". Without a newline, indexOf gives -1 and
                    // substring(0, -1) throws into the catch.
                    if (line != null) {
                        int pos = line.indexOf('\n');
                        title = line.substring(0, pos);
                        bookmarkUrl = line.substring(pos + 1);
                    } else {
                        title = parts[3];
                        bookmarkUrl = parts[1]; // 現在のURL
                    }
                    int parentSeq = 0;

                    // There is no break here, so the last matching bookmark sets parentSeq. It
                    // stays 0 when nothing matches.
                    for (int i = 0; i < bookmarks.length; i++) {
                        if (bookmarks[i].sequence == seq) {
                            parentSeq = bookmarks[i].storeKey;
                        }
                    }

                    Bookmark.add(title, bookmarkUrl, parentSeq, seq);
                    // ブックマークの変更
                    tryOpen(strings[93]);
                }
            } else if (cmd.charAt(0) == 'U') {
                // {U[URL]} URLを開く
                // {U}入力フィールドを開く
                if (page == null) {
                    url = expandPlaceholder(cmd, null);
                } else {
                    url = expandPlaceholder(cmd, parts[1]);
                    // Expanding to the URL already shown counts as no navigation.
                    if (url.equals(parts[1])) {
                        url = null;
                    }
                }
            } else if (cmd.charAt(0) == 'P') {
                // プラグイン呼出
                if (cmd.charAt(1) == 'D') {
                    url = messages[31] + "widget/index.html";
                } else if (cmd.charAt(1) == 'S') {
                    // プラグイン表示設定

                    if (cmd.length() == 2) {
                        runMenu(strings[508], -1);
                        return 0;
                    }

                    // "PS<n>" stores n in settings[79]. Zero and non-zero each report a different
                    // message.
                    int num = Integer.parseInt(cmd.substring(2));
                    settings[79] = num;

                    this.saveData();

                    if (num == 0) {
                        runMenu(strings[509], -1);
                    } else {
                        runMenu(strings[510], -1);
                    }
                    return 0;
                } else {
                    int plugId = Integer.parseInt(cmd.substring(1));
                    // カスタムプラグイン呼出
                    PluginData myPlugin = null;
                    for (int i = 0; i < plugins.length; i++) {
                        if (plugins[i].id == plugId) {
                            myPlugin = plugins[i];
                            break;
                        }
                    }

                    // 既に開いているプラグインならその画面に切り替える
                    int pos = this.indexOfPage(plugId);
                    // An already open plugin page is selected through settings[18] instead of
                    // being opened again.
                    if (pos >= 0) {
                        settings[18] = pos;
                        return 0;
                    }

                    String idStr = Integer.toString(plugId);
                    // With flag bit 2 and a current page, the plugin runs inside that page. The
                    // old mode is kept in flagsArr[9] before mode 40 is set. If no plugin matched
                    // the id, myPlugin is null and the catch ends the command.
                    if ((myPlugin.flags & 2) > 0 && page != null) {
                        page[20] = this.createContext("L" + plugId);
                        flagsArr[9] = flagsArr[8];
                        flagsArr[8] = 40;
                        return 0;
                    }

                    // プラグイン実行
                    pushScreen(Integer.toString(plugId), 2, 2);
                    return 0;
                }
            } else if (cmd.charAt(0) == 'H') {
                // {H[historyId]}
                if (cmd.charAt(1) == 'D') {
                    // 履歴のクリア
                    titles = new String[0];
                    hints2 = new String[0];
                    cacheDates = new int[0];
                    cacheTimes = new int[0];
                    hashes = new int[0];
                    this.trimCache();
                    buildHistoryMenu();
                    runMenu(strings[133], -1);
                } else {
                    int index = Integer.parseInt(cmd.substring(1));
                    // An index outside the history throws into the catch and nothing opens.
                    url = hints2[index];
                }
            } else if (cmd.charAt(0) == 'S') {
                // {S??}
                char command = cmd.charAt(1);

                // 個別設定変更
                if (command == 'V' || command == 'O') {
                    // ch1 takes a digit or a letter from 'A' up, counted from 10, while ch2 is a
                    // single decimal digit. For example, "SVB2" gives ch1 = 11 and ch2 = 2, which
                    // stores 2 in settings[51 + 11] = settings[62].
                    int ch1 = cmd.charAt(2) - '0', ch2 = cmd.charAt(3) - '0';
                    if (cmd.charAt(2) >= 'A') {
                        ch1 = cmd.charAt(2) - 'A' + 10;
                    }
                    int start = (command == 'O') ? 63 : 51;

                    // "SO9x" first requires the PIN. With x = 1, a confirmed new PIN from
                    // currentItems[0] is kept in messages[11]. The flow then falls through and
                    // still stores x in settings[72].
                    if (command == 'O' && ch1 == 9) {
                        if (!this.enterPin(true)) {
                            return 1;
                        }
                        String message = strings[602];
                        if (ch2 == 1) {
                            if (!this.confirmPin()) {
                                return 1;
                            }
                            messages[11] = currentItems[0];
                            message = strings[603];
                        }
                        runMenu(message + strings[604], -1);
                    }

                    // For "SO53", cancelling or entering empty text returns 1 before the setting
                    // or the radio marks change.
                    if (command == 'O' && ch1 == 5 && ch2 == 3) {
                        String text = promptText(messages[10], 4);
                        if (text == null || text.length() == 0) {
                            return 1;
                        }
                        messages[10] = text;
                    }

                    // メニュー変更
                    for (int j = 0; j < currentMenu.labels.length; j++) {
                        currentMenu.labels[j] = " " + currentMenu.labels[j].substring(1);
                        if (j == ch2) {
                            currentMenu.labels[j] = "@" + currentMenu.labels[j].substring(1);
                        }
                    }

                    int returnCode = 1;
                    if (command == 'V') {
                        // "SV9x" picks the string set by suffix: x = 0 uses "", 1 uses "_eng", 2
                        // uses "_prt". settings[60] is the same slot that settings[51 + 9] writes
                        // below.
                        if (ch1 == 9) {
                            String lang = "";
                            if (ch2 == 1) {
                                lang = "_eng";
                            } else if (ch2 == 2) {
                                // ポルトガル語
                                lang = "_prt";
                            }

                            settings[60] = ch2;
                            this.loadStrings(lang, false);

                            MenuList menu;
                            // After the strings reload, currentMenu is found again by the fixed
                            // path 4 → 0 → 9 from rootMenu. That path must follow the menu layout.
                            menu = rootMenu;
                            menu.selectedIndex = 4;
                            menu = menu.children[4];
                            menu.selectedIndex = 0;
                            menu = menu.children[0];
                            menu.selectedIndex = 9;
                            currentMenu = menu.children[9];
                            runMenu(strings[135], -1);
                            returnCode = 0;
                        }

                        if (ch1 == 2 || ch1 == 0 || ch1 == 3 || ch1 == 8) {
                            runMenu(strings[134], -1);
                        }
                    }

                    // This runs after any menu messages, so the new value is saved even when a
                    // message was shown first.
                    settings[start + ch1] = ch2;
                    this.saveData();
                    return returnCode;
                } else if (command == 'C') {
                    // "SC" copies settings[77..78] into settings[75..76].
                    settings[75] = settings[77];
                    settings[76] = settings[78];
                    this.saveData();
                    return 1;
                } else if (command == 'H') {
                    // ホームページ設定
                    MenuList currentM = currentMenu;
                    int ch1 = cmd.charAt(2) - '0';

                    // 指定IDを使う
                    if (ch1 == 3) {
                        try {
                            int idx = Integer.parseInt(cmd.substring(3));
                            settings[74] = 3;
                            settings[80] = idx;
                            currentM = currentM.parent;
                        } catch (Throwable e) {
                            runMenu(strings[512], -1);
                            return -1;
                        }

                    } else if (ch1 == 4) {
                        // 任意のURLを使う
                        if (parts[1] == null || !parts[1].startsWith("http")) {
                            runMenu(strings[513], -1);
                            return 1;
                        }
                        messages[9] = parts[1];

                        ch1 = 0;
                    }

                    settings[74] = ch1;
                    currentM.labels[0] = " " + messages[9];

                    // settings[80] carries meaning only for choice 3.
                    if (settings[74] < 3) {
                        settings[80] = 0;
                    }

                    // ラジオボタンを再設定
                    for (int j = 0; j < currentM.labels.length - 1; j++) {
                        currentM.labels[j] = " " + currentM.labels[j].substring(1);
                        if (j == ch1) {
                            currentM.labels[j] = "@" + currentM.labels[j].substring(1);
                        }
                    }

                    // Child 3 lists the stored ids. Each entry id has a three-character prefix
                    // before its number, and only the stored one gets marked.
                    MenuList menu = currentM.children[3];
                    for (int j = 0; j < menu.children.length; j++) {
                        int seq = Integer.parseInt(menu.ids[j].substring(3));
                        menu.labels[j] = " " + menu.labels[j].substring(1);
                        if (settings[74] == 3 && seq == settings[80]) {
                            menu.labels[j] = "@" + menu.labels[j].substring(1);
                        }
                    }

                    this.saveData();
                    return 1;
                } else if (command == 'S') {
                    // ショートカット
                    int pos = this.currentMenu.parent.selectedIndex;
                    int ch1 = Integer.parseInt(cmd.substring(3));
                    String strValue = null;

                    if (ch1 == 98) {
                        String bm = pickItem(1);
                        if (bm == null) {
                            return 1;
                        }
                        strValue = messages[23];
                        if (strValue == null) {
                            strValue = bm;
                        }
                        names2[pos] = strValue + '\n' + bm;
                    } else if (ch1 == 99) {
                        // プラグイン
                        String plugin = pickItem(2);
                        if (plugin == null) {
                            return 1;
                        }
                        strValue = null;
                        for (int i = 0; i < plugins.length; i++) {
                            if (plugins[i].key.equals(plugin)) {
                                strValue = plugins[i].title;
                                break;
                            }
                        }
                        names2[pos] = strValue + '\n' + plugin;
                    } else {
                        names2[pos] = "";
                    }

                    codes[pos] = ch1;

                    int offset, len;
                    // The slot prefix is cut from strings[316]. Slots 0 to 11 take 2 characters
                    // each, covering characters 0 to 23, and later slots take 3 characters from 24
                    // on. For example, pos 13 uses offset 27 and length 3.
                    if (pos < 12) {
                        len = 2;
                        offset = pos * len;
                    } else {
                        offset = 24 + ((pos - 12) * 3);
                        len = 3;
                    }
                    String code = strings[316].substring(offset, offset + len);
                    String description = "";
                    if (ch1 < 98) {
                        // Entries 282 to 315 have the form "<two-digit
                        // code><name>\n<description>".
                        for (int i = 282; i <= 315; i++) {
                            if (Integer.parseInt(strings[i].substring(0, 2)) == codes[pos]) {
                                int p2 = strings[i].indexOf('\n');
                                code += strings[i].substring(2, p2);
                                description = strings[i].substring(p2 + 1);
                                break;
                            }
                        }
                    } else {
                        code += strValue;
                        description = names2[pos];
                    }
                    this.currentMenu.parent.labels[pos] = code;
                    this.currentMenu.parent.details[pos] = description;
                    this.saveData();
                    return 1;
                } else if (command == 'I') {
                    // 壁紙を選択・設定する
                    if (cmd.charAt(2) - '0' == 0) {
                        try {
                            byte[] buff = this.readBytesStub(settings[0], settings[1], 0, 0, false);
                            // The record is 20480 bytes with a 4-byte big-endian length in front,
                            // so an image may be at most 20475 bytes. For example, 1000 bytes
                            // gives the header 00 00 03 E8.
                            if (buff.length + 4 >= 20480) {
                                runMenu("容量オーバーのため待受に設定できません", -1);
                            } else {
                                byte[] newBuff = new byte[20480];
                                // 先頭4バイトに画像サイズを格納
                                newBuff[0] = (byte) (buff.length >> 24);
                                newBuff[1] = (byte) (buff.length >> 16);
                                newBuff[2] = (byte) (buff.length >> 8);
                                newBuff[3] = (byte) buff.length;
                                System.arraycopy(buff, 0, newBuff, 4, buff.length);
                                this.writeRecordBytes(1000, newBuff);

                                // The image is decoded only after the record is written.
                                background = Image.createImage(buff, 0, buff.length);
                                runMenu("待受画像に設定しました", -1);
                            }
                        } catch (Throwable t) {
                            runMenu("エラーが発生しました。待受画像に設定できません", -1);
                        }
                    } else {
                        this.loadImage(true);
                    }
                } else if (command == 'R') {
                    int ch1 = cmd.charAt(2) - '0';
                    if (ch1 == 0) {
                        // "SR0" resets everything only when the confirmation returns 0.
                        if (runMenu(strings[516], 1) == 0) {
                            // 初期化を実行
                            this.resetState(true);
                            runMenu(strings[517], -1);
                            return 0;
                        }
                        return 1;
                    }

                    // "SR<n>" with n ≥ 1 uses message strings[351 + n] and request type 1 + n. For
                    // example, "SR1" gives strings[352] and type 2.
                    --ch1;
                    if (runMenu(strings[352 + ch1], 0) == 0) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The request header is u16 7, then the int settings[48], then u16 0, then
                        // a one-byte request type. "SB" uses the same header with type 0x0F.
                        writeU16(stream, 7);
                        this.writeInt(stream, settings[48]);
                        writeU16(stream, 0);
                        writeU8(stream, 2 + ch1);
                        this.setMessage(strings[355]);
                        try {
                            byte[] body = stream.toByteArray();
                            stream.close();
                            body = this.buildPacket(body, 0);

                            if (fetchData(strings[3], body) == null) {
                                throw new Exception();
                            }

                            // The pending flags are cleared only after the server answered.
                            settings[124] = 0;
                            settings[125] = 0;
                            dirty = false;
                            runMenu(strings[356], -1);
                        } catch (Throwable e) {
                            runMenu(strings[357], -1);
                        }

                    }
                } else if (command == 'B') {
                    // ブックマーク移送
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        writeU16(stream, 7);
                        this.writeInt(stream, settings[48]);
                        writeU16(stream, 0);
                        writeU8(stream, 0x0F);
                        int count = 0;
                        // ブックマーク情報
                        ByteArrayOutputStream entries = new ByteArrayOutputStream();
                        // These two placeholder bytes are overwritten with the big-endian entry
                        // count once it is known.
                        this.writeU16(entries, 0);
                        for (int i = 0; i < bookmarkPositions.length; i++) {
                            // Only slots with a positive position or size are sent.
                            if (bookmarkPositions[i] > 0 || bookmarkSizes[i] > 0) {

                                this.writeInt(entries, bookmarkPositions[i]);
                                writeU8(entries, bookmarkTypes[i]);
                                writeU8(entries, bookmarkSizes[i]);
                                this.writeString(entries, bookmarkTitles[i]);
                                this.writeString(entries, entryUrls[i]);
                                ++count;
                            }
                        }
                        byte[] newBin = entries.toByteArray();
                        // 先頭2バイトに件数を格納
                        newBin[0] = (byte) (count >> 8);
                        newBin[1] = (byte) (count);
                        // ブックマーク登録情報
                        byte[] book = new byte[7488];
                        int pos = 0;
                        byte[] myBin = this.readRecordBytes(134120, 100);
                        System.arraycopy(myBin, 0, book, pos, myBin.length);
                        pos += myBin.length;
                        myBin = this.readRecordBytes(134220, 7368);
                        System.arraycopy(myBin, 0, book, pos, myBin.length);
                        pos += myBin.length;
                        myBin = this.readRecordBytes(141588, 20);
                        System.arraycopy(myBin, 0, book, pos, myBin.length);
                        pos += myBin.length;

                        // バイナリ結合
                        writeInt(stream, book.length + newBin.length + 5120 + 13);
                        writeU8(stream, 1);
                        writeInt(stream, book.length);
                        stream.write(book);
                        writeInt(stream, newBin.length);
                        stream.write(newBin);
                        writeInt(stream, 5120);
                        myBin = this.readRecordBytes(77800, 5120);
                        stream.write(myBin);
                        byte[] body = stream.toByteArray();
                        stream.close();

                        this.setMessage(strings[518]);
                        new ByteArrayOutputStream();
                        body = this.buildPacket(body, 0);

                        if (fetchData(strings[3], body) == null) {
                            throw new Exception();
                        }
                        runMenu(strings[255], -1);
                    } catch (Throwable e) {
                        runMenu(strings[256], -1);
                    }
                    // Unlike "SR", the pending flags are cleared here whether or not the transfer
                    // succeeded.
                    settings[124] = 0;
                    settings[125] = 0;
                    dirty = false;
                }
            } else if (cmd.charAt(0) == 'L') {
                // ライブラリ
                int ch1 = cmd.charAt(1) - '0';
                if (ch1 <= 5) {

                    // When settings[49] is 182, strings[650] is used. Choices 0 to 2 are still
                    // replaced below by fixed pages under messages[3].
                    if (settings[49] == 182) {
                        url = strings[650];
                    } else {
                        url = messages[3] + strings[249 + ch1];
                    }

                    if (ch1 == 0) {
                        // メニュー
                        url = messages[3] + "menu.html";
                    } else if (ch1 == 1) {
                        url = messages[3] + "faq/question.html";
                    } else if (ch1 == 2) {
                        url = messages[3] + "inquiry.html";
                    }
                } else if (ch1 == 8) {
                    url = messages[3] + strings[521];
                } else if (ch1 == 6) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(strings[566]);
                    // settings[85] counts from 1.
                    sb.append(strings[638 + settings[85] - 1]);
                    sb.append(' ');
                    sb.append(settings[86]);
                    sb.append(strings[567]);
                    sb.append(strings[568]);
                    sb.append(settings[83]);
                    sb.append(strings[569]);
                    sb.append(strings[570]);
                    sb.append(settings[84]);
                    sb.append(strings[571]);

                    // settings[26] stays 2 only while the dialog is open, and both paths reset it
                    // to 0.
                    settings[26] = 2;
                    if (runMenu(sb.toString(), 0) == 1) {
                        settings[26] = 0;

                        this.initDate();
                        runMenu(strings[572], -1);
                    }
                    settings[26] = 0;
                } else if (ch1 == 7) {
                    this.flushState();
                    settings[25] = 1;
                    this.setSoftLabels("", strings[16]);
                    this.clearHitAreas();
                    do {
                        this.showFrame(8);
                        int key = this.pollKey();
                        ch1 = this.pollHit();
                        // A hit of 200 or more selects option hit − 200 and acts as key 8. A hit
                        // of 199 acts as exit, and any other non-negative hit only selects.
                        if (ch1 >= 200) {
                            settings[25] = ch1 - 200;
                            key = 8;
                        } else if (ch1 == 199) {
                            key = 0;
                        } else if (ch1 >= 0) {
                            settings[25] = ch1;
                        }

                        if (key == settings[109]) {
                            settings[25] = 0;
                        }
                        if (key == settings[110]) {
                            settings[25] = 1;
                        }

                        // Key 8 on option 1 leaves the loop. On option 0 it prompts with
                        // messages[8].
                        if (key == 8) {
                            if (settings[25] == 1) {
                                key = 0;
                            } else {
                                this.promptText(messages[8], 0);
                            }
                        }
                        if (key == 0 || key == 65535) {
                            break;
                        }

                    } while (true);
                } else if (ch1 == 9) {
                    if (settings[49] == 182) {
                        this.openUrl(strings[651], false);
                    } else {
                        this.openUrl("http://br.browser.example/", false);
                    }
                }
            } else if (cmd.charAt(0) == 'T') {
                // 'T' returns 4 without navigating.
                return 4;
            }

            // URLを開く
            if (url != null) {
                // When settings[70] is not 1, the URL replaces the current page after parts[10] is
                // cleared. Otherwise settings[71] chooses push mode 1 when a page is present, and
                // mode 2 is used in all other cases.
                if (page != null && settings[70] != 1) {
                    parts[10] = null;
                    this.openPage(url, null, 1, page);
                } else if (settings[71] != 0 && page != null) {
                    this.pushScreen(url, 1, 1);
                } else {
                    this.pushScreen(url, 1, 2);
                }
            }
        } catch (Throwable e) {

        }
        return 0;
    }

}
