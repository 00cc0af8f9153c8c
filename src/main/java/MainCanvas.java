import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class MainCanvas extends Canvas implements Runnable, CommandListener {
	static Display display;
	static int inputState;
	static boolean active;
	static App app;
	static int[] state = new int[155];
	static long[] times = new long[10];
	static String[] mesbuf = new String[32];
	static String[] strings;
	static String[] extraStrings;
	static int[] colors = { 0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950,
			15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0 };
	static Image[] images;
	static int[] imageKeys;
	static String[] imageNames;
	static int[] defaultColorData;
	static int[] colorData;
	static String[] lines;
	static String[] choices = null;
	static Object[] choiceData = null;
	static boolean choiceOpen = false;
	static Vector queue;
	String[] fields;
	static int[] listIds;
	static int[] listFlags;
	static int[] listValues;
	static String[] listNames;
	static long[] listTimes;
	static int[] resIds;
	static String[] resNames;
	static Object[][] HISTORY = new Object[0][];
	static int[] HIST = new int[0];
	byte[] pendingPayload = null;
	static PluginData[] plugins;
	static int[] pluginOrder;

	// Packs state[83..86] into a 20-byte block and stores it
	static void saveStateBlock() {
		// state[83] and state[84] are stored big-endian in four bytes each; state[85] and
		// state[86] keep only their low byte, so values above 255 wrap. Bytes 10 to 19 stay zero.
		byte[] b = new byte[20];
		int pos = 0;
		b[pos++] = (byte) (state[83] >> 24);
		b[pos++] = (byte) (state[83] >> 16);
		b[pos++] = (byte) (state[83] >> 8);
		b[pos++] = (byte) state[83];
		b[pos++] = (byte) (state[84] >> 24);
		b[pos++] = (byte) (state[84] >> 16);
		b[pos++] = (byte) (state[84] >> 8);
		b[pos++] = (byte) state[84];
		b[pos++] = (byte) state[85];
		b[pos++] = (byte) state[86];
		saverope(141588, b);
		commitStore();
	}

	int getKeyPressed() {
		// A pending key in state[13] takes priority over the held key in state[12] and is used
		// once. Clearing state[14] with it lets that key pass the repeat check below.
		int k = state[12];
		if (state[13] >= 0) {
			k = state[13];
			state[13] = -1;
			state[14] = -1;
		}
		if (k == 65534 || k == 65535) {
			state[12] = -1;
		}
		// The same key again within 400 ms returns -1. A different key restarts the timer.
		if (k == state[14]) {
			if (System.currentTimeMillis() - times[2] < 400L) {
				return -1;
			}
		} else {
			state[14] = k;
			times[2] = System.currentTimeMillis();
		}
		if (k == 65534 || k == 65535) {
			resetGameKeys();
		}
		return k;
	}

	void resetGameKeys() {
		state[12] = -1;
		state[13] = -1;
		state[14] = -1;
		state[17] = 2;
		state[15] = -1;
		state[14] = -1;
		inputState = 0;
		clearPendingInput();
		state[153] = -1;
	}

	static void sleep(int a) {

		try {
			Thread.sleep(a);
		} catch (Throwable t) {
		}
	}

	static void set_colahh(int a, boolean rebuild) {
		int[] b = colorData;
		if (a < 0)
			b = defaultColorData;
		// colorData holds 22 R,G,B triples. For example {255,128,0} packs to 255<<16 | 128<<8 | 0
		// = 16744448.
		for (int i = 0; i < 22; i++) {
			colors[i] = b[i * 3] << 16 | b[i * 3 + 1] << 8
					| b[i * 3 + 2];
		}
		// With a < 0 the defaults overwrite the custom table. Otherwise colorData is copied onto
		// itself.
		System.arraycopy(b, 0, colorData, 0, b.length);
		if (rebuild) {
			buildSettingsMenu();
		}
	}

	/**
	 * Returns the end index of the next line that fits mx pixels. A newline ends the line earlier,
	 * and the returned index is just past it.
	 */
	static int getLine(Font font, String str, int begin, int mx) {
		int ep = isAlnum(font, str, begin, str.length() - begin, mx);
		int crpos = str.indexOf('\n', begin);
		if (crpos >= 0 && crpos < ep)
			return crpos + 1;

		return ep;
	}

	/**
	 * Returns the index of the first character that does not fit in mx pixels. A character is kept
	 * when the width lands exactly on mx. With widths of 6 and mx 20, the sum reaches 24 after
	 * four characters, so begin + 3 is returned. If the first character alone is wider than mx,
	 * begin is returned.
	 */
	static int isAlnum(Font font, String str, int begin, int strl, int mx) {
		int w = 0, cindex = begin, endpont = begin + strl;
		while (w < mx && cindex < endpont) {
			w += font.charWidth(str.charAt(cindex++));
		}

		if (w > mx) {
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
	 * Reads the tab list written by saveMainHeader from the same 8192-byte slot. The layout is a
	 * count byte, the selected-tab byte, then per tab a type byte followed by either a URL, an
	 * index byte and a string list (type 1) or an int id.
	 */
	void setMainHeader() {
		try {
			byte[] b = loadrope(141708, 8192);
			ByteArrayInputStream bIn = new ByteArrayInputStream(b);
			int count = readuint8(bIn);
			int tag = readuint8(bIn);
			for (int loop = 0; loop < count; loop++)
			{
				int husk = readuint8(bIn);
				if (husk == 1)
				{
					push_tab(strings[6], husk, 0);
					Object[] _d = HISTORY[HISTORY.length - 1];
					int[] i = (int[]) _d[1];
					String[] s = (String[]) _d[2];
					Font f = (Font) _d[4];
					String[] mov = (String[]) _d[10];
					byte[][] b3 = (byte[][]) _d[11];
					byte[][][] b4 = (byte[][][]) _d[12];
					int[][] mbtn = (int[][]) _d[13];
					String[][] mact = (String[][]) _d[14];
					int[][] mdrag = (int[][]) _d[5];
					String[] mdrags = (String[]) _d[6];
					String burl = readString(bIn);

					i[70] = readuint8(bIn);
					int movcnt = readuint8(bIn);
					for (int m = 0; m < movcnt; m++) {
						mov[m] = readString(bIn);
					}

					s[3] = burl;
					_d[0] = burl;
					// The saved index picks from the strings just read, so it must be below
					// movcnt.
					s[10] = "MV:" + mov[i[70]];
				} else {
					int sel = readInt(bIn);
					if (App.mode >= 2 && state[79] == sel) {
						push_tab(new StringBuffer().append("C").append(sel).toString(), husk, 0);
					} else {
						push_tab(Integer.toString(sel), husk, 0);
					}
				}
				if (loop == tag) {
					state[18] = loop;
				}
			}

			bIn.close();
			bIn = null;

		} catch (Throwable ex) {
			HISTORY = new Object[0][];
			HIST = new int[0];
		}
	}

	void saveMainHeader() {
		// Saving is skipped while state[66] is nonzero.
		if (state[66] != 0)
		{
			return;
		}

		// Drop tabs from the end until the saved list fits
		for (int top = HISTORY.length; top >= 0; top--)
		{
			try {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream(8192);
				// The count byte is a placeholder, patched below once the number of written tabs
				// is known. Above 255 it wraps.
				writeuint8(bOut, 0);
				writeuint8(bOut, state[18]);

				int count = 0;
				for (int loci = 0; loci < top; loci++)
				{
					if (HISTORY[loci] == null) {
						continue;
					}

					if (HIST[loci] == 1) {
						Object[] _d = HISTORY[loci];
						int[] i = (int[]) _d[1];
						String[] s = (String[]) _d[2];
						Font f = (Font) _d[4];
						int[][] mdrag = (int[][]) _d[5];
						String[] mdrags = (String[]) _d[6];
						String[] mov = (String[]) _d[10];
						byte[][] b3 = (byte[][]) _d[11];
						byte[][][] b4 = (byte[][][]) _d[12];
						int[][] mbtn = (int[][]) _d[13];
						String[][] mact = (String[][]) _d[14];
						// A type-1 tab is written only when its index is non-negative, and any
						// other tab only when its id is positive.
						if (i[70] >= 0) {
							writeuint8(bOut, HIST[loci]);
							writeString(bOut, s[3]);
							writeuint8(bOut, i[70]);
							int movcnt = 0;
							for (int j = 0; j < mov.length; j++) {
								if (mov[j] != null) {
									movcnt++;
								}
							}
							writeuint8(bOut, movcnt);
							// Null entries are skipped, so the list is reloaded compacted.
							for (int j = 0; j < mov.length; j++) {
								if (mov[j] != null) {
									writeString(bOut, mov[j]);
								}
							}
							count++;
						}
					} else {
						int[] i = (int[]) HISTORY[loci][1];
						if (i[0] > 0) {
							writeuint8(bOut, HIST[loci]);
							writeInt(bOut, i[0]);
							count++;
						}
					}
				}
				byte[] b = bOut.toByteArray();
				bOut.close();
				bOut = null;
				b[0] = (byte) count;
				if (b.length > 8192)
				{
					continue;
				}

				saverope(141708, b);
				commitStore();
				break;

			} catch (Throwable e) {
			}
		}
		return;
	}

	int existTab(int i) {
		int l = 0;
		while (l < HISTORY.length) {
			Object[] _d = null;
			if (HIST[l] == 1) {
				// A type-1 tab is matched through the object in its slot 20 instead of its own
				// data.
				_d = (Object[]) HISTORY[l][20];
			} else {
				_d = HISTORY[l];
			}
			if (_d == null) {
				l++;
				continue;
			}
			if (((int[]) _d[1])[0] == i) {
				return l;
			}
			l++;
		}
		return -1;
	}

	int openTabBg(String headers, String url) {
		try
		{
			String s = resolve_fullurl(headers, url);

			String obj0 = null, s0 = null;
			// Text after '?' either names a remote payload (prefix strings[43], URL after the
			// first nine characters) or is itself the payload.
			int atp = s.indexOf('?');
			if (atp >= 0) {
				String qry = s.substring(atp + 1);

				s = s.substring(0, atp);

				if (qry.startsWith(strings[43])) {
					s0 = qry.substring(9);
					if (s0.startsWith(strings[4])) {
						s0 = null;
					}

					if (s0 != null) {
						s0 = resolve_fullurl(headers, s0);
					}
				} else {
					obj0 = qry;
					s0 = null;
				}
			}

			int pid = -1;
			for (int i = 0; i < plugins.length; i++) {
				if (plugins[i].url.equals(s)) {
					pid = plugins[i].id;
					break;
				}
			}

			// An unknown plugin is downloaded and installed, then looked up again by URL.
			if (pid < 0) {
				set_mestr(strings[438]);
				byte[] r = getresread(12, s, null, null);
				if (r != null) {
					int installed = installPackage(r, s, 0, 0);
					mesbuf[1] = null;
					if (installed < 0) {
						return -1;
					}
					for (int i = 0; i < plugins.length; i++) {
						if (plugins[i].url.equals(s)) {
							pid = plugins[i].id;
							break;
						}
					}
				} else {
					runMenu(strings[437], -1);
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
						pver = plugins[i].version;
						purl = plugins[i].url;
						break;
					}
				}
				if (obj0 != null) {
					// getBytes uses the platform default encoding.
					payload = obj0.getBytes();
				} else if (s0 != null) {
					String chk = new StringBuffer().append(pname).append(strings[448]).append(s0).append(")").toString();
					// A remote payload is fetched only when the user answers 0 to the
					// confirmation.
					int ck = runMenu(chk, 0);
					if (ck != 0) {
						return -1;
					}
					payload = getresread(13, s0, purl, null);
				}
				// The payload is handed over through this field; null when the URL had no query.
				pendingPayload = payload;
				return pid;
			}
			return -1;
		} catch (Throwable t) {
		}
		return -1;
	}

	int newPlugin(String bgurl, String theurl, boolean isnewreq, boolean newpart, int mtapop) {
		try {

			String s = resolve_fullurl(bgurl, theurl);
			if (!isnewreq) {
				set_mestr(strings[458]);
			}

			// Response layout: a uint16 count, then per package a name string, an int length and
			// that many bytes.
			byte[] headers = getresread(14, s, null, null);
			if (headers != null) {
				InputStream bIn = new ByteArrayInputStream(headers);
				int c = readuint16(bIn);
				PluginData[] ps = new PluginData[c];
				byte[][] spkgs = new byte[c][];
				boolean[] install = new boolean[c];
				int pid = -1;
				for (int i = 0; i < c; i++) {
					String pkgfile = readString(bIn);
					int pkglen = readInt(bIn);
					// The length is checked against the remaining bytes before allocating. One bad
					// package aborts the whole batch before anything is installed.
					if (pkglen < 0 || pkglen > bIn.available()) {
						return -1;
					}
					byte[] pkg = new byte[pkglen];
					bIn.read(pkg);
					ps[i] = readPluginFile(pkg, true);
					if (ps[i] == null) {
						return -1;
					}
					spkgs[i] = pkg;
					ps[i].url = pkgfile;

					boolean installNew = true;
					for (int i2 = 0; i2 < plugins.length; i2++) {
						if (ps[i].url.equals(plugins[i2].url)) {
							installNew = false;
							// The result is the first already-installed match, or else the first
							// newly installed package.
							if (pid < 0)
								pid = plugins[i2].id;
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
						newPackageSzTotal += ps[i].size + ps[i].dataSize;
					}
				}
				// Plugins that are not excluded share a fixed 204800-byte budget. A batch that
				// does not fit installs nothing.
				int freeSzTotal = 204800;
				for (int i = 0; i < plugins.length; i++) {
					if (!plugins[i].excluded) {
						freeSzTotal -= plugins[i].size + plugins[i].dataSize;
					}
				}
				if (freeSzTotal < newPackageSzTotal) {
					runMenu(strings[441], -1);
					return -1;
				}

				int installed = 0;
				for (int i = 0; i < ps.length; i++) {
					if (install[i]) {
						installed++;
						String pkgfile = ps[i].url;
						byte[] pkg = spkgs[i];
						insPLGN(ps[i], pkgfile, pkg, i, mtapop);
						if (pid < 0)
							pid = ps[i].id;
					}
					set_mestr(new StringBuffer().append("Install...(").append(i + 1).append("/").append(c).append(")").toString());
				}

				set_mestr("WRITE");
				Save_entries();
				set_mestr("END");
				// Only a non-new request returns the plugin id. A new request falls through to -1.
				if (!isnewreq) {
					return pid;
				}
			} else if (!isnewreq) {
				runMenu(strings[437], -1);
			}
		} catch (Throwable e) {
		}
		return -1;
	}

	static byte[] wrapRequest(byte[] a, int vend) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeInt(bOut, state[48]);
			writeInt(bOut, 0);
			writeuint8(bOut, 1);

			// writeRecord's result in state[47] is the token that findRecord uses to match the
			// reply. Each call overwrites it, so callers read it right after.
			state[47] = writeRecord(bOut, a, vend);
			byte[] b = bOut.toByteArray();
			bOut.close();
			bOut = null;

			return b;
		} catch (Throwable e) {
		}
		return null;
	}

	byte[] getresread(int res, String cookie, String atp, byte[] ext) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeuint16(bOut, 7);
			writeInt(bOut, state[48]);
			writeuint16(bOut, 0);
			writeuint8(bOut, res);
			writeString(bOut, cookie);
			// Only request 13 carries a referrer (empty when null) and an optional length-prefixed
			// extra block.
			if (res == 13) {
				if (atp != null) {
					writeString(bOut, atp);
				} else {
					writeString(bOut, "");
				}
				if (ext != null) {
					writeInt(bOut, ext.length);
					bOut.write(ext);
				}
			}

			writeuint16(bOut, 755);
			// This is the same state[60] that selects localized plugin names.
			writeuint8(bOut, state[60]);
			byte[] bua = bOut.toByteArray();
			bOut.close();
			bOut = null;

			byte[] body = wrapRequest(bua, 0);
			int iseq_token = state[47];

			return findRecord(fetch(strings[3], body), iseq_token);
		} catch (Throwable th) {
		}
		return null;
	}

	void getres(String cookie, byte[] atp, Object[] _id) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			writeuint16(bOut, 7);
			writeInt(bOut, state[48]);
			writeuint16(bOut, 0);
			writeuint8(bOut, 13);
			writeString(bOut, cookie);
			writeString(bOut, "");
			if (atp != null) {
				writeInt(bOut, atp.length);
				bOut.write(atp);
			}

			byte[] bua = bOut.toByteArray();
			bOut.close();
			bOut = null;

			byte[] body = wrapRequest(bua, 0);
			// The token is kept in state[134] because the download completes later and state[47]
			// may be overwritten by then.
			state[134] = state[47];
			download_https(strings[3], body, _id, 0);
		} catch (Throwable th) {
		}
	}

	void load_EntrysBookmark() {
		try {
			byte[] r = loadrope(149900, 15360);
			ByteArrayInputStream bIn = new ByteArrayInputStream(r);
			r = null;

			state[129] = readInt(bIn);
			if (state[129] == 0) {
				// A stored zero is replaced by 1.
				state[129] = 1;
			}

			int Entrys__ = readuint8(bIn);
			plugins = new PluginData[Entrys__];
			int seek = 0;

			for (int i = 0; i < Entrys__; i++) {
				PluginData plg = new PluginData();
				Update_EntrysObj(plg, bIn);
				// Plugin data lies back to back from 165260, each taking size + dataSize bytes.
				// Only the first size bytes are loaded here.
				byte[] icon = loadrope(165260 + seek, plg.size);
				if (icon != null) {
					InsertResObj(icon, plg);
				}
				seek += plg.size + plg.dataSize;

				plugins[i] = plg;
			}
			bIn.close();
			bIn = null;

		} catch (Throwable e) {
		}
		// Runs even after a failed load, so the order list is rebuilt against whatever plugins
		// holds.
		chlineochlist();
	}

	static void Save_entries() {
	}

	void Update_EntrysObj(PluginData plugin, InputStream bIn) throws Throwable {
		// A tag with no case here reads no value, so its bytes would be taken as the next tag.
		// Writers must use only these tags.
		int fieldCount = readuint8(bIn);
		for (int i = 0; i < fieldCount; i++) {
			int field = readuint8(bIn);
			if (field == 0) {
				plugin.id = readInt(bIn);
			} else if (field == 1) {
				plugin.size = readInt(bIn);
			} else if (field == 2) {
				plugin.name = readString(bIn);
			} else if (field == 3) {
				plugin.detail = readString(bIn);
			} else if (field == 4) {
				plugin.note = readString(bIn);
			} else if (field == 5) {
				plugin.dataSize = readInt(bIn);
			} else if (field == 6) {
				plugin.version = readuint8(bIn);
			} else if (field == 7) {
				plugin.extra = readString(bIn);
			} else if (field == 8) {
				plugin.option = readString(bIn);
			} else if (field == 9) {
				plugin.url = readString(bIn);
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

	static void chlineochlist() {
		byte[] b = loadrope(370060, 1024);
		int loadi = 0;
		// Layout: a big-endian uint16 count, then 4-byte ids. 1024 bytes hold at most (1024 - 2) /
		// 4 = 255 ids.
		int l = ((b[loadi++] & 0xff) << 8) | (b[loadi++] & 0xff);
		pluginOrder = new int[l];
		for (int i = 0; i < pluginOrder.length; i++) {
			l = ((b[loadi++] & 0xff) << 24) | ((b[loadi++] & 0xff) << 16) | ((b[loadi++] & 0xff) << 8) | (b[loadi++] & 0xff);
			pluginOrder[i] = l;
		}
		updateaiiLH();
	}

	static void saveOrderList() {
		updateaiiLH();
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
			saverope(370060, b);
		} catch (Throwable ex) {
		}
	}

	// Plugin name in the current language, falling back to the default name
	static String localizedName(PluginData data) {
		String name = data.name;
		String caption = data.caption;
		String local = "";
		String localCaption = "";
		if (state[60] == 0) {
			local = data.name0;
			localCaption = data.caption0;
		} else if (state[60] == 1) {
			local = data.name1;
			localCaption = data.caption1;
		}
		// For language 0 or 1 the localized field must not be null. Any other state[60] keeps the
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
		if (state[60] == 0) {
			local = data.caption0;
		} else if (state[60] == 1) {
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
		if (state[60] == 0) {
			local = data.summary0;
		} else if (state[60] == 1) {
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
	static void updateaiiLH() {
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
			writeInt(bOut, state[129]);
			writeuint8(bOut, plugins.length);

			for (int i = 0; i < plugins.length; i++) {
				PluginData po = plugins[i];
				if (po.excluded) {
					continue;
				}

				byte[] b2 = Save_EntrysObj(po);
				bOut.write(b2);
			}

			byte[] b = bOut.toByteArray();
			bOut.close();
			bOut = null;

			// The limit matches the 15360 bytes that load_EntrysBookmark reads back.
			if (b.length >= 15360) {
				return false;
			}

			saverope(149900, b);
			commitStore();
			// The order list is saved after the entries and the menus are rebuilt last, so they
			// see the stored set.
			saveOrderList();
			Save_entries();
			buildPluginMenu();
			buildSettingsMenu();
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}
}
