/**
 * Test plug-in: counts its starts in byte 0 of its data block, paints the screen in `color` with
 * `text` on it. Digit keys set the color (5 red, others blue), key 3 sets palette colour 3 to
 * 0x123456 and paints in it as read back, fire fetches data.txt, key 1 asks for async.txt,
 * pushed or downloaded bytes become the text, right soft or back exits.
 */
public class Hello extends Jiglet {
    int color = 0x00C000;
    String text = "Hello";
    int starts;

    public void main() {
        byte[] d = readData(0, 1);
        starts = d[0] + 1;
        d[0] = (byte) starts;
        writeData(0, d);
        repaint();
        for (;;) {
            int k = getKey();
            if (k == 0x50000) {
                text = new String(getPushedData());
            } else if (k == 0x60000) {
                text = new String(getResponse(0));
            } else if (k == 20) {
                text = new String(httpGet(getBaseUrl().concat("data.txt")));
            } else if (k == 1) {
                httpRequest(getBaseUrl().concat("async.txt"), null);
            } else if (k == 22 || k == 24) {
                exit();
            } else if (k == 3) {
                int[] p = getPalette();
                p[3] = 0x123456;
                setPalette(p);
                color = getPaletteColor(3);
            } else if (k >= 0 && k <= 9) {
                color = k == 5 ? 0xFF0000 : 0x0000FF;
            } else {
                sleep(40);
                continue;
            }
            repaint();
        }
    }

    public void paint(boolean full) {
        setColor(color);
        fillRect(0, 0, DW, DH);
        setColor(0xFFFFFF);
        drawString(text, 2, 2);
    }
}
