/*
 * Renders a scrolling tile map through an off-screen image that works as a circular tile cache,
 * steps a per-actor script, and runs two short animated screens. loadFrameImages builds tile
 * images from a resource for the cells tileMap uses, and loadImages can widen tileMap first.
 * refreshMapView and updateMapTiles keep the cache in step with the camera, drawTileBlock paints
 * its cells, and drawMapView with drawWrappedMap copies it to the screen in up to four clipped
 * pieces. setCurrentScript arms the script that updateScript advances once per call, firing
 * runScriptCommand for each step. All state is static and shared with the rest of the program, so
 * tileMap, bufferImage and bufferGraphics must be set before the map is refreshed.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static long startTime;
    public static long keysPressedBuffer;
    private static long keysReleased;
    private static long keysDoubled;
    public static int focusIndex;
    public static boolean paused;
    private static long elapsedTime3;
    private static long dropTimer;
    public static Random random;
    private static int barSize;
    public static long timerTicks;
    public static long frameCount;
    public static int sceneId;
    public static Sprite[] sprites;
    public static Camera playerActor;
    public static Enemy boss;
    private static Actor player;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int cursorX;
    public static int coins;
    public static int[] awardRowHeights;
    public static int maxRows;
    public static int dotFrame;
    public static int boardTitleId;
    public static int loadStep;
    public static int actionCode;
    public static int levelNumber;
    public static int highestLevel;
    public static int checkpointIndex;
    public static int cursorOffset;
    /**
     * Camera position in fixed point with 10 fractional bits; shifting right by 10 gives pixels,
     * so 51200 is pixel 50.
     */
    public static int cameraX;
    public static int cameraY;
    public static int actorCount;
    public static Actor[] actors;
    public static Actor[] triggerActors;
    public static boolean scriptRunning;
    public static boolean bossMode;
    public static Image borderImage;
    public static Graphics borderGraphics;
    public static boolean borderDirty;
    /**
     * When above 1, loadImages copies each map row into this many layers and multiplies mapWidth
     * by it.
     */
    public static int tileScale;
    /**
     * Map tile column and row held at the logical top-left of bufferImage; updateMapTiles moves
     * them as the camera scrolls.
     */
    public static int bufferTileX;
    public static int bufferTileY;
    /**
     * Buffer cell, in tiles, where the tile at bufferTileX/bufferTileY is stored; the cache wraps
     * around at bufferCols and bufferRows, so scrolling only repaints the new edge.
     */
    public static int bufferWrapX;
    public static int bufferWrapY;
    /**
     * One byte per map cell, row-major with a stride of mapWidth; each byte indexes tileImages.
     */
    public static byte[] tileMap;
    /**
     * Optional per-cell transform passed to drawRegion; when null, tiles are drawn untransformed.
     */
    public static byte[] tileTransforms;
    public static short mapWidth;
    public static short mapHeight;
    public static boolean bufferReady;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image[] tileImages;
    public static int spawnY;
    public static int scrollX;
    public static int scrollY;
    public static int bufferCols;
    public static int bufferWidth;
    public static int bufferRows;
    public static int bufferHeight;
    public static int scriptTimer;
    public static Actor scriptActor;
    public static int scriptStep;
    /**
     * Indexed by an actor's vars[3]; each command holds type, step, actor index, argument, x and y
     * at positions 0 to 5.
     */
    public static int[][][] scriptCommands;
    public static boolean scriptDelay;
    
    /**
     * Reads the resource "t" plus tileSet+1 plus ".img": a frame-count byte, a 16-bit
     * little-endian frame size, that many frame blocks, a 33-byte header, a 12-byte trailer, a
     * tile-count byte, then a length-prefixed data block per tile. Only tiles that tileMap
     * references become images, so tileMap must be loaded first. Any exception is swallowed, which
     * can leave tileImages partly filled.
     */
    private static void loadFrameImages(final int tileSet, int frame) {
        try {
            final InputStream inputStream = openResource(new StringBuffer().append("t").append(tileSet + 1).append(".img").toString());
            // Only the low seven bits count as the frame number; a requested frame past the end is
            // clamped to the last, so frame 5 with 3 frames becomes 2.
            final int frames = inputStream.read() & 0x7F;
            if (frame >= frames) {
                frame = frames - 1;
            }
            // Low byte first: bytes 0x40 and 0x01 give 0x140, i.e. 320.
            final short frameSize = (short)((inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8));
            final byte[] frameData = new byte[frameSize];
            // Holds the 33 shared header bytes followed by the chosen frame block, forming the
            // common prefix of every tile image.
            final byte[] header = new byte[33 + frameSize];
            final byte[] trailer = new byte[12];
            // Every frame block is read to advance the stream, but only the chosen one is kept.
            for (int j = 0; j < frames; ++j) {
                inputStream.read(frameData);
                if (j == frame) {
                    System.arraycopy(frameData, 0, header, 33, frameSize);
                }
            }
            final byte[] headerStart = new byte[33];
            inputStream.read(headerStart);
            inputStream.read(trailer);
            System.arraycopy(headerStart, 0, header, 0, 33);
            int tileCount;
            // A single byte cannot hold 256, so zero stands for 256 tiles.
            if ((tileCount = (inputStream.read() & 0xFF)) == 0) {
                tileCount = 256;
            }
            final boolean[] used = new boolean[tileCount];
            tileImages = new Image[tileCount];
            // Every tileMap byte must be below tileCount; a larger one throws out of bounds, and
            // the catch below ends loading early.
            for (int k = 0; k < GameCanvas.tileMap.length; ++k) {
                used[GameCanvas.tileMap[k] & 0xFF] = true;
            }
            // Each used tile image is assembled from the shared header, the selected frame block,
            // its own data and the shared trailer.
            for (int tile = 0; tile < tileCount; ++tile) {
                final short dataSize;
                // Each tile's data is read even when unused so the stream stays aligned with the
                // next tile's length prefix.
                final byte[] tileData = new byte[dataSize = (short)(((inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8)))];
                inputStream.read(tileData);
                if (used[tile]) {
                    // Final image bytes are header, frame block, tile data and trailer, e.g. 33 +
                    // 320 + 100 + 12 = 465 bytes.
                    final byte[] imageData = new byte[header.length + tileData.length + trailer.length];
                    System.arraycopy(header, 0, imageData, 0, header.length);
                    System.arraycopy(tileData, 0, imageData, header.length, dataSize);
                    System.arraycopy(trailer, 0, imageData, header.length + dataSize, trailer.length);
                    tileImages[tile] = Image.createImage(imageData, 0, imageData.length);
                }
            }
            System.gc();
            inputStream.close();
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Releases the map state: clearing bufferReady forces the next updateMapTiles to rebuild the
     * cache, and the tile map, buffer and tile images are dropped so they can be collected.
     */
    private static void loadSprites() {
        bufferReady = false;
        tileMap = null;
        bufferImage = null;
        bufferGraphics = null;
        if (tileImages != null) {
            for (int i = 0; i < GameCanvas.tileImages.length; ++i) {
                GameCanvas.tileImages[i] = null;
            }
            GameCanvas.tileImages = null;
        }
    }
    
    /**
     * For each of mapHeight rows, reads mapWidth bytes starting at row*tileScale*mapWidth and
     * copies them into each of tileScale blocks of mapWidth*mapHeight bytes. With width 4, height
     * 2 and scale 2, source row 1 is read at offset 8 and lands at 4 and 12, then mapWidth becomes
     * 8. tileTransforms is dropped, so drawTile then always uses drawImage.
     */
    private static void loadImages() {
        if (tileScale > 1) {
            final int layerSize = mapWidth * mapHeight;
            final byte[] expanded = new byte[layerSize * GameCanvas.tileScale];
            final short expandedWidth = (short)(GameCanvas.tileScale * mapWidth);
            for (int i = 0; i < mapHeight; ++i) {
                for (int j = 0; j < GameCanvas.tileScale; ++j) {
                    System.arraycopy(GameCanvas.tileMap, i * expandedWidth, expanded, j * layerSize + i * mapWidth, mapWidth);
                }
            }
            GameCanvas.tileMap = null;
            GameCanvas.tileTransforms = null;
            GameCanvas.tileMap = expanded;
            mapWidth = expandedWidth;
            System.gc();
        }
    }
    
    /**
     * Converts the camera to pixels and updates the cache without adding viewX, unlike
     * drawMapView. Setting bufferReady afterwards means the first call rebuilds the whole cache
     * and later calls only scroll it.
     */
    public static void refreshMapView() {
        GameCanvas.scrollX = GameCanvas.cameraX >> 10;
        GameCanvas.scrollY = GameCanvas.cameraY >> 10;
        updateMapTiles();
        bufferReady = true;
    }
    
    private static void drawTile(final Graphics graphics, final int index, final int x, final int y) {
        if (index < 0) {
            return;
        }
        int tile;
        if ((tile = (GameCanvas.tileMap[index] & 0xFF)) < 0) {
            return;
        }
        // Per-cell transforms apply to a 12 by 12 region, the tile size used throughout. Anchor 20
        // is TOP|LEFT, so x and y are the tile's top-left corner.
        if (GameCanvas.tileTransforms != null) {
            graphics.drawRegion(tileImages[tile], 0, 0, 12, 12, GameCanvas.tileTransforms[index], x, y, 20);
            return;
        }
        graphics.drawImage(tileImages[tile], x, y, 20);
    }
    
    /**
     * scrollX and scrollY here include the view origin, so drawWrappedMap subtracts viewX and
     * viewY back out. The map is drawn clipped to the view before the side borders are added.
     */
    private static void drawMapView(final Graphics graphics) {
        GameCanvas.scrollX = GameCanvas.viewX + (GameCanvas.cameraX >> 10);
        GameCanvas.scrollY = GameCanvas.viewY + (GameCanvas.cameraY >> 10);
        graphics.setClip(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawWrappedMap(graphics);
        // The borders appear only in states 2 and 5 when the view is inset. With viewX 24 and
        // viewWidth 192, the left strip is 0 to 24 and the right strip is 216 to 240, each 24
        // pixels wide.
        if (GameCanvas.viewX > 0 && (GameCanvas.levelNumber == 2 || GameCanvas.levelNumber == 5)) {
            graphics.setClip(0, GameCanvas.viewY, GameCanvas.viewX, GameCanvas.viewHeight);
            graphics.drawImage(GameCanvas.borderImage, 0, GameCanvas.viewY, 20);
            graphics.setClip(GameCanvas.viewX + GameCanvas.viewWidth, GameCanvas.viewY, 240 - (GameCanvas.viewX + GameCanvas.viewWidth), GameCanvas.viewHeight);
            graphics.drawImage(GameCanvas.borderImage, GameCanvas.viewX + GameCanvas.viewWidth, GameCanvas.viewY, 20);
            // Restores the view clip so whatever is drawn next stays inside the map area.
            graphics.setClip(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
    }
    
    /**
     * Repaints the border image once after borderDirty is set, then scrolls the circular cache
     * horizontally, and vertically only in state 5. Tiles are repainted only in the strip that
     * came into range, and the whole cache is rebuilt when the jump is at least a full buffer.
     */
    private static void updateMapTiles() {
        // State 2 fills the border with tile 20 and state 5 with tile 22, stepping 12 pixels over
        // a viewX by viewHeight area, so those tile images must have been loaded.
        if (GameCanvas.borderDirty && GameCanvas.levelNumber == 2) {
            for (int i = 0; i < GameCanvas.viewX; i += 12) {
                for (int j = 0; j < GameCanvas.viewHeight; j += 12) {
                    GameCanvas.borderGraphics.drawImage(GameCanvas.tileImages[20], i, j, 20);
                }
            }
            GameCanvas.borderDirty = false;
        }
        if (GameCanvas.borderDirty && GameCanvas.levelNumber == 5) {
            for (int k = 0; k < GameCanvas.viewX; k += 12) {
                for (int l = 0; l < GameCanvas.viewHeight; l += 12) {
                    GameCanvas.borderGraphics.drawImage(GameCanvas.tileImages[22], k, l, 20);
                }
            }
            GameCanvas.borderDirty = false;
        }
        // Scroll the tile buffer by whole tiles; rebuild it when the jump is too large.
        boolean rebuild;
        if (!(rebuild = !GameCanvas.bufferReady)) {
            // Pixel distance from the cache's left tile edge to the scroll position; negative
            // means the view moved left of the cache.
            final int deltaX = GameCanvas.scrollX - GameCanvas.bufferTileX * 12;
            if (deltaX < 0) {
                final int columns;
                // Rounds up to whole columns: a deltaX of -13 gives (13+11)/12 = 2 columns.
                if ((columns = (-deltaX + 11) / 12) >= GameCanvas.bufferCols) {
                    rebuild = true;
                }
                else {
                    GameCanvas.bufferTileX -= columns;
                    // The wrap pointer moves with the origin and stays within 0 to bufferCols-1,
                    // so no cached tile has to be copied.
                    GameCanvas.bufferWrapX -= columns;
                    if (GameCanvas.bufferWrapX < 0) {
                        GameCanvas.bufferWrapX += GameCanvas.bufferCols;
                    }
                    boolean pastBottom = false;
                    // When the cache reaches past the map's last row, one row fewer is painted so
                    // it doesn't read beyond the map.
                    if (GameCanvas.bufferTileY + GameCanvas.bufferRows > GameCanvas.mapHeight) {
                        pastBottom = true;
                    }
                    drawTileBlock(GameCanvas.bufferTileX, GameCanvas.bufferTileY, columns, GameCanvas.bufferRows - (pastBottom ? 1 : 0));
                }
            }
            else if (deltaX > GameCanvas.bufferCols * 12 - GameCanvas.viewWidth) {
                final int columns;
                if ((columns = (deltaX - 1) / 12) >= GameCanvas.bufferCols) {
                    rebuild = true;
                }
                else {
                    GameCanvas.bufferTileX += columns;
                    GameCanvas.bufferWrapX += columns;
                    if (GameCanvas.bufferWrapX >= GameCanvas.bufferCols) {
                        GameCanvas.bufferWrapX -= GameCanvas.bufferCols;
                    }
                    boolean pastBottom = false;
                    if (GameCanvas.bufferTileY + GameCanvas.bufferRows > GameCanvas.mapHeight) {
                        pastBottom = true;
                    }
                    // New columns are the rightmost ones of the moved window, starting at
                    // bufferTileX + bufferCols - columns.
                    drawTileBlock(GameCanvas.bufferTileX + GameCanvas.bufferCols - columns, GameCanvas.bufferTileY, columns, GameCanvas.bufferRows - (pastBottom ? 1 : 0));
                }
            }
        }
        // Vertical scrolling mirrors the horizontal case using rows, bufferRows and viewHeight.
        if (GameCanvas.levelNumber == 5 && !rebuild) {
            final int deltaY;
            if ((deltaY = GameCanvas.scrollY - GameCanvas.bufferTileY * 12) < 0) {
                final int rows;
                if ((rows = (-deltaY + 11) / 12) >= GameCanvas.bufferRows) {
                    rebuild = true;
                }
                else {
                    GameCanvas.bufferTileY -= rows;
                    GameCanvas.bufferWrapY -= rows;
                    if (GameCanvas.bufferWrapY < 0) {
                        GameCanvas.bufferWrapY += GameCanvas.bufferRows;
                    }
                    drawTileBlock(GameCanvas.bufferTileX, GameCanvas.bufferTileY, GameCanvas.bufferCols, rows);
                }
            }
            else if (deltaY > GameCanvas.bufferRows * 12 - GameCanvas.viewHeight) {
                final int rows;
                // As with columns, rows stops short of the scroll position, so the origin stays
                // at or above the view top.
                if ((rows = (deltaY - 1) / 12) >= GameCanvas.bufferRows) {
                    rebuild = true;
                }
                else {
                    GameCanvas.bufferTileY += rows;
                    GameCanvas.bufferWrapY += rows;
                    if (GameCanvas.bufferWrapY >= GameCanvas.bufferRows) {
                        GameCanvas.bufferWrapY -= GameCanvas.bufferRows;
                    }
                    boolean pastBottom = false;
                    if (GameCanvas.bufferTileY + GameCanvas.bufferRows > GameCanvas.mapHeight) {
                        pastBottom = true;
                    }
                    drawTileBlock(GameCanvas.bufferTileX, GameCanvas.bufferTileY + GameCanvas.bufferRows - rows, GameCanvas.bufferCols, rows - (pastBottom ? 1 : 0));
                }
            }
        }
        if (rebuild) {
            // A rebuild aligns the cache to the tile under the scroll position and restarts the
            // wrap at zero.
            GameCanvas.bufferTileX = GameCanvas.scrollX / 12;
            GameCanvas.bufferTileY = GameCanvas.scrollY / 12;
            GameCanvas.bufferWrapX = 0;
            GameCanvas.bufferWrapY = 0;
            // The window is kept inside the map, and the overshoot goes into the wrap offset. With
            // mapWidth 100, bufferCols 22 and tile 83, the origin becomes 78 with a wrap of 5.
            if (GameCanvas.bufferTileX > GameCanvas.mapWidth - GameCanvas.bufferCols) {
                GameCanvas.bufferWrapX = GameCanvas.bufferTileX - (GameCanvas.mapWidth - GameCanvas.bufferCols);
                GameCanvas.bufferTileX = GameCanvas.mapWidth - GameCanvas.bufferCols;
            }
            if (GameCanvas.bufferTileY > GameCanvas.mapHeight - GameCanvas.bufferRows) {
                GameCanvas.bufferWrapY = GameCanvas.bufferTileY - (GameCanvas.mapHeight - GameCanvas.bufferRows);
                GameCanvas.bufferTileY = GameCanvas.mapHeight - GameCanvas.bufferRows;
            }
            drawTileBlock(GameCanvas.bufferTileX, GameCanvas.bufferTileY, GameCanvas.bufferCols, GameCanvas.bufferRows);
        }
    }
    
    /**
     * Paints map cells from tileX to tileX+columns and tileY to tileY+rows into bufferImage, first
     * clamping that range to the cache's current tile window. Each cell goes to its circular slot:
     * ((tile - bufferTileX + bufferWrapX) % bufferCols) * 12. With origin 10, wrap 3 and 22
     * columns, tile 28 lands at x 252 and tile 30 at x 12.
     */
    private static void drawTileBlock(int tileX, int tileY, final int columns, final int rows) {
        if (columns <= 0 || rows <= 0) {
            return;
        }
        int endX = tileX + columns;
        int endY = tileY + rows;
        if (tileX < GameCanvas.bufferTileX) {
            tileX = GameCanvas.bufferTileX;
        }
        if (endX > GameCanvas.bufferTileX + GameCanvas.bufferCols) {
            endX = GameCanvas.bufferTileX + GameCanvas.bufferCols;
        }
        if (tileY < GameCanvas.bufferTileY) {
            tileY = GameCanvas.bufferTileY;
        }
        if (endY > GameCanvas.bufferTileY + GameCanvas.bufferRows) {
            endY = GameCanvas.bufferTileY + GameCanvas.bufferRows;
        }
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        // Opens the clip to the whole buffer so a clip left from an earlier draw can't hide new
        // tiles.
        GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
        int rowIndex = tileY * GameCanvas.mapWidth;
        final int drawX = ((tileX + (GameCanvas.bufferWrapX - GameCanvas.bufferTileX)) % GameCanvas.bufferCols) * 12;
        final int drawY = ((tileY + (GameCanvas.bufferWrapY - GameCanvas.bufferTileY)) % GameCanvas.bufferRows) * 12;
        // startColumn is tileX within a map row; column indices that reach mapWidth restart at 0
        // in the loops below.
        final int rowStart = tileX - tileX % GameCanvas.mapWidth;
        int endColumn = endX - rowStart;
        final int startColumn = tileX - rowStart;
        // Single columns and single rows take shorter loops; all paths wrap the pixel position
        // once it reaches the buffer size.
        if (columns == 1) {
            int y = drawY;
            for (int i = tileY; i < endY; ++i) {
                if (y >= GameCanvas.bufferHeight) {
                    y -= GameCanvas.bufferHeight;
                }
                drawTile(GameCanvas.bufferGraphics, startColumn + rowIndex, drawX, y);
                rowIndex += GameCanvas.mapWidth;
                y += 12;
            }
            return;
        }
        if (rows == 1) {
            int x = drawX;
            // The column index restarts at 0 and the end index is reduced by mapWidth, so the
            // count of tiles drawn stays the same.
            for (int j = startColumn; j < endColumn; ++j) {
                // wrap around the map's width
                if (j == GameCanvas.mapWidth) {
                    j = 0;
                    endColumn -= GameCanvas.mapWidth;
                }
                if (x >= GameCanvas.bufferWidth) {
                    x -= GameCanvas.bufferWidth;
                }
                drawTile(GameCanvas.bufferGraphics, j + rowIndex, x, drawY);
                x += 12;
            }
            return;
        }
        int x = drawX;
        for (int k = startColumn; k < endColumn; ++k) {
            if (k == GameCanvas.mapWidth) {
                k = 0;
                endColumn -= GameCanvas.mapWidth;
            }
            if (x >= GameCanvas.bufferWidth) {
                x -= GameCanvas.bufferWidth;
            }
            int index = rowIndex;
            int y = drawY;
            for (int l = tileY; l < endY; ++l) {
                if (y >= GameCanvas.bufferHeight) {
                    y -= GameCanvas.bufferHeight;
                }
                drawTile(GameCanvas.bufferGraphics, k + index, x, y);
                index += GameCanvas.mapWidth;
                y += 12;
            }
            x += 12;
        }
    }
    
    /**
     * Finds where the view's top-left sits inside the circular buffer and draws the buffer image
     * so that point lands at viewX, viewY. When the view crosses the buffer's right edge, the part
     * from offsetX to the end is drawn first and the rest comes from the buffer's start. For
     * example, with bufferWidth 264, viewWidth 240, offsetX 100 and wrapX 0, 164 pixels come from
     * the end and 76 from the start.
     */
    private static void drawWrappedMap(final Graphics graphics) {
        final int wrapX = GameCanvas.bufferWrapX * 12;
        final int wrapY = GameCanvas.bufferWrapY * 12;
        // Equals the wrap offset in pixels plus the camera's pixel distance from the cache origin,
        // since scrollX - viewX is the camera position.
        int offsetX = (GameCanvas.bufferWrapX - GameCanvas.bufferTileX) * 12 + GameCanvas.scrollX - GameCanvas.viewX;
        int offsetY = (GameCanvas.bufferWrapY - GameCanvas.bufferTileY) * 12 + GameCanvas.scrollY - GameCanvas.viewY;
        if (offsetX > GameCanvas.bufferWidth) {
            offsetX -= GameCanvas.bufferWidth;
        }
        if (offsetY > GameCanvas.bufferHeight) {
            offsetY -= GameCanvas.bufferHeight;
        }
        // The buffer is circular: when the view crosses its edge it is drawn in several pieces.
        final boolean singleColumn = offsetX < wrapX || offsetX <= GameCanvas.bufferWidth - GameCanvas.viewWidth;
        final boolean singleRow = offsetY < wrapY || offsetY <= GameCanvas.bufferHeight - GameCanvas.viewHeight;
        if (singleColumn) {
            drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
        }
        else {
            final int leftWidth = GameCanvas.bufferWidth - offsetX;
            drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, leftWidth, GameCanvas.viewHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
            drawClippedRegion(GameCanvas.viewX + leftWidth, GameCanvas.viewY, GameCanvas.viewWidth - leftWidth, GameCanvas.viewHeight, GameCanvas.viewX + leftWidth, GameCanvas.viewY - offsetY, graphics);
        }
        // State 5 also scrolls vertically, so the view may be split by rows as well, giving up to
        // four quadrants.
        if (GameCanvas.levelNumber == 5) {
            if (singleColumn) {
                if (singleRow) {
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
                }
                else {
                    final int topHeight = GameCanvas.bufferHeight - offsetY;
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, topHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY + topHeight, GameCanvas.viewWidth, GameCanvas.viewHeight - topHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY + topHeight, graphics);
                }
            }
            else {
                final int leftWidth = GameCanvas.bufferWidth - offsetX;
                if (singleRow) {
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, leftWidth, GameCanvas.viewHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
                    drawClippedRegion(GameCanvas.viewX + leftWidth, GameCanvas.viewY, GameCanvas.viewWidth - leftWidth, GameCanvas.viewHeight, GameCanvas.viewX + leftWidth, GameCanvas.viewY - offsetY, graphics);
                }
                else {
                    final int topHeight = GameCanvas.bufferHeight - offsetY;
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY, leftWidth, topHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY - offsetY, graphics);
                    drawClippedRegion(GameCanvas.viewX + leftWidth, GameCanvas.viewY, GameCanvas.viewWidth - leftWidth, topHeight, GameCanvas.viewX + leftWidth, GameCanvas.viewY - offsetY, graphics);
                    drawClippedRegion(GameCanvas.viewX, GameCanvas.viewY + topHeight, leftWidth, GameCanvas.viewHeight - topHeight, GameCanvas.viewX - offsetX, GameCanvas.viewY + topHeight, graphics);
                    drawClippedRegion(GameCanvas.viewX + leftWidth, GameCanvas.viewY + topHeight, GameCanvas.viewWidth - leftWidth, GameCanvas.viewHeight - topHeight, GameCanvas.viewX + leftWidth, GameCanvas.viewY + topHeight, graphics);
                }
            }
        }
        // Leaves the clip at the view size with its origin at 0,0.
        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }
    
    /**
     * Draws the whole buffer at imageX, imageY, but the clip shows only the requested rectangle. A
     * zero or negative height skips the draw.
     */
    private static void drawClippedRegion(final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int imageX, final int imageY, final Graphics graphics) {
        if (clipHeight <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(GameCanvas.bufferImage, imageX, imageY, 20);
    }
    
    /**
     * Starts a script on the actor in phase 1, resets the timer and sets scriptRunning. Must be
     * called before updateScript, which reads scriptActor directly.
     */
    private static void setCurrentScript(final Actor actor) {
        (GameCanvas.scriptActor = actor).vars[8] = 1;
        GameCanvas.scriptActor.vars[2] = 1;
        GameCanvas.scriptTimer = 0;
        GameCanvas.scriptRunning = true;
    }
    
    // vars[8] holds the script phase: 1 start delay, 3 run steps, 4 end delay, 2 finish, 5 short wait.
    private static void updateScript() {
        final int[] vars;
        switch ((vars = GameCanvas.scriptActor.vars)[8]) {
            case 1: {
                ++GameCanvas.scriptTimer;
                // Without scriptDelay the start phase ends on the first call; with it, nine calls
                // pass before the first step.
                if (GameCanvas.scriptDelay && GameCanvas.scriptTimer < 9) {
                    break;
                }
                vars[8] = 3;
                // The step starts at -1 and the immediate recursive call advances it to 0, so step
                // 0 runs on the same call that ends the delay.
                GameCanvas.scriptStep = -1;
                updateScript();
                return;
            }
            case 2: {
                // 255 marks no linked trigger; any other value marks triggerActors[vars[5]] by
                // setting its vars[2] to 1.
                if (vars[5] != 255) {
                    GameCanvas.triggerActors[vars[5]].vars[2] = 1;
                }
                GameCanvas.scriptActor = null;
                GameCanvas.scriptRunning = false;
                break;
            }
            case 3: {
                // vars[4] is the number of steps. One step runs per call, and after the last one
                // the end delay starts with the timer at 31.
                if (++GameCanvas.scriptStep >= vars[4]) {
                    vars[8] = 4;
                    GameCanvas.scriptTimer = 31;
                    return;
                }
                final int[][] commands = GameCanvas.scriptCommands[GameCanvas.scriptActor.vars[3]];
                // Every command whose step field matches runs, in array order, so several commands
                // may share one step.
                for (int i = 0; i < commands.length; ++i) {
                    if (commands[i][1] == GameCanvas.scriptStep) {
                        runScriptCommand(commands[i], false);
                    }
                }
                return;
            }
            case 4: {
                ++GameCanvas.scriptTimer;
                // Starting from 31, the end phase lasts ten calls with scriptDelay before moving
                // to phase 2, and one call without it.
                if (GameCanvas.scriptDelay && GameCanvas.scriptTimer <= 40) {
                    break;
                }
                vars[8] = 2;
                return;
            }
            case 5: {
                // Waits until the timer passes 14, then enters the end phase at -1, so with
                // scriptDelay that phase lasts 42 calls.
                if (++GameCanvas.scriptTimer > 14) {
                    vars[8] = 4;
                    GameCanvas.scriptTimer = -1;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Types above 1 act on actors[command[2]] and silently do nothing when the index is 0, out of
     * range or the slot is null. Type 1 has no effect either way; enabled only changes whether it
     * returns or breaks. updateScript always passes false.
     */
    private static void runScriptCommand(final int[] command, final boolean enabled) {
        Actor target = null;
        if (command[0] > 1) {
            final int index;
            if ((index = command[2]) > 0 && index < GameCanvas.actorCount) {
                target = GameCanvas.actors[index];
            }
            if (target == null) {
                return;
            }
        }
        switch (command[0]) {
            case 1: {
                if (!enabled) {
                    return;
                }
                break;
            }
            case 2: {
                // A coordinate of zero or less leaves that axis unchanged, so one command can move
                // an actor along a single axis.
                if (command[4] > 0) {
                    target.x = command[4];
                }
                if (command[5] > 0) {
                    target.y = command[5];
                }
                if (target == GameCanvas.playerActor) {
                    // Scroll the camera when the actor is moved past the right edge of the view.
                    final int limit = GameCanvas.cameraX + (GameCanvas.viewWidth << 10) - 18432;
                    if (target.x > limit) {
                        final int shift;
                        if ((shift = target.x - limit + 18432) > 0) {
                            moveCamera(GameCanvas.cameraX + shift, GameCanvas.cameraY);
                            refreshMapView();
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                target.setAnimation(command[3]);
                return;
            }
            case 4: {
                target.setAction(command[3]);
                return;
            }
            case 5: {
                // Clears bit 0 of flags when the argument is zero and sets it otherwise.
                target.flags = ((command[3] == 0) ? (target.flags & ~1) : (target.flags | 1));
                break;
            }
            case 6: {
                // Places the target command[4] units past the right edge of the view at spawnY,
                // storing that y in vars[0]. The cast means the target must be an Enemy, or a
                // ClassCastException is thrown.
                target.x = GameCanvas.cameraX + (GameCanvas.viewWidth << 10) + command[4];
                target.y = GameCanvas.spawnY;
                target.vars[0] = target.y;
                target.flags &= ~1;
                ((Enemy)target).speed = 4096;
                target.moveMode = 1;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Resets view and camera, creates the player, whose animation value 85 updateIntro
     * checks, and starts a 70-tick countdown before scene 10 runs.
     */
    private static void initLevel() {
        GameCanvas.viewY = 0;
        GameCanvas.viewX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        player = new Actor(0, GameCanvas.sprites[0], 85, 0, 0, 0, 0);
        GameCanvas.timerTicks = 70L;
        GameCanvas.sceneId = 10;
        applyTrack(2);
        Font.play(32791, -1);
    }
    
    /**
     * Call order matters: player.update runs before any null check, so this needs initLevel first.
     * The countdown must reach zero before 85 changes to 86. When 86 finishes, flags 0x300 are
     * set, and bit 0x200 then exits to screen 1 once the 30-tick countdown has also run out.
     */
    private static void updateIntro() {
        GameCanvas.player.update();
        if (GameCanvas.timerTicks > 0L) {
            --GameCanvas.timerTicks;
        }
        if ((GameCanvas.player.flags & 0x200) != 0x0 && GameCanvas.timerTicks <= 0L) {
            // The player is cleared and the sound stopped before switching screens, so nothing
            // here uses the player after this return.
            GameCanvas.player = null;
            Font.stop(32791);
            enterScreen(1);
            showLevelTitle();
            return;
        }
        if (GameCanvas.player.isAnimationDone()) {
            if (GameCanvas.player.animation == 85) {
                if (GameCanvas.timerTicks <= 0L) {
                    GameCanvas.player.setAnimation(86);
                    GameCanvas.timerTicks = 30L;
                }
            }
            else if (GameCanvas.player.animation == 86) {
                GameCanvas.player.flags |= 0x300;
            }
        }
    }
    
    /**
     * Fills the 240 by 320 screen black and tiles frame 0 of sprite 57 over it. Rows alternate by
     * half a tile, and the whole pattern shifts every three frames.
     */
    private static void drawIntroScreen(final Graphics graphics) {
        final int tileWidth = GameCanvas.sprites[57].getFrameWidth(0, 0);
        final int tileHeight = GameCanvas.sprites[57].getFrameHeight(0, 0);
        int row = 0;
        int startX = 0;
        // With a tile 20 wide, frames 0 to 2 of every six start even rows at -10 and odd rows at
        // 0; frames 3 to 5 swap these.
        if (GameCanvas.frameCount % 6L < 3L) {
            startX = 0 - (tileWidth >> 1);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Tile the background pattern, shifting every other row by half a tile.
        int y = 0;
        while (y < 320) {
            int x = startX;
            if (row % 2 == 1) {
                x = x < 0 ? x + (tileWidth >> 1) : x - (tileWidth >> 1);
            }
            while (x < 240) {
                GameCanvas.sprites[57].drawFrame(graphics, 0, 0, x, y, 0);
                x += tileWidth;
            }
            ++row;
            y += tileHeight;
        }
        int frame = 84;
        // 122880 and 163840 shifted right by 10 give 120 and 160, the centre of the 240 by 320
        // screen, where the overlay frame is also drawn.
        GameCanvas.player.setPosition(122880, 163840);
        // The player is drawn with overlay frame 83 until flag 0x200 is set, then only frame 84 is
        // shown.
        if ((GameCanvas.player.flags & 0x200) == 0x0) {
            GameCanvas.player.draw(graphics);
            frame = 83;
        }
        GameCanvas.sprites[0].drawFrame(graphics, frame, 0, 120, 160, 0);
    }
    
    /**
     * Resets view and camera like initLevel, clears bossMode, and creates the player with value 87
     * for scene 11. updateEnding waits on this player, and no sound is started here.
     */
    private static void startEnding() {
        GameCanvas.viewY = 0;
        GameCanvas.viewX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        GameCanvas.bossMode = false;
        GameCanvas.player = new Actor(0, GameCanvas.sprites[0], 87, 0, 0, 0, 0);
        GameCanvas.timerTicks = 70L;
        GameCanvas.sceneId = 11;
    }
    
    private static void updateEnding() {
        GameCanvas.player.update();
        if (GameCanvas.timerTicks > 0L) {
            --GameCanvas.timerTicks;
        }
        // Moves to scene 0 only when both the animation has finished and the 70-tick countdown has
        // reached zero, whichever comes later.
        if (GameCanvas.player.isAnimationDone() && GameCanvas.timerTicks == 0L) {
            enterScene(0);
        }
    }
    
    /**
     * Draws frame 0 of sprite 58 centred on a black screen, with the player over it at the same
     * centre point.
     */
    private static void drawEndingScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        GameCanvas.sprites[58].drawFrame(graphics, 0, 0, 120, 160, 0);
        GameCanvas.player.setPosition(122880, 163840);
        GameCanvas.player.draw(graphics);
    }
    
    public static void performStep(final int step) {
        selectScene(step);
    }
}
