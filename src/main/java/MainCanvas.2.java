import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

//-------- UI and canvas management

// Main canvas: key and pointer input, soft key commands, text prompt,
// record store access and drawing helpers
class MainCanvas extends Canvas implements Runnable, CommandListener {
	static boolean keyReleaseLocks = false;
	static int mode;  // bit mask of keys currently held down
	static boolean paused;
	static int[] state = new int[155];
	static long[] times = new long[10];
	static Graphics g;
	static Image[] img;
	static int[] imgSizes;
	static String[] imgPaths;
	static String[] fontPaths;
	static String[] programNames;
	static int[] fontSizes;
	static int[] programSizes;
	static int[] programFlags;
	static String[] programPaths;
	static String[] programTitles;
	static Image backImg;
	static char[] inputBuffer = new char[5];
	static Object[][] cachedApps = new Object[0][];
	// 1 where the cached entry wraps the running program in its slot 20
	static int[] cachedAppKinds = new int[0];
	static Image background;


	// start addresses of the records in the "r" record store; the last entry is the end of the last record
	static int[] rmsOffsets = {
		0, 21480, 72680, 82920, 134120, 134220, 141588, 141708, 149900, 370060, 500000 };
	static int lastrec = -1;
	static byte[] lastrecProt = null;

	// Display of the MIDlet
	public static Display display;
	// class used to load resources
	static Class resourceClass;

	public void keyReleased(int k) {
		int cmd = convertKey(k);
		Object[] prg1 = null;
		if (state[18] < cachedApps.length) {
			if (cachedAppKinds[state[18]] == 1) {
				prg1 = (Object[]) cachedApps[state[18]][20];
			} else {
				prg1 = cachedApps[state[18]];
			}
		}
		// Remapping applies only while a cached program is selected and state[20] is positive.
		// Otherwise the converted key code itself is the bit index. The keys configured in
		// state[109..112] are checked before the digits, so they win on a clash.
		if (prg1 != null && state[20] > 0) {
			if (cmd == state[112])
				cmd = 16;
			else if (cmd == state[109])
				cmd = 17;
			else if (cmd == state[111])
				cmd = 18;
			else if (cmd == state[110])
				cmd = 19;
			else {
				switch (cmd) {
				case Canvas.KEY_NUM0:
					cmd = 0;
					break;
				case Canvas.KEY_NUM1:
					cmd = 1;
					break;
				case Canvas.KEY_NUM2:
					cmd = 2;
					break;
				case Canvas.KEY_NUM3:
					cmd = 3;
					break;
				case Canvas.KEY_NUM4:
					cmd = 4;
					break;
				case Canvas.KEY_NUM5:
					cmd = 5;
					break;
				case Canvas.KEY_NUM6:
					cmd = 6;
					break;
				case Canvas.KEY_NUM7:
					cmd = 7;
					break;
				case Canvas.KEY_NUM8:
					cmd = 8;
					break;
				case Canvas.KEY_NUM9:
					cmd = 9;
					break;
				case Canvas.KEY_STAR:
					cmd = 10;
					break;
				case Canvas.KEY_POUND:
					cmd = 11;
					break;
				case 8:
					cmd = 20;
					break;
				case 0:
					cmd = 24;
					break;
				default:
					cmd = -1;
				}
			}
		}
		state[12] = -1;
		if (cmd >= 0) {
			// Clears the released key's bit in the held-key mask. Unmapped keys become -1 and
			// leave the mask unchanged.
			mode &= 0xffffff ^ 1 << cmd;
		}
	}

	public int getKeyMask() {
		return mode;
	}


	// shows a text box with the given initial text and waits until it is closed;
	// returns the entered text, or null when cancelled
	String promptText(String msg, int i) {
		try {
			if (msg == null) msg = "";
			state[113] = 1;
			TextBox tb = new TextBox("Input text", msg, 5120, i);
			tb.addCommand(new Command("OK", Command.OK, 1));
			tb.addCommand(new Command("Cancel", Command.CANCEL, 2));
			tb.setCommandListener(this);
			display.setCurrent((Displayable) (tb));
			// Waits until commandAction sets state[113] to 2 (OK) or 3 (Cancel), so this must not
			// run on the thread that delivers commands. times[3] is kept current meanwhile.
			while (state[113] == 1) {
				sleep(100);
				times[3] = System.currentTimeMillis();
			}
			flushState();
			times[3] = System.currentTimeMillis();
			if (state[113] == 3) {  // Cancel
				state[113] = 0;
				display.setCurrent(this);
				sleep(200);
				return null;
			}
			display.setCurrent(this);
			sleep(200);
			flushState();
			// get text
			state[113] = 0;
			return tb.getString();
		} catch (Throwable t) {
			// retry without input constraints
			if (i!=0) return promptText(msg, 0);
			return null;
		}
	}

	static byte[] readResource(String filen) {
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			InputStream m = resourceClass.getResourceAsStream("/"+filen);
			byte pl[] = new byte[1024];
			int i;
			while ((i = m.read(pl)) > 0) bytearrayoutputstream.write(pl, 0, i);
			pl = bytearrayoutputstream.toByteArray();
			m.close();
			m = null;
			bytearrayoutputstream.close();
			bytearrayoutputstream = null;
			System.gc();
			return pl;
		} catch (Throwable t) {
			System.gc();
			return null;
		}
	}
	// translate a byte address into the id of the record that holds it
	static int fileOffset(int i) {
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
	static void createForRecordSizes() {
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
		int f = fileOffset(off);  // id of the record to read
		int b = recordOffset(off);
		try {
			lastrec = f;
			RecordStore rs = RecordStore.openRecordStore("r", true);
			// read record
			try {
				byte prev[] = rs.getRecord(f);
				lastrecProt = prev;
				// The copy is bounds-checked before anything is copied, so a range that runs past
				// the record end leaves out all zeros. On any failure the caller still gets a
				// zero-filled array of len bytes.
				System.arraycopy(prev, b, out, 0, len);
			} catch (Throwable t) {}
			rs.closeRecordStore();
		} catch (Throwable t) {}
		return out;
	}


	static boolean writeRecord(int off, byte[] data) {
		try {
			int f = fileOffset(off);  // id of the record to write
			int b = recordOffset(off);
			// check for free memory; if the probe fails, drop images to free some for RecordStore access
			try {
				System.gc();
				// The probe allocates twice the span from rmsOffsets[f] to rmsOffsets[f+1]. If
				// that fails, the images are dropped before the store is opened.
				int dataSize = 2*(rmsOffsets[f+1]-rmsOffsets[f]);
				byte[] strct= new byte[dataSize];
				strct = null;
				System.gc();
			} catch (Throwable t) {
				backImg = null;
				background = Image.createImage(1,1);
				System.gc();
			}
			RecordStore rs = RecordStore.openRecordStore("r", true);
			// update record
			try {
				byte prev[] = rs.getRecord(f);
				System.arraycopy(data, 0, prev, b, data.length);
				rs.setRecord(f, prev, 0, prev.length);
			} catch (Throwable t) {}
			rs.closeRecordStore();
			System.gc();
		} catch (Throwable t) {
			System.gc();
			return false;
		}
		return true;
	}

	static void initializeDebugRecord() {
	}

	String[] liveCmds = new String[2];
	Command[] sysCmds = new Command[2];

	void setSoftLabels(String s1, String s2) {
		// Nothing is changed when both labels are unchanged. A null s1 always takes the update
		// path.
		if (sysCmds[0]!= null && sysCmds[1] != null &&
				sysCmds[0].getLabel().equals(s1) && sysCmds[1].getLabel().equals(s2)) return;
		if (sysCmds[1] != null) {
			((Displayable) this).removeCommand(sysCmds[1]);
			sysCmds[1] = null;
		}
		if (sysCmds[0] != null) {
			((Displayable) this).removeCommand(sysCmds[0]);
			sysCmds[0] = null;
		}
		liveCmds[0] = s1;
		liveCmds[1] = s2;
		if (s1 != null && s1.length() == 0) {
			sysCmds[0] = null;
		}
		if (s2 != null && s2.length() == 0) {
			sysCmds[1] = null;
		}
	}


	//-------- gestures

	// position where the pointer went down, and its current position
	static int mouseDown, mouseDownKey;
	static int currentKey, offset;
	static boolean pointerDown;
	static boolean pointerUsed;

	static int downID = -1;  // soft key area that is pressed down
	static long mouseDownTime = 0L;

	/** Button id of the left soft key. */
	static final int ID_CUSTOM_SOFTKEY0 = 0xfffe;
	/** Button id of the right soft key. */
	static final int ID_CUSTOM_SOFTKEY1 = 0xffff;


	public void pointerPressed(int x, int y) {
		downID = -1;
		// presses below the screen area hit the soft keys
		if (paused && y >= state[1]) {
			if (x < state[6]*5) {
				downID = ID_CUSTOM_SOFTKEY0;
			} else if (x >= state[0]-state[6]*5) {
				downID = ID_CUSTOM_SOFTKEY1;
			}
			repaint();
			return;
		}


		mouseDown = x;
		mouseDownKey = y;
		currentKey = x;
		offset = y;
		pointerDown = true;
		mouseDownTime = System.currentTimeMillis();
		pointerUsed = true;
	}
	public void pointerDragged(int x, int y) {
		currentKey = x;
		offset = y;
	}
	public void pointerReleased(int x, int y) {
		if (downID == ID_CUSTOM_SOFTKEY0 || downID == ID_CUSTOM_SOFTKEY1) {
			final int id2 = downID;
			times[3] = System.currentTimeMillis();
			Object[] prg = null;
			if (state[18] < cachedApps.length) {
				if (cachedAppKinds[state[18]] == 1) {
					prg = (Object[]) cachedApps[state[18]][20];
				} else {
					prg = cachedApps[state[18]];
				}
			}

			downID = 0;
			repaint();
			// With a running program, the left key asks its JavaVM to switch and the right key
			// posts 22. Otherwise the soft key id is left in state[13].
			if (prg != null && state[20] > 0) {
				if (id2 == ID_CUSTOM_SOFTKEY0) {
					JavaVM v2 = (JavaVM) prg[3];
					state[130] = 1;
					v2.switchRequested = true;
				} else {
					state[12] = 22;
					state[13] = 22;
					state[14] = -1;
				}
				// The soft key press never set the pointer fields, so returning here leaves them
				// untouched.
				return;
			}

			if (id2 == ID_CUSTOM_SOFTKEY0)
				state[13] = ID_CUSTOM_SOFTKEY0;
			else
				state[13] = ID_CUSTOM_SOFTKEY1;
		}

		currentKey = -1;
		offset = -1;
		pointerDown = false;
	}

	void resetPointer() {
		mouseDown = -1;
		mouseDownKey = -1;
		currentKey = -1;
		offset = -1;
		pointerDown = false;
		mouseDownTime = 0L;
	}

	// touch areas: id, x, y, width, height per slot
	int[][] imgHit = new int[100][10];
	int highestSet = -1;

	void clearHitAreas() {
		for (int j = 0; j < imgHit.length; j++) {
			// Only the id is reset; a negative id disables the slot.
			imgHit[j][0] = -1;
		}
		highestSet = -1;
	}

	// registers a touch area with the given id in slot button
	void addHitArea(int button, int x, int y, int dx, int dy, int id) {
		// button must be 0 to 99.
		imgHit[button][0] = id;
		imgHit[button][1] = x;
		imgHit[button][2] = y;
		imgHit[button][3] = dx;
		imgHit[button][4] = dy;
		if (button > highestSet) highestSet = button;
	}

	// returns the area under the pointer while it is down; after release,
	// 200 + id of the area it was last over, or 199 if none
	int pollHit() {
		int hit = -1;
		for (int i = 0; i <= highestSet; i++) {
			if (imgHit[i][0] < 0) continue;
			int x2= imgHit[i][1];
			int y2= imgHit[i][2];
			int dx= imgHit[i][3];
			int dy= imgHit[i][4];
			if (currentKey >= x2 &&
					offset >= y2 &&
					currentKey < x2+dx &&
					offset < y2+dy) {
				// Later slots overwrite earlier matches, so on overlap the highest slot wins.
				// Areas are half-open: x=10, dx=20 covers x 10 to 29.
				hit = imgHit[i][0];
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
					return 200 + mouseDownID;
			} else {
				return 199;
			}
		} else {
			mouseState = 0;
		}
		return -1;
	}
	int mouseState = 0;
	int mouseDownID = 0;

	public void commandAction(Command c, Displayable d) {
		int prio = c.getPriority();
		if (d == this) {
			times[3] = System.currentTimeMillis();
			Object[] prg = null;
			if (state[18] < cachedApps.length) {
				if (cachedAppKinds[state[18]] == 1) {
					prg = (Object[]) cachedApps[state[18]][20];
				} else {
					prg = cachedApps[state[18]];
				}
			}
			if (prg != null && state[20] > 0) {
				// Priority 0 counts as the left soft key and any other priority as the right,
				// matching pointerReleased.
				if (prio == 0) {
					JavaVM v2 = (JavaVM) prg[3];
					state[130] = 1;
					v2.switchRequested = true;
				} else {
					state[12] = 22;
					state[13] = 22;
					state[14] = -1;
				}
			} else if (prio == 0) {
				state[12] = ID_CUSTOM_SOFTKEY0;
				state[13] = ID_CUSTOM_SOFTKEY0;
				state[14] = -1;
			} else {
				state[12] = ID_CUSTOM_SOFTKEY1;
				state[13] = ID_CUSTOM_SOFTKEY1;
				state[14] = -1;
			}
		} else {
			// text box: Cancel has priority 2
			if (prio == 2) {
				state[113] = 3;
			} else {
				state[113] = 2;
			}
		}
	}

	//-------- Application interface to UI layer

	static void translateTo(Graphics g, int x, int y) {
		// translate() is relative, so subtract the current origin. For example, moving from (5,3)
		// to (10,10) translates by (5,7).
		g.translate(x-g.getTranslateX(), y-g.getTranslateY());
	}

	static void drawImageClipped(Image i, int x, int y, int clx, int cly, int clw, int clh) {
		g.setClip(x, y, clw, clh);
		// 20 is Graphics.TOP|LEFT.
		g.drawImage(i, x-clx, y-cly, 20);
		// Restores a full-screen clip in untranslated coordinates.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), state[0], state[1]);
	}
}
