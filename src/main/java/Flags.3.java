/*
 * Text, pack, sound and save handling for a MIDP canvas game, all kept in static state. Strings
 * are encoded as arrays of indices into charBuffer, with -2 (65534 unsigned) marking a newline.
 * wrapText turns such an array into a break table, which drawLines walks to draw the lines inside
 * a box. Text packs read from PACK resources fill bossLayers; entries that hold a 65535 marker go
 * to animationTable instead and are expanded on demand into compositeCache. Sounds run through
 * twelve Player slots chosen by playSound, and saves go through a record store whose record IDs
 * are the slot number plus one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also acts as a Runnable and as the listener for media player events; nearly all of
 * its state is static, so the helpers need no instance.
 */
public final class Flags extends Canvas implements Runnable, PlayerListener {
	public static final int[] sectionBounds = { 0, 44 };
	public static final int[] LEVEL_STARTS = { 0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61 };

	public static String highScoreText;
	public static byte charSpacing;
	public static byte baseSpacing;
	public static int fontHeight;
	public static int cameraX;
	public static int cameraY3;
	public static int glyphGap;

	public static byte currentPack;

	public static short[][] animationTable;
	public static short[][] compositeCache;

	public static short[][] animations;
	public static int[] activeIndices;
	public static int animationCount;
	public static int[] animationIndex;

	public static Thread gameThread;
	public static int activeRound;
	public static int counterL;
	public static int scrollX;
	public static int counterN;
	public static int buttonCount;
	public static int counterP;
	public static Flags instance;
	public static int counterQ;
	public static int screenWidth;
	public static int screenHeight;
	public static Hashtable cache;
	public static int errorCode;
	public static int livesLeft;
	public static int gameState;
	public static int ammoCount3;
	public static int nextState;
	public static int bonusCount;
	public static int bonusScore2;

	// Result layout: marker, max width, glyph gap, loaded bank, then (break index, line width) pairs.
	private static short[] wrapText(short[] line, int maxWidth) {
		int[] aint;
		(aint = new int[line.length * 2 + 4])[0] = -1;
		aint[1] = maxWidth;
		aint[2] = glyphGap;
		aint[3] = loadedBank;
		// count is the next free entry. From index 4 on, entries come in pairs: the last index of
		// a line, then that line's pixel width.
		int count = 4;
		int lineStart = 0;
		int lineWidth = 0;
		int breakIndex = 0;
		int breakWidth = 0;
		for (short index = 0; index < line.length; index++) {
			// A newline always ends the line here and moves the fallback break point to it.
			if ((line[index] & '\uffff') == 65534) {
				aint[count++] = index;
				aint[count++] = lineWidth;
				lineStart = index + 1;
				lineWidth = 0;
				breakIndex = index;
				breakWidth = 0;
			} else {
				// Glyph indices 0 and 2, and the last charBuffer index, count as break points; the
				// width before them is kept so that a line can end there.
				if (line[index] == 0 || line[index] == 2 || line[index] == charBuffer.length - 1) {
					breakIndex = index;
					breakWidth = lineWidth;
				}
				// Width grows by the glyph width from byteBuffer plus glyphGap. The trailing gap
				// is allowed, so the limit is maxWidth + glyphGap. Example: with maxWidth 40 and
				// gap 1, a width of 42 wraps but 41 does not.
				if ((lineWidth += (line[index] & '\uffff') == 65534 ? (int) charSpacing
						: byteBuffer[line[index] & '\uffff'] + glyphGap) > maxWidth + glyphGap) {
					// If the line has no usable break point (none seen yet, or the last one is the
					// line just emitted), it is cut hard before the current character and its
					// width is measured again.
					if (breakIndex == 0 || count > 4 && breakIndex == aint[count - 2]) {
						breakIndex = index - 1;
						breakWidth = measureRange(line, lineStart, index - 1);
					}
					aint[count++] = breakIndex;
					aint[count++] = breakWidth;
					lineStart = breakIndex + 1;
					// The new line starts after the break and already holds the characters up to
					// index, so its width is remeasured.
					lineWidth = measureRange(line, lineStart, index);
				}
			}
		}
		// Whatever follows the last break becomes the final line; an input that ends in a newline
		// adds no extra line.
		if (line.length > 0 && lineStart != line.length) {
			aint[count++] = line.length - 1;
			aint[count++] = lineWidth;
		}
		short[] result = new short[count];
		for (int i = 0; i < count; i++) {
			result[i] = (short) aint[i];
		}
		return result;
	}

	/**
	 * Matches element 0 of each cacheEntries row against id. With refresh false, it returns the
	 * matching slot or -1. With refresh true, it falls back to the first empty slot; if all five
	 * are full, it evicts the slot at cacheCursor and returns that slot.
	 */
	private static int findCacheSlot(int id, boolean refresh) {
		int freeSlot = -1;
		for (int i = 0; i < 5; i++)
			if (cacheEntries[i] == null) {
				if (refresh && freeSlot < 0) {
					freeSlot = i;
				}
			} else if (cacheEntries[i][0] == id) {
				return i;
			}
		if (freeSlot >= 0)
			return freeSlot;
		if (refresh) {
			byte cursor = cacheCursor;
			evictCacheSlot(cacheCursor);
			return cursor;
		}
		return -1;
	}

	/**
	 * Out-of-range or already-empty slots are ignored, so a -1 from a failed lookup does nothing.
	 * The cursor advances only when the slot it points at is evicted, so forced evictions go
	 * round-robin.
	 */
	private static void evictCacheSlot(int slot) {
		if (slot < 0 || slot >= 5 || cacheEntries[slot] == null) {
			return;
		}
		if (cacheCursor == slot) {
			cacheCursor = (byte) ((cacheCursor + 1) % 5);
		}
		cacheEntries[slot] = null;
	}

	/**
	 * Allocates fresh tables (253 pack entries, 35 composite rows, 40 composite parts) and marks
	 * all seven pack slots free. It must run before loadPack or getSprite, which index these
	 * arrays.
	 */
	private static void resetCaches() {
		loadTextTable();
		bossLayers = new short[253][];
		for (int i = 0; i < 7; i++)
			packSlots[i] = -1;
		compositeCache = new short[35][];
		animationTable = new short[35][];
		compositeIds = new short[35];
		compositeCount = 0;
		for (int i = 0; i < 35; i++)
			compositeIds[i] = -1;
		compositeParts = new short[40][];
	}

	private static void loadAnimationTables() {
		try {
			DataInputStream disa;
			byte de;
			byte ae = (disa = Flags.openResource("I")).readByte();
			animations = new short[(de = disa.readByte()) + 1][];
			animationIndex = new int[ae];
			int i = 0;
			for (int j = 0; j < ae; j++) {
				animationIndex[j] = disa.readByte();
				if (packExists(animationIndex[j])) {
					animations[animationIndex[j]] = Flags.encodeText(Flags.readUtfString(disa));
					i++;
				} else {
					Flags.readUtfString(disa);
				}
			}
			disa.close();
			animationCount = i;
			activeIndices = new int[animationCount];
			ae = (disa = Flags.openResource("I")).readByte();
			disa.readByte();
			i = 0;
			for (int j = 0; j < ae; j++) {
				animationIndex[j] = disa.readByte();
				Flags.readUtfString(disa);
				if (packExists(animationIndex[j])) {
					activeIndices[i] = j;
					i++;
				}
			}
			disa.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * compositeCount is reset before reloading, so loadPack refills animationTable from row 0.
	 * Every occupied slot is then reloaded from the new pack, and the cache is emptied afterwards.
	 */
	private static void setPack(int set) {
		currentPack = (byte) set;
		compositeCount = 0;
		for (int i = 0; i < 35; i++)
			compositeIds[i] = -1;
		for (int i = 0; i < 7; i++) {
			if (packSlots[i] != -1) {
				loadPack(i);
			}
		}
		for (int i = 0; i < 5; i++)
			cacheEntries[i] = null;
		clearCompositeCaches();
	}

	/**
	 * Existence is tested by opening and closing PACK<i>; any exception counts as absent.
	 */
	private static boolean packExists(int i) {
		boolean flag = false;
		try {
			DataInputStream disa;
			if ((disa = Flags.openResource("PACK" + i)) != null) {
				flag = true;
				disa.close();
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Layout read here: a table of unsigned short offsets, one per slot. Each offset is counted
	 * from the end of its own table entry and leads to a base index, an entry count, and then that
	 * many short arrays.
	 */
	private static void loadPack(int slot) {
		if (packSlots[slot] == currentPack) {
			return;
		}
		try {
			DataInputStream disa;
			(disa = Flags.openResource("PACK" + currentPack)).skip(2 * slot);
			disa.skip(disa.readUnsignedShort());
			short short2 = 0;
			short short1 = 0;
			// If the header cannot be read, base and count stay 0 and no entries are read for the
			// slot.
			try {
				short2 = disa.readShort();
				short1 = disa.readShort();
			} catch (Exception e) {
			}
			// packSlots has three rows of seven: pack id at slot, base index at slot+7 and entry
			// count at slot+14. unloadPack reads them back.
			packSlots[slot + 7] = short2;
			packSlots[slot + 14] = short1;
			for (int j = 0; j < short1; j++) {
				int k = short2 + j;
				bossLayers[k] = Flags.readShortArray(disa);
				boolean flag = false;
				// An entry holding 65535 is a composite. It moves to animationTable, reusing its
				// row if id k is already listed, and is removed from bossLayers so that getSprite
				// expands it on demand.
				for (int i = 0; i < bossLayers[k].length; i++) {
					if ((bossLayers[k][i] & '\uffff') == 65535) {
						flag = true;
						break;
					}
				}
				if (flag) {
					int l = -1;
					for (int i = 0; i < compositeCount; i++) {
						if (compositeIds[i] == k) {
							l = i;
						}
					}
					if (l == -1) {
						animationTable[compositeCount] = bossLayers[k];
						compositeIds[compositeCount++] = (short) k;
					} else {
						animationTable[l] = bossLayers[k];
						compositeIds[l] = (short) k;
					}
					bossLayers[k] = null;
				}
			}
			disa.close();
			System.gc();
			// The slot is marked loaded only after every read succeeds; after a failure it keeps
			// its previous id, so a later call tries again.
			packSlots[slot] = currentPack;
			if (!canPause) {
				canPause = true;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Uses the base and count stored by loadPack to drop each entry, its expanded copy and its
	 * cache slot, then marks the slot free.
	 */
	private static void unloadPack(int slot) {
		if (packSlots[slot] == -1) {
			return;
		}
		int i = packSlots[slot + 7];
		int l = packSlots[slot + 14];
		for (int j = 0; j < l; j++) {
			bossLayers[i] = null;
			int k;
			if ((k = Flags.findCompositeIndex(i)) > 0) {
				compositeCache[k] = null;
			}
			Flags.evictCacheSlot(Flags.findCacheSlot(i, false));
			i++;
		}
		packSlots[slot] = -1;
	}

	private static void unloadAllPacks() {
		for (int i = 0; i < 7; i++)
			unloadPack(i);
	}

	public static void drawText(Graphics g, short[] line, int xPos, int yPos, int anchor) {
		drawTextAligned(g, line, 0, line.length - 1, xPos, yPos, anchor);
	}

	private static void drawSprite(Graphics g, int id, int xPos, int yPos, int anchor) {
		short[] line = Flags.getSprite(id);
		Flags.drawTextAligned(g, line, 0, line.length - 1, xPos, yPos, anchor);
	}

	/**
	 * Graphics anchor bits: HCENTER (1) moves x left by half the measured width of the range, and
	 * RIGHT (8) by the whole width. That bit is then cleared and TOP (0x10) is forced, so
	 * drawSequenceRange receives a left edge.
	 */
	private static void drawTextAligned(Graphics g, short[] line, int startIndex, int endIndex, int xPos, int yPos,
			int anchor) {
		if ((anchor & 1) != 0) {
			xPos -= measureRange(line, startIndex, endIndex) >> 1;
			anchor &= -2;
		} else if ((anchor & 8) != 0) {
			xPos -= measureRange(line, startIndex, endIndex);
			anchor &= -9;
		}
		drawSequenceRange(g, line, xPos, yPos, startIndex, endIndex, anchor | 0x10);
	}

	private static boolean drawSpriteFrame(Graphics g, int id, int x, int y, int width, int height, int startLine,
			int flags) {
		return drawLines(g, Flags.getSprite(id), Flags.cachedCompositeAt(id, width), x, y, width, height, startLine,
				flags);
	}

	private static boolean drawWrapped(Graphics g, short[] line, int x, int y, int width, int height,
			int startLine, int flags) {
		return drawLines(g, line, wrapText(line, width), x, y, width, height, startLine, flags);
	}

	// Returns false when the box is full before the last line was drawn.
	private static boolean drawLines(Graphics g, short[] line, short[] lines, int x, int y, int width, int height,
			int startLine, int flags) {
		// The line count comes from the break table: four header entries, then one pair per line.
		int lineCount = (lines.length - 4) / 2;
		if (startLine >= lineCount) {
			return true;
		}
		int drawX = x;
		int lineHeight = fontHeight + pixelSpacing;
		int charIndex = 0;
		// Flag 2 centres the block vertically when it fits. Otherwise it shifts by half the space
		// left below the last whole line. Example: height 50, lineHeight 12, 5 lines gives spare
		// -5, so y moves by 50 % 12 / 2 = 1.
		if ((flags & 2) != 0) {
			int spare;
			if ((spare = (height - lineCount * lineHeight) / 2) > 0) {
				y += spare;
			} else {
				y += height % lineHeight / 2;
			}
		}
		// Flag 0x20 aligns the block to the bottom of the box when it fits.
		if ((flags & 0x20) != 0) {
			int spare;
			if ((spare = height - lineCount * lineHeight) > 0) {
				y += spare;
			} else if ((startLine = lineCount - height % lineHeight) < 0) {
				startLine = 0;
			}
		}
		boolean flag1 = false;
		boolean flag2 = false;
		// Flag 1 centres each line in the box and flag 8 right-aligns it, using the widths stored
		// in the break table.
		if ((flags & 1) != 0) {
			drawX += width >> 1;
			flag1 = true;
		} else if ((flags & 8) != 0) {
			drawX += width;
			flag2 = true;
		}
		// bottom is the last y at which a whole line still fits.
		int bottom = height + (y - lineHeight);
		if (startLine != 0) {
			// When drawing starts at a later line, the first character is one past the end index
			// of the previous line.
			charIndex = lines[2 * (startLine - 1) + 4] + 1;
		}
		for (int index = startLine; index < lineCount; index++) {
			int offset = 0;
			int pos = 2 * index + 4;
			if (flag1) {
				offset = lines[pos + 1] / 2;
			}
			if (flag2) {
				offset = lines[pos + 1];
			}
			// 20 is TOP|LEFT, because x has already been adjusted to the line's left edge.
			drawSequenceRange(g, line, drawX - offset, y, charIndex, lines[pos], 20);
			// Returns false once the next line would not fit and lines remain, so a caller can
			// resume with a later startLine.
			if ((y += lineHeight) > bottom && index < lineCount - 1) {
				return false;
			}
			charIndex = lines[pos] + 1;
		}
		return true;
	}

	/**
	 * Plain entries come straight from bossLayers. A composite is expanded once into
	 * compositeCache, and any cache slot for its id is evicted so that it gets rebuilt from the
	 * new expansion.
	 */
	private static short[] getSprite(int index) {
		if (bossLayers[index] == null) {
			int l;
			if (compositeCache[l = Flags.findCompositeIndex(index)] == null) {
				compositeCache[l] = Flags.expandComposite(l);
				Flags.evictCacheSlot(Flags.findCacheSlot(compositeIds[l], false));
			}
			return compositeCache[l];
		}
		return bossLayers[index];
	}

	/**
	 * Maps each character to its charBuffer index by linear search, and newline to -2. Returns
	 * null as soon as any character is not in charBuffer.
	 */
	public static short[] encodeText(String source) {
		int length = source.length();
		char[] aa = source.toCharArray();
		short[] ag = new short[length];
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = aa[i]) != '\n') {
				int j = 0;
				int k;
				for (k = 0; k < charBuffer.length; k++) {
					if (c == charBuffer[k]) {
						ag[i] = (short) (k & '\uffff');
						break;
					}
				}
				if (k == charBuffer.length) {
					return null;
				}
			} else {
				ag[i] = -2;
			}
		}
		return ag;
	}

	/**
	 * Reverses encodeText: 65534 (the -2 newline) becomes '\n', and every other value indexes
	 * charBuffer. A null input gives an empty string.
	 */
	private static String decodeText(short[] sa) {
		if (sa == null) {
			return "";
		}
		int length = sa.length;
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int k;
			if ((k = sa[i] & '\uffff') == 65534) {
				stringbuffer.append('\n');
			} else {
				stringbuffer.append(charBuffer[k]);
			}
		}
		return stringbuffer.toString();
	}

	private static int countLines(short[] line, int xMax) {
		short[] aa1;
		return ((aa1 = getLineLayout(line, xMax)).length - 4) / 2;
	}

	private static int countFrameLines(int monsterID, int frame) {
		short[] aa1;
		return ((aa1 = Flags.cachedCompositeAt(monsterID, frame)).length - 4) / 2;
	}

	private static String getSpriteText(int monsterID) {
		return decodeText(getSprite(monsterID));
	}

	public static int measureText(String str) {
		return measureSequence(encodeText(str));
	}

	private static int measureSprite(int monsterID) {
		return measureSequence(getSprite(monsterID));
	}

	/**
	 * Expands composite id with part slot temporarily replaced by sprite refId, then restores the
	 * old part so the shared compositeParts array is unchanged. The result is not cached. Plain
	 * entries are returned as they are.
	 */
	private static short[] loadSpriteWithRef(int id, int slot, int refId) {
		if (bossLayers[id] != null) {
			return bossLayers[id];
		}
		int index = Flags.findCompositeIndex(id);
		short[] saved = compositeParts[slot];
		compositeParts[slot] = getSprite(refId);
		short[] sprite = Flags.expandComposite(index);
		compositeParts[slot] = saved;
		return sprite;
	}

	private static short[] loadSpriteFromText(int id, int slot, String text) {
		if (bossLayers[id] != null) {
			return bossLayers[id];
		}
		int index = Flags.findCompositeIndex(id);
		short[] saved = compositeParts[slot];
		compositeParts[slot] = encodeText(text);
		short[] sprite = Flags.expandComposite(index);
		compositeParts[slot] = saved;
		return sprite;
	}

	private static RecordStore getSaveStore() {
		return openRecordStore("SplatterHouseRMS");
	}

	/**
	 * Opens the store without creating it if listRecordStores names it, and creates it otherwise;
	 * a listing failure also falls back to creating it. A next record ID of 1 means no record was
	 * ever added, so initRecords seeds the store. All exceptions are swallowed, so the result can
	 * be null.
	 */
	private static RecordStore openRecordStore(String store) {
		RecordStore recordstore = null;
		String[] s = null;
		try {
			s = RecordStore.listRecordStores();
		} catch (Exception exception2) {
			;
		}
		if (s != null) {
			try {
				int i;
				for (i = 0; i < s.length; i++) {
					if (s[i].compareTo(store) == 0) {
						recordstore = RecordStore.openRecordStore(store, false);
						break;
					}
				}
				if (i == s.length) {
					recordstore = RecordStore.openRecordStore(store, true);
				}
			} catch (Exception exception1) {
				;
			}
		}
		if (recordstore == null) {
			try {
				recordstore = RecordStore.openRecordStore(store, true);
			} catch (Exception exception) {
				;
			}
		}
		try {
			if (recordstore.getNextRecordID() == 1) {
				initRecords(recordstore);
			}
		} catch (Exception exception2) {
			;
		}
		return recordstore;
	}

	/**
	 * cameraMode 1 is set by a failed writeRecord and moves on to 2. In mode 2, the two key tests
	 * choose between exiting and clearing the mode.
	 */
	private static void checkSaveState() {
		if (cameraMode == 1) {
			cameraMode = 2;
		}
		if (cameraMode == 2) {
			if (isKeyDown(532480L, 532480L)) {
				exitApp();
			} else if (isKeyDown(20512L, 20512L)) {
				cameraMode = 0;
			}
		}
	}

	/**
	 * Adds four empty records so that IDs 1 to 4 exist. readRecord and writeRecord use slot + 1 as
	 * the ID, so slots 0 to 3 are valid.
	 */
	private static void initRecords(RecordStore recordstore) {
		try {
			for (int i = 0; i < 4; i++) {
				recordstore.addRecord(new byte[0], 0, 0);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Returns null after any failed save, when getRecord gives null for an empty record, or when
	 * reading fails.
	 */
	private static ByteArrayInputStream readRecord(int slot) {
		slot++;
		ByteArrayInputStream bytearrayinputstream = null;
		if (isGameOver) {
			return null;
		}
		RecordStore recordstore = getSaveStore();
		try {
			byte[] abyte0;
			if ((abyte0 = recordstore.getRecord(slot)) != null) {
				bytearrayinputstream = new ByteArrayInputStream(abyte0);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			;
		}
		return bytearrayinputstream;
	}

	/**
	 * Any failure sets isGameOver, which then blocks all later reads and writes, and sets
	 * cameraMode to 1 for checkSaveState. Success sets cameraMode to 0.
	 */
	private static boolean writeRecord(int slot, ByteArrayOutputStream stream) {
		if (isGameOver) {
			return false;
		}
		boolean flag = false;
		slot++;
		Object obj = null;
		Object obj1 = null;
		try {
			byte[] abyte0 = stream.toByteArray();
			RecordStore recordstore;
			(recordstore = getSaveStore()).setRecord(slot, abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
			flag = true;
		} catch (Exception exception) {
			;
		}
		isGameOver |= !flag;
		cameraMode = flag ? (byte) 0 : (byte) 1;
		return flag;
	}

	/**
	 * Allows at most one active sound per group. The counts, with this sound added, must also have
	 * their bit set in menuSelection.
	 */
	private static boolean canPlaySlot(int slot) {
		if (activeCounts[slot] >= 1) {
			return false;
		}
		activeCounts[slot]++;
		boolean flag = testSoundBit(activeCounts[0], activeCounts[1]);
		activeCounts[slot]--;
		return flag;
	}

	/**
	 * The bit index is i + 4j. Example: 51 (binary 110011, set by startSoundThread) has bits 0, 1,
	 * 4 and 5 set, so counts (0,0), (1,0), (0,1) and (1,1) all pass.
	 */
	private static boolean testSoundBit(int i, int j) {
		if (((menuSelection >> i + (j << 2)) & 1) != 0) {
			return true;
		}
		return false;
	}

	private static void releasePlayer(int slot) {
		channelPriorities[slot] = -1;
		channelVolumes[slot] = -1;
		closePlayer(slot);
		playerLoops[slot] = 0;
		if (slot == activePlayer) {
			activePlayer = -1;
		}
	}

	/**
	 * Clears both the player and its stream reference; if close throws, the fields are left as
	 * they were.
	 */
	private static void closePlayer(int slot) {
		try {
			if (players[slot] != null) {
				players[slot].close();
				players[slot] = null;
				playerStreams[slot] = null;
			}
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * channelVolumes holds the media type index, not a level. Type 0 gets musicVolume and any
	 * other type gets sfxVolume.
	 */
	private static void startPlayer(int slot) {
		try {
			VolumeControl volumecontrol;
			if ((volumecontrol = (VolumeControl) ((Controllable) players[slot])
					.getControl("VolumeControl")) != null) {
				if (channelVolumes[slot] == 0) {
					volumecontrol.setLevel(musicVolume);
				} else {
					volumecontrol.setLevel(sfxVolume);
				}
			}
			players[slot].start();
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * The low nine bits of the id name resource a<n>, and bits 13 and 14 pick the entry in
	 * mediaTypes. Example: id 0x2005 opens a5 with type 1. On failure the id becomes -1, which
	 * playSound checks.
	 */
	private static void createPlayer(int slot) {
		try {
			playerStreams[slot] = Flags
					.openResource("a" + String.valueOf(channelPriorities[slot] & 511));
			channelVolumes[slot] = channelPriorities[slot] >> 13 & 3;
			players[slot] = Manager.createPlayer(playerStreams[slot], mediaTypes[channelVolumes[slot]]);
			players[slot].prefetch();
		} catch (Throwable throwable) {
			channelPriorities[slot] = -1;
			return;
		}
	}

	/**
	 * Stops, rewinds and prefetches before starting, so a sound that is already playing restarts
	 * from the beginning with its volume reapplied.
	 */
	private static void restartPlayer(int slot) {
		try {
			players[slot].stop();
			players[slot].setMediaTime(0L);
			players[slot].prefetch();
			startPlayer(slot);
		} catch (Throwable throwable) {
			return;
		}
	}

	private static void rewindPlayer(int slot) {
		try {
			players[slot].setMediaTime(0L);
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Also cancels a queued play of the same id.
	 */
	private static void stopPlayerSlot(int slot) {
		try {
			players[slot].stop();
		} catch (Throwable throwable) {
		}
		playerLoops[slot] = 0;
		if (pendingPlayId == channelPriorities[slot]) {
			pendingPlayId = -1;
		}
	}

	/**
	 * Counts STARTED (400) players per media type into activeCounts, and clears the id of empty
	 * slots.
	 */
	private static void countActivePlayers() {
		for (int i = 0; i < 2; i++)
			activeCounts[i] = 0;
		for (int i = 0; i < 12; i++) {
			if (players[i] != null) {
				if (players[i].getState() == 400) {
					activeCounts[channelVolumes[i]]++;
				}
			} else {
				channelPriorities[i] = -1;
			}
		}
	}

	/**
	 * Sets hasSave and blocks the caller with 1 ms sleeps until settingsLoaded is true. hasSave
	 * stays set until releaseWorker.
	 */
	private static void waitForWorker() {
		hasSave = true;
		while (!settingsLoaded)
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
				;
			}
	}

	private static void releaseWorker() {
		hasSave = false;
	}

	/**
	 * Clears all twelve slot ids, sets menuSelection to 51, and starts an ExitTask on a new thread
	 * kept in gameThread.
	 */
	private static void startSoundThread() {
		isSaving = true;
		menuSelection = 51;
		for (int i = 0; i < 12; i++)
			channelPriorities[i] = -1;
		resourceLoader = new ExitTask(instance);
		gameThread = new Thread(resourceLoader);
		gameThread.start();
	}

	/**
	 * A stopped slot that already holds id is returned unchanged. Otherwise the first empty slot
	 * is used, or else the last stopped slot other than activePlayer, which is released first.
	 * Returns -1 while helpShown or if createPlayer fails, and 0 for types 2 and 3. aboutShown
	 * stays true while the call runs.
	 */
	private static int playSound(int id) {
		aboutShown = true;
		waitForResume();
		if (helpShown) {
			aboutShown = false;
			return -1;
		}
		if ((id >> 13 & 3) >= 2) {
			aboutShown = false;
			return 0;
		}
		int free = -1;
		int free2 = -1;
		int i;
		for (i = 0; i < 12; i++) {
			if (players[i] == null) {
				if (free >= 0) {
					continue;
				}
				free = i;
			} else if (players[i].getState() != 400 && i != activePlayer) {
				free2 = i;
				if (channelPriorities[i] == id) {
					break;
				}
			}
		}
		if (i < 12) {
			aboutShown = false;
			return i;
		}
		int j;
		if (free >= 0) {
			j = free;
		} else {
			j = free2;
			releasePlayer(free2);
		}
		channelPriorities[j] = id;
		createPlayer(j);
		if (channelPriorities[j] < 0) {
			j = -1;
		}
		aboutShown = false;
		return j;
	}

	/**
	 * While helpShown, only ids with bit 0x8000 are kept, in pendingPlayId and musicSlot; all
	 * others are dropped. Otherwise it waits until activeRound is negative and then posts id and
	 * arg.
	 */
	public static void queueInput(int id, int arg) {
		waitForResume();
		if (helpShown) {
			if ((id & 0x8000) != 0) {
				pendingPlayId = id;
				musicSlot = arg;
			}
			return;
		}
		while (activeRound >= 0)
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
				;
			}
		activeRound = id;
		counterL = arg;
	}

	/**
	 * 0 normally, 1 after a failed save, 2 while checkSaveState waits for a key.
	 */
	public static byte cameraMode = 0;
	public static boolean isGameOver = false;
	public static boolean isSaving;
	private static int[] arcTable;
	private static byte[] byteBuffer;
	private static byte[] cellTopY;
	private static byte[][][] cellCache;

	private static char[] charBuffer;
	private static byte musicVolume;
	private static byte sfxVolume;
	public static boolean canPause;
	private static boolean helpShown;
	private static boolean aboutShown;
	private static Player[] players;
	private static InputStream[] playerStreams;
	private static int[] channelVolumes;
	/**
	 * Sound id per slot, or -1 when the slot is empty.
	 */
	private static int[] channelPriorities;
	public static int[] playerLoops;
	/**
	 * Number of started players for media types 0 and 1.
	 */
	private static byte[] activeCounts;
	private static byte activePlayer;
	private static int menuSelection;
	private static String[] mediaTypes;
	private static int pendingPlayId;
	private static int musicSlot;
	private static ExitTask resourceLoader;
	private static boolean settingsLoaded;
	private static boolean hasSave;
	private static String cachedEmail;
	/**
	 * Copied into the header of every break table by wrapText.
	 */
	private static int loadedBank = -1;
	private static SpriteSheet activeScene;

	private static short[][][] collisionMaps;
	private static SpriteSheet[] sceneList;
	private static short[][] bossLayers;
	private static short[][] compositeParts;
	private static short[] compositeIds;
	private static int compositeCount = 0;
	/**
	 * Three rows of seven: pack id per slot (-1 when free), base entry index, entry count.
	 */
	private static short[] packSlots = new short[21];
	/**
	 * Five-entry round-robin cache; element 0 of each entry is the id that findCacheSlot matches.
	 */
	private static short[][] cacheEntries = new short[5][];
	private static byte cacheCursor;
	private static int pixelSpacing;

}
