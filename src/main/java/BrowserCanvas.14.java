import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class BrowserCanvas extends Canvas implements Runnable, CommandListener {
	static Display display;
	static int mode;
	static boolean paused;
	static int[] settings = new int[155];
	static String[] messages = new String[32];
	static String[] strings;
	static int[] colors = {
		0, 0xFFFFFF, 0xFF, 0xD2D2D2, 0xF0F0F0, 0x969696, 0x787878, 0,
		0xFFFFFF, 0xFF, 0xFFFFFF, 0x969696, 0xF0F0F0, 0x828282, 0xFF, 0xB4, 0xFFFFFF, 0,
		0xDCDCDC, 0, 0xFFFFDC, 0
	};
	static Graphics graphics;
	static Font font;
	static int[] offsets;
	static Image[] images;
	static int[] codes;
	static String[] commandNames;
	static Object[][] entries = new Object[0][];
	static int[] entryTypes = new int[0];
	static Image backBuffer;
	int[][] cornerTable = {
		{1, 5, 6, 2},
		{5, 6, 2, 1},
		{6, 2, 1, 5},
		{2, 1, 5, 6}
	};
	Image frameImage;
	Image bottomBuffer;
	boolean dirty2;
	boolean initialized = false;
	String[] softKeyLabels = new String[2];
	static int pageCount;
	static int pageIndex;
	static int highlightFlags = 0xffffffff;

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
		graphics.setColor(colors[10]);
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
		if (menu.type != 3) {
			// Regular menu.
			int y2 = y - 3;
			int y3 = y + h - 3;
			if (menu.checked != null) x += settings[6];
			int vis = 0;
			for (int k = 0; k < menu.items.length; k++) {
				// With settings[24] set, hidden items are skipped, so topIndex, focus and hit-area
				// ids count visible items, not array positions.
				if (settings[24] == 0 || menu.hidden[k] == false) {
					if (vis >= menu.topIndex) {
						// Hit areas are registered only on pass 0, or on any pass when the menu
						// has no title. Later passes only redraw.
						if (pass == 0 || menu.title == null) addHitArea(vis, x, y, w, settings[7] + 2, vis);
						graphics.setColor(colors[7]);
						if (menu.checked != null) {
							int x2 = x - settings[6] + 2;
							int w2 = settings[6] - 4;
							graphics.drawRect(x2, y + 2, w2, w2);
							if (menu.checked[k]) graphics.drawImage(images[1], x2 + 2, y + 3, 20);
						}
						String str = menu.items[k];
						int indent = 0;
						if (menu.icons[k] > 0) indent += (settings[9] + 1);
						str = str.substring(0, fitText(font, str, 0, str.length(), w - indent));
						// The highlight colour differs between pass 0 and pass 1; pass 2 and above
						// draw no highlight.
						if (vis == menu.focus && pass < 2) {
							if (pass == 0) {
								graphics.setColor(colors[9]);
							} else {
								graphics.setColor(colors[13]);
							}
							graphics.fillRect(x - 1, y, w + 3, settings[7] + 2);
							graphics.setColor(colors[8]);
						}
						if (menu.icons[k] > 0) {
							int index = menu.icons[k];
							graphics.drawImage(images[index], x, y + 1 + (settings[7] - settings[9]) / 2, 20);
						}
						drawText(graphics, str, x + indent + 1, y + settings[7] + settings[8]);
						if (menu.marks[k] != null) {
							int markX = x + w - 4;
							int markY = y + 5;
							graphics.drawLine(markX, markY, markX + 2, markY + 2);
							graphics.drawLine(markX, markY + 4, markX + 2, markY + 2);
						}
						y += settings[7] + 2;
						if (y >= y3) break;
					}
					vis++;
				}
			}
			int count = 0;
			for (int k = 0; k < menu.items.length; k++) {
				if (settings[24] == 0 || menu.hidden[k] == false) count++;
			}
			int barHeight = h + 6;
			int entriesPerPage = h / (settings[7] + 2);
			if (count > entriesPerPage) {
				// The thumb is placed and sized in proportion to visible items. Example: count 20,
				// 5 per page, bar 100 px gives a 25 px thumb, and topIndex 4 starts it 20 px down.
				// count is above zero here, so the division is defined.
				int top = y2 + 1 + menu.topIndex * barHeight / count;
				int bottom = entriesPerPage * barHeight / count;
				graphics.setColor(colors[17]);
				graphics.fillRect(x + w, y2 + 1, 4, barHeight + 1);
				graphics.setColor(colors[18]);
				graphics.fillRect(x + w, top, 4, bottom + 1);
			}
		} else {
			// Menu with two percentage sliders and one entry below them.
			y += (settings[7] * 2);
			int w2 = w - 20;
			int w3 = w - w2;
			int x2 = x + w3 / 2;
			if (menu.focus == 0 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[6] * 8, settings[7] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[37] + settings[77], x + 1, y + settings[7] + settings[8]);
			y += (settings[7] + 6);
			// The percentage becomes a fill width. Example: 50 with w2 of 80 fills 40 px.
			int barWidth = settings[77] * w2 / 100;
			if (barWidth > 0) {
				graphics.setColor(colors[7]);
				graphics.fillRect(x2, y, barWidth, settings[7] + 1);
			}
			if (menu.focus == 1 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.drawRect(x2, y, w2, settings[7]);
				graphics.drawRect(x2 + 1, y + 1, w2 - 2, settings[7] - 2);
			} else {
				graphics.setColor(colors[11]);
				graphics.drawRect(x2, y, w2, settings[7]);
			}
			if (pass == 0) {
				addHitArea(0, x2, y, w2, settings[7], 0);
				// The first slider's left edge and width are kept in these statics.
				pageCount = x2;
				pageIndex = w2;
			}
			y += (settings[7] * 2);
			if (menu.focus == 2 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[6] * 8, settings[7] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[38] + settings[78], x + 1, y + settings[7] + settings[8]);
			y += (settings[7] + 6);
			barWidth = settings[78] * w2 / 100;
			if (barWidth > 0) {
				graphics.setColor(colors[7]);
				graphics.fillRect(x2, y, barWidth, settings[7]);
			}
			if (menu.focus == 3 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.drawRect(x2, y, w2, settings[7]);
				graphics.drawRect(x2 + 1, y + 1, w2 - 2, settings[7] - 2);
			} else {
				graphics.setColor(colors[11]);
				graphics.drawRect(x2, y, w2, settings[7]);
			}
			if (pass == 0) addHitArea(1, x2, y, w2, settings[7], 1);
			y += settings[7] * 2;
			if (menu.focus == 4 && pass == 0) {
				graphics.setColor(colors[9]);
				graphics.fillRect(x - 1, y, settings[6] * 5, settings[7] + 2);
				graphics.setColor(colors[8]);	
			} else {
				graphics.setColor(colors[7]);
			}
			drawText(graphics, strings[18], x + 1, y + settings[7] + settings[8]);
			if (pass == 0) addHitArea(2, x, y, settings[6] * 2, settings[7] + 2, 2);
		}
	}

	int pushScreen(String url, int type, int mode) {
		boolean fromMenu = false;

		if (type == 1 && settings[74] == 3 && (url == null || url.length() == 0)) {
			url = Integer.toString(settings[80]);
			type = 2;
			fromMenu = true;
		}

		if (type == 2) {
			String actual = url;
			// A leading 'C' is dropped before parsing. An empty or non-numeric id throws here. If
			// the page is already open, it is only refocused and nothing is added.
			if (actual.charAt(0) == 'C') actual = actual.substring(1);
			int index = indexOfPage(Integer.parseInt(actual));
			if (index >= 0) {
				settings[18] = index;
				return settings[18];
			}
		}

		Object[] context = null;
		if (type == 1) {
			context = layoutText(url);
			// Layout reported a nonzero value in slot 91, so nothing is pushed and the current
			// index is kept.
			if (((int[]) context[1])[91] > 0) {
				return settings[18];
			}
		} else {
			context = createContext(url);
			if (fromMenu) {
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
			boolean flag = true;
			// If the shown entry and entry 0 are both type 1 and entry 0's slot 20 is empty, focus
			// goes back to entry 0 and the new entry's index is written into slot 20 of entry 0's
			// int array.
			if (entryTypes.length > 0 && entryTypes[settings[18]] == 1 && type == 1 && entryTypes[0] == 1 && entries[0][20] == null) {
				settings[18] = 0;
				((int[]) entries[settings[18]][1])[20] = entries.length - 1;
				flag = false;
			}
			if (flag) {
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

		if (messages[13] != null && messages[13].indexOf("SH") > 0) {
			serviceRepaints();
		} else {
			// Busy-waits until paint() resets settings[5] to 0, so the frame is on screen before
			// this returns. "SH" must appear after the first character; at index 0 this loop is
			// used instead of serviceRepaints.
			while (settings[5] > 0) {
				sleep(1);
			}
		}
	}

	void renderOffscreen(boolean includeMenu) {
		// Set while drawing off screen and cleared even if drawing throws, because the exception
		// is swallowed.
		settings[136] = 1;
		try {
			Graphics offGraphics = backBuffer.getGraphics();

			setupClip(offGraphics, true);

			offGraphics.setColor(0xFFFFFF);
			offGraphics.fillRect(0, 0, settings[0], settings[1]);

			if (includeMenu) {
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
			paintPage(g, entries[page], layout);
		} else {
			paintContext(g, entries[page], layout);
		}
	}

	void setScreenMode(int mode) {
		settings[108] = mode;
		frameImage = null;
		System.gc();
		if (settings[108] == 4) {
			settings[0] = getHeight();
			settings[2] = getWidth();
			settings[1] = settings[2];
			bottomBuffer = Image.createImage(settings[0], settings[7] + 5);
		} else if (settings[108] % 2 == 0) {
			settings[0] = getWidth();
			settings[2] = getHeight();
			settings[1] = settings[2] - settings[7] - 5;
			bottomBuffer = Image.createImage(settings[0], settings[7] + 5);
		} else {
			settings[0] = getHeight() - settings[7] - 6;
			settings[2] = getWidth();
			settings[1] = settings[2];
			frameImage = Image.createImage(settings[0], settings[1]);
			bottomBuffer = Image.createImage(settings[6] * 7 / 2, getWidth());
		}
		if (settings[108] > 0) {
			frameImage = Image.createImage(settings[0], settings[1]);
		}
		backBuffer = Image.createImage(settings[0], settings[1]);

		// Each row is the one above rotated left by one, so every 90 degrees shifts the corner
		// order by one. Mode 4 reuses row 0.
		int index = mode % 4;
		settings[109] = cornerTable[index][0];
		settings[111] = cornerTable[index][1];
		settings[110] = cornerTable[index][2];
		settings[112] = cornerTable[index][3];
	}

	public void paint(Graphics g) {
		try {
			if (initialized) {
				settings[0] = getWidth();
				settings[2] = getHeight();
				settings[1] = settings[2];
				if (paused) settings[1] = getHeight() - settings[7] - 5;
			}

			setupClip(g, false);

			dirty2 = settings[108] == 4;

			if (settings[108] == 0) {
				paintView(g);
			} else {
				paintView(frameImage.getGraphics());
			}

			translateTo(g, 0, 0);
			setupClip(g, false);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(font);

			int leftColor = 0xFFFFFF;
			int rightColor = 0xFFFFFF;
			// These two values turn the left or the right soft-key label red.
			if (highlightFlags == 65534) leftColor = 0xFF0000;
			else if (highlightFlags == 65535) rightColor = 0xFF0000;

			if (paused) {
				switch (settings[108]) {
				case 0:
					// Normal.
					g.setColor(0);
					g.fillRect(0, settings[1], settings[0], settings[7] + 6);
					g.setColor(leftColor);
					// Anchor 36 is BOTTOM|LEFT, so labels sit on the bottom edge.
					g.drawString(softKeyLabels[0], 5, settings[2] - 2, 36);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[1], settings[0] - font.stringWidth(softKeyLabels[1]) - 8, settings[2] - 2, 36);
					break;

				case 3:
					// 270 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT270, 0, 0, 20);
					g.setFont(font);
					g.setColor(0);
					g.fillRect(0, getHeight() - settings[7] - 6, getWidth(), settings[7] + 6);
					g.setColor(leftColor);
					g.drawString(softKeyLabels[0], 5, getHeight() - 2, 36);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[1], getWidth() - font.stringWidth(softKeyLabels[1]) - 5, getHeight() - 2, 36);
					break;

				case 2:
					// 180 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT180, 0, 0, 20);
					Graphics bottomGraphics = bottomBuffer.getGraphics();
					bottomGraphics.setFont(font);
					bottomGraphics.setColor(0);
					bottomGraphics.fillRect(0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight());
					bottomGraphics.setColor(leftColor);
					// At 180 degrees the labels are drawn into bottomBuffer, which is then rotated
					// onto the screen with the frame.
					bottomGraphics.drawString(softKeyLabels[0], 3, settings[7] + 3, 36);
					bottomGraphics.setColor(rightColor);
					bottomGraphics.drawString(softKeyLabels[1], bottomBuffer.getWidth() - settings[6] * 2 - 5, settings[7] + 3, 36);
					g.drawRegion(bottomBuffer, 0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight(), Sprite.TRANS_ROT180, 0, getHeight() - bottomBuffer.getHeight(), 20);
					break;

				case 1:
					// 90 degrees.
					g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, 20);
					g.setFont(font);
					g.setColor(0);
					g.fillRect(0, getHeight() - settings[7] - 6, getWidth(), settings[7] + 6);
					g.setColor(leftColor);
					// At 90 degrees the labels are swapped, so each one sits on the opposite side
					// from the other modes.
					g.drawString(softKeyLabels[1], 5, getHeight() - 2, 36);
					g.setColor(rightColor);
					g.drawString(softKeyLabels[0], getWidth() - font.stringWidth(softKeyLabels[0]) - 5, getHeight() - 2, 36);
					break;
				}
			}
		} catch (Throwable t) {}
		// Runs even when painting throws, so this always clears the flag that showFrame waits on;
		// without it showFrame would spin forever.
		settings[5] = 0;
	}

}
