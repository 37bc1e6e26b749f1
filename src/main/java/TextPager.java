import javax.microedition.lcdui.Graphics;

/*
 * Takes in raw encoded text, paginates and splits it accordingly, and draws it at any align
 */
public final class TextPager 
{
	TextPager() 
	{ 		
	}
	
	public final void setFont(ImageBank img) 
	{
		font = img;
		lineHeight=img.getLineHeight();//string height
	}
	
	public final void setColorIndex(int index) 
	{ 
		colorIndex = index % 7;
		
		font.setActivePalette(colorIndex);
	}

	// static text draw call
	public static void drawText(char[] c, int offset,int length, int x, int y) 
	{ 
		font.drawString(new String(c, offset, length), x, y, Graphics.TOP | Graphics.LEFT); 
	}
	
	// static wrapped text draw call (wrap width 153)
	public static void drawColoredText(Graphics g, char[] c, int offset,int length, int x, int y, int width, int anchor, int colorIndex) 
	{ 
		font.setActivePalette(colorIndex);
		font.drawWrappedString(g, new String(c, offset, length), x, y, 153, anchor);
	}
	
	public final void drawCurrentColorText(char[] c, int offset,int length, int x, int y)
	{ 
		font.setActivePalette(colorIndex);
		font.drawString(new String(c, offset, length), x, y, Graphics.TOP | Graphics.LEFT); 
	}
	
	// breaks text into pages, recording the start of each page at every '|'
	private void splitPages(char[] c, int offset,int length, int color, boolean bUseAreaWidth)
	{
		char[] c2 = new char[512];
		int count = 0;

		char t;
		int si;
		for(si=0; si<length; si++)
		{
			// The same markup rules recur through this class: '|' ends a page, '\n' ends a line,
			// '\r' is followed by one color digit, '\t' is followed by a two-char argument, and
			// '#' and '^' are layout markers that never reach the output.
			switch(t=c[si+offset])
			{
				case '|'://end of page
					// separators past the last free slot are kept in the last page
					if(pageIndex+2>=pageStart.length)continue;
					pageIndex++;
					// The next page starts just after the separator; the '|' itself stays as the
					// last char of the previous page's range.
					pageStart[pageIndex] = si+1+offset;
					continue;
				
				//ignore char
				case '\r':
					si++;break;//color index (next char)
				case '#':
					continue;
				case '^':
					continue;

				case '\n':
					continue;
				
				// ignore TAB and its argument
				case '\t':
					si+=2;continue;
			
				//add char
				default:
					if(count<c2.length)c2[count++] = t;				
					continue;
			}
		}
		
		// store end pos in pageStart
		pageIndex++;
		if(pageIndex>=pageStart.length)
				System.out.println("Buffer0 not enough");
		
		// pageStart[pageIndex] holds one past the last char, so page k spans pageStart[k] to
		// pageStart[k+1]; with 20 slots a text splits at no more than 18 '|' separators.
		pageStart[pageIndex] = si+offset;
	}

	// measures the width of each line and the total height of a page
	private void measurePage(char[] c, int pageIndex)
	{
		int pageStartPos = pageStart[pageIndex];
		int pageLen = pageStart[pageIndex+1]-pageStart[pageIndex];
	
		char t;
		int lineWidth = 0;
		int height = 0;
		int count = 0;
		
		int endOfString = 0, bBreakNow = 0;
		int lineI = 0;
		
		for(int si=0; si<pageLen; si++)
		{	
			switch(t=c[pageStartPos + si])
			{		
				//ignore char
				case '\r':
					si++;break;//color index (next char)
				case '#':
					break;
					
				case '^':break;
				
				case '|':
					bBreakNow = endOfString = 1;
					break;
				
				case '\n':
					bBreakNow = endOfString = 1;
					break; //end of line
					
				// ignore TAB and its argument
				case '\t':
					si += 2;break;
					
				default:
					if(count<charBuffer.length)charBuffer[count++] = t;
			}
			
			//last character flushes the pending text
			if(si+1==pageLen && count > 0)endOfString = 1;

			if(endOfString != 0)
			{
				//finish the line on a line break
				if(bBreakNow != 0)
				{
					if(count!=0)
					{
						// Text before a color marker adds to lineWidth without closing the line, so a
						// line split by colors gets its summed width.
						font.layoutText(new String(charBuffer,0, count));
						lineWidth+=ImageBank.maxLineWidth;
						// record line width, reset
						lineWidths[lineI++] = lineWidth;
						lineWidth=0;
					}
					
					height += lineHeight;
				}
				else
				{
					font.layoutText(new String(charBuffer,0, count));
					lineWidth+=ImageBank.maxLineWidth;
				}

				endOfString = bBreakNow = 0;				
				count = 0;				
			}
		}
		
		//trailing line without a break
		if(lineWidth > 0)
		{
			// lineI is not advanced, so this slot is read by a centered draw as the width of the
			// final unbroken line.
			lineWidths[lineI] = lineWidth;
			height += lineHeight;
		}
		
		textHeight = height;
	}
	
	private void paintPage(Graphics g, char[] c, int pageIndex, int pX, int pY, int align, int color)
	{
		paintLines(g, c, pageIndex, pX, pY, -1, align, color);
	}
	
	// wrapWidth < 0 draws unwrapped lines; otherwise lines wrap at that width
	private void paintLines(Graphics g, char[] c, int pageIndex, int pX, int pY, int wrapWidth, int align, int color)
	{
		int pageStartPos = pageStart[pageIndex];
		int pageLen = pageStart[pageIndex+1]-pageStart[pageIndex];
	
		int clearCMode = 0;
		boolean bDraw = false;
		boolean bBreakLine = false;
		char t, t2;
		int newColor = 0;
		int count = 0;

		int x = pX;
		int y = pY;
		int lineI = 0;
		int lineCnt = 1;
		int lineLen = 0;
		
		//align mid
		if( (align&0x01) != 0)
		{
			// Centering uses the widths recorded by measurePage, so the page must be measured
			// first or the previous page's widths are used.
			x = pX - lineWidths[0]/2;
		}
		//align vmid
		if( (align&0x02) != 0)
		{
			y = pY - textHeight/2;
		}
				
		int digit;

		// apply the initial color on the first page
		if(color >= 0 && pageIndex == 0)
		{
			// Only page 0 resets the color; later pages carry on with the color left by the last
			// '\r' on the page before.
			colorIndex = color;
		}
		
		for(int si=0; si<pageLen; si++)
		{	
			switch(t=c[pageStartPos + si])
			{		
				// ignore TAB and its argument
				case '\t':
					si += 2;break;

				case '\r':
					  if(wrapWidth < 0)
					  {
						  //color change after this segment
						  si++;digit = (((t2=c[pageStartPos + si])) - '0');
						  // A digit below '0' becomes color 0 and anything past '6' wraps modulo
						  // 7; for example '9' gives color 2.
						  newColor = digit>=0?digit:0;
						  newColor=(newColor % 7);
						  clearCMode = 1;
						  bDraw = true;
						  break;
					  }
					  digit = c[pageStartPos + si + 1] - '0';
					  // In wrapping mode the color is only recorded in colorCode; the '\r' and its
					  // digit fall through and are kept in the buffer.
					  colorCode=digit>=0?digit:0;
					  colorCode=(colorCode % 7);
					  // no break: the marker is kept as text when wrapping

				default:
					if(wrapWidth<0)
					{
						if(t=='|' || t=='\n')
						{
							bBreakLine = true;
							bDraw = true;
							break;
						}
					}
					else
					{
						// A '|' right before '\n' is dropped so the pair turns into one space
						// instead of two.
						if(t=='|' && si+1<pageLen && c[pageStartPos + si+1] == '\n')
							break;
						if(t=='|' || t=='\n')
							t=' ';
					}
					if(count<charBuffer.length)charBuffer[count++] = t;
					break;

				case '#':
					break;

				case '^':
					if(wrapWidth>0)
					{ bBreakLine = true; bDraw = true; }
					
					break;
			}
						
			//last character flushes the pending text
			if(si+1==pageLen && count > 0)
			{
				bDraw = true;
			}

			if(bDraw)
			{
				//recolor
				font.setActivePalette(colorIndex);

				if(wrapWidth < 0)
				{
					font.drawString(new String(charBuffer,0, count), x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// A segment that starts with a space from a converted break is drawn without
					// it, so wrapped lines do not begin indented.
					if(count>0 && charBuffer[0]==' ')
						//ignore leading space
						lineCnt = font.drawWrappedString(g,new String(charBuffer,1, count-1), x, y, wrapWidth, Graphics.TOP | Graphics.LEFT);
					else
						lineCnt = font.drawWrappedString(g,new String(charBuffer,0, count), x, y, wrapWidth, Graphics.TOP | Graphics.LEFT);
				}

				if(bBreakLine)
				{
					//move to the next recorded line offset, once the line holds text (segments before
					//a color marker count too, as measurePage counts them)
					if(count+lineLen!=0)
					{
						lineLen = 0;
						lineI++;
						x = pX;
						  
						if( (align&0x01)!=0)
						{
							x = pX - lineWidths[lineI]/2;
						}
					}

					// Unwrapped lines move down one line height; wrapped segments move by the
					// number of lines the font reports.
					if(wrapWidth<0)
						y += lineHeight;
					else
						y += lineHeight*lineCnt;
				}
				else
				{
					font.layoutText(new String(charBuffer,0, count));
					x+=ImageBank.maxLineWidth;
					lineLen += count;
				}

				count = 0;
					
				bDraw = false;
			}
			
			bBreakLine = false;
			
			//apply pending color change
			if(clearCMode!=0)
			{ colorIndex = newColor;clearCMode=0; }
		}
	}

	// static wrapped text height
	public static int measureHeight(char[] c, int offset,int length, int wrapWidth)
	{
		int count = 0;

		char t;
		
		boolean bDraw = false;
		
		int dh = 0;

		for(int si=0; si<length; si++)
		{
			// reads from the start of the array; offset is not applied
			switch(t=c[si])
			{
				// ignore TAB and its argument
				case '\t':
					si+=2;break;
				
				case '\n':
					bDraw = true;
					break;

				//ignore char and its argument
				case '\r':
					si++;break;
				//ignore char
				case '#':
					break;

				case '^':
					break;
				
				case '|':
					bDraw = true;			
					break;
			
				//add char
				default:
					if(count<charBuffer.length)charBuffer[count++] = t;
					break;
			}
			
			// A break with nothing pending does not count, so repeated '\n' or '|' add no height.
			if(bDraw && count==0)
				bDraw = false;
			else if(si+1==length && count > 0)
				bDraw = true;
			
			if(bDraw)
			{
				font.measureLines(new String(charBuffer,0, count), wrapWidth);
				// One more than the wrapped count is added per segment, so each segment costs at
				// least one font height.
				dh+=(ImageBank.lineCount+1)*font.getLineHeight();
				count=0;
				bDraw = false;
			}
		}

		return dh;
	}
	
	// height of a page wrapped at width 149
	final int measureWrappedHeight(char[] c, int pageIndex, int pX, int pY)
	{
		int pageStartPos = pageStart[pageIndex];
		int pageLen = pageStart[pageIndex+1]-pageStart[pageIndex];

		boolean bDraw = false;
		char t;
		
		int count = 0;
		
		// Starts at 1 so a page of a single unwrapped segment still has one line's height.
		int lineI = 1;
		
		for(int si=0; si<pageLen; si++)
		{	
			switch(t = c[pageStartPos + si])
			{
				// ignore TAB and its argument
				case '\t':
					si+=2;break;

				//ignore char
				case '#':
					break;
					
				//forced line break
				case '^':
					bDraw = true;
					lineI++;
					break;

				//add char
				default:
					if(t=='|' && si+1<pageLen && c[pageStartPos + si+1] == '\n')
						break;
					if(t=='|' || t=='\n')
						t=' ';
					if(count<charBuffer.length)charBuffer[count++] = t;
					break;
			}

			if(bDraw && count==0)
				bDraw = false;
			else if(si+1==pageLen && count > 0)
				bDraw = true;
			
			if(bDraw)
			{
				font.setActivePalette(colorIndex);

				// A null Graphics is passed, so this call only counts lines; the 25,0 position has
				// no visible effect.
				lineI += font.drawWrappedString(null, new String(charBuffer,0, count), 25, 0, 149, Graphics.TOP | Graphics.LEFT);

				count = 0;
					
				bDraw = false;
			}
		}
		
		return lineHeight*lineI;
	}

	/**
	 * The range starts at 0 and offset is not passed on, so the text must begin at index 0 of the
	 * array.
	 */
	public final void setText(char[] c, int offset,int length) { pageIndex=0;pageStart[pageIndex]=0;splitPages(c,0,length,0,false); }

	/**
	 * The page is split starting at offset, and length counts from there.
	 */
	public final void setTextFrom(char[] c, int offset,int length, int extra) { pageIndex=0;pageStart[pageIndex]=offset;splitPages(c,offset,length,560,false); }

	public final void setTextAndLayout(char[] c, int offset,int length) { pageIndex=0;pageStart[pageIndex]=offset;splitPages(c,offset,length,0,false);measurePage(c,0); }

	// single page covering the given slice
	public final void setTextSlice(char[] c, int offset,int length)
	{ 
		// A slice is one page with no split, so markers such as '|' inside it are not treated as
		// page ends.
		pageIndex=0;pageStart[pageIndex]=offset;pageIndex++;pageStart[pageIndex]=offset+length;
	}

	// returns the next page, or -1 after the last one
	public final int nextPage(int page) 
	{ 
		// pageIndex here is the count of recorded page starts, so the valid pages are 0 to
		// pageIndex-1; for three pages, pageIndex is 3 and nextPage(2) returns -1.
		return page+1<pageIndex ? page + 1 : -1;
	}
	
	// like nextPage, and measures the next page
	public final int nextPageMeasured(char[] c, int page) 
	{ 
		int v = page+1<pageIndex ? page + 1 : -1;
		
		// Page 0 is never measured here since v is never 0; setTextAndLayout measures it up front.
		if(v>0)
			measurePage(c, v);

		return v;		
	}

	//align => 3:centered
	public final void drawAligned(Graphics g, char[] c, int pageIndex, int px, int py, int align)
	{
		// The align argument is ignored; the page is always centered both ways and drawn in color
		// 0.
		paintPage(g,c,pageIndex,px, py, 3, 0);
	}
	
	//align 1 for hmid 2 for vmid 3 for both
	public final void drawPage(Graphics g, char[] c, int pageIndex, int px, int py, int align)
	{
		// Always draws page 0 whatever pageIndex is passed.
		paintPage(g,c,0,px, py, align, -1);
	}
	
	public final void drawPageWrapped(Graphics g, char[] c, int pageIndex, int px, int py, int wrapWidth)
	{
		paintLines(g, c, pageIndex, px, py, wrapWidth, 0, 0);
	}
	
	public final void drawWrapped(Graphics g, char[] c, int pageIndex, int px, int py, int align, int maxWidth, int color)
	{
		// Always draws page 0 wrapped at 153; maxWidth is not used.
		paintLines(g, c, 0, px, py, 153, align, color);		
	}
	
	// draws the first page wrapped at width 170 with line spacing
	public final void drawWrappedColored(Graphics g, char[] c, int pageIndex, int px, int py, int align, int maxWidth, int color)
	{
		
		char t, t2;
		
		int width = 170;
		
		int clearCMode = 0;
		
		boolean bDraw = false;
		boolean bBreakLine = false;

		int newColor = 0;
		
		int count = 0;
		
		int x = px;
		int y = py;

		int lineI = 0;
		
		int digit;

		int pageStartPos = pageStart[0];
		int pageLen = pageStart[1]-(pageStart[0]);

		//align
		if( (align&0x01) != 0)
		{
			x = px - lineWidths[0]/2;
		}
		if( (align&0x02) != 0)
		{
			y = py - textHeight/2;
		}
		
		if(color >= 0)
		{
			colorIndex = color;
		}
		
		for(int si=0; si<pageLen; si++)
		{	
			switch(t = c[pageStartPos + si])
			{
				// ignore TAB and its argument
				case '\t':
					si += 2;
					break;
					
				case '\n':
					bBreakLine = true;
					bDraw = true;
					break;

				case '\r':
					//color change after this line
					  si++;digit = (((t2=c[pageStartPos + si])) - '0');
					  newColor = digit>=0?digit:0;
					  newColor=(newColor % 7);
					  bBreakLine = true;
					  clearCMode = 1;
					bDraw = true;break;
					
				//ignore char
				case '#':
					break;
				
				case '^':
					bBreakLine = true;
					bDraw = true;
					break;

				case '|':
					bBreakLine = true;
					bDraw = true;			
					break;
			
				//add char
				default:
					if(count<charBuffer.length)
						charBuffer[count++] = t;
					break;
			}

			if(bDraw && count==0)
			{
				bDraw = false;
			}
			else if(si+1==pageLen && count > 0)
				bDraw = true;
			
			if(bDraw)
			{
				// update current color before draw
				font.setActivePalette(colorIndex);
				
				int lines = font.wrapTextOnDash(g,new String(charBuffer,0, count), x, y, width, Graphics.TOP | Graphics.LEFT);
				
				if(bBreakLine)
				{
					lineI++;
					x = px;
					if( (align&0x01)!=0)
					{
						x = px - lineWidths[lineI]/2;
					}
					
					// width is fixed at 170, so the branch taking lineHeight alone never runs.
					if(width<0)
						y += lineHeight;
					else
						y += (lineHeight+ImageBank.getLineGap())*lines;
				}
				else
				{
					font.layoutText(new String(charBuffer,0, count));
					x+=ImageBank.maxLineWidth;
				}
				
				count = 0;
				
				bDraw = false;
			}
			
			bBreakLine = false;
			
			//apply pending color change
			if(clearCMode!=0)
			{ colorIndex = newColor;clearCMode=0; }
		}		
	}

	public static int measureWidth(char[] c, int offset,int length) { 
			font.layoutText(new String(c,offset, length)); 
			// string advance len
			return ImageBank.maxLineWidth; 
	}
		
	public static void drawStringAt(char[] c, int offset,int length, int x, int y, int anchor,
			int maxWidth) {

		font.drawLines(new String(c,offset, length), x, y, anchor, maxWidth);	
	}
	
	/**
	 * Shared by every instance and static call, so text layouts must not run at the same time;
	 * text past 1024 chars per segment is dropped.
	 */
	private static final char[] charBuffer = new char[1024];

	private int pageIndex;

	private int[] pageStart = new int[20];
	
	public int colorIndex;
	
	public int colorCode;
	
	private int textHeight;

	private int[] lineWidths = new int[20];

	private static ImageBank font = null;
	private int lineHeight = 10;
}
