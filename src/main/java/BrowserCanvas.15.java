import java.util.Calendar;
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
	
	static int[] settings = new int[155];
	static String[] messages = new String[32]; 
	static String[] strings;
	static String[] labels;

	// colors[0] = text
	// colors[1] = focus text
	// colors[2] = focus background
	// colors[3] = panel background
	// colors[4], colors[5] = panel borders
	// colors[7] = box text
	// colors[8] = box focus text
	// colors[9] = box focus background
	// colors[10] = box background
	// colors[11], colors[12] = box borders
	// colors[15] = statusbar background
	// colors[16] = statusbar text
	// colors[17], colors[18] = scrollbar track and thumb
	static int[] colors = { 0, 16777215, 255, 13816530, 15790320, 9868950, 7895160, 0, 16777215, 255, 16777215, 9868950,
			15790320, 8553090, 255, 180, 16777215, 0, 14474460, 0, 16777180, 0 };

	static Graphics graphics;
	static Font font;
	static int[] fontSizes; 
	static Image[] images;
	static Image background;
	
	static int[] sizes; 
	static int[] cacheTimes;
	static String[] names;
	String[] lines;
	static String[] currentItems;
	static Object[][] entries = new Object[0][];
	static int[] entryTypes = new int[0];

	public void paintScreen(Graphics screen_graphics) {
		graphics = screen_graphics; 
		
		try {
			screen_graphics.setFont(font);
			// settings[4] holds the screen to draw, cleared once taken
			int redraw = settings[4];			
			settings[4] = 0;
			
			setupClip(screen_graphics, true);
			
			if (redraw == 1) {				
				// A black screen with the centred background image replaces the page while
				// launchCount is at least 2 and settings[79] is 0.
				if (ReaderMidlet.launchCount >= 2 && settings[79] == 0) {
					screen_graphics.setColor(0);
					screen_graphics.fillRect(0, 0, settings[0], settings[1]);
				
					if (background != null)
						screen_graphics.drawImage(background, (settings[0] - background.getWidth()) / 2, (settings[1] - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				
				} else {
					paintPage(screen_graphics, settings[18], settings[19]);
					// settings[19] is passed to paintPage for this one paint only and then reset
					// to 0.
					settings[19] = 0;
				}
			}
			
			setupClip(screen_graphics, true);

			if (redraw == 2) {
				screen_graphics.setColor(colors[15]);
				// The status bar strip is one text height plus 5 px, and the text baseline sits 3
				// px above the bottom.
				screen_graphics.fillRect(0, settings[1] - settings[7] - 5, settings[0], settings[7] + 5);
				screen_graphics.setColor(colors[16]);
				drawText(screen_graphics, messages[1], 4, settings[1] - 3);
			}

			
			if (redraw == 4) {/*alert*/
				
				int width = settings[6] * 15 + 6;
				int height = settings[7] * 14 + 6;
				// The alert is 15 character widths plus margins, but never wider or taller than
				// the screen minus 6 px.
				width = width >= settings[0] ? settings[0] - 6 : width; 
				height = height >= settings[1] ? settings[1] - 6 : height;
				int x = (settings[0] - width) / 2;
				int y = (settings[1] - height) / 2;
				
				drawPanel(x, y, width, height);
				
				int buttonY = y + height - settings[7] * 2;
				
				// A negative settings[25] means a single OK button. Otherwise it is the focus
				// index of the two buttons, and their hit areas use the same indexes 0 and 1.
				if (settings[25] < 0) { 
					drawButton(font, " OK ", settings[0] / 2 - settings[6] - 3, buttonY, true); 
					addHitArea(0, (settings[0] / 2 - settings[6] - 3), buttonY, settings[6] * 2 + 6, settings[7] + 6, 0);
				} else { 
					drawButton(font, strings[22 + settings[26]], settings[0] / 2 - settings[6] * 3, buttonY, settings[25] == 0); 
					drawButton(font, strings[23 + settings[26]], settings[0] / 2 + settings[6], buttonY, settings[25] == 1);
					addHitArea(0, (settings[0] / 2 - settings[6] * 3), buttonY, settings[6] * 2 + 6, settings[7] + 6, 0);
					addHitArea(1, (settings[0] / 2 + settings[6]), buttonY, settings[6] * 2 + 6, settings[7] + 6, 1);
				}
				
				// draw message
				y = y + 3 + settings[7];
				screen_graphics.setColor(colors[0]);
				int start = 0; 
				int line = 0;
				
				while (start < messages[2].length()) {
					int end = lineEnd(font, messages[2], start, width - 6);

					// Lines before settings[27] are skipped to scroll the message. settings[28] is
					// set to 1 when the text would run into the buttons.
					if (line >= settings[27]) {
						drawText(screen_graphics, 
								messages[2].substring(start, end), x + 3 + 1, y + settings[8]);
						y += settings[7] + 1;
						
						if (y >= buttonY) {							
							settings[28] = 1;
							break; 
						}
					}
					start = end;
					line++;
				}
			} // if alert

			
			if (redraw == 5) {				
				drawScreen();
			} 

			if (redraw == 6) { /*options*/
				// The menu is at least 5 character widths wide and grows to fit the widest label.
				int width = settings[6] * 5;				
				for (int i = 0; i < labels.length; i++) {					
					if (width < font.stringWidth(labels[i]))
						width = font.stringWidth(labels[i]);
				}
				width += 6;
				int height = labels.length * (settings[7] + 2) + 6;
					
				int x = (settings[0] - width) / 2;
				int y = (settings[1] - height) / 2;

				drawPanel(x, y, width, height);
				
				x += 3;
				y += 3;
				for (int i = 0; i < labels.length; i++) {					
					addHitArea(i, x, y, width - 5, settings[7] + 2, i);
					
					screen_graphics.setColor(colors[0]);
					if (i == settings[105]) {
						screen_graphics.setColor(colors[2]); 
						screen_graphics.fillRect(x, y, width - 5, settings[7] + 2);
						screen_graphics.setColor(colors[1]); 
					}

					drawText(screen_graphics, labels[i], x + 1, y + settings[7] + settings[8]);
					y += settings[7] + 2;
				}
			} // options

			if (redraw == 7) {
				/*log */
				
				int width = settings[0];				
				int height = settings[1];				
				int y = 0;
				
				drawPanel(0, 0, width, settings[7] + 6);
				
				screen_graphics.setColor(colors[0]);
				drawText(screen_graphics, strings[389], 4, (settings[7] + 3) + settings[8]);
				
				drawSunkenBox(0, settings[7] + 6, width, height - settings[7] - 6);
				y = settings[7] + 9;
				
				// settings[90] is the first visible log line and settings[89] the highlighted one.
				// Drawing stops at the bottom edge of the box.
				for (int i = settings[90]; i < lines.length; i++) {
					screen_graphics.setColor(colors[7]);
					if (i == settings[89]) {
						screen_graphics.setColor(colors[9]);
						screen_graphics.fillRect(3, y, width - 6, settings[7] + 1);
						screen_graphics.setColor(colors[8]); 
					}
					String line = lines[i];					
					drawText(screen_graphics, line.substring(0, fitText(font, line, 0, line.length(), width - 6)), 4, y + settings[7] + settings[8]);
					y += settings[7] + 2;

					if (y >= height - 3)
						break; 
				}
	
			} // log

			if (redraw == 8) {// about
				
				int width = settings[6] * 15 + 6;
				width = font.stringWidth(messages[8]) + 12;
				int height = settings[7] * 7;
				int x = (settings[0] - width) / 2;
				int y = (settings[1] - height) / 2;

				drawPanel(x, y, width, height);
				x += 3;
				y += 3;
				width -= 6;
				
				screen_graphics.setColor(colors[0]);
				// Appending 755 and inserting two dots gives strings[39] followed by "7.5.5". The
				// second insert counts from the end after the first dot is already in.
				StringBuffer version = new StringBuffer(strings[39]);
				version.append(755);
				version.insert(version.length() - 1, '.');
				version.insert(version.length() - 3, '.');
				drawText(screen_graphics, version.toString(), x + 1, y + settings[7] + settings[8]);
				y += settings[7] + 5;

				screen_graphics.setColor(colors[0]);
				drawText(screen_graphics, strings[40], x + 1, y + settings[7] + settings[8]);
				y += settings[7] + 5;
				
				int max_y = y;
				drawSunkenBox(x, max_y, width, settings[7] + 4);

				addHitArea(0, x, max_y, width, settings[7] + 4, 0);
				screen_graphics.setColor(colors[7]);

				if (settings[25] == 0) { 
					screen_graphics.setColor(colors[9]);
					screen_graphics.fillRect(x + 1, max_y + 1, width - 1, settings[7] + 3);
					screen_graphics.setColor(colors[8]);
				}

				drawText(screen_graphics, messages[8], x + 2 + 1, max_y + settings[7] + 2 + settings[8]);
				y += settings[7] + 10;

				drawButton(font, "OK", x, y, (settings[25]) == 1);
				addHitArea(1, x, y, settings[6] * 2, settings[7] + 4, 1);
				
			}

			if (redraw == 9) {/*cache*/
				int width = settings[6] * 12 + 6;
				int height = 10 * (settings[7] + 2) + 6;
				int x = (settings[0] - width) / 2;
				int y = (settings[1] - height) / 2;
				int show_options = 10;

				// A positive settings[33] switches to a tall layout under a title row. It shows as
				// many rows as fit instead of the fixed 10.
				if (settings[33] > 0) {
					width = width + settings[6] * 2;
					x = x - settings[6];
					height = settings[1] - (settings[7] + 6) - 30;
					y = settings[7] + 6 + 7;
					show_options = (height - 6) / (settings[7] + 2);
				}
				
				// The list is clamped to the screen width and pinned to the left edge.
				if (width >= settings[0]) {
					width = settings[0];
					x = 0;
				}
				
				int scroll_x = x + width - 4;
				int scroll_y = y + 2;
				int scroll_height = height - 4;
				int diff = 0; 

				if (settings[33] > 0) {
					int alt_y = settings[7] + 6;
					drawPanel(x - 3, y - alt_y, width + 6, height + alt_y + 3);

					drawSunkenBox(x, y, width, height);
					screen_graphics.setColor(colors[0]);
					drawText(screen_graphics, strings[41], x + 1, y - 2);					
					
					diff = 7;

				} else {
					drawPanel(x, y, width, height);
				}
				
				x += 3;
				y += 3;
				width -= 6;
				
				for (int i = settings[30]; i < currentItems.length && i < settings[30] + show_options; i++) {	

					// diff of 7 moves the row colours from the panel set (colors[0..2]) to the box
					// set (colors[7..9]) when the list is drawn inside a sunken box.
					screen_graphics.setColor(colors[0 + diff]);
					
					if (i == settings[29]) {
						screen_graphics.setColor(colors[2 + diff]); 
						screen_graphics.fillRect(x - 1, y, width + 2, settings[7] + 2);
						screen_graphics.setColor(colors[1 + diff]); 
					}					

					addHitArea(i, x, y, width, settings[7] + 2, i);
					String name = currentItems[i];
					int whichItemLeft = 0;
					
					if (settings[131] >= 0) {
						
						// When settings[131] is non-negative, the first character of each item is
						// a flag: '0' picks images[15], anything else images[14]. The flag is cut
						// off before the name is drawn. An empty item makes charAt throw, which
						// ends this whole paint in the catch below.
						if (name.charAt(0) == '0') {
							screen_graphics.drawImage(images[15], x, y, Graphics.TOP | Graphics.LEFT);
						} else { 
							screen_graphics.drawImage(images[14], x, y, Graphics.TOP | Graphics.LEFT);
						}
						
						whichItemLeft = settings[7];
						name = name.substring(1);
					} else if (settings[33] == 1) {
						int v = (settings[7] - settings[9]) / 2;
						
						if (entryTypes[i] == 1) {
							screen_graphics.drawImage(images[12], x, y + 1 + v, Graphics.TOP | Graphics.LEFT);
						} else {
							Image img = (Image) entries[i][8];
							if (img != null) {
								drawImageClipped(img, x, y + 1 + v, 0, 0, settings[9], settings[9]); 
							}
						}
						
						whichItemLeft = settings[9];
					}
					
					drawText(screen_graphics, name.substring(0, fitText(font, name, 0, name.length(), width - whichItemLeft)), 
							x + whichItemLeft + 1, y + settings[7] + settings[8]);
					y += settings[7] + 2;
				}
				
				if (currentItems.length > show_options) {
					screen_graphics.setColor(colors[17]);
					screen_graphics.fillRect(scroll_x, scroll_y, 3, scroll_height);
					screen_graphics.setColor(colors[18]);
					// Thumb offset and length scale with the list. With 40 items, 10 visible and a
					// 100 px track, a top row of 10 puts the thumb 25 px down and makes it 26 px
					// long.
					screen_graphics.fillRect(scroll_x, scroll_y + (settings[30] * scroll_height / currentItems.length), 3, (show_options * scroll_height / currentItems.length) + 1);
				}
			} // if cache

			if (redraw == 10) { 
				screen_graphics.setColor(0xFFFFFF);
				screen_graphics.fillRect(0, 0, settings[0], settings[1]);				
				screen_graphics.setColor(0x000000);

				int start = 0;
				int y = settings[7] + settings[7];

				String split = strings[232 + settings[35]];
				
				while (start < split.length()) {
					int end = lineEnd(font, split, start, settings[0] - settings[7] * 2);
					drawText(screen_graphics, split.substring(start, end), settings[7] + 1, y);
					start = end;
					y += settings[7] + 2;					
				}

				y += settings[7];
				
				for (int i = 0; i < settings[37]; i++) {
					int current_size= settings[7];
					Font f = font;
					String value = strings[settings[36] + i].substring(1);
					
					// With settings[35] at 0, each sample line is drawn in its own font size and
					// its row height follows that font.
					if (settings[35] == 0) {/* MIDP 1 */
						f = getFont(fontSizes[i]);
						screen_graphics.setFont(f);
						current_size = f.getHeight();
					}
					
					// Only the text before the first newline is shown. A newline at position 0 is
					// kept.
					if (value.indexOf('\n') > 0)
						value = value.substring(0, value.indexOf('\n'));
					
					screen_graphics.setColor(0x000000);
					
					if (i == settings[34]) {
						screen_graphics.setColor(0x0000FF);
						screen_graphics.fillRect(settings[7] - 1, y, f.stringWidth(value) +3, current_size+1);
						screen_graphics.setColor(0xFFFFFF);
					}
					drawText(screen_graphics, value, settings[7] + 1, y + current_size + settings[8]);
					y += current_size + 2;
				} 
				
				if (settings[35] == 1) {
					
					y += settings[7] * 2 + 4;
					
					graphics.setColor(0xFF0000);					

					String text = strings[629];
					start = 0;
					
					while (start < text.length()) {
						int end = fitText(font, text, start, text.length() - start, settings[0] - 10);						
						drawText(graphics, text.substring(start, end), 6, y);
						start = end;
						y += settings[7] + 2;
					}
				}
				// Restores the shared font after the per-line font changes above.
				screen_graphics.setFont(font);
				
			} 		
			
			if (redraw == 11) {
				screen_graphics.setColor(0xFFFFFF);
				screen_graphics.fillRect(0, 0, settings[0], settings[1]);				
			} 
			
			if (redraw == 18) { /* Keylock */
				
				int charWidth = settings[6]; 
				int fontHeight = settings[7]; 
				
				int boxWidth = charWidth * 10+ 6; 
				int boxHeight = fontHeight * 6 + 30; 
				
				int boxX = (settings[0] - boxWidth) / 2;
				int boxY = (settings[1] - boxHeight) / 2;

				drawPanel(boxX, boxY, boxWidth, boxHeight);
				
				boxX += 3;
				boxY += 3;
				
				screen_graphics.setColor(colors[0]);
				drawText(screen_graphics, strings[594], boxX + 1, boxY + fontHeight);
				
				boxY += fontHeight + 6;
				
				String in = "";
				// The entered code is masked with one star per character.
				for (int i = 0; i < currentItems[0].length(); i++) 
					in += "*";
				
				int fieldWidth = charWidth * 4 + 6 * 1;
				int boxHeight_ = fontHeight + 6;
				int caretX = boxX + 3;
				
				drawField(font, in, boxX, boxY, fieldWidth, boxHeight_, false);
				
				screen_graphics.setColor(colors[9]);
				caretX += font.stringWidth(in);

				// With 8 characters entered, the caret is pulled back one star width so it sits
				// under the last star rather than after it.
				if (in.length() == 8)
					caretX -= font.stringWidth("*");
				
				screen_graphics.fillRect(caretX, boxY + fontHeight, charWidth / 2, 3);

				boxY += fontHeight + 10;
				
				graphics.setColor(colors[0]);

				in = strings[597];

				int start = 0;				
				
				while (start < in.length()) {
					int end = fitText(font, in, start, in.length() - start, boxWidth - 6); 
					drawText(graphics, in.substring(start, end), boxX + 1, boxY + fontHeight);
					start = end;
					boxY += fontHeight + 2;    
				}

			} // Keylock	
			
			if (redraw == 19) { 						
				int charWidth = settings[6]; 
				int fontHeight = settings[7]; 
				
				int boxWidth = charWidth * 12 + 6; 
				int boxHeight = fontHeight * 7 + 40; 
				
				int boxX = (settings[0] - boxWidth) / 2;
				int boxY = (settings[1] - boxHeight) / 2;

				drawPanel(boxX, boxY, boxWidth, boxHeight);
				
				boxX += 3;
				boxY += 3;
				
				String in ="";
				
				for (int v = 0; v < 2; v++) {
					
					screen_graphics.setColor(colors[0]);
					drawText(screen_graphics, strings[595 + v], boxX + 1, boxY + fontHeight);
					boxY += fontHeight + 4;
					
					in = "";
					for (int i = 0; i < currentItems[v].length(); i++) 
						in += "*";
					
					int fieldWidth = charWidth * 4 + 2 * 3;
					int boxHeight_ = fontHeight + 2 * 3;
					int caretX = boxX + 3;
					drawField(font, in, boxX, boxY, fieldWidth, boxHeight_, false);
					
					// Two masked fields are drawn, and only the one at index settings[29] gets a
					// caret.
					if (v == settings[29]) {
						screen_graphics.setColor(colors[9]);
						caretX += font.stringWidth(in);
						
						if (in.length() == 8)
							caretX -= font.stringWidth("*");
						
						screen_graphics.fillRect(caretX, boxY + fontHeight, charWidth / 2, 3);
					}
					
					boxY += fontHeight + 10;
				}
				
				graphics.setColor(colors[0]);

				in = strings[598];

				int start = 0;				
				
				while (start < in.length()) {
					int end = fitText(font, in, start, in.length() - start, boxWidth - 6); 
					drawText(graphics, in.substring(start, end), boxX + 1, boxY + fontHeight);
					start = end;
					boxY += fontHeight + 2;    
				}

			} // DRM

			
			if (redraw == 30) {
				int width = settings[0] * 8/ 10; 
				int height = (settings[7] + 10) * 5;
				int x = (settings[0] - width) / 2;
				int y = (settings[1] - height) / 2;
				
				drawPanel(x, y, width, height);
				
				x += 3;
				y += 3;
				width -= 6;
				
				// This local array holds label/value pairs, so the loop steps by 2. It hides the
				// static labels for the rest of this block.
				String[] labels={"Your ID",messages[28],"Password",messages[29]};
				
				for (int i = 0; i < labels.length; i += 2) {
					
					screen_graphics.setColor(colors[0]);
					screen_graphics.drawString(labels[i], x, y+settings[7] + settings[8],Graphics.BOTTOM | Graphics.LEFT);
					
					y+=settings[7] + 2;

					String value = labels[i + 1];
					
					drawSunkenBox(x, y, width, settings[7] + 6);
					screen_graphics.setColor(colors[7]);
														
					// settings[154] focuses field 0, field 1 or, at 2, the OK button.
					if (settings[154] == (i / 2) ) { 
						screen_graphics.setColor(colors[9]);
						screen_graphics.fillRect(x + 1, y + 1, width - 2, settings[7] + 4);
						screen_graphics.setColor(colors[8]);
					}
					
					screen_graphics.drawString(value.substring(0, fitText(font, value, 0, value.length(), width - 6)), x + 3, y + 2 + settings[7] + settings[8],Graphics.BOTTOM | Graphics.LEFT);
					
					y+=settings[7] + 10;
				}
				
				drawButton(font, "OK", x, y, settings[154] == 2);
			} 
			
			if (settings[58] > 0) {
				screen_graphics.setFont(font);
				
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				// Both fields are zero-padded by hand, so 9:05 is shown as "09:05".
				String time =  "" + (hour / 10) + (hour % 10) + ':' + (minute/ 10) + (minute % 10);
				
				int clockX = 3;
				int clockY = settings[7] + 3;
				
				// settings[58] places the clock: 1 top-left, 2 top-right, 3 bottom-left, 4
				// bottom-right. Odd values keep it on the left and values of 3 or more move it to
				// the bottom.
				if (settings[58] >= 3) 
					clockY = settings[1] - 3;

				if (settings[58] % 2 == 0)
					clockX = settings[0] - font.stringWidth(time) - 5;
				
				// white outline around the black clock text
				screen_graphics.setColor(0xFFFFFF);
				
				drawText(screen_graphics, time, clockX + 1 + 1, clockY);
				drawText(screen_graphics, time, clockX - 1 + 1, clockY);
				drawText(screen_graphics, time, clockX + 1, clockY + 1);
				drawText(screen_graphics, time, clockX + 1, clockY - 1);

				screen_graphics.setColor(0x000000);
				drawText(screen_graphics, time, clockX + 1, clockY);								
			}
			
		} catch (Throwable e) { 
		}
	}
	
	/**
	 * Text is anchored at its bottom-left, so y is the bottom of the line. Newlines become spaces
	 * unless the first newline is at position 0.
	 */
	static void drawText(Graphics graphics, String text, int x, int y) {
		if (text.indexOf("\n") > 0)
			text = text.replace('\n', ' ');

		graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * Frame 2 is the status bar screen that shows messages[1].
	 */
	void setMessage(String text) {
		messages[1] = text;
		showFrame(2);
	}
	
	/**
	 * Light edges are drawn top and left, dark edges bottom and right. drawLine includes its end
	 * point, so the borders reach one pixel past the filled area.
	 */
	void drawPanel(int x, int y, int width, int height) {
		graphics.setColor(colors[3]);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(colors[4]);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(colors[5]);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	/**
	 * The button is the caption width plus 6 px wide and one text height plus 6 px tall. The focus
	 * fill is inset 2 px inside the border.
	 */
	void drawButton(Font font, String caption, int x, int y, boolean focus) {
		int width = font.stringWidth(caption) + 6;
		int height = settings[7] + 6;
		
		drawPanel(x, y, width, height);
		graphics.setColor(colors[0]);

		if (focus) {
			graphics.setColor(colors[2]);
			graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
			graphics.setColor(colors[1]);
		}

		drawText(graphics, caption, x + 3 + 1, y + settings[7] + 2 + settings[8]);
	}
	
	/**
	 * Same shape as drawPanel but in the box palette colors[10..12].
	 */
	void drawSunkenBox(int x, int y, int width, int height) {
		graphics.setColor(colors[10]);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(colors[11]);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(colors[12]);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	void drawField(Font font, String value, int x, int y, int width, int height, boolean focus) {
		drawSunkenBox(x, y, width, height);

		graphics.setColor(colors[7]);

		if (focus) {
			graphics.setColor(colors[9]);
			graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
			graphics.setColor(colors[8]);
		}

		// The value is cut to what fits inside the 3 px margins on both sides.
		int end = fitText(font, value, 0, value.length(), width - 6);
		drawText(graphics, value.substring(0, end), x + 3 + 1, y + settings[7] + 2 + settings[8]);
	}
	
	/**
	 * Uses fixed colours, so this box ignores the colors palette.
	 */
	void drawRaisedBox(int x, int y, int width, int height) {
		graphics.setColor(0xD2D2D2);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(0xE6E6E6);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(0xB4B4B4);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
	/**
	 * White fill with fixed grey edges, also outside the palette.
	 */
	void drawOutlineBox(int x, int y, int width, int height) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, width, height);
		
		graphics.setColor(0xB4B4B4);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		
		graphics.setColor(0xDCDCDC);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
	}
	
}
