import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
	static Display display;
	static int mode;
	static boolean paused;
	static ReaderMidlet midlet;

	// shared state values, addressed by slot index
	static int[] settings = new int[128 + 27];
	static long[] timers = new long[10];
	static String[] messages = new String[32];

	static String[] strings;
	static String[] labels;
	static int[] colors = { 0x000000, 0xFFFFFF, 0x0000FF,
	0xD2D2D2,
	0xF0F0F0,
	0x969696,
	0x787878,
	0x000000,
	0xFFFFFF,
	0x0000FF, 0xFFFFFF,
	0x969696, 0xF0F0F0, 0x828282, 0x0000FF, 0xB4,
	0xFFFFFF,
	0x000000,
	0xDCDCDC, 0x000000, 0xFFFFDC, 0x000000 };
	
	static Graphics graphics;
	static Font font;
	static int[] offsets;
	static int[] fontSizes;
	static Image[] images;
	static int[] codes;
	static String[] names2;
	static String[] titles;
	static String[] hints2;
	static int[] cacheDates;

	static int[] cacheTimes;

	static int[] hashes;
	static Bookmark[] bookmarks;
	static String[] names;
	static String[] choices = null;

	static Object[] pending = null;
	static boolean dirty = false;
	private static char[] charCache = new char[1024];
	static Vector bookmarkRows;
	String[] lines;
	static int[] bookmarkTypes;
	static int[] bookmarkSizes;
	static int[] bookmarkPositions;
	static String[] bookmarkTitles;

	static long[] entryTimes;
	static String[] entryUrls;
	static int[] counts;
	static int[] counts2;
	static int[] entryFlags;
	static int[] entryValues;

	
	static String[] hints;
	static String[] captions;
	static Image backBuffer;

	void applyFormValues(Object[] v) {
		int[] g = (int[]) v[1];
		String[] su = (String[]) v[2];
		Font f = (Font) v[4];
		int[][] fo = (int[][]) v[5];
		String[] x = (String[]) v[6];
		String[] sf = (String[]) v[10];
		byte[][] fm = (byte[][]) v[11];
		byte[][][] fr = (byte[][][]) v[12];
		int[][] fn = (int[][]) v[13];
		String[][] fu = (String[][]) v[14];
		g[45] = fn[g[70]][0];
		g[46] = fn[g[70]][1];
		g[47] = fn[g[70]][2];
		g[48] = fn[g[70]][3];
		try {
			if (fu[g[70]] != null) {
				String[] frv = fu[g[70]];

				int k = 0;
				// Stored values are used in field order. A null value still uses up its field.
				// Only fields of types 5 to 8 use up a value, and a value that fails to parse ends
				// the loop silently.
				for (int i = 0; i < fo.length; i++) {
					if (k >= frv.length)
						break;
					int t = fo[i][5];
					if (frv[k] == null) {
						k++;
						continue;
					}
					switch (t) {
					case 5:
						fo[i][10] = Integer.parseInt(frv[k]);
						k++;
						break;
					case 6:
						fo[i][10] = Integer.parseInt(frv[k]);
						k++;
						break;
					case 7:
						x[fo[i][9]] = frv[k];
						k++;
						break;
					case 8:
						x[fo[i][9]] = frv[k];
						k++;
						break;
					}
				}
			}
		} catch (Throwable x2) {
		}
	}

	static void vibrate(int d) {
		// Vibration happens only once the back buffer has been created.
		if (backBuffer != null) {
			display.vibrate(d);
		}
	}

	void saveState(Object[] v) {
		int[] g = (int[]) v[1];
		String[] su = (String[]) v[2];
		Font f = (Font) v[4];
		g[76] = 1;
		try {
			int size = 76800;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			writeU16(data, 0x7);
			writeInt(data, settings[48]);
			writeU16(data, settings[125]);
			writeU8(data, 1);
			writeInt(data, g[22]);
			// The requested length is the range g[22] to g[23], capped at 76800.
			int amount = g[23] - g[22];
			if (amount < size)
				size = amount;
			writeInt(data, size);
			byte[] content = data.toByteArray();
			data.close();
			data = null;
			byte[] packet = buildPacket(content, 0);
			g[72] = settings[47];
			settings[45] = 1;
			startDownload(strings[3], packet, v, 2);
		} catch (Throwable th) {
			g[76] = 1;
		}
	}

	void releaseImages(Object[] v) {
		try {
			int[][] fo = (int[][]) v[5];
			String[] x = (String[]) v[6];
			Image[] images = (Image[]) v[7];
			int[] ex = (int[]) v[24];
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					images[i] = null;
				}
			}

			Object[] pin = (Object[]) v[21];
			for (int i = 0; i < pin.length; i += 3) {
				pin[i] = null;
				pin[i + 1] = null;
				pin[i + 2] = null;
			}
			pin = null;
			v[7] = null;
			v[8] = null;

		} catch (Throwable x) {
		}
	}

	void onShow(Object[] v) {
	}

	void onHide(Object[] v) {
	}

	static void logMessage(String str) {
	}
	
	int computeFrameRate() {
		long time = System.currentTimeMillis();
		int update = (int) (time - timers[1]);
		timers[1] = time;

		// The step scales with elapsed milliseconds. With settings[81] at 3 and 100 ms elapsed it
		// is 3 * 100 / 50 = 6.
		int counter = settings[81] * update / 50;

		int check = (int) (time - timers[0]);
		// settings[76] must stay below 150, otherwise the division below is by zero or by a
		// negative value.
		int reference = 150 - settings[76];

		if (check >= reference) {
			settings[81] += check / reference + (settings[76] / 15);
			timers[0] = time;
		}
		if (counter == 0)
			counter = 1;
		int limit = settings[75] + 5;
		// Caps the rate factor. For settings[75] = 10 it is 3 + 225 / 240 = 3, for 50 it is 3 +
		// 3025 / 240 = 15, and above 50 it grows by 2 per step.
		int log = 3 + limit * limit / 240;
		if (settings[75] > 50) {
			log = 28 + (settings[75] - 50) * 2;
		}
		if (settings[81] > log) {
			settings[81] = log;
		}
		// A pending request in settings[106] repeats the previous step once instead of using the
		// measured one.
		if (settings[106] > 0) {
			counter = settings[107];
			settings[106] = 0;
		}
		if (counter > 150) {
			counter = 150;
		}

		settings[107] = counter;

		return counter;
	}

	void resetTiming() {
		settings[82] = 0;
		settings[81] = 3;
		timers[1] = System.currentTimeMillis();
		timers[0] = System.currentTimeMillis();
	}

	void clampCursor(int dx, int dy, Object[] v) {
		int[] g = (int[]) v[1];
		String[] su = (String[]) v[2];
		Font f = (Font) v[4];
		if (g[45] < 0)
			g[45] = 0;
		if (g[46] < 0)
			g[46] = 0;
		// The cursor stays inside [0, g[12] - 3] by [0, g[13] - 5].
		if (g[45] >= g[12] - 3)
			g[45] = g[12] - 3;
		if (g[46] >= g[13] - 5)
			g[46] = g[13] - 5;

		// The view follows the cursor. When one step would cross the centered position it snaps to
		// it, otherwise it moves by the same step.
		if (dx < 0) {
			if (g[47] >= g[45] - settings[0] / 2
					&& g[47] <= g[45] - settings[0] / 2 - dx)
				g[47] = g[45] - settings[0] / 2;
			else if (g[47] >= g[45] - settings[0] / 2)
				g[47] += dx;
		}
		if (dx > 0) {
			if (g[47] <= g[45] - settings[0] / 2
					&& g[47] >= g[45] - settings[0] / 2 - dx)
				g[47] = g[45] - settings[0] / 2;
			else if (g[47] <= g[45] - settings[0] / 2)
				g[47] += dx;
		}
		if (dy < 0) {
			if (g[48] >= g[46] - settings[1] / 2
					&& g[48] <= g[46] - settings[1] / 2 - dy)
				g[48] = g[46] - settings[1] / 2;
			else if (g[48] >= g[46] - settings[1] / 2)
				g[48] += dy;
		}
		if (dy > 0) {
			if (g[48] <= g[46] - settings[1] / 2
					&& g[48] >= g[46] - settings[1] / 2 - dy)
				g[48] = g[46] - settings[1] / 2;
			else if (g[48] <= g[46] - settings[1] / 2)
				g[48] += dy;
		}
		if (g[47] > g[12] - settings[0] + 3) {
			g[47] = g[12] - settings[0] + 3;
		}
		if (g[48] > g[13] - settings[1] + 3) {
			g[48] = g[13] - settings[1] + 3;
		}
		// The lower bound is applied last, so it wins when the content is smaller than the view.
		if (g[47] < 0)
			g[47] = 0;
		if (g[48] < 0)
			g[48] = 0;
	}

	void showCommand(Object[] v) {
		setSoftLabels(strings[12], ((settings[45] > 0) ? strings[15]
				: strings[13]));
	}

	// resolves the reference ref against the base address u
	static String resolveUrl(String u, String ref) {
		if (u == null) {
			return ref;
		}
		if (ref == null) {
			return u;
		}
		if (ref.length() == 0) {
			int f = u.lastIndexOf('/');
			if (f > 0)
				u = u.substring(0, f + 1);
			return u;
		}
		// A fragment is appended to the whole base, so the base query is kept.
		if (ref.charAt(0) == '#') {
			return u + ref;
		}
		if (ref.charAt(0) == '?') {
			int qp = u.indexOf('?');
			if (qp > 0)
				u = u.substring(0, qp);
			return u + ref;
		}
		// From here on the base query never takes part in the result.
		if (u.indexOf('?') >= 0) {
			u = u.substring(0, u.indexOf('?'));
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
		scheme = getScheme(u);
		if (scheme == null) {
			scheme = "";
		} else if (scheme.equals("http")) {
			// A reference starting with "//" takes only the scheme of the base.
			if (ref.startsWith("//"))
				return "http:" + ref;

			u = u.substring(7);
			scheme = "http://";
		} else if (scheme.equals("https")) {
			if (ref.startsWith("//"))
				return "https:" + ref;

			u = u.substring(8);
			scheme = "https://";
		}
		// Scheme, base and reference are built up in the 1024-char charCache, so the joined result
		// must stay within that length.
		int g = 0;
		for (int i = 0; i < scheme.length(); i++) {
			charCache[g++] = scheme.charAt(i);
		}
		// s marks the position just after the first '/' of the base
		int s = g;
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			charCache[g++] = c;

			if (c == '/') {
				s = g;
				for (i++; i < u.length(); i++) {
					char c2 = u.charAt(i);
					charCache[g++] = c2;
				}
			}
		}
		if (ref.charAt(0) == '/') {
			return new String(charCache, 0, s - 1) + ref;
		}

		while (charCache[g - 1] != '/')
			g--;
		int i = 0;
		while (i < ref.length()) {
			if (ref.startsWith("../", i)) {
				while (g > s) {
					g--;
					if (charCache[g - 1] == '/') {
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
				charCache[g++] = c;
				if (c == '/') {
					break;
				}
			}
		}

		return new String(charCache, 0, g);
	}

	static String getScheme(String ref) {
		String scheme = null;
		if (ref.startsWith("https://")) {
			return "https";
		} else if (ref.startsWith("http://")) {
			return "http";
		}
		return scheme;
	}

	static void listBookmarks(int index, int level) {
		for (int i = 0; i < bookmarks.length; i++) {
			Bookmark bm = bookmarks[i];
			if (bm.isFolder && bm.parentSequence == index) {
				// Indentation takes the first level characters of strings[111], so that string
				// must be at least as long as the deepest folder level.
				String title = strings[111].substring(0, level) + bm.name;
				bookmarkRows.addElement(title);
				bookmarkRows.addElement(Integer.toString(bm.sequence));
				listBookmarks(bm.sequence, level + 1);
			}
		}
	}

	int pickBookmark() {
		bookmarkRows = new Vector();
		bookmarkRows.addElement(strings[536]);
		bookmarkRows.addElement("0");
		listBookmarks((int) 0, 1);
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
		flushState();
		int sn2 = lines.length;
		int es = (settings[1] - settings[7] - 9) / (settings[7] + 2);
		long tc = System.currentTimeMillis();
		while (true) {
			setSoftLabels(strings[18], strings[16]);
			int v;
			if (settings[90] > settings[89] - 1)
				settings[90] = settings[89] - 1;
			if (settings[90] <= settings[89] - es + 1)
				settings[90] = settings[89] - es + 2;
			if (settings[90] > sn2 - es)
				settings[90] = sn2 - es;
			if (settings[90] < 0)
				settings[90] = 0;

			showFrame(7);
			// Holds each frame to about 60 ms, including the time spent drawing.
			sleep(60 - (int) (System.currentTimeMillis() - tc));
			tc = System.currentTimeMillis();
			v = pollKey();

			if (sn2 >= 0) {
				if (v == settings[109]) {
					// Up and down wrap around the list ends.
					settings[89] = (settings[89] + sn2 - 1) % sn2;
					if (settings[89] == 0)
						flushState();
				}

				if (v == settings[110]) {
					settings[89] = (settings[89] + 1) % sn2;
					if (settings[89] == sn2 - 1)
						flushState();
				}
			}
			// Returns the chosen folder's sequence for keys 8 and 65534, and -1 for 65535 and 0.
			if (v == 8 || v == 65534) {
				return seqs[settings[89]];
			}
			if (v == 65535 || v == 0) {
				return -1;
			}

		}
	}

	/**
	 * True when folder i is ii itself or lies under ii through folder children. Folder parents
	 * must not form a cycle, or the recursion never ends.
	 */
	static boolean isDescendant(Bookmark[] bbm, int i, int ii) {
		if (i == ii)
			return true;
		for (int i2 = 0; i2 < bbm.length; i2++) {
			if (bbm[i2].parentSequence == ii && bbm[i2].isFolder) {
				boolean b = isDescendant(bbm, i, bbm[i2].sequence);
				if (b)
					return b;
			}
		}
		return false;
	}

	static void addHistory(String url) {
		int index = -1;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(url)) {
				index = i;
				break;
			}
		}
		String[] old = choices;
		// index >>> 31 is 1 only when index is -1, so the array grows by one for a new address and
		// keeps its length when an existing entry is moved to the front.
		choices = new String[old.length + (index >>> 31)];
		// Copying starts at slot 1 so that slot 0 stays free for the newest address.
		int k = 1;
		for (int i = 0; i < old.length; i++) {
			if (i == index)
				continue;
			choices[k] = old[i];
			k++;

		}
		choices[0] = url;
		saveHistory(choices);
	}

	static void saveHistory(String[] choices) {
		try {
			// Tries the full list first, then one entry fewer from the end each time, until the
			// stored form is under 5120 bytes. Only the stored copy is shortened; the array in
			// memory keeps every entry.
			for (int i = 0; i <= choices.length; i++) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				writeU16(data, choices.length - i);
				for (int iii = 0; iii < choices.length - i; iii++) {
					writeString(data, choices[iii]);
				}
				byte[] content = data.toByteArray();
				data.close();
				data = null;
				if (content.length < 5120) {
					writeRecordBytes(72680, content);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	static void addCacheEntry(String title, String hint) {
		Calendar c = Calendar.getInstance();
		// Date and time are packed as decimal numbers, e.g. 7 March gives 307 and 14:05 gives
		// 1405, so both fit the two-byte fields that trimCache writes.
		int date = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
		int time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);

		int index = -1;
		int hashCode = hint.hashCode();
		for (int j = 0; j < hints2.length; j++) {
			if (cacheDates[j] == date && hashes[j] == hashCode) {
				if (hints2[j].equals(hint)) {
					index = j;
				}
			}
		}
		String[] oldTitles = titles;
		String[] oldUrls = hints2;
		int[] oldDates = cacheDates;
		int[] oldTimes = cacheTimes;
		int[] oldHashes = hashes;

		// The same index >>> 31 trick applies: a new entry adds a slot, a repeat of the same
		// address on the same day only moves it to the front.
		int count = oldUrls.length + (index >>> 31);
		titles = new String[count];
		hints2 = new String[count];
		cacheDates = new int[count];
		cacheTimes = new int[count];
		hashes = new int[count];
		int k = 1;
		for (int j = 0; j < oldUrls.length; j++) {
			if (j == index)
				continue;
			titles[k] = oldTitles[j];
			hints2[k] = oldUrls[j];
			cacheDates[k] = oldDates[j];
			cacheTimes[k] = oldTimes[j];
			hashes[k] = oldHashes[j];
			k++;
		}
		titles[0] = title;
		hints2[0] = hint;
		cacheDates[0] = date;
		cacheTimes[0] = time;
		hashes[0] = hint.hashCode();
		trimCache();

		buildHistoryMenu();
	}

	static void trimCache() {
		// This condition is always true. The loop only ends once the encoded list is under 5120
		// bytes, which an empty list always is.
		while (hints2.length >= 0) {
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				writeU16(data, hints2.length);
				for (int j = 0; j < hints2.length; j++) {
					writeString(data, titles[j]);
					writeString(data, hints2[j]);
					writeU16(data, cacheDates[j]);
					writeU16(data, cacheTimes[j]);
				}
				byte[] content = data.toByteArray();
				data.close();
				data = null;
				if (content.length < 5120) {
					writeRecordBytes(77800, content);
					break;
				}
			} catch (Throwable th) {
			}
			// # remove oldest item
			String[] oldTitles = titles;
			String[] oldUrls = hints2;
			int[] oldDates = cacheDates;
			int[] oldTimes = cacheTimes;
			int[] oldHashes = hashes;
			// Drops the last entry, which is the oldest because new entries are always put at
			// index 0.
			titles = new String[oldUrls.length - 1];
			hints2 = new String[oldUrls.length - 1];
			cacheDates = new int[oldUrls.length - 1];
			cacheTimes = new int[oldUrls.length - 1];
			hashes = new int[oldUrls.length - 1];
			System.arraycopy(oldTitles, 0, titles, 0, hints2.length);
			System.arraycopy(oldUrls, 0, hints2, 0, hints2.length);
			System.arraycopy(oldDates, 0, cacheDates, 0, hints2.length);
			System.arraycopy(oldTimes, 0, cacheTimes, 0, hints2.length);
			System.arraycopy(oldHashes, 0, hashes, 0, hints2.length);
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

	String extractQuery(String url, Object[] v) {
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
			String r = query.substring(i, o);
			int p = r.indexOf('=');
			// Pairs with no '=' or with an empty name are skipped. Only the value is URL-decoded.
			if (p >= 0) {
				String name = r.substring(0, p);
				String value = r.substring(p + 1);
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
		} catch (Throwable escape) {
		}
		qbin[0] = (byte) (size >> 8);
		qbin[1] = (byte) size;
		v[9] = qbin;
		return base;
	}

	void submitForm() {
		try {
			setMessage(strings[129]);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			writeInt(data, settings[48]);
			writeInt(data, 0);
			writeU8(data, 1);
			int rlength = writeRecord(data, serialize(), 2);
			byte[] content = data.toByteArray();
			data.close();
			data = null;
			byte[] packet = fetchData(strings[3], content);
			applyResult(processState(packet, rlength));
		} catch (Throwable th) {
		}
	}

	void loadTables() {
		try {
			byte[] d = readRecordBytes(82920, 50 * 1024);
			ByteArrayInputStream data = new ByteArrayInputStream(d);
			// Record layout: a long, then a counted list of bookmark rows, then a counted list of
			// entry rows. Any read failure leaves the earlier arrays as they are.
			timers[7] = readLong(data);
			int count = readU16(data);
			bookmarkPositions = new int[count];
			bookmarkTypes = new int[count];
			bookmarkSizes = new int[count];
			bookmarkTitles = new String[count];
			entryTimes = new long[count];
			entryUrls = new String[count];
			for (int i = 0; i < bookmarkTypes.length; i++) {
				bookmarkPositions[i] = readInt(data);
				bookmarkTypes[i] = readU8(data);
				bookmarkSizes[i] = readU8(data);
				bookmarkTitles[i] = readString(data);
				entryTimes[i] = readLong(data);
				entryUrls[i] = readString(data);
			}
			count = readU16(data);
			counts2 = new int[count];
			counts = new int[count];
			entryValues = new int[count];
			entryFlags = new int[count];
			hints = new String[count];
			captions = new String[count];
			for (int i = 0; i < counts2.length; i++) {
				counts2[i] = readInt(data);
				counts[i] = readU8(data);
				entryValues[i] = readInt(data);
				entryFlags[i] = readInt(data);
				hints[i] = readString(data);
				captions[i] = readString(data);
			}

			data.close();
			data = null;
		} catch (Throwable th) {
		}
	}

	
}
