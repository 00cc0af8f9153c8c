import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    static Display display;
    static int state;

    static boolean captured;

    static ReaderMidlet midlet;

    static int[] vars=new int[155];

    static long[] timers = new long[10];
    static String[] stringVars = new String[32];

    static String[] messages;
    static String[] hints;

    static int[] colors = new int[] {
            0, 0xFFFFFF, 0xFF, 0xD2D2D2, 0xF0F0F0, 0x969696, 0x787878, 0, 0xFFFFFF, 0xFF, 0xFFFFFF, 0x969696,
            0xF0F0F0, 0x828282, 0xFF, 0xB4, 0xFFFFFF, 0, 0xDCDCDC, 0, 0xFFFFDC, 0
        };

    static Graphics graphics;
    static Font font;

    static int[] offsets;
    static int[] fontSizes;
    static Image[] images;
    static int[] codes;
    static String[] names2;

    static Image image;

    static int[] sizes;
    static int[] offsets2;
    static String[] titles;
    static String[] hints2;
    static int[] historyDates;
    static int[] historyTimes;
    static int[] hashes;

    static MenuList rootMenu=null;

    static Bookmark[] bookmarks;
    static boolean[] enabled;
    static String[] names=null;

    static String[] choices=null;
    static Object[] downloadingPage=null;
    static boolean bShowSK=false;

    private static char[] notfound = new char[1024];

    static Vector entries;
    String[] lines;

    static int[] entryTypes;
    static int[] entryIds;
    static int[] entryFlags;
    static String[] entryUrls;
    static long[] entryTimes;
    static String[] entryTitles;
    static int[] indexes;
    static int[] iC1;
    static int[] iC2;
    static int[] entrySizes;
    static String[] hints3;
    static String[] captions;

    static char[] digits = new char[5];

    int[] itemCounts;

    static String[] menuLabels;
    static MenuList currentFolderMenu;
    static MenuList subMenu;
    static MenuList popupMenu;

    static Object[][] records = new Object[0][];
    static int[] recordIds = new int[0];
    static Image iconImage;

    /**
     * Each row is the row above it rotated left by one.
     */
    int[][] cornerTable = {{1,5,6,2}, {5,6,2,1}, {6,2,1,5}, {2,1,5,6}};
    Image backImage, frontImage;
    boolean painted;

    boolean initialized = false;

    static byte[] buffer;

    static HttpConnection mirrorConnection;
    static byte[] responseData;

    static Object[] results;
    static char[] charBuffer = new char[100];
    byte[] pendingData = null;

    // プラグイン
    static PluginData[] plugin;
    static int[] pluginOrder;
    static byte[] pluginBytes;

    static final int[] channelShifts = {8, 0, 16};

    int lastKey = -1;
    long lastKeyTime = 0;

    static Class activityClass;

    static int[] recordOffsets = {0, 21480, 72680, 82920, 134120, 134220, 141588, 141708, 149900, 370060, 500000};
    static byte[] recordCache = null;
    static int cachedRecord = -1;

    String[] softKeyLabels=new String[2];
    Command[] commands=new Command[2];

    static int iMenu;
    static int iDetail;
    static int iAlignment;
    static int mx;
    static int my;
    static int iPage;
    static boolean redraw;
    static boolean suspended;
    static long lastTime = 0L;
    static int selectedIndex = -1;

    int[][] grid = new int[100][10];
    int focusRow = -1;
    int hitState = 0;
    int lastHitId = 0;

    void saveState() {
        try {
            byte[] data=Bookmark.exportData(vars[48]);
            ByteArrayOutputStream buf=new ByteArrayOutputStream();
            writeInt(buf, vars[48]);
            writeInt(buf, 0);
            writeU8(buf, 1);
            int size2=writeRecord(buf, data, 1);
            byte[] payload=buf.toByteArray();
            buf.close();
            buf=null;
            // The request holds vars[48], an int 0, a byte 1 and the exported record. The reply is
            // narrowed to that record before import, then the bookmark menu is rebuilt. Any
            // failure leaves the current state and menus in place.
            Bookmark.importData(findRecord(fetchData(messages[3], payload), size2));
            tryOpen(null);
            initBookmarkMenu(-1);
        } catch(Throwable e) {
        }
    }

    void loadMenuData() {
        vars[124]=0;
        vars[125]=0;
        loadTables();
        Bookmark.load(vars[48]);
        try {
            // Layout: a u16 count, then per entry two strings and two u16 values. Read errors are
            // swallowed, and by then the arrays may already have been replaced.
            ByteArrayInputStream buf=new ByteArrayInputStream(readRecordBytes(77800, 5120));
            int size=readU16(buf);
            titles=new String[size];    //   [i]名称
            hints2=new String[size];    //   [i]URL
            historyDates=new int[size];       //   [i]月日
            historyTimes=new int[size];       //   [i]時刻
            hashes=new int[size];       //   [i]URLハッシュ
            for (int i=0; i<hints2.length; i++) {
                titles[i]=readString(buf);
                hints2[i]=readString(buf);
                historyDates[i]=readU16(buf);
                historyTimes[i]=readU16(buf);
                hashes[i]=hints2[i].hashCode();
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
        buildDownloadMenu();
        buildPluginMenu();
        buildHistoryMenu();
        buildSettingsMenu();
        buildHelpMenu();

        rootMenu.labels[6]=messages[534];
        rootMenu.icons[6]=11;
        rootMenu.descriptions[6]=messages[535];
        rootMenu.ids[6]="TE";
    }

    Object[] layoutText(String s) {
        Object output[]=new Object[25];
        int[] intData=new int[100+7];
        String[] stringData=new String[10+6];
        intData[17]=1;

        intData[70]=-1;

        intData[8]=1;
        intData[20]=-1;
        output[1]=intData;

        stringData[1]="";
        stringData[2]="";
        stringData[3]="";
        stringData[4]="";
        // stringVars[0] is used once and cleared, so it reaches only the next layout.
        if (stringVars[0]!=null) {
            stringData[4]=stringVars[0];
            stringVars[0]=null;
        }
        output[2]=stringData;

        Font font=getFont(vars[0]/20);
        // Twice the width of "A" in the current font.
        intData[29]=font.stringWidth("A")*2;
        intData[30]=font.getHeight();             //   FontH
        intData[31]=vars[8];

        output[4]=font;

        output[10]=new String[10];
        output[11]=new byte[10][];
        output[12]=new byte[10][][];
        output[13]=new int[10][5];
        output[14]=new String[10][];
        output[15]=new boolean[10];

        output[0]="";

        if (s==null || s.length()==0) {
            s=currentName();
        }

        boolean blnHistory=false;
        boolean blnDetail=false;

        // A leading digit 0 to 3 is taken off and kept as a mode in intData[10], and the query is
        // then extracted from the rest.
        if (s!=null && s.length()>0 && (s.charAt(0)>='0' && s.charAt(0)<='3')) {
            intData[10]=s.charAt(0)-'0';    // 先頭数字指定
            blnHistory=true;
            s=s.substring(1);
        }

        stringData[10]=null;

        if (s!=null && s.length()>0) {

            // With the messages[6] prefix the rest is kept in stringData[10] and no page is
            // opened.
            if (s.startsWith(messages[6])==true) {
                s=s.substring(messages[6].length());
                blnDetail=true;
            }

            output[0]=s;
            if (blnHistory==true) {
                s=extractQuery(s, output);
            }

            if (blnDetail==true) {
                if (s.length()>0) {
                    stringData[10]=s;
                }
            } else {
                openPage(normalizeUrl(s), null, 1, output);
            }
        }
        stringData[13]="";
        return output;
    }

    static void initBookmarkMenu(int idMenu) {
        // Every bookmark list shares these seven actions, messages[104] to [110]. enabled is reset
        // here, so each rebuild places all bookmarks again.
        names=new String[7];
        System.arraycopy(messages, 104, names, 0, 7);
        bookmarks=Bookmark.getBookmarks();
        enabled=new boolean[bookmarks.length];

        rootMenu.labels[0]=messages[472];  //   Bookmark
        rootMenu.icons[0]=5;
        rootMenu.descriptions[0]=messages[473]; //   操作案内
        rootMenu.submenus[0]=buildBookmarkList(rootMenu, 0, idMenu);
    }

    static MenuList buildBookmarkList(MenuList mnuParent, int parentId, int idMenu) {
        boolean blnAddFldr=false;
        int count=0;
        // First pass only sizes the list: one slot per child plus a trailing "add" entry.
        for (int i=0; i<bookmarks.length; i++) {
            if (bookmarks[i].parentId==parentId) {
                count++;
            }
        }
        MenuList mnu=new MenuList(mnuParent, count+1);
        mnu.actions=names;
        int j=0;
        for (int i=0; i<bookmarks.length; i++) {
            Bookmark bk=bookmarks[i];
            if (bk.parentId!=parentId) {    // 親ID
                continue;
            }
            // enabled is shared across the whole recursive build, so each bookmark is placed at
            // most once even if it is reached again.
            if (enabled[i]) {
                continue; // 追加済み
            }
            enabled[i]=true;
            if (bk.folder) {   //   フォルダ
                mnu.labels[j]=bk.title;     //   フォルダ名
                mnu.icons[j]=15;
                mnu.descriptions[j]=bk.title; //   フォルダ名
                mnu.ids[j]="B"+(bk.id);     //   BookmarkId
                mnu.submenus[j]=buildBookmarkList(mnu, bk.id, idMenu);
                blnAddFldr=true;
            } else {
                mnu.labels[j]=bk.title;     //   Bookmark名
                if (bk.url.endsWith(messages[449])) {
                    mnu.icons[j]=13;
                } else {
                    mnu.icons[j]=14;       //   Bookmark
                }
                mnu.descriptions[j]=bk.title+'\n'+bk.url;   //   名称＋URL
                mnu.ids[j]="B"+(bk.id);     //   BookmarkId
                mnu.submenus[j]=null;
            }
            j++;
        }
        // The trailing pinned entry carries the parent folder id in "BA"+parentId, so adding
        // targets the folder being shown.
        mnu.labels[j]=messages[474];
        mnu.descriptions[j]=messages[475]; //   操作案内
        mnu.ids[j]="BA"+(parentId);
        mnu.pinned[j]=true;
        // Only the list for folder idMenu is remembered; passing -1 matches no folder.
        if (idMenu>=0 && idMenu==parentId) {   //   カレントフォルダ
            currentFolderMenu=mnu;
        }
        // Layout 1 when the list holds a folder, 2 for a subfolder without folders, 4 for the top
        // level without folders.
        if (blnAddFldr) {   //   フォルダあり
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

    static void buildDownloadMenu() {
        // choices is read once and cached. A read error leaves it empty, so the menu then shows
        // only the two fixed entries.
        if (choices==null) {
            try {
                ByteArrayInputStream buf=new ByteArrayInputStream(readRecordBytes(72680, 5120));
                int count=readU16(buf);
                choices=new String[count];
                for (int i=0; i<count; i++) {
                    choices[i]=readString(buf);
                }
                buf.close();
                buf=null;
            } catch(Throwable e) {
                choices=new String[0];
            }
        }
        MenuList mnu=new MenuList(rootMenu, choices.length+2);
        mnu.layout=0;
        int j=0;
        for (int i=0; i<2; i++) {
            mnu.labels[j]=messages[114+i];
            mnu.descriptions[j]=messages[117+i];
            // The fixed entries take labels, descriptions and ids from three parallel blocks of
            // messages, three indexes apart, and only the second is pinned.
            mnu.ids[j]=messages[120+i];
            if (i==1) {
                mnu.pinned[j]=true;
            }
            j++;
        }
        for (int i=0; i<choices.length; i++) {
            mnu.labels[j]=choices[i];
            mnu.descriptions[j]=choices[i];
            mnu.ids[j]="U"+(i);
            j++;
        }
        mnu.actions=new String[4];
        System.arraycopy(messages, 476, mnu.actions, 0, 4);
        rootMenu.labels[1]=messages[481];
        rootMenu.icons[1]=6;
        rootMenu.descriptions[1]=messages[482]; //   操作案内
        rootMenu.submenus[1]=mnu;
    }

    static void buildPluginMenu() {
        if (rootMenu==null) return;
        MenuList mnu=new MenuList(rootMenu, plugin.length+1);
        mnu.layout=4;
        mnu.showFlags=true;
        String abc="　　　　";
        // Each pluginOrder entry is looked up by plugin id, and the list holds plugin.length+1
        // slots. pluginOrder may be no longer than plugin, or it would write into the final "PD"
        // slot.
        for (int i=0; i<pluginOrder.length; i++) {
            int id=-1;
            for (int j=0; j<plugin.length; j++) {
                PluginData pd=plugin[j];
                if (pluginOrder[i]==pd.id) {
                    id=j;
                    break;
                }
            }
            PluginData pd=plugin[id];
            String s=displayName(pd);
            String s2=shortName(pd); // 短縮名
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
            int bytes=vars[0]-10;  // 右端の余白
            int len=fitText(font, text, 0, text.length(), bytes);
            mnu.labels[i]=text.substring(0, len);
        }
        mnu.actions=new String[6];
        System.arraycopy(messages, 483, mnu.actions, 0, 6);
        int last=plugin.length;
        mnu.labels[last]=messages[489];
        mnu.descriptions[last]=messages[490];
        mnu.ids[last]="PD";
        last++;
        last++;
        rootMenu.labels[2]=messages[495];
        rootMenu.icons[2]=7;
        rootMenu.descriptions[2]=messages[496]; //   操作案内
        rootMenu.submenus[2]=mnu;
    }

    static void buildHistoryMenu() {
        if (rootMenu==null) return;
        int iHD=0;
        int iNDATE=0;
        // Counts runs of equal consecutive dates, one group per run, so same-day entries must be
        // adjacent. A date equal to the starting 0 opens no group.
        for (int i=0; i<historyDates.length; i++) {
            if (iNDATE!=historyDates[i]) {
                iHD++;
                iNDATE=historyDates[i];
            }
        }
        MenuList mnuHst=new MenuList(rootMenu, iHD+1);
        mnuHst.layout=1;
        iHD=0;
        iNDATE=0;
        String[] ti={messages[480]};
        for (int i=0; i<historyDates.length; i++) {
            if (iNDATE!=historyDates[i]) {
                // Dates are stored as MMDD and times as HHMM, so 815 reads 08月15日 and 930 reads
                // 09:30.
                int iMonth=historyDates[i]/100;
                int iDay=historyDates[i]%100;
                String tit=""+(iMonth/10)+(iMonth%10)+'月'+(iDay/10)+(iDay%10)+'日';   //   例）08月15日
                if (vars[60]>0) {
                    // The English form takes month names from messages[638] onward, indexed by
                    // month minus one.
                    tit=""+messages[638+iMonth-1]+' '+iDay;    // 英文
                }
                mnuHst.labels[iHD]=tit;
                // A group id is the index of the first history entry of its run, and child ids are
                // "H" plus that entry's index into the history arrays.
                mnuHst.ids[iHD]=Integer.toString(i);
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
                    String dbg=tit+" "+hh/10+hh%10+':'+mm/10+mm%10+"\n"+titles[iMnuIdx]+"\n"+hints2[iMnuIdx];
                    mnuDate.labels[j]=titles[iMnuIdx];
                    mnuDate.descriptions[j]=dbg;
                    mnuDate.ids[j]="H"+(iMnuIdx);
                }
                mnuHst.submenus[iHD]=mnuDate;
                mnuDate.actions=ti;
                iNDATE=historyDates[i];
                iHD++;
            }
        }
        mnuHst.labels[iHD]=messages[497];
        mnuHst.descriptions[iHD]=messages[498];
        mnuHst.ids[iHD]="HD";
        mnuHst.layout=1;
        rootMenu.labels[3]=messages[499];
        rootMenu.icons[3]=8;
        rootMenu.descriptions[3]=messages[500]; //   操作案内
        rootMenu.submenus[3]=mnuHst;
    }

    static void buildSettingsMenu() {
        if (rootMenu==null) return;
        MenuList mnu=new MenuList(rootMenu, 8);
        mnu.layout=1;
        for (int i=0; i<8; i++) {
            mnu.setItem(messages[136+i], i);
            if (i==0 || i==6) {
                int iXmnu=144;
                int iXvht=51;
                int iCell=10;
                int iRow=iCell;
                if (i==6) {
                    iXmnu=183;
                    iXvht=63;
                    iCell=7;
                    iRow=8;
                    if (vars[97]>0) {
                        iCell=8;
                    }
                }
                if (i==0) {
                    iCell-=1;
                }
                MenuList mnuL01=new MenuList(mnu, iCell);
                mnuL01.layout=1;
                // The item cursor starts past all iRow row labels even when iCell is one less, so
                // for i==0 the 10th row label is still skipped over.
                int xL01=iXmnu+1+iRow;
                for (int k=0; k<mnuL01.labels.length; k++) {
                    // 各行の項目数は 'A' からの文字差で表される
                    int len=(int)messages[iXmnu].charAt(k)-(int)'A';
                    MenuList mnuItem=new MenuList(mnuL01, len);
                    mnuItem.layout=2;
                    for (int l=0; l<len; l++) {
                        mnuItem.setItem(messages[xL01], l);
                        // The digit at position 2 of the item id picks which vars slot past iXvht
                        // holds the current choice. That item's first character is replaced by '@'
                        // to mark it.
                        int iHex=(int)mnuItem.ids[l].charAt(2)-(int)'0';
                        if (l==vars[iXvht+iHex]) {
                            mnuItem.labels[l]='@'+mnuItem.labels[l].substring(1);
                        }
                        xL01++;
                    }
                    mnuL01.setItem(messages[iXmnu+1+k], k);
                    mnuL01.submenus[k]=mnuItem;
                }
                mnu.submenus[i]=mnuL01;
            } else if (i==1) {
                MenuList oCust=new MenuList(mnu, 5);
                oCust.ids[0]=mnu.ids[i];
                oCust.ids[1]=mnu.ids[i];
                oCust.ids[2]=mnu.ids[i];
                oCust.ids[3]=mnu.ids[i];
                oCust.ids[4]=mnu.ids[i];
                oCust.descriptions[0]=messages[501];
                oCust.descriptions[1]=messages[502];
                oCust.descriptions[2]=messages[501];
                oCust.descriptions[3]=messages[502];
                oCust.descriptions[4]=messages[502];
                // Every rebuild reseeds vars[77] and vars[78] from vars[75] and vars[76].
                vars[77]=vars[75];
                vars[78]=vars[76];
                oCust.layout=3;
                mnu.submenus[i]=oCust;
            } else if (i==2) {
                MenuList oSub=new MenuList(mnu, 5);
                oSub.layout=1;
                oSub.setItem(" "+stringVars[9]+"\n"+stringVars[9]+"\nSH0", 0);
                for (int k=1; k<5; k++) {
                    oSub.setItem(messages[215+k], k);
                }
                // vars[74] is the selected entry of this submenu and is marked with '@'.
                oSub.labels[vars[74]]='@'+oSub.labels[vars[74]].substring(1);
                mnu.submenus[i]=oSub;
                int max=0;
                // Only plugins with flag bit 1 set are listed under entry 3. One is marked when
                // entry 3 is selected and its id equals vars[80].
                for (int k=0; k<plugin.length; k++) {
                    PluginData pd=plugin[k];
                    if ((pd.flags&1)>0) {   // ON
                        max++;
                    }
                }
                if (max>0) {
                    MenuList oS2=new MenuList(oSub, max);
                    oS2.layout=2;
                    int id=0;
                    for (int k=0; k<plugin.length; k++) {
                        PluginData pd=plugin[k];
                        if ((pd.flags&1)>0) {   // ON
                            oS2.labels[id]=" "+pd.name;
                            if (vars[74]==3 && pd.id==vars[80]) {
                                oS2.labels[id]='@'+pd.name;
                            }
                            oS2.descriptions[id]=pd.description;
                            oS2.ids[id]="SH3"+pd.id;
                            id++;
                        }
                    }
                    oSub.submenus[3]=oS2;
                }
            } else if (i==3) {
                int str=34;
                MenuList oSE=new MenuList(null, str);
                oSE.layout=2;
                for (int l=0; l<str; l++) {
                    String iKey_str=messages[282+l];
                    int w=iKey_str.indexOf('\n');
                    oSE.labels[l]=iKey_str.substring(2, w); //   名称
                    oSE.descriptions[l]=iKey_str.substring(w+1);  //   操作
                    oSE.ids[l]="SSS"+(iKey_str.substring(0,2));  //   キーコード
                }
                MenuList oMenue=new MenuList(mnu, 24);
                oMenue.layout=1;
                int begin=0;
                for (int j=0; j<oMenue.labels.length; j++) {
                    // messages[316] packs the row prefixes back to back: the first 12 rows take 2
                    // characters each and rows 12 to 23 take 3, so begin advances by 2+(j/12).
                    int len=2+(j/12);
                    String k=messages[316].substring(begin, begin+len);
                    oMenue.descriptions[j]="";
                    if (codes[j]<98) {
                        // Entries 282 to 315 start with a two-digit key code, then the name up to
                        // '\n', then the description. The first entry whose code equals codes[j]
                        // supplies the text.
                        for (int l=282; l<315+1; l++) {
                            if (Integer.parseInt(messages[l].substring(0,2))==codes[j]) {
                                int w=messages[l].indexOf('\n');
                                k+=messages[l].substring(2, w);
                                oMenue.descriptions[j]=messages[l].substring(w+1);
                                break;
                            }
                        }
                    } else {
                        String s=names2[j];
                        int ll=s.indexOf('\n');
                        if (ll<0) {
                            ll=s.length();
                        }
                        k+=s.substring(0, ll);
                        oMenue.descriptions[j]=s;
                    }
                    oMenue.labels[j]=k;
                    oMenue.ids[j]="SSK"+(i);
                    oMenue.submenus[j]=oSE;
                    begin+=len;
                }
                // One key list is shared by all 24 rows, so its parent is set here by hand instead
                // of being taken from the constructor.
                oSE.autoParent=false;
                oSE.parent=oMenue;
                mnu.submenus[i]=oMenue;
            } else if (i==4) {
                MenuList indentMenu=new MenuList(mnu, 4);
                indentMenu.layout=2;
                for (int j=0; j<4; j++) {
                    indentMenu.setItem(messages[224+j], j);
                }
                mnu.submenus[i]=indentMenu;
            } else if (i==5) {
                MenuList en_mnu=new MenuList(mnu, 1);
                en_mnu.layout=2;
                en_mnu.setItem(messages[228], 0);
                mnu.submenus[i]=en_mnu;
            }
        }
        rootMenu.labels[4]=messages[503];
        rootMenu.icons[4]=9;
        rootMenu.descriptions[4]=messages[504]; //   操作案内
        rootMenu.submenus[4]=mnu;
    }

    static void buildHelpMenu() {
        MenuList mnuHelp=null;
        if (vars[49]==182) {
            mnuHelp=new MenuList(rootMenu, 3);
            mnuHelp.setItem(messages[240], 0);
            mnuHelp.setItem(messages[246], 1);
            mnuHelp.setItem(messages[248], 2);
        } else {
            mnuHelp=new MenuList(rootMenu, 7);
            int id=0;
            // Ten help messages minus the three skipped indexes fill exactly the seven slots.
            for (int i=0; i<10; i++) {
                if (i==5 || i==6 || i==8) {
                    continue; // SKIP
                }
                mnuHelp.setItem(messages[239+i], id);
                id++;
            }
        }
        rootMenu.labels[5]=messages[505];
        rootMenu.icons[5]=10;
        rootMenu.descriptions[5]=messages[506]; //   操作案内
        rootMenu.submenus[5]=mnuHelp;
    }


}
