/**
 * Test plug-in of the feed jobs: `feeds` lists the feed table (natives 397/398) as
 * "id,title,active,items,unread;" per feed, each followed by its items "[id,title,url,MM/DD,hh:mm,unread]".
 * Keys act on the first feed and its first (newest) item: 1 sync, 2 mark read, 3 delete,
 * 4 unsubscribe, 5 purge; right soft or back exits.
 */
public class FeedReader extends Jiglet {
    String feeds = "";

    public void main() {
        list();
        for (;;) {
            int k = getKey();
            if (k == 22 || k == 24) {
                exit();
            } else if (k >= 1 && k <= 5) {
                String[][] f = getBookmarks();
                String feed = f.length > 0 ? f[0][0] : "0";
                String[][] items = getEntries(feed);
                String item = items.length > 0 ? items[0][0] : "0";
                if (k == 1) submitForm();
                else if (k == 2) markEntry(item, 0);
                else if (k == 3) removeEntry(item);
                else if (k == 4) markBookmark(feed, 0);
                else removeMarkedBookmarks();
                list();
            } else {
                sleep(40);
            }
        }
    }

    void list() {
        String s = "";
        String[][] f = getBookmarks();
        for (int i = 0; i < f.length; i++) {
            s = s.concat(join(f[i])).concat(";");
            String[][] items = getEntries(f[i][0]);
            for (int j = 0; j < items.length; j++) s = s.concat("[").concat(join(items[j])).concat("]");
        }
        feeds = s;
        repaint();
    }

    static String join(String[] row) {
        String s = row[0];
        for (int i = 1; i < row.length; i++) s = s.concat(",").concat(row[i]);
        return s;
    }

    public void paint(boolean full) {
        setColor(0xFFFFFF);
        fillRect(0, 0, DW, DH);
        setColor(0);
        drawString(feeds, 2, 2);
    }
}
