import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
	// Command IDs
	private static final int CMD_BACK = 0;
	private static final int CMD_UP = 1;
	private static final int CMD_BACKSPACE = 2;
	private static final int CMD_DOWN = 6;
	private static final int CMD_SELECT = 8;

	// Status codes
	private static final int STATUS_OK = 200;
	private static final int STATUS_ERROR = 199;

	// Draw modes
	private static final int DRAW_OPTION = 6;
	private static final int DRAW_LINKLIST = 9;
	private static final int DRAW_PIN = 18;
	private static final int DRAW_PASSWORD = 19;

	// Inputtype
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

	static Display display;

	static int mode;

	static int[] values = new int[155];

	static String[] messages = new String[32];

	static String[] strings;

	static String[] labels;

	static int[] colors = {0x000000, 0xffffff, 0x0000ff, 0xd2d2d2, 0xf0f0f0, 0x969696, 0x787878,
		0x000000, 0xffffff, 0x0000ff, 0xffffff, 0x969696, 0xf0f0f0, 0x828282, 0x0000ff, 0x0000b4, 0xffffff, 0x000000, 0xdcdcdc, 0x000000,
		0xffffdc, 0x000000};

	static Graphics graphics;
	static Font font;
	static Image[] images;
	static Image frameImage;

	static int[] linkStarts;
	static int[] linkEnds;
	static String[] linkTexts;
	static String[] linkUrls;

	static int[] savedIds;
	static int[] savedSizes;
	static int[] savedTimes;

	// Main menu
	static MenuList rootMenu = null;

	static Bookmark[] bookmarks;

	static String[] captions;

	static String[] choices = null;

	static Object[] pending = null;

	static boolean dirty = false;

	static String[] tokens;

	static char[] keyBuffer = new char[5];

	// Items of the list being shown
	static String[] currentItems;

	static MenuList currentMenu;
	static MenuList historyMenu;

	static Object[][] entries = new Object[0][];
	static int[] entryTypes = new int[0];

	static Image backBuffer;

	static Object[] activeEntry;

	static PluginData[] plugins;

	static int[] enabledPlugins;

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
						// Clears slot 20 of the entry at values[18], the selected index.
						entries[values[18]][20] = null;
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
			if (values[18] >= entries.length)
				values[18] = 0;

			// buildTabMenu resets values[18] to 0, so the selection is saved here and restored
			// into historyMenu afterwards.
			int sel = values[18];

			buildTabMenu();

			historyMenu.selected = sel;
			historyMenu.scroll = sel;

			renderOffscreen(values[18] < entries.length);

			values[132] = 0;
		}
	}

	// Rebuilds menu based on the current tabs
	void buildTabMenu() {
		rootMenu.selected = 0;
		rootMenu.scroll = 0;

		// One row per entry plus a final row that leads back to rootMenu.
		historyMenu = new MenuList(null, entries.length + 1);

		for (int i = 0; i < entries.length; i++) {
			historyMenu.titles[i] = (String)entries[i][0];
			historyMenu.descriptions[i] = (String)entries[i][0];

			if (entryTypes[i] == 1 && entries[i][20] != null) {
				Object[] ctx = (Object[])entries[i][20];
				historyMenu.titles[i] = (String)ctx[0];
				historyMenu.descriptions[i] = "";
			}

			historyMenu.children[i] = null;

			if (entryTypes[i] == 1 && entries[i][20] == null)
				historyMenu.children[i] = rootMenu;
			else {
				try {
					boolean loading = false;

					Object[] ctx;

					if (entryTypes[i] == 1) {
						ctx = (Object[])entries[i][20];
						loading = true;
					} else
						ctx = entries[i];

					String[] keys = (String[])ctx[5];
					if (keys == null)
						keys = new String[0];

					// This local array shadows the static values field for the rest of the try
					// block, so values[j] below reads ctx[6], not the settings slots.
					String[] values = (String[])ctx[6];
					if (values == null)
						values = new String[0];

					// Room for every key row plus three fixed rows; two keys give five rows.
					MenuList mnu = new MenuList(null, keys.length + 3);

					mnu.layout = 2;

					// Keys and values are read as parallel arrays; if values is shorter, the
					// exception is caught below and this tab is left without a submenu.
					for (int j = 0; j < keys.length; j++) {
						mnu.titles[j] = keys[j];
						mnu.descriptions[j] = values[j];
					}

					int n = keys.length;

					mnu.titles[n] = strings[86];
					mnu.descriptions[n] = strings[473];
					mnu.children[n] = rootMenu.children[0];
					mnu.commands[n] = 5;

					n++;

					mnu.titles[n] = strings[495];
					mnu.descriptions[n] = strings[496];
					mnu.children[n] = rootMenu.children[2];
					mnu.commands[n] = 7;

					n++;

					// The last row's caption depends on whether the entry holds a context in slot
					// 20.
					if (loading) {
						mnu.titles[n] = strings[30];
						mnu.descriptions[n] = strings[31];
					} else {
						mnu.titles[n] = strings[32];
						mnu.descriptions[n] = strings[33];
					}

					mnu.commands[n] = 11;

					historyMenu.children[i] = mnu;
				} catch (Throwable t) {}
			}
		}

		int n = entries.length;

		historyMenu.titles[n] = strings[36];
		historyMenu.descriptions[n] = "";
		historyMenu.children[n] = rootMenu;

		n++;

		historyMenu.layout = 1;

		currentMenu = historyMenu.children[historyMenu.selected];

		// Always leaves values[18] at 0; callers that need the selection must save it first.
		values[18] = 0;
	}

	void clearState() {
		try {
			values[133] = 0;
		} catch (Throwable t) {}
	}

	// Select an option
	int chooseOption() {
		flushState();

		values[105] = 0;

		int start = 0;
		int itemCount = labels.length;

		setSoftLabels(strings[16], "");

		clearHitAreas();

		for (;;) {
			showFrame(DRAW_OPTION);
			sleep(20);

			int cmd = pollKey();
			int id = pollHit();

			// Hit ids from STATUS_OK up select row id - STATUS_OK at once, STATUS_ERROR acts as
			// back, and other non-negative ids only move the highlight.
			if (id >= STATUS_OK) {
				values[105] = id - STATUS_OK;
				cmd = CMD_SELECT;
			} else if (id == STATUS_ERROR)
				cmd = CMD_BACK;
			else if (id >= 0)
				values[105] = id;

			if (cmd == CMD_SELECT)
				return values[105];

			// Up and down wrap around; with 3 items, up from 0 gives (0 + 3 - 1) % 3 = 2. labels
			// must not be empty or the modulo divides by zero.
			if (cmd == values[109])
				values[105] = (values[105] + itemCount - 1) % itemCount;

			if (cmd == values[110])
				values[105] = (values[105] + 1) % itemCount;

			if (cmd == CMD_BACK || cmd == 65534 || cmd == 65535)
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
	String pickItem(int mode) {
		messages[23] = null;

		// Stack of list ids: -1 is the root list, -2 the choices list, -3 the saved folders, -4
		// one saved folder, and any id from 0 up is a bookmark folder sequence. Depth is limited
		// to 20 levels.
		int[] stack = new int[20];
		int itemCount;

		int sp = 0;

		stack[sp] = -1;

		int choice;
		int id;
		int folder = -1;

		int[] identifiers = null;

		for (;;) {
			id = stack[sp];

			values[131] = id;

			boolean nextItem = false;

			if (id == -1) {
				itemCount = 0;
				int n = 0;

				if ((mode & PICK_BOOKMARKS) > 0)
					itemCount = 3;

				if ((mode & PICK_PLUGIN) > 0)
					itemCount += plugins.length;

				currentItems = new String[itemCount];

				if ((mode & PICK_BOOKMARKS) > 0) {
					System.arraycopy(strings, 536, currentItems, n, 3);
					n += 3;
				}

				// If we accept plugins
				if ((mode & PICK_PLUGIN) > 0)
					for (int j = 0; j < enabledPlugins.length; j++)
						for (int i = 0; i < plugins.length; i++)
							if (plugins[i].id == enabledPlugins[j]) {
								currentItems[n++] = plugins[i].name;
								break;
							}

				if (currentItems.length == 0) {
					runMenu(strings[455], -1);

					return null;
				}

				bookmarks = Bookmark.getBookmarks();
			} else if (id == -2) {
				currentItems = new String[choices.length + 1];
				System.arraycopy(choices, 0, currentItems, 0, choices.length);
				currentItems[choices.length] = strings[539];
			} else if (id == -3) {
				if (savedIds.length == 0) {
					runMenu(strings[540], -1);

					nextItem = true;
				} else {
					MenuList mnu2 = rootMenu.children[3];
					// The last title of the saved menu is not offered.
					currentItems = new String[mnu2.titles.length - 1];

					for (int i = 0; i < currentItems.length; i++)
						currentItems[i] = mnu2.titles[i];
				}
			} else if (id == -4) {
				if (folder >= 0) {
					MenuList mnu2 = rootMenu.children[3].children[folder];
					currentItems = new String[mnu2.titles.length];

					for (int i = 0; i < currentItems.length; i++)
						currentItems[i] = mnu2.titles[i];
				} else
					nextItem = true;
			} else if (id >= 0) {
				itemCount = 0;

				for (int i = 0; i < bookmarks.length; i++)
					if (bookmarks[i].parentSequence == id)
						itemCount++;

				if (itemCount == 0) {
					runMenu(strings[103], -1);

					return null;
				}

				currentItems = new String[itemCount];
				identifiers = new int[itemCount];

				int n = 0;

				for (int i = 0; i < bookmarks.length; i++)
					if (bookmarks[i].parentSequence == id) {
						if (bookmarks[i].isFolder)
							currentItems[n] = "" + 0 + bookmarks[i].name;
						else
							currentItems[n] = "" + 1 + bookmarks[i].name;

						identifiers[n] = bookmarks[i].sequence;

						n++;
					}
			}

			if (!nextItem) {
				values[29] = 0;
				values[30] = 0;

				choice = selectFromList(0);
			} else
				choice = -1;

			// A negative choice pops one level; popping past the root ends the loop and returns
			// null.
			if (choice < 0)
				sp--;
			else {
				if (id == -1) {
					if (choice < 3 && (mode & PICK_BOOKMARKS) != 0) {
						if (choice == 0)
							stack[++sp] = 0;
						else if (choice == 1)
							stack[++sp] = -2;
						else
							stack[++sp] = -3;
					} else {
						// The first three rows are the fixed bookmark sources, so plugin rows
						// start at 3 and follow enabledPlugins order.
						if ((mode & PICK_BOOKMARKS) > 0)
							choice -= 3;

						for (int j = 0; j < plugins.length; j++)
							if (plugins[j].id == enabledPlugins[choice])
								return plugins[j].data;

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
					folder = Integer.parseInt(rootMenu.children[3].ids[choice]);

					stack[++sp] = -4;
				} else if (id == -4) {
					int n = 0;
					MenuList mnu2 = rootMenu.children[3].children[folder];

					messages[23] = mnu2.titles[choice];

					String body = mnu2.descriptions[choice];

					// Drops the first two lines of the description, so "a\nb\nc" gives "c"; with
					// no newline indexOf returns -1 and the text is kept whole.
					for (int i = 0; i < 2; i++)
						body = body.substring(body.indexOf('\n') + 1);

					return body;
				} else if (id >= 0) {
					Bookmark bm = null;

					int itemId = identifiers[choice];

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
		values[29] = 0;
		values[30] = 0;

		int choice;

		for (;;) {
			if (entries.length == 0) {
				values[18] = 0;

				return true;
			}

			currentItems = new String[entries.length];
			for (int i = 0; i < entries.length; i++)
				currentItems[i] = (String)entries[i][0];

			values[131] = -1;

			choice = selectFromList(1);

			// -1 is back and 0 or more is a pick; only -2 falls through to the entry options menu.
			if (choice >= -1)
				break;

			int selected = values[29];

			labels = new String[3];
			System.arraycopy(strings, 581, labels, 0, 3);

			int s = chooseOption();

			if (s == 0) {
				removeEntry(selected);

				if (selected == values[18])
					values[18] = 0;
				else if (selected < values[18])
					values[18]--;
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

				values[18] = 0;
			}
		}

		if (choice >= 0) {
			values[18] = choice;

			return true;
		}

		return false;
	}

	// Choose an item from currentItems
	int selectFromList(int mode) {
		flushState();

		values[33] = mode;

		int itemsPerPage = 10;

		if (values[33] > 0) {
			setSoftLabels(strings[16], strings[13]);

			// Total screenheight minus space occupied by softlabels
			itemsPerPage = (values[SETTING_SCREENHEIGHT] - values[SETTING_FONTHEIGHT] - 36) / (values[SETTING_FONTHEIGHT] + 2);
		} else
			setSoftLabels(strings[16], "");

		if (values[29] >= currentItems.length)
			values[29] = currentItems.length - 1;

		// Can go negative when there are fewer items than rows; the clamp in the loop restores 0.
		if (values[30] + itemsPerPage >= currentItems.length)
			values[30] = currentItems.length - itemsPerPage;

		clearHitAreas();

		long start = System.currentTimeMillis();

		for (;;) {
			// Keeps the highlighted row inside the visible window: scroll <= selected <= scroll +
			// itemsPerPage - 1.
			if (values[30] > values[29])
				values[30] = values[29];

			if (values[30] <= values[29] - itemsPerPage)
				values[30] = values[29] - itemsPerPage + 1;

			if (values[30] < 0)
				values[30] = 0;

			showFrame(DRAW_LINKLIST);
			// Aims at one frame every 60 ms by subtracting the time the last frame took.
			sleep(60 - (int)(System.currentTimeMillis() - start));
			start = System.currentTimeMillis();

			int cmd = pollKey();
			int hit = pollHit();

			if (hit >= STATUS_OK) {
				values[29] = hit - STATUS_OK;
				cmd = CMD_SELECT;
			} else if (hit == STATUS_ERROR)
				cmd = CMD_BACK;
			else if (hit >= 0)
				values[29] = hit;

			if (cmd == values[109])
				values[29] = (values[29] - 1 + currentItems.length) % currentItems.length;

			if (cmd == values[110])
				values[29] = (values[29] + 1) % currentItems.length;

			if (cmd == CMD_SELECT)
				return values[29];

			if (cmd == CMD_BACK || cmd == 65534)
				return -1;

			if (cmd == 65535)
				return -2;
		}
	}

	// PIN-FIELD
	boolean enterPin(boolean canCancel) {
		values[29] = 0;

		currentItems = new String[] {""};

		flushState();

		for (;;) {
			if (canCancel)
				setSoftLabels(strings[15], strings[18]);
			else
				setSoftLabels("", strings[18]);

			showFrame(DRAW_PIN);
			sleep(20);

			int cmd = pollKey();

			// Key 0 deletes one digit, or cancels when the field is already empty.
			if (cmd == 0) {
				if (currentItems[0].length() == 0)
					cmd = 65534;
				else
					cmd = CMD_BACKSPACE;
			}

			if (cmd == CMD_BACKSPACE && currentItems[0].length() > 0)
				currentItems[0] = currentItems[0].substring(0, currentItems[0].length() - 1);

			if (cmd == 65534 && canCancel)
				return false;

			if (cmd == CMD_SELECT || cmd == 65535) {
				// A wrong PIN shows a message and clears the field; the loop only ends on a match
				// or a cancel.
				if (currentItems[0].equals(messages[11]))
					return true;

				runMenu(strings[599], -1);

				currentItems[0] = "";
			}

			// Key codes 48 to 57 are the characters '0' to '9'; at most 8 digits are kept.
			if (cmd >= 48 && cmd <= 57)
				if (currentItems[0].length() < 8)
					currentItems[0] += (char)((cmd - 48) + 48);
		}
	}

	// ENTER-PIN-FIELD
	boolean confirmPin() {
		values[29] = 0;

		currentItems = new String[] {"", ""};

		setSoftLabels(strings[15], strings[18]);

		flushState();

		for (;;) {
			showFrame(DRAW_PASSWORD);
			sleep(20);

			int cmd = pollKey();

			if (cmd == 65534)
				return false;

			if (cmd == CMD_UP)
				values[29] = 0;

			if (cmd == CMD_DOWN)
				values[29] = 1;

			if (cmd >= 48 && cmd <= 57)
				if (currentItems[values[29]].length() < 8)
					currentItems[values[29]] += (char)((cmd - 48) + 48);

			if ((cmd == 0 || cmd == CMD_BACKSPACE) && currentItems[values[29]].length() > 0)
				currentItems[values[29]] = currentItems[values[29]].substring(0, currentItems[values[29]].length() - 1);

			// Select on the first field only moves to the second; the check runs from the second
			// field.
			if (cmd == CMD_SELECT) {
				if (values[29] == 0) {
					values[29] = 1;
					continue;
				}

				String pin1 = currentItems[0];
				String pin2 = currentItems[1];

				// The PIN needs at least 3 digits and both fields must match; any failure clears
				// both fields.
				if (pin1.length() < 3) {
					runMenu(strings[601], -1);
				} else if (pin1.equals(pin2))
					return true;
				else
					runMenu(strings[600], -1);

				currentItems[0] = "";
				currentItems[1] = "";
			}
		}
	}

	void drawScreen() {
		// The status area at the bottom is three label lines plus 6 px high.
		int softY = values[SETTING_SCREENHEIGHT] - (values[SETTING_FONTHEIGHT] + 2) * 3 - 6;

		int labelHeight = values[SETTING_FONTHEIGHT] + 2;

		int tabListY = values[SETTING_FONTHEIGHT] + 7;

		int y = tabListY;
		int h = values[SETTING_SCREENHEIGHT] - y - (labelHeight * 3 + 6) - 1;

		int x = 0;

		// Draw page background
		if (currentMenu.parent != null || backBuffer == null) {
			graphics.setColor(colors[COLOR_BACKGROUND]);
			graphics.fillRect(0, 0, values[SETTING_SCREENWIDTH], values[SETTING_SCREENHEIGHT]);
		} else
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		String s = "";

		// Draw active tabs
		graphics.setColor(colors[COLOR_GRAY1]);
		graphics.fillRect(0, 0, values[SETTING_SCREENWIDTH], tabListY + 1);

		int start = 0;
		int tabStop = 0;

		// Tabs are drawn from the selected one onward, so earlier tabs are not shown. Drawing
		// stops once a tab reaches the screen's right edge.
		for (int va = historyMenu.selected; va < historyMenu.children.length; va++) {
			// The selected tab is charWidth * 7 + 8 wide and the others are charWidth * 5 + 12;
			// with 6 px characters that is 50 and 42.
			int newTabStop = tabStop + values[SETTING_CHARWIDTH] * 5 + 12;

			if (va == historyMenu.selected)
				newTabStop = tabStop + values[SETTING_CHARWIDTH] * 7 + 8;

			if (va == historyMenu.selected) {
				graphics.setColor(colors[COLOR_GRAY2]);
				graphics.drawLine(tabStop, 2, tabStop, tabListY);
				graphics.drawLine(tabStop, 1, newTabStop - 3, 1);

				graphics.setColor(colors[COLOR_GRAY3]);
				graphics.drawLine(newTabStop - 2, 2, newTabStop - 2, 2);
				graphics.drawLine(newTabStop - 1, 3, newTabStop - 1, tabListY);
				graphics.setColor(colors[COLOR_BLUE]);

				// While values[132] is 0 the selected tab is filled blue with white text;
				// otherwise it gets only an outline and black text.
				if (values[132] == 0) {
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

			String title2 = historyMenu.titles[va];

			int start2 = 0;

			if (va < entryTypes.length) {
				int imageY = y - 3 - values[SETTING_FONTHEIGHT] + 1;
				// Centres an icon of values[9] pixels vertically within the font height; the title
				// then starts after the icon.
				int d2 = (values[SETTING_FONTHEIGHT] - values[9]) / 2;

				if (entryTypes[va] == 1)
					graphics.drawImage(images[12], tabStop + 3, imageY + d2 + 1, Graphics.TOP | Graphics.LEFT);
				else {
					Object[] ctx3 = entries[va];

					if (ctx3 != null) {
						Image img4 = (Image)ctx3[8];

						if (img4 != null)
							drawImageClipped(img4, tabStop + 3, imageY + d2 + 1, 0, 0, values[9], values[9]);
					}
				}

				start2 = values[9];
			}

			int stop2 = fitText(font, title2, 0, title2.length(), newTabStop - tabStop - 5 - start2);

			drawText(graphics, title2.substring(0, stop2), tabStop + 4 + start2 + 1, y - 3 + values[SETTING_YFONTOFFSET]);

			tabStop = newTabStop;

			if (va == historyMenu.selected) {
				graphics.setColor(colors[COLOR_GRAY3]);
				graphics.drawLine(tabStop, y, values[SETTING_SCREENWIDTH], y);
			}

			if (tabStop >= values[SETTING_SCREENWIDTH])
				break;
		}

		// Draw current page
		String msg = null;
		int first = 0;
		int w;

		MenuList mnu = currentMenu;

		// Simple layout
		if (mnu.layout == 0) {
			drawMenuList(mnu, values[22], y, values[SETTING_SCREENWIDTH], h, 0);
		} else {
			// Draw parent panel
			w = values[SETTING_SCREENWIDTH] / 2 - 1;

			int offset = values[22];

			// The parent panel sits to the left of the offset and is only drawn when the offset
			// leaves room for it.
			if (offset > 0) {
				if (mnu.parent != null)
					drawMenuList(mnu.parent, offset - w - 1, y, w, h, 1);
			}

			// Full width
			if (mnu.layout >= 4) {
				drawMenuList(mnu, offset, y, values[SETTING_SCREENWIDTH], h, 0);

				offset += values[SETTING_SCREENWIDTH];
			} else {
				// Draw current panel
				if (mnu.parent == null) {
					w = values[SETTING_CHARWIDTH] * 7 + 6;

					int r = w;

					int topMovement = 2;

					topMovement -= values[132] * 2;

					drawMenuList(mnu, offset, y, r, mnu.titles.length * (values[SETTING_FONTHEIGHT] + 2) + 6, topMovement);
				} else {
					if (mnu.parent == null)
						w = values[SETTING_CHARWIDTH] * 7 + 6;

					drawMenuList(mnu, offset, y, w, h, 0);
				}

				offset += w + 1;
			}

			// Draw submenu
			MenuList mnu2 = mnu.children[mnu.selected];

			if (mnu2 != null && mnu != historyMenu) {
				if (values[132] == 1) {
					if (offset < values[SETTING_SCREENWIDTH]) {
						int maxScroll = w;

						if (mnu.parent == null)
							maxScroll = values[SETTING_SCREENWIDTH] - (values[SETTING_CHARWIDTH] * 7 - 7);

						// Full width
						if (mnu2.layout >= 4)
							maxScroll = values[SETTING_SCREENWIDTH];

						drawMenuList(mnu2, offset, y, maxScroll, h, 2);

						offset += maxScroll;

						if (offset < values[SETTING_SCREENWIDTH]) {
							MenuList sub2 = mnu2.children[mnu2.selected];

							if (sub2 != null) {
								if (sub2.layout >= 4)
									maxScroll = values[SETTING_SCREENWIDTH];

								drawMenuList(sub2, offset, y, maxScroll, h, 2);
							}
						}
					}
				}
			}
		}

		// Find status line to show
		int count = 0;

		for (int va = 0; va < currentMenu.titles.length; va++) {
			// When values[24] is set, hidden rows are skipped, so selected counts visible rows
			// only.
			if (values[24] == 0 || !currentMenu.hidden[va]) {
				if (count == currentMenu.selected) {
					msg = currentMenu.descriptions[va];
					break;
				}

				count++;
			}
		}

		// Draw status area
		if (values[132] > 0) {
			int defY = softY;
			int ch = labelHeight * 3 + 6;

			graphics.setColor(colors[COLOR_SOFTLABELBG1]);
			graphics.fillRect(0, defY, values[SETTING_SCREENWIDTH], ch);

			graphics.setColor(colors[COLOR_SOFTLABELBG2]);
			graphics.drawRect(0, defY, values[SETTING_SCREENWIDTH] - 1, ch - 1);

			defY += 3;
			start = 3;

			// Draw status line
			if (msg != null) {
				graphics.setColor(colors[COLOR_SOFTLABEL]);

				first = 3;

				// Plugin lists wrap only two lines of text, leaving the third line for the size
				// details.
				if (mnu.pluginList)
					first = 2;

				// Details for plugins
				if (mnu.pluginList) {
					if (mnu.selected < enabledPlugins.length) {
						int selPlugin = enabledPlugins[mnu.selected];
						int selID = -1;

						// Starts at 204800 (200 * 1024) and subtracts size + extra of every plugin
						// that is not installed. The same figure is shown as the maximum.
						int totalSize = 204800;

						for (int i = 0; i < plugins.length; i++) {
							if (plugins[i].id == selPlugin && selID < 0)
								selID = i;

							if (!plugins[i].installed)
								totalSize -= plugins[i].size + plugins[i].extra;
						}

						if (selID >= 0) {
							PluginData pd = plugins[selID];

							StringBuffer buf = new StringBuffer();

							buf.append(strings[579]);
							buf.append(formatSize(pd.size + pd.extra));

							if (pd.installed)
								buf.append(strings[396]);
							else {
								buf.append(strings[580]);
								buf.append(formatSize(totalSize));
								buf.append('/');
								buf.append(formatSize(204800));
							}

							String m2 = buf.toString();

							drawText(graphics, m2, 3 * 2, defY + values[SETTING_FONTHEIGHT] + values[SETTING_YFONTOFFSET] + labelHeight * 2);
						}
					}
				}

				// Draw first lines
				int offset2 = 0;

				// Wraps the description to the status width minus 6 px, up to first lines.
				for (int nextLine = 0; offset2 < msg.length() && nextLine < first; nextLine++) {
					int at3 = lineEnd(font, msg, offset2, values[SETTING_SCREENWIDTH] - 6);
					String s3 = msg.substring(offset2, at3);

					drawText(graphics, s3, start + 1, defY + values[SETTING_FONTHEIGHT] + values[SETTING_YFONTOFFSET]);

					offset2 = at3;

					defY += values[SETTING_FONTHEIGHT] + 2;
				}
			}
		}
	}
}
