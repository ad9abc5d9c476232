import javax.microedition.lcdui.Graphics;

/**
 * Sprite definition: source regions, elements built from parts, and animation groups made of
 * cells; field widths follow bits in flags.
 */
public final class SpriteData
{
	// Sprites data
	public short flags;
	public short regionCount;
	public short[] regionX;
	public short[] regionY;
	public short[] regionWidth;
	public short[] regionHeight;

	// Elements data
	public short elementCount;
	public short[] elementDx16;
	public byte[] elementDx8;
	public short[] elementDy16;
	public byte[] elementDy8;
	public short[] glyphWidth;
	public short[] glyphHeight;
	public short[] partCount;
	public short[] partStart;

	// Sprite parts data
	public short[] partSprite;
	public short[] partX16;
	public byte[] partX8;
	public short[] partY16;
	public byte[] partY8;
	public byte[] partFlags;

	// Frame sequences data
	public short groupCount;
	public short[] groupStart;
	public byte[] groupSize;

	// Sequence cell data
	public short[] cellSprite;
	public short[] cellX;
	public short[] cellY;
	public byte[] cellDuration;
	public byte[] cellFlip;
	
	// Public
	public int sheetFrame;
	public SpriteSheet imageSheet, secondarySheet;

	private void clearArrays()
	{
		regionX = regionY = regionWidth = regionHeight = null;
		glyphWidth = glyphHeight = null;
		elementDx16 = elementDy16 = null;
		elementDx8 = elementDy8 = null;
		partSprite = partX16 = partY16 = null;
		partX8 = partY8 = partFlags = null;
		groupSize = null;
		cellSprite = cellX = cellY = null;
		cellDuration = cellFlip = null;
		partCount = null;
	}

	private void clearSheets()
	{
		imageSheet = secondarySheet = null;
	}

	public final void load()
	{
		clearArrays();
		
		// Flag bits choose 8- or 16-bit fields and which optional tables are present
		flags = Flags.readShort();

		// Read in sprite definitions
		regionCount = ((flags & 0x4) == 0) ? Flags.readUnsignedByte() : Flags.readShort();
		regionX = new short[regionCount];
		regionY = new short[regionCount];
		regionWidth = new short[regionCount];
		regionHeight = new short[regionCount];

		for (int i = 0; i < regionCount; i++) {
			// Narrow values go through a byte cast so they are signed, ranging from -128 to 127.
			regionX[i] = ((flags & 0x1) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
		}

		for (int i = 0; i < regionCount; i++) {
			regionY[i] = ((flags & 0x2) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
		}

		for (int i = 0; i < regionCount; i++) {
			regionWidth[i] = ((flags & 0x100) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
		}
		
		for (int i = 0; i < regionCount; i++) {
			regionHeight[i] = ((flags & 0x200) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
		}

		// Read in sprite elements
		elementCount = ((flags & 0x8) == 0) ? Flags.readUnsignedByte() : Flags.readShort();

		if ((flags & 0x1000) == 0) {
			elementDx8 = new byte[elementCount];
		} else {
			elementDx16 = new short[elementCount];
		}

		if ((flags & 0x2000) == 0) {
			elementDy8 = new byte[elementCount];
		} else {
			elementDy16 = new short[elementCount];
		}

		glyphWidth = new short[elementCount];
		glyphHeight = new short[elementCount];
		partCount = new short[elementCount];

		// Glyph sizes are only stored when bit 0x80 is set; otherwise they stay 0.
		if ((flags & 0x80) != 0) {
			for (int i = 0; i < elementCount; i++) {
				glyphWidth[i] = ((flags & 0x400) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
			}

			for (int i = 0; i < elementCount; i++) {
				glyphHeight[i] = ((flags & 0x800) == 0) ? (byte) Flags.readUnsignedByte() : Flags.readShort();
			}
		}

		for (int i = 0; i < elementCount; i++) {
			if ((flags & 0x1000) == 0) {
				elementDx8[i] = Flags.readSignedByte();
			} else {
				elementDx16[i] = Flags.readShort();
			}
		}

		for (int i = 0; i < elementCount; i++) {
			if ((flags & 0x2000) == 0) {
				elementDy8[i] = Flags.readSignedByte();
			} else {
				elementDy16[i] = Flags.readShort();
			}
		}

		// Offsets
		int part_count = 0;
		partStart = new short[elementCount];

		for (int i = 0; i < elementCount; i++) {
			partCount[i] = Flags.readShort();
			partStart[i] = (short) part_count;
			// Only the low 8 bits of each count are used, so an element has at most 255 parts;
			// part starts are running sums, e.g. counts 3,2 give starts 0,3.
			part_count += partCount[i] & 0xff;
		}

		// Read in sprite parts
		partSprite = new short[part_count];
		
		if ((flags & 0x4000) == 0) {
			partX8 = new byte[part_count];
		} else {
			partX16 = new short[part_count];
		}
		
		if ((flags & 0x8000) == 0) {
			partY8 = new byte[part_count];
		} else {
			partY16 = new short[part_count];
		}
		
		partFlags = new byte[part_count];

		// Bit 0x40 enables both part flags and cell flips; otherwise every transform modifier is
		// 0.
		if ((flags & 0x40) != 0) {
			for (int i = 0; i < part_count; i++) {
				partFlags[i] = Flags.readSignedByte();
			}
		}
		
		for (int i = 0; i < part_count; i++) {
			partSprite[i] = Flags.readShort();
		}

		for (int i = 0; i < part_count; i++) {
			if ((flags & 0x4000) == 0) {
				partX8[i] = (byte) Flags.readUnsignedByte();
			} else {
				partX16[i] = Flags.readShort();
			}
		}
		
		for (int i = 0; i < part_count; i++) {
			if ((flags & 0x8000) == 0) {
				partY8[i] = (byte) Flags.readUnsignedByte();
			} else {
				partY16[i] = Flags.readShort();
			}
		}
		
		// Read in sprite frame sequence data
		groupCount = Flags.readUnsignedByte();
		groupSize = new byte[groupCount];
		groupStart = new short[groupCount];

		int data_cell_count = 0;

		for (int i = 0; i < groupCount; i++) {
			groupSize[i] = Flags.readSignedByte(); // Cell count for this sequence
			groupStart[i] = (short) data_cell_count; // First cell index of this sequence
			// Groups index a flat cell table, e.g. sizes 2,4 give starts 0,2 and 6 cells.
			data_cell_count += groupSize[i] & 0xff;
		}

		// Read in sprite frame sequence cell data
		if (data_cell_count > 0) {
			cellX = new short[data_cell_count];
			cellY = new short[data_cell_count];	
			cellDuration = new byte[data_cell_count];
			cellFlip = new byte[data_cell_count];
			cellSprite = new short[data_cell_count];
		}

		// Read in values
		for (int i = 0; i < data_cell_count; i++) {
			cellSprite[i] = ((flags & 0x8) == 0) ? Flags.readUnsignedByte() : Flags.readShort();
		}

		for (int i = 0; i < data_cell_count; i++) {
			cellDuration[i] = Flags.readSignedByte();
			
			// A stored 0xff is turned into 0, the duration that marks a held frame.
			if ((cellDuration[i] & 0xff) == 0xff) {
				cellDuration[i] = 0;
			}
		}

		// Without bit 0x20 the cell offsets stay 0; note they reuse the element offset bits 0x1000
		// and 0x2000 to choose their width.
		if ((flags & 0x20) != 0) {
			for (int i = 0; i < data_cell_count; i++) {
				cellX[i] = ((flags & 0x1000) == 0) ? Flags.readSignedByte() : Flags.readShort();
			}

			for (int i = 0; i < data_cell_count; i++) {
				cellY[i] = ((flags & 0x2000) == 0) ? Flags.readSignedByte() : Flags.readShort();
			}
		}

		if ((flags & 0x40) != 0) {
			for (int i = 0; i < data_cell_count; i++) {
				cellFlip[i] = Flags.readSignedByte();
			}
		}

		// Trailing byte is read and discarded
		Flags.readSignedByte();
	}
	
	public final void loadImages()
	{
		clearSheets();
		
		// Picture image
		imageSheet = new SpriteSheet();
		imageSheet.load();
	}

	public final void drawGroup( Graphics g, int group, int cell, int x, int y, int transform )
	{
		if (cell < 0) {
			return;
		}

		// No bound check: cell must be below the group's size and group below groupCount.
		int idx = groupStart[group] + cell;

		// The cell's own flip is XORed in, so a flipped cell inside a flipped draw cancels out.
		drawCell(g, cellSprite[idx], x + cellX[idx], y + cellY[idx], transform ^ cellFlip[idx]);	
	}
	
	private void drawCell( Graphics g, int sprite, int x, int y, int transform )
	{
		drawParts( g, sprite, x, y, transform, true );
	}

	private void drawParts( Graphics g, int element, int x, int y, int transform, boolean cell )
	{
		if (element < 0) {
			return;
		}

		if (cell == false) {
			x += getElementDx( element );
			y += getElementDy( element );
		}
		
		// When mirrored horizontally, the element is laid out from its right edge so its anchor
		// offset mirrors too.
		int x_off = ((transform & 1) == 0) ? (x - getElementDx(element)) : (x - getGlyphWidth(element) + getElementDx(element));
		int y_off = y - getElementDy(element);
		
		if ((transform & 2) != 0) {
			y_off -= glyphHeight[element] >> 1;
		}
		
		short idx_start = partStart[element];

		// Parts are drawn last to first, so the first listed part ends up on top.
		for (int i = (partCount[element] & 0xff) - 1; i >= 0; i--) {
			short part = partSprite[idx_start + i];
			int part_x = 0;
			
			if ((transform & 1) == 0) {
				part_x = x_off + getPartX( element, i );
			} else {
				part_x = x_off + getGlyphWidth(element) - getPartX(element, i);

				// Flag 4 marks a part that is itself an element
				if ((partFlags[idx_start + i] & 4) == 0) {
					// A mirrored region is placed by its right edge, so its width is subtracted.
					part_x -= regionWidth[part];
				}
			}
			
			int part_y = y_off + getPartY( element, i );

			if ((partFlags[idx_start + i] & 4) == 0) {
				drawPart( g, part, part_x, part_y, transform ^ partFlags[idx_start + i] );
			} else {
				// Horizontally mirrored nested elements are shifted by their own offset
				if (((transform ^ partFlags[idx_start + i]) & 1) != 0) {
					// Moves a mirrored nested element so its anchor offset mirrors as well.
					part_x -= 2 * getElementDx(part) - getGlyphWidth(part);
				}
				
				drawCell(g, part, part_x, part_y, transform ^ partFlags[idx_start + i]);
			}
		}
	}
	
	private void drawPart(Graphics g, int part, int x, int y, int transform)
	{	
        // Retrieve part source data
		// Only the two mirror bits of the transform are kept
        short x_src = regionX[part];
        short y_src = regionY[part];
        short width = regionWidth[part];
        short height = regionHeight[part];
		byte new_transform = 0;
		
		if ((transform & 1) != 0) {
			new_transform |= 1;
		}
		
		if ((transform & 2) != 0) {
			new_transform |= 2;
		}
		
        // Draw the part
		imageSheet.setFrame( sheetFrame );
		imageSheet.drawFrameRegion(g, x_src, y_src, width, height, new_transform, x, y, 0);
	}
	
	public final int getElementDx(int element)
	{
		if ((flags & 0x1000) == 0) {
			return elementDx8[element];
		} else {
			return elementDx16[element];
		}
	}
	
	public final int getElementDy(int element)
	{
		if ((flags & 0x2000) == 0) {
			return elementDy8[element];
		} else {
			return elementDy16[element];
		}
	}
	
	private int getGlyphWidth(int element) 
	{
		return glyphWidth[element];
	}
	
	public final int getFrameWidth(int seq, int cellIndex) {
		// Width of the element shown by the given cell of a group; it is 0 if glyph sizes were not
		// stored.
		return glyphWidth [cellSprite[groupStart[seq] + cellIndex] ];
	}
	
	public final int getFrameHeight(int seq, int cellIndex) {
		return glyphHeight [cellSprite[groupStart[seq] + cellIndex] ];
	}
	
	private int getPartX(int element, int part)
	{
		if ((flags & 0x4000) == 0) {
			return partX8[partStart[element] + part];
		} else {
			return partX16[partStart[element] + part];
		}
	}
	
	private int getPartY(int element, int part)
	{
		if ((flags & 0x8000) == 0) {
			return partY8[partStart[element] + part];
		} else {
			return partY16[partStart[element] + part];
		}
	}
}
