import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
    // Display of the MIDlet
    static Display display;
    static int keyMask;
    static boolean softKeyBar;
    static ReaderMidlet midlet;
    // --- Global integer table ---
    // (127 - loading progress in percent, 122 - status code of the last page,
    //  53 - current font size index)
    /**
     * settings[0] and settings[1] act as the viewport width and height when wrapping lines and
     * scrolling.
     */
    static int[] settings = new int[155];
    static long[] timers = new long[10];
    // --- Global string table ---
    // (21 - status message of the last page)
    static String[] messages = new String[32];
    static String[] strings;
    static String[] labels;
    // --- Color table ---
    static int[] colors = {0, 0xFFFFFF, 0xFF, 0xD2D2D2, 0xF0F0F0, 0x969696, 0x787878, 0, 0xFFFFFF, 0xFF, 0xFFFFFF, 0x969696, 0xF0F0F0, 0x828282, 0xFF, 0xB4, 0xFFFFFF, 0, 0xDCDCDC, 0, 0xFFFFDC, 0};
    static Graphics graphics;
    static Font font;
    // --- Per font size index values (stored in page property 31) ---
    static int[] offsets;
    // --- Font sizes, indexed by font size index ---
    static int[] fontSizes;
    static Image[] images;
    static int[] codes;
    static String[] shortcutTargets;
    static Image background;
    static int[] defaultPalette;
    static int[] palette;
    static String[] historyTitles;
    static String[] historyUrls;
    static int[] historyDates;
    static int[] historyTimes;
    // --- Hash codes compared against resolved link addresses ---
    static int[] historyHashes;
    // Main menu
    static MenuList rootMenu = null;
    static Bookmark[] bookmarks;
    static boolean[] bookmarkPlaced;
    static String[] bookmarkActions = null;
    static String[] typedUrls = null;
    static Object[] pending = null;
    static boolean dirty = false;
    private static char[] charCache = new char[1024];
    static Vector bookmarkRows;
    String[] lines;
    static int[] feedActive;
    static int[] feedStates;
    static int[] feedIds;
    static String[] feedTitles;
    static long[] feedTimes;
    static String[] feedUrls;
    static int[] itemStates;
    static int[] itemIds;
    static int[] itemDateTimes;
    static int[] itemFeedIds;
    static String[] itemTitles;
    static String[] itemUrls;
    static char[] digits = new char[5];
    int[] newFeedIndexes;
    // Items of the list being shown
    static String[] currentItems;
    static MenuList currentMenu;
    static MenuList tabMenu;
    static MenuList popupMenu;
    static Object[][] entries = new Object[0][];
    // 1 where the cached entry wraps the running program in its slot 20
    static int[] entryTypes = new int[0];
    static Image backBuffer;
    /**
     * Each row is the row above it rotated left by one.
     */
    int[][] directionKeys = {{1,5,6,2}, {5,6,2,1}, {6,2,1,5}, {2,1,5,6}};
    Image frameImage;
    Image bottomBuffer;
    boolean dirty2;
    boolean initialized = false;
    static byte[] rawData;
    static HttpConnection connection;
    static byte[] payload;
    // --- Page structure whose images are loaded by the background task ---
    static Object[] activeEntry;
    static char[] charBuffer = new char[100];
    byte[] pendingData = null;
    // プラグイン
    static PluginData[] plugins;
    static int[] pluginOrder;
    static byte[] pluginBytes;
    static final int[] channelShifts = {8, 0, 16};
    int lastKey = -1;
    long lastKeyTime = 0;
    // class used to load resources
    static Class resourceClass;
    // start addresses of the records in the "r" record store; the last entry is the end of the last record
    static int[] rmsOffsets = {0, 21480, 72680, 82920, 134120, 134220, 141588, 141708, 149900, 370060, 500000};
    static byte[] lastRecordData = null;
    static int lastRecordId = -1;
    String[] softKeyLabels = new String[2];
    Command[] sysCmds = new Command[2];
    static int sliderX;
    static int sliderWidth;
	//-------- gestures

	// position where the pointer went down, and its current position
    static int downX;
    static int downY;
    static int curX;
    static int curY;
    static boolean pointerDown;
    static boolean pointerUsed;
    static long downTime = 0L;
    static int downID = -1;
    // touch areas: id, x, y, width, height per slot
    int[][] hitAreas = new int[100][10];
    int lastHitSlot = -1;
    int mouseState = 0;
    int mouseDownID = 0;
            /**
             * Holds Font size constants, indexed by the position getFont picks.
             */
    static final int[] fontSizeIds = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    static boolean keyReleaseLocks = false;
	/** Button id of the left soft key. */
    static final int ID_CUSTOM_SOFTKEY0 = 0xfffe;
	/** Button id of the right soft key. */
    static final int ID_CUSTOM_SOFTKEY1 = 0xffff;
    static byte[] compressed;

    void syncBookmarks() {
        try {
            byte[] data=Bookmark.serializeJournal(settings[48]);
            ByteArrayOutputStream buf=new ByteArrayOutputStream();
            writeInt(buf, settings[48]);
            writeInt(buf, 0);
            writeU8(buf, 1);
            int recordId=appendRecord(buf, data, 1);
            byte[] request=buf.toByteArray();
            buf.close();
            buf=null;
            // The request holds settings[48], an int 0, a byte 1 and the exported record. The reply is
            // narrowed to that record before import, then the bookmark menu is rebuilt. Any
            // failure leaves the current state and menus in place.
            Bookmark.merge(findRecord(fetchData(strings[3], request), recordId));
            saveBookmarks(null);
            initBookmarkMenu(-1);
        } catch(Throwable e) {
        }
    }

    void loadMenuData() {
        settings[124]=0;
        settings[125]=0;
        loadTables();
        Bookmark.load(settings[48]);
        try {
            // Layout: a u16 count, then per entry two strings and two u16 values. Read errors are
            // swallowed, and by then the arrays may already have been replaced.
            ByteArrayInputStream buf=new ByteArrayInputStream(readRecord(77800, 5120));
            int size=readU16(buf);
            historyTitles=new String[size];    //   [i]名称
            historyUrls=new String[size];    //   [i]URL
            historyDates=new int[size];       //   [i]月日
            historyTimes=new int[size];       //   [i]時刻
            historyHashes=new int[size];       //   [i]URLハッシュ
            for (int i=0; i<historyUrls.length; i++) {
                historyTitles[i]=readString(buf);
                historyUrls[i]=readString(buf);
                historyDates[i]=readU16(buf);
                historyTimes[i]=readU16(buf);
                historyHashes[i]=historyUrls[i].hashCode();
            }
            buf.close();
            buf=null;
        }catch(Throwable e) {
        }
        buildMenus();
    }

    void buildMenus() {
        // Must exist before the builders below run: they write into its slots 0 to 5, and this
        // method fills slot 6.
        rootMenu=new MenuList(null, 7);

        rootMenu.layout=1;

        initBookmarkMenu(-1);
        buildUrlMenu();
        buildPluginMenu();
        buildHistoryMenu();
        buildSettingsMenu();
        buildHelpMenu();

        rootMenu.labels[6]=strings[534];
        rootMenu.icons[6]=11;
        rootMenu.descriptions[6]=strings[535];
        rootMenu.ids[6]="TE";
    }

    Object[] createPage(String s) {
        Object page[]=new Object[25];
        int[] intData=new int[100+7];
        String[] stringData=new String[10+6];
        intData[17]=1;

        intData[70]=-1;

        intData[8]=1;
        intData[20]=-1;
        page[1]=intData;

        stringData[1]="";
        stringData[2]="";
        stringData[3]="";
        stringData[4]="";
        // messages[0] is used once and cleared, so it reaches only the next layout.
        if (messages[0]!=null) {
            stringData[4]=messages[0];
            messages[0]=null;
        }
        page[2]=stringData;

        Font font=getFont(settings[SETTING_SCREENWIDTH]/20);
        // Twice the width of "A" in the current font.
        intData[29]=font.stringWidth("A")*2;
        intData[30]=font.getHeight();             //   FontH
        intData[31]=settings[SETTING_YFONTOFFSET];

        page[4]=font;

        page[10]=new String[10];
        page[11]=new byte[10][];
        page[12]=new byte[10][][];
        page[13]=new int[10][5];
        page[14]=new String[10][];
        page[15]=new boolean[10];

        page[0]="";

        if (s==null || s.length()==0) {
            s=homeUrl();
        }

        boolean hasMode=false;
        boolean deferred=false;

        // A leading digit 0 to 3 is taken off and kept as a mode in intData[10], and the query is
        // then extracted from the rest.
        if (s!=null && s.length()>0 && (s.charAt(0)>='0' && s.charAt(0)<='3')) {
            intData[10]=s.charAt(0)-'0';    // 先頭数字指定
            hasMode=true;
            s=s.substring(1);
        }

        stringData[10]=null;

        if (s!=null && s.length()>0) {

            // With the strings[6] prefix the rest is kept in stringData[10] and no page is
            // opened.
            if (s.startsWith(strings[6])==true) {
                s=s.substring(strings[6].length());
                deferred=true;
            }

            page[0]=s;
            if (hasMode==true) {
                s=extractQuery(s, page);
            }

            if (deferred==true) {
                if (s.length()>0) {
                    stringData[10]=s;
                }
            } else {
                openPage(normalizeUrl(s), null, 1, page);
            }
        }
        stringData[13]="";
        return page;
    }

    static void initBookmarkMenu(int currentFolder) {
        // Every bookmark list shares these seven actions, strings[104] to [110]. bookmarkPlaced is reset
        // here, so each rebuild places all bookmarks again.
        bookmarkActions=new String[7];
        System.arraycopy(strings, 104, bookmarkActions, 0, 7);
        bookmarks=Bookmark.getBookmarks();
        bookmarkPlaced=new boolean[bookmarks.length];

        rootMenu.labels[0]=strings[472];  //   Bookmark
        rootMenu.icons[0]=5;
        rootMenu.descriptions[0]=strings[473]; //   操作案内
        rootMenu.children[0]=buildBookmarkList(rootMenu, 0, currentFolder);
    }

    static MenuList buildBookmarkList(MenuList mnuParent, int parentId, int currentFolder) {
        boolean hasFolder=false;
        int count=0;
        // First pass only sizes the list: one slot per child plus a trailing "add" entry.
        for (int i=0; i<bookmarks.length; i++) {
            if (bookmarks[i].parentSequence==parentId) {
                count++;
            }
        }
        MenuList mnu=new MenuList(mnuParent, count+1);
        mnu.actions=bookmarkActions;
        int j=0;
        for (int i=0; i<bookmarks.length; i++) {
            Bookmark bk=bookmarks[i];
            if (bk.parentSequence!=parentId) {    // 親ID
                continue;
            }
            // bookmarkPlaced is shared across the whole recursive build, so each bookmark is placed at
            // most once even if it is reached again.
            if (bookmarkPlaced[i]) {
                continue; // 追加済み
            }
            bookmarkPlaced[i]=true;
            if (bk.isFolder) {   //   フォルダ
                mnu.labels[j]=bk.name;     //   フォルダ名
                mnu.icons[j]=15;
                mnu.descriptions[j]=bk.name; //   フォルダ名
                mnu.ids[j]="B"+(bk.sequence);     //   BookmarkId
                mnu.children[j]=buildBookmarkList(mnu, bk.sequence, currentFolder);
                hasFolder=true;
            } else {
                mnu.labels[j]=bk.name;     //   Bookmark名
                if (bk.description.endsWith(strings[449])) {
                    mnu.icons[j]=13;
                } else {
                    mnu.icons[j]=14;       //   Bookmark
                }
                mnu.descriptions[j]=bk.name+'\n'+bk.description;   //   名称＋URL
                mnu.ids[j]="B"+(bk.sequence);     //   BookmarkId
                mnu.children[j]=null;
            }
            j++;
        }
        // The trailing pinned entry carries the parent folder id in "BA"+parentId, so adding
        // targets the folder being shown.
        mnu.labels[j]=strings[474];
        mnu.descriptions[j]=strings[475]; //   操作案内
        mnu.ids[j]="BA"+(parentId);
        mnu.hidden[j]=true;
        // Only the list for folder currentFolder is remembered; passing -1 matches no folder.
        if (currentFolder>=0 && currentFolder==parentId) {   //   カレントフォルダ
            currentMenu=mnu;
        }
        // Layout 1 when the list holds a folder, 2 for a subfolder without folders, 4 for the top
        // level without folders.
        if (hasFolder) {   //   フォルダあり
            mnu.layout=1;
        } else {
            if (parentId>0) {
                mnu.layout=2;
            } else {
                mnu.layout=4;   //   最上位階層
            }
        }
        return mnu;
    }

    static void buildUrlMenu() {
        // typedUrls is read once and cached. A read error leaves it empty, so the menu then shows
        // only the two fixed entries.
        if (typedUrls==null) {
            try {
                ByteArrayInputStream buf=new ByteArrayInputStream(readRecord(72680, 5120));
                int count=readU16(buf);
                typedUrls=new String[count];
                for (int i=0; i<count; i++) {
                    typedUrls[i]=readString(buf);
                }
                buf.close();
                buf=null;
            } catch(Throwable e) {
                typedUrls=new String[0];
            }
        }
        MenuList mnu=new MenuList(rootMenu, typedUrls.length+2);
        mnu.layout=0;
        int j=0;
        for (int i=0; i<2; i++) {
            mnu.labels[j]=strings[114+i];
            mnu.descriptions[j]=strings[117+i];
            // The fixed entries take labels, descriptions and ids from three parallel blocks of
            // strings, three indexes apart, and only the second is pinned.
            mnu.ids[j]=strings[120+i];
            if (i==1) {
                mnu.hidden[j]=true;
            }
            j++;
        }
        for (int i=0; i<typedUrls.length; i++) {
            mnu.labels[j]=typedUrls[i];
            mnu.descriptions[j]=typedUrls[i];
            mnu.ids[j]="U"+(i);
            j++;
        }
        mnu.actions=new String[4];
        System.arraycopy(strings, 476, mnu.actions, 0, 4);
        rootMenu.labels[1]=strings[481];
        rootMenu.icons[1]=6;
        rootMenu.descriptions[1]=strings[482]; //   操作案内
        rootMenu.children[1]=mnu;
    }

    static void buildPluginMenu() {
        if (rootMenu==null) return;
        MenuList mnu=new MenuList(rootMenu, plugins.length+1);
        mnu.layout=4;
        mnu.pluginList=true;
        String abc="　　　　";
        // Each pluginOrder entry is looked up by plugin id, and the list holds plugins.length+1
        // slots. pluginOrder may be no longer than plugins, or it would write into the final "PD"
        // slot.
        for (int i=0; i<pluginOrder.length; i++) {
            int index=-1;
            for (int j=0; j<plugins.length; j++) {
                PluginData pd=plugins[j];
                if (pluginOrder[i]==pd.id) {
                    index=j;
                    break;
                }
            }
            PluginData pd=plugins[index];
            String s=localizedName(pd);
            String s2=localizedCaption(pd); // 短縮名
            mnu.descriptions[i]=s2;
            mnu.ids[i]="P"+pd.id;
            int il=1;
            String s3="";
            for (int k=0; k<4; k++) {   // 最大4ビット
                if ((pd.flags&il)>0) {
                    s3+=abc.charAt(k);
                }
                il*=2;
            }
            String text=s;
            // Labels are cut to fit the screen width less 10 pixels.
            int maxWidth=settings[SETTING_SCREENWIDTH]-10;  // 右端の余白
            int len=fitText(font, text, 0, text.length(), maxWidth);
            mnu.labels[i]=text.substring(0, len);
        }
        mnu.actions=new String[6];
        System.arraycopy(strings, 483, mnu.actions, 0, 6);
        int last=plugins.length;
        mnu.labels[last]=strings[489];
        mnu.descriptions[last]=strings[490];
        mnu.ids[last]="PD";
        last++;
        last++;
        rootMenu.labels[2]=strings[495];
        rootMenu.icons[2]=7;
        rootMenu.descriptions[2]=strings[496]; //   操作案内
        rootMenu.children[2]=mnu;
    }

    static void buildHistoryMenu() {
        if (rootMenu==null) return;
        int groupCount=0;
        int lastDate=0;
        // Counts runs of equal consecutive dates, one group per run, so same-day entries must be
        // adjacent. A date equal to the starting 0 opens no group.
        for (int i=0; i<historyDates.length; i++) {
            if (lastDate!=historyDates[i]) {
                groupCount++;
                lastDate=historyDates[i];
            }
        }
        MenuList mnuHst=new MenuList(rootMenu, groupCount+1);
        mnuHst.layout=1;
        groupCount=0;
        lastDate=0;
        String[] actions={strings[480]};
        for (int i=0; i<historyDates.length; i++) {
            if (lastDate!=historyDates[i]) {
                // Dates are stored as MMDD and times as HHMM, so 815 reads 08月15日 and 930 reads
                // 09:30.
                int iMonth=historyDates[i]/100;
                int iDay=historyDates[i]%100;
                String dateLabel=""+(iMonth/10)+(iMonth%10)+'月'+(iDay/10)+(iDay%10)+'日';   //   例）08月15日
                if (settings[60]>0) {
                    // The English form takes month names from strings[638] onward, indexed by
                    // month minus one.
                    dateLabel=""+strings[638+iMonth-1]+' '+iDay;    // 英文
                }
                mnuHst.labels[groupCount]=dateLabel;
                // A group id is the index of the first history entry of its run, and child ids are
                // "H" plus that entry's index into the history arrays.
                mnuHst.ids[groupCount]=Integer.toString(i);
                int iCount=1;
                for (int j=i+1; j<historyDates.length; j++) {
                    if (historyDates[j]!=historyDates[i]) {
                        break;
                    }
                    iCount++;
                }
                MenuList mnuDate=new MenuList(mnuHst, iCount);
                mnuDate.layout=4;
                for (int j=0; j<iCount; j++) {
                    int iMnuIdx=i+j;
                    int hh=historyTimes[iMnuIdx]/100;
                    int mm=historyTimes[iMnuIdx]%100;
                    String description=dateLabel+" "+hh/10+hh%10+':'+mm/10+mm%10+"\n"+historyTitles[iMnuIdx]+"\n"+historyUrls[iMnuIdx];
                    mnuDate.labels[j]=historyTitles[iMnuIdx];
                    mnuDate.descriptions[j]=description;
                    mnuDate.ids[j]="H"+(iMnuIdx);
                }
                mnuHst.children[groupCount]=mnuDate;
                mnuDate.actions=actions;
                lastDate=historyDates[i];
                groupCount++;
            }
        }
        mnuHst.labels[groupCount]=strings[497];
        mnuHst.descriptions[groupCount]=strings[498];
        mnuHst.ids[groupCount]="HD";
        mnuHst.layout=1;
        rootMenu.labels[3]=strings[499];
        rootMenu.icons[3]=8;
        rootMenu.descriptions[3]=strings[500]; //   操作案内
        rootMenu.children[3]=mnuHst;
    }

    static void buildSettingsMenu() {
        if (rootMenu==null) return;
        MenuList mnu=new MenuList(rootMenu, 8);
        mnu.layout=1;
        for (int i=0; i<8; i++) {
            mnu.setItem(strings[136+i], i);
            if (i==0 || i==6) {
                int labelBase=144;
                int settingBase=51;
                int rowCount=10;
                int rowLabelCount=rowCount;
                if (i==6) {
                    labelBase=183;
                    settingBase=63;
                    rowCount=7;
                    rowLabelCount=8;
                    if (settings[97]>0) {
                        rowCount=8;
                    }
                }
                MenuList rowMenu=new MenuList(mnu, rowCount);
                rowMenu.layout=1;
                // The item cursor starts past all rowLabelCount row labels even when rowCount is one less (row
                // 6 without settings[97]), so the 8th row label is still skipped over.
                int itemLabel=labelBase+1+rowLabelCount;
                for (int k=0; k<rowMenu.labels.length; k++) {
                    // 各行の項目数は 'A' からの文字差で表される
                    int len=strings[labelBase].charAt(k)-'A';
                    MenuList mnuItem=new MenuList(rowMenu, len);
                    mnuItem.layout=2;
                    for (int l=0; l<len; l++) {
                        mnuItem.setItem(strings[itemLabel], l);
                        // The digit at position 2 of the item id picks which settings slot past settingBase
                        // holds the current choice. That item's first character is replaced by '@'
                        // to mark it.
                        int slot=mnuItem.ids[l].charAt(2)-'0';
                        if (l==settings[settingBase+slot]) {
                            mnuItem.labels[l]='@'+mnuItem.labels[l].substring(1);
                        }
                        itemLabel++;
                    }
                    rowMenu.setItem(strings[labelBase+1+k], k);
                    rowMenu.children[k]=mnuItem;
                }
                mnu.children[i]=rowMenu;
            } else if (i==1) {
                MenuList pointerMenu=new MenuList(mnu, 5);
                pointerMenu.ids[0]=mnu.ids[i];
                pointerMenu.ids[1]=mnu.ids[i];
                pointerMenu.ids[2]=mnu.ids[i];
                pointerMenu.ids[3]=mnu.ids[i];
                pointerMenu.ids[4]=mnu.ids[i];
                pointerMenu.descriptions[0]=strings[501];
                pointerMenu.descriptions[1]=strings[502];
                pointerMenu.descriptions[2]=strings[501];
                pointerMenu.descriptions[3]=strings[502];
                pointerMenu.descriptions[4]=strings[502];
                // Every rebuild reseeds settings[77] and settings[78] from settings[75] and settings[76].
                settings[77]=settings[75];
                settings[78]=settings[76];
                pointerMenu.layout=3;
                mnu.children[i]=pointerMenu;
            } else if (i==2) {
                MenuList homeMenu=new MenuList(mnu, 5);
                homeMenu.layout=1;
                homeMenu.setItem(" "+messages[9]+"\n"+messages[9]+"\nSH0", 0);
                for (int k=1; k<5; k++) {
                    homeMenu.setItem(strings[215+k], k);
                }
                // settings[74] is the selected entry of this submenu and is marked with '@'.
                homeMenu.labels[settings[74]]='@'+homeMenu.labels[settings[74]].substring(1);
                mnu.children[i]=homeMenu;
                int max=0;
                // Only plugins with flag bit 1 set are listed under entry 3. One is marked when
                // entry 3 is selected and its id equals settings[80].
                for (int k=0; k<plugins.length; k++) {
                    PluginData pd=plugins[k];
                    if ((pd.flags&1)>0) {   // ON
                        max++;
                    }
                }
                if (max>0) {
                    MenuList homePluginMenu=new MenuList(homeMenu, max);
                    homePluginMenu.layout=2;
                    int id=0;
                    for (int k=0; k<plugins.length; k++) {
                        PluginData pd=plugins[k];
                        if ((pd.flags&1)>0) {   // ON
                            homePluginMenu.labels[id]=" "+pd.name;
                            if (settings[74]==3 && pd.id==settings[80]) {
                                homePluginMenu.labels[id]='@'+pd.name;
                            }
                            homePluginMenu.descriptions[id]=pd.description;
                            homePluginMenu.ids[id]="SH3"+pd.id;
                            id++;
                        }
                    }
                    homeMenu.children[3]=homePluginMenu;
                }
            } else if (i==3) {
                int functionCount=34;
                MenuList functionMenu=new MenuList(null, functionCount);
                functionMenu.layout=2;
                for (int l=0; l<functionCount; l++) {
                    String entry=strings[282+l];
                    int w=entry.indexOf('\n');
                    functionMenu.labels[l]=entry.substring(2, w); //   名称
                    functionMenu.descriptions[l]=entry.substring(w+1);  //   操作
                    functionMenu.ids[l]="SSS"+(entry.substring(0,2));  //   キーコード
                }
                MenuList shortcutMenu=new MenuList(mnu, 24);
                shortcutMenu.layout=1;
                int begin=0;
                for (int j=0; j<shortcutMenu.labels.length; j++) {
                    // strings[316] packs the row prefixes back to back: the first 12 rows take 2
                    // characters each and rows 12 to 23 take 3, so begin advances by 2+(j/12).
                    int len=2+(j/12);
                    String k=strings[316].substring(begin, begin+len);
                    shortcutMenu.descriptions[j]="";
                    if (codes[j]<98) {
                        // Entries 282 to 315 start with a two-digit key code, then the name up to
                        // '\n', then the description. The first entry whose code equals codes[j]
                        // supplies the text.
                        for (int l=282; l<315+1; l++) {
                            if (Integer.parseInt(strings[l].substring(0,2))==codes[j]) {
                                int w=strings[l].indexOf('\n');
                                k+=strings[l].substring(2, w);
                                shortcutMenu.descriptions[j]=strings[l].substring(w+1);
                                break;
                            }
                        }
                    } else {
                        String s=shortcutTargets[j];
                        int ll=s.indexOf('\n');
                        if (ll<0) {
                            ll=s.length();
                        }
                        k+=s.substring(0, ll);
                        shortcutMenu.descriptions[j]=s;
                    }
                    shortcutMenu.labels[j]=k;
                    shortcutMenu.ids[j]="SSK"+(i);
                    shortcutMenu.children[j]=functionMenu;
                    begin+=len;
                }
                // One key list is shared by all 24 rows, so its parent is set here by hand instead
                // of being taken from the constructor.
                functionMenu.autoParent=false;
                functionMenu.parent=shortcutMenu;
                mnu.children[i]=shortcutMenu;
            } else if (i==4) {
                MenuList dataMenu=new MenuList(mnu, 4);
                dataMenu.layout=2;
                for (int j=0; j<4; j++) {
                    dataMenu.setItem(strings[224+j], j);
                }
                mnu.children[i]=dataMenu;
            } else if (i==5) {
                MenuList wallpaperMenu=new MenuList(mnu, 1);
                wallpaperMenu.layout=2;
                wallpaperMenu.setItem(strings[228], 0);
                mnu.children[i]=wallpaperMenu;
            }
        }
        rootMenu.labels[4]=strings[503];
        rootMenu.icons[4]=9;
        rootMenu.descriptions[4]=strings[504]; //   操作案内
        rootMenu.children[4]=mnu;
    }

    static void buildHelpMenu() {
        MenuList mnuHelp=null;
        if (settings[49]==182) {
            mnuHelp=new MenuList(rootMenu, 3);
            mnuHelp.setItem(strings[240], 0);
            mnuHelp.setItem(strings[246], 1);
            mnuHelp.setItem(strings[248], 2);
        } else {
            mnuHelp=new MenuList(rootMenu, 7);
            int id=0;
            // Ten help messages minus the three skipped indexes fill exactly the seven slots.
            for (int i=0; i<10; i++) {
                if (i==5 || i==6 || i==8) {
                    continue; // SKIP
                }
                mnuHelp.setItem(strings[239+i], id);
                id++;
            }
        }
        rootMenu.labels[5]=strings[505];
        rootMenu.icons[5]=10;
        rootMenu.descriptions[5]=strings[506]; //   操作案内
        rootMenu.children[5]=mnuHelp;
    }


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
                        showDialog(strings[520], -1);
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
                    int parentKey = 0;

                    // There is no break here, so the last matching bookmark sets parentKey. It
                    // stays 0 when nothing matches.
                    for (int i = 0; i < bookmarks.length; i++) {
                        if (bookmarks[i].sequence == seq) {
                            parentKey = bookmarks[i].storeKey;
                        }
                    }

                    Bookmark.add(title, bookmarkUrl, parentKey, seq);
                    // ブックマークの変更
                    saveBookmarks(strings[93]);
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
                        showDialog(strings[508], -1);
                        return 0;
                    }

                    // "PS<n>" stores n in settings[79]. Zero and non-zero each report a different
                    // message.
                    int num = Integer.parseInt(cmd.substring(2));
                    settings[79] = num;

                    this.saveData();

                    if (num == 0) {
                        showDialog(strings[509], -1);
                    } else {
                        showDialog(strings[510], -1);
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
                    int pos = this.indexOfTab(plugId);
                    // An already open plugin page is selected through settings[18] instead of
                    // being opened again.
                    if (pos >= 0) {
                        settings[18] = pos;
                        return 0;
                    }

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
                    historyTitles = new String[0];
                    historyUrls = new String[0];
                    historyDates = new int[0];
                    historyTimes = new int[0];
                    historyHashes = new int[0];
                    trimCache();
                    buildHistoryMenu();
                    showDialog(strings[133], -1);
                } else {
                    int index = Integer.parseInt(cmd.substring(1));
                    // An index outside the history throws into the catch and nothing opens.
                    url = historyUrls[index];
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
                        showDialog(message + strings[604], -1);
                    }

                    // For "SO53", cancelling or entering empty text returns 1 before the setting
                    // or the radio marks change.
                    if (command == 'O' && ch1 == 5 && ch2 == 3) {
                        String text = promptText(messages[10], INPUT_URL);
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
                            menu.selected = 4;
                            menu = menu.children[4];
                            menu.selected = 0;
                            menu = menu.children[0];
                            menu.selected = 9;
                            currentMenu = menu.children[9];
                            showDialog(strings[135], -1);
                            returnCode = 0;
                        }

                        if (ch1 == 2 || ch1 == 0 || ch1 == 3 || ch1 == 8) {
                            showDialog(strings[134], -1);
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
                            showDialog(strings[512], -1);
                            return -1;
                        }

                    } else if (ch1 == 4) {
                        // 任意のURLを使う
                        if (parts[1] == null || !parts[1].startsWith("http")) {
                            showDialog(strings[513], -1);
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

                    // Child 3 lists the stored ids (absent without home-capable plugins). Each
                    // entry id has a three-character prefix before its number, and only the
                    // stored one gets marked.
                    MenuList menu = currentM.children[3];
                    for (int j = 0; menu != null && j < menu.children.length; j++) {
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
                    int pos = currentMenu.parent.selected;
                    int ch1 = Integer.parseInt(cmd.substring(3));
                    String strValue = null;

                    if (ch1 == 98) {
                        String bm = pickItem(PICK_BOOKMARKS);
                        if (bm == null) {
                            return 1;
                        }
                        strValue = messages[23];
                        if (strValue == null) {
                            strValue = bm;
                        }
                        shortcutTargets[pos] = strValue + '\n' + bm;
                    } else if (ch1 == 99) {
                        // プラグイン
                        String plugin = pickItem(PICK_PLUGIN);
                        if (plugin == null) {
                            return 1;
                        }
                        strValue = null;
                        for (int i = 0; i < plugins.length; i++) {
                            if (plugins[i].sourceUrl.equals(plugin)) {
                                strValue = plugins[i].name;
                                break;
                            }
                        }
                        shortcutTargets[pos] = strValue + '\n' + plugin;
                    } else {
                        shortcutTargets[pos] = "";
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
                        description = shortcutTargets[pos];
                    }
                    currentMenu.parent.labels[pos] = code;
                    currentMenu.parent.descriptions[pos] = description;
                    this.saveData();
                    return 1;
                } else if (command == 'I') {
                    // 壁紙を選択・設定する
                    if (cmd.charAt(2) - '0' == 0) {
                        try {
                            byte[] buff = readBytes(settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT], 0, 0, false);
                            // The record is 20480 bytes with a 4-byte big-endian length in front,
                            // so an image may be at most 20475 bytes. For example, 1000 bytes
                            // gives the header 00 00 03 E8.
                            if (buff.length + 4 >= 20480) {
                                showDialog("容量オーバーのため待受に設定できません", -1);
                            } else {
                                byte[] newBuff = new byte[20480];
                                // 先頭4バイトに画像サイズを格納
                                newBuff[0] = (byte) (buff.length >> 24);
                                newBuff[1] = (byte) (buff.length >> 16);
                                newBuff[2] = (byte) (buff.length >> 8);
                                newBuff[3] = (byte) buff.length;
                                System.arraycopy(buff, 0, newBuff, 4, buff.length);
                                writeRecord(1000, newBuff);

                                // The image is decoded only after the record is written.
                                background = Image.createImage(buff, 0, buff.length);
                                showDialog("待受画像に設定しました", -1);
                            }
                        } catch (Throwable t) {
                            showDialog("エラーが発生しました。待受画像に設定できません", -1);
                        }
                    } else {
                        this.loadImage(true);
                    }
                } else if (command == 'R') {
                    int ch1 = cmd.charAt(2) - '0';
                    if (ch1 == 0) {
                        // "SR0" resets everything only when the confirmation returns 0.
                        if (showDialog(strings[516], 1) == 0) {
                            // 初期化を実行
                            this.resetState(true);
                            showDialog(strings[517], -1);
                            return 0;
                        }
                        return 1;
                    }

                    // "SR<n>" with n ≥ 1 uses message strings[351 + n] and request type 1 + n. For
                    // example, "SR1" gives strings[352] and type 2.
                    --ch1;
                    if (showDialog(strings[352 + ch1], 0) == 0) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The request header is u16 7, then the int settings[48], then u16 0, then
                        // a one-byte request type. "SB" uses the same header with type 0x0F.
                        writeU16(stream, 7);
                        writeInt(stream, settings[48]);
                        writeU16(stream, 0);
                        writeU8(stream, 2 + ch1);
                        this.setMessage(strings[355]);
                        try {
                            byte[] body = stream.toByteArray();
                            stream.close();
                            body = wrapRequest(body, 0);

                            if (fetchData(strings[3], body) == null) {
                                throw new Exception();
                            }

                            // The pending flags are cleared only after the server answered.
                            settings[124] = 0;
                            settings[125] = 0;
                            dirty = false;
                            showDialog(strings[356], -1);
                        } catch (Throwable e) {
                            showDialog(strings[357], -1);
                        }

                    }
                } else if (command == 'B') {
                    // ブックマーク移送
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        writeU16(stream, 7);
                        writeInt(stream, settings[48]);
                        writeU16(stream, 0);
                        writeU8(stream, 0x0F);
                        int count = 0;
                        // ブックマーク情報
                        ByteArrayOutputStream feedData = new ByteArrayOutputStream();
                        // These two placeholder bytes are overwritten with the big-endian entry
                        // count once it is known.
                        writeU16(feedData, 0);
                        for (int i = 0; i < feedIds.length; i++) {
                            // Only slots with a positive position or size are sent.
                            if (feedIds[i] > 0 || feedStates[i] > 0) {

                                writeInt(feedData, feedIds[i]);
                                writeU8(feedData, feedActive[i]);
                                writeU8(feedData, feedStates[i]);
                                writeString(feedData, feedTitles[i]);
                                writeString(feedData, feedUrls[i]);
                                ++count;
                            }
                        }
                        byte[] newBin = feedData.toByteArray();
                        // 先頭2バイトに件数を格納
                        newBin[0] = (byte) (count >> 8);
                        newBin[1] = (byte) (count);
                        // ブックマーク登録情報
                        byte[] settingsData = new byte[7488];
                        int pos = 0;
                        byte[] myBin = readRecord(134120, 100);
                        System.arraycopy(myBin, 0, settingsData, pos, myBin.length);
                        pos += myBin.length;
                        myBin = readRecord(134220, 7368);
                        System.arraycopy(myBin, 0, settingsData, pos, myBin.length);
                        pos += myBin.length;
                        myBin = readRecord(141588, 20);
                        System.arraycopy(myBin, 0, settingsData, pos, myBin.length);
                        pos += myBin.length;

                        // バイナリ結合
                        writeInt(stream, settingsData.length + newBin.length + 5120 + 13);
                        writeU8(stream, 1);
                        writeInt(stream, settingsData.length);
                        stream.write(settingsData);
                        writeInt(stream, newBin.length);
                        stream.write(newBin);
                        writeInt(stream, 5120);
                        myBin = readRecord(77800, 5120);
                        stream.write(myBin);
                        byte[] body = stream.toByteArray();
                        stream.close();

                        this.setMessage(strings[518]);
                        new ByteArrayOutputStream();
                        body = wrapRequest(body, 0);

                        if (fetchData(strings[3], body) == null) {
                            throw new Exception();
                        }
                        showDialog(strings[255], -1);
                    } catch (Throwable e) {
                        showDialog(strings[256], -1);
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
                    if (showDialog(sb.toString(), 0) == 1) {
                        settings[26] = 0;

                        initDate();
                        showDialog(strings[572], -1);
                    }
                    settings[26] = 0;
                } else if (ch1 == 7) {
                    this.resetGameKeys();
                    settings[25] = 1;
                    this.setSoftLabels("", strings[16]);
                    this.clearHitAreas();
                    do {
                        this.showFrame(8);
                        int key = this.getKeyPressed();
                        ch1 = this.pollHit();
                        // A hit of 200 or more selects option hit − 200 and acts as key 8. A hit
                        // of 199 acts as exit, and any other non-negative hit only selects.
                        if (ch1 >= HIT_RELEASED) {
                            settings[25] = ch1 - HIT_RELEASED;
                            key = 8;
                        } else if (ch1 == HIT_RELEASED_NONE) {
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
                        if (key == 0 || key == ID_CUSTOM_SOFTKEY1) {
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


    // Commands start with 'B' (bookmark), 'U' (URL history), 'P' (plugin) or 'H'.
    // Returns 0 when a page was opened or a message shown, 2 when the menu stays.
    int handleCommand(String command, Object[] args, int action) {
        // Any exception in any branch, such as a bad number, a missing bookmark or a short array,
        // ends here as 2, leaving the menu shown.
        try {
            // 0: open in the current page, otherwise open on a new screen
            int newScreen = (((settings[70]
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
                } catch (Throwable e) {
                }
                // The menu is rebuilt at the mark's parent folder. Without a mark, the folder
                // sequence is read from the third character on, and if that fails too, the outer
                // catch returns 2.
                int folderSeq = ((mark != null) ? mark.parentSequence : Integer.parseInt(command.substring(2)));
                if ((action == 0) || (action == 1)) {

                    if (mark != null) {
                        if (action == 0) {
                            // Action 0 edits the name and action 1 the description, which is stored as
                            // a normalized URL. An empty or cancelled prompt keeps the old value,
                            // and the message is strings[94] or strings[95].
                            String text = promptText(mark.name, 0);
                            if ((text != null) && (text.length() > 0)) mark.name = text;
                        } else {
                            String text = promptText(mark.description, 0);
                            if ((text != null) && (text.length() > 0)) mark.description = normalizeUrl(text);
                        }
                        Bookmark.update(mark, mark.name, mark.description, mark.parentSequence);
                        saveBookmarks(strings[94 + action]);
                    }
                } else if (action == 2) {

                    if (mark != null) {
                        int folder = pickBookmark();
                        // A negative pick means nothing was chosen, so the list is only reloaded.
                        if (folder < 0) {
                            bookmarks = Bookmark.getBookmarks();
                        } else if ((!mark.isFolder) || (!isDescendant(bookmarks, folder, mark.sequence))) {
                            Bookmark.update(mark, mark.name, mark.description, folder);
                            saveBookmarks(strings[102]);
                        } else {
                            showDialog(strings[101], -1);
                        }
                    }
                } else if (action == 3) {
                    String text = promptText("", 0);
                    int parentSeq = 0;
                    int parentKey = 0;
                    int k = 0;
                    // There is no break, so the last bookmark whose sequence is folderSeq supplies the
                    // parent and store key. With no match, both stay 0.
                    for (; k < bookmarks.length; k++)
                        if (bookmarks[k].sequence != folderSeq)
                            continue;
                        else {
                            parentSeq = bookmarks[k].sequence;
                            parentKey = bookmarks[k].storeKey;
                        }

                    if ((text != null) && (text.length() > 0)) {
                        Bookmark.addAndGetSequence(text, parentKey, parentSeq);
                        saveBookmarks(strings[100]);
                        bookmarks = Bookmark.getBookmarks();
                    }
                } else if (action == 4) {
                    if ((mark != null) && (showDialog(strings[519], 1) == 0)) {
                        Bookmark.remove(mark);
                        saveBookmarks(strings[98]);
                    }
                } else if (action == 5) {
                    // The item above the cursor is swapped with this one, so the top item cannot
                    // move up. Items carry a one-character prefix before the sequence number. If
                    // either sequence is missing from bookmarks, the -1 index throws and the outer
                    // catch returns 2.
                    if ((mark != null) && (currentMenu.selected > 0)) {
                        int seq = Integer.parseInt(currentMenu.ids[currentMenu.selected].substring(1));
                        int prevSeq = Integer.parseInt(currentMenu.ids[(currentMenu.selected - 1)].substring(1));
                        int j = -1;
                        int i = -1;
                        int k = 0;
                        for (; k < bookmarks.length; k++)
                            if (bookmarks[k].sequence == seq)
                                j = k;
                            else if (bookmarks[k].sequence == prevSeq) i = k;

                        bookmarks[j] = bookmarks[i];
                        bookmarks[i] = mark;
                        saveBookmarks(null);
                        bookmarks = Bookmark.getBookmarks();
                    }
                } else if ((action == 6) && (mark != null) &&
                        (!mark.isFolder)) {
                    // Only a non-folder opens. A folder falls through to the menu rebuild at its
                    // parent.
                    if (newScreen != 0) {
                        pushScreen(mark.description, 1, 1);
                    } else {
                        openPage(mark.description, null, 1, args);
                    }
                    return 0;
                }
                // keep each menu level's cursor and scroll across the rebuild
                int[] savedSelected = new int[20];
                int[] savedScroll = new int[20];
                MenuList menu = currentMenu;
                int level = 0;
                for (; menu != null; menu = menu.parent) {
                    savedSelected[level] = menu.selected;
                    savedScroll[level] = menu.scroll;
                    level++;
                }
                initBookmarkMenu(folderSeq);
                MenuList rebuilt = currentMenu;
                for (int depth = 0; rebuilt != null; rebuilt = rebuilt.parent) {
                    rebuilt.selected = savedSelected[depth];
                    rebuilt.scroll = savedScroll[depth];
                    depth++;
                }
                return 2;
            }
            if (command.charAt(0) == 'U') {
                // Stays -1 when the text after 'U' is not a number, as in the placeholder forms.
                int value = -1;
                try {
                    value = Integer.parseInt(command.substring(1));
                } catch (Throwable e) {
                }
                if (action == 0) {
                    if (value >= 0) {
                        String text = promptText(typedUrls[value], INPUT_URL);
                        if ((text != null) && (text.length() > 0)) {
                            String url = normalizeUrl(text);
                            addHistory(url);
                            saveHistory(typedUrls);
                            buildUrlMenu();
                            if (newScreen != 0) {
                                pushScreen(url, 1, 1);
                            } else {
                                openPage(url, null, 1, args);
                            }
                            return 0;
                        }
                    }
                } else if (action == 1) {

                    // A value of -1 leaves the history untouched.
                    if (value >= 0) {
                        String[] urls = typedUrls;
                        // Removes entry value by copying around it. With 5 entries and value 2,
                        // slots 0-1 are copied, then old slots 3-4 land in 2-3, since
                        // typedUrls.length - value is 2.
                        typedUrls = new String[urls.length - 1];
                        System.arraycopy(urls, 0, typedUrls, 0, value);
                        System.arraycopy(urls, value + 1, typedUrls, value, typedUrls.length - value);
                        saveHistory(typedUrls);
                        buildUrlMenu();
                        // After buildUrlMenu the menu returns to root child 1, and action 2
                        // below does the same.
                        currentMenu = rootMenu.children[1];
                    }
                } else if (action == 2) {

                    typedUrls = new String[0];
                    saveHistory(typedUrls);
                    buildUrlMenu();
                    currentMenu = rootMenu.children[1];
                } else {
                    String text = null;
                    // Without args the 'E' prompt starts empty; with args its default is
                    // args[2][1].
                    if (args == null) {
                        text = expandPlaceholder(command, "");
                    } else {
                        String[] strs = (String[]) args[2];
                        text = expandPlaceholder(command, strs[1]);
                    }
                    if (text != null) {
                        String url = normalizeUrl(text);
                        if (newScreen != 0) {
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
                int pluginId = -1;
                try {
                    pluginId = Integer.parseInt(command.substring(1));
                    // When indexOfTab finds this id, every action but 2 shows strings[454] and
                    // returns without running the action.
                    if ((action != 2) && (indexOfTab(pluginId) >= 0)) {
                        showDialog(strings[454], -1);
                        return 0;
                    } else {
                        PluginData plugin = null;
                        for (int j = 0; j < plugins.length; j++)
                            if (pluginId == plugins[j].id) {
                                plugin = plugins[j];
                                break;
                            }
                        int savedSelected = -1;
                        int savedScroll = -1;
                        if (action == 0) {
                            if (plugin != null) {
                                StringBuffer info = new StringBuffer();
                                info.append(strings[377]).append(localizedName(plugin));
                                info.append(strings[378]).append(plugin.version);
                                info.append(strings[379]).append(localizedSummary(plugin));

                                info.append(strings[380]);
                                boolean flag = true;
                                // Flag bits 1, 2, 4 and 8 select strings[432] to strings[435],
                                // joined by commas. For example, flags 5 lists strings[432] and
                                // strings[434].
                                int i = 1;
                                for (int j = 0; j < 4; j++) {
                                    if ((plugin.flags & i) > 0) {
                                        if (!flag) info.append(',');
                                        info.append(strings[432 + j]);
                                        flag = false;
                                    }
                                    i *= 2;
                                }

                                info.append(strings[381]).append(localizedCaption(plugin));

                                showDialog(info.toString(), -1);
                            }
                            return 2;
                        } else if (action == 1) {
                            // The position is read before updatePlugin and buildPluginMenu so it
                            // can be put back afterwards.
                            savedSelected = rootMenu.children[2].selected;
                            savedScroll = rootMenu.children[2].scroll;

                            updatePlugin(pluginId, -1);
                        } else if (action == 2) {
                            if (showDialog(strings[442], 1) == 0) {
                                // The second question is asked only when something would change:
                                // an entry not of type 1, or a type-1 entry whose slot 20 is set.
                                // Answer 1 cancels the whole reset.
                                boolean pagesOpen = false;
                                for (int j = 0; j < entries.length; j++) {
                                    if (entryTypes[j] == 1) {
                                        if (entries[j][20] != null) pagesOpen = true;
                                    } else pagesOpen = true;
                                }
                                if (pagesOpen) {
                                    if (showDialog(strings[443], 1) == 1) return 0;
                                    // Type-1 entries stay, with slot 20 cleared. All others are
                                    // removed, and j steps back so the same index is checked again
                                    // after removeEntry.
                                    for (int j = 0; j < entries.length; j++) {
                                        if (entryTypes[j] == 1) {
                                            if (entries[j][20] != null) {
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

                                if (settings[114] == 0) showDialog(strings[584], -1);
                                else showDialog(new StringBuffer().append(settings[114]).append(messages[20]).toString(), -1);
                                savedSelected = rootMenu.children[2].selected;
                                savedScroll = rootMenu.children[2].scroll;
                            }
                        } else if (action == 3) {

                            savedSelected = rootMenu.children[2].selected;
                            savedScroll = rootMenu.children[2].scroll;
                            if (showDialog(strings[550], 1) == 0) {
                                setMessage(strings[652]);
                                removePlugin(pluginId);
                            }
                        } else if (action == 4) {
                            int j = -1;
                            for (int k = 0; k < pluginOrder.length; k++) {
                                if (pluginOrder[k] != pluginId) continue;
                                j = k;
                                break;
                            }
                            // j is 0 for the first item and -1 when the id is not enabled; neither
                            // case moves anything.
                            if (j > 0) {
                                int i = pluginOrder[j];
                                pluginOrder[j] = pluginOrder[(j - 1)];
                                pluginOrder[(j - 1)] = i;
                                saveOrderList();
                                savedSelected = rootMenu.children[2].selected;
                                savedScroll = rootMenu.children[2].scroll;
                                // The cursor follows the item up one row, and scroll is pulled
                                // down so it never exceeds the cursor: cursor 3 with scroll 3
                                // becomes 2 and 2.
                                if (savedScroll > --savedSelected) savedScroll = savedSelected;

                            }
                        } else if (action == 5) {

                            int folder = pickBookmark();
                            if (folder >= 0) {
                                int parentKey = 0;
                                // There is no break, so the last match gives the store key. It is
                                // 0 when the picked sequence matches none.
                                for (int k = 0; k < bookmarks.length; k++)
                                    if (bookmarks[k].sequence == folder) parentKey = bookmarks[k].storeKey;

                                Bookmark.add(plugin.name, plugin.sourceUrl, parentKey, folder);
                                saveBookmarks(strings[93]);
                            }
                        }
                        buildPluginMenu();
                        // Actions that saved no position leave savedSelected at -1, keeping what
                        // buildPluginMenu set.
                        if (savedSelected >= 0) {
                            rootMenu.children[2].selected = savedSelected;
                            rootMenu.children[2].scroll = savedScroll;
                        }
                        currentMenu = rootMenu.children[2];
                        return 2;
                    }

                } catch (Throwable e) {
                }

                return 2;
            }
            if (command.charAt(0) == 'H') {
                int value = Integer.parseInt(command.substring(1));
                // The number after 'H' indexes historyUrls directly.
                String text = historyUrls[value];
                if (newScreen != 0) {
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

    String expandPlaceholder(String cmd, String defaultText) {
        char kind = cmd.charAt(1);
        String text = null;
        String result = null;
        // 'I' prompts with an empty field, 'E' prompts prefilled with
        // defaultText, and 'Q' prompts nothing. Any other second character starts a
        // history index.
        if (kind == 'I') {
            text = promptText("", INPUT_URL);
        } else if (kind == 'E') {
            text = promptText(defaultText, INPUT_URL);
        } else if (kind != 'Q') {
            text = typedUrls[Integer.parseInt(cmd.substring(1))];
        }
        // Whatever is entered or picked goes into the history first, which is saved and the
        // URL menu rebuilt, before the trimmed URL is returned.
        if ((text != null) && (text.length() > 0)) {
            String url = normalizeUrl(text);
            addHistory(url);
            saveHistory(typedUrls);
            buildUrlMenu();
            result = url;
        }
        return (result != null) ? result.trim() : null;
    }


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
        resetGameKeys();
        if (strs[10] != null) {
            String[] histUrls = (String[]) state[10];
            byte[][] histPages = (byte[][]) state[11];
            String url = strs[10];
            int openMode = 1;
            strs[10] = null;
            int needOpen = 1;
            // 履歴を戻った場合: キャッシュがあれば即表示、なければリロード
            if (url.startsWith("MV:")) {
                // The "MV:" prefix is taken off, and the URL is written to history slot refs[70]
                // before onShow.
                url = url.substring(3);
                histUrls[refs[70]] = url;
                onShow(state);
                if (histPages[refs[70]] != null) {
                    refs[17] = 0;
                    settings[126] = 2;
                    refs[75] = 1;
                    showFrame(1);
                    refs[71] = 2;
                    activeEntry = state;
                    startTask(2);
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
        long lastFrameTime = System.currentTimeMillis();
        // refs[17] == 1 asks for the current page to be reloaded once on entry.
        if (refs[17] == 1) {
            refs[17] = 0;
            openPage(homeUrl(), null, 1, state);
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
                showDialog(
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
                showDialog(msg, -1);
                if (dialog == 2) {
                    openUrl("http://www.vendor.example/", false);
                    midlet.notifyDestroyed();
                }
            }
            if (refs[11] > 0) {
                refs[11] = 0;
                if (showDialog(strings[391], 0) == 0) {
                    openPage(strs[7], null, 1, state);
                }
            }
            if (messages[12] != null) {
                if (getKeyMask() > 0) startupKey = 1;
                if (settings[13] == ID_CUSTOM_SOFTKEY0 || settings[13] == ID_CUSTOM_SOFTKEY1) {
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
                            pointerUsed = false;
                            showFrame(1);
                            // Frames are paced to about 60 ms, counting the time already used,
                            // with at least 10 ms of sleep. For example, 45 ms of work gives a 15
                            // ms sleep.
                            int timeoutMs = 60 - (int) (System.currentTimeMillis() - lastFrameTime);
                            if (timeoutMs < 10) timeoutMs = 10;
                            sleep(timeoutMs);
                            lastFrameTime = System.currentTimeMillis();
                            if (refs[75] > 0) sleep(100);

                            int readyKey = getKeyPressed();
                            if (getKeyMask() > 0) timers[4] = 0L;

                            if (items != null) {
                                int heldKeys = getKeyMask();
                                int pressedAction = settings[15];
                                settings[15] = -1;
                                // Paging moves one text line less than refs[30] + 2 plus twice
                                // settings[54]. For example, refs[30] = 12 and settings[54] = 3
                                // give 20 pixels.
                                int pageUnit = refs[30] + 2 + settings[54] * 2;
                                if (pressedAction == 48) {
                                    refs[46] -= pageUnit;
                                    clampCursor(0, -pageUnit, state);
                                    resetGameKeys();
                                }
                                if (pressedAction == 49) {
                                    refs[46] += pageUnit;
                                    clampCursor(0, pageUnit, state);
                                    resetGameKeys();
                                }

                                if ((heldKeys & 0x66) > 0) {
                                    if (canMove != 0) {
                                        int prevX = refs[45];
                                        int prevY = refs[46];
                                        int move = cursorStep();
                                        // Each direction bit comes from the key numbers in
                                        // settings[109] to settings[112], read as bit positions in
                                        // the key mask. All four can apply in the same frame.
                                        if ((heldKeys & (1 << settings[109])) > 0) refs[46] -= move;
                                        if ((heldKeys & (1 << settings[110])) > 0) refs[46] += move;
                                        if ((heldKeys & (1 << settings[112])) > 0) refs[45] -= move;
                                        if ((heldKeys & (1 << settings[111])) > 0) refs[45] += move;
                                        clampCursor(refs[45] - prevX, refs[46] - prevY, state);
                                    }
                                } else {
                                    resetTiming();
                                    canMove = 1;
                                }
                                int snapToLink = 1;
                                // settings[153] requests one scroll of two text lines: up when it
                                // is 1, down otherwise. It is reset to -1 after use.
                                if (settings[153] >= 0) {
                                    int prevY = refs[46];
                                    if (settings[153] == 1) {
                                        refs[46] -= settings[SETTING_FONTHEIGHT] * 2;
                                    } else {
                                        refs[46] += settings[SETTING_FONTHEIGHT] * 2;
                                    }
                                    clampCursor(0, refs[46] - prevY, state);
                                    settings[153] = -1;
                                }

                                if (pointerDown) {
                                    int tx = curX;
                                    int ty = curY;
                                    if (tx < 0) tx = downX;
                                    if (ty < 0) ty = downY;

                                    // The 8 pixels at the right edge are the vertical bar and the
                                    // 8 pixels at the bottom are the horizontal bar. The right
                                    // edge is tested first, so the corner belongs to the vertical
                                    // bar.
                                    if (downX >= settings[SETTING_SCREENWIDTH] - 8) {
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
                                            refs[48] = refs[13] * (ty - refs[103]) / settings[SETTING_SCREENHEIGHT];
                                            if (refs[48] < 0) refs[48] = 0;
                                            // The highest vertical scroll is the page height minus
                                            // the screen height plus a 3-pixel margin. The same
                                            // limit appears in steps 22, 23 and 25.
                                            if (refs[48] > refs[13] - settings[SETTING_SCREENHEIGHT] + 3) {
                                                refs[48] = refs[13] - settings[SETTING_SCREENHEIGHT] + 3;
                                            }
                                            // The cursor moves by the same amount as the scroll,
                                            // so it stays at the same screen position.
                                            refs[46] += refs[48] - prevY;
                                            clampCursor(0, 0, state);
                                            refs[106] = 3;
                                        } else {
                                            // A tap on the track outside the thumb pages by one
                                            // screen once. downY is then cleared, so further pages
                                            // come only while the touch lasts longer than 400 ms
                                            // after downTime.
                                            if (downY >= 0 || System.currentTimeMillis() - downTime > 400L) {
                                                if (ty < refs[99]) {
                                                    refs[48] -= settings[SETTING_SCREENHEIGHT];
                                                    refs[46] -= settings[SETTING_SCREENHEIGHT];
                                                } else {
                                                    refs[48] += settings[SETTING_SCREENHEIGHT];
                                                    refs[46] += settings[SETTING_SCREENHEIGHT];
                                                }
                                                clampCursor(0, 0, state);
                                                downY = -1;
                                            }
                                            refs[106] = 4;
                                        }
                                    } else if (downY >= settings[SETTING_SCREENHEIGHT] - 8) {
                                        // 横スクロールバー
                                        if (tx >= refs[98] && tx < refs[98] + refs[100] || refs[103] >= 0) {
                                            if (refs[103] < 0) refs[103] = tx - refs[98];
                                            int prevX = refs[47];
                                            refs[47] = refs[12] * (tx - refs[103]) / settings[SETTING_SCREENWIDTH];
                                            if (refs[47] < 0) refs[47] = 0;
                                            if (refs[47] > refs[12] - settings[SETTING_SCREENWIDTH] + 3) {
                                                refs[47] = refs[12] - settings[SETTING_SCREENWIDTH] + 3;
                                            }
                                            refs[45] += refs[47] - prevX;
                                            clampCursor(0, 0, state);
                                            refs[106] = 1;
                                        } else {
                                            // This is the horizontal twin of the track paging
                                            // above. downX is cleared after one page.
                                            if (downX >= 0 || System.currentTimeMillis() - downTime > 400L) {
                                                if (tx < refs[98]) {
                                                    refs[47] -= settings[SETTING_SCREENWIDTH];
                                                    refs[45] -= settings[SETTING_SCREENWIDTH];
                                                } else {
                                                    refs[47] += settings[SETTING_SCREENWIDTH];
                                                    refs[45] += settings[SETTING_SCREENWIDTH];
                                                }
                                                clampCursor(0, 0, state);
                                                downX = -1;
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
                                        if (curX >= 8 && curX < settings[SETTING_SCREENWIDTH] - 8 && curY >= 8 && curY < settings[SETTING_SCREENHEIGHT] - 8) {
                                            refs[104] = curX;
                                            refs[105] = curY;
                                        }
                                        refs[106] = 0;
                                    }
                                } else {
                                    // 短いタップは決定扱い
                                    if (System.currentTimeMillis() - downTime < 300L
                                            && downX < settings[SETTING_SCREENWIDTH] - 9 && downY < settings[SETTING_SCREENHEIGHT] - 9) {
                                        // A tap shorter than 300 ms outside the 9-pixel scroll bar
                                        // strips selects at the tapped point. snapToLink is 0, so
                                        // the nearest-anchor search below is skipped and the tap
                                        // position is used as is.
                                        refs[45] = refs[47] + downX;
                                        refs[46] = refs[48] + downY;
                                        clampCursor(0, 0, state);
                                        showFrame(1);
                                        readyKey = 8;
                                        snapToLink = 0;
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
                                        int option = chooseOption();
                                        if (option == 0) {
                                            step = 36;
                                        } else if (option == 1) {
                                            step = 30;
                                        } else if (option == 2) {
                                            step = 32;
                                        } else if (option == 3) {
                                            step = 33;
                                        } else if (option == 4) {
                                            String nextUrl = strs[1];
                                            if (refs[16] >= 0 && items[refs[16]][5] == 0) {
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
                                        int result = activateItem(state);
                                        if (result >= 0) return result;
                                    } else if (snapToLink != 0) {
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
                                                    ch = settings[SETTING_FONTHEIGHT];
                                                }
                                                // Only items that overlap the visible screen are
                                                // candidates.
                                                if (entry[1] + entry[3] >= refs[47]
                                                        && entry[2] + entry[4] >= refs[48]
                                                        && entry[1] < refs[47] + settings[SETTING_SCREENWIDTH]
                                                        && entry[2] <= refs[48] + settings[SETTING_SCREENHEIGHT]) {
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
                                                refs[45] = entry[1] + settings[SETTING_CHARWIDTH] / 4;
                                            } else if (refs[45] >= entry[1] + entry[3]) {
                                                refs[45] = entry[1] + entry[3] - settings[SETTING_CHARWIDTH] / 4;
                                            }
                                            if (refs[46] < entry[2]) {
                                                refs[46] = entry[2] + settings[SETTING_FONTHEIGHT] / 2;
                                            } else if (refs[46] >= entry[2] + entry[4]) {
                                                refs[46] = entry[2] + entry[4] - settings[SETTING_FONTHEIGHT] / 2;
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
                                            int lineStartX = items[hitIndex][1];
                                            // 行頭まで拡張
                                            for (int ii = hitIndex - 1; ii >= 0; ii--) {
                                                int[] subItem = items[ii];
                                                if (subItem[5] != 0 || subItem[1] + subItem[3] != lineStartX) {
                                                    break;
                                                }
                                                lineStartX = subItem[1];
                                            }
                                            if (items[lineIndex][6] > 0) {
                                                if (lineIndex == hitIndex) {
                                                    lineStartX -= 6;
                                                    if (lineStartX < 0) lineStartX = 0;
                                                    if (lineStartX < refs[47]) {
                                                        // Scrolls left toward the line start by at most half
                                                        // the space between the cursor and the right edge,
                                                        // so the cursor stays on screen. The 6-pixel margin
                                                        // is taken off first, with a floor of 0.
                                                        int halfW = (refs[47] + settings[SETTING_SCREENWIDTH] - refs[45]) / 2;
                                                        int dx = refs[47] - lineStartX;
                                                        if (dx >= halfW) dx = halfW;
                                                        refs[47] -= dx;
                                                    } else if (rectX2 >= refs[47] + settings[SETTING_SCREENWIDTH]) {
                                                        int halfW = (refs[45] - refs[47]) / 2;
                                                        int dx = lineStartX - refs[47];
                                                        if (dx >= halfW) dx = halfW;
                                                        refs[47] += dx;
                                                    }
                                                } else if (lineStartX >= rectX2 - settings[SETTING_SCREENWIDTH] + 6) {
                                                    if (lineStartX < refs[47]) {
                                                        refs[47] = lineStartX - 3;
                                                    } else if (rectX2 >= refs[47] + settings[SETTING_SCREENWIDTH] - 6) {
                                                        refs[47] = rectX2 - settings[SETTING_SCREENWIDTH] + 6;
                                                    }
                                                } else if (rectX2 >= refs[47] + settings[SETTING_SCREENWIDTH] - 6) {
                                                    refs[47] = rectX2 - settings[SETTING_SCREENWIDTH] + 6;
                                                }
                                            } else {
                                                // For text that is not a link, the line start goes 3
                                                // pixels from the left edge and the cursor is
                                                // centred horizontally.
                                                refs[47] = lineStartX - 3;
                                                refs[45] = refs[47] + settings[SETTING_SCREENWIDTH] / 2;
                                            }
                                            if (refs[47] < 0) refs[47] = 0;
                                        }
                                        clampCursor(0, 0, state);
                                    }
                                }
                                if (readyKey == ID_CUSTOM_SOFTKEY1 && settings[45] == 0) {
                                    // Key 65535 opens the menu: step 70 (the twelve-entry list) or
                                    // step 5 (the edit menu), depending on settings[57].
                                    step = (settings[57] == 0) ? 70 : 5;
                                    canMove = 0;
                                }
                                // Key 0 leaves the page only when launchMode is 1.
                                if (readyKey == 0 && ReaderMidlet.launchMode == 1) {
                                    settings[42] = 0;
                                    return 3;
                                }
                            }
                            String label = keyLabel(readyKey);
                            if (label != null) {
                                // Key labels have the form "type:text". For types 98 and 99, the
                                // URL is what follows the first line break after the colon.
                                int n = label.indexOf(':');
                                int type = Integer.parseInt(label.substring(0, n));
                                if (type >= 98) {
                                    String body = label.substring(n + 1);
                                    String targetUrl = body.substring(body.indexOf('\n') + 1);
                                    if (type == 99) {
                                        // プラグインを探し、なければ開く
                                        int found = 0;
                                        int pluginId = -1;
                                        // When several plugins have the same source, the last one
                                        // in the array wins. A plugin not found is opened first.
                                        // If its id then matches no entry, nothing happens and
                                        // step stays -1.
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].sourceUrl.equals(targetUrl)) {
                                                pluginId = plugins[i].id;
                                                found = 1;
                                            }
                                        }
                                        if (found == 0) {
                                            pluginId = findOrInstallPlugin(targetUrl, null);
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
                                        openPage(targetUrl, null, 1, state);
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
                            if (readyKey == ID_CUSTOM_SOFTKEY0) {
                                step = 4;
                                settings[42] = 0;
                            }
                            if (readyKey == ID_CUSTOM_SOFTKEY1 && settings[45] > 0) {
                                refs[77] = 1;
                                closeConnection();
                            }
                            break;
                        }
                        case 2: { // Navigate
                            setSoftLabels(strings[20], strings[16]);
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
                                if (refs[57] < refs[55] + refs[52] - settings[SETTING_SCREENWIDTH]) {
                                    refs[57] = refs[55] + refs[52] - settings[SETTING_SCREENWIDTH];
                                }
                                if (refs[57] > refs[55]) refs[57] = refs[55];
                                if (refs[58] < refs[56] + refs[53] - settings[SETTING_SCREENHEIGHT]) {
                                    refs[58] = refs[56] + refs[53] - settings[SETTING_SCREENHEIGHT];
                                }
                                if (refs[58] > refs[56]) refs[58] = refs[56];

                                showFrame(1);
                                sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
                                int navKey = getKeyPressed();

                                if (pointerDown) {
                                    if (refs[104] >= 0) {
                                        int px = curX - refs[104];
                                        int py = curY - refs[105];
                                        // Uses the combined squared distance, so a move of about 3
                                        // pixels in total is ignored. The overview scrolls only on
                                        // an axis where it is larger than the screen.
                                        if (px * px + py * py >= 10) {
                                            if (refs[50] > settings[SETTING_SCREENWIDTH]) refs[57] -= px;
                                            if (refs[51] > settings[SETTING_SCREENHEIGHT]) refs[58] -= py;
                                        }
                                    }
                                    refs[104] = curX;
                                    refs[105] = curY;
                                    // A scaled page smaller than the screen is drawn centred. The
                                    // touch point is moved into page coordinates by taking off
                                    // that blank margin.
                                    int blankW = (settings[SETTING_SCREENWIDTH] - refs[50]) / 2;
                                    int blankH = (settings[SETTING_SCREENHEIGHT] - refs[51]) / 2;
                                    if (blankW < 0) blankW = 0;
                                    if (blankH < 0) blankH = 0;
                                    int fx = curX - blankW;
                                    int fy = curY - blankH;
                                    // The frame is centred on the finger. When it passes an edge
                                    // of the visible overview, the overview scrolls by the
                                    // overshoot and the frame is pinned to that edge.
                                    refs[55] = refs[57] + fx - refs[52] / 2;
                                    refs[56] = refs[58] + fy - refs[53] / 2;
                                    if (refs[50] > settings[SETTING_SCREENWIDTH]) {
                                        if (refs[55] < refs[57]) {
                                            // 左にはみ出た場合
                                            refs[57] += refs[52] / 2 - fx;
                                            refs[55] = refs[57];
                                        }
                                        if (refs[55] > refs[57] + settings[SETTING_SCREENWIDTH] - refs[52]) {
                                            // 右にはみ出た場合
                                            refs[57] -= fx - (settings[SETTING_SCREENWIDTH] - refs[52] / 2);
                                            refs[55] = refs[57] + settings[SETTING_SCREENWIDTH] - refs[52];
                                        }
                                    }
                                    if (refs[51] > settings[SETTING_SCREENHEIGHT]) {
                                        if (refs[56] < refs[58]) {
                                            // 上にはみ出た場合
                                            refs[58] += refs[53] / 2 - fy;
                                            refs[56] = refs[58];
                                        }
                                        if (refs[56] > refs[58] + settings[SETTING_SCREENHEIGHT] - refs[53]) {
                                            // 下にはみ出た場合
                                            refs[58] -= fy - (settings[SETTING_SCREENHEIGHT] - refs[53] / 2);
                                            refs[56] = refs[58] + settings[SETTING_SCREENHEIGHT] - refs[53];
                                        }
                                    }
                                } else {
                                    // A short tap centres the frame on the tapped point.
                                    // settings[13] is set to 8 so the next poll acts as a select.
                                    if (System.currentTimeMillis() - downTime < 300L) {
                                        refs[55] = downX - refs[52] / 2 + refs[57];
                                        refs[56] = downY - refs[53] / 2 + refs[58];
                                        settings[13] = 8;
                                    }
                                    refs[104] = -1;
                                    refs[105] = -1;
                                }

                                if (navKey == ID_CUSTOM_SOFTKEY0) {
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
                                    refs[52] = settings[SETTING_SCREENWIDTH] * refs[49] >> 8;
                                    refs[53] = settings[SETTING_SCREENHEIGHT] * refs[49] >> 8;
                                    refs[55] = nx - refs[52] / 2;
                                    refs[56] = ny - refs[53] / 2;
                                }
                                if (navKey == 8) {
                                    // The frame position is converted back to full-size page
                                    // coordinates. For example, 60 at scale 64 gives 60*256/64 =
                                    // 240. The cursor is then centred in that view.
                                    refs[47] = refs[55] * 256 / refs[49];
                                    refs[48] = refs[56] * 256 / refs[49];
                                    refs[45] = refs[47] + settings[SETTING_SCREENWIDTH] / 2;
                                    refs[46] = refs[48] + settings[SETTING_SCREENHEIGHT] / 2;
                                    step = 1;
                                }
                                if (navKey == 0 || navKey == ID_CUSTOM_SOFTKEY1) {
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
                                    int column = cell % 3;
                                    int row = cell / 3;
                                    int pw = settings[SETTING_SCREENWIDTH] * refs[49] >> 8;
                                    int ph = settings[SETTING_SCREENHEIGHT] * refs[49] >> 8;
                                    int lx = refs[50] - pw;
                                    int ly = refs[51] - ph;
                                    refs[55] = column * lx / 2;
                                    refs[56] = row * ly / 3;
                                }
                                break;
                            }
                            if (refs[75] == 0) {
                                step = 2;
                            }
                            break;
                        }
                        case 3: { // Directory
                            setSoftLabels("MENU", strings[16]);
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
                                    if (item[3] < refs[61] || item[3] + item[5] >= refs[61] + settings[SETTING_SCREENHEIGHT]) {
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
                                                && item[3] + item[5] < refs[61] + settings[SETTING_SCREENHEIGHT]) {
                                            refs[63] = i;
                                            break;
                                        }
                                    }
                                }

                                showFrame(1);
                                sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
                                int ckey = getKeyPressed();

                                if (pointerDown) {
                                    if (curX < settings[SETTING_SCREENWIDTH] - 9) {
                                        refs[103] = -1;
                                        int hitEntry = -1;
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
                                                    hitEntry = i;
                                                    break;
                                                }
                                            }
                                        }
                                        if (hitEntry >= 0) refs[63] = hitEntry;
                                        refs[69] = hitEntry;
                                    } else if (pointerDown) {
                                        if (curY >= refs[99] && curY < refs[99] + refs[101]
                                                || refs[103] >= 0) {
                                            // スクロールバーエリア
                                            if (refs[103] < 0) refs[103] = curY - refs[99];
                                            // The thumb position maps to the list scroll over the
                                            // full list height. This height is the maximum scroll
                                            // plus one screen.
                                            refs[61] = (refs[62] + settings[SETTING_SCREENHEIGHT]) * (curY - refs[103]) / settings[SETTING_SCREENHEIGHT];
                                        } else if (downY >= 0 || System.currentTimeMillis() - downTime > 400L) {
                                            if (curY < refs[99]) {
                                                refs[61] -= settings[SETTING_SCREENHEIGHT];
                                            } else {
                                                refs[61] += settings[SETTING_SCREENHEIGHT];
                                            }
                                            downY = -1;
                                        }
                                    }
                                } else if (System.currentTimeMillis() - downTime < 300L) {
                                    // A short tap opens the link last hit in refs[69], and a tap
                                    // on empty space acts as key 65535.
                                    if (refs[69] >= 0) {
                                        ckey = 8;
                                    } else {
                                        ckey = ID_CUSTOM_SOFTKEY1;
                                    }
                                    resetPointer();
                                }
                                if (ckey == settings[109] || ckey == settings[110]) { // 上下
                                    int dir = 1;
                                    if (ckey == settings[109]) dir = -1;
                                    int needScroll = 1;
                                    if (refs[63] >= 0) {
                                        int size = menu.size();
                                        // The search for the next link looks one margin of three
                                        // lines beyond the visible area. If the link found is
                                        // fully visible the list does not scroll. Otherwise it
                                        // scrolls three lines, for example 39 pixels when refs[30]
                                        // is 12.
                                        int minY = refs[61] - (refs[30] + 1) * 3;
                                        int maxY = refs[61] + settings[SETTING_SCREENHEIGHT] + (refs[30] + 1) * 3;
                                        for (int i = refs[63] + dir; i >= 0 && i < size; i += dir) {
                                            int[] item = (int[]) menu.elementAt(i);
                                            if (item[6] == 1 && item[3] >= minY && item[3] + item[5] < maxY) {
                                                if (item[3] >= refs[61]
                                                        && item[3] + item[5] < refs[61] + settings[SETTING_SCREENHEIGHT]) {
                                                    needScroll = 0;
                                                }
                                                refs[63] = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (needScroll != 0) {
                                        refs[61] += dir * ((refs[30] + 1) * 3);
                                    }
                                }
                                if (ckey == settings[112]) { // 左
                                    // Left and right page through the list by one screen less two
                                    // text lines.
                                    refs[61] -= settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                                    if (refs[61] < 0) refs[61] = 0;
                                }
                                if (ckey == settings[111]) { // 右
                                    refs[61] += settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                                    if (refs[61] > refs[62]) {
                                        refs[61] = refs[62];
                                    }
                                }
                                if (ckey == ID_CUSTOM_SOFTKEY0) step = 4;

                                String label = keyLabel(ckey);
                                if (label != null) {
                                    int n = label.indexOf(':');
                                    int type = Integer.parseInt(label.substring(0, n));
                                    if (type >= 98) {
                                        String body = label.substring(n + 1);
                                        String targetUrl = body.substring(body.indexOf('\n') + 1);
                                        if (type == 99) {
                                            for (int i = 0; i < plugins.length; i++) {
                                                if (plugins[i].sourceUrl.equals(targetUrl)) {
                                                    setPendingData(pushScreen(Integer.toString(plugins[i].id), 2, 2),
                                                            strs[1].getBytes());
                                                    return 1;
                                                }
                                            }
                                            showDialog(strings[554], -1);
                                            step = -1;
                                        } else {
                                            openPage(targetUrl, null, 1, state);
                                            step = -1;
                                        }
                                    } else {
                                        step = type;
                                    }
                                    if (ckey >= 0) {
                                        settings[41] = 0;
                                    }
                                }
                                if (ckey == ID_CUSTOM_SOFTKEY1) {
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
                                        refs[47] = refs[45] - settings[SETTING_SCREENWIDTH] / 2;
                                        refs[48] = refs[46] - settings[SETTING_SCREENHEIGHT] / 2;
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
                                    int result = activateItem(state);
                                    if (result >= 0) return result;
                                }
                                break;
                            }
                            showFrame(1);
                            sleep(60);
                            // Key 0 leaves the list. Step 3 is requested while refs[75] is 0, so
                            // the list is built once the page is ready.
                            if (getKeyPressed() == 0) {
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
                            setSoftLabels("", strings[17]);
                            boolean[] optionEnabled = (boolean[]) state[15];

                            showFrame(1);
                            sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                            lastTime = System.currentTimeMillis();
                            int itemMax = 9;
                            // The second page (refs[33] > 0) has 8 entries instead of 9.
                            if (refs[33] > 0) itemMax = 8;
                            int ekey = getKeyPressed();
                            if (ekey == settings[109]) { // 上
                                // The wrap needs at least one true entry in optionEnabled among the
                                // first itemMax indices, or this loop never stops. Going up from 0
                                // wraps to itemMax - 1, which is 8 or 7.
                                do {
                                    refs[32] = (refs[32] + itemMax - 1) % itemMax;
                                } while (!optionEnabled[refs[32]]);
                                if (refs[32] == 0) resetGameKeys();
                            }
                            if (ekey == settings[110]) { // 下
                                do {
                                    refs[32] = (refs[32] + 1) % itemMax;
                                } while (!optionEnabled[refs[32]]);
                                if (refs[32] == itemMax - 1) resetGameKeys();
                            }
                            // アクセスキー
                            if (ekey >= 49 && ekey <= 57) {
                                int index = ekey - 49;
                                if (index < optionEnabled.length && optionEnabled[index]) {
                                    refs[32] = index;
                                    ekey = 8;
                                }
                            }
                            if (ekey == ID_CUSTOM_SOFTKEY1) {
                                if (refs[33] > 0) {
                                    ekey = 0;
                                } else {
                                    refs[33] = 1;
                                    refs[32] = 0;
                                    for (int i = 0; i < optionEnabled.length; i++) {
                                        optionEnabled[i] = true;
                                    }
                                    if (entries.length == 1) {
                                        // With only one open entry, option 6 on the second page is
                                        // switched off.
                                        optionEnabled[6] = false;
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
                                // optionIndex = 11 and reads characters 33 and 34.
                                int optionIndex = refs[32] + refs[33] * 9;
                                step = Integer.parseInt(strings[280].substring(optionIndex * 3, optionIndex * 3 + 2));
                                // Step 3 builds the list view. When the view that opened this menu
                                // was already the list (refs[9] == 3), the same choice goes back
                                // to the page view instead.
                                if (step == 3 && refs[9] == 3) {
                                    step = 1;
                                }
                                ekey = 0;
                            }
                            if (ekey == 0) {
                                resetGameKeys();
                                refs[8] = refs[9];
                                showFrame(1);
                            }
                            break;
                        }
                        case 31: { // AllOpen
                            if (settings[40] == 0) {
                                setSoftLabels("", strings[17]);
                            } else {
                                setSoftLabels("", strings[16]);
                            }

                            showFrame(1);
                            sleep(60 - (int) (System.currentTimeMillis() - lastTime));
                            lastTime = System.currentTimeMillis();
                            int ekey = getKeyPressed();
                            int hit = pollHit();
                            // pollHit() values of 200 and above pick and confirm an entry. 212
                            // and 213 are turned into keys 2 and 5, and 199 cancels. Values 0 to
                            // 11 only move the selection.
                            if (hit >= HIT_RELEASED) {
                                int index = hit - HIT_RELEASED;
                                if (index == 13) {
                                    ekey = 5;
                                } else if (index == 12) {
                                    ekey = 2;
                                } else {
                                    settings[38] = index;
                                    ekey = 8;
                                }
                            } else if (hit == HIT_RELEASED_NONE) {
                                ekey = 0;
                            } else if (hit >= 0 && hit < 12) {
                                settings[38] = hit;
                            }
                            // The first key 65535 turns to the second page (settings[40] = 1), and
                            // the second one closes.
                            if (ekey == ID_CUSTOM_SOFTKEY1) {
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
                                // codes and shortcutTargets hold 12 entries per page, indexed by selection
                                // plus page times 12. A code of 98 opens the URL after the line
                                // break, and 99 starts a plugin by that URL.
                                step = codes[settings[38] + settings[40] * 12];
                                if (step >= 98) {
                                    String entry = shortcutTargets[settings[38] + settings[40] * 12];
                                    String targetUrl = entry.substring(entry.indexOf('\n') + 1);
                                    if (step != 98) {
                                        // 99: URLでプラグインを探す
                                        int found = 0;
                                        int pluginId = -1;
                                        for (int i = 0; i < plugins.length; i++) {
                                            if (plugins[i].sourceUrl.equals(targetUrl)) {
                                                pluginId = plugins[i].id;
                                                found = 1;
                                            }
                                        }
                                        if (found == 0) {
                                            pluginId = findOrInstallPlugin(targetUrl, null);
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
                                        openPage(targetUrl, null, 1, state);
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
                                        openPage(homeUrl(), null, 1, state);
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
                                showDialog(strings[387], -1);
                                result = 4;
                            }
                            if (result == 4) {
                                refs[8] = refs[9];
                                disposeContext((Object[]) state[20]);
                                state[20] = null;
                                if (refs[70] < 0 && settings[44] == 0) {
                                    openPage(homeUrl(), null, 1, state);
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
                    setSoftLabels("", strings[16]);
                    showFrame(1);
                    int skey = getKeyPressed();
                    int hit = pollHit();
                    // 200 and above pick and confirm an option, 199 cancels, and smaller values
                    // only pick.
                    if (hit >= HIT_RELEASED) {
                        refs[90] = hit - HIT_RELEASED;
                        skey = 8;
                    } else if (hit == HIT_RELEASED_NONE) {
                        skey = 0;
                    } else if (hit >= 0) {
                        refs[90] = hit;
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
                    if (skey == 0 || skey == ID_CUSTOM_SOFTKEY1) {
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
                        refs[52] = settings[SETTING_SCREENWIDTH] * refs[49] >> 8;
                        refs[53] = settings[SETTING_SCREENHEIGHT] * refs[49] >> 8;
                        refs[54] = 0;
                        refs[55] = refs[47] * refs[49] >> 8;
                        refs[56] = refs[48] * refs[49] >> 8;
                        // This centres the frame on screen. For example, with a 240 screen, a
                        // 60-wide frame and frame x 100, the overview scroll is 100 - 120 + 30 =
                        // 10.
                        refs[57] = refs[55] - settings[SETTING_SCREENWIDTH] / 2 + refs[52] / 2;
                        refs[58] = refs[56] - settings[SETTING_SCREENHEIGHT] / 2 + refs[53] / 2;
                        if (refs[57] >= refs[50] - settings[SETTING_SCREENWIDTH]) {
                            refs[57] = refs[50] - settings[SETTING_SCREENWIDTH];
                        }
                        if (refs[58] >= refs[51] - settings[SETTING_SCREENHEIGHT]) {
                            refs[58] = refs[51] - settings[SETTING_SCREENHEIGHT];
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
                            int afterBreak = 1;
                            int prevLink = 0;

                            Font fnt = (Font) state[4];
                            int breakPos = -1;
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
                                                    settings[SETTING_SCREENWIDTH] - 3 - refs[64]);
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
                                            int[] piece = new int[11];
                                            piece[0] = 0;
                                            piece[1] = i;
                                            if (item[6] > 0) {
                                                int link = item[6];
                                                // The first piece of a link gets 1 and later pieces
                                                // of the same link get 2. Up/down, the first-visible
                                                // search and next/previous link all match only 1, so
                                                // a link wrapped over several lines is one stop.
                                                // Because prevLink is reset to -1 after any non-text
                                                // item, a link resumed after an image counts as a
                                                // new stop.
                                                if (link != prevLink) {
                                                    piece[6] = 1;
                                                } else {
                                                    piece[6] = 2;
                                                }
                                                prevLink = link;
                                            } else {
                                                piece[6] = 0;
                                                prevLink = 0;
                                            }
                                            piece[7] = item[7];
                                            piece[4] = fnt.stringWidth(str.substring(start, end));
                                            piece[5] = refs[30] + 1;
                                            piece[8] = start;
                                            piece[9] = end;
                                            if (start == 0) {
                                                piece[10] = 1;
                                            }
                                            placeItem(piece, state);
                                            start = end;
                                        }
                                        afterBreak = 0;
                                        break;
                                    }
                                    case 1: // 画像
                                    case 4: { // サムネイル
                                        int imageW = item[3];
                                        int imageH = item[4];
                                        // 画面幅の9割を上限とする
                                        int maxImageSize = settings[SETTING_SCREENWIDTH] * 9 / 10;
                                        // Images smaller than 3 pixels on either side are left out
                                        // of the list and do not clear afterBreak.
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
                                            afterBreak = 0;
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
                                        afterBreak = 0;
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
                                        afterBreak = 0;
                                        break;
                                    }
                                    case 7: {
                                        int[] area = new int[11];
                                        area[0] = item[5];
                                        area[1] = i;
                                        area[4] = item[3];
                                        // These entries are capped at the screen width minus 10
                                        // and half the screen height.
                                        if (area[4] > settings[SETTING_SCREENWIDTH] - 10) {
                                            area[4] = settings[SETTING_SCREENWIDTH] - 10;
                                        }
                                        area[5] = item[4];
                                        if (area[5] > settings[SETTING_SCREENHEIGHT] / 2) {
                                            area[5] = settings[SETTING_SCREENHEIGHT] / 2;
                                        }
                                        area[6] = 1;
                                        placeItem(area, state);
                                        afterBreak = 0;
                                        break;
                                    }
                                    case 8: {
                                        int[] area = new int[11];
                                        area[0] = item[5];
                                        area[1] = i;
                                        area[4] = item[3];
                                        if (area[4] > settings[SETTING_SCREENWIDTH] - 10) {
                                            area[4] = settings[SETTING_SCREENWIDTH] - 10;
                                        }
                                        area[5] = item[4];
                                        if (area[5] > settings[SETTING_SCREENHEIGHT] / 2) {
                                            area[5] = settings[SETTING_SCREENHEIGHT] / 2;
                                        }
                                        area[6] = 1;
                                        afterBreak = 0;
                                        placeItem(area, state);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // 改行: 連続する改行は1つにまとめる
                                if (item[5] == 16) {
                                    // Consecutive line breaks collapse into one. A break entry is
                                    // added only if something was placed since the last break
                                    // (afterBreak is 0) and the menu has grown since breakPos was
                                    // recorded. A page with only breaks adds none.
                                    if (afterBreak == 0 && breakPos != menu.size()) {
                                        if (refs[64] > 0) {
                                            refs[65] += refs[66];
                                            refs[66] = refs[30] + 1;
                                        }
                                        refs[65] += refs[66];
                                        refs[64] = 0;
                                        refs[66] = refs[30] + 1;
                                        int[] lineBreak = new int[11];
                                        lineBreak[0] = 16;
                                        lineBreak[1] = 0;
                                        lineBreak[4] = 0;
                                        lineBreak[5] = 0;
                                        lineBreak[6] = 0;
                                        placeItem(lineBreak, state);
                                        breakPos = menu.size();
                                    }
                                    afterBreak = 1;
                                }
                                if (item[5] != 0) {
                                    prevLink = -1;
                                }
                            }
                            // 最後の行も表示できる高さ
                            refs[62] = refs[65] + refs[66] - settings[SETTING_SCREENHEIGHT] + refs[30];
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
                        boolean[] optionEnabled = (boolean[]) state[15];
                        Image[] imgs = (Image[]) state[7];
                        refs[9] = refs[8];
                        refs[33] = 0;
                        refs[32] = 0;
                        refs[8] = 10;
                        // All menu options start enabled. Options 6 and 7 then depend on an image
                        // under the cursor.
                        for (int i = 0; i < optionEnabled.length; i++) {
                            optionEnabled[i] = true;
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
                        optionEnabled[6] = false;
                        optionEnabled[7] = false;
                        if (target >= 0) {
                            optionEnabled[6] = true;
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
                            optionEnabled[7] = true;
                            for (int i = imgNum; i < imgEnd; i++) {
                                if (i >= imgs.length || imgs[i] == null) {
                                    optionEnabled[7] = false;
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
                        closeConnection();
                        refs[77] = 0;
                        goHistory(-1, state);
                        continue;
                    case 11:
                        refs[77] = 1;
                        closeConnection();
                        goHistory(1, state);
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
                        openPage(homeUrl(), null, 1, state);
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
                        refs[45] = settings[SETTING_SCREENWIDTH] / 2;
                        refs[46] = settings[SETTING_SCREENHEIGHT] / 2;
                        refs[61] = 0;
                        refs[63] = -1;
                        continue;
                    case 22: {
                        // 末尾へ
                        Vector menu = (Vector) state[16];
                        refs[47] = refs[12] - settings[SETTING_SCREENWIDTH] + 3;
                        refs[48] = refs[13] - settings[SETTING_SCREENHEIGHT] + 3;
                        refs[45] = refs[47] + settings[SETTING_SCREENWIDTH] / 2;
                        refs[46] = refs[48] + settings[SETTING_SCREENHEIGHT] / 2;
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
                        refs[48] = refs[13] - settings[SETTING_SCREENHEIGHT] + 3;
                        refs[46] = refs[48] + settings[SETTING_SCREENHEIGHT] / 2;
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
                            refs[61] -= settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                            if (refs[61] < 0) {
                                refs[61] = 0;
                            }
                            continue;
                        }
                        refs[48] -= settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                        if (refs[48] < 0) {
                            refs[48] = 0;
                        }
                        refs[46] = refs[48] + settings[SETTING_SCREENHEIGHT] / 2;
                        continue;
                    case 25:
                        // 次ページ
                        if (refs[8] == 3) {
                            refs[61] += settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                            if (refs[61] > refs[62]) {
                                refs[61] = refs[62];
                            }
                            continue;
                        }
                        refs[48] += settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 2;
                        if (refs[48] > refs[13] - settings[SETTING_SCREENHEIGHT] + 3) {
                            refs[48] = refs[13] - settings[SETTING_SCREENHEIGHT] + 3;
                        }
                        refs[46] = refs[48] + settings[SETTING_SCREENHEIGHT] / 2;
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
                                if (item[3] + item[5] < refs[61] + settings[SETTING_SCREENHEIGHT] && item[6] == 1) {
                                    refs[63] = i;
                                    if (item[3] < refs[61]) {
                                        refs[61] = item[3];
                                    }
                                    break;
                                }
                            }
                            continue;
                        }
                        navigate(-1, state);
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
                                    if (item[3] + item[5] >= refs[61] + settings[SETTING_SCREENHEIGHT]) {
                                        refs[61] = item[3] + item[5] - settings[SETTING_SCREENHEIGHT] + 1;
                                    }
                                    break;
                                }
                            }
                            continue;
                        }
                        navigate(1, state);
                        continue;
                    case 30: {
                        // 画面情報
                        resetGameKeys();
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
                        int optionCount = 8;
                        // A URL with a NUL character is cut there, and the info screen offers a
                        // ninth option (optionCount 9).
                        if (strs[12].indexOf(0) >= 0) {
                            strs[12] = strs[12].substring(0, strs[12].indexOf(0));
                            refs[88] = 1;
                            optionCount = 9;
                        }
                        int prevView = refs[8];
                        refs[8] = 21;
                        clearHitAreas();
                        setSoftLabels("", strings[16]);
                        int key;
                        do {
                            showFrame(1);
                            sleep(50);
                            key = getKeyPressed();
                            int hit = pollHit();
                            if (hit >= HIT_RELEASED) {
                                refs[87] = hit - HIT_RELEASED;
                                key = 8;
                            } else if (hit == HIT_RELEASED_NONE) {
                                key = 0;
                            } else if (hit >= 0) {
                                refs[87] = hit;
                            }
                            if (key == settings[109]) { // 上
                                // Selection wraps in both directions. (x + optionCount - 1) % optionCount steps
                                // back from 0 to the last option.
                                refs[87] = (refs[87] + optionCount - 1) % optionCount;
                            }
                            if (key == settings[110]) { // 下
                                refs[87] = (refs[87] + 1) % optionCount;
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
                                        String input = promptText(strs[12], INPUT_URL);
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
                                        String pluginName = pickItem(PICK_PLUGIN);
                                        if (pluginName != null) {
                                            int result = writeToPlugin(pluginName, state, strs[12]);
                                            if (result >= 0) {
                                                refs[8] = prevView;
                                                return result;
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
                        } while (key != ID_CUSTOM_SOFTKEY0 && key != ID_CUSTOM_SOFTKEY1 && key != 0);
                        // The previous view is restored however the loop ends, including after
                        // edits. Only the plugin option returns early, and it restores the view
                        // first.
                        refs[8] = prevView;
                        continue;
                    }
                    case 31: {
                        // ブックマーク登録
                        int folderSeq = pickBookmark();
                        if (folderSeq >= 0) {
                            int parentKey = 0;
                            for (int i = 0; i < bookmarks.length; i++) {
                                // The group comes from the last bookmark with the chosen id, or 0
                                // when there is none.
                                if (bookmarks[i].sequence == folderSeq) {
                                    parentKey = bookmarks[i].storeKey;
                                }
                            }
                            Bookmark.add(strs[3], strs[1], parentKey, folderSeq);
                            saveBookmarks(strings[93]);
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
                                showDialog(strings[339], -1);
                                continue;
                            }
                            Image[] imgs = (Image[]) state[7];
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
                                int choice = chooseOption();
                                if (choice == 0) {
                                    String imageUrl;
                                    if (item[5] == 1) {
                                        imageUrl = values[item[10]];
                                    } else {
                                        imageUrl = values[item[12]];
                                    }
                                    openUrl(imageUrl, false);
                                    continue;
                                }
                                if (choice == 1) {
                                    // 待受画像に設定
                                    int imgNum = item[8];
                                    int imgCount = item[9];
                                    if (item[5] == 4) {
                                        imgNum = item[10];
                                        imgCount = item[11];
                                    }
                                    byte[][][] imageData = (byte[][][]) state[12];
                                    try {
                                        // The image data comes from the history slot refs[70],
                                        // using the same 1-based number.
                                        byte[] data = imageData[refs[70]][imgNum - 1];
                                        // Only images with at most one frame (ix <= 1) whose bytes
                                        // plus a 4-byte header fit in 20480 are stored. The record
                                        // is always 20480 bytes long, with zero padding after the
                                        // data.
                                        if (imgCount <= 1 && data.length + 4 <= 20480) {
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
                                            writeRecord(1000, buf);
                                            showDialog("\u5f85\u53d7\u753b\u50cf\u3068\u3057\u3066\u4fdd\u5b58\u3057\u307e\u3057\u305f",
                                                    -1);
                                            continue;
                                        }
                                        showDialog("\u3053\u306e\u753b\u50cf\u306f\u5927\u304d\u3059\u304e\u308b\u305f\u3081\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093",
                                                -1);
                                    } catch (Throwable ex) {
                                        showDialog("\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f", -1);
                                    }
                                }
                                continue;
                            }
                            // Step 33 with no decoded image asks for confirmation. Step 32 skips
                            // both the option list and the confirmation.
                            if (step != 32 && showDialog(strings[340], 0) != 0) {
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
                        int lastItem = -1;
                        for (int j = 0; j < menu.size() && buf.length() < 1000; j++) {
                            int[] item = (int[]) menu.elementAt(j);
                            if (item[3] >= refs[61]) {
                                if (item[0] == 0) {
                                    // A text item split over several list lines is added once as a
                                    // whole.
                                    if (lastItem != item[1]) {
                                        buf.append(values[items[item[1]][7]]);
                                        type = 0;
                                        lastItem = item[1];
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
                                    url = resolveUrl(strs[2], href);
                                }
                            }
                        }
                        // messages[0] carries the current page URL to the new screen. The target
                        // is the pointed link, if any, resolved against the page's base strs[2].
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
                        if (ReaderMidlet.launchMode == 0) {
                            midlet.notifyDestroyed();
                        }
                        midlet.notifyPaused();
                        Thread.sleep(300L);
                        // settings[133] is cleared after the pause. Otherwise the check at the top
                        // of the loop would return 3 on the next pass.
                        settings[133] = 0;
                        continue;
                    case 41: {
                        String url = promptText(strs[1], INPUT_URL);
                        if (url != null && url.length() > 0) {
                            openPage(normalizeUrl(url), null, 1, state);
                        }
                        continue;
                    }
                    case 45: {
                        if (selectEntry()) {
                            return 1;
                        }
                        // 自分のエントリが残っていなければ抜ける
                        int alive = 0;
                        // selectEntry may remove this page's state from entries. When it does,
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


                                                        
    // Deliver text to the screen entry that belongs to the named plugin, opening a new one if none exists.
    int writeToPlugin(String pluginName, Object[] screen, String content) {
        // The plugin's id is the port number that screen entries keep in slot 0 of their state
        // array. pickItem names the plugin by its source URL; -1 when no plugin has it.
        int targetPort = -1;
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].sourceUrl.equals(pluginName)) {
                targetPort = plugins[i].id;
                break;
            }
        }
        if (targetPort >= 0) {
            Object[] entry = null;
            try {
                int entryIndex = -1;
                for (int i = 0; i < entries.length; i++) {
                    entry = entries[i];
                    // A type 1 entry wraps another screen entry in slot 20, and that inner entry
                    // is the one matched. A null slot is skipped.
                    if (entryTypes[i] == 1) {
                        entry = (Object[])entries[i][20];
                    }
                    if (entry != null && ((int[]) entry[1])[0] == targetPort) {
                        entryIndex = i;
                        break;
                    }
                }
                // No screen serves this port yet, so pushScreen opens one and leaves its index in
                // settings[18].
                if (entryIndex < 0) {
                    pushScreen(Integer.toString(targetPort), 2, 2);
                    entryIndex = settings[18];
                }
                else {
                    // An existing screen is made current through settings[18] before the data is
                    // queued.
                    settings[18] = entryIndex;
                }
                // getBytes uses the platform default charset.
                setPendingData(entryIndex, content.getBytes());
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
                r += '%' + (b < 16 ? "0" : "") + Integer.toHexString(b);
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
        Vector layItems = (Vector) screen[16];
        // Wrap when the item would come within 3 pixels of the right edge. With settings[0] = 240,
        // x = 200 and width 40, 240 >= 237 holds, so the item starts a new line. That line starts
        // state[66] lower, and its height restarts at state[30] + 1.
        if (state[64] + item[4] >= settings[SETTING_SCREENWIDTH] - 3) {
            state[64] = 0;
            state[65] += state[66];
            state[66] = state[30] + 1;
        }
        item[2] = state[64];
        item[3] = state[65];
        layItems.addElement(item);
        // The line height grows to the tallest item placed on it.
        if (state[66] < item[5]) {
            state[66] = item[5];
        }
        state[64] += item[4];
    }

    // Switch to the menu entry at the given offset from the current one, loading it if needed.
    void goHistory(int offset, Object[] screen) {
        settings[127] = 0;
        int[] state = (int[]) screen[1];
        String[] slotUrls = (String[]) screen[10];
        byte[][] slotPages = (byte[][]) screen[11];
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
        if (slotUrls[choice] != null) {
            saveFormValues(screen);
            state[71] = 2;
            state[70] = choice;
            // slotPages[choice] decides the path. With no data, onShow runs and the page is fetched
            // through openPage. Otherwise background task 2 shows the stored data, with
            // activeEntry set to this screen.
            if (slotPages[choice] == null) {
                onShow(screen);
            }
            // Pages are saved only when moving to another choice, not when the current one is
            // reloaded.
            if (offset != 0) {
                saveTabs();
            }
            if (slotPages[choice] != null) {
                settings[126] = 2;
                state[75] = 1;
                showFrame(1);
                activeEntry = screen;
                startTask(2);
            }
            else {
                openPage(slotUrls[choice], null, 3, screen);
            }
        }
    }

    // Reset a screen's counters, vibrating first if the setting asks for it.
    void resetScreen(Object[] screen) {
        int[] state = (int[]) screen[1];
        Image[] screenImages = (Image[]) screen[7];
        // state[24] records how many images the screen holds.
        state[24] = screenImages.length;
        // Vibration needs settings[65] at 2 or more and a nonzero state[18].
        if (settings[65] >= 2 && state[18] > 0) {
            vibrate(200);
        }
        state[18] = 0;
        // Clearing state[77] releases the wait loop in goHistory.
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
            return codes[i] + ":" + shortcutTargets[i];
        }
        return null;
    }

    // Search forward from the cursor for the search text, moving to the first match found.
    boolean searchForward(Object[] screen) {
        int[] state = (int[]) screen[1];
        String[] labels = (String[]) screen[2];
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] itemTexts = (String[]) screen[6];
        // labels[13] holds the search text, and an empty term never matches.
        if (labels[13].length() == 0) {
            return false;
        }
        int outerStartLine = -1;
        int outerStartSubString = -1;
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
                    String txt = itemTexts[items[outerIndx][7]];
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
                String joined = itemTexts[items[outerIndx][7]];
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
                    joined += itemTexts[items[outerIndx][7]];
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
        String[] itemTexts = (String[]) screen[6];
        if (labels[13].length() == 0) {
            return false;
        }
        int outerIndx = 0;
        int outerEndLine = 0;
        int outerEndSubString = 0;
        boolean outerRunTo = true;
        // The end line is the text item under the cursor. outerEndSubString is the character just
        // before the first one crossing the cursor, or 0.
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
                String txt = itemTexts[items[outerIndx][7]];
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
        // With the cursor over no text item, the end line is the last text item before it (-1 for
        // none), searched to its end.
        if (outerRunTo) {
            outerEndLine = -1;
            outerEndSubString = Integer.MAX_VALUE;
            for (outerIndx = 0; outerIndx < items.length; outerIndx++) {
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
                String joined = itemTexts[items[outerIndx2][7]];
                int visitedCount = 0;
                int commonGroup = items[outerIndx2][6];
                endings[visitedCount] = joined.length();
                linenums[visitedCount] = outerIndx2;
                visitedCount++;
                outerIndx2++;
                for (; outerIndx2 <= outerEndLine
                        && visitedCount < endings.length
                        && items[outerIndx2][5] == 0 && commonGroup == items[outerIndx2][6]; visitedCount++, outerIndx2++) {
                    joined += itemTexts[items[outerIndx2][7]];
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
        Font font = (Font) screen[4];
        int[][] items = (int[][]) screen[5];
        String[] itemTexts = (String[]) screen[6];
        // The x offset is the pixel width of the text before the target character, so
        // subStringStart must not exceed the text length.
        int newx = items[itemIndx][1] + font.stringWidth(itemTexts[items[itemIndx][7]].substring(0, subStringStart));
        int newy = items[itemIndx][2] + state[30] / 2;
        // The cursor sits 3 pixels right of that point and half a line height (state[30]) below
        // the item top.
        state[45] = newx + 3;
        state[46] = newy;
        // The viewport (state[47], state[48]) centers on the cursor, then is limited to the page
        // size state[12] x state[13] with 3 pixels of slack. The lower bound is applied last, so a
        // page narrower than the screen scrolls to 0: page width 200 with settings[0] = 240 gives
        // -37, then 0.
        state[47] = state[45] - settings[SETTING_SCREENWIDTH] / 2;
        state[48] = state[46] - settings[SETTING_SCREENHEIGHT] / 2;
        if (state[47] > state[12] - settings[SETTING_SCREENWIDTH] + 3) {
            state[47] = state[12] - settings[SETTING_SCREENWIDTH] + 3;
        }
        if (state[48] > state[13] - settings[SETTING_SCREENHEIGHT] + 3) {
            state[48] = state[13] - settings[SETTING_SCREENHEIGHT] + 3;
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
        int[][] items = (int[][]) screen[5];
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
            int[][] items = (int[][]) screen[5];
            if (items == null) {
                return;
            }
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
                state[47] = state[45] - settings[SETTING_SCREENWIDTH] / 2;
                state[48] = state[46] - settings[SETTING_SCREENHEIGHT] / 2;
                if (state[47] + settings[SETTING_SCREENWIDTH] >= state[12]) {
                    state[47] = state[12] - settings[SETTING_SCREENWIDTH];
                }
                if (state[48] + settings[SETTING_SCREENHEIGHT] >= state[13]) {
                    state[48] = state[13] - settings[SETTING_SCREENHEIGHT];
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


int activateItem(Object[] els) { // activates the focused item of the page; returns -1, or 4 to leave the page
    try {
        int[] p = (int[]) els[1];
        String[] strs = (String[]) els[2];
        // arrays of items on the page
        int[][] itemsInts = (int[][]) els[5];
        String[] itemsStrings = (String[]) els[6];
        // page history
        String[] slotUrls = (String[]) els[10];
        byte[][] historyBytes = (byte[][]) els[11];
        byte[][][] historyBlocks = (byte[][][]) els[12];
        int[][] slotPositions = (int[][]) els[13];
        String[][] slotForms = (String[][]) els[14];
        int[] itemData = itemsInts[p[16]];

        // click coordinates inside the item, for image maps and image buttons
        int px = 0;
        int py = 0;
        if ((itemData[5] == 1 || itemData[5] == 4) && (itemData[5] != 1 || itemsInts[p[16]][11] == 1)) {
            px = p[45] - itemsInts[p[16]][1] + 1;
            py = p[46] - itemsInts[p[16]][2] + 1;
        }

        String url = null;
        String referer = "";
        byte[] postData = null;

        switch (itemData[5]) {

        case 0: // link
        case 1: // frame link
        case 14:
            url = itemsStrings[itemData[6]];
            referer = strs[1];
            if (itemData[6] >= p[28]) {
                // a purely numeric target is a phone number: offer to call it
                referer = "";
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
                        resetGameKeys();
                        String url1 = "tel:" + url;
                        midlet.platformRequest(url1);
                    } catch (Throwable t) {
                        ;
                    } // ignore exception
                    resetGameKeys();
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
                writeU16(data, 0);

                int counter = 0;
                referer = strs[1];
                for (int i2 = 0; i2 < itemsInts.length; i2++) {
                    int[] theseInts = itemsInts[i2];
                    int type = theseInts[5];
                    if (type >= 3 && type <= 10 && (itemData[6] == theseInts[6])) {
                        switch (theseInts[5]) {
                        case 3: // submit button
                        case 4: // image button
                            // only the button that was pressed is sent
                            if (i2 == p[16]) {
                                String fieldName = itemsStrings[theseInts[7]];
                                String value = itemsStrings[theseInts[8]];
                                if (theseInts[5] == 3 && (fieldName.length() > 0)) {
                                    writeTwoStrings(data, fieldName, value);
                                    counter++;
                                }
                                if (theseInts[5] == 4 && (px > 0)) {
                                    if (fieldName.length() > 0) {
                                        writeTwoStrings(data, fieldName + ".x", Integer.toString(px - 1));
                                        writeTwoStrings(data, fieldName + ".y", Integer.toString(py - 1));
                                    } else {
                                        writeTwoStrings(data, "x", Integer.toString(px - 1));
                                        writeTwoStrings(data, "y", Integer.toString(py - 1));
                                    }
                                    counter += 2;
                                }
                            }
                            break;
                        case 5: // radio button
                        case 6: // checkbox
                            if (theseInts[10] == 1) {
                                String fieldName = itemsStrings[theseInts[7]];
                                String value = itemsStrings[theseInts[8]];
                                if (fieldName.length() > 0) {
                                    writeTwoStrings(data, fieldName, value);
                                    counter++;
                                }
                            }
                            break;
                        case 7: // text field
                        {
                            String fieldName = itemsStrings[theseInts[7]];
                            String value = itemsStrings[theseInts[9]];
                            if (fieldName.length() > 0) {
                                writeTwoStrings(data, fieldName, value);
                                counter++;
                            }
                        }
                        break;
                        case 8: // select multiple
                        {
                            String fieldName = itemsStrings[theseInts[7]];
                            if (fieldName.length() > 0) {
                                String values = itemsStrings[theseInts[9]];
                                for (int m = 0; m < values.length(); m++) {
                                    if (values.charAt(m) == '1') {
                                        writeTwoStrings(data, fieldName, itemsStrings[theseInts[10] + m * 2 + 1]);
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
                                    String fieldName = itemsStrings[theseInts[7]];
                                    byte[] imgData = (byte[]) ((Object[]) els[21])[m];
                                    writeStringsAndBytes(data, fieldName, System.currentTimeMillis() + ".jpg", imgData);
                                    counter++;
                                } catch (Throwable tt) {
                                    ;
                                }
                            }
                        }
                        break;
                        case 10: // hidden
                        {
                            String fieldName = itemsStrings[theseInts[7]];
                            if (fieldName.length() > 0) {
                                writeTwoStrings(data, fieldName, itemsStrings[theseInts[8]]);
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
            settings[42] = 1;
            showFrame(1);
            p[35] = 0;
            p[36] = itemData[12];
            strs[8] = itemsStrings[itemData[9]];
            String[] multSelectData = new String[strs[8].length()];
            int itemPos = itemData[10];
            for (int ii = 0; ii < multSelectData.length; ii++) {
                multSelectData[ii] = itemsStrings[itemPos + ii * 2];
            }
            els[17] = multSelectData; // option strings for selectItem

            // start at the first selected option
            for (int ii = 0; ii < strs[8].length(); ii++) {
                if (strs[8].charAt(ii) == '1') {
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
                if (p[38] >= settings[SETTING_SCREENHEIGHT] / 2) { // lower half of the screen
                    p[41] = (p[38] - 4) / (h + 1);
                    if (p[41] > multSelectData.length) {
                        p[41] = multSelectData.length;
                    }
                    p[40] = p[41] * (h + 1) + 4;
                    p[38] -= (p[40] - 1);
                } else { // upper half of the screen
                    p[41] = (settings[SETTING_SCREENHEIGHT] - p[38] - p[40] - 4) / (h + 1);
                    if (p[41] > multSelectData.length) {
                        p[41] = multSelectData.length;
                    }
                    p[38] += (p[40] + 1);
                    p[40] = p[41] * (h + 1) + 4;
                }
            } else if (p[8] != 3) {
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
                    strs[8] = s;
                }

                // and here we save selected value for later re-display
                itemsStrings[itemData[9]] = strs[8];
                itemData[12] = p[36]; // also save picklist position
            }
            strs[8] = null;
            settings[42] = 0;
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
                    goHistory(-1, els);
                    handled = true;
                } else if (h2.startsWith(strings[66])) {
                    goHistory(-2, els);
                    handled = true;
                } else if (h2.startsWith(strings[67]) || h2.startsWith(strings[68])) {
                    goHistory(1, els);
                    handled = true;
                } else if (h2.startsWith(strings[69]) || h2.startsWith(strings[70])) {
                    openPage(strs[1], null, 3, els);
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
                        showDialog(h2, -1);
                    }
                    return -1;
                } else if (h2.startsWith(strings[73]) || h2.startsWith(strings[74])) {
                    // on the first page of the history, leave the page
                    if (p[70] == 0) {
                        return 4;
                    }
                    goHistory(-1, els);
                    return -1;

                } else if (h2.startsWith(strings[74])) {
                    return -1;
                } else {
                    showDialog(strings[72], -1);
                    return -1;
                }
            }
            if (handled) {
                return -1;
            }

            // links ending in \u0003 are handed to the platform
            if (url.endsWith("\u0003")) {
                try {
                    resetGameKeys();
                    String url1 = resolveUrl(strs[2], url.substring(0, url.length() - 1));
                    midlet.platformRequest(url1);
                } catch (Throwable t) {
                    ;
                }
                return -1;
            }
            if (url.startsWith(strings[82])) {
                // add a feed with the title and url given in the link
                String url2 = url.substring(11);
                strs[14] = "";
                strs[15] = "";
                if (url2.indexOf(strings[83]) > 0) {
                    int start = url2.indexOf(strings[83]) + 6;
                    int end = url2.indexOf('&', start);
                    if (end < 0) {
                        end = url2.length();
                    }
                    strs[14] = urlDecode(url2.substring(start, end));
                }
                if (url2.indexOf(strings[84]) > 0) {
                    int start = url2.indexOf(strings[84]) + 4;
                    int end = url2.indexOf('&', start);
                    if (end < 0) {
                        end = url2.length();
                    }
                    strs[15] = urlDecode(url2.substring(start, end));
                }
                addFeed(els);
                return -1;
            }

            // if it's a link NOT postData, check if it's link to this same URL with hash
            if ((h2.indexOf('#') >= 0)
                    && (postData == null || postData.length < 2)) {
                int hash = h2.indexOf('#');
                String base = resolveUrl(strs[1], h2.substring(0, hash));
                String baseThis = strs[1];
                if (hash == 0 || baseThis.toLowerCase().equals(base)) {
                    h2 = h2.substring(hash);
                    // push the current page onto the history
                    int og = p[70];
                    if (p[70] >= 0) {
                        saveFormValues(els);
                    }
                    p[70]++;
                    if (p[70] >= 10) {
                        // history is full: drop the oldest entry
                        logMessage(slotUrls[0]);
                        System.arraycopy(slotUrls, 1, slotUrls, 0, 9);
                        System.arraycopy(historyBytes, 1, historyBytes, 0, 9);
                        System.arraycopy(historyBlocks, 1, historyBlocks, 0, 9);
                        System.arraycopy(slotPositions, 1, slotPositions, 0, 9);
                        System.arraycopy(slotForms, 1, slotForms, 0, 9);
                        p[70]--;
                    }
                    slotUrls[p[70]] = slotUrls[og];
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

            strs[4] = referer;
            els[9] = postData;
            if (strs[2].startsWith("local:")) {
                // it's a cached item - leave URL and name empty
                strs[4] = "";
                strs[2] = "";
            }

            // open selected page/image
            openPage(strs[2], url, 1, els);
        }
        return -1;
    } catch (Throwable tt) {
        return -1;
    }
}

void addFeed(Object[] els) {
    int[] p = (int[]) els[1];
    String[] strs = (String[]) els[2];

    // prompt for the feed's title and url, then add it to the feed list
    if (feedActive == null) {
        loadTables();
    }
    // at most 10 feeds
    int count = 0;
    for (int y = 0; y < feedStates.length; y++) {
        if (feedStates[y] > 0 && feedTitles[y].length() > 0) {
            count++;
        }
    }
    if (count >= 10) {
        // alert them that the feed list is full
        showDialog(strings[78], 0);
        return;

    }

    p[92] = 0;
    resetGameKeys();
    p[9] = p[8];
    p[8] = 25;
    setSoftLabels(strings[18], strings[16]);
    while (true) {
        showFrame(1);
        sleep(50);
        int keyc = getKeyPressed();
        if (keyc == settings[109]) {
            p[92] = 0;
        }
        if (keyc == settings[110]) {
            p[92] = 1;
        }
        if (keyc == ID_CUSTOM_SOFTKEY0) {
            p[92] = 1;
            keyc = 8;
        }
        if (keyc == 8) {
            if (p[92] == 0) {
                String s = promptText(strs[14], 0);
                if (s != null && s.length() > 0) {
                    strs[14] = s;
                }
            } else {
                if (strs[14].length() > 0 && strs[15].length() > 0) {
                    try {
                        strs[15] = normalizeUrl(strs[15]);
                        int[] oldIds = feedIds;
                        int[] oldActive = feedActive;
                        int[] oldStates = feedStates;
                        String[] oldTitles = feedTitles;
                        long[] oldTimes = feedTimes;
                        String[] oldUrls = feedUrls;
                        feedIds = new int[oldIds.length + 1];
                        feedActive = new int[oldActive.length + 1];
                        feedStates = new int[oldStates.length + 1];
                        feedTitles = new String[oldActive.length + 1];
                        feedTimes = new long[oldActive.length + 1];
                        feedUrls = new String[oldUrls.length + 1];
                        System.arraycopy(oldIds, 0, feedIds, 0, oldIds.length);
                        System.arraycopy(oldActive, 0, feedActive, 0, oldActive.length);
                        System.arraycopy(oldStates, 0, feedStates, 0, oldStates.length);
                        System.arraycopy(oldTitles, 0, feedTitles, 0, oldTitles.length);
                        System.arraycopy(oldTimes, 0, feedTimes, 0, oldTimes.length);
                        System.arraycopy(oldUrls, 0, feedUrls, 0, oldUrls.length);
                        feedIds[oldActive.length] = 0;
                        feedActive[oldActive.length] = 1;
                        feedStates[oldStates.length] = 2;
                        feedTitles[oldActive.length] = strs[14];
                        feedTimes[oldActive.length] = 0L;
                        feedUrls[oldUrls.length] = strs[15];
                        saveTables();
                        showDialog(strings[79], -1);
                        break;
                    } catch (Throwable tt) {
                        break;
                    }
                }
            }
        }
        // if ESC pressed
        if (keyc == 0 || keyc == ID_CUSTOM_SOFTKEY1) {
            break;
        }
    }
    p[8] = p[9];
}

// display list of items, return selected one
int selectItem(Object[] els, String name) {
    int[] p = (int[]) els[1];
    String[] strs = (String[]) els[2];
    String[] options = (String[]) els[17];
    String[] commands = (String[]) els[18];
    int old = p[8];

    strs[9] = name;
    if (name != null) {
        p[38] += settings[SETTING_FONTHEIGHT] + 6;
        p[40] -= settings[SETTING_FONTHEIGHT] + 6;
    }
    p[8] = 0;
    int lineHeight = settings[SETTING_FONTHEIGHT];
    if (p[42] == 0 || p[42] == 1)
    {
        lineHeight = p[30];
    }
    settings[105] = -1;
    p[41] = p[40] / (lineHeight + 1); // num of visible items
    resetGameKeys();
    int lineCount = options.length;
    int visibleLines = p[41];
    int rc = -1;
    long t = System.currentTimeMillis();
    while (true) {
        if (!(commands == null) || (name == strings[374] && p[35] < options.length - 2))
        {
            setSoftLabels(strings[14], strings[16]);
        } else {
            setSoftLabels(strings[18], strings[16]);
        }

        // keep the selected line visible
        if (p[36] > p[35] - 1) {
            p[36] = p[35] - 1;
        }
        if (p[36] <= p[35] - visibleLines + 1) {
            p[36] = p[35] - visibleLines + 2;
        }
        if (p[36] > lineCount - visibleLines) {
            p[36] = (lineCount - visibleLines);
        }
        if (p[36] < 0) {
            p[36] = 0;
        }
        showFrame(1);

        sleep(60 - (int) (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        int keyc = getKeyPressed();
        if (lineCount > 0) {
            if (keyc == settings[109]) {
                p[35] = (p[35] + lineCount - 1) % lineCount;
                if (p[35] == 0) {
                    resetGameKeys();
                }
            }
            if (keyc == settings[110]) {
                p[35] = (p[35] + 1) % lineCount;
                if (p[35] == lineCount - 1) {
                    resetGameKeys();
                }
            }
        }
        if (keyc == 8) {
            if (p[42] > 0)
            {
                // toggle the selected one
                String s = "";
                for (int ii = 0; ii < lineCount; ii++) {
                    char ch = strs[8].charAt(ii);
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

                strs[8] = s;
                commands = null;
            } else {
                rc = p[35];
                break;
            }
        }
        // left softkey: show the command popup if there is one
        if (keyc == ID_CUSTOM_SOFTKEY0) {
            if (name == strings[374]) {
                if (p[35] < options.length - 2) // plugin entries get a popup of commands
                {
                    int len = 2;
                    if ((plugins[p[35]].flags & 4) > 0) {
                        len++;
                    }
                    commands = new String[len];
                    System.arraycopy(strings, 384, commands, 0, len);
                } else {
                    commands = null;
                }
                els[18] = commands;
            }
            if (commands != null) {
                settings[105] = 0;
                resetGameKeys();
                p[44] = 1;
                setSoftLabels("", strings[16]);
                // show popup menu
                while (true) {
                    showFrame(1);
                    int popupKey = getKeyPressed();
                    sleep(60 - (int) (System.currentTimeMillis() - t));
                    t = System.currentTimeMillis();
                    if (popupKey == settings[109]) {
                        settings[105] = (settings[105] + commands.length - 1) % commands.length;
                        if (settings[105] == 0) {
                            resetGameKeys();
                        }
                    }
                    if (popupKey == settings[110]) {
                        settings[105] = (settings[105] + 1) % commands.length;
                        if (settings[105] == commands.length - 1) {
                            resetGameKeys();
                        }
                    }
                    if (popupKey == 8) {
                        break;
                    }
                    // look for ESC or OK: abort
                    if (popupKey == ID_CUSTOM_SOFTKEY1 || popupKey == 0) {
                        settings[105] = -1;
                        break;
                    }
                }
                p[44] = 0;

                // return the selected line if a command was chosen
                if (settings[105] >= 0) {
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
        if (keyc == ID_CUSTOM_SOFTKEY1 || keyc == 0) {
            break;
        }
    }
    p[8] = old;
    return rc;
}


                void writeTwoStrings(ByteArrayOutputStream out,
             String s1, String s2)
    // writes two length-prefixed UTF-16 strings separated by a 0 marker
    {
        // Each prefix is the byte count (chars times two) as two big-endian bytes; write keeps
        // only the low 8 bits, so "ab" gives 00 04. Strings over 32767 chars overflow it.
        out.write(s1.length()*2>>8);
        out.write(s1.length()*2);
        for (int i = 0; i < s1.length(); i++)
        {
            char C = s1.charAt(i);
            out.write(C>>8); out.write(C);
        }
        out.write(0x0);
        out.write(s2.length()*2>>8);
        out.write(s2.length()*2);
        for (int i = 0; i < s2.length(); i++)
        {
            char C = s2.charAt(i);
            out.write(C>>8); out.write(C);
        }
    }
    void writeStringsAndBytes(ByteArrayOutputStream out,
		String s1, String s2, byte[] bb)
    // writes two length-prefixed UTF-16 strings and a length-prefixed byte block
    { int i;
        out.write(s1.length()*2>>8);
        out.write(s1.length()*2);
        for (i = 0; i < s1.length(); i++)
        {
            char C = s1.charAt(i);
            out.write(C>>8);
            out.write(C);
        }
        out.write(0x1); // marker: strings followed by bytes
        out.write(s2.length()*2>>8);
        out.write(s2.length()*2);
        for (i = 0; i < s2.length(); i++)
        {
            char C = s2.charAt(i);
            out.write(C>>8);
            out.write(C);
        }
        // The block length takes four big-endian bytes, unlike the two-byte string prefixes.
        out.write(bb.length>>24);
        out.write(bb.length>>16);
        out.write(bb.length>>8);
        out.write(bb.length);
        out.write(bb, 0, bb.length);
    }
    void scrollToItem(
	String name, Object[] o)
    // moves the view to the first type-15 item whose lowercased text equals name
    {
        int[] bp = (int[]) o[1];
        int[][] items = (int[][]) o[5];
        String[] itemTexts = (String[]) o[6];
        int i;
        i = 0;
        while (i < items.length) {
        // Only item text is lowercased, so name must already be lowercase to match.
        if (items[i][5] != 15 || !
	itemTexts[items[i][7]].toLowerCase().equals(
	name))
        {i++; continue;}
        bp[47] = items[i][1];
        bp[48] = items[i][2];
        if (bp[47] > bp[12] - settings[SETTING_SCREENWIDTH] + 3)
            bp[47] = bp[12] - settings[SETTING_SCREENWIDTH] + 3;
        if (bp[48] > bp[13] - settings[SETTING_SCREENHEIGHT] + 3)
            bp[48] = bp[13] - settings[SETTING_SCREENHEIGHT] + 3;
        // The lower bounds run after the upper ones, so 0 wins when the upper limit is negative.
        if (bp[47] < 0)
            bp[47] = 0;
        if (bp[48] < 0)
            bp[48] = 0;
        bp[45] = bp[47] + settings[SETTING_SCREENWIDTH]/2;
        bp[46] = bp[48] + settings[SETTING_SCREENHEIGHT]/2;
        // Only the first match moves the view.
        break; }
    }


    /**
     * Paints one page and its overlays in fixed order, with later layers drawn over earlier ones.
     * The order is: the body for the current display mode, then the title bar, the corner badge,
     * the search panel, dialog modes, the pop-up or inline list, the status line, the scroll
     * indicators, and last the nested context page. page[1] holds the per-page settings and
     * page[5] the item records. settings[0] and settings[1] are used throughout as the screen
     * width and height.
     */
    void paintScreen(Graphics g, Object[] page, int offSc) {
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
                g.setFont(pageFont);
                translateTo(g, 0, 0);
                g.setColor(0xffffff);
                g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
                if (setting[75] == 0 && items != null) {
                    paintItems(g, page);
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
                            g.setFont(pageFont);
                            // The tooltip is placed in page coordinates, 20 pixels below the
                            // position held in setting[45] and setting[46].
                            translateTo(g, -setting[47], -setting[48]);
                            int w = pageFont.stringWidth(text) + 6;
                            g.setColor(0xffffdc);
                            g.fillRect(setting[45], setting[46] + 20, w, setting[30] + 6);
                            g.setColor(0);
                            g.drawRect(setting[45], setting[46] + 20, w, setting[30] + 6);
                            drawText(g, text, setting[45] + 3 + 1, setting[46] + 23 + setting[30]);
                        }
                    }
                    // Scroll indicators are drawn only after the item view of mode 1.
                    dispUserLoc = true;
                }
                else {
                    if (settings[136] > 0) {
                        String[] menuItems = (String[])page[10];
                        translateTo(g, 0, 0);
                        int menuY = settings[SETTING_SCREENHEIGHT] - setting[30] * 2 - 6;
                        g.setColor(colors[14]);
                        g.fillRect(0, menuY, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT] - menuY);
                        menuY++;
                        g.setColor(colors[16]);
                        drawText(g, strPage[3], 4, menuY + setting[30] + setting[31]);
                        menuY += settings[SETTING_FONTHEIGHT] + 2;
                        drawText(g, menuItems[setting[70]], 4, menuY + setting[30] + setting[31]);
                    }
                }
            }

            if (dispMode == 2) {
                g.setColor(0xffffff);
                translateTo(g, 0, 0);
                g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
                if (items != null) {
                    // A page smaller than the screen is centred. Along an axis where it is larger,
                    // it is shifted by the scroll offset from setting[57] or setting[58] instead.
                    int dispX = (settings[SETTING_SCREENWIDTH] - setting[50]) / 2;
                    int dispY = (settings[SETTING_SCREENHEIGHT] - setting[51]) / 2;
                    int scrX = 0;
                    int scrY = 0;
                    if (setting[50] > settings[SETTING_SCREENWIDTH]) {
                        dispX = -setting[57];
                        scrX = setting[57];
                    }
                    if (setting[51] > settings[SETTING_SCREENHEIGHT]) {
                        dispY = -setting[58];
                        scrY = setting[58];
                    }
                    translateTo(g, dispX, dispY);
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
                        if (x + w >= scrX && y + h >= scrY && x < scrX + settings[SETTING_SCREENWIDTH] && y < scrY + settings[SETTING_SCREENHEIGHT]) {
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
                                        drawFrame(g, srcImg, srcIdx, item[1], item[2], item[3], item[4], page);
                                    } catch (Throwable t) {
                                            // image not available: draw a placeholder
                                            if (w > 2 && h > 2) {
                                                g.setColor(0);
                                                g.drawRect(x, y, w - 1, h - 1);
                                                g.drawLine(x, y, x + w - 1, y + h - 1);
                                            }
                                    }
                                    break;
                                case 13: // box
                                    if (item[setting[6]] == 0) {
                                        g.setColor(item[7]);
                                        g.fillRect(x, y, w, h);
                                    }
                                    int style = item[8];
                                    int color = 0;
                                    if (setting[5] > 0)
                                        color = item[setting[5]];

                                    // Border styles: 1 draws a one-pixel outline just outside the
                                    // box, 2 draws one just inside it, and any larger value draws
                                    // a solid frame style-1 pixels thick.
                                    if (style == 1) {
                                        g.setColor(color);
                                        g.drawRect(x - 1, y - 1, w + 1, h + 1);
                                    }
                                    else if (style == 2) {
                                        if (w > 2 && h > 2) {
                                            g.setColor(color);
                                            g.drawRect(x, y, w - 1, h - 1);
                                        }
                                    }
                                    else if (style > 2) {
                                        // For example, style 4 gives a 3-pixel frame made of four
                                        // filled strips, with the side strips fitted between the
                                        // top and bottom ones.
                                        style--;
                                        g.setColor(color);
                                        g.fillRect(x, y, w, style);
                                        g.fillRect(x, y + h - style, w, style);
                                        g.fillRect(x, y + style, style, h - 2 * style);
                                        g.fillRect(x + w - style, y + style, style, h - 2 * style);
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
                                                drawFrame(g, bcgImg, idx2, item[1] + ofsX, item[2] + ofsY, offW, offH, page);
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
                                    g.setColor(item[8]);
                                    g.drawLine(x, y, x + w, y);
                                    break;
                            }
                        }
                    }
                    translateTo(g, 0, 0);
                    // draw outline
                    g.setColor(0);
                    g.drawRect(dispX, dispY, setting[50] - 1, setting[51] - 1);
                    // draw screen
                    g.setColor(0xff0000);
                    g.drawRect(dispX + setting[55], dispY + setting[56], setting[52] - 1, setting[53] - 1);
                }
            }

            if (dispMode == 3) {
                Vector layItems = (Vector)page[16];
                translateTo(g, 0, 0);
                g.setColor(0xffffff);
                g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
                g.setFont(pageFont);
                // Layout coordinates are page coordinates, so a single translation by the scroll
                // offset setting[61] serves every entry.
                translateTo(g, 0, -setting[61]); // translate once for all items
                boolean isSelected = false;
                for (int idx = 0; idx < layItems.size(); idx++) {
                    int[] layInfo = (int[]) layItems.elementAt(idx);
                    int y = layInfo[3];
                    // The early break assumes layItems is ordered by increasing top y. An unsorted
                    // list would leave later visible entries undrawn.
                    if (y >= setting[61] + settings[SETTING_SCREENHEIGHT])
                        break;
                    int h = layInfo[5];
                    if (y + h < setting[61])
                        continue;
                    int x = layInfo[2];
                    int w = layInfo[4];
                    switch (layInfo[0]) {
                        case 3: // link
                            drawRaisedBox(x + 2, y + 2, w - 4, h - 4);
                            g.setColor(0);
                            if (setting[63] == idx)
                                g.setColor(0xff0000);
                            drawText(g, strItems[layInfo[7]], x + 5 + 1, y + 5 + setting[30] + setting[31]);
                            break;
                        case 6: // check box
                            x += w - setting[30];
                            y += (h - setting[30]) / 2;
                            g.setColor(0xffffff);
                            g.fillRect(x, y, setting[30], setting[30]);
                            g.setColor(0);
                            if (setting[63] == idx)
                                g.setColor(0xff0000);
                            g.drawRect(x, y, setting[30], setting[30]);
                            int[] info = items[layInfo[1]];
                            if (info[10] == 1) { // checked?
                                int mx = (setting[30] - 12) / 2;
                                g.drawImage(images[1], x + 2 + mx, y + 2 + mx + 1, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 5: // radio button
                            // Radio size is 60% of the line height, clamped to fit inside the
                            // cell. For example, settings[7] = 15 gives 9.
                            int sz = settings[SETTING_FONTHEIGHT] * 6 / 10;
                            if (sz >= w - 2)
                                sz = w - 2;
                            if (sz > h - 2)
                                sz = h - 2;
                            x += (w - sz) / 2;
                            y += (h - sz) / 2;
                            g.setColor(0xffffff);
                            g.fillArc(x, y, sz, sz, 0, 360);
                            g.setColor(0);
                            if (idx == setting[63])
                                g.setColor(0xff0000);
                            g.drawArc(x, y, sz, sz, 0, 360);
                            if (layInfo[10] > 0) {
                                int br2 = sz * 2 / 3;
                                g.drawArc(x + (sz - br2) / 2 - 2, y + (sz - br2) / 2 - 2, br2, br2, 0, 360);
                            }
                            break;
                        case 0: // text
                            String s = strItems[layInfo[7]];
                            g.setColor(0);
                            if (layInfo[6] > 0)
                                g.setColor(0xff);
                            // with layInfo[6] == 2 the previous highlight state is kept
                            if (setting[63] == idx)
                                isSelected = true;
                            else if (layInfo[6] != 2)
                                isSelected = false;
                            if (isSelected) {
                                g.fillRect(x, y, w, h);
                                g.setColor(0xffffff);
                            }
                            drawText(g, s.substring(layInfo[8], layInfo[9]), x + 1, y + setting[30] + setting[31]);
                            if (layInfo[6] > 0)
                                g.drawLine(x, y + setting[30] + 1, x + w, y + setting[30] + 1);    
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
                                ok = drawFrame(g, imgIdx, frmIdx, offX, offY, offW, offH, page);
                            } catch (Throwable t) {
                            }
                            if (!ok) {
                                g.setColor(0);
                                g.drawRect(x, y, w - 1, h - 1);
                                g.drawLine(x, y, x + w - 1, y + h - 1);
                            }
                            if (idx == setting[63]) {
                                if (w > 4 && h > 4) {
                                    g.setColor(0xff);
                                    g.drawRect(x, y, w - 1, h - 1);
                                    g.drawRect(x + 1, y + 1, w - 3, h - 3);
                                }
                            }
                            break;
                        case 7: // text field
                            int iIdx = layInfo[1];
                            drawTextField(g, x, y, w, h, strItems[items[iIdx][9]], idx == setting[63], layInfo[10], page);
                            break;
                        case 8: // option
                             iIdx = layInfo[1];
                            drawOptionList(g, x, y, w, h, items[iIdx], idx == setting[63], page);
                            break;
                    }
                }
                translateTo(g, 0, 0);
                g.setColor(colors[17]);
                g.fillRect(settings[SETTING_SCREENWIDTH] - 3, 0, 3, settings[SETTING_SCREENHEIGHT]);
                // Scroll thumb geometry treats setting[62] as content length beyond one screen.
                // For example, with height 320, setting[62] 960 and offset 480, the thumb is at
                // 480*320/1280 = 120 and is 320*320/1280 = 80 tall.
                int dispX = setting[61] * settings[SETTING_SCREENHEIGHT] / (setting[62] + settings[SETTING_SCREENHEIGHT]); // Y
                int dispY = settings[SETTING_SCREENHEIGHT] * settings[SETTING_SCREENHEIGHT] / (setting[62] + settings[SETTING_SCREENHEIGHT]); // H
                if (dispY < 3)
                    dispY = 3;
                // setting[99] and setting[101] are also written by the scroll-indicator branch
                // below, so whichever runs last in a frame leaves its values there.
                setting[99] = dispX;
                setting[101] = dispY;
                g.setColor(colors[18]);
                g.fillRect(settings[SETTING_SCREENWIDTH] - 3, dispX, 3, dispY);
            }

            translateTo(g, 0, 0);
            g.setFont(font);
            // messages[12] is the fallback title, and it is drawn only in a nonzero display mode.
            String title = messages[12];
            if (strPage[0] != null)
                title = strPage[0];
            if (title != null && dispMode > 0) {
                g.setColor(colors[15]);
                g.fillRect(0, settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 6, settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 6);
                g.setColor(colors[16]);
                drawText(g, title, 4, settings[SETTING_SCREENHEIGHT] - 5 + settings[SETTING_YFONTOFFSET]);
            }
            if (settings[41] > 0) {
                int x = settings[SETTING_SCREENWIDTH] - 3 * settings[SETTING_FONTHEIGHT] - 1;
                g.setColor(0xffffff);
                g.fillRect(x, 0, settings[SETTING_FONTHEIGHT] * 3, settings[SETTING_FONTHEIGHT] + 4);
                g.setColor(0);
                g.drawRect(x, 0, settings[SETTING_FONTHEIGHT] * 3, settings[SETTING_FONTHEIGHT] + 4);
                drawText(g, strings[573], x + 3 + 1, settings[SETTING_FONTHEIGHT] + 2);
            }
            if (setting[89] > 0) {
                int dX = 6 * settings[SETTING_CHARWIDTH] + 6;
                drawPanel(0, 0, dX, settings[SETTING_FONTHEIGHT] * 2 + 26);
                drawField(font, strPage[13], 3, 3, dX - 6, settings[SETTING_FONTHEIGHT] + 6, setting[90] == 0);
                addHitArea(0, 3, 3, dX - 6, settings[SETTING_FONTHEIGHT] + 6, 0);
                int dX2 = 6;
                int dY2 = settings[SETTING_FONTHEIGHT] + 14;
                drawButton(font, strings[343], dX2, dY2, setting[90] == 1);
                drawButton(font, strings[342], dX2 + settings[SETTING_CHARWIDTH] * 3, dY2, setting[90] == 2);
                addHitArea(1, dX2, dY2, font.stringWidth(strings[343]) + 6, settings[SETTING_FONTHEIGHT] + 6, 1);
                addHitArea(2, dX2 + settings[SETTING_CHARWIDTH] * 3, dY2, font.stringWidth(strings[342]) + 6, settings[SETTING_FONTHEIGHT] + 6, 2);
            }

            if (dispMode == 10) {
                boolean[] menuEnabled = (boolean[])page[15];
                int dispX = settings[SETTING_CHARWIDTH] * 10 + 8;
                int w2 = settings[SETTING_CHARWIDTH] * 2 + 8;
                int dispY = dispX + w2 * 2 + 12;
                int h = (settings[SETTING_FONTHEIGHT] + 2) * 9 + 12;
                int x = (settings[SETTING_SCREENWIDTH] - dispY) / 2;
                int y = (settings[SETTING_SCREENHEIGHT] - h) / 2;
                drawPanel(x, y, dispY, h);
                x += 3;
                int wCol1 = x + w2 + 3;
                int wCol2 = wCol1 + dispX + 3;
                y += 3;
                h -= 6;
                drawSunkenBox(wCol1, y, dispX, h);
                drawBackArrow(x, y, w2, h, page);
                drawNextArrow(wCol2, y, w2, h, page);
                int menuItem0 = 259;
                int itmCount = 9;
                // The menu shows 9 entries from strings[259], or 8 from strings[268] when
                // setting[33] is 1. menuEnabled needs at least that many entries.
                if (setting[33] == 1) {
                    menuItem0 = 268;
                    itmCount = 8;
                }
                int idx2 = y + 3;
                for (int idx = 0; idx < itmCount; idx++) {
                    g.setColor(colors[7]);
                    if (!menuEnabled[idx])
                        g.setColor(colors[13]);
                    if (idx == setting[32]) {
                        g.setColor(colors[9]);
                        g.fillRect(wCol1 + 2, idx2, dispX - 3, settings[SETTING_FONTHEIGHT] + 2);
                        g.setColor(colors[8]);
                    }
                    drawText(g, strings[menuItem0 + idx], wCol1 + 3 + 1, idx2 + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                    idx2 += settings[SETTING_FONTHEIGHT] + 2;
                }
            }

            if (dispMode == 31) {
                int dispX = settings[SETTING_CHARWIDTH] * 10 + 6 + settings[SETTING_CHARWIDTH] / 2;
                int dispY = (settings[SETTING_FONTHEIGHT] + 2) * 12 + 6;
                int x = (settings[SETTING_SCREENWIDTH] - dispX) / 2;
                int y = (settings[SETTING_SCREENHEIGHT] - dispY) / 2;

                int dX = font.stringWidth("NEXT") + 10;

                int x2 = settings[SETTING_SCREENWIDTH] - settings[SETTING_CHARWIDTH] - dX * 2;
                x = (settings[SETTING_SCREENWIDTH] - x2) / 2;
                drawPanel(x - dX, y - 3, x2 + dX * 2, dispY + 6);
                drawSunkenBox(x, y, x2, dispY);
                drawBackArrow(x - dX + 3, y, dX - 6, dispY, page);
                drawNextArrow(x + x2 + 3, y, dX - 6, dispY, page);
                addHitArea(12, x - dX + 3, y, dX - 6, dispY, 12);
                addHitArea(13, x + x2 + 3, y, dX - 6, dispY, 13);
                y += 3;
                x += 3;
                x2 -= 6;
                dispY -= 6;
                int y2 = y;
                // Shows at most 12 rows starting at settings[39]. settings[40] selects a block of
                // 12 code entries, and the hit-area id is the row counter itself.
                for (int idx0 = settings[39]; idx0 < codes.length / 2 && idx0 < settings[39] + 12; idx0++) {
                    addHitArea(idx0, x, y2, x2, settings[SETTING_FONTHEIGHT] + 2, idx0);
                    g.setColor(colors[7]);
                    if (idx0 == settings[38]) {
                        g.setColor(colors[9]);
                        g.fillRect(x - 1, y2, x2 + 3, settings[SETTING_FONTHEIGHT] + 2);
                        g.setColor(colors[8]);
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
                        // Codes of 98 and above take their label from shortcutTargets, up to the first
                        // newline or the whole string if there is none.
                        if (codes[idx] >= 98) {
                            String notes = shortcutTargets[idx];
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
                    drawText(g, s.substring(0, cut), x + 1, y2 + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                    y2 += settings[SETTING_FONTHEIGHT] + 2;
                }
            }

            if (dispMode == 21) {
                int dispX = settings[SETTING_SCREENWIDTH] * 8 / 10; // w
                // Panel height covers two label lines plus 8 + setting[88] rows: the two fields
                // and the 6 + setting[88] buttons below.
                int dispY = (settings[SETTING_FONTHEIGHT] + 2) * 2 + (settings[SETTING_FONTHEIGHT] + 10) * (8 + setting[88]) + 6;
                int x = (settings[SETTING_SCREENWIDTH] - dispX) / 2;
                int y = (settings[SETTING_SCREENHEIGHT] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                dispX -= 6;
                g.setColor(colors[COLOR_BLACK]);
                drawText(g, strings[330], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                y += settings[SETTING_FONTHEIGHT] + 2;
                drawField(font, strPage[11], x, y, dispX, settings[SETTING_FONTHEIGHT] + 6, setting[87] == 0);
                addHitArea(0, x, y, dispX, settings[SETTING_FONTHEIGHT] + 6, 0);
                y += settings[SETTING_FONTHEIGHT] + 10;
                g.setColor(colors[7]);
                drawText(g, strings[331], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                y += settings[SETTING_FONTHEIGHT] + 2;
                drawField(font, strPage[12], x, y, dispX, settings[SETTING_FONTHEIGHT] + 6, setting[87] == 1);
                addHitArea(1, x, y, dispX, settings[SETTING_FONTHEIGHT] + 6, 1);
                y += settings[SETTING_FONTHEIGHT] + 10;
                // Focus index setting[87] is 0 or 1 for the two fields and 2 onward for the
                // buttons. Hit-area ids use the same numbering.
                for (int idx2 = 0; idx2 < 6 + setting[88]; idx2++) {
                    drawButton(font, strings[332 + idx2], x, y, setting[87] == 2 + idx2);
                    addHitArea(2 + idx2, x, y, font.stringWidth(strings[332 + idx2]), settings[SETTING_FONTHEIGHT] + 6, 2 + idx2);
                    y += settings[SETTING_FONTHEIGHT] + 10;
                }
            }

            if (dispMode == 25) {
                int dispX = settings[SETTING_SCREENWIDTH];
                int dispY = settings[SETTING_FONTHEIGHT] * 8 + 20;
                int x = (settings[SETTING_SCREENWIDTH] - dispX) / 2;
                int y = (settings[SETTING_SCREENHEIGHT] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                dispX -= 6;
                dispY -= 6;
                g.setColor(colors[COLOR_BLACK]);
                drawText(g, strings[80], x + 1, y + settings[SETTING_FONTHEIGHT]);
                y += settings[SETTING_FONTHEIGHT] + 4;
                drawSunkenBox(x, y, dispX, settings[SETTING_FONTHEIGHT] + 6);
                // setting[92] is 0 when focus is on the first field and 1 when it is on the
                // button.
                if (setting[92] == 0) {
                    g.setColor(colors[9]);
                    g.fillRect(x + 1, y + 1, dispX - 1, settings[SETTING_FONTHEIGHT] + 4);
                    g.setColor(colors[8]);
                }
                else
                    g.setColor(colors[7]);
                int len = fitText(font, strPage[14], 0, strPage[14].length(), dispX - 6);
                drawText(g, strPage[14].substring(0, len), x + 3 + 1, y + settings[SETTING_FONTHEIGHT] + 2 + settings[SETTING_YFONTOFFSET]);
                y += settings[SETTING_FONTHEIGHT] * 2;
                g.setColor(colors[COLOR_BLACK]);
                drawText(g, strings[81], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                y += settings[SETTING_FONTHEIGHT] + 4;
                drawSunkenBox(x, y, dispX, settings[SETTING_FONTHEIGHT] + 6);
                int imx = fitText(font, strPage[15], 0, strPage[15].length(), dispX - 6);
                g.setColor(colors[COLOR_BLACK]);
                drawText(g, strPage[15].substring(0, imx), x + 3 + 1, y + settings[SETTING_FONTHEIGHT] + 2 + settings[SETTING_YFONTOFFSET]);
                y += settings[SETTING_FONTHEIGHT] * 2 + 6;
                drawButton(font, strings[576], x + 3, y, setting[92] == 1);
            }

            if (setting[44] > 0) {
                g.setFont(font);
                String[] commands = (String[])page[18];
                int dispX = settings[SETTING_CHARWIDTH] * 8 + 6;
                int dispY = commands.length * (settings[SETTING_FONTHEIGHT] + 2) + 6;
                int x = (settings[SETTING_SCREENWIDTH] - dispX) / 2;
                int y = (settings[SETTING_SCREENHEIGHT] - dispY) / 2;
                drawPanel(x, y, dispX, dispY);
                x += 3;
                y += 3;
                for (int i = 0; i < commands.length; i++) {
                    g.setColor(colors[COLOR_BLACK]);
                    if (i == settings[105]) {
                        g.setColor(colors[COLOR_BLUE]);
                        g.fillRect(x, y, dispX - 6, settings[SETTING_FONTHEIGHT] + 1);
                        g.setColor(colors[COLOR_WHITE]);
                    }
                    String item = commands[i];
                    int len = fitText(font, item, 0, item.length(), dispX - 6);
                    drawText(g, item.substring(0, len), x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
                    y += settings[SETTING_FONTHEIGHT] + 2;
                }
            }
            else if (strPage[8] != null) {
                String[] options = (String[])page[17];
                int itemHeightSett = settings[SETTING_FONTHEIGHT];
                int itemTextOffset = settings[SETTING_YFONTOFFSET];
                Font iFont = font;
                // List modes 0 and 1 use the page font and its height. Other modes keep the shared
                // font and settings[7].
                if (setting[42] == 0 || setting[42] == 1) {
                    itemHeightSett = setting[30];
                    itemTextOffset = setting[31];
                    iFont = pageFont;
                }
                g.setFont(iFont);
                translateTo(g, 0, 0);
                // A negative setting[42] selects the raised style. In that style the selected row
                // is filled blue and a thin built-in scroll bar is drawn.
                if (setting[42] >= -1)
                    drawOutlineBox(setting[37], setting[38], setting[39], setting[40]);
                else
                    drawRaisedBox(setting[37], setting[38], setting[39], setting[40]);
                int x = setting[37];
                int y = setting[38];
                int dispX = setting[39];
                // Draws the window of setting[41] rows starting at setting[36], stopping at the
                // end of the list.
                for (int idx = setting[36]; idx < setting[36] + setting[41] && idx < options.length; idx++) {
                    g.setColor(0);
                    int x3 = 0;
                    if (setting[42] == 2) { // mark box
                        g.setColor(0);
                        g.drawRect(x + 3, y, itemHeightSett - 2, itemHeightSett - 2);
                        // In modes 1 and 2, strPage[8] holds one flag character per entry, and '1'
                        // marks it. It must be at least as long as the highest shown index.
                        if (strPage[8].charAt(idx) == '1')
                            g.drawImage(images[1], x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
                        x3 = itemHeightSett;
                    }
                    if (setting[42] == 1) { // mark line
                        if (strPage[8].charAt(idx) == '1') {
                            g.setColor(0xff);
                            g.fillRect(x, y, dispX, itemHeightSett + 1);
                            g.setColor(0xffffff);
                        }
                    }
                    if (idx == setting[35]) { // selected item
                        if (setting[42] >= 0) {
                            g.setColor(0xff0000); // highlight
                        } else {
                            g.setColor(0xff);
                            g.fillRect(x, y, dispX, itemHeightSett + 1);
                            g.setColor(0xffffff);
                        }
                    }
                    String item = options[idx];
                    String s = item.substring(0, fitText(iFont, item, 0, item.length(), dispX - x3 - 3));
                    drawText(g, s, x + x3 + 2 + 1, y + itemHeightSett + itemTextOffset);
                    y += itemHeightSett + 1;
                    // end of line
                }
                // scroll bar
                if (setting[42] >= 0) {
                    // drawScrollBar reads the row height from setting[30], so it is set
                    // temporarily. It is then restored from the page font's height, not from its
                    // previous value.
                    setting[30] = itemHeightSett;
                    drawScrollBar(g, x + dispX - itemHeightSett, setting[38], setting[40], setting[36], setting[41], options.length, page);
                    setting[30] = pageFont.getHeight();
                }
                else {
                    // The bar is drawn only when the list does not fit in its window.
                    if (setting[41] < options.length) {
                        translateTo(g, 0, 0);
                        g.setColor(colors[17]);
                        g.fillRect(setting[37] + setting[39] - 3, setting[38], 3, setting[40]);
                        // For example, 100 entries, 10 shown, height 200 and first row 30 put the
                        // thumb 60 below the top, with height 20 and a minimum of 3.
                        int w = setting[36] * setting[40] / options.length + setting[38];
                        int h = setting[41] * setting[40] / options.length;
                        if (h < 3)
                            h = 3;
                        g.setColor(colors[18]);
                        g.fillRect(setting[37] + setting[39] - 3, w, 3, h);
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
                g.setColor(colors[14]);
                // This band covers the same rectangle as the title bar, so the status line
                // replaces the title while it is shown.
                g.fillRect(0, settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 2 - 4, settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 6);
                // Progress bar length is proportional to settings[127]. For example, 40% of a
                // 240-pixel width gives 96.
                int barLen = settings[127] * settings[SETTING_SCREENWIDTH] / 100;
                if (barLen > 0) {
                    g.setColor(colors[15]);
                    g.fillRect(0, settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 2 - 4, barLen, settings[SETTING_FONTHEIGHT] + 6);
                }
                g.setColor(colors[16]);
                drawText(g, msg, 4, settings[SETTING_SCREENHEIGHT] - 1 - 4 + settings[SETTING_YFONTOFFSET]);
            }

            if (dispUserLoc) {
                int resX = settings[SETTING_SCREENWIDTH] - 4;
                int resY = settings[SETTING_SCREENHEIGHT] - 4;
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
                g.setColor(colors[17]);
                // setting[106] values 1 to 4 each invert one indicator part. XOR with 0xffffff
                // gives the complementary RGB colour.
                if (setting[106] == 2) // selected
                    g.setColor(colors[17] ^ 0xffffff); // opposite
                g.fillRect(0, settings[SETTING_SCREENHEIGHT] - barW, settings[SETTING_SCREENWIDTH], barW);
                g.setColor(colors[17]);
                if (setting[106] == 4)
                    g.setColor(colors[17] ^ 0xffffff); // opposite
                g.fillRect(settings[SETTING_SCREENWIDTH] - barW, 0, barW, settings[SETTING_SCREENHEIGHT]);
                g.setColor(colors[18]);
                if (setting[106] == 1)
                    g.setColor(colors[18] ^ 0xffffff); // opposite
                g.fillRect(x, settings[SETTING_SCREENHEIGHT] - barW, dispX, barW);
                g.setColor(colors[18]);
                g.drawRect(x, settings[SETTING_SCREENHEIGHT] - barW, dispX, barW - 1);
                g.setColor(colors[18]);
                if (setting[106] == 3)
                    g.setColor(colors[18] ^ 0xffffff); // opposite
                g.fillRect(settings[SETTING_SCREENWIDTH] - barW, y, barW, dispY);
                g.setColor(colors[18]);
                g.drawRect(settings[SETTING_SCREENWIDTH] - barW, y, barW - 1, dispY);
                g.setColor(colors[17]);
                g.fillRect(settings[SETTING_SCREENWIDTH] - 3, settings[SETTING_SCREENHEIGHT] - 3, 3, 3);

                // The pointer is drawn in screen coordinates: its page position minus the scroll
                // offset. The image used depends on whether setting[16] is negative.
                if (settings[42] == 0) { // pointer
                    if (setting[16] >= 0)
                        g.drawImage(images[4], setting[45] - 6 - setting[47], setting[46] - 2 - setting[48], Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(images[0], setting[45] - 5 - setting[47], setting[46] - 3 - setting[48], Graphics.TOP | Graphics.LEFT);
                }
            }
            // The context page is painted last and over everything else, with mode 2 when offSc is
            // positive and 0 otherwise.
            if (page[20] != null) {
                if (offSc > 0)
                    paintContext(g, (Object[])page[20], 2);
                else
                    paintContext(g, (Object[])page[20], 0);
            }
        } catch (Throwable t) {
        }
    }


    /**
     * Lays out images start..start+len-1 (1-based into pageImages) in rows of the given width. A
     * new row starts when a row is full, and drawing stops once the rows pass the height. A tile
     * at the edge is clipped to the space left. Tiles outside the view are skipped; the view is at
     * intdata[47], intdata[48] and measures settings[0] by settings[1].
     */
    void drawTiles(Graphics g, int start, int len, int x, int y, int width, int height, Object[] loadState) {
        int[] intdata = (int[]) loadState[1];
        Image[] pageImages = (Image[]) loadState[7];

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
                    && x1 < intdata[47] + settings[SETTING_SCREENWIDTH]
                    && y1 + img.getHeight() >= intdata[48]
                    && y1 < intdata[48] + settings[SETTING_SCREENHEIGHT]) {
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
        Image[] pageImages = (Image[]) loadState[7];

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
                            && y1 < intdata[61] + settings[SETTING_SCREENHEIGHT]) {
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

    void openPage(String url, String link, int pageType, Object[] loadState) {

        try {
            int[] intdata = (int[]) loadState[1];
            String[] loadParams = (String[]) loadState[2];
            int[][] items = (int[][]) loadState[5];
            byte[] postData = (byte[]) loadState[9];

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
                parsePage(readResource(blankHtml), loadState);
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

                parsePage(readResource(errorHtml), loadState);
                intdata[17] = 0;
                return;
            }

            String targetUrl = resolveUrl(url, link);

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
                pluginId = findOrInstallPlugin(targetUrl, null);
            }

            if (hostUrlPart.endsWith(strings[456])) {
                isPlugin = true;
                // This call is given the original url and link, not the resolved or unwrapped
                // target.
                pluginId = installPackages(url, link, false,
                        false, 0);
            }

            // If the plugin is found, has flag bit 2 set and intdata[70] >= 0, it runs in a new
            // context: intdata[8] becomes 40 and the old value is kept in intdata[9]. Any other
            // found plugin gets its own screen. An id that matches no plugin loads nothing. A
            // negative id returns when items is set, and otherwise falls back to messages[9].
            if (isPlugin) {
                if (pluginId >= 0) {
                    for (int n = 0; n < plugins.length; n++) {
                        if (plugins[n].id == pluginId) {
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

                if (items != null) {
                    return;
                }

                targetUrl = messages[9];
            }

            if (hostUrlPart.endsWith(strings[624])) {
                showDialog(strings[628], -1);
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
            byte[] requestData = postData;
            postData = null;
            loadState[9] = postData;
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

            writeString(os, "");

            writeU16(os, settings[SETTING_SCREENWIDTH]);

            writeU8(os, settings[60]);

            writeU8(os, 2);

            requestData = os.toByteArray();
            os.close();
            os = null;

            byte[] journalData = null;
            byte[] feedSyncData = null;

            // The first request sends the journal and sets timers[9] to 1. Later requests send
            // serialized state only with more than 716800 bytes free and at least 120000 ms since
            // timers[9]. While timers[9] is 1, that time test always passes.
            if (timers[9] == 0L) {
                journalData = Bookmark.serializeJournal(settings[48]);
                timers[9] = 1L;
            } else {
                System.gc();
                if (Runtime.getRuntime().freeMemory() > 716800L
                        && System.currentTimeMillis() - timers[9] >= 120000L) {
                    feedSyncData = serialize();
                }
            }

            // Each slot holds what appendRecord returned, or -1 if that record was not sent, so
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
            if (journalData != null) {
                recordCount++;
            }
            if (feedSyncData != null) {
                recordCount++;
            }

            writeU8(os, recordCount);

            if (requestData != null) {
                // The request is record type 0 or 3, chosen by settings[59]. The journal is type 1
                // and the serialized state is type 2.
                if (settings[59] == 0) {
                    intdata[72] = appendRecord(os, requestData, 0);
                } else {
                    intdata[72] = appendRecord(os, requestData, 3);
                }
            }
            if (journalData != null) {
                intdata[73] = appendRecord(os, journalData, 1);
            }
            if (feedSyncData != null) {
                intdata[74] = appendRecord(os, feedSyncData, 2);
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
        int[][] pageSubmit = (int[][]) loadState[5];
        byte[][][] imageData = (byte[][][]) loadState[12];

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
                        byte[] journal = findRecord(
                                data, intdata[73]);

                        if (journal != null) {
                            Bookmark.merge(journal);
                            saveBookmarks(null);
                            initBookmarkMenu(-1);
                        }
                    }

                    if (intdata[74] >= 0) {
                        byte[] tablesReply = findRecord(
                                data, intdata[74]);

                        if (tablesReply != null) {
                            load(tablesReply);
                        }
                    }

                    settings[127] = 10;

                    if (intdata[72] >= 0) {
                        byte[] pageData = findRecord(
                                data, intdata[72]);

                        if (intdata[70] >= 0) {
                            saveFormValues(loadState);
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

                    // With no data and no layout, this counts as a failure, and the catch
                    // shows the error page.
                    throw new Exception();
                }
            } catch (Throwable e) {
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

                    parsePage(readResource(errorHtml),
                            loadState);
                }
                settings[45] = 0;
            }
        } else if (callbackType == 2) {

            try {
                Image[] pageImages = (Image[]) loadState[7];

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
                        intdata[26] |= (buffer[bufferPos] & 0xFF) << bitShift;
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
                // an incomplete stream the next part is requested and the method returns early, so
                // settings[45] and intdata[75..77] stay as they are.
                if (intdata[22] >= intdata[23] || intdata[77] != 0) {
                    if (settings[65] >= 2 && intdata[18] > 0) {
                        vibrate(200);
                    }
                    settings[45] = 0;
                    onHide(loadState);
                    addCredit(settings[87]);
                } else {
                    requestImages(loadState);
                    return;
                }

            } catch (Throwable e) {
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

            int units = n / 128;
            int oldCost = settings[84];

            settings[83] += units;
            settings[84] += amt;

            saveStateBlock();

            if (amt > 0) {

                messages[12] = units + strings[321] + amt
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
                    if (oldCost < threshold && settings[84] >= threshold) {
                        settings[88] = threshold;
                        break;
                    }
                }
            }
        }
        // Reset even when n <= 0, so the next transfer's count starts from zero.
        settings[87] = 0;
    }


    // Method for parsing web page data received from network
    // Parameters:
    // data - page data (null to use the cached data of the current history slot)
    // entry - reference pointing to web page structure
    void parsePage(byte[] data, Object[] entry) {
        int[] properties = (int[]) entry[1];
        String[] urls = (String[]) entry[2];
        Font fontObj = (Font) entry[4];
        int[][] layout = (int[][]) entry[5];
        String[] urlList = (String[]) entry[10];
        byte[][] pageData = (byte[][]) entry[11];
        byte[][][] images = (byte[][][]) entry[12];
        int[][] positions = (int[][]) entry[13];
        String[][] formData = (String[][]) entry[14];
        Image[] imageList = (Image[]) entry[7];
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
            int pos = 0;
            int headerEnd = 0;

            // Progress
            settings[127] = 20;

            // Length of the optional header block
            int status = data[pos++] & 0xFF;
            if (status > 0) {
                headerEnd = pos + status;

                int bgColor = data[pos++] & 0xFF;

                if (bgColor != settings[50]) {
                    if (properties[71] == 1) {
                        settings[50] = bgColor;
                        writeRecord(371084, new byte[]{(byte) bgColor});
                    }
                }
                pos = headerEnd;

                // Status code
                status = data[pos++] & 0xFF;
            }

            // Status message
            int length = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            String statusMessage = readStringAt(data, pos, length);
            pos += length;

            // Error status
            if (status > 0) {
                settings[122] = status;
                messages[21] = statusMessage;
                throw new Exception();
            } else if ((status == 0) && (statusMessage.length() > 0)) {
                settings[122] = 1;
                messages[21] = statusMessage;
            }

            // Page URL
            length = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            urls[1] = readStringAt(data, pos, length);
            pos += length;

            // Original page URL
            length = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            urls[2] = readStringAt(data, pos, length);
            pos += length;

            // Page title
            length = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            urls[3] = readStringAt(data, pos, length);
            pos += length;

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

            properties[10] = data[pos++] & 0xFF;

            // Page width
            properties[12] = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);

            // Page height
            properties[13] = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);

            properties[15] = 0;

            // Number of images
            int imageCount = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            imageList = new Image[imageCount];
            // None of its pictures is received yet, so the picture task decodes no old one into it
            properties[24] = 0;
            entry[7] = imageList;

            properties[23] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);

            // Number of extra text slots
            int extraTextCount = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);

            // Number of logical elements
            length = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);

            // Each element takes at least two bytes of the remaining data
            if (length > (data.length - pos) / 2) {
                throw new Exception();
            }

            // Element table
            layout = new int[length][11];

            // Set when a form field element carries 15 fields
            boolean multiForm = false;

            // Logical elements
            for (int i = 0; i < length; i++) {
                // Number of fields in element
                int n = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                if (n > 11) {
                    layout[i] = new int[n];
                }
                for (int m = 1; m < n; m++) {
                    if ((m != 2) && (m != 4))
                        layout[i][m] = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    else
                        // Fields 2 and 4 take three bytes
                        layout[i][m] = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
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
            int textCount = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            String[] text = new String[textCount + extraTextCount + 50];
            for (int i = 0; i < textCount; i++) {
                int len = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                text[i] = readStringAt(data, pos, len);
                pos += len;
                if (i % 100 == 0) {
                    settings[127] = 50 + (30 * i) / textCount;
                }
            } // for
            entry[6] = text;

            // Table of 24-bit values referenced by elements
            settings[127] = 80;
            length = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            int[] colorTable = new int[length];
            for (int i = 0; i < length; i++) {
                colorTable[i] = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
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
                // Field of the element holding a reference into colorTable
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
                                item[properties[5]] = colorTable[item[properties[5]] - 1];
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
                        String fragment = text[item[7]];

                        // Check for URL
                        if ((fragment.indexOf("ttp://") < 0) && (fragment.indexOf("TTP://") < 0)) {
                            // Check for a phone number of 10 or 11 digits starting with zero
                            int k = 0;
                            boolean inNumber = false;
                            int digitCount = 0;
                            while ((k < fragment.length()) && (digitCount < 20)) {
                                if (inNumber) {
                                    char digitChar = fragment.charAt(k);
                                    if ((digitChar >= '0') && (digitChar <= '9')) {
                                        phone[digitCount++] = digitChar;
                                    } else if ((digitChar >= 0xFF10) && (digitChar <= 0xFF19)) {
                                        phone[digitCount++] = (char) ('0' + (digitChar - 0xFF10));
                                    } else if ((digitChar == '(') || (digitChar == ')') || (digitChar == '-') ||
                                            (digitChar == 0xFF0D) ||
                                            (digitChar == 0xFF08) || (digitChar == 0xFF09) ||
                                            (digitChar == 0x2212) || (digitChar == 0x3000) ||
                                            (digitChar == ' ') || (digitChar == '0')) {
                                        // Separators allowed inside a number
                                    } else {
                                        inNumber = false;
                                        if ((digitCount == 10) || (digitCount == 11)) {
                                            break;
                                        } else {
                                            digitCount = 0;
                                        }
                                    } // if
                                    k++;
                                } else {
                                    int found = fragment.indexOf('0', k);
                                    if (found < 0) {
                                        found = fragment.indexOf(0xFF10, k);
                                        if (found < 0)
                                            break;
                                    }
                                    k = found;
                                    inNumber = true;
                                    digitCount = 0;
                                } // if
                            } // while

                            if ((digitCount == 10) || (digitCount == 11)) {
                                // Phone number found
                                text[nextText] = new String(phone, 0, digitCount);
                                item[6] = nextText;
                                nextText++;
                            }
                        } else {
                            if (fragment.indexOf("ttp://") >= 0) {
                                fragment = fragment.substring(fragment.indexOf("ttp://"));
                            } else if (fragment.indexOf("TTP://") >= 0) {
                                fragment = fragment.substring(fragment.indexOf("TTP://"));
                            }

                            // URL found
                            fragment = 'h' + fragment;

                            // Join following plain text fragments into the URL
                            int linkStart = i;
                            int linkEnd = i;
                            linkEnd++;
                            while ((linkEnd < layout.length) && (layout[linkEnd][5] == 0) && (layout[linkEnd][6] <= 0)) {
                                fragment += text[layout[linkEnd][7]];
                                linkEnd++;
                            } // while
                            // Cut the URL at the first character that cannot belong to it
                            StringBuffer sb = new StringBuffer();
                            for (int r = 0; r < fragment.length(); r++) {
                                char ch = fragment.charAt(r);
                                if (((!isPrintable(ch)) || (ch == ' ')) && (ch != '.')) {
                                    break;
                                }
                                sb.append(ch);
                            } // for

                            fragment = sb.toString();

                            if (fragment.length() > 7) {
                                text[nextText] = fragment;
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
                        item[colorField] = colorTable[item[colorField] - 1];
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
                        boolean visited = false;
                        for (int h = 0; h < historyHashes.length; h++) {
                            if (hashCode == historyHashes[h]) {
                                visited = true;
                                break;
                            }
                        }
                        if (visited) {
                            if (item[9] > 0) {
                                item[8] = colorTable[item[9] - 1];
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

            properties[45] = properties[47] + settings[SETTING_SCREENWIDTH] / 2;
            properties[46] = properties[48] + settings[SETTING_SCREENHEIGHT] / 2;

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
                        properties[45] = settings[SETTING_SCREENWIDTH] / 2;
                        properties[46] = settings[SETTING_SCREENHEIGHT] / 2;
                    }
                } else {
                    // Cursor position, as well as X and Y offset
                    positions[properties[70]] = new int[5];
                    positions[properties[70]][0] = settings[SETTING_SCREENWIDTH] / 2;
                    positions[properties[70]][1] = settings[SETTING_SCREENHEIGHT] / 2;
                    positions[properties[70]][2] = 0;
                    positions[properties[70]][3] = 0;

                    // Current font size
                    positions[properties[70]][4] = fontIndex;
                }

                onHide(entry);

                saveTabs();

                if (!urls[1].startsWith("local:")) {
                    addCacheEntry(urls[3], urls[1]);
                }
            } else {
                applyFormValues(entry);

                fontIndex = positions[properties[70]][4];
            } // if

            if (properties[12] < settings[SETTING_SCREENWIDTH] - 4) {
                properties[12] = settings[SETTING_SCREENWIDTH] - 4;
            }
            if (properties[13] < settings[SETTING_SCREENHEIGHT] - 4) {
                properties[13] = settings[SETTING_SCREENHEIGHT] - 4;
            }

            // Local pages use the first font size
            if (localPage) {
                fontIndex = 0;
            }

            fontObj = getFont(fontSizes[fontIndex]);

            properties[29] = fontObj.stringWidth("A") * 2;

            // Page line height
            properties[30] = fontObj.getHeight();

            properties[31] = offsets[fontIndex];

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
            int prevEnd = -1, nextX = 0, prevY = -1;
            for (int i = 0; i < layout.length; i++) {
                int[] item = layout[i];
                if (item[5] == 0) {
                    if (prevY != item[2]) {
                        prevEnd = -1;
                    } // if
                    if (prevEnd == item[1]) {
                        prevEnd = item[1] + item[3];
                        // Update X coordinate depending on text width
                        item[1] = nextX;
                        nextX += fontObj.stringWidth(text[item[7]]);
                    } else {
                        prevEnd = -1;
                    } // if

                    if (prevEnd < 0) {
                        prevEnd = item[1] + item[3];
                        nextX = item[1] + fontObj.stringWidth(text[item[7]]);
                        prevY = item[2];
                    } // if
                } else {
                    prevEnd = -1;
                    prevY = -1;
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
                        requestImages(entry);
                    } // if
                } else {
                    settings[126] = 3;
                    settings[127] = 0;
                    requestImages(entry);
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
            data = readResource("error" + "_en" + ".dat");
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
    void saveFormValues(Object[] entry) {
        int[] properties = (int[]) entry[1];
        int[][] layout = (int[][]) entry[5];
        String[] content = (String[]) entry[6];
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
    } // saveFormValues()


	void applyFormValues(Object[] entry) {
		int[] properties = (int[]) entry[1];
		int[][] layout = (int[][]) entry[5];
		String[] texts = (String[]) entry[6];
		int[][] positions = (int[][]) entry[13];
		String[][] formData = (String[][]) entry[14];
		properties[45] = positions[properties[70]][0];
		properties[46] = positions[properties[70]][1];
		properties[47] = positions[properties[70]][2];
		properties[48] = positions[properties[70]][3];
		try {
			if (formData[properties[70]] != null) {
				String[] values = formData[properties[70]];

				int k = 0;
				// Stored values are used in field order. A null value still uses up its field.
				// Only fields of types 5 to 8 use up a value, and a value that fails to parse ends
				// the loop silently.
				for (int i = 0; i < layout.length; i++) {
					if (k >= values.length)
						break;
					int t = layout[i][5];
					if (values[k] == null) {
						k++;
						continue;
					}
					switch (t) {
					case 5:
						layout[i][10] = Integer.parseInt(values[k]);
						k++;
						break;
					case 6:
						layout[i][10] = Integer.parseInt(values[k]);
						k++;
						break;
					case 7:
						texts[layout[i][9]] = values[k];
						k++;
						break;
					case 8:
						texts[layout[i][9]] = values[k];
						k++;
						break;
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	static void vibrate(int duration) {
		// Vibration happens only once the back buffer has been created.
		if (backBuffer != null) {
			display.vibrate(duration);
		}
	}

	void requestImages(Object[] entry) {
		int[] properties = (int[]) entry[1];
		properties[76] = 1;
		try {
			int size = 76800;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			writeU16(data, 0x7);
			writeInt(data, settings[48]);
			writeU16(data, settings[125]);
			writeU8(data, 1);
			writeInt(data, properties[22]);
			// The requested length is the range properties[22] to properties[23], capped at 76800.
			int amount = properties[23] - properties[22];
			if (amount < size)
				size = amount;
			writeInt(data, size);
			byte[] content = data.toByteArray();
			data.close();
			data = null;
			byte[] packet = wrapRequest(content, 0);
			properties[72] = settings[47];
			settings[45] = 1;
			startDownload(strings[3], packet, entry, 2);
		} catch (Throwable th) {
			properties[76] = 1;
		}
	}

	void releaseImages(Object[] entry) {
		try {
			Image[] images = (Image[]) entry[7];
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					images[i] = null;
				}
			}

			Object[] pin = (Object[]) entry[21];
			for (int i = 0; i < pin.length; i += 3) {
				pin[i] = null;
				pin[i + 1] = null;
				pin[i + 2] = null;
			}
			pin = null;
			entry[7] = null;
			entry[8] = null;

		} catch (Throwable e) {
		}
	}

	void onShow(Object[] entry) {
	}

	void onHide(Object[] entry) {
	}

	static void logMessage(String str) {
	}
	
	int cursorStep() {
		long time = System.currentTimeMillis();
		int elapsed = (int) (time - timers[1]);
		timers[1] = time;

		// The step scales with elapsed milliseconds. With settings[81] at 3 and 100 ms elapsed it
		// is 3 * 100 / 50 = 6.
		int step = settings[81] * elapsed / 50;

		int check = (int) (time - timers[0]);
		// settings[76] must stay below 150, otherwise the division below is by zero or by a
		// negative value.
		int reference = 150 - settings[76];

		if (check >= reference) {
			settings[81] += check / reference + (settings[76] / 15);
			timers[0] = time;
		}
		if (step == 0)
			step = 1;
		int limit = settings[75] + 5;
		// Caps the rate factor. For settings[75] = 10 it is 3 + 225 / 240 = 3, for 50 it is 3 +
		// 3025 / 240 = 15, and above 50 it grows by 2 per step.
		int maxFactor = 3 + limit * limit / 240;
		if (settings[75] > 50) {
			maxFactor = 28 + (settings[75] - 50) * 2;
		}
		if (settings[81] > maxFactor) {
			settings[81] = maxFactor;
		}
		// A pending request in settings[106] repeats the previous step once instead of using the
		// measured one.
		if (settings[106] > 0) {
			step = settings[107];
			settings[106] = 0;
		}
		if (step > 150) {
			step = 150;
		}

		settings[107] = step;

		return step;
	}

	void resetTiming() {
		settings[82] = 0;
		settings[81] = 3;
		timers[1] = System.currentTimeMillis();
		timers[0] = System.currentTimeMillis();
	}

	void clampCursor(int dx, int dy, Object[] entry) {
		int[] properties = (int[]) entry[1];
		if (properties[45] < 0)
			properties[45] = 0;
		if (properties[46] < 0)
			properties[46] = 0;
		// The cursor stays inside [0, properties[12] - 3] by [0, properties[13] - 5].
		if (properties[45] >= properties[12] - 3)
			properties[45] = properties[12] - 3;
		if (properties[46] >= properties[13] - 5)
			properties[46] = properties[13] - 5;

		// The view follows the cursor. When one step would cross the centered position it snaps to
		// it, otherwise it moves by the same step.
		if (dx < 0) {
			if (properties[47] >= properties[45] - settings[SETTING_SCREENWIDTH] / 2
					&& properties[47] <= properties[45] - settings[SETTING_SCREENWIDTH] / 2 - dx)
				properties[47] = properties[45] - settings[SETTING_SCREENWIDTH] / 2;
			else if (properties[47] >= properties[45] - settings[SETTING_SCREENWIDTH] / 2)
				properties[47] += dx;
		}
		if (dx > 0) {
			if (properties[47] <= properties[45] - settings[SETTING_SCREENWIDTH] / 2
					&& properties[47] >= properties[45] - settings[SETTING_SCREENWIDTH] / 2 - dx)
				properties[47] = properties[45] - settings[SETTING_SCREENWIDTH] / 2;
			else if (properties[47] <= properties[45] - settings[SETTING_SCREENWIDTH] / 2)
				properties[47] += dx;
		}
		if (dy < 0) {
			if (properties[48] >= properties[46] - settings[SETTING_SCREENHEIGHT] / 2
					&& properties[48] <= properties[46] - settings[SETTING_SCREENHEIGHT] / 2 - dy)
				properties[48] = properties[46] - settings[SETTING_SCREENHEIGHT] / 2;
			else if (properties[48] >= properties[46] - settings[SETTING_SCREENHEIGHT] / 2)
				properties[48] += dy;
		}
		if (dy > 0) {
			if (properties[48] <= properties[46] - settings[SETTING_SCREENHEIGHT] / 2
					&& properties[48] >= properties[46] - settings[SETTING_SCREENHEIGHT] / 2 - dy)
				properties[48] = properties[46] - settings[SETTING_SCREENHEIGHT] / 2;
			else if (properties[48] <= properties[46] - settings[SETTING_SCREENHEIGHT] / 2)
				properties[48] += dy;
		}
		if (properties[47] > properties[12] - settings[SETTING_SCREENWIDTH] + 3) {
			properties[47] = properties[12] - settings[SETTING_SCREENWIDTH] + 3;
		}
		if (properties[48] > properties[13] - settings[SETTING_SCREENHEIGHT] + 3) {
			properties[48] = properties[13] - settings[SETTING_SCREENHEIGHT] + 3;
		}
		// The lower bound is applied last, so it wins when the content is smaller than the view.
		if (properties[47] < 0)
			properties[47] = 0;
		if (properties[48] < 0)
			properties[48] = 0;
	}

	void showCommand(Object[] entry) {
		setSoftLabels(strings[12], ((settings[45] > 0) ? strings[15]
				: strings[13]));
	}

	// resolves the reference ref against the base address base
	static String resolveUrl(String base, String ref) {
		if (base == null) {
			return ref;
		}
		if (ref == null) {
			return base;
		}
		if (ref.length() == 0) {
			int f = base.lastIndexOf('/');
			if (f > 0)
				base = base.substring(0, f + 1);
			return base;
		}
		// A fragment is appended to the whole base, so the base query is kept.
		if (ref.charAt(0) == '#') {
			return base + ref;
		}
		if (ref.charAt(0) == '?') {
			int qp = base.indexOf('?');
			if (qp > 0)
				base = base.substring(0, qp);
			return base + ref;
		}
		// From here on the base query never takes part in the result.
		if (base.indexOf('?') >= 0) {
			base = base.substring(0, base.indexOf('?'));
		}
		if ((ref.startsWith(strings[9]) || ref.startsWith(strings[10]))) {
			return ref;
		}
		String scheme = getScheme(ref);
		if (scheme != null) {
			if (scheme.equals("http")) {
				String result = "http" + ref.substring(4);
				if (result.indexOf('/', 7) < 0) {
					int fp = result.indexOf('?', 7);
					if (fp == -1) {
						result += "/";
					} else {
						result = result.substring(0, fp) + "/"
								+ result.substring(fp);
					}
				}
				return result;
			}
			if (scheme.equals("https")) {
				String result = "https" + ref.substring(5);
				if (result.indexOf('/', 8) < 0) {
					int fp = result.indexOf('?', 8);
					if (fp == -1) {
						result += "/";
					} else {
						result = result.substring(0, fp) + "/"
								+ result.substring(fp);
					}
				}
				return result;
			}
			if (scheme.equals(strings[9])) {
				return strings[9] + ref.substring(7);
			}
			if (scheme.equals(strings[10])) {
				return strings[10] + ref.substring(4);
			}
		}
		scheme = getScheme(base);
		if (scheme == null) {
			scheme = "";
		} else if (scheme.equals("http")) {
			// A reference starting with "//" takes only the scheme of the base.
			if (ref.startsWith("//"))
				return "http:" + ref;

			base = base.substring(7);
			scheme = "http://";
		} else if (scheme.equals("https")) {
			if (ref.startsWith("//"))
				return "https:" + ref;

			base = base.substring(8);
			scheme = "https://";
		}
		// A base with no path stands for the host's root.
		if (scheme.length() > 0 && base.indexOf('/') < 0)
			base += "/";
		// Scheme, base and reference are built up in the 1024-char charCache, so the joined result
		// must stay within that length.
		int pos = 0;
		for (int i = 0; i < scheme.length(); i++) {
			charCache[pos++] = scheme.charAt(i);
		}
		// s marks the position just after the first '/' of the base
		int pathStart = pos;
		for (int i = 0; i < base.length(); i++) {
			char c = base.charAt(i);
			charCache[pos++] = c;

			if (c == '/') {
				pathStart = pos;
				for (i++; i < base.length(); i++) {
					char c2 = base.charAt(i);
					charCache[pos++] = c2;
				}
			}
		}
		if (ref.charAt(0) == '/') {
			return new String(charCache, 0, pathStart - 1) + ref;
		}

		while (charCache[pos - 1] != '/')
			pos--;
		int i = 0;
		while (i < ref.length()) {
			if (ref.startsWith("../", i)) {
				while (pos > pathStart) {
					pos--;
					if (charCache[pos - 1] == '/') {
						break;
					}
				}
				i += 3;
				continue;
			}
			if (ref.startsWith("./", i)) {
				i += 2;
				continue;
			}
			while (i < ref.length()) {
				char c = ref.charAt(i++);
				charCache[pos++] = c;
				if (c == '/') {
					break;
				}
			}
		}

		return new String(charCache, 0, pos);
	}

	static String getScheme(String ref) {
		if (ref.startsWith("https://")) {
			return "https";
		} else if (ref.startsWith("http://")) {
			return "http";
		}
		return null;
	}

	static void listFolders(int parent, int level) {
		for (int i = 0; i < bookmarks.length; i++) {
			Bookmark bm = bookmarks[i];
			if (bm.isFolder && bm.parentSequence == parent) {
				// Indentation takes the first level characters of strings[111], so that string
				// must be at least as long as the deepest folder level.
				String title = strings[111].substring(0, level) + bm.name;
				bookmarkRows.addElement(title);
				bookmarkRows.addElement(Integer.toString(bm.sequence));
				listFolders(bm.sequence, level + 1);
			}
		}
	}

	int pickBookmark() {
		bookmarkRows = new Vector();
		bookmarkRows.addElement(strings[536]);
		bookmarkRows.addElement("0");
		listFolders(0, 1);
		// Rows come in pairs of title and sequence number. The first pair is the root, with
		// sequence 0.
		lines = new String[bookmarkRows.size() / 2];
		int[] seqs = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) bookmarkRows.elementAt(i * 2);
			seqs[i] = Integer.parseInt((String) bookmarkRows
					.elementAt(i * 2 + 1));
		}
		settings[89] = 0;
		settings[90] = 0;
		resetGameKeys();
		int count = lines.length;
		int visibleRows = (settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 9) / (settings[SETTING_FONTHEIGHT] + 2);
		long frameStart = System.currentTimeMillis();
		while (true) {
			setSoftLabels(strings[18], strings[16]);
			int key;
			if (settings[90] > settings[89] - 1)
				settings[90] = settings[89] - 1;
			if (settings[90] <= settings[89] - visibleRows + 1)
				settings[90] = settings[89] - visibleRows + 2;
			if (settings[90] > count - visibleRows)
				settings[90] = count - visibleRows;
			if (settings[90] < 0)
				settings[90] = 0;

			showFrame(7);
			// Holds each frame to about 60 ms, including the time spent drawing.
			sleep(60 - (int) (System.currentTimeMillis() - frameStart));
			frameStart = System.currentTimeMillis();
			key = getKeyPressed();

			if (count >= 0) {
				if (key == settings[109]) {
					// Up and down wrap around the list ends.
					settings[89] = (settings[89] + count - 1) % count;
					if (settings[89] == 0)
						resetGameKeys();
				}

				if (key == settings[110]) {
					settings[89] = (settings[89] + 1) % count;
					if (settings[89] == count - 1)
						resetGameKeys();
				}
			}
			// Returns the chosen folder's sequence for keys 8 and 65534, and -1 for 65535 and 0.
			if (key == 8 || key == ID_CUSTOM_SOFTKEY0) {
				return seqs[settings[89]];
			}
			if (key == ID_CUSTOM_SOFTKEY1 || key == 0) {
				return -1;
			}

		}
	}

	/**
	 * True when folder is root itself or lies under root through folder children. Folder parents
	 * must not form a cycle, or the recursion never ends.
	 */
	static boolean isDescendant(Bookmark[] bbm, int folder, int root) {
		if (folder == root)
			return true;
		for (int j = 0; j < bbm.length; j++) {
			if (bbm[j].parentSequence == root && bbm[j].isFolder) {
				if (isDescendant(bbm, folder, bbm[j].sequence))
					return true;
			}
		}
		return false;
	}

	static void addHistory(String url) {
		int index = -1;
		for (int i = 0; i < typedUrls.length; i++) {
			if (typedUrls[i].equals(url)) {
				index = i;
				break;
			}
		}
		String[] old = typedUrls;
		// index >>> 31 is 1 only when index is -1, so the array grows by one for a new address and
		// keeps its length when an existing entry is moved to the front.
		typedUrls = new String[old.length + (index >>> 31)];
		// Copying starts at slot 1 so that slot 0 stays free for the newest address.
		int k = 1;
		for (int i = 0; i < old.length; i++) {
			if (i == index)
				continue;
			typedUrls[k] = old[i];
			k++;

		}
		typedUrls[0] = url;
		saveHistory(typedUrls);
	}

	static void saveHistory(String[] choices) {
		try {
			// Tries the full list first, then one entry fewer from the end each time, until the
			// stored form is under 5120 bytes. Only the stored copy is shortened; the array in
			// memory keeps every entry.
			for (int i = 0; i <= choices.length; i++) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				writeU16(data, choices.length - i);
				for (int j = 0; j < choices.length - i; j++) {
					writeString(data, choices[j]);
				}
				byte[] content = data.toByteArray();
				data.close();
				data = null;
				if (content.length < 5120) {
					writeRecord(72680, content);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	static void addCacheEntry(String title, String url) {
		Calendar c = Calendar.getInstance();
		// Date and time are packed as decimal numbers, e.g. 7 March gives 307 and 14:05 gives
		// 1405, so both fit the two-byte fields that trimCache writes.
		int date = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
		int time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);

		int index = -1;
		int hashCode = url.hashCode();
		for (int j = 0; j < historyUrls.length; j++) {
			if (historyDates[j] == date && historyHashes[j] == hashCode) {
				if (historyUrls[j].equals(url)) {
					index = j;
				}
			}
		}
		String[] oldTitles = historyTitles;
		String[] oldUrls = historyUrls;
		int[] oldDates = historyDates;
		int[] oldTimes = historyTimes;
		int[] oldHashes = historyHashes;

		// The same index >>> 31 trick applies: a new entry adds a slot, a repeat of the same
		// address on the same day only moves it to the front.
		int count = oldUrls.length + (index >>> 31);
		historyTitles = new String[count];
		historyUrls = new String[count];
		historyDates = new int[count];
		historyTimes = new int[count];
		historyHashes = new int[count];
		int k = 1;
		for (int j = 0; j < oldUrls.length; j++) {
			if (j == index)
				continue;
			historyTitles[k] = oldTitles[j];
			historyUrls[k] = oldUrls[j];
			historyDates[k] = oldDates[j];
			historyTimes[k] = oldTimes[j];
			historyHashes[k] = oldHashes[j];
			k++;
		}
		historyTitles[0] = title;
		historyUrls[0] = url;
		historyDates[0] = date;
		historyTimes[0] = time;
		historyHashes[0] = url.hashCode();
		trimCache();

		buildHistoryMenu();
	}

	static void trimCache() {
		// This condition is always true. The loop only ends once the encoded list is under 5120
		// bytes, which an empty list always is.
		while (historyUrls.length >= 0) {
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				writeU16(data, historyUrls.length);
				for (int j = 0; j < historyUrls.length; j++) {
					writeString(data, historyTitles[j]);
					writeString(data, historyUrls[j]);
					writeU16(data, historyDates[j]);
					writeU16(data, historyTimes[j]);
				}
				byte[] content = data.toByteArray();
				data.close();
				data = null;
				if (content.length < 5120) {
					writeRecord(77800, content);
					break;
				}
			} catch (Throwable th) {
			}
			// # remove oldest item
			String[] oldTitles = historyTitles;
			String[] oldUrls = historyUrls;
			int[] oldDates = historyDates;
			int[] oldTimes = historyTimes;
			int[] oldHashes = historyHashes;
			// Drops the last entry, which is the oldest because new entries are always put at
			// index 0.
			historyTitles = new String[oldUrls.length - 1];
			historyUrls = new String[oldUrls.length - 1];
			historyDates = new int[oldUrls.length - 1];
			historyTimes = new int[oldUrls.length - 1];
			historyHashes = new int[oldUrls.length - 1];
			System.arraycopy(oldTitles, 0, historyTitles, 0, historyUrls.length);
			System.arraycopy(oldUrls, 0, historyUrls, 0, historyUrls.length);
			System.arraycopy(oldDates, 0, historyDates, 0, historyUrls.length);
			System.arraycopy(oldTimes, 0, historyTimes, 0, historyUrls.length);
			System.arraycopy(oldHashes, 0, historyHashes, 0, historyUrls.length);
		}
	}

	static String normalizeUrl(String u) {
		if (u.startsWith(strings[4]))
			return u;
		else if (u.startsWith("local:"))
			return u;
		else if (u.startsWith(strings[5]))
			return u;
		else
			return strings[4] + u;
	}

	String extractQuery(String url, Object[] entry) {
		int o = url.indexOf('?');
		if (o < 0)
			return url;
		String base = url.substring(0, o);
		String query = url.substring(o + 1);
		int i = 0;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// two bytes reserved for the parameter count
		data.write(0);
		data.write(0);
		int size = 0;
		for (; i < query.length();) {
			o = query.indexOf('&', i);
			if (o < 0)
				o = query.length();
			String pair = query.substring(i, o);
			int p = pair.indexOf('=');
			// Pairs with no '=' or with an empty name are skipped. Only the value is URL-decoded.
			if (p >= 0) {
				String name = pair.substring(0, p);
				String value = pair.substring(p + 1);
				if (name.length() > 0) {
					writeTwoStrings(data, name, urlDecode(value));
					size++;
				}
			}
			i = o + 1;
		}
		byte[] qbin = data.toByteArray();
		try {
			data.close();
		} catch (Throwable e) {
		}
		qbin[0] = (byte) (size >> 8);
		qbin[1] = (byte) size;
		entry[9] = qbin;
		return base;
	}

	void submitForm() {
		try {
			setMessage(strings[129]);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			writeInt(data, settings[48]);
			writeInt(data, 0);
			writeU8(data, 1);
			int rlength = appendRecord(data, serialize(), 2);
			byte[] content = data.toByteArray();
			data.close();
			data = null;
			byte[] packet = fetchData(strings[3], content);
			if (packet == null) throw new Exception();
			load(findRecord(packet, rlength));
		} catch (Throwable th) {
			showDialog(strings[357], -1);
		}
	}

	void loadTables() {
		try {
			byte[] d = readRecord(82920, 50 * 1024);
			ByteArrayInputStream data = new ByteArrayInputStream(d);
			// Record layout: a long, then a counted list of feed rows, then a counted list of
			// entry rows. Any read failure leaves the earlier arrays as they are.
			timers[7] = readLong(data);
			int count = readU16(data);
			feedIds = new int[count];
			feedActive = new int[count];
			feedStates = new int[count];
			feedTitles = new String[count];
			feedTimes = new long[count];
			feedUrls = new String[count];
			for (int i = 0; i < feedActive.length; i++) {
				feedIds[i] = readInt(data);
				feedActive[i] = readU8(data);
				feedStates[i] = readU8(data);
				feedTitles[i] = readString(data);
				feedTimes[i] = readLong(data);
				feedUrls[i] = readString(data);
			}
			count = readU16(data);
			itemIds = new int[count];
			itemStates = new int[count];
			itemFeedIds = new int[count];
			itemDateTimes = new int[count];
			itemTitles = new String[count];
			itemUrls = new String[count];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = readInt(data);
				itemStates[i] = readU8(data);
				itemFeedIds[i] = readInt(data);
				itemDateTimes[i] = readInt(data);
				itemTitles[i] = readString(data);
				itemUrls[i] = readString(data);
			}

			data.close();
			data = null;
		} catch (Throwable th) {
		}
	}


  static void saveTables() {
    // The condition never goes false, so the loop repeats until the state fits and is written, or
    // until an exception ends it silently without saving.
    while (itemIds.length >= 0) {
    int i = 0, end = 0;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(51200);
      writeLong(out, timers[7]);
      writeU16(out, feedActive.length);
      for (i = 0; i < feedActive.length; i++) {
        writeInt(out, feedIds[i]);
        writeU8(out, feedActive[i]);
        writeU8(out, feedStates[i]);
        writeString(out, feedTitles[i]);
        writeLong(out, feedTimes[i]);
        writeString(out, feedUrls[i]);
      }
      writeU16(out, itemIds.length);
      for (i = 0; i < itemIds.length; i++) {
        writeInt(out, itemIds[i]);
        writeU8(out, itemStates[i]);
        writeInt(out, itemFeedIds[i]);
        writeInt(out, itemDateTimes[i]);
        writeString(out, itemTitles[i]);
        writeString(out, itemUrls[i]);
        // The entry that crossed the limit is already in the buffer but is not counted in end.
        // With 300 entries and the limit first passed at i=250, end is 249 and 51 entries are
        // dropped before retrying.
        if (out.size() > 51200) break;
        end = i;
      }
      byte data[] = out.toByteArray();
      out.close();
      out = null;
      // Only a buffer under 51200 bytes is stored in record 82920. Anything larger goes on to
      // trimming and another pass.
      if (data.length < 51200) {
        writeRecord(82920, data);
        return;
      }
      // too large: drop entries from the fullest groups and try again
      removeEntries(itemIds.length-end);
    } catch (Throwable ex) { return; }
    }
  }

  /**
   * Drops count entries, one at a time, from whichever feed currently holds the most. Ties go
   * to the lowest feed index. Entries are chosen by id, so the ids picked should each match
   * exactly one row.
   */
  static void removeEntries(int count) {
    int ids[] = new int[count];
    int groupSizes[] = new int[feedIds.length];
    for (int i = 0; i < itemFeedIds.length; i++) for (int j = 0; j < feedIds.length; j++) if (feedIds[j] == itemFeedIds[i]) { groupSizes[j]++; break; }
    for (int i = 0; i < count; i++) {
      int group = 0;
      for (int j = 1; j < groupSizes.length; j++) if (groupSizes[group] < groupSizes[j]) group = j;
      // Setting the group to -1 keeps this row from being picked again in a later round.
      // deleteEntries drops the row afterwards anyway.
      for (int j = 0; j < itemFeedIds.length; j++) if (itemFeedIds[j] == feedIds[group]) { ids[i] = itemIds[j]; itemFeedIds[j] = -1; break; }
      groupSizes[group]--;
    }
    deleteEntries(ids);
  }

  /**
   * Rebuilds all six entry arrays without the rows whose id is in ids. An id held in several
   * groups drops all its rows, and the new arrays are shorter by the rows dropped.
   */
  static void deleteEntries(int ids[]) {
    int oldIds[] = itemIds, oldStates[] = itemStates, oldFeedIds[] = itemFeedIds;
    int oldTimes[] = itemDateTimes;
    String oldTitles[] = itemTitles, oldUrls[] = itemUrls;
    int dropped = 0;
    for (int i = 0; i < oldIds.length; i++) for (int j = 0; j < ids.length; j++) if (ids[j] == oldIds[i]) { dropped++; break; }
    itemIds = new int[oldIds.length-dropped];
    itemStates = new int[oldStates.length-dropped];
    itemFeedIds = new int[oldFeedIds.length-dropped];
    itemDateTimes = new int[oldTimes.length-dropped];
    itemTitles = new String[oldTitles.length-dropped];
    itemUrls = new String[oldUrls.length-dropped];
    int i2 = 0;
    for (int i = 0; i < oldIds.length; i++) {
      boolean keep = true;
      for (int j = 0; j < ids.length; j++) if (ids[j] == oldIds[i]) { keep = false; break; }
      if (!keep) continue;
      itemIds[i2] = oldIds[i];
      itemStates[i2] = oldStates[i];
      itemFeedIds[i2] = oldFeedIds[i];
      itemDateTimes[i2] = oldTimes[i];
      itemTitles[i2] = oldTitles[i];
      itemUrls[i2] = oldUrls[i];
      i2++;
    }
  }

  /**
   * If the id already exists in this group, that row is overwritten in place. Otherwise a new row
   * is appended. A group already holding 50 or more first loses its lowest-index row. The same id
   * in a different group still makes a new row.
   */
  void addEntry(int id, int group, int flags, String text, String hint) {
    int count = 0, oldest = -1;
    int row = -1;
    for (int i = 0; i < itemIds.length; i++) {
      if (itemFeedIds[i] != group) continue;
      count++;
      if (oldest < 0) oldest = i;
      if ((itemIds[i] == id) && (row < 0)) row = i;
    }
    if (row < 0) {
    if ((count >= 50) && (oldest >= 0)) deleteEntries(new int[] { itemIds[oldest] });
    // These are read after the possible deletion, so the copies start from the trimmed arrays.
    int oldIds[] = BrowserCanvas.itemIds, oldStates[] = BrowserCanvas.itemStates, oldFeedIds[] = itemFeedIds;
    int oldTimes[] = itemDateTimes;
    String oldTitles[] = BrowserCanvas.itemTitles, oldUrls[] = BrowserCanvas.itemUrls;
    BrowserCanvas.itemIds = new int[oldIds.length+1];
    BrowserCanvas.itemStates = new int[oldIds.length+1];
    itemFeedIds = new int[oldIds.length+1];
    itemDateTimes = new int[oldIds.length+1];
    BrowserCanvas.itemTitles = new String[oldIds.length+1];
    BrowserCanvas.itemUrls = new String[oldIds.length+1];
    System.arraycopy(oldIds, 0, BrowserCanvas.itemIds, 0, oldIds.length);
    System.arraycopy(oldStates, 0, BrowserCanvas.itemStates, 0, oldIds.length);
    System.arraycopy(oldFeedIds, 0, itemFeedIds, 0, oldFeedIds.length);
    System.arraycopy(oldTimes, 0, itemDateTimes, 0, oldIds.length);
    System.arraycopy(oldTitles, 0, BrowserCanvas.itemTitles, 0, oldTitles.length);
    System.arraycopy(oldUrls, 0, BrowserCanvas.itemUrls, 0, oldUrls.length);
    row = oldIds.length;
    }
    BrowserCanvas.itemIds[row] = id;
    BrowserCanvas.itemStates[row] = 1;
    itemFeedIds[row] = group;
    itemDateTimes[row] = flags;
    // text is stored in itemTitles and hint in itemUrls.
    BrowserCanvas.itemTitles[row] = text;
    BrowserCanvas.itemUrls[row] = hint;
  }

  /**
   * Deletes every entry of the feed at the given index. When removeRow is true, the feed row is
   * removed as well, and every later feed index shifts down by one.
   */
  void removeFeed(int index, boolean removeRow) {
    int count = 0;
    for (int i = 0; i < itemFeedIds.length; i++) if (feedIds[index] == itemFeedIds[i]) count++;
    int ids[] = new int[count];
    int j = 0;
    for (int i = 0; i < itemFeedIds.length; i++) {
      if (feedIds[index] == itemFeedIds[i]) { ids[j] = itemIds[i]; j++; }
    }
    deleteEntries(ids);
    // Feeds with a nonzero state are reset to state 2 with empty title and url. load later
    // removes state-2 rows whose url is empty.
    if (feedStates[index] > 0) {
      feedStates[index] = 2;
      feedTitles[index] = "";
      feedUrls[index] = "";
    }
    if (!removeRow) return;
    int positions[] = feedIds, types[] = feedActive, sizes[] = feedStates;
    String titles[] = feedTitles;
    long times[] = feedTimes;
    String urls[] = feedUrls;
    feedIds = new int[positions.length-1];
    feedActive = new int[positions.length-1];
    feedStates = new int[positions.length-1];
    feedTitles = new String[positions.length-1];
    feedTimes = new long[positions.length-1];
    feedUrls = new String[positions.length-1];
    int i2 = 0;
    for (int i = 0; i < positions.length; i++) {
      if (i == index) continue;
      feedIds[i2] = positions[i];
      feedActive[i2] = types[i];
      feedStates[i2] = sizes[i];
      feedTitles[i2] = titles[i];
      feedTimes[i2] = times[i];
      feedUrls[i2] = urls[i];
      i2++;
    }
  }

  /**
   * Builds the request whose answer load parses. settings[91], settings[93] and newFeedIndexes are set
   * here and read back by load, so they must not change in between. Returns null on any failure.
   */
  byte[] serialize() {
  try {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int maxId = 0;
    for (int i = 0; i < feedIds.length; i++) if (maxId < feedIds[i]) maxId = feedIds[i];
    writeInt(out, maxId);
    writeLong(out, timers[7]);
    settings[91] = 0;
    for (int i = 0; i < feedActive.length; i++) if (feedActive[i] > 0) settings[91]++;
    writeInt(out, settings[91]);
    int k = 0;
    for (int i = 0; i < feedActive.length; i++) {
      if (feedActive[i] <= 0) continue;
      writeInt(out, feedIds[i]);
      int maxItemId = 0;
      for (int j = 0; j < itemIds.length; j++) if ((itemFeedIds[j] == feedIds[i]) && (maxItemId < itemIds[j])) maxItemId = itemIds[j];
      writeInt(out, maxItemId);
      writeLong(out, feedTimes[i]);
    }
    k = 0;
    settings[93] = 0;
    // newFeedIndexes lists the indices of state-2 feeds in the same order their ids are
    // written. load matches the third block of the answer to these slots in that order.
    newFeedIndexes = new int[feedIds.length];
    for (int i = 0; i < feedStates.length; i++) if ((feedStates[i] == 2)) k++;
    writeInt(out, k);
    for (int i = 0; i < feedStates.length; i++) {
      if ((feedStates[i] != 2)) continue;
      writeInt(out, feedIds[i]);
      writeString(out, feedUrls[i]);
      newFeedIndexes[settings[93]] = i;
      settings[93]++;
    }
    writeU8(out, 1);
    byte data[] = out.toByteArray();
    out.close();
    out = null;
    return data;
  } catch (Throwable ex) {
    return null;
  }
  }

  /**
   * Parses three big-endian blocks. First come count feeds, each an id and a titled string.
   * Then settings[91] groups, each an id, a time and its entries. Last come settings[93]
   * assigned ids. Truncated data throws, which ends in loadTables().
   */
  void load(byte data[]) {
    int i = 0, len = 0;
    boolean modified = true;
    // modified stays true only if no feed has state 0. It lets the first new feed be active
    // (1).
    for (int i2 = 0; i2 < feedStates.length; i2++) if ((feedStates[i2] == 0)) { modified = false; break; }
    try {
    System.gc();
    timers[7] = readLongAt(data, i); i+=8;
    int count = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
    for (int i2 = 0; i2 < count; i2++) {
      int id = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
      String s = readStringAt(data, i, len);
      i += len;
      int j = 0;
      boolean unknown = true;
      for (j = 0; j < feedIds.length; j++) {
        if (feedIds[j] != id) continue;
        if (s.length() == 0) {
          removeFeed(j, true);
          // The removal shifts the later indices, so the saved slot indices past it are shifted down to match.
          for (int w = 0; w < newFeedIndexes.length; w++) if (newFeedIndexes[w] > j) newFeedIndexes[w]--;
        } else
        feedTitles[j] = s;
        unknown = false;
        break;
      }
      // Known ids only update their title. Unknown ids with an empty title are ignored.
      if ((!unknown) || (s.length() <= 0)) continue;
      settings[94]++;
      int positions[] = feedIds, types[] = feedActive, sizes[] = feedStates;
      String titles[] = feedTitles;
      long times[] = feedTimes;
      String urls[] = feedUrls;
      feedIds = new int[positions.length+1];
      feedActive = new int[types.length+1];
      feedStates = new int[sizes.length+1];
      feedTitles = new String[types.length+1];
      feedTimes = new long[types.length+1];
      feedUrls = new String[urls.length+1];
      System.arraycopy(positions, 0, feedIds, 0, positions.length);
      System.arraycopy(types, 0, feedActive, 0, types.length);
      System.arraycopy(sizes, 0, feedStates, 0, sizes.length);
      System.arraycopy(titles, 0, feedTitles, 0, titles.length);
      System.arraycopy(times, 0, feedTimes, 0, times.length);
      System.arraycopy(urls, 0, feedUrls, 0, urls.length);
      feedIds[types.length] = id;
      // A new feed is active (1) if its title ends with a newline, or if it is the first new one
      // while modified holds. All others get 0.
      if (!(modified || s.endsWith("\n")))
        feedActive[types.length] = 0;
      else {
        feedActive[types.length] = 1;
        modified = false;
      }
      feedStates[sizes.length] = 0;
      feedTitles[types.length] = s;
      feedTimes[types.length] = 0;
      feedUrls[urls.length] = "";
    }
    System.gc();
    for (int i2 = 0; i2 < settings[91]; i2++) {
      int id = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      long time = readLongAt(data, i); i+=8;
      count = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      for (int k = 0; k < feedIds.length; k++) { if (feedIds[k] == id) feedTimes[k] = time; }
      for (int i3 = 0; i3 < count; i3++) {
        int entryId = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
        len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
        String text = readStringAt(data, i, len);
        i += len;
        len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
        String hint = readStringAt(data, i, len);
        i += len;
        int flags = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
        settings[92]++;
        addEntry(entryId, id, flags, text, hint);
      }
    }
    // Each assigned id here belongs to the feed index recorded by serialize. A positive value
    // marks it state 1, and a feed with an empty url is dropped.
    for (int i2 = 0; i2 < settings[93]; i2++) {
      int j = newFeedIndexes[i2];
      feedIds[j] = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      if (feedIds[j] > 0) {
        feedStates[j] = 1;
        if (feedUrls[j].length() == 0) {
          removeFeed(j, true);
          // Only the slots after this one point past the removed row.
          for (int k = i2+1; k < newFeedIndexes.length; k++) newFeedIndexes[k]--;
        }
      }
    }
    for (int i2 = 0; i2 < feedStates.length; i2++) {
      if ((feedStates[i2] != 2) || (feedUrls[i2].length() != 0)) continue;
      removeFeed(i2, true);
      // Removal shifts the next row into i2, so the same index is checked again.
      i2--;
    }
    saveTables();
    System.gc();
    } catch (Throwable ex) {
      loadTables();
    }
  }

  /**
   * The command is an optional 'L' and then an optional 'C', followed by the plugin id and an
   * optional newline with extra text. "L12\nabc" gives mode 2, id 12 and messages[24]="abc".
   * "LC12" gives mode 4. An empty or non-numeric command throws.
   */
  Object[] createContext(String cmd) {
    Object ctx[] = new Object[10];
    int params[] = new int[9];
    String softLabels[] = new String[1];
    ctx[1] = params;
    ctx[2] = softLabels;
    ctx[3] = null;
    params[2] = 1;
    if (cmd.charAt(0) == 'L') {
      params[2] = 2;
      cmd = cmd.substring(1);
    }
    if (cmd.charAt(0) == 'C') {
      params[2] = 4;
      cmd = cmd.substring(1);
    }
    // A newline at index 0 is not treated as a separator, so parseInt gets the whole string and
    // throws.
    if (cmd.indexOf('\n') > 0) {
      int index = cmd.indexOf('\n');
      params[0] = Integer.parseInt(cmd.substring(0, index));
      messages[24] = cmd.substring(index+1);
    } else {
      params[0] = Integer.parseInt(cmd);
      messages[24] = null;
    }
    ctx[0] = strings[591];
    ctx[8] = images[13];
    for (int i = 0; i < plugins.length; i++) {
      if (plugins[i].id == params[0]) {
        ctx[0] = plugins[i].name;
        ctx[8] = plugins[i].icon;
        break;
      }
    }
    // ctx[3] stays null until runContext creates the VM on its first call.
    ctx[9] = new int[10];
    softLabels[0] = "";
    return ctx;
  }
  
  int runContext(Object ctx[]) throws Exception {
    int params[] = (int[]) ctx[1];
    String softLabels[] = (String[]) ctx[2];
    JavaVM vm = (JavaVM) ctx[3];
    if (vm == null) {
      byte data[] = readPluginBytes(params[0]);
      if (params[2] == 1) setMessage(strings[593]);
      PluginData plugin = null;
      // code of the non-bundled plugins is stored back to back from this offset
      int offset = 165260;
      // The target plugin's own size is not added, so offset is where its code starts. With one
      // non-bundled plugin before it of code 1000 and extra 200, offset is 166460.
      for (int i = 0; i < plugins.length; i++) {
        if (plugins[i].id == params[0]) { plugin = plugins[i]; break; }
        if (plugins[i].builtIn) continue;
        offset += plugins[i].jarSize + plugins[i].dataSize;
      }
      vm = new JavaVM(this, ctx, data, params[2], plugin.sourceUrl, plugin);
      // Extra data sits directly after the plugin's code.
      vm.setDataWindow(offset + plugin.jarSize, plugin.dataSize);
      String name = plugin.path;
      vm.loadClass(name + strings[522]);
      vm.selfRef = vm.storeSelf(vm.thisClass);
      vm.pushSlot(vm.selfRef, 2);
      vm.refCounts[vm.selfRef]++;
      vm.pushSlot(vm.selfRef, 2);
      vm.runMethod("<init>", "()V");
      vm.pushSlot(vm.selfRef, 2);
      vm.invokeByName("main", "()V");
      ctx[3] = vm;
    } else settings[19] = 1;
    setSoftLabels(strings[12], softLabels[0]);
    // Back on its tab, a plug-in that already runs is drawn again in full (settings[19] above).
    if (settings[19] > 0) showFrame(1);
    int ret;
    while (true) {
    ret = -1;
    // params[4] is set when painting throws. The menu is shown instead of running the VM.
    if (params[4] > 0) {
      showDialog(strings[387], -1);
      return 4;
    }
    params[4] = 0;
    if (settings[133] > 0) return 3;
      try {
        if (ret < 0) {
          if (pendingData != null) {
            vm.responseBytes = pendingData;
            pendingData = null;
            recordEvent(327680, settings[18]);
          }
          // The plug-in takes the keys (keyPressed gives it VM key numbers) while it runs.
          settings[20] = 1;
          ret = vm.execute(-1, false);
        }
      } catch (Throwable ex) { vm.closePlayer(); throw new Exception(); }
      // Result 6 keeps the player open because the loop repaints and resumes.
      if (ret != 6) vm.closePlayer();
      
      if (vm.pendingUrl != null) {
        String absUrl = vm.pendingUrl, relUrl = vm.pendingUrl, query = null;
        vm.pendingUrl = null;
        if (relUrl.indexOf('?') >= 0) { int off = relUrl.indexOf('?'); relUrl = relUrl.substring(0, off); query = absUrl.substring(off+1); }
        for (int i = 0; i < plugins.length; i++) {
          if (plugins[i].id != params[0]) continue;
          absUrl = resolveUrl(plugins[i].sourceUrl, absUrl);
          break;
        }
        // a link is foreign unless it points at one of the installed plugins
        boolean foreign = true;
        // Only the part before '?' is compared with the plugins' base URLs. The query goes to the
        // target plugin as pendingData.
        for (int i = 0; i < plugins.length; i++) if (plugins[i].sourceUrl.equals(relUrl)) { foreign = false; break; }
        int typ = vm.pendingType;
        // In mode 2, foreign links are downloaded into the entry selected by settings[18] instead
        // of being opened.
        if ((params[2] == 2) && foreign) {
          Object entry[] = entries[settings[18]];
          int properties[] = (int[]) entry[1];
          properties[10] = vm.pendingId;
          String cmd = normalizeUrl(absUrl);
          if (properties[10] >= 0) cmd = extractQuery(cmd, entry);
          else properties[10] = 0;
          openPage(cmd, null, 1, entry);
        } else if (foreign) {
          if (typ == 1) {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+absUrl;
            pushScreen(absUrl, 1, 0);
            ret = 5;
          } else if (typ == 2) {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+strings[6]+absUrl;
            else absUrl = (strings[6])+absUrl;
            pushScreen(absUrl, 1, 0);
            ret = -1;
          } else {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+absUrl;
            pushScreen(absUrl, 1, 2);
            ret = 4;
          }
        } else {
          for (int i = 0; i < plugins.length; i++) {
            if (!plugins[i].sourceUrl.equals(relUrl)) continue;
            if (query != null) pendingData = query.getBytes();
            pushScreen(Integer.toString(plugins[i].id), 2, 2);
            ret = 4;
            if (typ == 1) {
              settings[18] = 0;
              ret = 5;
            }
            break;
          }
        }
      }
      // The VM asked for a repaint. A running VM is stopped and full repaint is flagged before the
      // loop resumes.
      if (ret == 6) {
        if (vm.fullRepaint) { params[1] = 1; vm.fullRepaint = false; settings[19] = 1; }
        showFrame(1);
        continue;
      }
      if (ret == 2) return 4;
      if (ret == 4) return 1;
      if (ret == 5) return 5;
      if (ret != 1) break;
      // Result 1 depends on settings[130]. 1 returns 2, 3 asks for the PIN and runs again, and
      // anything else returns 3.
      if (settings[130] == 1) return 2;
      if (settings[130] != 3) return 3;
      enterPin(false);
      params[1] = 1;
      setSoftLabels(strings[12], softLabels[0]);
    }
    if (ret == 7) return 3;
    if (ret == 8) return 1;
    return ret;
  }
  
  void disposeContext(Object ctx[]) {
    JavaVM vm = (JavaVM) ctx[3];
  }

  void paintContext(Graphics g, Object ctx[], int mode) {
    int params[] = (int[]) ctx[1];
    JavaVM vm = (JavaVM) ctx[3];
    // Any nonzero mode forces a full repaint, but only mode 1 clears the screen to white.
    if (mode > 0) params[1] = 1;
    if ((params[1] > 0) && (mode == 1)) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
    }
    if (vm == null) return;
    vm.graphics = g;
    translateTo(g, 0, 0);
      // A negative clip width means the clip runs to the screen size from clipX, clipY.
      if (vm.clipWidth < 0) g.setClip(vm.clipX, vm.clipY, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
      else g.setClip(vm.clipX, vm.clipY, vm.clipWidth, vm.clipHeight);
    translateTo(g, vm.originX, vm.originY);
    g.setFont(vm.font);
    vm.pushSlot(vm.selfRef, 2);
    // The paint method gets 1 once after a full repaint request, then 0 until the next one.
    if (params[1] > 0) {
      vm.pushSlot(1, 0);
      params[1] = 0;
    } else vm.pushSlot(0, 0);
    vm.invokeByName(strings[524], strings[525]);
    try {
      vm.execute(-1, true);
    } catch (Throwable ex) {
      // Failures are not thrown here. runContext sees params[4] and opens the menu.
      params[4] = 1;
    }
    
  }
  
  void setContextBytes(byte b[], Object ctx[]) {
    try {
    JavaVM vm = (JavaVM) ctx[3];
    if (vm != null) for (int i = 0; i < entries.length; i++) {
      // Bytes go to the entry owning this context, or to a type-1 entry whose slot 20 refers to
      // it.
      if ((entries[i] != ctx) && ((entryTypes[i] != 1) || (entries[i][20] != ctx))) continue;
      vm.downloadedBytes = b;
      recordEvent(393216, i);
    }
    } catch (Throwable ex) { }
  }
  
  byte[] readPluginBytes(int id) {
    int pos = 0, len = 0;
    PluginData plugin = null;
    for (int i = 0; i < plugins.length; i++) {
      PluginData p = plugins[i];
      // Bundled plugins take no room in the store. The offsets must match those computed in
      // runContext.
      if (p.builtIn) {
        if (p.id == id) { plugin = p; break; }
      } else {
        len = p.jarSize;
        if (p.id == id) { plugin = p; break; }
        pos += p.jarSize + p.dataSize;
      }
    }
    if (plugin.builtIn) {
    }
    return readRecord(165260+pos, len);
  }

  BrowserCanvas(ReaderMidlet midlet) {
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    settings[SETTING_CHARWIDTH] = font.stringWidth("A")*2;
    settings[SETTING_FONTHEIGHT] = font.getHeight();
    offsets = new int[] { 2, 2, 2 };
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
    settings[SETTING_SCREENWIDTH] = getWidth();
    settings[SETTING_SCREENHEIGHT] = getHeight();
    setCommandListener(this);
    resourceClass = getClass();
    settings[100] = 99;
    // The thread starts last, so run() sees the screen size and settings already set.
    new Thread(this).start();
  }


	// Command IDs
	private static final int CMD_BACK = 0;
	private static final int CMD_UP = 1;
	private static final int CMD_BACKSPACE = 2;
	private static final int CMD_DOWN = 6;
	private static final int CMD_SELECT = 8;

	// pollHit results after a release: HIT_RELEASED + the id of the area, or HIT_RELEASED_NONE
	private static final int HIT_RELEASED = 200;
	private static final int HIT_RELEASED_NONE = 199;

	// Draw modes
	private static final int DRAW_OPTION = 6;
	private static final int DRAW_LINKLIST = 9;
	private static final int DRAW_PIN = 18;
	private static final int DRAW_PASSWORD = 19;

	// Input type of promptText
	private static final int INPUT_URL = 4;

	// Sources offered by pickItem
	private static final int PICK_BOOKMARKS = 1;
	private static final int PICK_PLUGIN = 2;

	// Colors
	private static final int COLOR_BLACK = 0;
	private static final int COLOR_WHITE = 1;
	private static final int COLOR_BLUE = 2;
	private static final int COLOR_GRAY1 = 3;
	private static final int COLOR_GRAY2 = 4;
	private static final int COLOR_GRAY3 = 5;
	private static final int COLOR_GRAY4 = 6;
	private static final int COLOR_BACKGROUND = 10;
	private static final int COLOR_SOFTLABEL = 19;
	private static final int COLOR_SOFTLABELBG1 = 20;
	private static final int COLOR_SOFTLABELBG2 = 21;

	// Settings
	private static final int SETTING_SCREENWIDTH = 0;
	private static final int SETTING_SCREENHEIGHT = 1;
	private static final int SETTING_FONTHEIGHT = 7;
	private static final int SETTING_YFONTOFFSET = 8;
	private static final int SETTING_CHARWIDTH = 6;

	/**
	 * Removes the entry at pos and keeps the order of the rest; an out-of-range pos does nothing.
	 * Removing 1 from [A, B, C] gives [A, C].
	 */
	void removeEntry(int pos) {
		if (pos >= 0 && pos < entries.length) {
			if (entryTypes[pos] == 1) {
				try {
					if (entries[pos][20] != null) {
						disposeContext((Object[])entries[pos][20]);
						entries[pos][20] = null;
					}
				} catch (Throwable t) {}

				if (activeEntry == entries[pos])
					closeConnection();
			} else
				disposeContext(entries[pos]);

			Object[][] oldEntries = entries;
			int[] oldTypes = entryTypes;

			entries = new Object[oldEntries.length - 1][];
			entryTypes = new int[oldTypes.length - 1];

			int n = 0;

			for (int i = 0; i < oldTypes.length; i++)
				if (i != pos) {
					entries[n] = oldEntries[i];
					entryTypes[n] = oldTypes[i];

					n++;
				}

			// When the removed entry was the last one, the selection falls back to the first
			// entry; with no entries left it stays 0 and renderOffscreen gets false.
			if (settings[18] >= entries.length)
				settings[18] = 0;

			// buildTabMenu resets settings[18] to 0, so the selection is saved here and restored
			// into tabMenu afterwards.
			int sel = settings[18];

			buildTabMenu();

			tabMenu.selected = sel;
			tabMenu.scroll = sel;

			renderOffscreen(settings[18] < entries.length);

			settings[132] = 0;
		}
	}

	// Rebuilds menu based on the current tabs
	void buildTabMenu() {
		rootMenu.selected = 0;
		rootMenu.scroll = 0;

		// One row per entry plus a final row that leads back to rootMenu.
		tabMenu = new MenuList(null, entries.length + 1);

		for (int i = 0; i < entries.length; i++) {
			tabMenu.labels[i] = (String)entries[i][0];
			tabMenu.descriptions[i] = (String)entries[i][0];

			if (entryTypes[i] == 1 && entries[i][20] != null) {
				Object[] ctx = (Object[])entries[i][20];
				tabMenu.labels[i] = (String)ctx[0];
				tabMenu.descriptions[i] = "";
			}

			tabMenu.children[i] = null;

			if (entryTypes[i] == 1 && entries[i][20] == null)
				tabMenu.children[i] = rootMenu;
			else {
				try {
					boolean hasContext = false;

					Object[] ctx;

					if (entryTypes[i] == 1) {
						ctx = (Object[])entries[i][20];
						hasContext = true;
					} else
						ctx = entries[i];

					String[] keys = (String[])ctx[5];
					if (keys == null)
						keys = new String[0];

					// values holds ctx[6], the value text of each key row, for the rest of the try
					// block.
					String[] values = (String[])ctx[6];
					if (values == null)
						values = new String[0];

					// Room for every key row plus three fixed rows; two keys give five rows.
					MenuList mnu = new MenuList(null, keys.length + 3);

					mnu.layout = 2;

					// Keys and values are read as parallel arrays; if values is shorter, the
					// exception is caught below and this tab is left without a submenu.
					for (int j = 0; j < keys.length; j++) {
						mnu.labels[j] = keys[j];
						mnu.descriptions[j] = values[j];
					}

					int n = keys.length;

					mnu.labels[n] = strings[86];
					mnu.descriptions[n] = strings[473];
					mnu.children[n] = rootMenu.children[0];
					mnu.icons[n] = 5;

					n++;

					mnu.labels[n] = strings[495];
					mnu.descriptions[n] = strings[496];
					mnu.children[n] = rootMenu.children[2];
					mnu.icons[n] = 7;

					n++;

					// The last row's caption depends on whether the entry holds a context in slot
					// 20.
					if (hasContext) {
						mnu.labels[n] = strings[30];
						mnu.descriptions[n] = strings[31];
					} else {
						mnu.labels[n] = strings[32];
						mnu.descriptions[n] = strings[33];
					}

					mnu.icons[n] = 11;

					tabMenu.children[i] = mnu;
				} catch (Throwable t) {}
			}
		}

		int n = entries.length;

		tabMenu.labels[n] = strings[36];
		tabMenu.descriptions[n] = "";
		tabMenu.children[n] = rootMenu;

		n++;

		tabMenu.layout = 1;

		currentMenu = tabMenu.children[tabMenu.selected];

		// Always leaves settings[18] at 0; callers that need the selection must save it first.
		settings[18] = 0;
	}

	void clearState() {
		try {
			settings[133] = 0;
		} catch (Throwable t) {}
	}

	// Select an option
	int chooseOption() {
		resetGameKeys();

		settings[105] = 0;

		int itemCount = labels.length;

		setSoftLabels(strings[16], "");

		clearHitAreas();

		for (;;) {
			showFrame(DRAW_OPTION);
			sleep(20);

			int cmd = getKeyPressed();
			int id = pollHit();

			// Hit ids from HIT_RELEASED up select row id - HIT_RELEASED at once, HIT_RELEASED_NONE acts as
			// back, and other non-negative ids only move the highlight.
			if (id >= HIT_RELEASED) {
				settings[105] = id - HIT_RELEASED;
				cmd = CMD_SELECT;
			} else if (id == HIT_RELEASED_NONE)
				cmd = CMD_BACK;
			else if (id >= 0)
				settings[105] = id;

			if (cmd == CMD_SELECT)
				return settings[105];

			// Up and down wrap around; with 3 items, up from 0 gives (0 + 3 - 1) % 3 = 2. labels
			// must not be empty or the modulo divides by zero.
			if (cmd == settings[109])
				settings[105] = (settings[105] + itemCount - 1) % itemCount;

			if (cmd == settings[110])
				settings[105] = (settings[105] + 1) % itemCount;

			if (cmd == CMD_BACK || cmd == ID_CUSTOM_SOFTKEY0 || cmd == ID_CUSTOM_SOFTKEY1)
				break;
		}

		return -1;
	}

	// Resets menu state back to first option
	void resetMenu(MenuList mnu) {
		if (mnu != null) {
			mnu.selected = 0;
			mnu.scroll = 0;

			if (mnu.children != null)
				for (int j = 0; j < mnu.children.length; j++)
					resetMenu(mnu.children[j]);
		}
	}

	// Pick an item through nested lists; returns its text or null
	String pickItem(int sources) {
		messages[23] = null;

		// Stack of list ids: -1 is the root list, -2 the typed-URL list, -3 the history days, -4
		// one history day, and any id from 0 up is a bookmark folder sequence. Depth is limited
		// to 20 levels.
		int[] stack = new int[20];
		int itemCount;

		int sp = 0;

		stack[sp] = -1;

		int choice;
		int id;
		int day = -1;

		int[] sequences = null;

		for (;;) {
			id = stack[sp];

			settings[131] = id;

			boolean skip = false;

			if (id == -1) {
				itemCount = 0;
				int n = 0;

				if ((sources & PICK_BOOKMARKS) > 0)
					itemCount = 3;

				if ((sources & PICK_PLUGIN) > 0)
					itemCount += plugins.length;

				currentItems = new String[itemCount];

				if ((sources & PICK_BOOKMARKS) > 0) {
					System.arraycopy(strings, 536, currentItems, n, 3);
					n += 3;
				}

				// If we accept plugins
				if ((sources & PICK_PLUGIN) > 0)
					for (int j = 0; j < pluginOrder.length; j++)
						for (int i = 0; i < plugins.length; i++)
							if (plugins[i].id == pluginOrder[j]) {
								currentItems[n++] = plugins[i].name;
								break;
							}

				if (currentItems.length == 0) {
					showDialog(strings[455], -1);

					return null;
				}

				bookmarks = Bookmark.getBookmarks();
			} else if (id == -2) {
				currentItems = new String[typedUrls.length + 1];
				System.arraycopy(typedUrls, 0, currentItems, 0, typedUrls.length);
				currentItems[typedUrls.length] = strings[539];
			} else if (id == -3) {
				if (historyDates.length == 0) {
					showDialog(strings[540], -1);

					skip = true;
				} else {
					MenuList historyList = rootMenu.children[3];
					// The last title of the history menu is not offered.
					currentItems = new String[historyList.labels.length - 1];

					for (int i = 0; i < currentItems.length; i++)
						currentItems[i] = historyList.labels[i];
				}
			} else if (id == -4) {
				if (day >= 0) {
					MenuList dayList = rootMenu.children[3].children[day];
					currentItems = new String[dayList.labels.length];

					for (int i = 0; i < currentItems.length; i++)
						currentItems[i] = dayList.labels[i];
				} else
					skip = true;
			} else if (id >= 0) {
				itemCount = 0;

				for (int i = 0; i < bookmarks.length; i++)
					if (bookmarks[i].parentSequence == id)
						itemCount++;

				if (itemCount == 0) {
					showDialog(strings[103], -1);

					return null;
				}

				currentItems = new String[itemCount];
				sequences = new int[itemCount];

				int n = 0;

				for (int i = 0; i < bookmarks.length; i++)
					if (bookmarks[i].parentSequence == id) {
						if (bookmarks[i].isFolder)
							currentItems[n] = "" + 0 + bookmarks[i].name;
						else
							currentItems[n] = "" + 1 + bookmarks[i].name;

						sequences[n] = bookmarks[i].sequence;

						n++;
					}
			}

			if (!skip) {
				settings[29] = 0;
				settings[30] = 0;

				choice = selectFromList(0);
			} else
				choice = -1;

			// A negative choice pops one level; popping past the root ends the loop and returns
			// null.
			if (choice < 0)
				sp--;
			else {
				if (id == -1) {
					if (choice < 3 && (sources & PICK_BOOKMARKS) != 0) {
						if (choice == 0)
							stack[++sp] = 0;
						else if (choice == 1)
							stack[++sp] = -2;
						else
							stack[++sp] = -3;
					} else {
						// The first three rows are the fixed bookmark sources, so plugin rows
						// start at 3 and follow pluginOrder.
						if ((sources & PICK_BOOKMARKS) > 0)
							choice -= 3;

						for (int j = 0; j < plugins.length; j++)
							if (plugins[j].id == pluginOrder[choice])
								return plugins[j].sourceUrl;

						return null;
					}
				} else if (id == -2) {
					if (choice == currentItems.length - 1) {
						String s = promptText("", INPUT_URL);

						if (s != null && s.length() > 0)
							return normalizeUrl(s);
					} else
						return currentItems[choice];
				} else if (id == -3) {
					day = choice;

					stack[++sp] = -4;
				} else if (id == -4) {
					MenuList dayList = rootMenu.children[3].children[day];

					messages[23] = dayList.labels[choice];

					String body = dayList.descriptions[choice];

					// Drops the first two lines of the description, so "a\nb\nc" gives "c"; with
					// no newline indexOf returns -1 and the text is kept whole.
					for (int i = 0; i < 2; i++)
						body = body.substring(body.indexOf('\n') + 1);

					return body;
				} else if (id >= 0) {
					Bookmark bm = null;

					int itemId = sequences[choice];

					for (int i = 0; i < bookmarks.length; i++)
						if (bookmarks[i].sequence == itemId) {
							bm = bookmarks[i];
							break;
						}

					if (bm != null) {
						if (!bm.isFolder) {
							messages[23] = bm.name;

							return bm.description;
						} else
							stack[++sp] = bm.sequence;
					}
				}
			}

			if (sp < 0)
				break;
		}

		return null;
	}

	// Select from tab list
	boolean selectEntry() {
		settings[29] = 0;
		settings[30] = 0;

		int choice;

		for (;;) {
			if (entries.length == 0) {
				settings[18] = 0;

				return true;
			}

			currentItems = new String[entries.length];
			for (int i = 0; i < entries.length; i++)
				currentItems[i] = (String)entries[i][0];

			settings[131] = -1;

			choice = selectFromList(1);

			// -1 is back and 0 or more is a pick; only -2 falls through to the entry options menu.
			if (choice >= -1)
				break;

			int selected = settings[29];

			labels = new String[3];
			System.arraycopy(strings, 581, labels, 0, 3);

			int s = chooseOption();

			if (s == 0) {
				removeEntry(selected);

				if (selected == settings[18])
					settings[18] = 0;
				else if (selected < settings[18])
					settings[18]--;
			} else if (s == 1) {
				// Removes every entry after the selected one.
				while (entries.length > selected + 1)
					removeEntry(selected + 1);
			} else if (s == 2) {
				// Removing index 0 once per earlier entry leaves the chosen one at index 0; the
				// loop below then removes everything after it. Five entries with 2 selected end as
				// just the old third entry.
				for (int i = 0; i < selected; i++)
					removeEntry(0);

				while (entries.length > 1)
					removeEntry(1);

				settings[18] = 0;
			}
		}

		if (choice >= 0) {
			settings[18] = choice;

			return true;
		}

		return false;
	}

	// Choose an item from currentItems
	int selectFromList(int mode) {
		resetGameKeys();

		settings[33] = mode;

		int itemsPerPage = 10;

		if (settings[33] > 0) {
			setSoftLabels(strings[16], strings[13]);

			// Total screenheight minus space occupied by softlabels
			itemsPerPage = (settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 36) / (settings[SETTING_FONTHEIGHT] + 2);
		} else
			setSoftLabels(strings[16], "");

		if (settings[29] >= currentItems.length)
			settings[29] = currentItems.length - 1;

		// Can go negative when there are fewer items than rows; the clamp in the loop restores 0.
		if (settings[30] + itemsPerPage >= currentItems.length)
			settings[30] = currentItems.length - itemsPerPage;

		clearHitAreas();

		long start = System.currentTimeMillis();

		for (;;) {
			// Keeps the highlighted row inside the visible window: scroll <= selected <= scroll +
			// itemsPerPage - 1.
			if (settings[30] > settings[29])
				settings[30] = settings[29];

			if (settings[30] <= settings[29] - itemsPerPage)
				settings[30] = settings[29] - itemsPerPage + 1;

			if (settings[30] < 0)
				settings[30] = 0;

			showFrame(DRAW_LINKLIST);
			// Aims at one frame every 60 ms by subtracting the time the last frame took.
			sleep(60 - (int)(System.currentTimeMillis() - start));
			start = System.currentTimeMillis();

			int cmd = getKeyPressed();
			int hit = pollHit();

			if (hit >= HIT_RELEASED) {
				settings[29] = hit - HIT_RELEASED;
				cmd = CMD_SELECT;
			} else if (hit == HIT_RELEASED_NONE)
				cmd = CMD_BACK;
			else if (hit >= 0)
				settings[29] = hit;

			if (cmd == settings[109])
				settings[29] = (settings[29] - 1 + currentItems.length) % currentItems.length;

			if (cmd == settings[110])
				settings[29] = (settings[29] + 1) % currentItems.length;

			if (cmd == CMD_SELECT)
				return settings[29];

			if (cmd == CMD_BACK || cmd == ID_CUSTOM_SOFTKEY0)
				return -1;

			if (cmd == ID_CUSTOM_SOFTKEY1)
				return -2;
		}
	}

	// PIN-FIELD
	boolean enterPin(boolean canCancel) {
		settings[29] = 0;

		currentItems = new String[] {""};

		resetGameKeys();

		for (;;) {
			if (canCancel)
				setSoftLabels(strings[15], strings[18]);
			else
				setSoftLabels("", strings[18]);

			showFrame(DRAW_PIN);
			sleep(20);

			int cmd = getKeyPressed();

			// Key 0 deletes one digit, or cancels when the field is already empty.
			if (cmd == 0) {
				if (currentItems[0].length() == 0)
					cmd = ID_CUSTOM_SOFTKEY0;
				else
					cmd = CMD_BACKSPACE;
			}

			if (cmd == CMD_BACKSPACE && currentItems[0].length() > 0)
				currentItems[0] = currentItems[0].substring(0, currentItems[0].length() - 1);

			if (cmd == ID_CUSTOM_SOFTKEY0 && canCancel)
				return false;

			if (cmd == CMD_SELECT || cmd == ID_CUSTOM_SOFTKEY1) {
				// A wrong PIN shows a message and clears the field; the loop only ends on a match
				// or a cancel.
				if (currentItems[0].equals(messages[11]))
					return true;

				showDialog(strings[599], -1);

				currentItems[0] = "";
			}

			// Key codes 48 to 57 are the characters '0' to '9'; at most 8 digits are kept.
			if (cmd >= 48 && cmd <= 57)
				if (currentItems[0].length() < 8)
					currentItems[0] += (char) cmd;
		}
	}

	// ENTER-PIN-FIELD
	boolean confirmPin() {
		settings[29] = 0;

		currentItems = new String[] {"", ""};

		setSoftLabels(strings[15], strings[18]);

		resetGameKeys();

		for (;;) {
			showFrame(DRAW_PASSWORD);
			sleep(20);

			int cmd = getKeyPressed();

			if (cmd == ID_CUSTOM_SOFTKEY0)
				return false;

			if (cmd == CMD_UP)
				settings[29] = 0;

			if (cmd == CMD_DOWN)
				settings[29] = 1;

			if (cmd >= 48 && cmd <= 57)
				if (currentItems[settings[29]].length() < 8)
					currentItems[settings[29]] += (char) cmd;

			if ((cmd == 0 || cmd == CMD_BACKSPACE) && currentItems[settings[29]].length() > 0)
				currentItems[settings[29]] = currentItems[settings[29]].substring(0, currentItems[settings[29]].length() - 1);

			// Select on the first field only moves to the second; the check runs from the second
			// field.
			if (cmd == CMD_SELECT) {
				if (settings[29] == 0) {
					settings[29] = 1;
					continue;
				}

				String pin1 = currentItems[0];
				String pin2 = currentItems[1];

				// The PIN needs at least 3 digits and both fields must match; any failure clears
				// both fields.
				if (pin1.length() < 3) {
					showDialog(strings[601], -1);
				} else if (pin1.equals(pin2))
					return true;
				else
					showDialog(strings[600], -1);

				currentItems[0] = "";
				currentItems[1] = "";
			}
		}
	}

	void drawScreen() {
		// The status area at the bottom is three label lines plus 6 px high.
		int softY = settings[SETTING_SCREENHEIGHT] - (settings[SETTING_FONTHEIGHT] + 2) * 3 - 6;

		int labelHeight = settings[SETTING_FONTHEIGHT] + 2;

		int tabListY = settings[SETTING_FONTHEIGHT] + 7;

		int y = tabListY;
		int h = settings[SETTING_SCREENHEIGHT] - y - (labelHeight * 3 + 6) - 1;


		// Draw page background
		if (currentMenu.parent != null || backBuffer == null) {
			graphics.setColor(colors[COLOR_BACKGROUND]);
			graphics.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
		} else
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);


		// Draw active tabs
		graphics.setColor(colors[COLOR_GRAY1]);
		graphics.fillRect(0, 0, settings[SETTING_SCREENWIDTH], tabListY + 1);

		int start = 0;
		int tabStop = 0;

		// Tabs are drawn from the selected one onward, so earlier tabs are not shown. Drawing
		// stops once a tab reaches the screen's right edge.
		for (int tab = tabMenu.selected; tab < tabMenu.children.length; tab++) {
			// The selected tab is charWidth * 7 + 8 wide and the others are charWidth * 5 + 12;
			// with 6 px characters that is 50 and 42.
			int newTabStop = tabStop + settings[SETTING_CHARWIDTH] * 5 + 12;

			if (tab == tabMenu.selected)
				newTabStop = tabStop + settings[SETTING_CHARWIDTH] * 7 + 8;

			if (tab == tabMenu.selected) {
				graphics.setColor(colors[COLOR_GRAY2]);
				graphics.drawLine(tabStop, 2, tabStop, tabListY);
				graphics.drawLine(tabStop, 1, newTabStop - 3, 1);

				graphics.setColor(colors[COLOR_GRAY3]);
				graphics.drawLine(newTabStop - 2, 2, newTabStop - 2, 2);
				graphics.drawLine(newTabStop - 1, 3, newTabStop - 1, tabListY);
				graphics.setColor(colors[COLOR_BLUE]);

				// While settings[132] is 0 the selected tab is filled blue with white text;
				// otherwise it gets only an outline and black text.
				if (settings[132] == 0) {
					graphics.fillRect(tabStop + 2, 3, newTabStop - tabStop - 4, tabListY - 3);

					graphics.setColor(colors[COLOR_WHITE]);
				} else {
					graphics.drawRect(tabStop + 1, 3, newTabStop - tabStop - 4, tabListY - 4);

					graphics.setColor(colors[COLOR_BLACK]);
				}
			} else {
				graphics.setColor(colors[COLOR_GRAY2]);
				graphics.drawLine(tabStop, 2, tabStop, tabListY);
				graphics.drawLine(tabStop, 1, newTabStop - 3, 1);

				graphics.setColor(colors[COLOR_GRAY3]);
				graphics.drawLine(newTabStop - 2, 2, newTabStop - 2, 2);
				graphics.drawLine(newTabStop - 1, 3, newTabStop - 1, tabListY);
				graphics.setColor(colors[COLOR_GRAY4]);
			}

			String title = tabMenu.labels[tab];

			int iconWidth = 0;

			if (tab < entryTypes.length) {
				int imageY = y - 3 - settings[SETTING_FONTHEIGHT] + 1;
				// Centres an icon of settings[9] pixels vertically within the font height; the title
				// then starts after the icon.
				int iconOffset = (settings[SETTING_FONTHEIGHT] - settings[9]) / 2;

				if (entryTypes[tab] == 1)
					graphics.drawImage(images[12], tabStop + 3, imageY + iconOffset + 1, Graphics.TOP | Graphics.LEFT);
				else {
					Object[] entry = entries[tab];

					if (entry != null) {
						Image icon = (Image)entry[8];

						if (icon != null)
							drawImageClipped(icon, tabStop + 3, imageY + iconOffset + 1, 0, 0, settings[9], settings[9]);
					}
				}

				iconWidth = settings[9];
			}

			int end = fitText(font, title, 0, title.length(), newTabStop - tabStop - 5 - iconWidth);

			drawText(graphics, title.substring(0, end), tabStop + 4 + iconWidth + 1, y - 3 + settings[SETTING_YFONTOFFSET]);

			tabStop = newTabStop;

			if (tab == tabMenu.selected) {
				graphics.setColor(colors[COLOR_GRAY3]);
				graphics.drawLine(tabStop, y, settings[SETTING_SCREENWIDTH], y);
			}

			if (tabStop >= settings[SETTING_SCREENWIDTH])
				break;
		}

		// Draw current page
		String msg = null;
		int maxLines = 0;
		int w;

		MenuList mnu = currentMenu;

		// Simple layout
		if (mnu.layout == 0) {
			drawMenuList(mnu, settings[22], y, settings[SETTING_SCREENWIDTH], h, 0);
		} else {
			// Draw parent panel
			w = settings[SETTING_SCREENWIDTH] / 2 - 1;

			int offset = settings[22];

			// The parent panel sits to the left of the offset and is only drawn when the offset
			// leaves room for it.
			if (offset > 0) {
				if (mnu.parent != null)
					drawMenuList(mnu.parent, offset - w - 1, y, w, h, 1);
			}

			// Full width
			if (mnu.layout >= 4) {
				drawMenuList(mnu, offset, y, settings[SETTING_SCREENWIDTH], h, 0);

				offset += settings[SETTING_SCREENWIDTH];
			} else {
				// Draw current panel
				if (mnu.parent == null) {
					w = settings[SETTING_CHARWIDTH] * 7 + 6;

					int r = w;

					int pass = 2;

					pass -= settings[132] * 2;

					drawMenuList(mnu, offset, y, r, mnu.labels.length * (settings[SETTING_FONTHEIGHT] + 2) + 6, pass);
				} else {
					if (mnu.parent == null)
						w = settings[SETTING_CHARWIDTH] * 7 + 6;

					drawMenuList(mnu, offset, y, w, h, 0);
				}

				offset += w + 1;
			}

			// Draw submenu
			MenuList child = mnu.children[mnu.selected];

			if (child != null && mnu != tabMenu) {
				if (settings[132] == 1) {
					if (offset < settings[SETTING_SCREENWIDTH]) {
						int subWidth = w;

						if (mnu.parent == null)
							subWidth = settings[SETTING_SCREENWIDTH] - (settings[SETTING_CHARWIDTH] * 7 - 7);

						// Full width
						if (child.layout >= 4)
							subWidth = settings[SETTING_SCREENWIDTH];

						drawMenuList(child, offset, y, subWidth, h, 2);

						offset += subWidth;

						if (offset < settings[SETTING_SCREENWIDTH]) {
							MenuList grandchild = child.children[child.selected];

							if (grandchild != null) {
								if (grandchild.layout >= 4)
									subWidth = settings[SETTING_SCREENWIDTH];

								drawMenuList(grandchild, offset, y, subWidth, h, 2);
							}
						}
					}
				}
			}
		}

		// Find status line to show
		int count = 0;

		for (int va = 0; va < currentMenu.labels.length; va++) {
			// When settings[24] is set, hidden rows are skipped, so selected counts visible rows
			// only.
			if (settings[24] == 0 || !currentMenu.hidden[va]) {
				if (count == currentMenu.selected) {
					msg = currentMenu.descriptions[va];
					break;
				}

				count++;
			}
		}

		// Draw status area
		if (settings[132] > 0) {
			int statusY = softY;
			int statusHeight = labelHeight * 3 + 6;

			graphics.setColor(colors[COLOR_SOFTLABELBG1]);
			graphics.fillRect(0, statusY, settings[SETTING_SCREENWIDTH], statusHeight);

			graphics.setColor(colors[COLOR_SOFTLABELBG2]);
			graphics.drawRect(0, statusY, settings[SETTING_SCREENWIDTH] - 1, statusHeight - 1);

			statusY += 3;
			start = 3;

			// Draw status line
			if (msg != null) {
				graphics.setColor(colors[COLOR_SOFTLABEL]);

				maxLines = 3;

				// Plugin lists wrap only two lines of text, leaving the third line for the size
				// details.
				if (mnu.pluginList)
					maxLines = 2;

				// Details for plugins
				if (mnu.pluginList) {
					if (mnu.selected < pluginOrder.length) {
						int pluginId = pluginOrder[mnu.selected];
						int selIndex = -1;

						// Starts at 204800 (200 * 1024) and subtracts size + extra of every plugin
						// that is not installed. The same figure is shown as the maximum.
						int freeSpace = 204800;

						for (int i = 0; i < plugins.length; i++) {
							if (plugins[i].id == pluginId && selIndex < 0)
								selIndex = i;

							if (!plugins[i].builtIn)
								freeSpace -= plugins[i].jarSize + plugins[i].dataSize;
						}

						if (selIndex >= 0) {
							PluginData pd = plugins[selIndex];

							StringBuffer buf = new StringBuffer();

							buf.append(strings[579]);
							buf.append(formatSize(pd.jarSize + pd.dataSize));

							if (pd.builtIn)
								buf.append(strings[396]);
							else {
								buf.append(strings[580]);
								buf.append(formatSize(freeSpace));
								buf.append('/');
								buf.append(formatSize(204800));
							}

							String details = buf.toString();

							drawText(graphics, details, 3 * 2, statusY + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET] + labelHeight * 2);
						}
					}
				}

				// Draw first lines
				int pos = 0;

				// Wraps the description to the status width minus 6 px, up to maxLines lines.
				for (int nextLine = 0; pos < msg.length() && nextLine < maxLines; nextLine++) {
					int end = lineEnd(font, msg, pos, settings[SETTING_SCREENWIDTH] - 6);
					String line = msg.substring(pos, end);

					drawText(graphics, line, start + 1, statusY + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);

					pos = end;

					statusY += settings[SETTING_FONTHEIGHT] + 2;
				}
			}
		}
	}


	static String formatSize(int size) {
		int remainder = size % 1024;
		int whole = size / 1024;
		// The remainder is below 1024, so this is 0..9 for non-negative sizes and is truncated
		// rather than rounded. Example: 1536 gives "1.5KB", 2047 gives "1.9KB".
		int fraction = remainder * 10 / 1024;
		if (fraction >= 10) fraction = 9;
		return "" + whole + "." + fraction + "KB";
	}

	void drawMenuList(MenuList menu, int x, int y, int w, int h, int pass) {
		// Draw frame.
		graphics.setColor(colors[COLOR_BACKGROUND]);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(colors[12]);
		graphics.drawLine((x + w), y, (x + w), (y + h));
		graphics.drawLine(x, (y + h), (x + w), (y + h));
		graphics.setColor(colors[11]);
		graphics.drawLine(x, y, (x + w), y);
		graphics.drawLine(x, y, x, (y + h));
		graphics.drawLine((x + w + 1), y, (x + w + 1), (y + h));
		graphics.drawLine(x, (y + h + 1), (x + w), (y + h + 1));
		x += 3;
		y += 3;
		w -= 6;
		h -= 6;
		if (menu.layout != 3) {
			// Regular menu.
			int barTop = y - 3;
			int rowLimit = y + h - 3;
			if (menu.checked != null) x += settings[SETTING_CHARWIDTH];
			int vis = 0;
			for (int k = 0; k < menu.labels.length; k++) {
				// With settings[24] set, hidden items are skipped, so scroll, focus and hit-area
				// ids count visible items, not array positions.
				if (settings[24] == 0 || menu.hidden[k] == false) {
					if (vis >= menu.scroll) {
						// Hit areas are registered only on pass 0, or on any pass when the menu
						// has no title. Later passes only redraw.
						if (pass == 0 || menu.parent == null) addHitArea(vis, x, y, w, settings[SETTING_FONTHEIGHT] + 2, vis);
						graphics.setColor(colors[7]);
						if (menu.checked != null) {
							int boxX = x - settings[SETTING_CHARWIDTH] + 2;
							int boxSize = settings[SETTING_CHARWIDTH] - 4;
							graphics.drawRect(boxX, y + 2, boxSize, boxSize);
							if (menu.checked[k]) graphics.drawImage(images[1], boxX + 2, y + 3, Graphics.TOP | Graphics.LEFT);
						}
						String str = menu.labels[k];
						int indent = 0;
						if (menu.icons[k] > 0) indent += (settings[9] + 1);
						str = str.substring(0, fitText(font, str, 0, str.length(), w - indent));
						// The highlight colour differs between pass 0 and pass 1; pass 2 and above
						// draw no highlight.
						if (vis == menu.selected && pass < 2) {
							if (pass == 0) {
								graphics.setColor(colors[9]);
							} else {
								graphics.setColor(colors[13]);
							}
							graphics.fillRect(x - 1, y, w + 3, settings[SETTING_FONTHEIGHT] + 2);
							graphics.setColor(colors[8]);
						}
						if (menu.icons[k] > 0) {
							int index = menu.icons[k];
							graphics.drawImage(images[index], x, y + 1 + (settings[SETTING_FONTHEIGHT] - settings[9]) / 2, Graphics.TOP | Graphics.LEFT);
						}
						drawText(graphics, str, x + indent + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
						if (menu.children[k] != null) {
							int markX = x + w - 4;
							int markY = y + 5;
							graphics.drawLine(markX, markY, markX + 2, markY + 2);
							graphics.drawLine(markX, markY + 4, markX + 2, markY + 2);
						}
						y += settings[SETTING_FONTHEIGHT] + 2;
						if (y >= rowLimit) break;
					}
					vis++;
				}
			}
			int count = 0;
			for (int k = 0; k < menu.labels.length; k++) {
				if (settings[24] == 0 || menu.hidden[k] == false) count++;
			}
			int barHeight = h + 6;
			int entriesPerPage = h / (settings[SETTING_FONTHEIGHT] + 2);
			if (count > entriesPerPage) {
				// The thumb is placed and sized in proportion to visible items. Example: count 20,
				// 5 per page, bar 100 px gives a 25 px thumb, and scroll 4 starts it 20 px down.
				// count is above zero here, so the division is defined.
				int thumbY = barTop + 1 + menu.scroll * barHeight / count;
				int thumbHeight = entriesPerPage * barHeight / count;
				graphics.setColor(colors[17]);
				graphics.fillRect(x + w, barTop + 1, 4, barHeight + 1);
				graphics.setColor(colors[18]);
				graphics.fillRect(x + w, thumbY, 4, thumbHeight + 1);
			}
		} else {
			// Menu with two percentage sliders and one entry below them.
			y += (settings[SETTING_FONTHEIGHT] * 2);
			int trackWidth = w - 20;
			int margin = w - trackWidth;
			int trackX = x + margin / 2;
			if (menu.selected == 0 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[SETTING_CHARWIDTH] * 8, settings[SETTING_FONTHEIGHT] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[37] + settings[77], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
			y += (settings[SETTING_FONTHEIGHT] + 6);
			// The percentage becomes a fill width. Example: 50 with trackWidth of 80 fills 40 px.
			int barWidth = settings[77] * trackWidth / 100;
			if (barWidth > 0) {
				graphics.setColor(colors[7]);
				graphics.fillRect(trackX, y, barWidth, settings[SETTING_FONTHEIGHT] + 1);
			}
			if (menu.selected == 1 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.drawRect(trackX, y, trackWidth, settings[SETTING_FONTHEIGHT]);
				graphics.drawRect(trackX + 1, y + 1, trackWidth - 2, settings[SETTING_FONTHEIGHT] - 2);
			} else {
				graphics.setColor(colors[11]);
				graphics.drawRect(trackX, y, trackWidth, settings[SETTING_FONTHEIGHT]);
			}
			if (pass == 0) {
				addHitArea(0, trackX, y, trackWidth, settings[SETTING_FONTHEIGHT], 0);
				// The first slider's left edge and width are kept in these statics.
				sliderX = trackX;
				sliderWidth = trackWidth;
			}
			y += (settings[SETTING_FONTHEIGHT] * 2);
			if (menu.selected == 2 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[SETTING_CHARWIDTH] * 8, settings[SETTING_FONTHEIGHT] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[38] + settings[78], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
			y += (settings[SETTING_FONTHEIGHT] + 6);
			barWidth = settings[78] * trackWidth / 100;
			if (barWidth > 0) {
				graphics.setColor(colors[7]);
				graphics.fillRect(trackX, y, barWidth, settings[SETTING_FONTHEIGHT]);
			}
			if (menu.selected == 3 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.drawRect(trackX, y, trackWidth, settings[SETTING_FONTHEIGHT]);
				graphics.drawRect(trackX + 1, y + 1, trackWidth - 2, settings[SETTING_FONTHEIGHT] - 2);
			} else {
				graphics.setColor(colors[11]);
				graphics.drawRect(trackX, y, trackWidth, settings[SETTING_FONTHEIGHT]);
			}
			if (pass == 0) addHitArea(1, trackX, y, trackWidth, settings[SETTING_FONTHEIGHT], 1);
			y += settings[SETTING_FONTHEIGHT] * 2;
			if (menu.selected == 4 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[SETTING_CHARWIDTH] * 5, settings[SETTING_FONTHEIGHT] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[18], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
			if (pass == 0) addHitArea(2, x, y, settings[SETTING_CHARWIDTH] * 2, settings[SETTING_FONTHEIGHT] + 2, 2);
		}
	}

	int pushScreen(String url, int type, int mode) {
		boolean homePlugin = false;

		if (type == 1 && settings[74] == 3 && (url == null || url.length() == 0)) {
			url = Integer.toString(settings[80]);
			type = 2;
			homePlugin = true;
		}

		if (type == 2) {
			String actual = url;
			// A leading 'C' is dropped before parsing. An empty or non-numeric id throws here. If
			// the page is already open, it is only refocused and nothing is added.
			if (actual.charAt(0) == 'C') actual = actual.substring(1);
			int index = indexOfTab(Integer.parseInt(actual));
			if (index >= 0) {
				settings[18] = index;
				return settings[18];
			}
		}

		Object[] context = null;
		if (type == 1) {
			context = createPage(url);
			// Layout reported a nonzero value in slot 91, so nothing is pushed and the current
			// index is kept.
			if (((int[]) context[1])[91] > 0) {
				return settings[18];
			}
		} else {
			context = createContext(url);
			if (homePlugin) {
				((int[]) context[1])[5] = 1;
			}
		}

		Object[][] oldEntries = entries;
		// The arrays grow by one and are copied on every push; entries and entryTypes must stay
		// the same length.
		entries = new Object[oldEntries.length + 1][];
		System.arraycopy(oldEntries, 0, entries, 0, oldEntries.length);
		entries[oldEntries.length] = context;
		int[] oldTypes = entryTypes;
		entryTypes = new int[oldTypes.length + 1];
		System.arraycopy(oldTypes, 0, entryTypes, 0, oldTypes.length);
		entryTypes[oldTypes.length] = type;
		messages[0] = null;

		if (mode == 1 && settings[71] == 0 || mode == 2) {
			boolean focusNew = true;
			// If the shown entry and entry 0 are both type 1 and entry 0's slot 20 is empty, focus
			// goes back to entry 0 and the new entry's index is written into slot 20 of entry 0's
			// int array.
			if (entryTypes.length > 0 && entryTypes[settings[18]] == 1 && type == 1 && entryTypes[0] == 1 && entries[0][20] == null) {
				settings[18] = 0;
				((int[]) entries[settings[18]][1])[20] = entries.length - 1;
				focusNew = false;
			}
			if (focusNew) {
				settings[18] = entries.length - 1;
			}
		} else if (mode == 1 && settings[71] == 1 && entries.length > 2) {
			// Keep the first entry in place and move the newest entry to index 1.
			oldEntries = entries;
			oldTypes = entryTypes;
			entries = new Object[oldEntries.length][];
			entryTypes = new int[oldTypes.length];
			int k = 0;
			// Rotates entries so the first stays at 0, the newest lands at 1 and the rest shift up
			// one. Example: [a,b,c,d] with d new becomes [a,d,b,c]. The index wraps to 1 once it
			// reaches the length.
			for (int n = 0; n < oldEntries.length; n++) {
				entries[k] = oldEntries[n];
				entryTypes[k] = oldTypes[n];
				if (k == 0) {
					k = 2;
				} else {
					k++;
					if (k == oldEntries.length) {
						k = 1;
					}
				}
			}
			return 1;
		}

		// The index of the entry just appended. settings[18] may point elsewhere.
		return oldTypes.length;
	}

	void showFrame(int which) {
		settings[4] = which;
		settings[5] = 1;

		repaint();

		if (messages[13] != null && messages[13].indexOf("SH") >= 0) {
			serviceRepaints();
		} else {
			// Busy-waits until paint() resets settings[5] to 0, so the frame is on screen before
			// this returns.
			while (settings[5] > 0) {
				sleep(1);
			}
		}
	}

	void renderOffscreen(boolean includePage) {
		// Set while drawing off screen and cleared even if drawing throws, because the exception
		// is swallowed.
		settings[136] = 1;
		try {
			Graphics offGraphics = backBuffer.getGraphics();

			setupClip(offGraphics, true);

			offGraphics.setColor(0xFFFFFF);
			offGraphics.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);

			if (includePage) {
				paintScreen(offGraphics, settings[18], 1);
				translateTo(offGraphics, 0, 0);
			}
		} catch (Throwable thr) {}

		settings[136] = 0;
	}

	void setupClip(Graphics g, boolean full) {
		translateTo(g, 0, 0);
		if (full) {
			// Only modes 0 and 2 keep the device's width and height. Modes 1, 3 and 4 or higher
			// swap them because the frame is drawn rotated.
			if (settings[108] % 2 == 0 && settings[108] < 4) {
				g.setClip(0, 0, getWidth(), getHeight());
			} else {
				g.setClip(0, 0, getHeight(), getWidth());
			}
		} else {
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	void paintScreen(Graphics g, int page, int layout) {
		graphics = g;
		if (entryTypes[page] == 1) {
			paintScreen(g, entries[page], layout);
		} else {
			paintContext(g, entries[page], layout);
		}
	}

	void setScreenMode(int mode) {
		settings[108] = mode;
		frameImage = null;
		System.gc();
		if (settings[108] == 4) {
			settings[SETTING_SCREENWIDTH] = getHeight();
			settings[2] = getWidth();
			settings[SETTING_SCREENHEIGHT] = settings[2];
			bottomBuffer = Image.createImage(settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 5);
		} else if (settings[108] % 2 == 0) {
			settings[SETTING_SCREENWIDTH] = getWidth();
			settings[2] = getHeight();
			settings[SETTING_SCREENHEIGHT] = settings[2] - settings[SETTING_FONTHEIGHT] - 5;
			bottomBuffer = Image.createImage(settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 5);
		} else {
			settings[SETTING_SCREENWIDTH] = getHeight() - settings[SETTING_FONTHEIGHT] - 6;
			settings[2] = getWidth();
			settings[SETTING_SCREENHEIGHT] = settings[2];
			frameImage = Image.createImage(settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
			bottomBuffer = Image.createImage(settings[SETTING_CHARWIDTH] * 7 / 2, getWidth());
		}
		if (settings[108] > 0) {
			frameImage = Image.createImage(settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
		}
		backBuffer = Image.createImage(settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);

		// Each row is the one above rotated left by one, so every 90 degrees shifts the corner
		// order by one. Mode 4 reuses row 0.
		int index = mode % 4;
		settings[109] = directionKeys[index][0];
		settings[111] = directionKeys[index][1];
		settings[110] = directionKeys[index][2];
		settings[112] = directionKeys[index][3];
	}

	public void paint(Graphics g) {
		try {
			if (initialized) {
				settings[SETTING_SCREENWIDTH] = getWidth();
				settings[2] = getHeight();
				settings[SETTING_SCREENHEIGHT] = settings[2];
				if (softKeyBar) settings[SETTING_SCREENHEIGHT] = getHeight() - settings[SETTING_FONTHEIGHT] - 5;
			}

			setupClip(g, false);

			dirty2 = settings[108] == 4;

			if (settings[108] == 0) {
				paintScreen(g);
			} else {
				paintScreen(frameImage.getGraphics());
			}

			translateTo(g, 0, 0);
			setupClip(g, false);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(font);

			int leftColor = 0xFFFFFF;
			int rightColor = 0xFFFFFF;
			// These two values turn the left or the right soft-key label red.
			if (downID == ID_CUSTOM_SOFTKEY0) leftColor = 0xFF0000;
			else if (downID == ID_CUSTOM_SOFTKEY1) rightColor = 0xFF0000;

			if (softKeyBar) {
				switch (settings[108]) {
				case 0:
					// Normal.
					g.setColor(0);
					g.fillRect(0, settings[SETTING_SCREENHEIGHT], settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 6);
					g.setColor(leftColor);
					// Anchor 36 is BOTTOM|LEFT, so labels sit on the bottom edge.
					g.drawString(softKeyLabels[0], 5, settings[2] - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[1], settings[SETTING_SCREENWIDTH] - font.stringWidth(softKeyLabels[1]) - 8, settings[2] - 2, Graphics.BOTTOM | Graphics.LEFT);
					break;

				case 3:
					// 270 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setFont(font);
					g.setColor(0);
					g.fillRect(0, getHeight() - settings[SETTING_FONTHEIGHT] - 6, getWidth(), settings[SETTING_FONTHEIGHT] + 6);
					g.setColor(leftColor);
					g.drawString(softKeyLabels[0], 5, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[1], getWidth() - font.stringWidth(softKeyLabels[1]) - 5, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					break;

				case 2:
					// 180 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
					Graphics bottomGraphics = bottomBuffer.getGraphics();
					bottomGraphics.setFont(font);
					bottomGraphics.setColor(0);
					bottomGraphics.fillRect(0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight());
					bottomGraphics.setColor(leftColor);
					// At 180 degrees the labels are drawn into bottomBuffer, which is then rotated
					// onto the screen with the frame.
					bottomGraphics.drawString(softKeyLabels[0], 3, settings[SETTING_FONTHEIGHT] + 3, Graphics.BOTTOM | Graphics.LEFT);
					bottomGraphics.setColor(rightColor);
					bottomGraphics.drawString(softKeyLabels[1], bottomBuffer.getWidth() - settings[SETTING_CHARWIDTH] * 2 - 5, settings[SETTING_FONTHEIGHT] + 3, Graphics.BOTTOM | Graphics.LEFT);
					g.drawRegion(bottomBuffer, 0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight(), Sprite.TRANS_ROT180, 0, getHeight() - bottomBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
					break;

				case 1:
					// 90 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setFont(font);
					g.setColor(0);
					g.fillRect(0, getHeight() - settings[SETTING_FONTHEIGHT] - 6, getWidth(), settings[SETTING_FONTHEIGHT] + 6);
					g.setColor(leftColor);
					// At 90 degrees the labels are swapped, so each one sits on the opposite side
					// from the other modes.
					g.drawString(softKeyLabels[1], 5, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[0], getWidth() - font.stringWidth(softKeyLabels[0]) - 5, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					break;
				}
			}
		} catch (Throwable t) {}
		// Runs even when painting throws, so this always clears the flag that showFrame waits on;
		// without it showFrame would spin forever.
		settings[5] = 0;
	}


	// colors[0] = text
	// colors[1] = focus text
	// colors[2] = focus background
	// colors[3] = panel background
	// colors[4], colors[5] = panel borders
	// colors[7] = box text
	// colors[8] = box focus text
	// colors[9] = box focus background
	// colors[10] = box background
	// colors[11], colors[12] = box borders
	// colors[15] = statusbar background
	// colors[16] = statusbar text
	// colors[17], colors[18] = scrollbar track and thumb

	public void paintScreen(Graphics g) {
		graphics = g; 
		
		try {
			g.setFont(font);
			// settings[4] holds the screen to draw, cleared once taken
			int frame = settings[4];			
			settings[4] = 0;
			
			setupClip(g, true);
			
			if (frame == 1) {				
				// A black screen with the centred background image replaces the page while
				// launchMode is at least 2 and settings[79] is 0.
				if (ReaderMidlet.launchMode >= 2 && settings[79] == 0) {
					g.setColor(0);
					g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
				
					if (background != null)
						g.drawImage(background, (settings[SETTING_SCREENWIDTH] - background.getWidth()) / 2, (settings[SETTING_SCREENHEIGHT] - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				
				} else {
					paintScreen(g, settings[18], settings[19]);
					// settings[19] is passed to paintScreen for this one paint only and then reset
					// to 0.
					settings[19] = 0;
				}
			}
			
			setupClip(g, true);

			if (frame == 2) {
				g.setColor(colors[15]);
				// The status bar strip is one text height plus 5 px, and the text baseline sits 3
				// px above the bottom.
				g.fillRect(0, settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] - 5, settings[SETTING_SCREENWIDTH], settings[SETTING_FONTHEIGHT] + 5);
				g.setColor(colors[16]);
				drawText(g, messages[1], 4, settings[SETTING_SCREENHEIGHT] - 3);
			}

			if (frame == 4) {/*alert*/
				
				int width = settings[SETTING_CHARWIDTH] * 15 + 6;
				int height = settings[SETTING_FONTHEIGHT] * 14 + 6;
				// The alert is 15 character widths plus margins, but never wider or taller than
				// the screen minus 6 px.
				width = width >= settings[SETTING_SCREENWIDTH] ? settings[SETTING_SCREENWIDTH] - 6 : width; 
				height = height >= settings[SETTING_SCREENHEIGHT] ? settings[SETTING_SCREENHEIGHT] - 6 : height;
				int x = (settings[SETTING_SCREENWIDTH] - width) / 2;
				int y = (settings[SETTING_SCREENHEIGHT] - height) / 2;
				
				drawPanel(x, y, width, height);
				
				int buttonY = y + height - settings[SETTING_FONTHEIGHT] * 2;
				
				// A negative settings[25] means a single OK button. Otherwise it is the focus
				// index of the two buttons, and their hit areas use the same indexes 0 and 1.
				if (settings[25] < 0) { 
					drawButton(font, " OK ", settings[SETTING_SCREENWIDTH] / 2 - settings[SETTING_CHARWIDTH] - 3, buttonY, true); 
					addHitArea(0, (settings[SETTING_SCREENWIDTH] / 2 - settings[SETTING_CHARWIDTH] - 3), buttonY, settings[SETTING_CHARWIDTH] * 2 + 6, settings[SETTING_FONTHEIGHT] + 6, 0);
				} else { 
					drawButton(font, strings[22 + settings[26]], settings[SETTING_SCREENWIDTH] / 2 - settings[SETTING_CHARWIDTH] * 3, buttonY, settings[25] == 0); 
					drawButton(font, strings[23 + settings[26]], settings[SETTING_SCREENWIDTH] / 2 + settings[SETTING_CHARWIDTH], buttonY, settings[25] == 1);
					addHitArea(0, (settings[SETTING_SCREENWIDTH] / 2 - settings[SETTING_CHARWIDTH] * 3), buttonY, settings[SETTING_CHARWIDTH] * 2 + 6, settings[SETTING_FONTHEIGHT] + 6, 0);
					addHitArea(1, (settings[SETTING_SCREENWIDTH] / 2 + settings[SETTING_CHARWIDTH]), buttonY, settings[SETTING_CHARWIDTH] * 2 + 6, settings[SETTING_FONTHEIGHT] + 6, 1);
				}
				
				// draw message
				y = y + 3 + settings[SETTING_FONTHEIGHT];
				g.setColor(colors[COLOR_BLACK]);
				int start = 0; 
				int line = 0;
				
				while (start < messages[2].length()) {
					int end = lineEnd(font, messages[2], start, width - 6);

					// Lines before settings[27] are skipped to scroll the message. settings[28] is
					// set to 1 when the text would run into the buttons.
					if (line >= settings[27]) {
						drawText(g, 
								messages[2].substring(start, end), x + 3 + 1, y + settings[SETTING_YFONTOFFSET]);
						y += settings[SETTING_FONTHEIGHT] + 1;
						
						if (y >= buttonY) {							
							settings[28] = 1;
							break; 
						}
					}
					start = end;
					line++;
				}
			} // if alert

			if (frame == 5) {				
				drawScreen();
			} 

			if (frame == DRAW_OPTION) { /*options*/
				// The menu is at least 5 character widths wide and grows to fit the widest label.
				int width = settings[SETTING_CHARWIDTH] * 5;				
				for (int i = 0; i < labels.length; i++) {					
					if (width < font.stringWidth(labels[i]))
						width = font.stringWidth(labels[i]);
				}
				width += 6;
				int height = labels.length * (settings[SETTING_FONTHEIGHT] + 2) + 6;
					
				int x = (settings[SETTING_SCREENWIDTH] - width) / 2;
				int y = (settings[SETTING_SCREENHEIGHT] - height) / 2;

				drawPanel(x, y, width, height);
				
				x += 3;
				y += 3;
				for (int i = 0; i < labels.length; i++) {					
					addHitArea(i, x, y, width - 5, settings[SETTING_FONTHEIGHT] + 2, i);
					
					g.setColor(colors[COLOR_BLACK]);
					if (i == settings[105]) {
						g.setColor(colors[COLOR_BLUE]); 
						g.fillRect(x, y, width - 5, settings[SETTING_FONTHEIGHT] + 2);
						g.setColor(colors[COLOR_WHITE]); 
					}

					drawText(g, labels[i], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
					y += settings[SETTING_FONTHEIGHT] + 2;
				}
			} // options

			if (frame == 7) {
				/*log */
				
				int width = settings[SETTING_SCREENWIDTH];				
				int height = settings[SETTING_SCREENHEIGHT];				
				int y = 0;
				
				drawPanel(0, 0, width, settings[SETTING_FONTHEIGHT] + 6);
				
				g.setColor(colors[COLOR_BLACK]);
				drawText(g, strings[389], 4, (settings[SETTING_FONTHEIGHT] + 3) + settings[SETTING_YFONTOFFSET]);
				
				drawSunkenBox(0, settings[SETTING_FONTHEIGHT] + 6, width, height - settings[SETTING_FONTHEIGHT] - 6);
				y = settings[SETTING_FONTHEIGHT] + 9;
				
				// settings[90] is the first visible log line and settings[89] the highlighted one.
				// Drawing stops at the bottom edge of the box.
				for (int i = settings[90]; i < lines.length; i++) {
					g.setColor(colors[7]);
					if (i == settings[89]) {
						g.setColor(colors[9]);
						g.fillRect(3, y, width - 6, settings[SETTING_FONTHEIGHT] + 1);
						g.setColor(colors[8]); 
					}
					String line = lines[i];					
					drawText(g, line.substring(0, fitText(font, line, 0, line.length(), width - 6)), 4, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
					y += settings[SETTING_FONTHEIGHT] + 2;

					if (y >= height - 3)
						break; 
				}
	
			} // log

			if (frame == 8) {// about
				
				int width = settings[SETTING_CHARWIDTH] * 15 + 6;
				width = font.stringWidth(messages[8]) + 12;
				int height = settings[SETTING_FONTHEIGHT] * 7;
				int x = (settings[SETTING_SCREENWIDTH] - width) / 2;
				int y = (settings[SETTING_SCREENHEIGHT] - height) / 2;

				drawPanel(x, y, width, height);
				x += 3;
				y += 3;
				width -= 6;
				
				g.setColor(colors[COLOR_BLACK]);
				// Appending 755 and inserting two dots gives strings[39] followed by "7.5.5". The
				// second insert counts from the end after the first dot is already in.
				StringBuffer version = new StringBuffer(strings[39]);
				version.append(755);
				version.insert(version.length() - 1, '.');
				version.insert(version.length() - 3, '.');
				drawText(g, version.toString(), x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
				y += settings[SETTING_FONTHEIGHT] + 5;

				g.setColor(colors[COLOR_BLACK]);
				drawText(g, strings[40], x + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
				y += settings[SETTING_FONTHEIGHT] + 5;
				
				int max_y = y;
				drawSunkenBox(x, max_y, width, settings[SETTING_FONTHEIGHT] + 4);

				addHitArea(0, x, max_y, width, settings[SETTING_FONTHEIGHT] + 4, 0);
				g.setColor(colors[7]);

				if (settings[25] == 0) { 
					g.setColor(colors[9]);
					g.fillRect(x + 1, max_y + 1, width - 1, settings[SETTING_FONTHEIGHT] + 3);
					g.setColor(colors[8]);
				}

				drawText(g, messages[8], x + 2 + 1, max_y + settings[SETTING_FONTHEIGHT] + 2 + settings[SETTING_YFONTOFFSET]);
				y += settings[SETTING_FONTHEIGHT] + 10;

				drawButton(font, "OK", x, y, (settings[25]) == 1);
				addHitArea(1, x, y, settings[SETTING_CHARWIDTH] * 2, settings[SETTING_FONTHEIGHT] + 4, 1);
				
			}

			if (frame == DRAW_LINKLIST) {/*cache*/
				int width = settings[SETTING_CHARWIDTH] * 12 + 6;
				int height = 10 * (settings[SETTING_FONTHEIGHT] + 2) + 6;
				int x = (settings[SETTING_SCREENWIDTH] - width) / 2;
				int y = (settings[SETTING_SCREENHEIGHT] - height) / 2;
				int visibleRows = 10;

				// A positive settings[33] switches to a tall layout under a title row. It shows as
				// many rows as fit instead of the fixed 10.
				if (settings[33] > 0) {
					width = width + settings[SETTING_CHARWIDTH] * 2;
					x = x - settings[SETTING_CHARWIDTH];
					height = settings[SETTING_SCREENHEIGHT] - (settings[SETTING_FONTHEIGHT] + 6) - 30;
					y = settings[SETTING_FONTHEIGHT] + 6 + 7;
					visibleRows = (height - 6) / (settings[SETTING_FONTHEIGHT] + 2);
				}
				
				// The list is clamped to the screen width and pinned to the left edge.
				if (width >= settings[SETTING_SCREENWIDTH]) {
					width = settings[SETTING_SCREENWIDTH];
					x = 0;
				}
				
				int scrollX = x + width - 4;
				int scrollY = y + 2;
				int scrollHeight = height - 4;
				int diff = 0; 

				if (settings[33] > 0) {
					int titleHeight = settings[SETTING_FONTHEIGHT] + 6;
					drawPanel(x - 3, y - titleHeight, width + 6, height + titleHeight + 3);

					drawSunkenBox(x, y, width, height);
					g.setColor(colors[COLOR_BLACK]);
					drawText(g, strings[41], x + 1, y - 2);					
					
					diff = 7;

				} else {
					drawPanel(x, y, width, height);
				}
				
				x += 3;
				y += 3;
				width -= 6;
				
				for (int i = settings[30]; i < currentItems.length && i < settings[30] + visibleRows; i++) {	

					// diff of 7 moves the row colours from the panel set (colors[0..2]) to the box
					// set (colors[7..9]) when the list is drawn inside a sunken box.
					g.setColor(colors[0 + diff]);
					
					if (i == settings[29]) {
						g.setColor(colors[2 + diff]); 
						g.fillRect(x - 1, y, width + 2, settings[SETTING_FONTHEIGHT] + 2);
						g.setColor(colors[1 + diff]); 
					}					

					addHitArea(i, x, y, width, settings[SETTING_FONTHEIGHT] + 2, i);
					String name = currentItems[i];
					int indent = 0;
					
					if (settings[131] >= 0) {
						
						// When settings[131] is non-negative, the first character of each item is
						// a flag: '0' picks images[15], anything else images[14]. The flag is cut
						// off before the name is drawn. An empty item makes charAt throw, which
						// ends this whole paint in the catch below.
						if (name.charAt(0) == '0') {
							g.drawImage(images[15], x, y, Graphics.TOP | Graphics.LEFT);
						} else { 
							g.drawImage(images[14], x, y, Graphics.TOP | Graphics.LEFT);
						}
						
						indent = settings[SETTING_FONTHEIGHT];
						name = name.substring(1);
					} else if (settings[33] == 1) {
						int v = (settings[SETTING_FONTHEIGHT] - settings[9]) / 2;
						
						if (entryTypes[i] == 1) {
							g.drawImage(images[12], x, y + 1 + v, Graphics.TOP | Graphics.LEFT);
						} else {
							Image img = (Image) entries[i][8];
							if (img != null) {
								drawImageClipped(img, x, y + 1 + v, 0, 0, settings[9], settings[9]); 
							}
						}
						
						indent = settings[9];
					}
					
					drawText(g, name.substring(0, fitText(font, name, 0, name.length(), width - indent)), 
							x + indent + 1, y + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET]);
					y += settings[SETTING_FONTHEIGHT] + 2;
				}
				
				if (currentItems.length > visibleRows) {
					g.setColor(colors[17]);
					g.fillRect(scrollX, scrollY, 3, scrollHeight);
					g.setColor(colors[18]);
					// Thumb offset and length scale with the list. With 40 items, 10 visible and a
					// 100 px track, a top row of 10 puts the thumb 25 px down and makes it 26 px
					// long.
					g.fillRect(scrollX, scrollY + (settings[30] * scrollHeight / currentItems.length), 3, (visibleRows * scrollHeight / currentItems.length) + 1);
				}
			} // if cache

			if (frame == 10) { 
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);				
				g.setColor(0x000000);

				int start = 0;
				int y = settings[SETTING_FONTHEIGHT] + settings[SETTING_FONTHEIGHT];

				String prompt = strings[232 + settings[35]];
				
				while (start < prompt.length()) {
					int end = lineEnd(font, prompt, start, settings[SETTING_SCREENWIDTH] - settings[SETTING_FONTHEIGHT] * 2);
					drawText(g, prompt.substring(start, end), settings[SETTING_FONTHEIGHT] + 1, y);
					start = end;
					y += settings[SETTING_FONTHEIGHT] + 2;					
				}

				y += settings[SETTING_FONTHEIGHT];
				
				for (int i = 0; i < settings[37]; i++) {
					int lineHeight= settings[SETTING_FONTHEIGHT];
					Font f = font;
					String value = strings[settings[36] + i].substring(1);
					
					// With settings[35] at 0, each sample line is drawn in its own font size and
					// its row height follows that font.
					if (settings[35] == 0) {/* MIDP 1 */
						f = getFont(fontSizes[i]);
						g.setFont(f);
						lineHeight = f.getHeight();
					}
					
					// Only the text before the first newline is shown. A newline at position 0 is
					// kept.
					if (value.indexOf('\n') > 0)
						value = value.substring(0, value.indexOf('\n'));
					
					g.setColor(0x000000);
					
					if (i == settings[34]) {
						g.setColor(0x0000FF);
						g.fillRect(settings[SETTING_FONTHEIGHT] - 1, y, f.stringWidth(value) +3, lineHeight+1);
						g.setColor(0xFFFFFF);
					}
					drawText(g, value, settings[SETTING_FONTHEIGHT] + 1, y + lineHeight + settings[SETTING_YFONTOFFSET]);
					y += lineHeight + 2;
				} 
				
				if (settings[35] == 1) {
					
					y += settings[SETTING_FONTHEIGHT] * 2 + 4;
					
					graphics.setColor(0xFF0000);					

					String text = strings[629];
					start = 0;
					
					while (start < text.length()) {
						int end = fitText(font, text, start, text.length() - start, settings[SETTING_SCREENWIDTH] - 10);						
						drawText(graphics, text.substring(start, end), 6, y);
						start = end;
						y += settings[SETTING_FONTHEIGHT] + 2;
					}
				}
				// Restores the shared font after the per-line font changes above.
				g.setFont(font);
				
			} 		
			
			if (frame == 11) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);				
			} 
			
			if (frame == DRAW_PIN) { /* Keylock */
				
				int charWidth = settings[SETTING_CHARWIDTH]; 
				int fontHeight = settings[SETTING_FONTHEIGHT]; 
				
				int boxWidth = charWidth * 10+ 6; 
				int boxHeight = fontHeight * 6 + 30; 
				
				int boxX = (settings[SETTING_SCREENWIDTH] - boxWidth) / 2;
				int boxY = (settings[SETTING_SCREENHEIGHT] - boxHeight) / 2;

				drawPanel(boxX, boxY, boxWidth, boxHeight);
				
				boxX += 3;
				boxY += 3;
				
				g.setColor(colors[COLOR_BLACK]);
				drawText(g, strings[594], boxX + 1, boxY + fontHeight);
				
				boxY += fontHeight + 6;
				
				String in = "";
				// The entered code is masked with one star per character.
				for (int i = 0; i < currentItems[0].length(); i++) 
					in += "*";
				
				int fieldWidth = charWidth * 4 + 6 * 1;
				int fieldHeight = fontHeight + 6;
				int caretX = boxX + 3;
				
				drawField(font, in, boxX, boxY, fieldWidth, fieldHeight, false);
				
				g.setColor(colors[9]);
				caretX += font.stringWidth(in);

				// With 8 characters entered, the caret is pulled back one star width so it sits
				// under the last star rather than after it.
				if (in.length() == 8)
					caretX -= font.stringWidth("*");
				
				g.fillRect(caretX, boxY + fontHeight, charWidth / 2, 3);

				boxY += fontHeight + 10;
				
				graphics.setColor(colors[COLOR_BLACK]);

				in = strings[597];

				int start = 0;				
				
				while (start < in.length()) {
					int end = fitText(font, in, start, in.length() - start, boxWidth - 6); 
					drawText(graphics, in.substring(start, end), boxX + 1, boxY + fontHeight);
					start = end;
					boxY += fontHeight + 2;    
				}

			} // Keylock	
			
			if (frame == DRAW_PASSWORD) { 						
				int charWidth = settings[SETTING_CHARWIDTH]; 
				int fontHeight = settings[SETTING_FONTHEIGHT]; 
				
				int boxWidth = charWidth * 12 + 6; 
				int boxHeight = fontHeight * 7 + 40; 
				
				int boxX = (settings[SETTING_SCREENWIDTH] - boxWidth) / 2;
				int boxY = (settings[SETTING_SCREENHEIGHT] - boxHeight) / 2;

				drawPanel(boxX, boxY, boxWidth, boxHeight);
				
				boxX += 3;
				boxY += 3;
				
				String in ="";
				
				for (int v = 0; v < 2; v++) {
					
					g.setColor(colors[COLOR_BLACK]);
					drawText(g, strings[595 + v], boxX + 1, boxY + fontHeight);
					boxY += fontHeight + 4;
					
					in = "";
					for (int i = 0; i < currentItems[v].length(); i++) 
						in += "*";
					
					int fieldWidth = charWidth * 4 + 2 * 3;
					int fieldHeight = fontHeight + 2 * 3;
					int caretX = boxX + 3;
					drawField(font, in, boxX, boxY, fieldWidth, fieldHeight, false);
					
					// Two masked fields are drawn, and only the one at index settings[29] gets a
					// caret.
					if (v == settings[29]) {
						g.setColor(colors[9]);
						caretX += font.stringWidth(in);
						
						if (in.length() == 8)
							caretX -= font.stringWidth("*");
						
						g.fillRect(caretX, boxY + fontHeight, charWidth / 2, 3);
					}
					
					boxY += fontHeight + 10;
				}
				
				graphics.setColor(colors[COLOR_BLACK]);

				in = strings[598];

				int start = 0;				
				
				while (start < in.length()) {
					int end = fitText(font, in, start, in.length() - start, boxWidth - 6); 
					drawText(graphics, in.substring(start, end), boxX + 1, boxY + fontHeight);
					start = end;
					boxY += fontHeight + 2;    
				}

			} // DRM

			if (frame == 30) {
				int width = settings[SETTING_SCREENWIDTH] * 8/ 10; 
				int height = (settings[SETTING_FONTHEIGHT] + 10) * 5;
				int x = (settings[SETTING_SCREENWIDTH] - width) / 2;
				int y = (settings[SETTING_SCREENHEIGHT] - height) / 2;
				
				drawPanel(x, y, width, height);
				
				x += 3;
				y += 3;
				width -= 6;
				
				// This local array holds label/value pairs, so the loop steps by 2.
				String[] fields={"Your ID",messages[28],"Password",messages[29]};
				
				for (int i = 0; i < fields.length; i += 2) {
					
					g.setColor(colors[COLOR_BLACK]);
					g.drawString(fields[i], x, y+settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET],Graphics.BOTTOM | Graphics.LEFT);
					
					y+=settings[SETTING_FONTHEIGHT] + 2;

					String value = fields[i + 1];
					
					drawSunkenBox(x, y, width, settings[SETTING_FONTHEIGHT] + 6);
					g.setColor(colors[7]);
														
					// settings[154] focuses field 0, field 1 or, at 2, the OK button.
					if (settings[154] == (i / 2) ) { 
						g.setColor(colors[9]);
						g.fillRect(x + 1, y + 1, width - 2, settings[SETTING_FONTHEIGHT] + 4);
						g.setColor(colors[8]);
					}
					
					g.drawString(value.substring(0, fitText(font, value, 0, value.length(), width - 6)), x + 3, y + 2 + settings[SETTING_FONTHEIGHT] + settings[SETTING_YFONTOFFSET],Graphics.BOTTOM | Graphics.LEFT);
					
					y+=settings[SETTING_FONTHEIGHT] + 10;
				}
				
				drawButton(font, "OK", x, y, settings[154] == 2);
			} 
			
			if (settings[58] > 0) {
				g.setFont(font);
				
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				// Both fields are zero-padded by hand, so 9:05 is shown as "09:05".
				String time =  "" + (hour / 10) + (hour % 10) + ':' + (minute/ 10) + (minute % 10);
				
				int clockX = 3;
				int clockY = settings[SETTING_FONTHEIGHT] + 3;
				
				// settings[58] places the clock: 1 top-left, 2 top-right, 3 bottom-left, 4
				// bottom-right. Odd values keep it on the left and values of 3 or more move it to
				// the bottom.
				if (settings[58] >= 3) 
					clockY = settings[SETTING_SCREENHEIGHT] - 3;

				if (settings[58] % 2 == 0)
					clockX = settings[SETTING_SCREENWIDTH] - font.stringWidth(time) - 5;
				
				// white outline around the black clock text
				g.setColor(0xFFFFFF);
				
				drawText(g, time, clockX + 1 + 1, clockY);
				drawText(g, time, clockX - 1 + 1, clockY);
				drawText(g, time, clockX + 1, clockY + 1);
				drawText(g, time, clockX + 1, clockY - 1);

				g.setColor(0x000000);
				drawText(g, time, clockX + 1, clockY);								
			}
			
		} catch (Throwable e) { 
		}
	}
	
	/**
	 * Text is anchored at its bottom-left, so y is the bottom of the line. Newlines become spaces
	 * unless the first newline is at position 0.
	 */
	static void drawText(Graphics graphics, String text, int x, int y) {
		if (text.indexOf("\n") > 0)
			text = text.replace('\n', ' ');

		graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * Frame 2 is the status bar screen that shows messages[1].
	 */
	void setMessage(String text) {
		messages[1] = text;
		showFrame(2);
	}
	
	/**
	 * Light edges are drawn top and left, dark edges bottom and right. drawLine includes its end
	 * point, so the borders reach one pixel past the filled area.
	 */
	void drawPanel(int x, int y, int width, int height) {
		graphics.setColor(colors[COLOR_GRAY1]);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(colors[COLOR_GRAY2]);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(colors[COLOR_GRAY3]);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	/**
	 * The button is the caption width plus 6 px wide and one text height plus 6 px tall. The focus
	 * fill is inset 2 px inside the border.
	 */
	void drawButton(Font font, String caption, int x, int y, boolean focus) {
		int width = font.stringWidth(caption) + 6;
		int height = settings[SETTING_FONTHEIGHT] + 6;
		
		drawPanel(x, y, width, height);
		graphics.setColor(colors[COLOR_BLACK]);

		if (focus) {
			graphics.setColor(colors[COLOR_BLUE]);
			graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
			graphics.setColor(colors[COLOR_WHITE]);
		}

		drawText(graphics, caption, x + 3 + 1, y + settings[SETTING_FONTHEIGHT] + 2 + settings[SETTING_YFONTOFFSET]);
	}
	
	/**
	 * Same shape as drawPanel but in the box palette colors[10..12].
	 */
	void drawSunkenBox(int x, int y, int width, int height) {
		graphics.setColor(colors[COLOR_BACKGROUND]);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(colors[11]);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(colors[12]);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	void drawField(Font font, String value, int x, int y, int width, int height, boolean focus) {
		drawSunkenBox(x, y, width, height);

		graphics.setColor(colors[7]);

		if (focus) {
			graphics.setColor(colors[9]);
			graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
			graphics.setColor(colors[8]);
		}

		// The value is cut to what fits inside the 3 px margins on both sides.
		int end = fitText(font, value, 0, value.length(), width - 6);
		drawText(graphics, value.substring(0, end), x + 3 + 1, y + settings[SETTING_FONTHEIGHT] + 2 + settings[SETTING_YFONTOFFSET]);
	}
	
	/**
	 * Uses fixed colours, so this box ignores the colors palette.
	 */
	void drawRaisedBox(int x, int y, int width, int height) {
		graphics.setColor(0xD2D2D2);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(0xE6E6E6);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(0xB4B4B4);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	/**
	 * White fill with fixed grey edges, also outside the palette.
	 */
	void drawOutlineBox(int x, int y, int width, int height) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(0xB4B4B4);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(0xDCDCDC);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}


    /* private */ int showDialog(String message, int defaultButton) {
        resetGameKeys();
        messages[2] = message;
        settings[25] = defaultButton;
        settings[27] = 0;
        if (strings == null)
            setSoftLabels("", "BACK");
        else
            setSoftLabels("", strings[16]);
        settings[20] = 0;
        clearHitAreas();
        while (true) {
            settings[28] = 0;
            showFrame(4);
            sleep(80);
            int cmd = getKeyPressed();

            if (settings[133] > 0) {
                return 1;
            }

            int hit = pollHit();
            if (hit >= HIT_RELEASED) {
                cmd = 8;
            } else if (hit == HIT_RELEASED_NONE) {
                cmd = 0;
            } else if (hit >= 0 && settings[25] >= 0) {
                settings[25] = hit;
            }

            if (settings[25] >= 0) {
                if (cmd == settings[112]) {
                    settings[25] = 0;
                }
                if (cmd == settings[111]) {
                    settings[25] = 1;
                }
            }

            if (settings[26] == 2)
            {
                if (cmd == ID_CUSTOM_SOFTKEY1 || cmd == 0)
                {
                    settings[25] = 0;
                    return settings[25];
                }
            } else if (cmd == ID_CUSTOM_SOFTKEY0 || cmd == ID_CUSTOM_SOFTKEY1 || cmd == 0)
            {
                settings[25] = 1;
                return settings[25];
            }

            if (cmd == 8)
                return settings[25];

            if (cmd == 1 && settings[27] > 0) {
                settings[27]--;
            }

            if (cmd == 6 && settings[28] > 0) {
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
            while (true) {
                if (settings[18] < entryTypes.length && entryTypes[settings[18]] == 1) {
                    try {
                        Object[] entry1 = entries[settings[18]];
                        int[] data = (int[]) entry1[1];

                        if (!loadVisibleImage(entries[settings[18]]))
                            releaseUnusedImages(entries[settings[18]]);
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

                    OutputStream out = connection.openOutputStream();
                    out.write(rawData);
                    out.close();
                    out = null;
                    rawData = null;
                }

                System.gc();

                int maxData = 1024;
                InputStream in = connection.openInputStream();

                // Without a length (-1) the buffer grows as the answer comes in.
                int length = (int) connection.getLength();
                payload = new byte[length < 0 ? maxData : length];
                int read = 0, w;
                while (true) {
                    if (length < 0 && read == payload.length) {
                        byte[] tmp = new byte[read * 2];
                        System.arraycopy(payload, 0, tmp, 0, read);
                        payload = tmp;
                    }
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

                // A page can answer before pushScreen has added its new tab, so the pending page
                // waits up to about 0.5 s for its tab.
                for (int wait = 0, i = entries.length; entry == pending && i == entries.length && wait < 50; wait++) {
                    for (i = 0; i < entries.length && entries[i] != entry; i++);
                    if (i == entries.length) sleep(10);
                }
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
            parsePage(null, entry);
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
                        if (ReaderMidlet.launchMode == 0) {
                            midlet.notifyDestroyed();
                        } else {
                            exit = true;
                        }
                    }

                    if (exit && ReaderMidlet.launchMode == 1) {
                        settings[133] = 1;
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Task 99: sets up the screen, tables and records in the order their loaders need, restores
     * the saved tabs or opens the home page, then runs the main loop. It returns only when the
     * MIDlet has been destroyed.
     */
    void initialize() {
        setFullScreenMode(true);
        softKeyBar = true;
        setScreenMode(settings[108]);
        settings[9] = 12;
        fontSizes = new int[fontSizeIds.length];
        for (int i = 0; i < fontSizeIds.length; i++)
            fontSizes[i] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontSizeIds[i]).getHeight();
        images = new Image[16];
        try {
            Image strip = Image.createImage("/icons.png");
            for (int i = 0; i < images.length; i++)
                images[i] = Image.createImage(strip, i * 12, 0, 12, 12, Sprite.TRANS_NONE);
        } catch (Throwable t) {
        }
        // The default palette is the initial colors[] split into R, G, B bytes.
        defaultPalette = new int[66];
        for (int i = 0; i < 22; i++) {
            defaultPalette[i * 3] = colors[i] >> 16 & 255;
            defaultPalette[i * 3 + 1] = colors[i] >> 8 & 255;
            defaultPalette[i * 3 + 2] = colors[i] & 255;
        }
        messages[3] = midlet.getAppProperty("Server-URL");
        messages[7] = midlet.getAppProperty("Home-URL");
        messages[8] = midlet.getAppProperty("About");
        messages[31] = midlet.getAppProperty("Widget-URL");
        messages[13] = System.getProperty("microedition.platform");
        settings[48] = Integer.parseInt(midlet.getAppProperty("User-Id"));

        loadStrings(null, true);
        createRecords();
        loadSettings();
        byte[] data = readRecord(141588, 20);
        settings[83] = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        settings[84] = (data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255;
        settings[85] = data[8] & 255;
        settings[86] = data[9] & 255;
        if (settings[85] == 0)
            initDate();
        settings[50] = readRecord(371084, 1)[0] & 255;
        loadPlugins();
        loadMenuData();
        // A fresh store has no home URL yet: first run.
        if (messages[9].length() == 0)
            resetState(true);

        data = readRecord(1000, 20480);
        int len = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        if (len > 0)
            background = Image.createImage(data, 4, len);
        else
            loadImage(false);

        timers[3] = System.currentTimeMillis();
        startTask(4);
        startTask(90);

        loadTabs();
        if (entries.length == 0)
            pushScreen("", 1, 2);
        int sel = settings[18];
        buildTabMenu();
        settings[18] = sel;
        initialized = true;

        for (;;) {
            int ret = 2;
            int index = settings[18];
            Object[] entry = index < entries.length ? entries[index] : null;
            if (entry != null) {
                try {
                    ret = entryTypes[index] == 2 ? runContext(entry) : processState(entry);
                } catch (Throwable t) {
                    showDialog(strings[387], -1);
                    ret = 4;
                }
            }
            if (ret == 2) {
                ret = runMainMenu();
            }
            if (ret == 3) {
                if (ReaderMidlet.launchMode == 0) {
                    midlet.notifyDestroyed();
                    return;
                }
                midlet.notifyPaused();
                clearState();
            } else if (ret == 4 || ret == 5) {
                // The finished entry goes; with 5 the entry it handed over to keeps the focus.
                int next = settings[18];
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i] == entry) {
                        removeEntry(i);
                        if (i < next) next--;
                        break;
                    }
                }
                if (ret == 5 && next < entries.length)
                    settings[18] = next;
            }
        }
    }

    /**
     * The main menu (frame 5): the tab row on top and the menu tree below it. Chosen items go to
     * runCommand, chosen actions to handleCommand. Returns 1 to show entries[settings[18]] again,
     * 3 to end the application.
     */
    int runMainMenu() {
        resetGameKeys();
        // The menu takes the keys back from a plug-in (runContext set settings[20]).
        settings[20] = 0;
        int sel = settings[18];
        buildTabMenu();
        settings[18] = sel;
        tabMenu.selected = sel < entries.length ? sel : entries.length;
        currentMenu = rootMenu;
        resetMenu(rootMenu);
        settings[132] = 1;
        renderOffscreen(sel < entries.length);
        for (;;) {
            Object[] page = null;
            if (settings[18] < entries.length && entryTypes[settings[18]] == 1)
                page = entries[settings[18]];
            if (settings[132] == 0) {
                currentMenu = tabMenu.children[tabMenu.selected];
                if (currentMenu == null) currentMenu = rootMenu;
            }
            MenuList menu = currentMenu;
            setSoftLabels(menu.actions != null && settings[132] > 0 ? strings[12] : "", strings[16]);
            clearHitAreas();
            showFrame(5);
            sleep(30);
            int key = getKeyPressed();
            int hit = pollHit();
            if (hit >= HIT_RELEASED && settings[132] > 0) {
                menu.selected = hit - HIT_RELEASED;
                key = 8;
            }
            if (settings[132] == 0) {
                int n = tabMenu.children.length;
                if (key == settings[112]) tabMenu.selected = (tabMenu.selected + n - 1) % n;
                if (key == settings[111]) tabMenu.selected = (tabMenu.selected + 1) % n;
                if (key == 8 && tabMenu.selected < entries.length) {
                    settings[18] = tabMenu.selected;
                    return 1;
                }
                if (key == 8 || key == settings[110]) {
                    currentMenu = rootMenu;
                    settings[132] = 1;
                }
                if ((key == 0 || key == ID_CUSTOM_SOFTKEY1) && entries.length > 0) return 1;
                continue;
            }
            int rows = menu.labels.length;
            int row = menu.selected;
            // LEFT/RIGHT on a slider row (1, 3) of the pointer-speed panel move that slider.
            if (menu.layout == 3 && row % 2 == 1 && (key == settings[111] || key == settings[112])) {
                int v = settings[77 + row / 2] + (key == settings[111] ? 10 : -10);
                settings[77 + row / 2] = v < 0 ? 0 : v > 100 ? 100 : v;
                continue;
            }
            if (key == settings[109]) menu.selected = (row + rows - 1) % rows;
            if (key == settings[110]) menu.selected = (row + 1) % rows;
            int visible = (settings[SETTING_SCREENHEIGHT] - settings[SETTING_FONTHEIGHT] * 4 - 20) / (settings[SETTING_FONTHEIGHT] + 2);
            if (menu.selected < menu.scroll) menu.scroll = menu.selected;
            if (menu.selected >= menu.scroll + visible) menu.scroll = menu.selected - visible + 1;
            if (key == 0 || key == ID_CUSTOM_SOFTKEY1 || key == settings[112]) {
                if (menu.parent != null) currentMenu = menu.parent;
                else settings[132] = 0;
            } else if ((key == 8 || key == settings[111]) && menu.children[row] != null) {
                currentMenu = menu.children[row];
            } else if (key == 8 && menu.ids[row] != null && menu.ids[row].length() > 0) {
                int r = runCommand(menu.ids[row], page, null);
                if (r == 4) return 3;
                if (r == 0) return 1;
            } else if (key == ID_CUSTOM_SOFTKEY0 && menu.actions != null) {
                labels = menu.actions;
                int a = chooseOption();
                if (a >= 0 && handleCommand(menu.ids[row], page, a) == 0) return 1;
            }
        }
    }

    /** Clears what a stand-alone plug-in left on screen: its soft-key captions and touch areas. */
    void clearLabels() {
        setSoftLabels("", "");
        clearHitAreas();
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
    static int appendRecord(ByteArrayOutputStream out, byte[] data, int type)
            throws Throwable {
        int id = settings[46];
        writeU16(out, settings[46]);
        settings[46]++;
        if (settings[46] > 65535) {
            settings[46] = 0;
        }
        writeU16(out, type);
        writeU8(out, 1);
        writeInt(out, data.length);
        out.write(data);
        return id;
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

    /* private */ boolean saveBookmarks(String message) {
        boolean ok = true;

        try {
            Bookmark.save(settings[48]);
            commitRecords();
            if (message != null) {
                syncBookmarks();
                showDialog(message, -1);
                initBookmarkMenu(-1);
            }
        } catch (Throwable err) {
            Bookmark.load(settings[48]);

            showDialog(strings[97], -1);
            ok = false;
        }

        return ok;
    }

    /* private */ void loadSettings() {
        byte[] data = readRecord(134120, 100);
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

        data = readRecord(136368, 5120);
        codes = new int[24];
        shortcutTargets = new String[24];
        int offset = 0;
        for (int i = 0; i < 24; i++) {
            codes[i] = data[offset++];
            int len = (data[offset++] & 255) << 8 | (data[offset++] & 255);
            shortcutTargets[i] = new String(data, offset, len);
            offset += len;
        }

        data = readRecord(134220, 100);
        settings[75] = (data[0] & 255) << 8 | data[1] & 255;
        settings[76] = (data[2] & 255) << 8 | data[3] & 255;

        data = readRecord(134320, 2048);
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            messages[9] = readString(bin);
            messages[10] = readString(bin);
            messages[11] = readString(bin);

            boolean invalidPin = false;
            if (messages[11].length() < 3 || messages[11].length() > 8) {
                invalidPin = true;
            }

            for (int i = 0; i < messages[11].length(); i++) {
                char ch = messages[11].charAt(i);
                if (ch < '0' || ch > '9') {
                    invalidPin = true;
                }
            }

            if (invalidPin) {
                messages[11] = strings[605];
            }

            bin.close();
            bin = null;
        } catch (Throwable t) {
        }

        data = readRecord(141608, 100);
        offset = 0;
        settings[79] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
        settings[80] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;

        data = readRecord(141488, 100);
        palette = new int[66];
        boolean allZero = true;
        for (int i = 0; i < 66; i++) {
            palette[i] = data[i] & 255;
            if (palette[i] > 0) {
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

    /* private */ static String homeUrl() {
        if (settings[74] == 2)
            return messages[7];
        else if (settings[74] == 1) {
            return strings[7];
        } else {
            return messages[9];
        }
    }

    /* private */ void loadImage(boolean notify) {
        byte[] imageData = null;
        try {
            setMessage("Loading...");

            imageData = readResource("jigb-bg.png");
            byte[] data = new byte[20480];
            data[0] = (byte) (imageData.length >> 24);
            data[1] = (byte) (imageData.length >> 16);
            data[2] = (byte) (imageData.length >> 8);
            data[3] = (byte) (imageData.length);
            System.arraycopy(imageData, 0, data, 4, imageData.length);
            writeRecord(1000, data);
            commitRecords();
            imageData = data;
        } catch (Throwable err) {
        }

        try {
            BrowserCanvas.background =
                    Image.createImage(imageData, 4, (imageData[0] & 255) << 24 | (imageData[1] & 255) << 16 |
                                                     (imageData[2] & 255) << 8 | imageData[3] & 255);
            if (notify) {
                showDialog(strings[555], -1);
            }
        } catch (Throwable err) {
            if (notify) {
                showDialog(strings[556], -1);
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
                writeRecord(134320, data);
            }

            data = new byte[100];
            data[0] = (byte) (settings[75] >> 8);
            data[1] = (byte) settings[75];
            data[2] = (byte) (settings[76] >> 8);
            data[3] = (byte) settings[76];
            writeRecord(134220, data);

            data = new byte[5120];
            int pos = 0;
            for (int i = 0; i < codes.length; i++) {
                data[pos++] = (byte) codes[i];
                byte[] bytes = shortcutTargets[i].getBytes();
                data[pos++] = (byte) (bytes.length >> 8);
                data[pos++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, data, pos, bytes.length);
                pos += bytes.length;
            }
            writeRecord(136368, data);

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
            writeRecord(134120, data);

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
            writeRecord(141608, data);

            data = new byte[100];
            for (int i = 0; i < palette.length; i++) {
                data[i] = (byte) palette[i];
            }
            writeRecord(141488, data);

            commitRecords();
        } catch (Throwable err) {
        }
    }

    /* private */ void resetState(boolean rebuildMenu) {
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

        for (int i = 0; i < palette.length; i++) {
            palette[i] = defaultPalette[i];
        }
        applyPalette(0, false);

        String oldHome = messages[9];
        messages[9] = messages[7];
        if (messages[7].endsWith(strings[449])) {
            int pluginId = -1;
            for (int i = 0; i < plugins.length; i++) {
                if (plugins[i].sourceUrl.equals(messages[7])) {
                    pluginId = plugins[i].id;
                    break;
                }
            }
            if (pluginId < 0) {
                pluginId = findOrInstallPlugin(messages[7], null);
            }
            if (pluginId >= 0) {
                settings[74] = 3;
                settings[80] = pluginId;
                messages[9] = messages[3];
            } else {
                messages[9] = oldHome;
            }
        }

        saveData();
        if (rebuildMenu) {
            buildSettingsMenu();
        }
    }

    /* private */ static void initDate() {
        settings[83] = 0;
        settings[84] = 0;

        Calendar calendar = Calendar.getInstance();
        settings[85] = calendar.get(Calendar.MONTH) + 1;
        settings[86] = calendar.get(Calendar.DATE);
        saveStateBlock();
    }


                
    /**
     * Returns null if any write fails.
     */
    static byte[] serializePlugin(PluginData plugin)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(200);
            // Leading count byte: 18 tag/value pairs follow, tags 0 to 18 with 12 not used.
            writeU8(stream, 18);
            //tag followed by value
            writeU8(stream, 0);
            writeInt(stream, plugin.id);
            writeU8(stream, 1);
            writeInt(stream, plugin.jarSize);
            writeU8(stream, 2);
            writeString(stream, plugin.name);
            writeU8(stream, 3);
            writeString(stream, plugin.path);
            writeU8(stream, 4);
            writeString(stream, plugin.version);
            writeU8(stream, 5);
            writeInt(stream, plugin.dataSize);
            writeU8(stream, 6);
            writeU8(stream, plugin.flags);
            writeU8(stream, 7);
            writeString(stream, plugin.requiredVersion);
            writeU8(stream, 8);
            writeString(stream, plugin.description);
            writeU8(stream, 9);
            writeString(stream, plugin.sourceUrl);
            writeU8(stream, 10);
            writeString(stream, plugin.summary);
            writeU8(stream, 11);
            writeString(stream, plugin.caption);
            writeU8(stream, 13);
            writeString(stream, plugin.name0);
            writeU8(stream, 14);
            writeString(stream, plugin.summary0);
            writeU8(stream, 15);
            writeString(stream, plugin.caption0);
            writeU8(stream, 16);
            writeString(stream, plugin.name1);
            writeU8(stream, 17);
            writeString(stream, plugin.summary1);
            writeU8(stream, 18);
            writeString(stream, plugin.caption1);
            byte[] bytes = stream.toByteArray();
            stream.close();
            return bytes;
        }
        catch (Throwable e)
        {
            return null;
        }
    }
    
    /**
     * Returns the permission bitmask, or -1 when parsing or registration fails.
     */
    int installPlugin(byte[] jar, String url, int position, int option)
    {
        try
        {
            PluginData data = parsePlugin(jar, true);
            if (data == null)
                return -1;
            return registerPlugin(data, url, jar, position, option);
        }
        catch (Throwable e)
        {
            return -1;
        }
    }
    
    int registerPlugin(PluginData data, String url, byte[] jar, int position, int option)
    {
        try
        {
            // The source URL comes from the caller; parsePlugin does not copy manifest key 9.
            data.sourceUrl = url;
            PluginData[] old = plugins;
            plugins = new PluginData[old.length + 1];
            System.arraycopy(old, 0, plugins, 0, old.length);
            plugins[plugins.length - 1] = data;
            loadPluginIcon(jar, plugins[old.length]);
            
            // Ids come from the counter in settings[129] and increase with each registration.
            data.id = settings[129]; //next plugin id
            settings[129]++;
            
            // Non-built-in plugins are packed in array order, so the new one starts after all
            // earlier ones. Built-in plugins take no storage.
            int offset = 0;
            for (int i = 0; i < plugins.length - 1; i++)
                if (!plugins[i].builtIn)
                    offset += plugins[i].jarSize + plugins[i].dataSize;
            
            insertOrder(data.id, position);
            if (!data.builtIn)
            {
                // The list is saved before the jar is written, so a failed save returns -1 with
                // storage untouched.
                if (!savePlugins(true))
                {
                    loadPlugins();
                    showDialog(strings[545], -1);
                    return -1;
                }
                //plugin storage area starts at 165260: jar followed by its data block
                writeRecord(165260 + offset, jar);
                writeRecord(165260 + offset + jar.length, new byte[data.dataSize]);
                commitRecords();
            }
            // Returns the permission bitmask, or -1 on any failure.
            return data.flags;
        }
        catch (Throwable e)
        {
            return -1;
        }
    }
    
    /**
     * Returns null after showing a dialog when the manifest is missing, a required key is absent,
     * the data size is bad, the version is refused or space runs out.
     */
    PluginData parsePlugin(byte[] jar, boolean checkSpace)
    {
        byte[] manifest = JavaVM.readJarEntry(jar, strings[404]);
        if (manifest == null)
        {
            showDialog(strings[405], -1);
            return null;
        }
        
        //key=value lines
        String text = new String(manifest);
        String[] values = new String[16];
        int end;
        for (int start = 0; start < text.length(); start = end + 1)
        {
            end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            // Stripping the trailing CR lets CRLF manifests parse like LF ones.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are ignored. A repeated key keeps its last
            // value.
            if (eq > 0)
            {
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                // The value is cut at the first NUL character, unless that NUL is the first
                // character.
                if (value.indexOf(0) > 0)
                    value = value.substring(0, value.indexOf(0));
                // Keys are matched against sixteen names starting at strings[406]; the matching
                // position k decides the field.
                for (int k = 0; k < 16; k++)
                    if (key.equals(strings[406 + k]))
                    {
                        values[k] = value;
                        break;
                    }
            }
        }
        
        int dataSize = 0;
        int permissions = 0;
        for (int k = 0; k < values.length; k++)
        {
            if (k == 3 && values[k] != null)
            {
                try
                {
                    dataSize = Integer.parseInt(values[k]);
                }
                catch (Throwable e)
                {
                    showDialog(strings[425] + ":" + values[k], -1);
                    return null;
                }
            }
            else if (values[k] == null)
            {
                // Keys 0 to 5 are required. Key 3 is also parsed as the data size, and key 4 as
                // the permission flags.
                if (k <= 5) //required keys
                {
                    showDialog(strings[422 + k], -1);
                    return null;
                }
                values[k] = "";
            }
            else if (k == 4)
            {
                // Each of four names from strings[428] found anywhere in the value sets one bit,
                // so the mask runs from 0 to 15.
                for (int bit = 0; bit < 4; bit++)
                    if (values[k].indexOf(strings[428 + bit]) >= 0)
                        permissions |= 1 << bit;
            }
        }
        if (dataSize < 0)
        {
            showDialog(strings[424], -1);
            return null;
        }
        
        // A value equal to strings[444], or one whose first character is '2' or above, only
        // produces a notice and is accepted.
        if (!values[5].equals(strings[444]) && values[5].charAt(0) < '2')
        {
            boolean unsupported = false;
            String required = values[5];
            // Only five-character values with the strings[445] prefix are checked, reading digits
            // at positions 0, 2 and 4 (48 is '0'). "1.0.9" gives 109 and passes; "1.1.0" gives 110
            // and is refused.
            if (required.startsWith(strings[445]) && required.length() == 5)
            {
                //"x.y.z" as xyz
                if ((required.charAt(0) - 48) * 100 + (required.charAt(2) - 48) * 10 + (required.charAt(4) - 48) > 109)
                    unsupported = true;
            }
            else
                unsupported = true;
            if (unsupported)
            {
                // Choosing the first option opens the update page. The plugin is refused either
                // way.
                if (showDialog(strings[440], 0) == 0)
                    openUrl("http://update.example/", false);
                return null;
            }
        }
        else
            showDialog(strings[439], -1);
        
        int used = 0;
        for (int k = 0; k < plugins.length; k++)
            if (!plugins[k].builtIn)
                used += plugins[k].jarSize + plugins[k].dataSize;
        boolean builtIn = false;
        // All stored jars and data blocks together must stay below 204800 bytes. For example,
        // 200000 used plus a 4000-byte jar and 800 bytes of data reaches 204800 and is refused.
        if (checkSpace && used + jar.length + dataSize >= 204800)
        {
            showDialog(strings[441], -1);
            return null;
        }
        
        PluginData data = new PluginData();
        data.jarSize = jar.length;
        data.name = values[0];
        data.path = values[1];
        data.version = values[2];
        data.dataSize = dataSize;
        data.flags = permissions;
        data.requiredVersion = values[5];
        data.description = values[6];
        data.summary = values[7];
        data.caption = values[8];
        data.name0 = values[10];
        data.summary0 = values[11];
        data.caption0 = values[12];
        data.name1 = values[13];
        data.summary1 = values[14];
        data.caption1 = values[15];
        data.builtIn = builtIn;
        loadPluginIcon(jar, data);
        return data;
    }
    
    void removePlugin(int id)
    {
        int index = -1;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                index = i;
                break;
            }
        if (index < 0)
            return;
        
        // settings[79] holds a plugin id and is reset so it no longer names the removed plugin.
        if (id == settings[79])
            settings[79] = 0;
        
        PluginData data = null;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                data = plugins[i];
                break;
            }
        if (data != null)
        {
            if (!data.builtIn)
            {
                int offset = 0;
                for (int i = 0; i < index; i++)
                    if (!plugins[i].builtIn)
                        offset += plugins[i].jarSize + plugins[i].dataSize;
                int size = plugins[index].jarSize + plugins[index].dataSize;
                //shift the following plugins down
                writeRecord(165260 + offset, readRecord(165260 + offset + size, 204800 - offset - size));
            }
            PluginData[] old = plugins;
            plugins = new PluginData[old.length - 1];
            // Array order is kept because storage offsets are derived from array position.
            System.arraycopy(old, 0, plugins, 0, index);
            System.arraycopy(old, index + 1, plugins, index, plugins.length - index);
            savePlugins(true);
            commitRecords();
            // Running VMs are re-pointed because later plugins' data blocks moved.
            refreshVms();
        }
    }
    
    boolean updatePlugin(int id, int progress)
    {
        int index = -1;
        PluginData data = null;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                data = plugins[i];
                index = i;
                break;
            }
        
        // A negative progress means a single interactive update. Otherwise progress is the
        // position in a batch over all plugins.
        if (progress < 0)
            setMessage(strings[459]);
        else
            setMessage(strings[462] + progress + "/" + plugins.length + ")");
        
        try
        {
            byte[] jar = fetchResource(12, data.sourceUrl, null, null);
            if (jar != null)
            {
                // Space is not checked in parsePlugin here because the old copy's bytes get
                // replaced; the check happens below once sizes are known.
                PluginData newData = parsePlugin(jar, false);
                if (newData != null)
                {
                    int answer = 1;
                    if (progress >= 0)
                    {
                        // Batch mode accepts only a strictly greater version, compared with
                        // String.compareTo character by character, so "1.9" ranks above "1.10".
                        if (newData.version.compareTo(data.version) > 0)
                            answer = 0;
                    }
                    else
                        answer = showDialog(strings[546] + newData.version + strings[547] + data.version, 0);
                    
                    if (answer == 0)
                    {
                        setMessage("Writing jiglet...");
                        newData.id = data.id;
                        newData.sourceUrl = data.sourceUrl;
                        if (!data.builtIn)
                        {
                            int offset = 0;
                            for (int i = 0; i < index; i++)
                                if (!plugins[i].builtIn)
                                    offset += plugins[i].jarSize + plugins[i].dataSize;
                            int dataOffset = offset + data.jarSize;
                            byte[] oldData = readRecord(165260 + offset + data.jarSize, data.dataSize);
                            
                            //keep the larger data block
                            int size = newData.dataSize;
                            if (size < data.dataSize)
                                size = data.dataSize;
                            newData.dataSize = size;
                            byte[] newDataBytes = new byte[size];
                            System.arraycopy(oldData, 0, newDataBytes, 0, oldData.length);
                            
                            // Positive when the new jar plus data is smaller than the old. A
                            // negative value means everything after this plugin must move toward
                            // the end of the region by that many bytes.
                            int shrink = data.jarSize + data.dataSize - newData.jarSize - newData.dataSize;
                            int tailOffset = dataOffset + data.dataSize;
                            byte[] tail = readRecord(165260 + tailOffset, 204800 - tailOffset);
                            // When the plugin grows, the tail is cut by the growth so the rewrite
                            // still ends inside the region. For example, old 1000+200 and new
                            // 1300+200 give shrink -300, so 300 bytes are dropped from the tail's
                            // end.
                            if (shrink < 0)
                            {
                                byte[] cut = new byte[tail.length + shrink];
                                System.arraycopy(tail, 0, cut, 0, cut.length);
                                tail = cut;
                                int total = newData.jarSize + newData.dataSize;
                                for (int i = 0; i < plugins.length; i++)
                                    if (i != index && !plugins[i].builtIn)
                                        total += plugins[i].jarSize + plugins[i].dataSize;
                                if (total >= 204800)
                                {
                                    showDialog(strings[441], -1);
                                    return false;
                                }
                            }
                            
                            plugins[index] = newData;
                            loadPluginIcon(jar, plugins[index]);
                            // The list is saved before any storage is rewritten. A failed save
                            // leaves the stored bytes as they were, and the old entry is put back.
                            if (!savePlugins(true))
                            {
                                loadPlugins();
                                showDialog(strings[545], -1);
                                plugins[index] = data;
                                return false;
                            }
                            settings[114]++;
                            writeRecord(165260 + offset, jar);
                            writeRecord(165260 + offset + jar.length, newDataBytes);
                            writeRecord(165260 + offset + newData.jarSize + newData.dataSize, tail);
                            commitRecords();
                            refreshVms();
                        }
                        if (progress < 0)
                        {
                            showDialog(strings[548], -1);
                            return true;
                        }
                        messages[20] = messages[20] + "\n" + newData.name;
                    }
                    return true;
                }
                return true;
            }
            // Only the interactive mode reports a failed download; batch mode moves on without a
            // dialog.
            if (progress < 0)
                throw new Exception();
            return true;
        }
        catch (Throwable e)
        {
            if (progress < 0)
                showDialog(strings[549], -1);
            return true;
        }
    }
    
    void loadPluginIcon(byte[] jar, PluginData data)
    {
        try
        {
            byte[] icon = JavaVM.readJarEntry(jar, "icon.gif");
            if (icon != null)
            {
                data.icon = Image.createImage(icon, 0, icon.length);
                data.iconData = icon;
                return;
            }
        }
        catch (Throwable e) { }
        // A missing or undecodable icon falls back to images[13] with an empty byte array.
        data.icon = images[13];
        data.iconData = new byte[0];
    }
    
    //refresh all vm
    void refreshVms()
    {
        for (int u = 0; u < entries.length; u++)
        {
            Object[] entry = entries[u];
            // Type 1 entries keep their working entry at index 20, and index 3 of that entry holds
            // the VM.
            if (entryTypes[u] == 1)
                entry = (Object[])entries[u][20];
        
            if (entry == null)
                continue;
            
            JavaVM jvm = (JavaVM) entry[3];
            if (jvm == null)
                continue;
                
            if (jvm == null || jvm.pluginData.builtIn)
                continue;
            for (int i = 0; i < plugins.length; i++)
                if (plugins[i].builtIn == false && jvm != null && plugins[i].id == jvm.pluginData.id)
                {
                    int offset = 165260; //plugin storage start
                    for (int z = 0; z < i; z++)
                        if (plugins[z].builtIn == false)
                            offset += plugins[z].jarSize + plugins[z].dataSize;
                    
                    // The VM's data window is the block right after its jar in storage.
                    jvm.setDataWindow(offset + plugins[i].jarSize, plugins[i].dataSize);
                    break;
                }
        }
    }
    
    void setPendingData(int i, byte[] data)
    {
        Object[] entry = entries[i];
        if (entryTypes[i] == 1)
            entry = (Object[])entries[i][20];
        
        // Only one payload is held while no VM is attached; a later one replaces it.
        if (entry == null || entry[3] == null)
            pendingData = data; //pending jvm
        else
        {
            ((JavaVM)entry[3]).responseBytes = data;
            recordEvent(0x00050000, i);
        }
    }

    void recordEvent(int event, int i)
    {
        try
        {
            Object[] entry = entries[i];
            if (entryTypes[i] == 1)
                entry = (Object[])entries[i][20];
            
            if (entry == null)
                return;
            
            // With settings[72] positive, event 0x00020000 sets settings[130] to 3 and asks the VM
            // to yield, but only when this entry's info[0] equals settings[79].
            if (event == 0x00020000 && settings[72] > 0)
            {
                JavaVM jvm = (JavaVM) entry[3];
                int[] info = (int[]) entry[1];
                
                if (jvm != null && settings[79] == info[0])
                {
                    settings[130] = 3;
                    jvm.yieldRequested = true;
                }
            }
            
            int[] info = (int[]) entry[1];
            int[] events = ((int[]) entry[9]);
            
            // Events 0x00030000 and 0x00040000 cancel each other: recording one blanks any queued
            // other to -1.
            int other = -1;
            if (event == 0x00030000)
                other = 0x00040000;
            else if (event == 0x00040000)
                other = 0x00030000;

            for (int u = 0; u < events.length; u++)
                if (events[u] == other)
                    events[u] = -1;
            
            // entry[9] is a ring buffer with write index info[7]. With 8 slots, index 7 wraps to
            // 0.
            events[info[7]] = event;
            info[7] = (info[7] + 1) % events.length; //cycle
        }
        catch (Throwable e) { }
    }
    
    void flush()
    {
        resetGameKeys();
    }
    
    static boolean isPrintable(char ch)
    {
        if (ch >= 0x20 && ch <= 0x7e) //ascii
            return true;
        // This is the half-width katakana block, U+FF61 to U+FF9F.
        if (ch >= 0xff61 && ch <= 0xff9f) //katakana
            return true;
        
        return false;
    }
    
    void openUrl(String path, boolean navMenu)
    {
        String url = normalizeUrl(path);
        resetGameKeys();
        try
        {
            midlet.platformRequest(url);
        }
        catch (Throwable e) { }
    }
    
    static Font getFont(int size)
    {
        int closest = 0;
        // Picks the last entry not above size, so fontSizes is expected ascending and at most
        // three long. With {10,14,18}, size 15 gives SIZE_MEDIUM; anything below the first entry
        // gives index 0.
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizes[i] <= size)
                closest = i;
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontSizeIds[closest]);
    }

    void loadStrings(String locale, boolean forceLoad)
    {
        // Any read failure is swallowed, leaving strings partly filled and menus not rebuilt.
        try
        {
            String langCode = "";
            if (locale == null)
            {
                if (settings[60] == 1)
                    langCode = "_eng";
                else if (settings[60] == 2)
                    langCode = "_prt";
            }
            langCode = "_eng";
            
            setMessage("Loading...");
            
            InputStream is = getClass().getResourceAsStream("/string" + langCode + ".dat");
            
                strings = new String[654];
            
            //each string is a length byte followed by its bytes
            int s = 0;
            while (s < strings.length)
            {                
                // A length byte allows 0 to 255 bytes per string. Exactly 654 strings are read,
                // decoded with the platform default encoding.
                byte[] buffer = new byte[is.read()];
                new java.io.DataInputStream(is).readFully(buffer);
                
                strings[s] = new String(buffer);
                
                s++;
            }
            
            is.close();
            is = null;
            
            // forceLoad skips rebuilding the menus.
            if (!forceLoad)
                buildMenus();
            
            return;
        }
        catch (Throwable e)
        {
        }
    }
    
    //----------------------------------------
    int mapKey(int keyCode)
    {
        // Name-based mapping is tried only when the code is not already its own game action.
        int keyAction = getGameAction(keyCode);
        
        if (keyAction != keyCode)
        {
            String nName = getKeyName(keyCode);
            if (nName != null)
            {
                String lName = nName.toLowerCase();
                // Jog keys record their direction in settings[153] and still go through the checks
                // below.
                if (lName.indexOf("jog") >= 0) //jog
                {
                    if (lName.indexOf("up") >= 0) //up
                        settings[153] = Canvas.UP;
                    else if (lName.indexOf("down") >= 0) //down
                        settings[153] = Canvas.DOWN;
                }
                
                if (lName.indexOf("soft") != -1)
                {
                    // Soft keys become the values 65534 (left) and 65535 (right).
                    if (lName.charAt(lName.length() - 1) == '1' || lName.startsWith("left"))
                        return ID_CUSTOM_SOFTKEY0; //left soft k
                    if (lName.charAt(lName.length() - 1) == '2' || lName.startsWith("right") || lName.charAt(lName.length() - 1) == '4')
                        return ID_CUSTOM_SOFTKEY1; //right soft k
                }
                
                if (lName.equals("clear") || lName.equals("back"))
                    return 0;
                if (lName.equals("select") || lName.equals("ok") || lName.equals("send") || lName.equals("fire") || lName.equals("navi-center") || lName.equals("start") || lName.equals("enter"))
                    return Canvas.FIRE;
                if (lName.equals("up") || lName.equals("navi-up") || lName.equals("up arrow"))
                    return Canvas.UP;
                if (lName.equals("down") || lName.equals("navi-down") || lName.equals("down arrow"))
                    return Canvas.DOWN;
                if (lName.equals("left") || lName.equals("navi-left") || lName.equals("left arrow") || lName.equals("sideup"))
                    return Canvas.LEFT;
                if (lName.equals("right") || lName.equals("navi-right") || lName.equals("right arrow") || lName.equals("sidedown"))
                    return Canvas.RIGHT;
            }
            
            // These raw codes are also treated as soft keys when the key name did not decide.
            if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 'A' || keyCode == 'B' || keyCode == 'i' || keyCode == -202 || keyCode == 'q' || keyCode == 0x0000e001)
                return ID_CUSTOM_SOFTKEY0; //left soft k
            if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 'C' || keyCode == 'D' || keyCode == 'j' || keyCode == -203 || keyCode == 'p' || keyCode == 0x0000e002)
                return ID_CUSTOM_SOFTKEY1; //right soft k
            
            // Remaining negative codes are replaced by their game action; non-negative ones pass
            // through unchanged.
            if (keyCode < 0)
                keyCode = keyAction;
        }

        return keyCode;
    }

    public void keyPressed(int keyCode)
    {
        keyCode = mapKey(keyCode);
        
        if (keyCode == 0)
        {
            // The back key (0) is debounced: repeats within 300 ms are dropped.
            if (System.currentTimeMillis() - lastKeyTime < 1000 * 3 / 10)
                return;
            lastKeyTime = System.currentTimeMillis();
        }
        
        if (keyCode == ID_CUSTOM_SOFTKEY0 || keyCode == ID_CUSTOM_SOFTKEY1)
        {
            Object[] entry = null;
            // settings[18] selects the current entry; an out-of-range index means there is no VM
            // target.
            if (settings[18] < entries.length)
            {
                if (entryTypes[settings[18]] == 1)
                    entry = (Object[])entries[settings[18]][20];
                else
                    entry = entries[settings[18]];
            }
            // With a VM target and settings[20] positive, left soft sets settings[130] to 1 and
            // asks the VM to yield, and right soft is sent as VM key 22.
            if (entry != null && settings[20] > 0)
            {
                JavaVM jvm = (JavaVM) entry[3];
                
                if (keyCode == ID_CUSTOM_SOFTKEY0)
                {
                    settings[130] = 1;
                    jvm.yieldRequested = true;
                }
                else
                {
                    settings[12] = 22;
                    settings[13] = settings[12];
                    settings[14] = -1;
                }
            }
            else if (keyCode == ID_CUSTOM_SOFTKEY0)
            {
                settings[12] = ID_CUSTOM_SOFTKEY0;
                settings[13] = ID_CUSTOM_SOFTKEY0;
                settings[14] = -1;
            }
            else
            {
                settings[12] = ID_CUSTOM_SOFTKEY1;
                settings[13] = ID_CUSTOM_SOFTKEY1;
                settings[14] = -1;
            }
            
            return;
        }
        
        Object[] entry = null;
        if (settings[18] < entries.length)
        {
            if (entryTypes[settings[18]] == 1)
                entry = (Object[])entries[settings[18]][20];
            else
                entry = entries[settings[18]];
        }
        // VM numbering: digits 0 to 9, star 10, pound 11, the four configured directions 16 to 19,
        // fire 20, back 24. Anything else becomes -1 and sets no mode bit.
        if (entry != null && settings[20] > 0)
        {
            //translate to the VM's key numbers
            if (keyCode == settings[112])
                keyCode = 16;
            else if (keyCode == settings[109])
                keyCode = 17;
            else if (keyCode == settings[111])
                keyCode = 18;
            else if (keyCode == settings[110])
                keyCode = 19;
            else
            switch (keyCode)
            {
                case 0:
                    keyCode = 24; break;
                case Canvas.FIRE:
                    keyCode = 20; break;
                case Canvas.KEY_POUND: 
                    keyCode = 11; break;
                case Canvas.KEY_STAR: 
                    keyCode = 10; break;
                case Canvas.KEY_NUM0:  
                    keyCode = 0; break;
                case Canvas.KEY_NUM1: 
                    keyCode = 1; break;
                case Canvas.KEY_NUM2: 
                    keyCode = 2; break;
                case Canvas.KEY_NUM3: 
                    keyCode = 3; break;
                case Canvas.KEY_NUM4: 
                    keyCode = 4; break;
                case Canvas.KEY_NUM5: 
                    keyCode = 5; break;
                case Canvas.KEY_NUM6: 
                    keyCode = 6; break;
                case Canvas.KEY_NUM7: 
                    keyCode = 7; break;
                case Canvas.KEY_NUM8: 
                    keyCode = 8; break;
                case Canvas.KEY_NUM9: 
                    keyCode = 9; break;
                default:
                    keyCode = -1;
            }
        }
        else
        {
                //opposite directions release each other
                if (keyCode == settings[111])
                    keyMask &= (1 << settings[112]) ^ 0x7fffffff;
                if (keyCode == settings[112])
                    keyMask &= (1 << settings[111]) ^ 0x7fffffff;
                if (keyCode == settings[109])
                    keyMask &= (1 << settings[110]) ^ 0x7fffffff;
                if (keyCode == settings[110])
                    keyMask &= (1 << settings[109]) ^ 0x7fffffff;
        }
        
        timers[3] = System.currentTimeMillis();
        settings[12] = keyCode;
        settings[13] = keyCode;
        settings[14] = -1;
        
        // keyMask keeps one bit per held key. Java uses only the low five bits of the shift count, so
        // a raw code of 48 sets bit 16.
        if (keyCode >= 0)
            keyMask |= 1 << keyCode;
    }


	// Packs settings[83..86] into a 20-byte block and stores it
	static void saveStateBlock() {
		// settings[83] and settings[84] are stored big-endian in four bytes each; settings[85] and
		// settings[86] keep only their low byte, so values above 255 wrap. Bytes 10 to 19 stay zero.
		byte[] b = new byte[20];
		int pos = 0;
		b[pos++] = (byte) (settings[83] >> 24);
		b[pos++] = (byte) (settings[83] >> 16);
		b[pos++] = (byte) (settings[83] >> 8);
		b[pos++] = (byte) settings[83];
		b[pos++] = (byte) (settings[84] >> 24);
		b[pos++] = (byte) (settings[84] >> 16);
		b[pos++] = (byte) (settings[84] >> 8);
		b[pos++] = (byte) settings[84];
		b[pos++] = (byte) settings[85];
		b[pos++] = (byte) settings[86];
		writeRecord(141588, b);
		commitRecords();
	}

	int getKeyPressed() {
		// A pending key in settings[13] takes priority over the held key in settings[12] and is used
		// once. Clearing settings[14] with it lets that key pass the repeat check below.
		int k = settings[12];
		if (settings[13] >= 0) {
			k = settings[13];
			settings[13] = -1;
			settings[14] = -1;
		}
		if (k == ID_CUSTOM_SOFTKEY0 || k == ID_CUSTOM_SOFTKEY1) {
			settings[12] = -1;
		}
		// The same key again within 400 ms returns -1. A different key restarts the timer.
		if (k == settings[14]) {
			if (System.currentTimeMillis() - timers[2] < 400L) {
				return -1;
			}
		} else {
			settings[14] = k;
			timers[2] = System.currentTimeMillis();
		}
		if (k == ID_CUSTOM_SOFTKEY0 || k == ID_CUSTOM_SOFTKEY1) {
			resetGameKeys();
		}
		return k;
	}

	void resetGameKeys() {
		settings[12] = -1;
		settings[13] = -1;
		settings[14] = -1;
		settings[17] = 2;
		settings[15] = -1;
		settings[14] = -1;
		keyMask = 0;
		resetPointer();
		settings[153] = -1;
	}

	static void sleep(int ms) {

		try {
			Thread.sleep(ms);
		} catch (Throwable t) {
		}
	}

	static void applyPalette(int source, boolean rebuild) {
		int[] b = palette;
		if (source < 0)
			b = defaultPalette;
		// palette holds 22 R,G,B triples. For example {255,128,0} packs to 255<<16 | 128<<8 | 0
		// = 16744448.
		for (int i = 0; i < 22; i++) {
			colors[i] = b[i * 3] << 16 | b[i * 3 + 1] << 8
					| b[i * 3 + 2];
		}
		// With source < 0 the defaults (defaultPalette) overwrite the custom table. Otherwise palette is copied
		// onto itself.
		System.arraycopy(b, 0, palette, 0, b.length);
		if (rebuild) {
			buildSettingsMenu();
		}
	}

	/**
	 * Returns the end index of the next line that fits maxWidth pixels. A newline ends the line earlier,
	 * and the returned index is just past it.
	 */
	static int lineEnd(Font font, String str, int begin, int maxWidth) {
		int ep = fitText(font, str, begin, str.length() - begin, maxWidth);
		int crpos = str.indexOf('\n', begin);
		if (crpos >= 0 && crpos < ep)
			return crpos + 1;

		return ep;
	}

	/**
	 * Returns the index of the first character that does not fit in maxWidth pixels. A character is kept
	 * when the width lands exactly on maxWidth. With widths of 6 and maxWidth 20, the sum reaches 24 after
	 * four characters, so begin + 3 is returned. If the first character alone is wider than maxWidth,
	 * begin is returned.
	 */
	static int fitText(Font font, String str, int begin, int len, int maxWidth) {
		int w = 0, cindex = begin, endpont = begin + len;
		while (w < maxWidth && cindex < endpont) {
			w += font.charWidth(str.charAt(cindex++));
		}

		if (w > maxWidth) {
			--cindex;
		}
		if (cindex < 0)
			cindex = 0;
		if (cindex > endpont) {
			cindex = endpont;
		}

		return cindex;
	}

	static byte[] readBytes(int a, int b, int c, int d, boolean e) {
		return null;
	}

	/**
	 * Reads the tab list written by saveTabs from the same 8192-byte slot. The layout is a
	 * count byte, the selected-tab byte, then per tab a type byte followed by either a URL, an
	 * index byte and a string list (type 1) or an int id.
	 */
	void loadTabs() {
		try {
			byte[] b = readRecord(141708, 8192);
			ByteArrayInputStream bIn = new ByteArrayInputStream(b);
			int count = readU8(bIn);
			int selectedTab = readU8(bIn);
			for (int loop = 0; loop < count; loop++)
			{
				int type = readU8(bIn);
				if (type == 1)
				{
					pushScreen(strings[6], type, 0);
					Object[] entry = entries[entries.length - 1];
					int[] properties = (int[]) entry[1];
					String[] s = (String[]) entry[2];
					String[] history = (String[]) entry[10];
					String url = readString(bIn);

					properties[70] = readU8(bIn);
					int historyCount = readU8(bIn);
					for (int m = 0; m < historyCount; m++) {
						history[m] = readString(bIn);
					}

					s[3] = url;
					entry[0] = url;
					// The saved index picks from the strings just read, so it must be below
					// historyCount.
					s[10] = "MV:" + history[properties[70]];
				} else {
					int pluginId = readInt(bIn);
					if (ReaderMidlet.launchMode >= 2 && settings[79] == pluginId) {
						pushScreen(new StringBuffer().append("C").append(pluginId).toString(), type, 0);
					} else {
						pushScreen(Integer.toString(pluginId), type, 0);
					}
				}
				if (loop == selectedTab) {
					settings[18] = loop;
				}
			}

			bIn.close();
			bIn = null;

		} catch (Throwable ex) {
			entries = new Object[0][];
			entryTypes = new int[0];
		}
	}

	void saveTabs() {
		// Saving is skipped while settings[66] is nonzero.
		if (settings[66] != 0)
		{
			return;
		}

		// Drop tabs from the end until the saved list fits
		for (int top = entries.length; top >= 0; top--)
		{
			try {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream(8192);
				// The count and selection bytes are placeholders, patched below once the written
				// tabs are known. Above 255 the count wraps.
				writeU8(bOut, 0);
				writeU8(bOut, settings[18]);

				int count = 0, selected = 0;
				for (int tab = 0; tab < top; tab++)
				{
					if (entries[tab] == null) {
						continue;
					}
					// The selection is stored as its position among the written tabs.
					if (tab == settings[18]) selected = count;

					if (entryTypes[tab] == 1) {
						Object[] entry = entries[tab];
						int[] properties = (int[]) entry[1];
						String[] s = (String[]) entry[2];
						String[] history = (String[]) entry[10];
						// A type-1 tab is written only when its index is non-negative, and any
						// other tab only when its id is positive.
						if (properties[70] >= 0) {
							writeU8(bOut, entryTypes[tab]);
							writeString(bOut, s[3]);
							writeU8(bOut, properties[70]);
							int historyCount = 0;
							for (int j = 0; j < history.length; j++) {
								if (history[j] != null) {
									historyCount++;
								}
							}
							writeU8(bOut, historyCount);
							// Null entries are skipped, so the list is reloaded compacted.
							for (int j = 0; j < history.length; j++) {
								if (history[j] != null) {
									writeString(bOut, history[j]);
								}
							}
							count++;
						}
					} else {
						int[] properties = (int[]) entries[tab][1];
						if (properties[0] > 0) {
							writeU8(bOut, entryTypes[tab]);
							writeInt(bOut, properties[0]);
							count++;
						}
					}
				}
				byte[] b = bOut.toByteArray();
				bOut.close();
				bOut = null;
				b[0] = (byte) count;
				b[1] = (byte) selected;
				if (b.length > 8192)
				{
					continue;
				}

				writeRecord(141708, b);
				commitRecords();
				break;

			} catch (Throwable e) {
			}
		}
		return;
	}

	int indexOfTab(int i) {
		int l = 0;
		while (l < entries.length) {
			Object[] entry = null;
			if (entryTypes[l] == 1) {
				// A type-1 tab is matched through the object in its slot 20 instead of its own
				// data.
				entry = (Object[]) entries[l][20];
			} else {
				entry = entries[l];
			}
			if (entry == null) {
				l++;
				continue;
			}
			if (((int[]) entry[1])[0] == i) {
				return l;
			}
			l++;
		}
		return -1;
	}

	int findOrInstallPlugin(String url, String ref) {
		try
		{
			String s = resolveUrl(url, ref);

			String queryData = null, dataUrl = null;
			// Text after '?' either names a remote payload (prefix strings[43], URL after the
			// first nine characters) or is itself the payload.
			int queryStart = s.indexOf('?');
			if (queryStart >= 0) {
				String query = s.substring(queryStart + 1);

				s = s.substring(0, queryStart);

				if (query.startsWith(strings[43])) {
					dataUrl = query.substring(9);
					if (dataUrl.startsWith(strings[4])) {
						dataUrl = null;
					}

					if (dataUrl != null) {
						dataUrl = resolveUrl(url, dataUrl);
					}
				} else {
					queryData = query;
					dataUrl = null;
				}
			}

			int pid = -1;
			for (int i = 0; i < plugins.length; i++) {
				if (plugins[i].sourceUrl.equals(s)) {
					pid = plugins[i].id;
					break;
				}
			}

			// An unknown plugin is downloaded and installed, then looked up again by URL.
			if (pid < 0) {
				setMessage(strings[438]);
				byte[] jar = fetchResource(12, s, null, null);
				if (jar != null) {
					int installed = installPlugin(jar, s, 0, 0);
					messages[1] = null;
					if (installed < 0) {
						return -1;
					}
					for (int i = 0; i < plugins.length; i++) {
						if (plugins[i].sourceUrl.equals(s)) {
							pid = plugins[i].id;
							break;
						}
					}
				} else {
					showDialog(strings[437], -1);
				}
			}
			if (pid >= 0) {
				byte[] payload = null;
				String pname = "";
				int pver = 0;
				String purl = "";
				for (int i = 0; i < plugins.length; i++) {
					if (pid == plugins[i].id) {
						pname = plugins[i].name;
						pver = plugins[i].flags;
						purl = plugins[i].sourceUrl;
						break;
					}
				}
				if (queryData != null) {
					// getBytes uses the platform default encoding.
					payload = queryData.getBytes();
				} else if (dataUrl != null) {
					String question = new StringBuffer().append(pname).append(strings[448]).append(dataUrl).append(")").toString();
					// A remote payload is fetched only when the user answers 0 to the
					// confirmation.
					int answer = showDialog(question, 0);
					if (answer != 0) {
						return -1;
					}
					payload = fetchResource(13, dataUrl, purl, null);
				}
				// The payload is handed over through this field; null when the URL had no query.
				pendingData = payload;
				return pid;
			}
			return -1;
		} catch (Throwable t) {
		}
		return -1;
	}

	int installPackages(String base, String url, boolean silent, boolean newpart, int option) {
		try {

			String s = resolveUrl(base, url);
			if (!silent) {
				setMessage(strings[458]);
			}

			// Response layout: a uint16 count, then per package a name string, an int length and
			// that many bytes.
			byte[] response = fetchResource(14, s, null, null);
			if (response != null) {
				InputStream bIn = new ByteArrayInputStream(response);
				int c = readU16(bIn);
				PluginData[] ps = new PluginData[c];
				byte[][] jars = new byte[c][];
				boolean[] install = new boolean[c];
				int pid = -1;
				for (int i = 0; i < c; i++) {
					String sourceUrl = readString(bIn);
					int pkglen = readInt(bIn);
					// The length is checked against the remaining bytes before allocating. One bad
					// package aborts the whole batch before anything is installed.
					if (pkglen < 0 || pkglen > bIn.available()) {
						return -1;
					}
					byte[] jar = new byte[pkglen];
					bIn.read(jar);
					ps[i] = parsePlugin(jar, true);
					if (ps[i] == null) {
						return -1;
					}
					jars[i] = jar;
					ps[i].sourceUrl = sourceUrl;

					boolean installNew = true;
					for (int k = 0; k < plugins.length; k++) {
						if (ps[i].sourceUrl.equals(plugins[k].sourceUrl)) {
							installNew = false;
							// The result is the first already-installed match, or else the first
							// newly installed package.
							if (pid < 0)
								pid = plugins[k].id;
							break;
						}
					}
					install[i] = installNew;
				}
				bIn.close();
				bIn = null;

				int newPackageSzTotal = 0;
				for (int i = 0; i < c; i++) {
					if (install[i]) {
						newPackageSzTotal += ps[i].jarSize + ps[i].dataSize;
					}
				}
				// Plugins that are not excluded share a fixed 204800-byte budget. A batch that
				// does not fit installs nothing.
				int freeSzTotal = 204800;
				for (int i = 0; i < plugins.length; i++) {
					if (!plugins[i].builtIn) {
						freeSzTotal -= plugins[i].jarSize + plugins[i].dataSize;
					}
				}
				if (freeSzTotal < newPackageSzTotal) {
					showDialog(strings[441], -1);
					return -1;
				}

				int installed = 0;
				for (int i = 0; i < ps.length; i++) {
					if (install[i]) {
						installed++;
						String sourceUrl = ps[i].sourceUrl;
						byte[] jar = jars[i];
						registerPlugin(ps[i], sourceUrl, jar, i, option);
						if (pid < 0)
							pid = ps[i].id;
					}
					setMessage(new StringBuffer().append("Install...(").append(i + 1).append("/").append(c).append(")").toString());
				}

				setMessage("WRITE");
				saveEntries();
				setMessage("END");
				// Only a non-new request returns the plugin id. A new request falls through to -1.
				if (!silent) {
					return pid;
				}
			} else if (!silent) {
				showDialog(strings[437], -1);
			}
		} catch (Throwable e) {
		}
		return -1;
	}

	static byte[] wrapRequest(byte[] data, int type) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeInt(bOut, settings[48]);
			writeInt(bOut, 0);
			writeU8(bOut, 1);

			// appendRecord's result in settings[47] is the token that findRecord uses to match the
			// reply. Each call overwrites it, so callers read it right after.
			settings[47] = appendRecord(bOut, data, type);
			byte[] b = bOut.toByteArray();
			bOut.close();
			bOut = null;

			return b;
		} catch (Throwable e) {
		}
		return null;
	}

	byte[] fetchResource(int type, String url, String referrer, byte[] body) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeU16(bOut, 7);
			writeInt(bOut, settings[48]);
			writeU16(bOut, 0);
			writeU8(bOut, type);
			writeString(bOut, url);
			// Only request 13 carries a referrer (empty when null) and an optional length-prefixed
			// extra block.
			if (type == 13) {
				if (referrer != null) {
					writeString(bOut, referrer);
				} else {
					writeString(bOut, "");
				}
				if (body != null) {
					writeInt(bOut, body.length);
					bOut.write(body);
				}
			}

			writeU16(bOut, 755);
			// This is the same settings[60] that selects localized plugin names.
			writeU8(bOut, settings[60]);
			byte[] request = bOut.toByteArray();
			bOut.close();
			bOut = null;

			byte[] packet = wrapRequest(request, 0);
			int token = settings[47];

			return findRecord(fetchData(strings[3], packet), token);
		} catch (Throwable th) {
		}
		return null;
	}

	void downloadResource(String url, byte[] body, Object[] entry) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeU16(bOut, 7);
			writeInt(bOut, settings[48]);
			writeU16(bOut, 0);
			writeU8(bOut, 13);
			writeString(bOut, url);
			writeString(bOut, "");
			if (body != null) {
				writeInt(bOut, body.length);
				bOut.write(body);
			}

			byte[] request = bOut.toByteArray();
			bOut.close();
			bOut = null;

			byte[] packet = wrapRequest(request, 0);
			// The token is kept in settings[134] because the download completes later and settings[47]
			// may be overwritten by then.
			settings[134] = settings[47];
			startDownload(strings[3], packet, entry, 0);
		} catch (Throwable th) {
		}
	}

	void loadPlugins() {
		try {
			byte[] r = readRecord(149900, 15360);
			ByteArrayInputStream bIn = new ByteArrayInputStream(r);
			r = null;

			settings[129] = readInt(bIn);
			if (settings[129] == 0) {
				// A stored zero is replaced by 1.
				settings[129] = 1;
			}

			int count = readU8(bIn);
			plugins = new PluginData[count];
			int offset = 0;

			for (int i = 0; i < count; i++) {
				PluginData plugin = new PluginData();
				deserializePlugin(plugin, bIn);
				// Plugin data lies back to back from 165260, each taking size + dataSize bytes.
				// Only the first size bytes are loaded here.
				byte[] jar = readRecord(165260 + offset, plugin.jarSize);
				if (jar != null) {
					loadPluginIcon(jar, plugin);
				}
				offset += plugin.jarSize + plugin.dataSize;

				plugins[i] = plugin;
			}
			bIn.close();
			bIn = null;

		} catch (Throwable e) {
			// A load that failed partway keeps the plugins read before the failure.
			int n = 0;
			while (n < plugins.length && plugins[n] != null) n++;
			PluginData[] read = plugins;
			plugins = new PluginData[n];
			System.arraycopy(read, 0, plugins, 0, n);
		}
		// Runs even after a failed load, so the order list is rebuilt against whatever plugins
		// holds.
		loadOrderList();
	}

	static void saveEntries() {
	}

	void deserializePlugin(PluginData plugin, InputStream bIn) throws Throwable {
		// A tag with no case here reads no value, so its bytes would be taken as the next tag.
		// Writers must use only these tags.
		int fieldCount = readU8(bIn);
		for (int i = 0; i < fieldCount; i++) {
			int field = readU8(bIn);
			if (field == 0) {
				plugin.id = readInt(bIn);
			} else if (field == 1) {
				plugin.jarSize = readInt(bIn);
			} else if (field == 2) {
				plugin.name = readString(bIn);
			} else if (field == 3) {
				plugin.path = readString(bIn);
			} else if (field == 4) {
				plugin.version = readString(bIn);
			} else if (field == 5) {
				plugin.dataSize = readInt(bIn);
			} else if (field == 6) {
				plugin.flags = readU8(bIn);
			} else if (field == 7) {
				plugin.requiredVersion = readString(bIn);
			} else if (field == 8) {
				plugin.description = readString(bIn);
			} else if (field == 9) {
				plugin.sourceUrl = readString(bIn);
			} else if (field == 10) {
				plugin.summary = readString(bIn);
			} else if (field == 11) {
				plugin.caption = readString(bIn);
			} else if (field == 13) {
				plugin.name0 = readString(bIn);
			} else if (field == 14) {
				plugin.summary0 = readString(bIn);
			} else if (field == 15) {
				plugin.caption0 = readString(bIn);
			} else if (field == 16) {
				plugin.name1 = readString(bIn);
			} else if (field == 17) {
				plugin.summary1 = readString(bIn);
			} else if (field == 18) {
				plugin.caption1 = readString(bIn);
			}
		}
	}

	static void loadOrderList() {
		byte[] b = readRecord(370060, 1024);
		int pos = 0;
		// Layout: a big-endian uint16 count, then 4-byte ids. 1024 bytes hold at most (1024 - 2) /
		// 4 = 255 ids.
		int l = ((b[pos++] & 0xff) << 8) | (b[pos++] & 0xff);
		pluginOrder = new int[l];
		for (int i = 0; i < pluginOrder.length; i++) {
			l = ((b[pos++] & 0xff) << 24) | ((b[pos++] & 0xff) << 16) | ((b[pos++] & 0xff) << 8) | (b[pos++] & 0xff);
			pluginOrder[i] = l;
		}
		syncOrderList();
	}

	static void saveOrderList() {
		syncOrderList();
		try {
			int pos = 0;
			byte[] b = new byte[1024];
			b[pos++] = (byte) (pluginOrder.length >> 8);
			b[pos++] = (byte) pluginOrder.length;
			for (int i = 0; i < pluginOrder.length; i++) {
				b[pos++] = (byte) (pluginOrder[i] >> 24);
				b[pos++] = (byte) (pluginOrder[i] >> 16);
				b[pos++] = (byte) (pluginOrder[i] >> 8);
				b[pos++] = (byte) pluginOrder[i];
			}
			writeRecord(370060, b);
		} catch (Throwable ex) {
		}
	}

	// Plugin name in the current language, falling back to the default name
	static String localizedName(PluginData data) {
		String name = data.name;
		String caption = data.caption;
		String local = "";
		String localCaption = "";
		if (settings[60] == 0) {
			local = data.name0;
			localCaption = data.caption0;
		} else if (settings[60] == 1) {
			local = data.name1;
			localCaption = data.caption1;
		}
		// For language 0 or 1 the localized field must not be null. Any other settings[60] keeps the
		// default.
		if (local.length() > 0) {
			name = local;
			caption = localCaption;
		}
		return name;
	}

	static String localizedCaption(PluginData data) {
		String caption = data.caption;
		String local = "";
		if (settings[60] == 0) {
			local = data.caption0;
		} else if (settings[60] == 1) {
			local = data.caption1;
		}
		if (local.length() > 0) {
			caption = local;
		}
		return caption;
	}

	static String localizedSummary(PluginData data) {
		String summary = data.summary;
		String local = "";
		if (settings[60] == 0) {
			local = data.summary0;
		} else if (settings[60] == 1) {
			local = data.summary1;
		}
		if (local.length() > 0) {
			summary = local;
		}
		return summary;
	}

	// Inserts a plugin id before position pos, or appends it when pos is past the end
	static void insertOrder(int id, int pos) {
		// Ids must be non-negative, because -1 marks the id as already placed. For example, {5,7}
		// with 9 at position 1 becomes {5,9,7}.
		int k = 0;
		int[] old = pluginOrder;
		pluginOrder = new int[old.length + 1];
		for (int i = 0; i < old.length; i++) {
			if (i == pos) {
				pluginOrder[k++] = id;
				id = -1;
			}
			pluginOrder[k++] = old[i];
		}
		if (id >= 0) {
			pluginOrder[k++] = id;
		}
	}

	/**
	 * index must be within the current order list.
	 */
	static void removeOrder(int index) {
		int[] old = pluginOrder;
		pluginOrder = new int[old.length - 1];
		System.arraycopy(old, 0, pluginOrder, 0, index);
		System.arraycopy(old, index + 1, pluginOrder, index, pluginOrder.length - index);
	}

	// Keeps the order list in step with the installed plugins
	static void syncOrderList() {
		for (int i = 0; i < pluginOrder.length; i++) {
			boolean found = false;
			for (int k = 0; k < plugins.length; k++) {
				if (plugins[k].id == pluginOrder[i]) {
					found = true;
					break;
				}
			}
			if (!found) {
				removeOrder(i);
				// Steps back so the element shifted into slot i is checked too.
				i--;
			}
		}
		// Plugins missing from the order are appended in array order. Duplicate ids already in the
		// order are kept.
		for (int i = 0; i < plugins.length; i++) {
			boolean found = false;
			for (int k = 0; k < pluginOrder.length; k++) {
				if (plugins[i].id == pluginOrder[k]) {
					found = true;
					break;
				}
			}
			if (!found) {
				insertOrder(plugins[i].id, pluginOrder.length);
			}
		}
	}

	static boolean savePlugins(boolean refresh) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeInt(bOut, settings[129]);
			// Built-in plugins are not written, so they are not counted.
			int stored = 0;
			for (int i = 0; i < plugins.length; i++) if (!plugins[i].builtIn) stored++;
			writeU8(bOut, stored);

			for (int i = 0; i < plugins.length; i++) {
				PluginData plugin = plugins[i];
				if (plugin.builtIn) {
					continue;
				}

				byte[] record = serializePlugin(plugin);
				bOut.write(record);
			}

			byte[] b = bOut.toByteArray();
			bOut.close();
			bOut = null;

			// The limit matches the 15360 bytes that loadPlugins reads back.
			if (b.length >= 15360) {
				return false;
			}

			if (!writeRecord(149900, b)) return false;
			commitRecords();
			// The order list is saved after the entries and the menus are rebuilt last, so they
			// see the stored set.
			saveOrderList();
			saveEntries();
			buildPluginMenu();
			buildSettingsMenu();
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}


	public void keyReleased(int k) {
		int keyCode = mapKey(k);
		Object[] entry = null;
		if (settings[18] < entries.length) {
			if (entryTypes[settings[18]] == 1) {
				entry = (Object[]) entries[settings[18]][20];
			} else {
				entry = entries[settings[18]];
			}
		}
		// Remapping applies only while a cached program is selected and settings[20] is positive.
		// Otherwise the converted key code itself is the bit index. The keys configured in
		// settings[109..112] are checked before the digits, so they win on a clash.
		if (entry != null && settings[20] > 0) {
			if (keyCode == settings[112])
				keyCode = 16;
			else if (keyCode == settings[109])
				keyCode = 17;
			else if (keyCode == settings[111])
				keyCode = 18;
			else if (keyCode == settings[110])
				keyCode = 19;
			else {
				switch (keyCode) {
				case Canvas.KEY_NUM0:
					keyCode = 0;
					break;
				case Canvas.KEY_NUM1:
					keyCode = 1;
					break;
				case Canvas.KEY_NUM2:
					keyCode = 2;
					break;
				case Canvas.KEY_NUM3:
					keyCode = 3;
					break;
				case Canvas.KEY_NUM4:
					keyCode = 4;
					break;
				case Canvas.KEY_NUM5:
					keyCode = 5;
					break;
				case Canvas.KEY_NUM6:
					keyCode = 6;
					break;
				case Canvas.KEY_NUM7:
					keyCode = 7;
					break;
				case Canvas.KEY_NUM8:
					keyCode = 8;
					break;
				case Canvas.KEY_NUM9:
					keyCode = 9;
					break;
				case Canvas.KEY_STAR:
					keyCode = 10;
					break;
				case Canvas.KEY_POUND:
					keyCode = 11;
					break;
				case Canvas.FIRE:
					keyCode = 20;
					break;
				case 0:
					keyCode = 24;
					break;
				default:
					keyCode = -1;
				}
			}
		}
		settings[12] = -1;
		if (keyCode >= 0) {
			// Clears the released key's bit in the held-key mask. Unmapped keys become -1 and
			// leave the mask unchanged.
			keyMask &= ~(1 << keyCode);
		}
	}

	public int getKeyMask() {
		return keyMask;
	}

	// shows a text box with the given initial text and waits until it is closed;
	// returns the entered text, or null when cancelled
	String promptText(String msg, int i) {
		try {
			if (msg == null) msg = "";
			settings[113] = 1;
			TextBox tb = new TextBox("Input text", msg, 5120, i);
			tb.addCommand(new Command("OK", Command.OK, 1));
			tb.addCommand(new Command("Cancel", Command.CANCEL, 2));
			tb.setCommandListener(this);
			display.setCurrent(tb);
			// Waits until commandAction sets settings[113] to 2 (OK) or 3 (Cancel), so this must not
			// run on the thread that delivers commands. timers[3] is kept current meanwhile.
			while (settings[113] == 1) {
				sleep(100);
				timers[3] = System.currentTimeMillis();
			}
			resetGameKeys();
			timers[3] = System.currentTimeMillis();
			if (settings[113] == 3) {  // Cancel
				settings[113] = 0;
				display.setCurrent(this);
				sleep(200);
				return null;
			}
			display.setCurrent(this);
			sleep(200);
			resetGameKeys();
			// get text
			settings[113] = 0;
			return tb.getString();
		} catch (Throwable t) {
			// retry without input constraints
			if (i!=0) return promptText(msg, 0);
			return null;
		}
	}

	static byte[] readResource(String name) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream in = resourceClass.getResourceAsStream("/"+name);
			byte buffer[] = new byte[1024];
			int i;
			while ((i = in.read(buffer)) > 0) bOut.write(buffer, 0, i);
			buffer = bOut.toByteArray();
			in.close();
			in = null;
			bOut.close();
			bOut = null;
			System.gc();
			return buffer;
		} catch (Throwable t) {
			System.gc();
			return null;
		}
	}
	// translate a byte address into the id of the record that holds it
	static int recordIdAt(int i) {
		for (int j = rmsOffsets.length-1; j >= 0; j--) {
			// Record ids start at 1. For example, address 100000 lies in the slot starting at
			// 82920, which is record 4, at offset 17080 (see recordOffset). Addresses of 500000
			// and above give 11, and negative ones give -1.
			if (i >= rmsOffsets[j]) return j+1;
		}
		return -1;
	}

	// translate a byte address into the offset within its record
	static int recordOffset(int i) {
		for (int j = rmsOffsets.length-1; j >= 0; j--) {
			if (i >= rmsOffsets[j]) return i-rmsOffsets[j];
		}
		return -1;
	}

	// create missing records and trim records that are longer than their slot
	static void createRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("r", true);
			for (int i = 0; i < rmsOffsets.length-1; i++) {
				int len = rmsOffsets[i+1]-rmsOffsets[i];
				byte[] prev = null;
				try {
					prev = rs.getRecord(i+1);
				} catch (Throwable t) {}
				// Records shorter than their slot are left as they are.
				if (prev == null) {
					prev = new byte[len];
					rs.addRecord(prev, 0, prev.length);
				} else {
					if (prev.length > len) {
						byte[] now = new byte[len];
						System.arraycopy(prev, 0, now, 0, len);
						rs.setRecord(i+1, now, 0, now.length);
					}
				}
			}
			rs.closeRecordStore();
		} catch (Throwable t) {}
	}

	static byte[] readRecord(int off, int len) {
		byte out[] = new byte[len];
		int id = recordIdAt(off);  // id of the record to read
		int pos = recordOffset(off);
		try {
			lastRecordId = id;
			RecordStore rs = RecordStore.openRecordStore("r", true);
			// read record
			try {
				byte prev[] = rs.getRecord(id);
				lastRecordData = prev;
				// The copy is bounds-checked before anything is copied, so a range that runs past
				// the record end leaves out all zeros. On any failure the caller still gets a
				// zero-filled array of len bytes.
				System.arraycopy(prev, pos, out, 0, len);
			} catch (Throwable t) {}
			rs.closeRecordStore();
		} catch (Throwable t) {}
		return out;
	}

	static boolean writeRecord(int off, byte[] data) {
		try {
			int id = recordIdAt(off);  // id of the record to write
			int pos = recordOffset(off);
			// check for free memory; if the probe fails, drop images to free some for RecordStore access
			try {
				System.gc();
				// The probe allocates twice the span of record f, rmsOffsets[f-1] to rmsOffsets[f]. If
				// that fails, the images are dropped before the store is opened.
				int probeSize = 2*(rmsOffsets[id]-rmsOffsets[id-1]);
				byte[] probe= new byte[probeSize];
				probe = null;
				System.gc();
			} catch (Throwable t) {
				background = null;
				backBuffer = Image.createImage(1,1);
				System.gc();
			}
			RecordStore rs = RecordStore.openRecordStore("r", true);
			// update record
			try {
				byte prev[] = rs.getRecord(id);
				System.arraycopy(data, 0, prev, pos, data.length);
				rs.setRecord(id, prev, 0, prev.length);
			} catch (Throwable t) {
				rs.closeRecordStore();
				return false;
			}
			rs.closeRecordStore();
			System.gc();
		} catch (Throwable t) {
			System.gc();
			return false;
		}
		return true;
	}

	static void commitRecords() {
	}

	void setSoftLabels(String left, String right) {
		// Nothing is changed when both labels are unchanged. A null left always takes the update
		// path.
		if (sysCmds[0]!= null && sysCmds[1] != null &&
				sysCmds[0].getLabel().equals(left) && sysCmds[1].getLabel().equals(right)) return;
		if (sysCmds[1] != null) {
			removeCommand(sysCmds[1]);
			sysCmds[1] = null;
		}
		if (sysCmds[0] != null) {
			removeCommand(sysCmds[0]);
			sysCmds[0] = null;
		}
		softKeyLabels[0] = left;
		softKeyLabels[1] = right;
		if (left != null && left.length() == 0) {
			sysCmds[0] = null;
		}
		if (right != null && right.length() == 0) {
			sysCmds[1] = null;
		}
	}

	public void pointerPressed(int x, int y) {
		downID = -1;
		// presses below the screen area hit the soft keys
		if (softKeyBar && y >= settings[SETTING_SCREENHEIGHT]) {
			if (x < settings[SETTING_CHARWIDTH]*5) {
				downID = ID_CUSTOM_SOFTKEY0;
			} else if (x >= settings[SETTING_SCREENWIDTH]-settings[SETTING_CHARWIDTH]*5) {
				downID = ID_CUSTOM_SOFTKEY1;
			}
			repaint();
			return;
		}

		downX = x;
		downY = y;
		curX = x;
		curY = y;
		pointerDown = true;
		downTime = System.currentTimeMillis();
		pointerUsed = true;
	}
	public void pointerDragged(int x, int y) {
		curX = x;
		curY = y;
	}
	public void pointerReleased(int x, int y) {
		if (downID == ID_CUSTOM_SOFTKEY0 || downID == ID_CUSTOM_SOFTKEY1) {
			final int id = downID;
			timers[3] = System.currentTimeMillis();
			Object[] entry = null;
			if (settings[18] < entries.length) {
				if (entryTypes[settings[18]] == 1) {
					entry = (Object[]) entries[settings[18]][20];
				} else {
					entry = entries[settings[18]];
				}
			}

			downID = 0;
			repaint();
			// With a running program, the left key asks its JavaVM to switch and the right key
			// posts 22. Otherwise the soft key id is left in settings[13].
			if (entry != null && settings[20] > 0) {
				if (id == ID_CUSTOM_SOFTKEY0) {
					JavaVM vm = (JavaVM) entry[3];
					settings[130] = 1;
					vm.yieldRequested = true;
				} else {
					settings[12] = 22;
					settings[13] = 22;
					settings[14] = -1;
				}
				// The soft key press never set the pointer fields, so returning here leaves them
				// untouched.
				return;
			}

			if (id == ID_CUSTOM_SOFTKEY0)
				settings[13] = ID_CUSTOM_SOFTKEY0;
			else
				settings[13] = ID_CUSTOM_SOFTKEY1;
		}

		curX = -1;
		curY = -1;
		pointerDown = false;
	}

	void resetPointer() {
		downX = -1;
		downY = -1;
		curX = -1;
		curY = -1;
		pointerDown = false;
		downTime = 0L;
	}

	void clearHitAreas() {
		for (int j = 0; j < hitAreas.length; j++) {
			// Only the id is reset; a negative id disables the slot.
			hitAreas[j][0] = -1;
		}
		lastHitSlot = -1;
	}

	// registers a touch area with the given id in the given slot
	void addHitArea(int slot, int x, int y, int dx, int dy, int id) {
		// slot must be 0 to 99.
		hitAreas[slot][0] = id;
		hitAreas[slot][1] = x;
		hitAreas[slot][2] = y;
		hitAreas[slot][3] = dx;
		hitAreas[slot][4] = dy;
		if (slot > lastHitSlot) lastHitSlot = slot;
	}

	// returns the area under the pointer while it is down; after release,
	// 200 + id of the area it was last over, or 199 if none
	int pollHit() {
		int hit = -1;
		for (int i = 0; i <= lastHitSlot; i++) {
			if (hitAreas[i][0] < 0) continue;
			int x2= hitAreas[i][1];
			int y2= hitAreas[i][2];
			int dx= hitAreas[i][3];
			int dy= hitAreas[i][4];
			if (curX >= x2 &&
					curY >= y2 &&
					curX < x2+dx &&
					curY < y2+dy) {
				// Later slots overwrite earlier matches, so on overlap the highest slot wins.
				// Areas are half-open: x=10, dx=20 covers x 10 to 29.
				hit = hitAreas[i][0];
			}
		}
		if (pointerDown) {
			mouseDownID = hit;
			mouseState = 1;
			return hit;
		}

		// The release is reported only once; the next call returns -1.
		if (mouseState == 1) {
			mouseState = 0;

			resetPointer();
			if (mouseDownID >= 0) {
					return HIT_RELEASED + mouseDownID;
			} else {
				return HIT_RELEASED_NONE;
			}
		} else {
			mouseState = 0;
		}
		return -1;
	}
		
	public void commandAction(Command c, Displayable d) {
		int prio = c.getPriority();
		if (d == this) {
			timers[3] = System.currentTimeMillis();
			Object[] entry = null;
			if (settings[18] < entries.length) {
				if (entryTypes[settings[18]] == 1) {
					entry = (Object[]) entries[settings[18]][20];
				} else {
					entry = entries[settings[18]];
				}
			}
			if (entry != null && settings[20] > 0) {
				// Priority 0 counts as the left soft key and any other priority as the right,
				// matching pointerReleased.
				if (prio == 0) {
					JavaVM vm = (JavaVM) entry[3];
					settings[130] = 1;
					vm.yieldRequested = true;
				} else {
					settings[12] = 22;
					settings[13] = 22;
					settings[14] = -1;
				}
			} else if (prio == 0) {
				settings[12] = ID_CUSTOM_SOFTKEY0;
				settings[13] = ID_CUSTOM_SOFTKEY0;
				settings[14] = -1;
			} else {
				settings[12] = ID_CUSTOM_SOFTKEY1;
				settings[13] = ID_CUSTOM_SOFTKEY1;
				settings[14] = -1;
			}
		} else {
			// text box: Cancel has priority 2
			if (prio == 2) {
				settings[113] = 3;
			} else {
				settings[113] = 2;
			}
		}
	}

	//-------- Application interface to UI layer

	static void translateTo(Graphics graphics, int x, int y) {
		// translate() is relative, so subtract the current origin. For example, moving from (5,3)
		// to (10,10) translates by (5,7).
		graphics.translate(x-graphics.getTranslateX(), y-graphics.getTranslateY());
	}

	static void drawImageClipped(Image img, int x, int y, int clx, int cly, int clw, int clh) {
		graphics.setClip(x, y, clw, clh);
		graphics.drawImage(img, x-clx, y-cly, Graphics.TOP | Graphics.LEFT);
		// Restores a full-screen clip in untranslated coordinates.
		graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), settings[SETTING_SCREENWIDTH], settings[SETTING_SCREENHEIGHT]);
	}


    void drawBackArrow(int left, int top, int width, int height, Object[] page)
    {
        int[] ints = (int[])page[1];
        
        drawSunkenBox(left, top, width, height);

        int y = top+height/2-6;
        graphics.setColor(colors[7]);
		
        // The arrow is greyed out when ints[70] is zero or below.
        if (ints[70] <= 0) {
            graphics.setColor(colors[13]);
        }
		
		int x = left + (width-settings[SETTING_CHARWIDTH]*2)/2 + 2;
        int right = x + settings[SETTING_CHARWIDTH] - 3;
        
		// Five columns 1, 3, 5, 7 and 9 pixels tall, centred on y, form the head, with its
		// one-pixel tip at x = right.
		for (int i=0;i<5;i++) {
            graphics.drawLine(right+i, y-i, right+i, y+i);
        }
		
		// draw the label under the arrow head
		drawText(
			graphics, strings[257], x+1, y+20 + settings[SETTING_YFONTOFFSET]
		);
    }
    
    void drawNextArrow(int left, int top, int width, int height, Object[] page)
    {
        int[] ints = (int[])page[1];
        String[] fileTree = (String[])page[10];
                
        drawSunkenBox(left, top, width, height);
        
        int y = top+height/2-6; 
        graphics.setColor(colors[7]);
		
        // The || short-circuits, so when ints[70] is 9 fileTree[10] is never read. The arrow greys
        // out at index 9 or when the next fileTree entry is null.
        if (ints[70] == 9 || fileTree[ints[70]+1] == null) {
            graphics.setColor(colors[13]);
        }
        
        int x = left+(width-settings[SETTING_CHARWIDTH]*2)/2;
        int right = x + settings[SETTING_CHARWIDTH]+3;
        
        for (int i=0;i<5;i++) {
            graphics.drawLine(right-i, y-i, right-i, y+i);
        }
        
		// draw the label under the arrow head
		drawText(
			graphics, strings[258], x+1, y+20+settings[SETTING_YFONTOFFSET]
		);
    }
	
    // true when at least two channels are above two thirds of their range
    boolean isLightColor(int color)
    {
        final int red = 0xff0000;
        final int green = 0x00ff00;
        final int blue = 0x0000ff;
        final int mask = -1;
        
        int r = (red&color);
        int g = (green&color);
        int b = (blue&color);

        r = r & mask;
        g = g & mask;
        b = b & mask;

        int count = 0;

        // Channels are compared unshifted. 0xff0000*3 still fits in an int, so r*3/2 cannot
        // overflow.
        if (r*3/2>(red&mask)) {
            ++count;
        }
        if (g*3/2>(green&mask)) {
            ++count;
        }
        if (b*3/2>(blue&mask)) {
            ++count;
        }

        return count >= 2;
    }
	
    /**
     * This works in two passes. The first finds what lies under the cursor, and the second draws
     * the visible items. The hot index and surface colour from the first pass drive the text
     * highlight in the second.
     */
    void paintItems(Graphics g, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
        Font font = (Font)loadInfo[4];
        int[][] items = (int[][])loadInfo[5];
        String[] texts = (String[])loadInfo[6];
        Image[] images = (Image[])loadInfo[7];
		
		g.setFont(font);
		ints[16] = -1;

        // find the element under the cursor
        int surfaceColor = 0xffffff;

        // find the image under the cursor
        settings[21] = -1;
        
        for (int i=0;i<items.length;++i) {
            
            // find which element is under the cursor
            int[] item = items[i];
            int type = item[5];
            int x = item[1];
            int y = item[2];
            int w = item[3];
            int h = item[4];
            
			// The hit test is half-open, so a cursor at x+w or y+h falls outside. Cursor ints[45],
			// ints[46] is compared with item coordinates before any translation. A later match
			// overwrites an earlier one, so the last item in the list wins.
			if (x<=ints[45] && x+w>ints[45] && y<=ints[46] && y+h>ints[46]) {
                
				// the surface is under the cursor
                if (type == 13 &&  // TYPE_SURFACE
					type != -1 && item[ints[6]] == 0
					) {
                    surfaceColor = item[7];
                }
				
				// remember the hot element
				if (item[6] > 0) {
					// Only items with item[6] > 0 can become hot, and ints[16] stays -1 when none
					// is under the cursor.
					ints[16] = i;
				}

                if ((type == 1 || type == 4) && images != null) {
                    int imgId = item[8];
                    if (type == 4) {
                        imgId = item[10];
                    }
					
					// under mouse
                    if (imgId > 0 && images[imgId-1] != null) {
                        settings[21] = i;
                        // The timer starts on the first hover and is not reset here when the
                        // cursor moves to another image.
                        if (timers[4] == 0) {
                            timers[4] = System.currentTimeMillis();
                        }
                    }
                }
            }
        } // end of for loop
                
		//
		// draw the elements
		//

		// offset the window
		translateTo(g, -ints[47], -ints[48]);
	
        for (int i = 0; i < items.length; ++i) {

            // get the properties of the type            
            int[] item = items[i];
            int type = item[5];
            
            if (type == 10 || type == 14 || type == 16) {
                continue; // not drawn here
            }

            int x = item[1];
            int y = item[2];
            int w = item[3];
            int h = item[4];
			
			// check if they are visible
			if (x < settings[SETTING_SCREENWIDTH] + ints[47] && y < settings[SETTING_SCREENHEIGHT] + ints[48] &&
				x + w > ints[47] && y + h > ints[48]) {
  
				switch (type) {
					
					case 0: // text
                    {
						boolean hot = (i == ints[16]);

                        if (!hot) {
							// A text run not itself under the cursor still counts as hot when the
							// hot item is also text with the same item[6] and every item strictly
							// between them is text with that item[6]. For example, hot index 5 and
							// i = 2 checks items 3 and 4, so a run split across several items
							// highlights as one.
							if (ints[16] >= 0 && items[ints[16]][5] == 0 && item[6] == items[ints[16]][6]) {

								int begin = i+1;
								int end = ints[16];

								if (ints[16] < i) {
									begin = ints[16]+1;
									end = i;
								}

								hot = true;
								for (int j = begin; j < end; ++j) {
									if (items[j][5] != 0) {
										hot = false;
										break;
									}

									if (items[j][6] != items[ints[16]][6]) {
										hot = false;
										break;
									}
								}
							}							
						}
						
						// The highlight applies only when item[6] is below ints[28].
						if (hot && item[6] < ints[28]) {
							
							// highlighted
							g.setColor(item[8]);
                            if (h >1 && w > 1) {
								g.fillRect(x, y, w+1, h);
                            } 

							// On a white surface, a fill colour with two bright channels gets
							// black text. Otherwise the text takes the surface colour.
							if (surfaceColor == 0xffffff && isLightColor(item[8])) {
								g.setColor(0);
							} else {
								g.setColor(surfaceColor);
							}
						} else {
							g.setColor(item[8]);
						}
						
						drawText(
                            g, texts[item[7]], x + 1, y + ints[30] + ints[31]
                        );
						
						// extra items
						if (item.length > 10) {
                            
                            // Style flags live in item[10], which only items longer than ten
                            // entries carry.
                            if ((item[10] & 1) > 0){ // bold: draw the text again one pixel to the right
								if (settings[55]==0 ) {
									if (settings[99]>0) {
										// drawSanitizedText adds its own one-pixel shift, so both
										// branches end up drawing at x + 2.
										drawSanitizedText(g, texts[item[7]], x + 1, y + ints[30] + ints[31]);
									} else {
										drawText(g, texts[item[7]], x + 1 +1, y + ints[30] + ints[31]);
									}
								}
							}
							
							if ((item[10] & 2) > 0) { // middle line
                                g.drawLine(x, y+ints[30]/2 + 1, x + w, y + ints[30]/2 + 1);
							}
							
							if ((item[10] & 4) > 0) { // bottom line
								if (!hot) {
                                    // The underline is left off while hot, where the highlight
                                    // fill already marks the run.
                                    g.drawLine(x, y+ints[30] + 1, x + w, y + ints[30] + 1);
								}
							}
						}
                    }
                    break;
                    
					case 1: // images
					case 4:
					{
                        try {
                            
                            // get the id of the image
                            int backId = item[8];
                            int borderId = item[9];
                            
                            if (type == 4) {
                                backId = item[10];
                                borderId = item[11];
                            }
                            
                            // draw the tiles
                            drawTiles(g, backId, borderId, x, y, w, h, loadInfo);
                            
                        } catch(Throwable t) {                            
                            // This is the fallback when tiles cannot be drawn: a frame with one
                            // diagonal, plus the alternative text when item[7] > 0 and the box is
                            // over 20 px tall.
                            if (w > 2 && h > 2) {
                                g.setColor(0);
                                g.drawRect(x, y, w-1, h-1);
                                g.drawLine(x, y, x+w-1, y+h-1);
                            }

                            // alternative text
                            if (item[7] > 0) {
                                String altText = texts[item[7]];

                                if (h > 20) {

                                    // detect the maximum string size
                                    int end = fitText(font, altText, 0, altText.length(), w-6);

                                    // Nothing is drawn when not even one character fits in w - 6.
                                    if (end > 0) {
                                        String fitted = altText.substring(0, end);

                                        // get the coordinates
                                        int px = x+(w-font.stringWidth(fitted)-6)/2;
                                        // This centres a box 6 px wider and 4 px taller than the
                                        // text. For example, w = 100 and text width 40 give px = x
                                        // + 27.
                                        int py = y+(h-ints[30]-6)/2;

										// yellow box
                                        g.setColor(0xffffdc);
                                        g.fillRect(px, py, font.stringWidth(fitted)+6, ints[30]+4);
                                        g.setColor(0);
										// box
                                        g.drawRect(px, py, font.stringWidth(fitted)+6, ints[30]+4);
                                        
										// text in the box
                                        drawText(
											g, fitted, px+3 +1, py+ints[30]+2 + ints[31]
										);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    
                    case 2: // TYPE_HORIZONTAL_LINE
						// Lines two or more pixels tall get a sunken bevel, with darker top and
						// left edges and lighter bottom and right.
						if (h >= 2) {
							g.setColor(0xffffff);
                            g.fillRect(x, y, w, h);
							g.setColor(0x8c8c8c);
                            g.drawLine(x, y, x + w, y);
                            g.drawLine(x, y, x, y + h);
							g.setColor(0xc8c8c8);
                            g.drawLine(x, y + h, x + w, y + h);
                            g.drawLine(x + w, y, x + w, y + h);
						} else {
							g.setColor(0xc8c8c8);
                            g.drawLine(x, y, x + w, y);
						}
                        break;
                        
					case 3: // TYPE_SUBMIT
						drawRaisedBox(x+1, y+1, w-2, h-2);
						g.setColor(0);
						drawText(g, texts[item[8]], x + 3 + 1, y + 3 + ints[30] + ints[31]);
						break;
						
                    case 5: // TYPE_OVAL
                    {
                        // The circle is 70% of ints[30]. For example, 14 gives 9 px, with a 6 px
                        // inner ring inset by 1.
                        int size = (ints[30]*7/10);
                        // The circle is right-aligned, ints[29] from the item's right edge.
                        int px = x+(w-ints[29]);
                        int py = y+(h-size)/2;
                        g.setColor(0xffffff);
                        g.fillArc(px, py, size, size, 0, 360);
                        g.setColor(0);
                        g.drawArc(px, py, size, size, 0, 360);

                        if (item[10] > 0) {
                            int inner = size*2/3;
                            g.drawArc(
                                px+(size-inner)/2, py+(size-inner)/2, inner, inner, 
								0, 360
							);
						}
                    }
                    break;
                                        
					case 6: // TYPE_CHECK
                    {
						int px = x + (w-ints[30]);
						int py = y;

						// fill it with white
                        g.setColor(0xffffff);
                        g.fillRect(px, py, ints[30], ints[30]);
                        g.setColor(0);
                        g.drawRect(px, py, ints[30]-1, ints[30]-1);

                        if (item[10] == 1) {
                            // This centres the check image in the box; ints[30] = 16 gives offset
                            // 4.
                            int offset = 2+(ints[30]-12)/2;
                            g.drawImage(
								BrowserCanvas.images[1], px+offset, py+offset+1, Graphics.TOP | Graphics.LEFT
							);
                        }
                    }
                    break;
					
					case 7: // TYPE_INPUT
                        drawTextField(g, x, y, w, h, texts[item[9]], false, item[10], loadInfo);
						break;
						
					case 8: // TYPE_SELECT
                        drawOptionList(g, x, y, w, h,  item, false, loadInfo);
						break;
						
					case 9: // TYPE_IMAGE

                        // get the id of the image
                        int imageId = items[i][8];

                        // draw the image
                        if (imageId > 0) {
                            // Load failures are ignored, and the frame below is still drawn.
                            try {
                                drawImageClipped(
									(Image)((Object[])loadInfo[21])[imageId], 
									x, y, 0, 0, w, h
								);
                            } catch (Throwable t) {}
                        } else {
                            // An imageId of 0 means no image, so a white placeholder is drawn.
                            g.setColor(0xffffff);
                            g.fillRect(x, y, w-1, h-1);
                        }

                        g.setColor(0);
                        g.drawRect(x, y, w-1, h-1);
                        break;
                    
                    case 13: // TYPE_SURFACE
                    {
                        // fill the background
                    	if (item[ints[6]] == 0) {

                            g.setColor(item[7]);
                            
							int px = x;
							int py = y;
							int pw = w;
							int ph = h;

							// hide the part outside the screen
							if (px < ints[47]) {
								// For example, x = 10, w = 100 and ints[47] = 30 give px = 30 and
								// pw = 80, so the fill starts at the window edge.
								pw -= (ints[47] - px);
								px = ints[47];
							}
							if (py < ints[48]) {
								ph -= (ints[48] - py);
								py = ints[48];
							}

							// hide the right and bottom parts
							if (pw >= settings[SETTING_SCREENWIDTH]) {
								// The fill size is capped at the screen size held in settings[0]
								// and settings[1].
								pw = settings[SETTING_SCREENWIDTH];
							}
							if (ph >= settings[SETTING_SCREENHEIGHT]) {
								ph = settings[SETTING_SCREENHEIGHT];
							}
							
                            // The fill comes before the border, so the border stays on top.
                            g.fillRect(px, py, pw, ph);
                        }
                        
                        int border = item[8];
                        int borderColor = 0;
                        if (ints[5] > 0) {
                            // The border colour comes from the item slot named by ints[5]. With
                            // ints[5] at zero it stays black, or grey for thick borders.
                            borderColor = item[ints[5]];
						}
                        
                        // draw square border
                        if (border == 1) {
                            g.setColor(borderColor);
                            // Style 1 sits one pixel outside the item, while style 2 sits inside
                            // it.
                            g.drawRect(x-1, y-1, w+1, h+1);
                            
                        } 
                        // single line border
                        else if (border == 2) {
                            g.setColor(borderColor);
                            g.drawRect(x, y, w-1, h-1);
                        } 
                        // thick border
						else if (border > 2) {
							// Styles above 2 give a frame border - 1 pixels thick, so for example
							// 4 gives 3 px.
							border--;
                            g.setColor(0x969696);
                            if (ints[5] > 0) {
                                g.setColor(borderColor);
                            }
                            g.fillRect(x, y, w, border);
                            g.fillRect(x, y+h-border, w, border);
                            // The side strips skip the rows of the top and bottom strips, so
                            // corners are filled once.
                            g.fillRect(x, y+border, border, h-border*2);
                            g.fillRect(x+w-border, y+border, border, h-border*2);
                        }
                        
                        try {
                            int borderImageSet = item[9];
                            
                            if (borderImageSet > 0) {
                                int imgx = 0;
                                int imgy = 0;
                                int w1 = item[11];
                                int h1 = item[12];
                                int imgId = item[10];
                                
                                int x_orig = w1;
                                int y_orig = h1;
                                
                                // Tiles of item[11] by item[12] pixels are drawn left to right,
                                // then row by row, and the last column and row are cut to fit. The
                                // loop ends only once imgy reaches h, so both steps must be
                                // positive.
                                while (true) {
                                    int rw = w1;
                                    int rh = h1;
                                    
                                    if (rw > w-imgx) {
                                        rw = w-imgx;
                                    }
                                    if (rh > h-imgy) {
                                        rh = h-imgy;
                                    }
                                    
                                    drawTiles(
										g, borderImageSet, imgId, x+imgx, y+imgy, 
										rw, rh, loadInfo
									);
                                    
                                    imgx += x_orig;
                                    if (imgx >= w) {
                                        imgx = 0;
                                        imgy += y_orig;
                                        
                                        if (imgy >= h) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {}
                    }
                    break;
				} // end of switch
			} // end of if
        }
    }
	
	boolean loadVisibleImage(Object[] loadInfo)
	{
		int[] ints = (int[])loadInfo[1];
        Image[] images = (Image[])loadInfo[7];
        int[] imagesTable = (int[])loadInfo[24];
        byte[][][] pages = (byte[][][])loadInfo[12];
		
		// imagesTable holds four ints per image (x, y, x1, y1), so entry i belongs to image i/4.
		for(int i=0;i<imagesTable.length;i+=4){
			int x = imagesTable[i+0];
			int y = imagesTable[i+1];
			int x1 = imagesTable[i+2];
			int y1 = imagesTable[i+3];
			
			// inside the window
			if (x < settings[SETTING_SCREENWIDTH] + ints[47] && y < settings[SETTING_SCREENHEIGHT] + ints[48] && 
					x1 > ints[47] && y1 > ints[48]) 
			{
				// image id
				int imageIndex = i/4;
								
				// image not yet loaded
				if (imageIndex < ints[24] && images[imageIndex] == null) {
					
					// load the image
					try {
						// Only images with an index below ints[24] that are not yet held are
						// decoded, and the data comes from page ints[70].
						byte[] imageData = pages[ints[70]][imageIndex];
						// At most one image is decoded per call. True means one was decoded, and
						// false that none was.
						images[imageIndex] = Image.createImage(
							imageData, 0, imageData.length
						);
						
						// load one by one
                        return true;
                        
					} catch (Throwable t) {
						// A failed decode leaves the slot null and moves on to the next image.
						continue;
					}
				}
			}
        }
            
        return false;
    }
	
	void releaseUnusedImages(Object[] loadInfo)
	{
		// Any exception abandons the sweep without reporting.
		try {
            
			int[] ints = (int[])loadInfo[1];
			Image[] images = (Image[])loadInfo[7];
			int[] imagesTable = (int[])loadInfo[24];

			// table of visible images
			boolean[] visibleItems = new boolean[images.length];													
			
			// This uses the same window test as loadVisibleImage, so an image kept here is one
			// that method would load.
			for(int i=0;i<imagesTable.length;i+=4){
				int x = imagesTable[i+0];
				int y = imagesTable[i+1];
				int x1 = imagesTable[i+2];
				int y1 = imagesTable[i+3];
				
				// inside the window
				if (x < settings[SETTING_SCREENWIDTH] + ints[47] && y < settings[SETTING_SCREENHEIGHT] + ints[48] && 
					x1 > ints[47] && y1 > ints[48]) 
				{
					// mark it as visible
					visibleItems[i/4] = true;
				}
			}
			
			// free list
			boolean hasFreedImage = false;
			// Every unmarked image is dropped, including indices with no imagesTable entry.
			for(int i=0;i<visibleItems.length;i++){
				if (!visibleItems[i]) {
					images[i] = null;
					hasFreedImage = true;
				}
			}
			
			if (hasFreedImage) {
				// A collection is requested only when something was dropped.
				System.gc();
			}
            
		} catch (Throwable t){}            
    }

	// draws the text one pixel to the right, with the characters accepted by isPrintable replaced by spaces
	void drawSanitizedText(Graphics g, String str, int x, int y)
	{		

		StringBuffer newStr = new StringBuffer(str.length());

		for(int i=0;i<str.length();i++){

			char ch = str.charAt(i);
			
			if (isPrintable(ch)) {
				ch = ' ';
			}

			newStr.append(ch);
		}

		drawText(g, newStr.toString(), x + 1, y);
        newStr = null;
	}
	
	void drawTextField(Graphics g, int x, int y, int w, int h, String text, boolean hot, int password, Object[] loadInfo)
	{
        int[] ints = (int[])loadInfo[1];
        Font font = (Font)loadInfo[4];
		
		// display the board
		drawOutlineBox(x + 2, y + 2,  w-4, h-4);
		
		// outline
		if (hot) {
			g.setColor(0xff0000);
			g.drawRect(x + 2, y + 2,  w-4, h-4);
			g.drawRect(x + 3, y + 3,  w-6, h-6);
		}
		
		g.setColor(0);
		
		//
		// display characters
		//
		if (password>>8 > 0) { // password mode
			
			// length
			int size = text.length();
			
			// empty
			text = "";
			
			// add the specified number of *
			for(int i=0;i<size;i++){
				// The text is masked when password >> 8 is positive, and the low eight bits play
				// no part here. One '*' per character keeps the length.
				text += '*';
			}
		}
		
		// draw text
		int py = y+ints[30]+4;
		for(int i=0;i<text.length();){

			// lineEnd gives the end of the part that fits in w - 6, and the next line starts
			// there.
			int n = lineEnd(font, text, i, w-6);

			// Lines with a negative baseline are skipped but still advance py.
			if (py >= 0) {
				drawText(g, text.substring(i, n), x + 5 +1, py + ints[31]);
			}

			i = n;
			py += ints[30] + 1;

			// outside of the board
			if (py >= y+h) {
				// Drawing stops at the first line whose baseline reaches the bottom of the field.
				break;
			}
		}
	}

    void drawOptionList(Graphics g, int x, int y, int width, int height, int[] selectInfo, boolean hot, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
        Font font = (Font)loadInfo[4];
        String[] texts = (String[])loadInfo[6];
        
        // display the board
        drawOutlineBox(x + 2, y + 2,  width-4, height-4);
                        
        // The pattern has one character per option, with '1' marking a selected one. Option texts
        // sit at every second entry from offset.
        String pattern = texts[selectInfo[9]]; // pattern
        int offset = selectInfo[10]; // offset of options in text array
        
        //
        // draw the options
        //
        int num = (height-4)/(ints[30]+1); // number of lines
        // This counts the lines that fit at ints[30] + 1 pixels each. For example, height 40 and
        // ints[30] = 11 give 3.
        int from = selectInfo[12]; // first option
        
        if (from >= pattern.length()) {
            from = 0; // out of index. reset
        }
        
        // one line: start at the selected option
        if (num == 1) {
            // A single-line box starts at the first selected option, or at option 0 if none is
            // selected.
            while(from < pattern.length() && pattern.charAt(from) != '1') {
                ++from;
            }
            if (from >= pattern.length()) {
                from = 0; // out of index. reset
            }
        }
        
        int py = y+2+ints[30]; // draw position

        for(int i=from;i<pattern.length();i++){

            g.setColor(0);
            
            // hot item
            if (pattern.charAt(i) == '1' && 
                (num > 1 || selectInfo[11] > 0)) 
            {
								
                // draw a blue rectangle
                g.setColor(0x0000ff);
                // In a one-line box the selection is highlighted only when selectInfo[11] is
                // positive.
                g.fillRect(x+3, py-ints[30], width-5, ints[30]+1);
                g.setColor(0xffffff);
            }
			
			String option = texts[offset+i*2];
			
			drawText(
				g, option.substring(
					0, fitText(font, option, 0, option.length(), width-8)
				), 
				x+4 +1, py + ints[31]
			);

            py += ints[30] + 1;
            
            // out of the board
            if (py >= y+height) {
                break;
            }
        }
        
        //
        // draw the scroll bar
        //
        int barX = x + width-2-ints[29];
        int barY = y + 2; 
        int barWidth = ints[29];
        int barHeight = height - 4;
        
        // one line
        if (num == 1) { 
            // A one-line box shows a raised button with images[2] instead of a scroll bar.
            int arrowOffset = 3+(ints[30]-12)/2;
            drawRaisedBox(barX, barY + 1, barWidth, barHeight-1);
            g.drawImage(
				images[2], barX + arrowOffset, barY + arrowOffset + 2, Graphics.TOP | Graphics.LEFT
			);
        } 
        // otherwise
        else {
            int start = from;
            int drawnLines = num;
            int totalLines = pattern.length();
            
            drawScrollBar(g, barX, barY, barHeight, start, drawnLines, totalLines, loadInfo);
        }
		
		// outline
		if (hot) {
			g.setColor(0xff0000);
			g.drawRect(x + 2, y + 2,  width-4, height-4);
			g.drawRect(x + 3, y + 3,  width-6, height-6);
		}
    }   
    
    void drawScrollBar(Graphics g, int x, int y, int height, int row, int onePage, int total, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
       
        //
        // draw the scroll bar
        //
        
        // the background
        g.setColor(0xe6e6e6);
        g.fillRect(x, y, ints[30], height);
        g.drawRect(x, y, ints[30], height);

        // top
        drawRaisedBox(x, y, ints[30], ints[30]);
        int offset = 3+(ints[30]-12)/2;
        g.drawImage(
			images[3], x + offset, y + offset + 1, Graphics.TOP | Graphics.LEFT
		);

        // bottom
        drawRaisedBox(x, y + height-ints[30], ints[30], ints[30]);
        g.drawImage(
			images[2], x + offset, y + height-offset-4, Graphics.TOP | Graphics.LEFT
		);

        // draw the bar
		if (onePage >= total) {
			// When all options fit, no thumb is drawn. With total 0 and a non-negative page size
			// this also keeps the division below away from zero.
			return;
		}
        // The thumb is drawn only when the bar is more than three button heights tall.
        if (height > ints[30] * 3) {
            y += (ints[30]+1);
            height -= (ints[30]*2+2);
            // The track leaves out both buttons plus a pixel each. For example, height 60,
            // ints[30] = 12, row 2, onePage 3 and total 10 give a 34 px track and a 10 px thumb 6
            // px down it.
            drawRaisedBox(
				x, y + (row*height)/total, ints[30], (onePage*height)/total
			);
        }
    }

}
