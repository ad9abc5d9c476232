/*
 * Reads packed entries from a set of numbered resource files, uses them to load bitmap font banks,
 * and draws and measures glyph sequences on a MIDP Canvas. A global entry number is mapped through
 * frameOffsets to a file. That file's header holds one little-endian size per entry. seekToEntry
 * and readEntry move the single shared resourceStream to an entry, tracking the byte position in
 * exitStatus: forward moves skip, backward moves reopen the file. loadBank decodes a bank's glyph
 * tables into static arrays, and saveBankState and restoreBankState swap whole banks in and out.
 * Drawing and measuring walk arrays of glyph indices against the active bank, and composite
 * sequences splice referenced parts in on demand.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method shown is static, so all callers share one resource stream, one read
 * position and one active font bank.
 */
public final class Flags extends Canvas implements Runnable, PlayerListener {
    /**
     * Passed with the "fn" name and 5 to setLoadSource before any font entry is read.
     */
    public static final int[] archiveRange = { 0, 5 };
    
    public static final int[] sectionBounds = { 0, 44 };

    public static final int[] LEVEL_STARTS = { 0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61 };
    
    public static String levelName;
    public static String statusText;
    /**
     * Ascending boundaries: file i holds global entries frameOffsets[i] up to frameOffsets[i+1]-1.
     * With boundaries {0,5,9}, entry 7 is local entry 2 of file 1.
     */
    public static int[] frameOffsets;
    /**
     * The file whose header is loaded; the header is reread only when a lookup lands in a
     * different file.
     */
    public static int currentResourceIndex;
    public static int currentLevel5;
    /**
     * Absolute byte offset of each entry in the open file, counted from the file start, so the
     * first entry sits just past the size header.
     */
    public static int[] entryOffsets;
    public static int[] entrySizes;
    
    public static InputStream resourceStream;
    /** 当前资源流中的读取位置 */
    public static int exitStatus;
    
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutCenterX;
    public static int layoutCenterY;
    public static int layoutMargin;
    public static int screenWidth;
    public static int screenHeight;
    public static Hashtable lookupTable;
    public static Splatterhouse midlet;
    public static Graphics screenGraphics;
    public static int counter;
    
    /**
     * Positions the stream at the start of a global entry without reading it, returning false if
     * anything throws. An entry outside frameOffsets leaves level6 at -1, which makes an array
     * index fail, and this also ends in false.
     */
    private static boolean seekToEntry(int level5) {
        try {
            int level6 = -1;
            for (int i = 0; i < frameOffsets.length - 1; i++) {
                if (level5 >= frameOffsets[i] && level5 < frameOffsets[i + 1]) {
                    level6 = i;
                    break;
                }
            }
            
            if (Flags.currentResourceIndex != level6) {
                Flags.currentResourceIndex = level6;
                // Entry count of the newly selected file, taken from the gap between consecutive
                // boundaries.
                Flags.currentLevel5 = frameOffsets[level6 + 1] - frameOffsets[level6];
                Flags.entryOffsets = new int[Flags.currentLevel5];
                Flags.entrySizes = new int[Flags.currentLevel5];
                // The resource name is levelName with the file number appended; it is kept so
                // later backward seeks can reopen the same file.
                Flags.statusText = Flags.levelName + Flags.currentResourceIndex;
                
                if (Flags.resourceStream != null) {
                    Flags.resourceStream.close();
                    Flags.resourceStream = null;
                }
                
                Flags.resourceStream = openResource(Flags.statusText);
                // The header is one 4-byte size per entry, so data begins at 4*count. With 3
                // entries the first entry starts at byte 12, which is where the position will be
                // once the header is read.
                int offset = 4 * Flags.currentLevel5;
                Flags.exitStatus = offset;
                Flags.entryOffsets[0] = offset;
                
                for (int i = 0; i < Flags.currentLevel5; i++) {
                    // readIntLE does not advance exitStatus; the header bytes were already counted
                    // when exitStatus was set to the header end.
                    Flags.entrySizes[i] = readIntLE(Flags.resourceStream);
                }
                for (int i = 1; i < Flags.currentLevel5; i++) {
                    // Running sum of sizes. With sizes {10,20,5} and a 12-byte header the offsets
                    // become {12,22,42}.
                    Flags.entryOffsets[i] = Flags.entryOffsets[i - 1] + Flags.entrySizes[i - 1];
                }
            }
            
            int idx = level5 - frameOffsets[Flags.currentResourceIndex];
            // The stream only reads forward, so a later target is reached by skipping the
            // difference. An earlier target needs the file reopened and an absolute skip from byte
            // 0.
            if (Flags.entryOffsets[idx] > Flags.exitStatus) {
                Flags.resourceStream.skip(Flags.entryOffsets[idx] - Flags.exitStatus);
            } else if (Flags.entryOffsets[idx] < Flags.exitStatus) {
                Flags.resourceStream.close();
                Flags.resourceStream = openResource(Flags.statusText);
                Flags.resourceStream.skip(Flags.entryOffsets[idx]);
            }
            Flags.exitStatus = Flags.entryOffsets[idx];
            return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reads one byte and advances the tracked position. An IOException returns 0 and leaves the
     * position unchanged, and so do the other stream readers below.
     */
    public static byte readByte2() {
        try {
            byte result = (byte) Flags.resourceStream.read();
            Flags.exitStatus++;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static short readUnsignedByte() {
        try {
            // Masking turns the signed byte into 0..255; the -1 that read() gives at end of stream
            // becomes 255.
            short result = (short)(Flags.resourceStream.read() & 0xFF);
            Flags.exitStatus++;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static short readShort() {
        try {
            int b1 = Flags.resourceStream.read() & 0xFF;
            int b2 = Flags.resourceStream.read() & 0xFF;
            short result = (short)(b1 + (b2 << 8));
            Flags.exitStatus += 2;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static int readInt() {
        try {
            int b1 = Flags.resourceStream.read() & 0xFF;
            int b2 = Flags.resourceStream.read() & 0xFF;
            int b3 = Flags.resourceStream.read() & 0xFF;
            int b4 = Flags.resourceStream.read() & 0xFF;
            // Little-endian 32-bit; a high fourth byte makes the result negative through the shift
            // into the sign bit.
            int result = b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
            Flags.exitStatus += 4;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static byte[] readBytes(int size) {
        try {
            byte[] buffer = new byte[size];
            int bytesRead = Flags.resourceStream.read(buffer);
            // The position advances by the count read() reported, while the buffer always has the
            // requested length.
            Flags.exitStatus += bytesRead;
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Same file lookup and positioning as seekToEntry, then reads the whole entry into a new
     * array. The position is left at the entry's end, so reading the next entry in order needs no
     * skip. Any exception returns null.
     */
    private static byte[] readEntry(int level5) {
        try {
            int level6 = -1;
            for (int i = 0; i < frameOffsets.length - 1; i++) {
                if (level5 >= frameOffsets[i] && level5 < frameOffsets[i + 1]) {
                    level6 = i;
                    break;
                }
            }
            
            if (Flags.currentResourceIndex != level6) {
                Flags.currentResourceIndex = level6;
                Flags.currentLevel5 = frameOffsets[level6 + 1] - frameOffsets[level6];
                Flags.entryOffsets = new int[Flags.currentLevel5];
                Flags.entrySizes = new int[Flags.currentLevel5];
                Flags.statusText = Flags.levelName + Flags.currentResourceIndex;
                
                if (Flags.resourceStream != null) {
                    Flags.resourceStream.close();
                    Flags.resourceStream = null;
                }
                
                Flags.resourceStream = openResource(Flags.statusText);
                int offset = 4 * Flags.currentLevel5;
                Flags.exitStatus = offset;
                Flags.entryOffsets[0] = offset;
                
                for (int i = 0; i < Flags.currentLevel5; i++) {
                    Flags.entrySizes[i] = readIntLE(Flags.resourceStream);
                }
                for (int i = 1; i < Flags.currentLevel5; i++) {
                    Flags.entryOffsets[i] = Flags.entryOffsets[i - 1] + Flags.entrySizes[i - 1];
                }
            }
            
            int idx = level5 - frameOffsets[Flags.currentResourceIndex];
            if (Flags.entryOffsets[idx] > Flags.exitStatus) {
                Flags.resourceStream.skip(Flags.entryOffsets[idx] - Flags.exitStatus);
            } else if (Flags.entryOffsets[idx] < Flags.exitStatus) {
                Flags.resourceStream.close();
                Flags.resourceStream = openResource(Flags.statusText);
                Flags.resourceStream.skip(Flags.entryOffsets[idx]);
            }
            
            int size = Flags.entrySizes[idx];
            byte[] buffer = new byte[size];
            Flags.resourceStream.read(buffer, 0, size);
            Flags.exitStatus = Flags.entryOffsets[idx] + size;
            return buffer;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static short readUnsignedByteAt(byte[] data, int offset) {
        return (short)(data[offset] & 255);
    }
    
    /**
     * Big-endian, unlike the stream readers: bytes 0x01, 0x02 give 258.
     */
    private static int readUnsignedShortBE(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255) & 65535;
    }
    
    /**
     * Little-endian: bytes 0x01, 0x02 give 513.
     */
    private static int readUnsignedShortLE(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
    }
    
    /**
     * Unlike readInt, this reads from any given stream and never touches exitStatus.
     */
    private static int readIntLE(InputStream input) {
        try {
            int b1 = input.read() & 255;
            int b2 = input.read() & 255;
            int b3 = input.read() & 255;
            int b4 = input.read() & 255;
            return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
        } catch (IOException e) {
            return 0;
        }
    }
    
    private static byte musicVolume;
    private static byte sfxVolume;
    public static short configShort;
    
    /**
     * configShort is reset to -1 first, so it stays -1 when the file is missing, unreadable or
     * holds zero. Zero volume bytes keep the earlier volumes, and the third byte is read and
     * discarded. DataInputStream.readShort is big-endian, unlike readShort above, and every
     * Throwable is swallowed.
     */
    private static void loadConfig() {
        configShort = -1;
        try {
            DataInputStream dis = openResource("c.p");
            byte val = dis.readByte();
            if (val != 0) {
                Flags.musicVolume = val;
            }
            val = dis.readByte();
            if (val != 0) {
                Flags.sfxVolume = val;
            }
            dis.readByte();
            short val2 = dis.readShort();
            if (val2 != 0) {
                configShort = val2;
            }
            dis.close();
        } catch (Throwable t) { }
    }
    
    private static boolean hasInfoUrl;
    private static boolean rowsReady;
    public static String pendingUrl;
    public static String highScoreText;
    
    private static boolean isInfoUrlAvailable() {
        return hasInfoUrl;
    }
    
    private static boolean isUrlOpened() {
        return rowsReady;
    }
    
    /**
     * pendingUrl is cleared before the request, so each preparePendingUrl yields at most one
     * platformRequest. rowsReady is set only if the request and the sleep both finish without
     * throwing.
     */
    private static void openPendingUrl() {
        if (Flags.pendingUrl != null) {
            String url = Flags.pendingUrl;
            Flags.pendingUrl = null;
            
            try {
                ((MIDlet)midlet).platformRequest(url);
                Thread.sleep(500);
                rowsReady = true;
            } catch (Exception ex) { }
        }
    }
    
    private static void loadInfoUrl() {
        try {
            // getAppProperty gives null when the attribute is absent, and trim then throws, which
            // leaves hasInfoUrl false. A blank value leaves hasInfoUrl unchanged.
            String url = ((MIDlet)midlet).getAppProperty("MIDlet-Info-URL");
            highScoreText = url.trim();
            if (highScoreText.length() > 0) {
                hasInfoUrl = true;
            }
        } catch (Exception ex) {
            hasInfoUrl = false;
        }
    }
    
    private static void preparePendingUrl() {
        if (hasInfoUrl) {
            pendingUrl = highScoreText;
        }
    }
    
    /**
     * Must run before loadBank or setBankFrame, which index these per-bank arrays. Two slots
     * exist, so bank ids are 0 and 1. loadedBank is set to -1 so the first setBankFrame call
     * restores the bank's state.
     */
    private static void initCaches() {
        loadTextTable();
        cellCache = new byte[2][5][];
        collisionMaps = new short[2][1][];
        anchorCache = new byte[2][2][];
        headerCache = new int[2][6];
        cellSubIndexCache = new short[2][];
        sceneList = new SpriteSheet[2];
        loadedBank = -1;
    }
    
    /**
     * Returns at once if the bank is already cached. Bank b's glyph table is entry 1+2b and its
     * sprite sheet is entry 2+2b, so bank 1 uses entries 3 and 4; entry 0 is the character table.
     */
    private static void loadBank(int bankId) {
        if (sceneList[bankId] != null) {
            return;
        }
        
        setLoadSource("fn", 5, archiveRange);
        byte[] data = readEntry(1 + (bankId << 1));
        int offset = 0;
        
        byte cellHeight = data[offset++];
        byte baseScale = data[offset++];
        byte minChar = data[offset++];
        int cellCount2 = 0;
        
        // 以 "FAC" 开头的头部额外带有复合字符数量
        if (cellHeight == 70 && baseScale == 65 && minChar == 67) {
            cellCount2 = 1;
            cellHeight = data[offset++];
            baseScale = data[offset++];
            minChar = data[offset++];
        }
        
        // The second header byte becomes blockHeight, the top-to-baseline offset used in drawing.
        // The third becomes charSpacing and the first becomes fontHeight.
        blockHeight = baseScale;
        charSpacing = minChar;
        fontHeight = cellHeight;
        
        baseSpacing = data[offset++];
        
        // Header counts are big-endian 16-bit values.
        simpleCellCount = readUnsignedShortBE(data, offset);
        offset += 2;
        
        if (cellCount2 != 0) {
            compoundCellCount = readUnsignedShortBE(data, offset);
            offset += 2;
        }
        
        animFrame = readUnsignedShortBE(data, offset);
        offset += 2;
        
        // Per-glyph arrays are sized to charBuffer, so a glyph index is a position in the
        // character table. Each code read from the data must be below that length.
        byteBuffer = new byte[charBuffer.length];
        cellHeights = new byte[charBuffer.length];
        cellAnchorX = new byte[charBuffer.length];
        byteBuffer2 = new byte[charBuffer.length];
        cellTopY = new byte[charBuffer.length];
        cellSubIndex = new short[charBuffer.length];
        glyphGap = baseSpacing;
        
        // Each compound glyph has exactly two parts, hence arrays twice its count.
        if (compoundCellCount > 0) {
            collisionRects = new short[compoundCellCount * 2];
            resourceIndex = new byte[compoundCellCount * 2];
            dialogData = new byte[compoundCellCount * 2];
        }
        
        cellCache[bankId] = new byte[5][];
        collisionMaps[bankId] = new short[1][];
        headerCache[bankId] = new int[6];
        anchorCache[bankId] = new byte[2][];
        
        short subIdx = 0;
        for (int i = 0; i < simpleCellCount; i++) {
            // Simple record, 7 bytes: 2-byte glyph index, then width, height, sheet x, sheet y and
            // top offset. -1 in cellSubIndex marks the glyph as simple.
            int charCode = readUnsignedShortBE(data, offset);
            offset += 2;
            byteBuffer[charCode] = data[offset++];
            cellHeights[charCode] = data[offset++];
            cellAnchorX[charCode] = data[offset++];
            byteBuffer2[charCode] = data[offset++];
            cellTopY[charCode] = data[offset++];
            cellSubIndex[charCode] = -1;
        }
        
        // The last slot is the extra character appended by loadTextTable; it is marked simple.
        cellSubIndex[charBuffer.length - 1] = -1;
        
        for (int i = 0; i < compoundCellCount; i++) {
            // Compound record: 2-byte index, width, height and top offset, then two 4-byte parts,
            // each a 2-byte glyph index, an x offset and a y offset. subIdx grows by 2, so a
            // glyph's parts are at sub and sub+1.
            int charCode = readUnsignedShortBE(data, offset);
            offset += 2;
            byteBuffer[charCode] = data[offset++];
            cellHeights[charCode] = data[offset++];
            cellTopY[charCode] = data[offset++];
            cellSubIndex[charCode] = subIdx;
            
            for (int j = 0; j < 2; j++) {
                int col1 = readUnsignedShortBE(data, offset);
                offset += 2;
                collisionRects[subIdx] = (short)col1;
                resourceIndex[subIdx] = data[offset++];
                dialogData[subIdx] = data[offset++];
                subIdx++;
            }
        }
        
        // Glyphs 0 and 1 are forced to be simple and to advance by charSpacing, whatever the data
        // held.
        byteBuffer[0] = charSpacing;
        cellSubIndex[0] = -1;
        byteBuffer[1] = charSpacing;
        cellSubIndex[1] = -1;
        
        activeScene = new SpriteSheet();
        // Positions the shared stream at entry 2+2b before the new sheet's header is read.
        seekToEntry(1 + (bankId << 1) + 1);
        activeScene.readHeader();
        activeScene.setFrame(0);
        
        // Saved before computeTextMetrics; those metrics are not part of the saved state, so they
        // always reflect the last bank loaded.
        saveBankState(bankId);
        loadedBank = bankId;
        computeTextMetrics();
        releaseStreams();
        System.gc();
    }
    
    private static boolean isBankLoaded(int bankId) {
        if (sceneList != null && sceneList[bankId] != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Restores only on a bank switch, which requires the bank to have been loaded. glyphGap is
     * overwritten on every call, replacing the baseSpacing value set by loadBank.
     */
    public static void setBankFrame(int bankId, int frameIdx) {
        if (Flags.loadedBank != bankId) {
            restoreBankState(bankId);
        }
        Flags.loadedBank = bankId;
        Flags.glyphGap = frameIdx;
    }
    
    public static byte charSpacing;
    private static byte[] cellHeights;
    private static byte[] cellTopY;
    public static byte baseSpacing;
    private static char[] charBuffer;
    private static short[] collisionRects;
    private static byte[] cellAnchorX;
    private static byte[] byteBuffer2;
    private static byte[] resourceIndex;
    private static byte[] dialogData;
    private static short[] cellSubIndex;
    private static byte[] byteBuffer;
    private static SpriteSheet activeScene;
    public static int fontHeight;
    public static int cameraX;
    public static int cameraY3;
    private static int blockHeight;
    private static int simpleCellCount;
    private static int compoundCellCount;
    private static int animFrame;
    public static int glyphGap;
    private static int loadedBank = -1;
    public static int maxCharWidth;
    public static int frameCount;
    
    /**
     * Loaded only once. Entry 0 holds a big-endian count followed by that many big-endian
     * characters; one extra character is appended at index count.
     */
    private static void loadTextTable() {
        if (charBuffer == null) {
            setLoadSource("fn", 5, archiveRange);
            byte[] data = readEntry(0);
            int pos = 0;
            int count = readUnsignedShortBE(data, 0);
            pos += 2;
            charBuffer = new char[count + 1];
            charBuffer[count] = '\u00b6';
            for (int i = 0; i < count; i++) {
                charBuffer[i] = (char)readUnsignedShortBE(data, pos);
                pos += 2;
            }
            releaseStreams();
        }
    }
    
    private static void drawSequence(Graphics g, short[] indices, int x, int y, int anchor) {
        drawSequenceRange(g, indices, x, y, 0, indices.length - 1, anchor);
    }
    
    /**
     * Returns without drawing when startIdx or endIdx is past the array end. Anchor bits 64, 32
     * and 2 raise y by blockHeight, fontHeight or half of fontHeight. Bits 1 and 8 centre or
     * right-align using the measured width: with anchor 1 and width 40, x moves left by 20.
     */
    private static void drawSequenceRange(Graphics g, short[] indices, int x, int y, int startIdx, int endIdx, int anchor) {
        if (startIdx >= indices.length) {
            return;
        }
        if (endIdx >= indices.length) {
            return;
        }
        
        if ((anchor & 64) != 0) {
            y -= blockHeight;
        } else if ((anchor & 32) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        
        if ((anchor & 1) != 0) {
            x -= measureRange(indices, startIdx, endIdx) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(indices, startIdx, endIdx);
        }
        
        int baseline = y + blockHeight;
        // The caller's clip is saved because drawCell clips to each glyph; it is restored after
        // the loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        for (int i = startIdx; i <= endIdx; i++) {
            // 65535 entries are skipped without advancing x, and 65534 advances by charSpacing
            // without drawing. Any other index is drawn and advances by its width plus glyphGap.
            int idx = indices[i] & 65535;
            if (idx != 65535) {
                if (idx != 65534) {
                    drawCell(g, idx, x, baseline);
                    x += (indices[i] & 65535) == 65534 ? charSpacing : byteBuffer[indices[i] & 65535] + glyphGap;
                } else {
                    x += charSpacing;
                }
            }
        }
        
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * A compound glyph draws its two parts recursively at their offsets. If the second x offset is
     * negative, the first part moves right by its magnitude and the second sits at x: with -3 the
     * parts land at x+3 and x.
     */
    private static void drawCell(Graphics g, int idx, int x, int baseline) {
        if (cellSubIndex[idx] != -1) {
            int sub = cellSubIndex[idx];
            int subX1, subX2;
            if (resourceIndex[sub + 1] < 0) {
                subX1 = -resourceIndex[sub + 1];
                subX2 = 0;
            } else {
                subX1 = resourceIndex[sub];
                subX2 = resourceIndex[sub + 1];
            }
            
            drawCell(g, collisionRects[sub], x + subX1, baseline + dialogData[sub]);
            drawCell(g, collisionRects[sub + 1], x + subX2, baseline + dialogData[sub + 1]);
        } else {
            int drawX = x;
            int drawY = baseline - cellTopY[idx];
            int cellW = byteBuffer[idx];
            int cellH = cellHeights[idx];
            int tx = cellAnchorX[idx] & 255;
            int ty = byteBuffer2[idx] & 255;
            
            // Glyphs wholly off screen, or with zero width or height, are not drawn.
            if (drawX <= screenWidth && drawY <= screenHeight && drawX + cellW >= 0 && drawY + cellH >= 0) {
                if (cellW == 0 || cellH == 0) {
                    return;
                }
                
                // The clip limits drawing to the glyph's rectangle. The sheet frame is shifted by
                // the glyph's sheet x and y so that region lands at drawX, drawY; 20 is
                // Graphics.TOP|Graphics.LEFT.
                g.setClip(drawX, drawY, cellW, cellH);
                activeScene.drawFrame(g, drawX - tx, drawY - ty, 20);
            }
        }
    }
    
    /**
     * Counts digits with a do-while, so zero still yields one digit. Glyph 2 is the minus sign and
     * digit d is glyph 3+d: -45 becomes {2,7,8}.
     */
    private static void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        int len = 0;
        boolean isNeg = number < 0;
        if (isNeg) len = 1;
        int n = number;
        do {
            len++;
        } while ((n /= 10) != 0);
        
        short[] indices = new short[len];
        int start = 0;
        if (isNeg) {
            start++;
            indices[0] = 2;
            number = -number;
        }
        for (int i = len - 1; i >= start; i--) {
            indices[i] = (short)(3 + number % 10);
            number /= 10;
        }
        drawSequence(g, indices, x, y, anchor);
    }
    
    private static int measureSequence(short[] indices) {
        return measureRange(indices, 0, indices.length - 1);
    }
    
    /**
     * Entry 65534 acts as a line break here: the width restarts and the widest line is returned.
     * The trailing glyphGap is subtracted. Widths 5 and 6 with gap 1 give (5+1)+(6+1)-1 = 12.
     */
    private static int measureRange(short[] indices, int startIdx, int endIdx) {
        int maxWidth = 0;
        int curWidth = 0;
        
        if (indices == null) {
            if (curWidth > maxWidth) {
                maxWidth = curWidth;
            }
            return maxWidth - glyphGap;
        }
        
        for (int i = startIdx; i <= endIdx; i++) {
            int idx = indices[i] & 65535;
            if (idx != 65535) {
                if (idx != 65534) {
                    curWidth += (indices[i] & 65535) == 65534 ? charSpacing : byteBuffer[indices[i] & 65535] + glyphGap;
                } else {
                    if (curWidth > maxWidth) {
                        maxWidth = curWidth;
                    }
                    curWidth = 0;
                }
            }
        }
        
        if (curWidth > maxWidth) {
            maxWidth = curWidth;
        }
        
        return maxWidth - glyphGap;
    }
    
    public static void setSpriteFrame(int anim) {
        activeScene.setFrame(anim);
    }
    
    private static boolean isUpperCase(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isLowerCase(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isLetter(char c) {
        if (isLowerCase(c) || isUpperCase(c)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Records the largest cellHeights and cellTopY over all letters, and separately over uppercase
     * letters only. Other characters are ignored.
     */
    private static void computeTextMetrics() {
        int totalChars = charBuffer.length;
        cameraX = 0;
        cameraY3 = 0;
        maxCharWidth = 0;
        frameCount = 0;
        
        for (int i = 0; i < totalChars; i++) {
            if (isLetter(charBuffer[i])) {
                if (cellHeights[i] > maxCharWidth) {
                    maxCharWidth = cellHeights[i];
                }
                if (cellTopY[i] > frameCount) {
                    frameCount = cellTopY[i];
                }
                if (isUpperCase(charBuffer[i])) {
                    if (cellHeights[i] > cameraX) {
                        cameraX = cellHeights[i];
                    }
                    if (cellTopY[i] > cameraY3) {
                        cameraY3 = cellTopY[i];
                    }
                }
            }
        }
    }
    
    /**
     * One slot per bank id, holding the references needed to make a bank active again.
     */
    private static byte[][][] cellCache;
    private static short[][][] collisionMaps;
    private static byte[][][] anchorCache;
    private static int[][] headerCache;
    private static short[][] cellSubIndexCache;
    private static SpriteSheet[] sceneList;
    
    /**
     * Stores references, not copies, so saving and then restoring a bank gives back the very same
     * arrays and sprite sheet.
     */
    private static void saveBankState(int bankIndex) {
        cellCache[bankIndex][0] = cellHeights;
        cellCache[bankIndex][1] = byteBuffer;
        cellCache[bankIndex][2] = cellTopY;
        cellCache[bankIndex][3] = resourceIndex;
        cellCache[bankIndex][4] = dialogData;
        
        collisionMaps[bankIndex][0] = collisionRects;
        anchorCache[bankIndex][0] = cellAnchorX;
        anchorCache[bankIndex][1] = byteBuffer2;
        cellSubIndexCache[bankIndex] = cellSubIndex;
        
        headerCache[bankIndex][0] = charSpacing;
        headerCache[bankIndex][1] = baseSpacing;
        headerCache[bankIndex][2] = fontHeight;
        headerCache[bankIndex][3] = blockHeight;
        headerCache[bankIndex][4] = compoundCellCount;
        headerCache[bankIndex][5] = animFrame;
        sceneList[bankIndex] = activeScene;
    }
    
    private static void restoreBankState(int bankIndex) {
        cellHeights = cellCache[bankIndex][0];
        byteBuffer = cellCache[bankIndex][1];
        cellTopY = cellCache[bankIndex][2];
        resourceIndex = cellCache[bankIndex][3];
        dialogData = cellCache[bankIndex][4];
        collisionRects = collisionMaps[bankIndex][0];
        cellAnchorX = anchorCache[bankIndex][0];
        byteBuffer2 = anchorCache[bankIndex][1];
        cellSubIndex = cellSubIndexCache[bankIndex];
        
        charSpacing = (byte)headerCache[bankIndex][0];
        baseSpacing = (byte)headerCache[bankIndex][1];
        fontHeight = headerCache[bankIndex][2];
        blockHeight = headerCache[bankIndex][3];
        compoundCellCount = headerCache[bankIndex][4];
        animFrame = headerCache[bankIndex][5];
        activeScene = sceneList[bankIndex];
    }
    
    public static short[][] animationTable;
    public static short[][] compositeCache;
    private static short[] compositeIds;
    private static short[][] compositeParts;
    private static int compositeCount = 0;
    
    /**
     * Linear search over the first compositeCount ids; returns -1 when absent.
     */
    private static int findCompositeIndex(int idx) {
        for (int i = 0; i < compositeCount; i++) {
            if (compositeIds[i] == idx) {
                return i;
            }
        }
        return -1;
    }
    
    private static void setComposite(int idx, short[] parts) {
        compositeParts[idx] = parts;
        invalidateComposites(idx);
    }
    
    private static void setCompositeFromText(int idx, String text) {
        compositeParts[idx] = encodeText(text);
        invalidateComposites(idx);
    }
    
    private static void setCompositeByIndex(int targetIdx, int sourceIdx) {
        compositeParts[targetIdx] = getSprite(sourceIdx);
        invalidateComposites(targetIdx);
    }
    
    /**
     * Clears the cached expansion of every animation row that holds a 65535 marker followed by
     * idx, so that row is rebuilt from the new parts. Only the first compositeCount rows are
     * checked.
     */
    private static void invalidateComposites(int idx) {
        for (int i = 0; i < compositeCount; i++) {
            if (animationTable[i] != null) {
                for (int j = 0; j < animationTable[i].length - 1; j++) {
                    if ((animationTable[i][j] & 65535) == 65535 && animationTable[i][j + 1] == idx) {
                        compositeCache[i] = null;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Two passes: the first sizes the result, loading referenced parts on demand, and the second
     * copies. Each 65535 marker and the index after it are replaced by that part's contents. With
     * row {7,65535,4,9} and part 4 of length 3, the length is 4-2+3 = 5.
     */
    private static short[] expandComposite(int idx) {
        short[] parts = animationTable[idx];
        int totalLen = parts.length;
        
        for (int i = 0; i < parts.length; i++) {
            if ((parts[i] & 65535) == 65535) {
                totalLen -= 2;
                i++;
                short refIdx = parts[i];
                if (compositeParts[refIdx] == null) {
                    compositeParts[refIdx] = loadComposite(refIdx);
                }
                totalLen += compositeParts[refIdx].length;
            }
        }
        
        short[] result = new short[totalLen];
        int pos = 0;
        
        for (int i = 0; i < parts.length; i++) {
            if ((parts[i] & 65535) == 65535) {
                i++;
                for (int j = 0; j < compositeParts[parts[i]].length; j++) {
                    result[pos++] = compositeParts[parts[i]][j];
                }
            } else {
                result[pos++] = parts[i];
            }
        }
        
        return result;
    }
    
    private static void clearCompositeCaches() {
        if (compositeCache != null) {
            // Fixed bounds: the first 35 cached expansions and the first 40 parts are cleared.
            for (int i = 0; i < 35; i++) {
                compositeCache[i] = null;
            }
        }
        if (compositeParts != null) {
            for (int i = 0; i < 40; i++) {
                compositeParts[i] = null;
            }
        }
    }
    
    /**
     * Reads a big-endian length, then that many big-endian pairs. If a read fails after
     * allocation, the partly filled array is returned; a failure before allocation returns null.
     */
    private static short[] readShortArray(DataInputStream dis) {
        short[] result = null;
        try {
            short len = dis.readShort();
            result = new short[len];
            for (int i = 0; i < len; i++) {
                result[i] = (short)(((dis.readByte() & 255) << 8) + (short)(dis.readByte() & 255));
            }
        } catch (Exception ex) {
        }
        return result;
    }
    
    private static String readUtfString(DataInputStream dis) {
        String result = null;
        try {
            result = dis.readUTF();
        } catch (Exception ex) {
        }
        return result;
    }
    
    /**
     * Five cached wrapped sequences. Slots 1 to 3 of each are compared against the wrap width,
     * glyphGap and loadedBank, and slot 0 holds the source index, or 0 for ad hoc text.
     */
    private static short[][] cacheEntries = new short[5][];
    
    private static short[] cachedComposite(short[] parts, int x) {
        int slot = findCacheSlot(-1, true);
        // Rewraps when the slot is empty or any key differs, so a change of bank or gap forces a
        // new layout.
        if (cacheEntries[slot] == null || cacheEntries[slot][1] != x || cacheEntries[slot][2] != Flags.glyphGap || cacheEntries[slot][3] != Flags.loadedBank) {
            cacheEntries[slot] = wrapText(parts, x);
            cacheEntries[slot][0] = 0;
        }
        return cacheEntries[slot];
    }
    
    private static short[] cachedCompositeAt(int targetIdx, int x) {
        int slot = findCacheSlot(targetIdx, true);
        if (cacheEntries[slot] == null || cacheEntries[slot][1] != x || cacheEntries[slot][2] != Flags.glyphGap || cacheEntries[slot][3] != Flags.loadedBank) {
            cacheEntries[slot] = wrapText(getSprite(targetIdx), x);
            cacheEntries[slot][0] = (short)targetIdx;
        }
        return cacheEntries[slot];
    }
}
