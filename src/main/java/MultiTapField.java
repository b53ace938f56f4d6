import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MultiTapField implements StatusCodes
{
	// --- CONSTS ---

	/**
	 * Characters cycled by each numeric key, indexed by the digit.
	 * The last entry is used for the pound key.
	 */
	public static final String[] KEY_CHARS = { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " #*" };

	/** text buffered */
	private final StringBuffer text = new StringBuffer();
	private final StringBuffer maskedText = new StringBuffer();

	/** width of character W */
	private final int wWidth;
	/** latest char inserted on the screen */
	private char lastChar;
	/** last system milliseconds since a key was pressed */
	private static long lastPressTime;

	// --- VARS ---

	private int maxLength = 10;
	/** input mode of the field */
	private int mode = 0;
	/** offset added to show cursor in screen */
	private int cursorOffset;
	private int charIndex = 0;
	private int lastKey = -1;
	/** current cursor position in string */
	private int cursor;
	/** horizontal scroll of the characters */
	private int scrollX = 0;
	/** character case: 0 or 2 uppercase, 3 numeric */
	private int caseMode;

	/** marks whether a new key has been pressed */
	public boolean keyChanged;
	/** indicates whether the cursor blink must be shown */
	public boolean blinkOn = true;
	/** marks whether a key which change char is being waited */
	public boolean keyPending = true;
	/** marks whether it is considered a new character */
	public boolean newChar = true;
	/** <code>true</code> if the pending character is replaced by the last char of the lastDigit key when the timeout ends */
	public static boolean blinkPending = false;
	/** last digit pressed */
	public static int lastDigit;

	// --- FIELDS ---

	/** font of the messages */
	public BitmapFont font = App.regularFont;
	/** the color of the background */
	public int bgColor = 0x006000;
	/** the color of the text cursor */
	public int cursorColor = 0xffff00;
	/** the height of the texbox */
	public int height = 15;
	/** the width of the textbox */
	public int width = 149;
	/** level used to grey the focus line when the field is not focused */
	public int fadeLevel;
	/** value to cause cursor blinking */
	public int blinkCounter;
	/** minimum value of the scroll and of the cursor position */
	public int minX;
	/** real distance from the left of the box that the cursor should be */
	public int cursorPixel;
	/** the vertical position of the text, relative to the box */
	public int textY = 2;
	/**
	 * Taken from the font at construction; assigning another font later does not update it.
	 */
	public int caretHeight = font.height - 1;	
	/** marks whether the field is focused */
	public boolean focused = true;
	/** horizontal gap opened at the cursor position */
	public int gap = 5;

	// --- DISPLAY ---

	/** text box image */
	public Image image;
	/** buffered graphics for the textbox */
	public Graphics bufferGraphics;

	/** x screen position */
	public int x;
	/** y screen position */
	public int y;
	/** horizontal padding of the text inside the box */
	public int padding = 2;


	// --- METHODS ---

	/**
	 * Sets all the display properties for this object
	 */
	public MultiTapField( int screenX, int screenY )
	{
		cursorOffset = 1;
		wWidth = font.stringWidth("W");
		mode = 1;
		x = screenX;
		y = screenY;
		// vertical position of the text inside the box
		textY = height - font.height - 2 ;
		image = Image.createImage( width, height );
		bufferGraphics = image.getGraphics();
	}

	/** Renders the text into the buffer and updates the cursor pixel position */
	private void renderText(Graphics g)
	{
		// clear
		bufferGraphics.setColor(bgColor);
		bufferGraphics.fillRect( 0, 0, width, height );

		final String FILL = "*";
		switch (mode) {
			default:
				// draw text based on focus
				if (masked && focused ) {
					String first=getText().substring(0, cursor);
					String second=getText().substring(cursor);
					BitmapFont.drawString(g,first,padding+scrollX, textY, 0);
					BitmapFont.drawString(g,second,gap+padding+scrollX+font.stringWidth(first), textY, 0);

				} else {
					BitmapFont.drawString(g,getText(), padding+scrollX, textY, 0);
				}

				// calculate cursor position
				cursorPixel = (cursorOffset + scrollX) - ((cursor != 0 && cursor != text.length() ? 2 : 1));
				break;
			case 3:
				maskedText.delete(0, maskedText.length());

				// append fill characters, showing the char under the cursor while it is pending
				for (int i = 0, length = text.length(); i < length; i++) {
					// The real character shows only while it is pending (blinkOn false); otherwise
					// every position is '*'.
					maskedText.append(i != cursor ? FILL.charAt(0) : (blinkOn ? FILL.charAt(0) : text.charAt(cursor)));
				}

				// draw text based on focus
				if (masked && focused ) {
					BitmapFont.drawString(g,maskedText.toString().substring(0,cursor), padding+scrollX, textY, 0);
					BitmapFont.drawString(g,maskedText.toString().substring(cursor), gap+padding+scrollX+font.stringWidth(maskedText.toString().substring(0, cursor)), textY, 0);

				} else {
					BitmapFont.drawString(g,maskedText.toString(), scrollX, textY, 0);
				}

				// calculate cursor position
				cursorPixel = cursorOffset + scrollX - (cursor != 0 && cursor != text.length() ? 2 : 1);
				break;
			}

			// The cursor never goes left of minX.
			cursorPixel = ( cursorPixel < minX ? minX : cursorPixel );
	}

	/** Draws the textbox based on the preset properties */
	public final void paint(Graphics g)
	{
		// see if cursor should be blinking after an autochange
		if (!blinkOn)	{
			// The assignment turns blinking back on 850 ms after the last key press; at that
			// moment the pending character is committed and the cursor steps past it.
			if (blinkOn = System.currentTimeMillis() - lastPressTime >= 850 ) {
				if (blinkPending)	{
					// change char
					text.deleteCharAt( cursor );
					// The pending character is replaced by the last character of the lastDigit
					// entry, e.g. '2' for "ABC2".
					text.insert( cursor, ( lastChar = KEY_CHARS[lastDigit].charAt(KEY_CHARS[lastDigit].length() - 1) ) );
					renderText(bufferGraphics);
				}
				moveRight();
				clearDirty();
				blinkPending = false;
			}
		}

		// draw box
		g.drawImage(image, x, y, 0);

		// draw cursor, unless a transition of mode 3 is running
		if (SceneManager.transitionMode != 3) {
			boolean drawCursor = true;
			if ( blinkOn && focused && isNotDirty() ) {
				// update blink counter
				if (( ++blinkCounter & 8 ) == 0)
				{
					cursorPixel = cursorOffset + scrollX;
				} else {
					drawCursor = false;
				}
			} else {
				blinkCounter=0;
				// While a character is pending, the cursor is drawn after that character instead
				// of before it.
				cursorPixel = cursorOffset + scrollX + (cursor < text.length() ? font.charWidth(text.charAt(cursor)) : 0);
			}

			if (drawCursor) {
				// draw the cursor line
				g.setColor(cursorColor);
				g.drawLine( x +	padding + cursorPixel, y + textY + 1, x + padding + cursorPixel, y + textY + caretHeight );
			}
		}

		// draw the focus line
		int grey = ( focused ? 0 : fadeLevel * 63 + 3 );

		int edgeColor = ( ( grey << 16 ) + ( grey << 8 ) + grey );

		// setColor ignores the high byte, so only 0xe9e07c is used.
		g.setColor( 0xffe9e07c );

        g.drawLine( x -1, y -1, x-1, y + height);
        g.drawLine( x + width, y - 1, x + width, y + height);
        g.drawLine( x - 1, y - 1, x + width, y - 1);
        g.drawLine( x - 1, y + height, x + width, y + height);

        g.setColor(edgeColor);
        // Dots every second pixel are painted over the solid frame, giving a dashed edge.
        for( int i = y; i <= ( y + height - 1 ); i += 2 )
        {
        	g.drawLine( x - 1, i, x - 1, i );
        	g.drawLine( x + width, i, x + width, i );
        }

        for( int i = x; i <= ( x + width - 1 ); i += 2 )
        {
        	g.drawLine( i, y - 1, i, y - 1 );
        	g.drawLine( i, y + height, i, y + height );
        }
	}


	/** Inserts the chars necessary for the digit received */
	public final boolean handleKey( int key )
	{
		// verify if the used key is valid for the textbox (digits or the delete keys -3 and -8)
		if ((key < '0' || key > '9') && key != -3 && key != -8)
		{
			return false;
		}

		// predefine there's a key waiting
		boolean saveBlink = blinkOn;
		// Computed before lastKey is overwritten, so it compares against the previous key.
		keyChanged = lastKey != key;
		blinkOn = true;

		lastKey = key;
		keyPending = false;

		switch ( key )
		{
			// delete keys
			case -8:
			case -3:
				// Nothing to delete on an empty field, or at the start when the same delete key
				// repeats.
				if ( getText().equals("") || ( cursor == 0 && !keyChanged ) )
				{
					clearDirty();
					return false;
				}

				// A different key while a character is pending first commits it, so the delete
				// below removes the pending character itself.
				if ( keyChanged && !newChar )
					moveRight();

				moveLeft();

				text.deleteCharAt( cursor );

				// scroll the text back while the cursor is near the left border
				if ( scrollX + cursorOffset <= wWidth && scrollX < 0 )
				{
					scrollX += font.charWidth(text.charAt(cursor - 1));
					scrollX = ( scrollX >= 0 ? minX + 1 : ((scrollX += width / 2) > 0 ? minX + 1 : scrollX));
				}

				// Back at the start the case returns to uppercase, except in modes 4 and 5.
				if (cursor == 0) {
					switch ( mode )
					{
						case 4:
						case 5:
							break;
						default:
							caseMode = 0;
					}
				}

				renderText(bufferGraphics);

				if ( blinkOn && focused )
					clearDirty();
				break;

			// drawable keys
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// A full field refuses a new character but still lets the same key cycle the
				// pending one, since that replaces instead of adding.
				if ( text.length() == maxLength && ( newChar || keyChanged ) )
				{
					clearDirty();
					// Restored so an already running press timeout is not lost.
					blinkOn = saveBlink;
					return false;
				}

				markDirty();

				blinkPending = true;

				lastDigit = ( key - '0' );

				// Numeric case has no cycling: the digit is committed at once below; otherwise the
				// 850 ms timer starts.
				keyPending = caseMode != 3 ;
				blinkOn = !keyPending ;

				if ( keyChanged && !newChar )
					moveRight();

				// Same key again: the pending character is replaced by the next one in the cycle.
				if ( !newChar )
					text.deleteCharAt( cursor );
				text.insert( cursor, ( lastChar = nextChar( lastKey - '0' ) ) );

				// Text wider than the box with the cursor at the end scrolls by half the box
				// width.
				if (font.stringWidth(getText()) > width + (minX + 1 - scrollX)
						&& cursor == text.length() - 1) 
				{
					scrollX -= width / 2;
				} else if (cursor != text.length()-1 && scrollX + cursorOffset > width
						- font.charWidth(text.charAt(cursor + 1)))
				{
					scrollX -= font.charWidth(text.charAt(cursor));
				}
				newChar = false;

				if ( keyPending )
				{
					lastPressTime = System.currentTimeMillis();
				}
				else
				{
					moveRight();
				}

				renderText(bufferGraphics);
				break;
		}
		return true;
	}
	public final void insertText(String s) {

		for (int i = -1, length = s.length(); ++i < length;)
		{
			lastChar = s.charAt(i) ;
			text.insert( cursor, lastChar );
			// begin scroll when the cursor is moved to the end
			if (font.stringWidth(getText()) > width
					+ (1 - scrollX)
					&& cursor == text.length() - 1)
			{
				scrollX -= width / 2;
			} else if (cursor != text.length()-1 && scrollX + cursorOffset > width
					- font.charWidth(text.charAt(cursor + 1)))
			{
				scrollX -= font.charWidth(text.charAt(cursor));
			}

			newChar = false;
			moveRight();
		}
		renderText(bufferGraphics);
	}

	/** Moves the cursor offset to right or left by the width of the character at the cursor ('*' in mode 3) */
	private void adjustOffset( int direction )
	{
		if (mode != 3) {
			switch ( direction )
			{
			case -1: // left
				cursorOffset -= font.charWidth(text.charAt(cursor));
				break;
			case 1: // right
				cursorOffset += font.charWidth(text.charAt(cursor));
			}
			return;
		}
		switch ( direction )
		{
			case -1: // left
				// Mode 3 draws every character as '*', so its width is used instead.
				cursorOffset -= font.charWidth('*');
				break;
			case 1: // right
				cursorOffset += font.charWidth('*');
		}
	}
	/** Moves the cursor to the right */
	private void moveRight()
	{
		adjustOffset( 1 );
		++cursor;
		newChar = true;
	}

	/** Moves the cursor to the left */
	private void moveLeft()
	{
		--cursor;
		adjustOffset( -1 );
		newChar = true;
	}

	/** Returns the next char of the key's character cycle, applying the char case */
	private char nextChar(int digit)
	{
		if ( keyChanged || newChar )
		{
			charIndex = 0;
		}

		// get next char (-13 is the pound key)
		char c = KEY_CHARS[digit == -13 ? KEY_CHARS.length-1 : digit].charAt(charIndex);

		// increase char index for next keypress
		charIndex += ( charIndex == KEY_CHARS[digit == -13 ? KEY_CHARS.length - 1 : digit].length() - 1 ? -charIndex : 1);

		// apply char case
		switch ( caseMode )
		{
		case 0:
		case 2:
			c = Character.toUpperCase( c );
			break;

		case 3:
			switch ( mode )
			{
			case 5:
				if ( lastKey == '#' )
				{
					// minus sign only at the start, comma elsewhere
					c = ( cursor == 0 ? '-' : ',' );
					break;
				}
			// Reached also by fall-through from mode 5 when lastKey is not '#'.
			default:
				c = (char) ( digit + '0' );
			}
		}

		return c;
	}

	public final void clear()
	{
		text.delete( 0, text.length() );
		scrollX = minX;
		cursor = 0;
		cursorOffset = 1;
		newChar = true;
		blinkOn = true;
		keyPending = false;
		renderText(bufferGraphics);
	}

	// --- GETTERS / SETTERS ---

	/** Returns the string buffer */
	public final String getText() { return text.toString(); }

	/** set when a digit key has been handled */
	private boolean dirty = false;
	private boolean masked = false;
	private void markDirty()
	{
		dirty = true;
	}
	private boolean isNotDirty()
	{
		if (!dirty)
		{
			return true;
		}
		return false;
	}
	public final void clearDirty()
	{
		dirty = false;
	}

}
