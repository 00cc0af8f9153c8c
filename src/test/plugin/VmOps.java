/**
 * Test plug-in of PluginVmTest: compute() runs the interpreter's opcode groups and keeps each
 * group's results as text in a field; the test compares them with the same class run on the real
 * JVM. Right soft or back exits.
 */
public class VmOps extends Jiglet {
    static int sInt = 123456789;
    static long sLong = 0x123456789ABCDEFL;
    static String sText = "static";
    int iInt = -100000;
    long iLong = -5000000000L;
    byte iByte = 100;
    char iChar = 'x';
    String iText;
    int depth;
    String arith, branch, arrays, fields, calls, switches, caught, info, strings;

    public void main() {
        compute();
        for (;;) {
            int k = getKey();
            if (k == 22 || k == 24) {
                exit();
            }
            sleep(40);
        }
    }

    public void compute() {
        arith = arith(-7, 3, 123456789, 40000L, -3000000000L);
        branch = branch(new int[] {-2, -1, 0, 1, 5}, new long[] {-4294967296L, 0L, 3L});
        arrays = arrays(3);
        fields = fields(7);
        calls = calls(5);
        switches = switches(new int[] {-3, 0, 1, 2, 3, 4, 9, 10, 100, 1000, -100, 77777});
        caught = caught(4);
        info = info();
        strings = strings(" Hello, World ");
    }

    String arith(int a, int b, int c, long x, long y) {
        StringBuffer s = new StringBuffer();
        s.append(a + b).append(' ').append(a - b).append(' ').append(a * c).append(' ').append(a / b).append(' ')
                .append(a % b).append(' ').append(-a).append(' ').append(c / a).append(' ').append(c % -1000);
        s.append(' ').append(a << 29).append(' ').append(a >> 1).append(' ').append(a >>> 28).append(' ').append(a & c)
                .append(' ').append(a | c).append(' ').append(a ^ c).append(' ').append(c * c).append(' ')
                .append(0x80000000 / b + c / -1);
        int i = a;
        i += 1000;
        i -= -7;
        i++;
        i--;
        i += 200000;
        s.append(' ').append(i);
        s.append(' ').append(x + y).append(' ').append(x - y).append(' ').append(x * y).append(' ').append(y / x)
                .append(' ').append(y % x).append(' ').append(-y).append(' ').append(y << 3).append(' ').append(y >> 5)
                .append(' ').append(y >>> 40).append(' ').append(x & y).append(' ').append(x | y).append(' ').append(x ^ y)
                .append(' ').append(y * y * y);
        s.append(' ').append((int) y).append(' ').append((long) a).append(' ').append((byte) (c + 200)).append(' ')
                .append((int) (char) a).append(' ').append((short) c).append(' ').append((char) (b + 62));
        return s.toString();
    }

    String branch(int[] v, long[] w) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            int a = v[i];
            s.append(a < 0).append(a <= 0).append(a > 0).append(a >= 0).append(a == 0).append(a != 0);
            for (int j = 0; j < v.length; j++) {
                int b = v[j];
                s.append(a < b ? 'l' : a > b ? 'g' : 'e').append(a <= b).append(a >= b).append(a != b);
            }
        }
        for (int i = 0; i < w.length; i++) {
            for (int j = 0; j < w.length; j++) {
                s.append(w[i] < w[j]).append(w[i] >= w[j]).append(w[i] == w[j]);
            }
        }
        String n = null;
        String t = "t";
        String u = t;
        s.append(n == null).append(t != null).append(t == u).append(t != "u").append(n != null);
        int k = 0;
        while (k < 1000) {
            k += k + 1;
        }
        do {
            k--;
        } while (k % 7 != 0);
        s.append(' ').append(k);
        return s.toString();
    }

    String arrays(int n) {
        StringBuffer s = new StringBuffer();
        int[] ia = new int[n];
        long[] la = new long[n];
        byte[] ba = new byte[n];
        char[] ca = new char[n];
        short[] sa = new short[n];
        boolean[] za = new boolean[n];
        String[] ta = new String[n];
        int[][] m = new int[n][n + 1];
        int[][] jag = new int[n][];
        for (int i = 0; i < n; i++) {
            ia[i] = i * -1000;
            la[i] = 10000000000L * i;
            ba[i] = (byte) (i * 100);
            ca[i] = (char) ('a' + i);
            sa[i] = (short) (i * 20000);
            za[i] = i % 2 == 0;
            ta[i] = i == 1 ? null : "s";
            jag[i] = new int[i + 1];
            for (int j = 0; j <= n; j++) {
                m[i][j] = i * 10 + j;
            }
            jag[i][i] = i + 5;
        }
        ia[1] += 7;
        ia[2]++;
        la[2] += la[1];
        ba[2] += 100;
        for (int i = 0; i < n; i++) {
            s.append(ia[i]).append(',').append(la[i]).append(',').append(ba[i]).append(',').append(ca[i]).append(',')
                    .append(sa[i]).append(',').append(za[i]).append(',').append(ta[i] == null).append(',')
                    .append(jag[i].length).append(',').append(jag[i][i]).append(';');
        }
        int sum = 0;
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
                sum += m[i][j];
            }
        }
        int[] copy = new int[n + 2];
        arraycopy(ia, 0, copy, 1, n);
        char[] cc = {'v', 'w', 'x', 'y'};
        arraycopy(cc, 1, cc, 0, 3);
        s.append(sum).append(' ').append(copy[0]).append(copy[1]).append(copy[2]).append(copy[3]).append(copy[4])
                .append(' ').append(new String(cc)).append(' ').append(ia.length + la.length + m[0].length + cc.length);
        return s.toString();
    }

    String fields(int n) {
        StringBuffer s = new StringBuffer();
        s.append(sInt).append(' ').append(sLong).append(' ').append(sText).append(' ').append(iInt).append(' ')
                .append(iLong).append(' ').append(iByte).append(' ').append(iChar).append(' ').append(iText == null);
        for (int i = 0; i < n; i++) {
            sInt++;
            sLong += sInt;
            iInt -= i;
            iLong *= -2;
            iByte += 20;
            iChar++;
        }
        sText = "changed";
        iText = sText;
        s.append(' ').append(sInt).append(' ').append(sLong).append(' ').append(sText).append(' ').append(iInt)
                .append(' ').append(iLong).append(' ').append(iByte).append(' ').append(iChar).append(' ').append(iText)
                .append(' ').append(this.iText == sText);
        return s.toString();
    }

    String calls(int n) {
        StringBuffer s = new StringBuffer();
        s.append(fib(n + 10)).append(' ').append(mix(1L << 40, n, -3L, "abc")).append(' ').append(twice(n));
        s.append(' ').append(pick(new String[] {"p", "q", "r"}, n)).append(' ').append(sumDepth(n)).append(' ')
                .append(depth).append(' ').append(parseInt("-4711"));
        return s.toString();
    }

    static int fib(int n) {
        return n < 2 ? n : fib(n - 1) + fib(n - 2);
    }

    static long mix(long a, int b, long c, String d) {
        return a * b + c - d.length();
    }

    private int twice(int n) {
        return n * 2;
    }

    String pick(String[] t, int n) {
        return t[n % t.length];
    }

    int sumDepth(int n) {
        depth++;
        if (n == 0) {
            return 0;
        }
        return n + sumDepth(n - 1);
    }

    String switches(int[] v) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            switch (v[i]) {
                case 0: s.append('a'); break;
                case 1: s.append('b');
                case 2: s.append('c'); break;
                case 4: s.append('d'); break;
                case -3: s.append('e'); break;
                default: s.append('z');
            }
            switch (v[i]) {
                case -100: s.append('F'); break;
                case 10: s.append('G'); break;
                case 1000: s.append('H'); break;
                case 77777: s.append('I'); break;
                default: s.append('Z');
            }
        }
        return s.toString();
    }

    String caught(int n) {
        StringBuffer s = new StringBuffer();
        try {
            s.append(n * 3);
        } catch (RuntimeException e) {
            s.append('x');
        }
        return s.append(' ').append(n).toString();
    }

    String info() {
        setInfo(new String[] {"name", null}, null);
        return "set";
    }

    String strings(String t) {
        StringBuffer s = new StringBuffer();
        String u = t.trim();
        s.append(t.length()).append(u).append(u.charAt(4)).append(u.indexOf('o')).append(u.indexOf('o', 5))
                .append(u.indexOf("World")).append(u.indexOf("o", 6)).append(u.lastIndexOf('o'))
                .append(u.lastIndexOf('o', 6)).append(u.substring(7)).append(u.substring(0, 5)).append(u.concat("!"))
                .append(u.equals("Hello, World")).append(u.equals(t)).append(u.compareTo("Help")).append(u.startsWith("Hell"))
                .append(u.startsWith("World", 7)).append(u.endsWith("ld")).append(u.replace('l', 'L')).append(u.hashCode());
        byte[] b = u.getBytes();
        char[] c = new char[5];
        u.getChars(7, 12, c, 0);
        s.append('|').append(b.length).append(new String(b)).append(new String(b, 7, 5)).append(new String(c))
                .append(new String(c, 1, 3)).append(new String(u)).append(new String().length());
        StringBuffer sb = new StringBuffer("abc");
        sb.append(-12).append(true).append(false).append('c').append(-99999999999L).append(c).append(c, 1, 2);
        sb.insert(0, 'X').insert(2, 42).insert(1, "ins").insert(0, true).insert(3, 123456789012L).insert(5, c);
        s.append('|').append(sb.toString()).append(sb.charAt(3));
        sb.setLength(12);
        sb.deleteCharAt(2);
        s.append('|').append(sb.toString());
        sb.delete(1, 4);
        s.append('|').append(sb.toString());
        return s.toString();
    }
}
