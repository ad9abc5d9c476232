import javax.microedition.lcdui.Graphics;

/**
 * Text entry field that builds a string one character at a time by cycling through an alphabet
 * with the up and down keys.
 */
public final class CharInputField
{
	// Main
	public int inputMode = 0;
	public int capacity = 0;
	public int visibleChars = 0;
	public int scrollOffset = 0;
	public int visibleEnd = 0;
	public int charWidth = 0;
	public int fieldWidth = 0;
	public int cursor = 0; // Insertion
	/**
	 * -1 means no character is chosen yet at the cursor position.
	 */
	public int selectedIndex = -1; // In alphabet array

	// Strings
	public char[] alphabet = null;
	public String text = "";

	// Font
	public int fontBank = -1;
	public int fontFrame = -1;

	// Images (arrows)
	public Actor upArrow = null;
	public Actor downArrow = null;
	public Actor leftArrow = null;
	public Actor rightArrow = null;

	// Constants
	public static final char[] ALPHABET_BASIC =
	{
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.',
	};

	public static final char[] ALPHABET_FULL =
	{
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '_', '-',
		'@', '#', '$', '%', '!', '*'
	};

	public static final char[] ALPHABET_EMAIL =
	{
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.', '@'
	};

	public CharInputField( int capacity, int mode )
	{
		setFont( 0, 0 );
		this.capacity = capacity;

		/* Character width: twice the width of "W" */
		charWidth = Flags.measureText("W") << 1;

		inputMode = mode;

		// Any other mode leaves the alphabet null, and the up, down and left-key paths then index
		// into it.
		if (mode == 1) {
			alphabet = ALPHABET_BASIC;
		} else if (mode == 2) {
			alphabet = ALPHABET_FULL;
		} else if (mode == 3) {
			alphabet = ALPHABET_EMAIL;
		}

		updateLayout();
	}
	
	private void setFont( int bank, int frame )
	{
		fontBank = bank;
		fontFrame = frame;
	}

	private void updateLayout()
	{
		int safe_limit = Flags.arrowLeft.sprites.getFrameWidth( Flags.arrowLeft.animIndex, Flags.arrowLeft.frameIndex );
		fieldWidth = capacity * charWidth;
		visibleChars = visibleEnd = capacity;

		// Four margin widths are reserved beside the field; if the full capacity does not fit,
		// only as many slots as fit are shown and the rest scrolls.
		if (fieldWidth > (Flags.screenWidth - (safe_limit << 2))) {
			visibleChars = (Flags.screenWidth - (safe_limit << 2)) / charWidth;
			fieldWidth = visibleChars * charWidth;
			visibleEnd = visibleChars;
		}
	}

	public final void scrollToCursor()
	{
		updateLayout();
		scrollOffset = 0;

		// Shifts the window until the cursor lies in the last visible slot, e.g. cursor 9 with 6
		// visible slots gives scrollOffset 4.
		while (cursor - scrollOffset > visibleChars - 1) {
			scrollOffset++;
			visibleEnd++;
		}
	}

	public final void paint( Graphics g, int y )
	{
		Flags.selectBank( fontBank, -1 );
		Flags.setSpriteFrame( fontFrame );

		/* Arrow margin */
		int cw = (charWidth >> 2);

		/* Half of the font height */
		int halfH = (Flags.fontHeight >> 1);

		/* Offset to center */
		int xOff = (Flags.screenWidth - fieldWidth) >> 1;

		/* Character shown at the cursor past the end of the text */
		String text_sel = null;

		if (selectedIndex == -1) {
			text_sel = " ";
		} else {
			text_sel = alphabet[selectedIndex] + "";
		}

		// Stroke color
		g.setColor( 0xffff00 );

		// Draw outlined
		g.drawRect( xOff, y - Flags.fontHeight, fieldWidth, Flags.fontHeight + halfH );

		// Center and draw character
		for (int c = scrollOffset; c < visibleEnd; c++) {
			if (c < text.length()) {
				drawChar( g, c, xOff + (charWidth >> 1) + ((c - scrollOffset) * charWidth), y, 65 );
			} else {
				// Past the end of the text only the cursor slot shows the pending character; other
				// empty slots draw a blank.
				if (c == cursor) {
					Flags.drawText( g, Flags.encodeText( text_sel ), xOff + (charWidth >> 1) + ((c - scrollOffset) * charWidth), y, 65 );
				} else {
					Flags.drawText( g, Flags.encodeText( " " ), xOff + (charWidth >> 1) + ((c - scrollOffset) * charWidth), y, 65 );
				}
			}
		}

		// Draw arrows
		int barTop = y - Flags.fontHeight - halfH;
		int barBottom = y + 2 * halfH;

		// Update animations
		upArrow.advanceFrame();
		downArrow.advanceFrame();
		leftArrow.advanceFrame();
		rightArrow.advanceFrame();

		Flags.sprites[56].drawGroup( g, upArrow.animIndex, upArrow.frameIndex, xOff + (charWidth >> 1) + ((cursor - scrollOffset) * charWidth), barTop, 1 );
		Flags.sprites[56].drawGroup( g, downArrow.animIndex, downArrow.frameIndex, xOff + (charWidth >> 1) + ((cursor - scrollOffset) * charWidth), barBottom, 1 );
		
		// Left arrow can't be displayed if the field is at the beginning
		if (cursor != 0) {
			Flags.sprites[56].drawGroup( g, leftArrow.animIndex, leftArrow.frameIndex, xOff - cw, barTop + ((barBottom - barTop) >> 1), 0 );
		}
		
		// Right arrow can't be displayed in the max capacity point
		if (cursor < capacity - 1) {
			Flags.sprites[56].drawGroup( g, rightArrow.animIndex, rightArrow.frameIndex, xOff + cw + (visibleChars * charWidth), barTop + ((barBottom - barTop) >> 1), 0 );
		}
	}
	
	private void drawChar( Graphics g, int c, int x, int y, int anchor )
	{
		switch (inputMode) {
		case 1:
			Flags.drawText( g, Flags.encodeText( text.charAt(c) + "" ), x, y, anchor );
			break;
			
		case 2:
			Flags.drawText( g, Flags.encodeText( text.charAt(c) + "" ), x, y, anchor );
			break;
		
		case 3:
			Flags.drawText( g, Flags.encodeText( text.charAt(c) + "" ), x, y, anchor );
			break;
		}
	}

	public final void handleInput()
	{
		// Move cursor left
		if (Flags.isKeyPressed( 32784L, 32772L )) {
			if (cursor == 0) {
				return;
			}
			
			cursor--;

			if (text.length() != 0) {
				selectedIndex = indexOfChar( text.charAt(cursor) );
				// Moving left keeps the character now under the cursor as part of the text, so it
				// can be changed again.
				text = text.substring( 0, cursor + 1 );
			}

			if (cursor < scrollOffset) {
				scrollOffset--;
				visibleEnd--;
			}
			
			return;
		}

		if (Flags.isKeyPressed( 65600L, 65792L )) {
			// Nothing selected
			if (selectedIndex == -1) {
				return;
			}
			
			// Reached max capacity
			if (cursor == capacity - 1) {
				return;
			}
			
			// A fresh slot starts with no choice; the text is only lengthened once up or down is
			// pressed there.
			selectedIndex = -1;

			// Move cursor
			cursor++;

			if (cursor - scrollOffset > visibleChars - 1) {
				scrollOffset++;
				visibleEnd++;
			}
			
			return;
		}

		if (Flags.isKeyPressed( 131076L, 131136L )) {
			// Wraps from the first character to the last; from -1 it also starts at the last
			// character.
			if (--selectedIndex <= -1) {
				selectedIndex = alphabet.length - 1;
			}
			
			// Strip string
			text = text.substring(0, cursor);

			text += alphabet[selectedIndex] + "";

			return;
		}

		if (Flags.isKeyPressed( 262400L, 262160L )) {
			// Wraps from the last character back to the first; from -1 it starts at the first.
			if (++selectedIndex == alphabet.length) {
				selectedIndex = 0;
			}
			
			// Strip string
			text = text.substring(0, cursor);

			text += alphabet[selectedIndex] + "";

			return;
		}
	}
	
	public final int indexOfChar( char picked )
	{
		for (int i = 0; i < alphabet.length; i++) {
			if (picked == alphabet[i]) {
				return i;
			}
		}
		
		// -1 matches the no-selection value used for selectedIndex.
		return -1;
	}
	
	public final void setArrows( Actor uArrow, Actor dArrow, Actor lArrow, Actor rArrow )
	{
		upArrow = uArrow;
		downArrow = dArrow;
		leftArrow = lArrow;
		rightArrow = rArrow;
	}
}
