/*
 * Renders a tile-mapped scrolling playfield through a wrapping back buffer, along with full-screen
 * intro, menu and result screens and a scripted cutscene entity. Camera positions in
 * cameraX2/cameraY2 use units of 1/1024 pixel. refreshCamera and drawView turn them into pixels.
 * redrawTiles moves the buffer's map origin (soundTimer, soundLoop) and its wrap offsets
 * (musicLoop, bonusScore2), and drawTileRegion paints only the newly exposed tiles into
 * frontGraphics. drawWrappedView then copies backImage to the screen in pieces wherever the buffer
 * wraps. All state is static and shared, so the tile and buffer fields must be set up before any
 * drawing method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {
  public static final int[] sectionBounds = {0, 44};
  public static int[] frameOffsets;
  public static int exitStatus;
  private static char[] charBuffer;
  public static int frameCount;
  private static byte[] byteBuffer;
  private static byte[] cellHeights;
  private static byte[][][] anchorCache;
  public static short[][] animations;
  public static int canvasMode;
  public static int canvasSubMode;
  public static int canvasCounter;
  public static int canvasPhase;
  public static int canvasStep;
  public static int screenWidth;
  public static int screenHeight;
  public static int canvasFlags;
  public static long timerTicks;
  public static long animTick;
  public static int gameState;
  public static SpriteData[] sprites;
  public static Player2 currentLevel4;
  private static Actor hero;
  public static int scrollY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewX;
  public static int viewY;
  public static int pendingRequest;
  public static int stageNumber;
  public static int titleTimer;
  public static int currentLevel3;
  public static int cameraX2;
  public static int cameraY2;
  public static int spawnCount;
  public static int spawnIndex;
  public static int actorLimit;
  public static int actorCount2;
  public static Actor[] actorList;
  public static int enemyCount;
  public static int enemyIndex;
  public static int enemyLimit;
  public static Actor[] enemies;
  public static boolean bossActive;
  public static boolean bonusEnabled2;
  public static Image edgeImage;
  public static Graphics bufferGraphics;
  public static boolean isTitleShown;
  public static int decodedSize;
  /**
   * Map column of the buffer's left edge; soundLoop holds the map row of its top edge. Both are in
   * tiles.
   */
  public static int soundTimer;
  public static int soundLoop;
  /**
   * Buffer column, in tiles, where map column soundTimer is stored, kept in 0..fxCounter-1.
   * bonusScore2 plays the same role for rows.
   */
  public static int musicLoop;
  public static int bonusScore2;
  /**
   * Tile image index per map cell, read as row * mapCols + col and used unsigned; sfxData holds a
   * drawRegion transform per cell, and null means tiles are drawn untransformed.
   */
  public static byte[] musicData;
  public static byte[] sfxData;
  public static short mapCols;
  public static short mapHeightTiles;
  public static boolean introDone;
  public static Image backImage;
  public static Graphics frontGraphics;
  public static Image[] tileImages;
  public static int bgHeight;
  public static int cameraTileX;
  public static int cameraTileY;
  /**
   * Buffer width in tiles; fxSpeed is its height in tiles, and fxDelay and fxAlpha are the pixel
   * widths at which x and y wrap inside the buffer.
   */
  public static int fxCounter;
  public static int fxDelay;
  public static int fxSpeed;
  public static int fxAlpha;
  public static int fxScale;
  public static Actor activeEntity;
  public static int cursorFrame;
  public static int[][][] animationFrames;
  public static boolean isBufferReady;

  /**
   * When decodedSize > 1, each row's first mapCols bytes (read at stride decodedSize * mapCols)
   * are copied into decodedSize planes of tileCount bytes. Example: mapCols 10, 5 rows,
   * decodedSize 2 gives tileCount 50; row 3 is read from offset 60 and written to 30 and 80.
   * mapCols is then set to 20. sfxData is dropped, so tiles draw untransformed from then on.
   */
  private static void compactTileBuffer() {
    if (decodedSize > 1) {
      int tileCount = mapCols * mapHeightTiles;
      byte[] compacted = new byte[tileCount * decodedSize];
      short newMapCols = (short) (decodedSize * mapCols);

      for (int row = 0; row < mapHeightTiles; row++) {
        for (int copy = 0; copy < decodedSize; copy++) {
          int dest = copy * tileCount + row * mapCols;
          System.arraycopy(musicData, row * newMapCols, compacted, dest, mapCols);
        }
      }

      musicData = null;
      sfxData = null;
      musicData = compacted;
      mapCols = newMapCols;
      System.gc();
    }
  }

  /**
   * Shifting right by 10 divides by 1024, so 20480 becomes pixel 20. redrawTiles reads introDone
   * before it is set here, so the first call after clearing it redraws the whole buffer and later
   * calls scroll incrementally.
   */
  public static void refreshCamera() {
    cameraTileX = cameraX2 >> 10;
    cameraTileY = cameraY2 >> 10;
    redrawTiles();
    introDone = true;
  }

  /**
   * Negative indices draw nothing. & 255 reads the byte as 0..255. Anchor 20 is MIDP TOP | LEFT.
   */
  private static void drawTile(Graphics graphics, int tileIndex, int x, int y) {
    if (tileIndex < 0) return;
    int imageIndex = musicData[tileIndex] & 255;
    if (imageIndex < 0) return;
    if (sfxData != null) {
      graphics.drawRegion(tileImages[imageIndex], 0, 0, 16, 16, sfxData[tileIndex], x, y, 20);
    } else {
      graphics.drawImage(tileImages[imageIndex], x, y, 20);
    }
  }

  /**
   * Camera pixels are offset by the view origin so that buffer coordinates line up with screen
   * coordinates. On levels 2 and 5, edgeImage fills the margins left and right of the view, and
   * the clip is then restored to the view.
   */
  private static void drawView(Graphics graphics) {
    cameraTileX = viewX + (cameraX2 >> 10);
    cameraTileY = viewY + (cameraY2 >> 10);
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    drawWrappedView(graphics);
    if (viewX > 0 && (currentLevel3 == 2 || currentLevel3 == 5)) {
      graphics.setClip(0, viewY, viewX, viewHeight);
      graphics.drawImage(edgeImage, 0, viewY, 20);
      graphics.setClip(viewX + viewWidth, viewY, screenWidth - (viewX + viewWidth), viewHeight);
      graphics.drawImage(edgeImage, viewX + viewWidth, viewY, 20);
      graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }
  }

  // Moves the wrapping tile buffer to follow the camera, redrawing only the newly exposed strips
  // unless the jump is too large, in which case the whole buffer is redrawn.
  private static void redrawTiles() {
    // Only while isTitleShown is set, the left margin strip of the buffer is filled once with tile
    // 20 (tile 22 on level 5), and the flag is cleared.
    if (isTitleShown && currentLevel3 == 2) {
      for (int col = 0; col < viewX; col += 16) {
        for (int row = 0; row < viewHeight; row += 16) {
          bufferGraphics.drawImage(tileImages[20], col, row, 20);
        }
      }
      isTitleShown = false;
    }

    if (isTitleShown && currentLevel3 == 5) {
      for (int col = 0; col < viewX; col += 16) {
        for (int row = 0; row < viewHeight; row += 16) {
          bufferGraphics.drawImage(tileImages[22], col, row, 20);
        }
      }
      isTitleShown = false;
    }

    // A cleared introDone forces a full redraw and skips the incremental paths.
    boolean redraw = !introDone;
    int offsetX;
    int steps;
    if (!redraw) {
      // Pixel distance of the camera from the buffer's left edge. Example: soundTimer 10,
      // cameraTileX 150 gives -10, so steps = (10 + 15) / 16 = 1 and the buffer origin moves one
      // column left.
      offsetX = cameraTileX - soundTimer * 16;
      if (offsetX < 0) {
        steps = (-offsetX + 15) / 16;
        // A jump as wide as the buffer or wider leaves nothing reusable, so the whole buffer is
        // repainted.
        if (steps >= fxCounter) {
          redraw = true;
        } else {
          soundTimer -= steps;
          musicLoop -= steps;
          if (musicLoop < 0) musicLoop += fxCounter;
          int extra = 0;
          // Drops one row from the strip when the buffer would reach below the map's last row.
          if (soundLoop + fxSpeed > mapHeightTiles) extra = 1;
          drawTileRegion(soundTimer, soundLoop, steps, fxSpeed - extra);
        }
      } else if (offsetX > fxCounter * 16 - viewWidth) {
        steps = (offsetX - 1) / 16;
        if (steps >= fxCounter) {
          redraw = true;
        } else {
          soundTimer += steps;
          musicLoop += steps;
          if (musicLoop >= fxCounter) musicLoop -= fxCounter;
          int extra = 0;
          if (soundLoop + fxSpeed > mapHeightTiles) extra = 1;
          drawTileRegion(soundTimer + fxCounter - steps, soundLoop, steps, fxSpeed - extra);
        }
      }
    }

    int offsetY;
    // Vertical scrolling is handled only on level 5. Other levels keep the buffer's rows fixed
    // unless a full redraw happens.
    if (currentLevel3 == 5 && !redraw) {
      offsetY = cameraTileY - soundLoop * 16;
      if (offsetY < 0) {
        steps = (-offsetY + 15) / 16;
        if (steps >= fxSpeed) {
          redraw = true;
        } else {
          soundLoop -= steps;
          bonusScore2 -= steps;
          if (bonusScore2 < 0) bonusScore2 += fxSpeed;
          drawTileRegion(soundTimer, soundLoop, fxCounter, steps);
        }
      } else if (offsetY > fxSpeed * 16 - viewHeight) {
        // Subtracting -15 adds 15, which rounds the step count up.
        steps = (offsetY - -15) / 16;
        if (steps >= fxSpeed) {
          redraw = true;
        } else {
          soundLoop += steps;
          bonusScore2 += steps;
          if (bonusScore2 >= fxSpeed) bonusScore2 -= fxSpeed;
          int extra = 0;
          if (soundLoop + fxSpeed > mapHeightTiles) extra = 1;
          drawTileRegion(soundTimer, soundLoop + fxSpeed - steps, fxCounter, steps - extra);
        }
      }
    }

    // A full redraw puts the origin at the camera tile, clamped so the buffer stays inside the
    // map. The clamped excess becomes the wrap offset. Example: mapCols 100, fxCounter 16, camera
    // column 90 gives musicLoop 6 and soundTimer 84.
    if (redraw) {
      soundTimer = cameraTileX / 16;
      soundLoop = cameraTileY / 16;
      musicLoop = 0;
      bonusScore2 = 0;
      if (soundTimer > mapCols - fxCounter) {
        musicLoop = soundTimer - (mapCols - fxCounter);
        soundTimer = mapCols - fxCounter;
      }
      if (soundLoop > mapHeightTiles - fxSpeed) {
        bonusScore2 = soundLoop - (mapHeightTiles - fxSpeed);
        soundLoop = mapHeightTiles - fxSpeed;
      }
      drawTileRegion(soundTimer, soundLoop, fxCounter, fxSpeed);
    }
  }

  /**
   * The region is clamped to the tiles currently held in the buffer. An empty or non-positive
   * region draws nothing.
   */
  private static void drawTileRegion(int startX, int startY, int cols, int rows) {
    if (cols <= 0 || rows <= 0) return;
    int endX = startX + cols;
    int endY = startY + rows;
    if (startX < soundTimer) startX = soundTimer;
    if (endX > soundTimer + fxCounter) endX = soundTimer + fxCounter;
    if (startY < soundLoop) startY = soundLoop;
    if (endY > soundLoop + fxSpeed) endY = soundLoop + fxSpeed;
    if (startX >= endX || startY >= endY) return;
    frontGraphics.setClip(0, 0, fxDelay, fxAlpha);
    int rowBase = startY * mapCols;
    // Buffer column = (startX - soundTimer + musicLoop) mod fxCounter. Example: soundTimer 10,
    // musicLoop 3, startX 24, fxCounter 16 gives (24 + 3 - 10) % 16 = 1, so px is 16.
    int px = ((startX + (musicLoop - soundTimer)) % fxCounter) * 16;
    int py = ((startY + (bonusScore2 - soundLoop)) % fxSpeed) * 16;
    // colOff is startX's column within a map row. colEnd is measured from the same base, so that
    // reaching mapCols restarts at column 0 and pulls colEnd back by a full row.
    int colStart = startX - (startX % mapCols);
    int colEnd = endX - colStart;
    int colOff = startX - colStart;
    int xx;
    int yy;
    int col;
    // Single-column and single-row strips get their own loops, which avoid the nested loop. Every
    // loop wraps the pixel position back by the buffer size on each step.
    if (cols == 1) {
      yy = py;
      for (int row = startY; row < endY; ++row) {
        if (yy >= fxAlpha) yy -= fxAlpha;
        drawTile(frontGraphics, colOff + rowBase, px, yy);
        rowBase += mapCols;
        yy += 16;
      }
    } else if (rows == 1) {
      xx = px;
      for (col = colOff; col < colEnd; ++col) {
        if (col == mapCols) {
          col = 0;
          colEnd -= mapCols;
        }
        if (xx >= fxDelay) xx -= fxDelay;
        drawTile(frontGraphics, col + rowBase, xx, py);
        xx += 16;
      }
    } else {
      xx = px;
      for (col = colOff; col < colEnd; ++col) {
        if (col == mapCols) {
          col = 0;
          colEnd -= mapCols;
        }
        if (xx >= fxDelay) xx -= fxDelay;
        int cellBase = rowBase;
        yy = py;
        for (int row = startY; row < endY; ++row) {
          if (yy >= fxAlpha) yy -= fxAlpha;
          drawTile(frontGraphics, col + cellBase, xx, yy);
          cellBase += mapCols;
          yy += 16;
        }
        xx += 16;
      }
    }
  }

  // Copies the wrapping back buffer to the view, split into pieces where the buffer wraps.
  private static void drawWrappedView(Graphics graphics) {
    // Pixel positions in the buffer where the stored columns and rows wrap. offX and offY are
    // where the view's top-left corner falls inside the buffer.
    int loopW = musicLoop * 16;
    int loopH = bonusScore2 * 16;
    int offX = musicLoop - soundTimer;
    offX *= 16;
    offX += cameraTileX - viewX;
    int offY = bonusScore2 - soundLoop;
    offY *= 16;
    offY += cameraTileY - viewY;
    if (offX > fxDelay) offX -= fxDelay;
    if (offY > fxAlpha) offY -= fxAlpha;
    // When xWrap is false, the view crosses the buffer's right edge. Its first span pixels then
    // come from offX onward, and the rest from buffer column 0 drawn at viewX + span.
    boolean xWrap = !(offX >= loopW && offX > fxDelay - viewWidth);
    boolean yWrap = !(offY >= loopH && offY > fxAlpha - viewHeight);
    int x;
    int y;
    int w;
    int h;
    int bx;
    int by;
    if (xWrap) {
      x = viewX;
      y = viewY;
      w = viewWidth;
      h = viewHeight;
      bx = viewX - offX;
    } else {
      int span = fxDelay - offX;
      drawEdgeStrip(viewX, viewY, span, viewHeight, viewX - offX, viewY - offY, graphics);
      x = viewX + span;
      y = viewY;
      w = viewWidth - span;
      h = viewHeight;
      bx = viewX + span;
    }

    by = viewY - offY;
    drawEdgeStrip(x, y, w, h, bx, by, graphics);
    // Level 5 also splits vertically. When both axes cross, the view is drawn as up to four
    // rectangles, one per buffer quadrant.
    if (currentLevel3 == 5) {
      int ax;
      int ay;
      int aw;
      int ah;
      int bx2;
      int by2;
      if (xWrap) {
        if (yWrap) {
          ax = viewX;
          ay = viewY;
          aw = viewWidth;
          ah = viewHeight;
          bx2 = viewX - offX;
          by2 = viewY - offY;
        } else {
          int span = fxAlpha - offY;
          drawEdgeStrip(viewX, viewY, viewWidth, span, viewX - offX, viewY - offY, graphics);
          ax = viewX;
          ay = viewY + span;
          aw = viewWidth;
          ah = viewHeight - span;
          bx2 = viewX - offX;
          by2 = viewY + span;
        }
      } else if (yWrap) {
        int span = fxDelay - offX;
        drawEdgeStrip(viewX, viewY, span, viewHeight, viewX - offX, viewY - offY, graphics);
        ax = viewX + span;
        ay = viewY;
        aw = viewWidth - span;
        ah = viewHeight;
        bx2 = viewX + span;
        by2 = viewY - offY;
      } else {
        int span = fxDelay - offX;
        int span2 = fxAlpha - offY;
        drawEdgeStrip(viewX, viewY, span, span2, viewX - offX, viewY - offY, graphics);
        drawEdgeStrip(viewX + span, viewY, viewWidth - span, span2, viewX + span, viewY - offY, graphics);
        drawEdgeStrip(viewX, viewY + span2, span, viewHeight - span2, viewX - offX, viewY + span2, graphics);
        ax = viewX + span;
        ay = viewY + span2;
        aw = viewWidth - span;
        ah = viewHeight - span2;
        bx2 = viewX + span;
        by2 = viewY + span2;
      }

      drawEdgeStrip(ax, ay, aw, ah, bx2, by2, graphics);
    }

    // The clip is reset to the view size at the origin, not at viewX/viewY.
    graphics.setClip(0, 0, viewWidth, viewHeight);
  }

  /**
   * Clips to the target rectangle and places backImage's top-left corner at (srcX, srcY), so only
   * the wanted part of the buffer shows. Only the height is checked for being empty.
   */
  private static void drawEdgeStrip(int x, int y, int w, int h, int srcX, int srcY, Graphics graphics) {
    if (h <= 0) return;
    graphics.setClip(x, y, w, h);
    graphics.drawImage(backImage, srcX, srcY, 20);
  }

  /**
   * Starts the cutscene at state[8] = 1 with fxScale reset.
   */
  private static void setActiveEntity(Actor actor) {
    activeEntity = actor;
    activeEntity.state[8] = 1;
    activeEntity.state[2] = 1;
    fxScale = 0;
    bossActive = true;
  }

  /**
   * Steps the state machine in state[8] once per call. Phase 1 counts fxScale to 9, or goes
   * straight on if isBufferReady is false. It then switches to 3 and recurses, so that cursorFrame
   * moves from -1 to 0 in the same tick. Phase 3 runs the commands whose frame matches until
   * state[4] is reached. Phase 4 counts out and moves to 2, which releases enemy state[5] (unless
   * it is 255) and clears activeEntity. Example: screenHeight 208 sets fxScale to (104 - 48) / 5 =
   * 11, and phase 4 ends once it exceeds 104 / 5 = 20.
   */
  private static void updateEntityState() {
    int[] state;
    switch ((state = activeEntity.state)[8]) {
      case 1:
        ++fxScale;
        if (!isBufferReady || fxScale >= 9) {
          state[8] = 3;
          cursorFrame = -1;
          updateEntityState();
          return;
        }
        break;
      case 2:
        if (state[5] != 255) enemies[state[5]].state[2] = 1;
        activeEntity = null;
        bossActive = false;
        break;
      case 3:
        ++cursorFrame;
        if (cursorFrame >= state[4]) {
          state[8] = 4;
          fxScale = (screenHeight / 2 - 48) / 5;
          return;
        }

        int[][] commands = animationFrames[activeEntity.state[3]];

        for (int index = 0; index < commands.length; ++index) {
          if (commands[index][1] == cursorFrame) runCommand(commands[index], false);
        }

        return;
      case 4:
        ++fxScale;
        if (!isBufferReady || fxScale > screenHeight / 2 / 5) {
          state[8] = 2;
          return;
        }
        break;
      case 5:
        ++fxScale;
        if (fxScale > 1 + (screenHeight / 2 - 48) / 12) {
          state[8] = 4;
          fxScale = -1;
          return;
        }
      default:
    }

  }

  /**
   * Reads cmd as: [0] opcode, [1] frame, [2] actor index, [3] argument, [4] and [5] coordinates.
   * Opcodes above 1 need an index from 1 to actorCount2 - 1 and are otherwise ignored. Opcode 1
   * does nothing either way.
   */
  private static void runCommand(int[] cmd, boolean force) {
    Actor target = null;
    if (cmd[0] > 1) {
      int index;
      if ((index = cmd[2]) > 0 && index < actorCount2) target = actorList[index];
      if (target == null) return;
    }

    switch (cmd[0]) {
      case 1:
        if (!force) return;
        break;
      case 2:
        if (cmd[4] > 0) target.worldX = cmd[4];
        if (cmd[5] > 0) target.worldY = cmd[5];
        if (target == currentLevel4) {
          // 24576 is 24 × 1024, so limitX lies 24 pixels inside the view's right edge. If the
          // target moves past it, the camera is shifted by the overshoot plus that margin and the
          // tiles are refreshed.
          int limitX = cameraX2 + (viewWidth << 10) - 24576;
          if (target.worldX > limitX) {
            int cameraX = cameraX2;
            int cameraY = cameraY2;
            int shift;
            if ((shift = target.worldX - limitX + 24576) > 0) {
              int newX;
              scrollCamera(newX = cameraX + shift, cameraY);
              refreshCamera();
            }
          }
        }
        break;
      case 3:
        target.setAnim(cmd[3]);
        break;
      case 4:
        target.onFrame(cmd[3]);
        break;
      case 5:
        Actor toggled;
        int newFlags;
        if (cmd[3] == 0) {
          toggled = target;
          // -2 is ~1, so opcode 5 clears bit 0 of flags when the argument is 0 and sets it
          // otherwise.
          newFlags = toggled.flags & -2;
        } else {
          toggled = target;
          newFlags = toggled.flags | 1;
        }

        toggled.flags = newFlags;
        break;
      case 6:
        // Places the target just past the view's right edge, offset by cmd[4], at bgHeight. The
        // cast requires the target to be a Player.
        target.worldX = cameraX2 + (viewWidth << 10) + cmd[4];
        target.worldY = bgHeight;
        target.state[0] = target.worldY;
        target.flags &= -2;
        ((Player) target).radius = 5461;
        target.phase = 1;
    }

  }

  /**
   * Resets the camera and view, then starts the hero on animation 85 with a 70-tick timer in state
   * 10.
   */
  private static void initLevel() {
    viewY = 0;
    viewX = 0;
    cameraY2 = 0;
    cameraX2 = 0;
    hero = new Actor(0, sprites[0], 85, 0, 0, 0, 0);
    timerTicks = 70L;
    gameState = 10;
    setPhase(2);
    queueInput(32791, -1);
  }

  /**
   * The hero plays animation 85 until the timer runs out, then 86 for at least 30 ticks. When 86
   * comes to rest, bits 256 and 512 are set. Once bit 512 is set and the timer is 0, the hero is
   * dropped and level 1 starts. Nothing touches hero after it is cleared in that branch.
   */
  private static void updateGameplay() {
    hero.advanceFrame();
    if (timerTicks > 0L) {
      --timerTicks;
    }

    if ((hero.flags & 512) != 0 && timerTicks <= 0L) {
      hero = null;
      requestStop(32791);
      startLevel(1);
      showLevelTitle();
    } else if (hero.isAtRest()) {
      if (hero.animIndex == 85) {
        if (timerTicks <= 0L) {
          hero.setAnim(86);
          timerTicks = 30L;
        }
      } else if (hero.animIndex == 86) {
        hero.flags |= 768;
      }
    }

  }

  private static void drawIntroScreen(Graphics graphics) {
    int frameW = sprites[57].getFrameWidth(0, 0);
    int frameH = sprites[57].getFrameHeight(0, 0);
    int rowIndex = 0;
    int startX = 0;
    // Every 3 ticks the pattern toggles between a zero offset and a half-frame left shift. Odd
    // rows are then shifted by half a frame the other way, which produces a staggered, flickering
    // tiling.
    if (animTick % 6L < 3L) {
      startX = 0 - (frameW >> 1);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    // Tile the background pattern, shifting every other row by half a frame
    for (int rowY = 0; rowY < screenHeight; rowY += frameH) {
      int x = startX;
      if (rowIndex % 2 == 1) {
        x = x < 0 ? x + (frameW >> 1) : x - (frameW >> 1);
      }

      while (x < screenWidth) {
        sprites[57].drawGroup(graphics, 0, 0, x, rowY, 0);
        x += frameW;
      }

      ++rowIndex;
    }

    int frame = 84;
    // Positions use the 1/1024 unit, hence << 10. The hero is drawn, and frame 83 replaces 84,
    // only until flag 512 is set.
    hero.setPos(screenWidth >> 1 << 10, screenHeight >> 1 << 10);
    if ((hero.flags & 512) == 0) {
      hero.render(graphics);
      frame = 83;
    }

    sprites[0].drawGroup(graphics, frame, 0, screenWidth >> 1, screenHeight >> 1, 0);
  }

  /**
   * Same reset as initLevel, but with animation 87, state 11, and no setPhase or queued input.
   */
  private static void initMenu() {
    viewY = 0;
    viewX = 0;
    cameraY2 = 0;
    cameraX2 = 0;
    bonusEnabled2 = false;
    hero = new Actor(0, sprites[0], 87, 0, 0, 0, 0);
    timerTicks = 70L;
    gameState = 11;
  }

  private static void updateMenu() {
    hero.advanceFrame();
    // Frame 1 at tick 0 occurs once per pass through the animation, so the input is queued a
    // single time there.
    if (hero.frameIndex == 1 && hero.frameTick == 0) queueInput(8222, 1);
    if (timerTicks > 0L) {
      --timerTicks;
    }

    // The stage is entered only when the hero's animation has come to rest and the 70-tick timer
    // has reached 0.
    if (hero.isAtRest() && timerTicks == 0L) enterStage(0);

  }

  private static void drawResultScreen(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    sprites[58].drawGroup(graphics, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
    // Centres the hero in 1/1024 units over the centred sprite 58 on a black screen.
    hero.setPos(screenWidth >> 1 << 10, screenHeight >> 1 << 10);
    hero.render(graphics);
  }

  /**
   * Public entry point that forwards the event unchanged to runRequest.
   */
  public static void triggerEvent(int event) {
    runRequest(event);
  }

}
