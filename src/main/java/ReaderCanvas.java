import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing methods read their working arrays from an Object[] with fixed slots: 1 ints, 2
 * strings, 4 font, 5 items, 6 texts, 7 images and 24 imagesTable.
 */
class ReaderCanvas extends Canvas implements Runnable, CommandListener
{
    static Display display;
    static int status;
    static ReaderMidlet midlet;
    static int[] settings = new int[155]; // width, height, ...
    static String[] strings;
    static long[] timers = new long[10];
    static Image[] images;
    static int[] colors = {        
        0x000000, //  0
        0xffffff, //  1
        0x0000ff, //  2
        0xd2d2d2, //  3
        0xf0f0f0, //  4
        0x969696, //  5
        0x787878, //  6
        0x000000, //  7 arrow foreground
        0xffffff, //  8
        0x0000ff, //  9
        0xffffff, // 10
        0x969696, // 11
        0xf0f0f0, // 12
        0x828282, // 13 disabled arrow foreground
        0x0000ff, // 14
        0x0000b4, // 15
        0xffffff, // 16
        0x000000, // 17
        0xdcdcdc, // 18
        0x000000, // 19
        0xffffdc, // 20
        0x000000, // 21
    };
    static Graphics graphics;
        
    static boolean noMap;
    
    static String[] labels;
    static String[] captions;

    void drawRightArrow(int left, int top, int width, int height, Object[] state)
    {
        int[] ints = (int[])state[1];
        // This local shadows the static strings array, which is why the label call below names
        // ReaderCanvas.strings explicitly.
        String[] strings = (String[])state[2];
        Font font = (Font)state[4];
        
        drawSunkenBox(left, top, width, height);

        int y = top+height/2-6;
        graphics.setColor(colors[7]);
		
        // The arrow is greyed out when ints[70] is zero or below.
        if (ints[70] <= 0) {
            graphics.setColor(colors[13]);
        }
		
		int x = left + (width-settings[6]*2)/2 + 2;
        int right = x + settings[6] - 3;
        
		// Five columns 1, 3, 5, 7 and 9 pixels tall, centred on y, form the head, with its
		// one-pixel tip at x = right.
		for (int i=0;i<5;i++) {
            graphics.drawLine(right+i, y-i, right+i, y+i);
        }
		
		// draw the label under the arrow head
		drawText(
			graphics, ReaderCanvas.strings[257], x+1, y+20 + settings[8]
		);
    }
    
    void drawLeftArrow(int left, int top, int width, int height, Object[] state)
    {
        int[] ints = (int[])state[1];
        String[] strings = (String[])state[2];
        Font font = (Font)state[4];
        String[] fileTree = (String[])state[10];
        byte[][] pageInfo = (byte[][])state[11];
        byte[][][] pages = (byte[][][])state[12];
        int[][] formFields = (int[][])state[13];
        String[][] table = (String[][])state[14];
                
        drawSunkenBox(left, top, width, height);
        
        int y = top+height/2-6; 
        graphics.setColor(colors[7]);
		
        // The && short-circuits, so when ints[70] is 9 fileTree[10] is never read. The arrow greys
        // out at index 9 or when the next fileTree entry is null.
        if (ints[70] == 9 || fileTree[ints[70]+1] == null) {
            graphics.setColor(colors[13]);
        }
        
        int x = left+(width-settings[6]*2)/2;
        int right = x + settings[6]+3;
        
        for (int i=0;i<5;i++) {
            graphics.drawLine(right-i, y-i, right-i, y+i);
        }
        
		// draw the label under the arrow head
		drawText(
			graphics, ReaderCanvas.strings[258], x+1, y+20+settings[8]
		);
    }
	
    // true when at least two channels are above two thirds of their range
    boolean isDarkColor(int color)
    {
        final int red = 0xff0000;
        final int green = 0x00ff00;
        final int blue = 0x0000ff;
        final int mask = -1;
        
        int r = (red&color);
        int g = (green&color);
        int b = (blue&color);

        r = r & mask;
        g = g & mask;
        b = b & mask;

        int count = 0;

        // Channels are compared unshifted. 0xff0000*3 still fits in an int, so r*3/2 cannot
        // overflow.
        if (r*3/2>(red&mask)) {
            ++count;
        }
        if (g*3/2>(green&mask)) {
            ++count;
        }
        if (b*3/2>(blue&mask)) {
            ++count;
        }

        return count >= 2;
    }
	
    /**
     * This works in two passes. The first finds what lies under the cursor, and the second draws
     * the visible items. The hot index and surface colour from the first pass drive the text
     * highlight in the second.
     */
    void paintItems(Graphics g, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
        String[] strings = (String[])loadInfo[2];
        Font font = (Font)loadInfo[4];
        int[][] items = (int[][])loadInfo[5];
        String[] texts = (String[])loadInfo[6];
        Image[] images = (Image[])loadInfo[7];
        int[] imagesTable = (int[])loadInfo[24];
		
		g.setFont(font);
		ints[16] = -1;

        // find the element under the cursor
        int surfaceColor = 0xffffff;

        // find the image under the cursor
        settings[21] = -1;
        
        for (int i=0;i<items.length;++i) {
            
            // find which element is under the cursor
            int[] item = items[i];
            int type = item[5];
            int x = item[1];
            int y = item[2];
            int w = item[3];
            int h = item[4];
            
			// The hit test is half-open, so a cursor at x+w or y+h falls outside. Cursor ints[45],
			// ints[46] is compared with item coordinates before any translation. A later match
			// overwrites an earlier one, so the last item in the list wins.
			if (x<=ints[45] && x+w>ints[45] && y<=ints[46] && y+h>ints[46]) {
                
				// the surface is under the cursor
                if (type == 13 &&  // TYPE_SURFACE
					type != -1 && item[ints[6]] == 0
					) {
                    surfaceColor = item[7];
                }
				
				// remember the hot element
				if (item[6] > 0) {
					// Only items with item[6] > 0 can become hot, and ints[16] stays -1 when none
					// is under the cursor.
					ints[16] = i;
				}

                if ((type == 1 || type == 4) && images != null) {
                    int imgId = item[8];
                    if (type == 4) {
                        imgId = item[10];
                    }
					
					// under mouse
                    if (imgId > 0 && images[imgId-1] != null) {
                        settings[21] = i;
                        // The timer starts on the first hover and is not reset here when the
                        // cursor moves to another image.
                        if (timers[4] == 0) {
                            timers[4] = System.currentTimeMillis();
                        }
                    }
                }
            }
        } // end of for loop
                
		//
		// draw the elements
		//

		// offset the window
		translateTo(g, -ints[47], -ints[48]);
	
        for (int i = 0; i < items.length; ++i) {

            // get the properties of the type            
            int[] item = items[i];
            int type = item[5];
            
            if (type == 10 || type == 14 || type == 16) {
                continue; // not drawn here
            }

            int x = item[1];
            int y = item[2];
            int w = item[3];
            int h = item[4];
			
			// check if they are visible
			if (x < settings[0] + ints[47] && y < settings[1] + ints[48] &&
				x + w > ints[47] && y + h > ints[48]) {
  
				switch (type) {
					
					case 0: // text
                    {
						boolean _hot = (i == ints[16]);

                        if (!_hot) {
							// A text run not itself under the cursor still counts as hot when the
							// hot item is also text with the same item[6] and every item strictly
							// between them is text with that item[6]. For example, hot index 5 and
							// i = 2 checks items 3 and 4, so a run split across several items
							// highlights as one.
							if (ints[16] >= 0 && items[ints[16]][5] == 0 && item[6] == items[ints[16]][6]) {

								int begin = i+1;
								int end = ints[16];

								if (ints[16] < i) {
									begin = ints[16]+1;
									end = i;
								}

								_hot = true;
								for (int j = begin; j < end; ++j) {
									if (items[j][5] != 0) {
										_hot = false;
										break;
									}

									if (items[j][6] != items[ints[16]][6]) {
										_hot = false;
										break;
									}
								}
							}							
						}
						
						// The highlight applies only when item[6] is below ints[28].
						if (_hot && item[6] < ints[28]) {
							
							// highlighted
							g.setColor(item[8]);
                            if (h >1 && w > 1) {
								g.fillRect(x, y, w+1, h);
                            } 

							// On a white surface, a fill colour with two bright channels gets
							// black text. Otherwise the text takes the surface colour.
							if (surfaceColor == 0xffffff && isDarkColor(item[8])) {
								g.setColor(0);
							} else {
								g.setColor(surfaceColor);
							}
						} else {
							g.setColor(item[8]);
						}
						
						drawText(
                            g, texts[item[7]], x + 1, y + ints[30] + ints[31]
                        );
						
						// extra items
						if (item.length > 10) {
                            
                            // Style flags live in item[10], which only items longer than ten
                            // entries carry.
                            if ((item[10] & 1) > 0){ // bold: draw the text again one pixel to the right
								if (settings[55]==0 ) {
									if (settings[99]>0) {
										// drawSanitizedText adds its own one-pixel shift, so both
										// branches end up drawing at x + 2.
										drawSanitizedText(g, texts[item[7]], x + 1, y + ints[30] + ints[31]);
									} else {
										drawText(g, texts[item[7]], x + 1 +1, y + ints[30] + ints[31]);
									}
								}
							}
							
							if ((item[10] & 2) > 0) { // middle line
                                g.drawLine(x, y+ints[30]/2 + 1, x + w, y + ints[30]/2 + 1);
							}
							
							if ((item[10] & 4) > 0) { // bottom line
								if (!_hot) {
                                    // The underline is left off while hot, where the highlight
                                    // fill already marks the run.
                                    g.drawLine(x, y+ints[30] + 1, x + w, y + ints[30] + 1);
								}
							}
						}
                    }
                    break;
                    
					case 1: // images
					case 4:
					{
                        try {
                            
                            // get the id of the image
                            int backId = item[8];
                            int borderId = item[9];
                            
                            if (type == 4) {
                                backId = item[10];
                                borderId = item[11];
                            }
                            
                            // draw the tiles
                            drawTiles(g, backId, borderId, x, y, w, h, loadInfo);
                            
                        } catch(Throwable t) {                            
                            // This is the fallback when tiles cannot be drawn: a frame with one
                            // diagonal, plus the alternative text when item[7] > 0 and the box is
                            // over 20 px tall.
                            if (w > 2 && h > 2) {
                                g.setColor(0);
                                g.drawRect(x, y, w-1, h-1);
                                g.drawLine(x, y, x+w-1, y+h-1);
                            }

                            // alternative text
                            if (item[7] > 0) {
                                String unicode = texts[item[7]];

                                if (h > 20) {

                                    // detect the maximum string size
                                    int end = fitText(font, unicode, 0, unicode.length(), w-6);

                                    // Nothing is drawn when not even one character fits in w - 6.
                                    if (end > 0) {
                                        String big = unicode.substring(0, end);

                                        // get the coordinates
                                        int px = x+(w-font.stringWidth(big)-6)/2;
                                        // This centres a box 6 px wider and 4 px taller than the
                                        // text. For example, w = 100 and text width 40 give px = x
                                        // + 27.
                                        int py = y+(h-ints[30]-6)/2;

										// yellow box
                                        g.setColor(0xffffdc);
                                        g.fillRect(px, py, font.stringWidth(big)+6, ints[30]+4);
                                        g.setColor(0);
										// box
                                        g.drawRect(px, py, font.stringWidth(big)+6, ints[30]+4);
                                        
										// text in the box
                                        drawText(
											g, big, px+3 +1, py+ints[30]+2 + ints[31]
										);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    
                    case 2: // TYPE_HORIZONTAL_LINE
						// Lines two or more pixels tall get a sunken bevel, with darker top and
						// left edges and lighter bottom and right.
						if (h >= 2) {
							g.setColor(0xffffff);
                            g.fillRect(x, y, w, h);
							g.setColor(0x8c8c8c);
                            g.drawLine(x, y, x + w, y);
                            g.drawLine(x, y, x, y + h);
							g.setColor(0xc8c8c8);
                            g.drawLine(x, y + h, x + w, y + h);
                            g.drawLine(x + w, y, x + w, y + h);
						} else {
							g.setColor(0xc8c8c8);
                            g.drawLine(x, y, x + w, y);
						}
                        break;
                        
					case 3: // TYPE_SUBMIT
						drawRaisedBox(x+1, y+1, w-2, h-2);
						g.setColor(0);
						drawText(g, texts[item[8]], x + 3 + 1, y + 3 + ints[30] + ints[31]);
						break;
						
                    case 5: // TYPE_OVAL
                    {
                        // The circle is 70% of ints[30]. For example, 14 gives 9 px, with a 6 px
                        // inner ring inset by 1.
                        int SIZE = ((int)ints[30]*7/10);
                        // The circle is right-aligned, ints[29] from the item's right edge.
                        int px = x+(w-ints[29]);
                        int py = y+(h-SIZE)/2;
                        g.setColor(0xffffff);
                        g.fillArc(px, py, SIZE, SIZE, 0, 360);
                        g.setColor(0);
                        g.drawArc(px, py, SIZE, SIZE, 0, 360);

                        if (item[10] > 0) {
                            int INNER = SIZE*2/3;
                            g.drawArc(
                                px+(SIZE-INNER)/2, py+(SIZE-INNER)/2, INNER, INNER, 
								0, 360
							);
						}
                    }
                    break;
                                        
					case 6: // TYPE_CHECK
                    {
						int px = x + (w-(int)ints[30]);
						int py = y;

						// fill it with white
                        g.setColor(0xffffff);
                        g.fillRect(px, py, (int)ints[30], (int)ints[30]);
                        g.setColor(0);
                        g.drawRect(px, py, (int)ints[30]-1, (int)ints[30]-1);

                        if (item[10] == 1) {
                            // This centres the check image in the box; ints[30] = 16 gives offset
                            // 4. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            int offset = 2+((int)ints[30]-12)/2;
                            g.drawImage(
								ReaderCanvas.images[1], px+offset, py+offset+1, 20
							);
                        }
                    }
                    break;
					
					case 7: // TYPE_INPUT
                        drawTextField(g, x, y, w, h, texts[item[9]], false, item[10], loadInfo);
						break;
						
					case 8: // TYPE_SELECT
                        drawOptionList(g, x, y, w, h,  item, false, loadInfo);
						break;
						
					case 9: // TYPE_IMAGE

                        // get the id of the image
                        int imageId = items[i][8];

                        // draw the image
                        if (imageId > 0) {
                            // Load failures are ignored, and the frame below is still drawn.
                            try {
                                drawImageClipped(
									(Image)((Object[])loadInfo[21])[imageId], 
									x, y, 0, 0, w, h
								);
                            } catch (Throwable t) {}
                        } else {
                            // An imageId of 0 means no image, so a white placeholder is drawn.
                            g.setColor(0xffffff);
                            g.fillRect(x, y, w-1, h-1);
                        }

                        g.setColor(0);
                        g.drawRect(x, y, w-1, h-1);
                        break;
                    
                    case 13: // TYPE_SURFACE
                    {
                        // fill the background
                    	if (item[ints[6]] == 0) {

                            
                            g.setColor(item[7]);
                            
							int px = x;
							int py = y;
							int pw = w;
							int ph = h;

							// hide the part outside the screen
							if (px < ints[47]) {
								// For example, x = 10, w = 100 and ints[47] = 30 give px = 30 and
								// pw = 80, so the fill starts at the window edge.
								pw -= (ints[47] - px);
								px = ints[47];
							}
							if (py < ints[48]) {
								ph -= (ints[48] - py);
								py = ints[48];
							}

							// hide the right and bottom parts
							if (pw >= settings[0]) {
								// The fill size is capped at the screen size held in settings[0]
								// and settings[1].
								pw = settings[0];
							}
							if (ph >= settings[1]) {
								ph = settings[1];
							}
							
                            // The fill comes before the border, so the border stays on top.
                            g.fillRect(px, py, pw, ph);
                        }
                        
                        int border = item[8];
                        int borderColor = 0;
                        if (ints[5] > 0) {
                            // The border colour comes from the item slot named by ints[5]. With
                            // ints[5] at zero it stays black, or grey for thick borders.
                            borderColor = item[ints[5]];
						}
                        
                        // draw square border
                        if (border == 1) {
                            g.setColor(borderColor);
                            // Style 1 sits one pixel outside the item, while style 2 sits inside
                            // it.
                            g.drawRect(x-1, y-1, w+1, h+1);
                            
                        } 
                        // single line border
                        else if (border == 2) {
                            g.setColor(borderColor);
                            g.drawRect(x, y, w-1, h-1);
                        } 
                        // thick border
						else if (border > 2) {
							// Styles above 2 give a frame border - 1 pixels thick, so for example
							// 4 gives 3 px.
							border--;
                            g.setColor(0x969696);
                            if (ints[5] > 0) {
                                g.setColor(borderColor);
                            }
                            g.fillRect(x, y, w, border);
                            g.fillRect(x, y+h-border, w, border);
                            // The side strips skip the rows of the top and bottom strips, so
                            // corners are filled once.
                            g.fillRect(x, y+border, border, h-border*2);
                            g.fillRect(x+w-border, y+border, border, h-border*2);
                        }
                        
                        try {
                            int borderImageSet = item[9];
                            
                            if (borderImageSet > 0) {
                                int imgx = 0;
                                int imgy = 0;
                                int w1 = item[11];
                                int h1 = item[12];
                                int imgId = item[10];
                                
                                int x_orig = w1;
                                int y_orig = h1;
                                
                                // Tiles of item[11] by item[12] pixels are drawn left to right,
                                // then row by row, and the last column and row are cut to fit. The
                                // loop ends only once imgy reaches h, so both steps must be
                                // positive.
                                while (true) {
                                    int rw = w1;
                                    int rh = h1;
                                    
                                    if (rw > w-imgx) {
                                        rw = w-imgx;
                                    }
                                    if (rh > h-imgy) {
                                        rh = h-imgy;
                                    }
                                    
                                    drawTiles(
										g, borderImageSet, imgId, x+imgx, y+imgy, 
										rw, rh, loadInfo
									);
                                    
                                    imgx += x_orig;
                                    if (imgx >= w) {
                                        imgx = 0;
                                        imgy += y_orig;
                                        
                                        if (imgy >= h) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {}
                    }
                    break;
				} // end of switch
			} // end of if
        }
    }
	
	boolean loadVisibleImage(Object[] loadInfo)
	{
		int[] ints = (int[])loadInfo[1];
        String[] strings = (String[])loadInfo[2];
        Font font = (Font)loadInfo[4];
        int[][] items = (int[][])loadInfo[5];
        String[] texts = (String[])loadInfo[6];
        Image[] images = (Image[])loadInfo[7];
        int[] imagesTable = (int[])loadInfo[24];
        String[] fileTree = (String[])loadInfo[10];
        byte[][] pageInfo = (byte[][])loadInfo[11];
        byte[][][] pages = (byte[][][])loadInfo[12];
        int[][] formFields = (int[][])loadInfo[13];
        String[][] table = (String[][])loadInfo[14];
		
		// imagesTable holds four ints per image (x, y, x1, y1), so entry i belongs to image i/4.
		for(int i=0;i<imagesTable.length;i+=4){
			int x = imagesTable[i+0];
			int y = imagesTable[i+1];
			int x1 = imagesTable[i+2];
			int y1 = imagesTable[i+3];
			
			// inside the window
			if (x < settings[0] + ints[47] && y < settings[1] + ints[48] && 
					x1 > ints[47] && y1 > ints[48]) 
			{
				// image id
				int getImage = i/4;
								
				// image not yet loaded
				if (getImage < ints[24] && images[getImage] == null) {
					
					// load the image
					try {
						// Only images with an index below ints[24] that are not yet held are
						// decoded, and the data comes from page ints[70].
						byte[] imageData = pages[ints[70]][getImage];
						// At most one image is decoded per call. True means one was decoded, and
						// false that none was.
						images[getImage] = Image.createImage(
							imageData, 0, imageData.length
						);
						
						// load one by one
                        return true;
                        
					} catch (Throwable t) {
						// A failed decode leaves the slot null and moves on to the next image.
						continue;
					}
				}
			}
        }
            
        return false;
    }
	
	void releaseUnusedImages(Object[] loadInfo)
	{
		// Any exception abandons the sweep without reporting.
		try {
            
			int[] ints = (int[])loadInfo[1];
			String[] strings = (String[])loadInfo[2];
			Font font = (Font)loadInfo[4];
			int[][] items = (int[][])loadInfo[5];
			String[] texts = (String[])loadInfo[6];
			Image[] images = (Image[])loadInfo[7];
			int[] imagesTable = (int[])loadInfo[24];

			// table of visible images
			boolean[] visibleItems = new boolean[images.length];													
			
			// This uses the same window test as loadVisibleImage, so an image kept here is one
			// that method would load.
			for(int i=0;i<imagesTable.length;i+=4){
				int x = imagesTable[i+0];
				int y = imagesTable[i+1];
				int x1 = imagesTable[i+2];
				int y1 = imagesTable[i+3];
				
				// inside the window
				if (x < settings[0] + ints[47] && y < settings[1] + ints[48] && 
					x1 > ints[47] && y1 > ints[48]) 
				{
					// mark it as visible
					visibleItems[i/4] = true;
				}
			}
			
			// free list
			boolean hasFreedImage = false;
			// Every unmarked image is dropped, including indices with no imagesTable entry.
			for(int i=0;i<visibleItems.length;i++){
				if (!visibleItems[i]) {
					images[i] = null;
					hasFreedImage = true;
				}
			}
			
			if (hasFreedImage) {
				// A collection is requested only when something was dropped.
				System.gc();
			}
            
		} catch (Throwable t){}            
    }
        
	
	// draws the text one pixel to the right, with the characters accepted by isPrintable replaced by spaces
	void drawSanitizedText(Graphics g, String str, int x, int y)
	{		

		StringBuffer newStr = new StringBuffer(str.length());

		for(int i=0;i<str.length();i++){

			char ch = str.charAt(i);
			
			if (isPrintable(ch)) {
				ch = ' ';
			}

			newStr.append(ch);
		}

		drawText(g, newStr.toString(), x + 1, y);
        newStr = null;
	}
	
	void drawTextField(Graphics g, int x, int y, int w, int h, String text, boolean hot, int password, Object[] loadInfo)
	{
        int[] ints = (int[])loadInfo[1];
        String[] strings = (String[])loadInfo[2];
        Font font = (Font)loadInfo[4];
        int[][] items = (int[][])loadInfo[5];
        String[] texts = (String[])loadInfo[6];
		
		// display the board
		drawOutlineBox(x + 2, y + 2,  w-4, h-4);
		
		// outline
		if (hot) {
			g.setColor(0xff0000);
			g.drawRect(x + 2, y + 2,  w-4, h-4);
			g.drawRect(x + 3, y + 3,  w-6, h-6);
		}
		
		g.setColor(0);
		
		//
		// display characters
		//
		if (password>>8 > 0) { // password mode
			
			// length
			int size = text.length();
			
			// empty
			text = "";
			
			// add the specified number of *
			for(int i=0;i<size;i++){
				// The text is masked when password >> 8 is positive, and the low eight bits play
				// no part here. One '*' per character keeps the length.
				text += '*';
			}
		}
		
		// draw text
		int py = y+ints[30]+4;
		for(int i=0;i<text.length();){

			// lineEnd gives the end of the part that fits in w - 6, and the next line starts
			// there.
			int n = lineEnd(font, text, i, w-6);

			// Lines with a negative baseline are skipped but still advance py.
			if (py >= 0) {
				drawText(g, text.substring(i, n), x + 5 +1, py + ints[31]);
			}

			i = n;
			py += ints[30] + 1;

			// outside of the board
			if (py >= y+h) {
				// Drawing stops at the first line whose baseline reaches the bottom of the field.
				break;
			}
		}
	}

    void drawOptionList(Graphics g, int x, int y, int width, int height, int[] selectInfo, boolean hot, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
        String[] strings = (String[])loadInfo[2];
        Font font = (Font)loadInfo[4];
        int[][] items = (int[][])loadInfo[5];
        String[] texts = (String[])loadInfo[6];
        
        // display the board
        drawOutlineBox(x + 2, y + 2,  width-4, height-4);
                        
        // The pattern has one character per option, with '1' marking a selected one. Option texts
        // sit at every second entry from offset.
        String p = texts[selectInfo[9]]; // pattern
        int offset = selectInfo[10]; // offset of options in text array
        
        //
        // draw the options
        //
        int num = (height-4)/(ints[30]+1); // number of lines
        // This counts the lines that fit at ints[30] + 1 pixels each. For example, height 40 and
        // ints[30] = 11 give 3.
        int from = selectInfo[12]; // first option
        
        if (from >= p.length()) {
            from = 0; // out of index. reset
        }
        
        // one line: start at the selected option
        if (num == 1) {
            // A single-line box starts at the first selected option, or at option 0 if none is
            // selected.
            while(from < p.length() && p.charAt(from) != '1') {
                ++from;
            }
            if (from >= p.length()) {
                from = 0; // out of index. reset
            }
        }
        
        int py = y+2+ints[30]; // draw position

        for(int i=from;i<p.length();i++){

            g.setColor(0);
            
            // hot item
            if (p.charAt(i) == '1' && 
                (num > 1 || selectInfo[11] > 0)) 
            {
								
                // draw a blue rectangle
                g.setColor(0x0000ff);
                // In a one-line box the selection is highlighted only when selectInfo[11] is
                // positive.
                g.fillRect(x+3, py-ints[30], width-5, ints[30]+1);
                g.setColor(0xffffff);
            }
			
			String option = texts[offset+i*2];
			
			drawText(
				g, option.substring(
					0, fitText(font, option, 0, option.length(), width-8)
				), 
				x+4 +1, py + ints[31]
			);

            py += ints[30] + 1;
            
            // out of the board
            if (py >= y+height) {
                break;
            }
        }
        
        //
        // draw the scroll bar
        //
        int barX = x + width-2-ints[29];
        int barY = y + 2; 
        int barWidth = ints[29];
        int barHeight = height - 4;
        
        // one line
        if (num == 1) { 
            // A one-line box shows a raised button with images[2] instead of a scroll bar.
            int offset2 = 3+((int)ints[30]-12)/2;
            drawRaisedBox(barX, barY + 1, barWidth, barHeight-1);
            g.drawImage(
				images[2], barX + offset2, barY + offset2 + 2, 20
			);
        } 
        // otherwise
        else {
            int start = from;
            int drawnLines = num;
            int totalLines = p.length();
            
            drawScrollBar(g, barX, barY, barHeight, start, drawnLines, totalLines, loadInfo);
        }
		
		// outline
		if (hot) {
			g.setColor(0xff0000);
			g.drawRect(x + 2, y + 2,  width-4, height-4);
			g.drawRect(x + 3, y + 3,  width-6, height-6);
		}
    }   
    
    void drawScrollBar(Graphics g, int x, int y, int height, int row, int onePage, int total, Object[] loadInfo)
    {
        int[] ints = (int[])loadInfo[1];
        String[] strings = (String[])loadInfo[2];
        Font font = (Font)loadInfo[4];
       
        //
        // draw the scroll bar
        //
        
        // the background
        g.setColor(0xe6e6e6);
        g.fillRect(x, y, ints[30], height);
        g.drawRect(x, y, ints[30], height);

        // top
        drawRaisedBox(x, y, ints[30], ints[30]);
        int offset = 3+((int)ints[30]-12)/2;
        g.drawImage(
			images[3], x + offset, y + offset + 1, 20
		);

        // bottom
        drawRaisedBox(x, y + height-ints[30], ints[30], ints[30]);
        g.drawImage(
			images[2], x + offset, y + height-offset-4, 20
		);

        // draw the bar
		if (onePage >= total) {
			// When all options fit, no thumb is drawn. With total 0 and a non-negative page size
			// this also keeps the division below away from zero.
			return;
		}
        // The thumb is drawn only when the bar is more than three button heights tall.
        if (height > ints[30] * 3) {
            y += (ints[30]+1);
            height -= (ints[30]*2+2);
            // The track leaves out both buttons plus a pixel each. For example, height 60,
            // ints[30] = 12, row 2, onePage 3 and total 10 give a 34 px track and a 10 px thumb 6
            // px down it.
            drawRaisedBox(
				x, y + (row*height)/total, ints[30], (onePage*height)/total
			);
        }
    }
	
}
