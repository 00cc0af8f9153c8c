import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

class BrowserCanvas extends Canvas implements Runnable, CommandListener
{
    static Display display;
    static int[] metrics = new int[155];
    static String[] texts;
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
        String[] strs = (String[]) o[2];
        Font font = (Font) o[4];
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
        if (bp[47] > bp[12] - metrics[0] + 3)
            bp[47] = bp[12] - metrics[0] + 3;
        if (bp[48] > bp[13] - metrics[1] + 3)
            bp[48] = bp[13] - metrics[1] + 3;
        // The lower bounds run after the upper ones, so 0 wins when the upper limit is negative.
        if (bp[47] < 0)
            bp[47] = 0;
        if (bp[48] < 0)
            bp[48] = 0;
        bp[45] = bp[47] + metrics[0]/2;
        bp[46] = bp[48] + metrics[1]/2;
        // Only the first match moves the view.
        break; }
    }
}
