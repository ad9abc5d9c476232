/*
 * A game object with a position in fixed point with 10 fractional bits, so shifting right by 10
 * gives pixels. It has an animation driven by FrameData tables and a cached hit box. update culls
 * it against GameCanvas' camera and advances the animation; draw converts it to screen pixels.
 * getBounds rebuilds the box lazily after setPosition marks it dirty. The clamp and collision
 * methods do not move the sprite; they write corrected x and y into the shared state array for the
 * caller to apply.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
{
  static final int TYPE_DOOR = 26;
  
  static final int TYPE_ITEM = 99;
  
  /**
   * update sets this when the sprite leaves the camera's horizontal range. While it is set, draw
   * skips the sprite and update does not advance frames.
   */
  static final int FLAG_BOUNDS_OFF = 512;
  
  /**
   * draw returns without drawing for any sprite that carries this flag.
   */
  static final int FLAG_NO_SORT = 4096;
  
  /**
   * Narrowed to a byte in init; the types tested in this class lie between 0 and 119.
   */
  byte type;
  
  byte layer;
  
  /**
   * Fixed point: 24576 is 24 pixels and 1024 is one pixel.
   */
  int posX;
  
  int posY;
  
  FrameData frames;
  
  /**
   * Index into FrameData's animStart and animFrameCount, or -1 before the first setAnimation.
   */
  int animId;
  
  int frameIndex;
  
  /**
   * Ticks spent on the current frame; advanceFrame compares it with that frame's duration.
   */
  int frameTicks;
  
  /**
   * Counts ticks since the animation started or last wrapped; isFinished treats 0 as finished.
   */
  int elapsedTicks;
  
  /**
   * Bit 0 mirrors the sprite when XORed with the frame's own flags. 0x100 freezes update. 0x800
   * kills the sprite once it falls behind the camera's left edge.
   */
  int flags;
  
  boolean animDone;
  
  /**
   * update and draw do nothing once this is set.
   */
  boolean dead;
  
  int linkId;
  
  int mode;
  
  int partIndex;
  
  /**
   * Per-type scratch values. For the clamp logic, state[0] is a limit y and state[1] and state[2]
   * are the corrected x and y. clipTo fills state[3] to state[5]. Box types 110 to 119 use
   * state[0] and state[1] as width and height in pixels, and state[4] as a linked actor id.
   */
  int[] state;
  
  /**
   * The largest horizontal reach of any frame of the current animation from posX, in fixed point;
   * update uses it as the culling margin.
   */
  int extent;
  
  /**
   * The cached box as left, top, right, bottom in fixed point.
   */
  int[] bounds;
  
  /**
   * getBounds recomputes only while this is set; setPosition sets it and so do callers that need a
   * fresh box.
   */
  boolean boundsDirty;
  
  boolean onScreen;
  
  /**
   * Leaves state null, yet init calls getBounds, which reads state for types 110 to 119.
   */
  Sprite(int typ, FrameData fd, int anim, int px, int py, int layer, int flags)
  {
    this.bounds = new int[4];
    this.boundsDirty = false;
    this.onScreen = false;
    init(typ, fd, anim, px, py, layer, flags);
  }
  
  Sprite(int typ, FrameData fd, int anim, int px, int py, int layer, int flags, int[] arr)
  {
    this.bounds = new int[4];
    this.boundsDirty = false;
    this.onScreen = false;
    // state is assigned before init because getBounds, called from init, reads state[0] and
    // state[1] for types 110 to 119.
    this.state = arr;
    init(typ, fd, anim, px, py, layer, flags);
  }
  
  /**
   * setAnimation must run before getBounds, because getBounds indexes the frame tables by animId
   * and the frame index that setAnimation resets.
   */
  private void init(int typ, FrameData fd, int anim, int px, int py, int layer, int flags)
  {
    this.type = ((byte)typ);
    this.layer = ((byte)layer);
    this.linkId = -1;
    this.flags = flags;
    this.mode = 0;
    this.partIndex = 0;
    this.frames = fd;
    // Using -1 forces the setAnimation below to apply even when anim equals the field's default of
    // 0.
    this.animId = -1;
    setAnimation(anim);
    setPosition(px, py);
    // setPosition just marked the box dirty, so this call fills bounds for the starting frame.
    getBounds();
    this.onScreen = true;
  }
  
  void update()
  {
    if ((this.dead) || ((this.flags & 0x100) != 0)) {
      return;
    }
    // A kept-active sprite still goes through the on-screen tests below, but it skips the early
    // return when off screen.
    boolean keepActive = false;
    // these types keep animating while off screen
    keepActive = (this.type == 21) || (this.type == 3) || (this.type == 6) || (usesBossAi()) || (this.type == 1) || (this.type == 43);
    // The whole sprite lies left of the camera. For example, with extent 20480 (20 px), posX 79000
    // and cameraX 100000, 79000 + 20480 = 99480 < 100000, so it is culled.
    if (this.posX + this.extent < GameCanvas.cameraX)
    {
      // Flag 0x800 only kills a sprite leaving on the left, never one on the right.
      if ((this.flags & 0x800) != 0) {
        this.dead = true;
      }
      this.onScreen = false;
      if (!keepActive)
      {
        this.flags |= FLAG_BOUNDS_OFF;
        return;
      }
    }
    else if (this.posX - this.extent > GameCanvas.cameraX + (GameCanvas.CAMERA_WIDTH << 10))
    {
      // The right-hand test shifts CAMERA_WIDTH from pixels into fixed point before comparing.
      this.onScreen = false;
      if (!keepActive)
      {
        this.flags |= FLAG_BOUNDS_OFF;
        return;
      }
    }
    else
    {
      this.onScreen = true;
      this.flags &= ~FLAG_BOUNDS_OFF;
    }
    // An off-screen kept-active sprite reaches here without FLAG_BOUNDS_OFF being set, so it keeps
    // animating.
    if ((this.flags & FLAG_BOUNDS_OFF) == 0) {
      advanceFrame();
    }
  }

  /**
   * frames.extraFlags is reset to 0 on every path, so a value set for one draw does not carry into
   * the next draw through the same FrameData.
   */
  void draw(Graphics g) {
    boolean clipped = false;
    // The camera-relative fixed-point offset is shifted to pixels and added to the view origin.
    // For example, posX 150000 and cameraX 100000 give 50000 >> 10 = 48 px right of xOffset.
    int screenX = GameCanvas.xOffset + (posX - GameCanvas.cameraX >> 10);
    int screenY = GameCanvas.yOffset + (posY - GameCanvas.cameraY >> 10);

    if ((dead) || ((flags & FLAG_BOUNDS_OFF) != 0) || ((flags & FLAG_NO_SORT) != 0)) {
      frames.extraFlags = 0;
      return;
    }

    // A door draws the player only when state[0] is 1, and clears it afterwards. A positive
    // hurtTimer skips odd ticks so the player blinks.
    if (type == TYPE_DOOR) {
      // draw the player clipped to the door area
      if ((state[0] == 1) && (GameCanvas.player.hurtTimer <= 0 || GameCanvas.player.hurtTimer % 2 == 0)) {
        // The door's left edge in pixels relative to the camera. When it is negative, the clip
        // starts at the view edge and the width shrinks by the hidden amount.
        int x0 = (bounds[0] - GameCanvas.cameraX) >> 10;
        int clipX = 0;
        if (x0 < 0) {
          clipX = x0;
          x0 = GameCanvas.xOffset;
        } else {
          x0 = GameCanvas.xOffset + x0;
        }

        g.setClip(x0, GameCanvas.yOffset + ((bounds[1] - GameCanvas.cameraY) >> 10), ((bounds[2] - bounds[0]) >> 10) + clipX, (bounds[3] - bounds[1]) >> 10);
        // The player is drawn 16 pixels left of and above its position, clipped to the door box.
        int playerX = GameCanvas.xOffset + ((GameCanvas.player.posX - GameCanvas.cameraX - 16384) >> 10);
        int playerY = GameCanvas.yOffset + ((GameCanvas.player.posY - GameCanvas.cameraY - 16384) >> 10);
        (GameCanvas.mobSprites[0]).drawSprite(g, GameCanvas.player.animId, GameCanvas.player.frameIndex, playerX, playerY, GameCanvas.player.flags);
        state[0] = 0;
        // The clip is restored to the full view so that later sprites are not cut to the door.
        g.setClip(GameCanvas.xOffset, GameCanvas.yOffset, GameCanvas.CAMERA_WIDTH, GameCanvas.CAMERA_HEIGHT);
      }
    } else if (type == 22) {
      // Type 22 hands state[0] to the frame drawer as extra flags for this one draw.
      frames.extraFlags = state[0];
    } else if ((type == TYPE_ITEM) && (state[6] > 0) && (posY > state[0])) {
      Sprite target = GameCanvas.getActorAt(state[6]);
      if (target != null) {
        // This makes getBounds recompute instead of returning a cached box.
        target.boundsDirty = true;
        int bnd[] = target.getBounds();

        clipped = true;
        g.setClip(GameCanvas.xOffset + ((bnd[0] - GameCanvas.cameraX) >> 10), GameCanvas.yOffset, (bnd[2] - bnd[0]) >> 10, (bnd[3] - GameCanvas.cameraY) >> 10);
      }
    }

    frames.drawSprite(g, animId, frameIndex, screenX, screenY, flags);

    if (clipped) {
      g.setClip(GameCanvas.xOffset, GameCanvas.yOffset, GameCanvas.CAMERA_WIDTH, GameCanvas.CAMERA_HEIGHT);
    }

    frames.extraFlags = 0;
  }
  
  final void setAnimation(int anim)
  {
    // Asking again for the current animation keeps its frame and tick counters; only a change
    // resets them.
    if (anim == this.animId) {
      return;
    }
    this.animId = ((byte)anim);
    // The extent is recomputed before the reset so that the culling in update matches the new
    // animation.
    this.extent = computeExtent(this.animId);
    resetAnimation();
  }
  
  /**
   * Scans every frame of the animation and keeps the farthest distance a part reaches from the
   * origin on either side, in fixed point. For example, a part 30 px wide with origin x 10 reaches
   * 10240 to the left and 30720 - 10240 = 20480 to the right, giving 20480.
   */
  final int computeExtent(int anim)
  {
    int maxReach = 0;
    for (int i = 0; i < this.frames.animFrameCount[anim]; i++)
    {
      int part = this.frames.partIndices[(this.frames.animStart[anim] + i)];
      int originOffset;
      if ((originOffset = -(this.frames.getPartOriginX(part) << 10)) < 0) {
        maxReach = Math.max(maxReach, -originOffset);
      }
      maxReach = Math.max(maxReach, (this.frames.partWidth[part] << 10) + originOffset);
    }
    return maxReach;
  }
  
  final void resetAnimation()
  {
    this.elapsedTicks = 0;
    this.frameIndex = 0;
    this.frameTicks = 0;
    this.animDone = false;
  }
  
  /**
   * A negative frameIndex acts as a start delay and counts up to 0. A frame duration of 0 holds
   * that frame and marks the animation done. Otherwise, frameTicks counts up to the duration, and
   * stepping past the last frame wraps to frame 0 with animDone set. For example, durations 3 and
   * 2 reach frame 1 on the third call and wrap on the fifth.
   */
  final void advanceFrame()
  {
    if ((this.frames == null) || (this.animId == -1)) {
      return;
    }
    if (this.frameIndex < 0)
    {
      this.frameIndex += 1;
      return;
    }
    int frameDelay;
    // Durations are stored as bytes and masked to the range 0 to 255.
    if ((frameDelay = this.frames.frameDurations[(this.frames.animStart[this.animId] + this.frameIndex)] & 0xFF) == 0)
    {
      this.elapsedTicks = 0;
      this.animDone = true;
      return;
    }
    this.elapsedTicks += 1;
    if (++this.frameTicks >= frameDelay)
    {
      this.frameTicks = 0;
      this.frameIndex += 1;
      if (this.frameIndex >= this.frames.animFrameCount[this.animId])
      {
        this.animDone = true;
        this.elapsedTicks = 0;
        this.frameIndex = 0;
        this.frameTicks = 0;
      }
    }
  }
  
  final boolean isFinished()
  {
    // Also true during a start delay, right after a reset or wrap, and while a zero-duration frame
    // holds, since elapsedTicks is 0 in all of these.
    return (this.elapsedTicks == 0) || (this.animDone);
  }
  
  final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
    this.boundsDirty = true;
  }
  
  /**
   * Returns the smallest gap between a left or right edge of a and a left or right edge of b; top
   * and bottom are ignored. For example, a from 0 to 10 and b from 14 to 30 give min(14, 30, 4,
   * 20) = 4.
   */
  static int minDistance(int[] a, int[] b)
  {
    int minGap = Math.abs(a[0] - b[0]);
    if (minGap > Math.abs(a[0] - b[2])) {
      minGap = Math.abs(a[0] - b[2]);
    }
    if (minGap > Math.abs(a[2] - b[0])) {
      minGap = Math.abs(a[2] - b[0]);
    }
    if (minGap > Math.abs(a[2] - b[2])) {
      minGap = Math.abs(a[2] - b[2]);
    }
    return minGap;
  }
  
  /**
   * Each test is strict, so boxes that only touch along an edge count as overlapping.
   */
  static boolean boxesOverlap(int[] a, int[] b)
  {
    if (a[3] < b[1]) {
      return false;
    }
    if (a[1] > b[3]) {
      return false;
    }
    if (a[2] < b[0]) {
      return false;
    }
    if (a[0] > b[2]) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the same array object each time, so a caller that holds it sees it change on the next
   * recompute.
   */
  final int[] getBounds()
  {
    if (!this.boundsDirty) {
      return this.bounds;
    }
    if ((this.type < 110) || (this.type > 119))
    {
      // The size comes from partIndex, not from the current frame's part.
      int part = this.partIndex;
      int mirrorFlags;
      // If bit 0 is set in exactly one of the sprite flags and the frame flags, the part is
      // mirrored, and its left edge is measured from the part's right side.
      if (((mirrorFlags = this.flags ^ this.frames.frameFlags[(this.frames.animStart[this.animId] + this.frameIndex)]) & 0x1) == 0) {
        // For example, origin x 12, frame offset 2 and posX 51200 give 51200 - (10 << 10) = 40960.
        this.bounds[0] = (this.posX - (this.frames.getPartOriginX(part) - this.frames.frameOffsetX[(this.frames.animStart[this.animId] + this.frameIndex)] << 10));
      } else {
        this.bounds[0] = (this.posX - (this.frames.partWidth[part] - this.frames.getPartOriginX(part) - this.frames.frameOffsetX[(this.frames.animStart[this.animId] + this.frameIndex)] << 10));
      }
      this.bounds[1] = (this.posY - (this.frames.getPartOriginY(part) - this.frames.frameOffsetY[(this.frames.animStart[this.animId] + this.frameIndex)] << 10));
      this.bounds[2] = (this.bounds[0] + (this.frames.partWidth[part] << 10));
      this.bounds[3] = (this.bounds[1] + (this.frames.partHeight[part] << 10));
    }
    else
    {
      // types 110-119 are boxes sized by state[0] and state[1]
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.state[0] << 10));
      this.bounds[3] = (this.posY + (this.state[1] << 10));
    }
    // Cleared only after all four edges are written.
    this.boundsDirty = false;
    return this.bounds;
  }
  
  /**
   * This does not move the sprite. It writes the allowed x and y into state[1] and state[2] and
   * returns true if either differs. X stays 24 pixels inside the level.
   */
  final boolean clampPosition()
  {
    boolean changed = false;
    // state[1] and state[2] start as the current position, so a caller that applies them unchanged
    // leaves the sprite where it was.
    this.state[1] = this.posX;
    this.state[2] = this.posY;
    if (this.posX < 24576)
    {
      this.state[1] = 24576;
      changed = true;
    }
    else if (this.posX > GameCanvas.CAMERA_MAX_X - 24576)
    {
      this.state[1] = (GameCanvas.CAMERA_MAX_X - 24576);
      changed = true;
    }
    int contact;
    if ((contact = checkCollisions()) != 0) {
      changed = true;
    }
    // checkCollisions returns only 0 or 2, so the floor in state[0] applies only when no special
    // box was hit.
    if ((contact <= 1) && (this.posY > this.state[0]))
    {
      this.state[2] = this.state[0];
      changed = true;
    }
    // Only type 0 and the boss types are also kept inside the current view.
    if ((this.type == 0) || (usesBossAi())) {
      changed = (clampToView()) || (changed);
    }
    return changed;
  }
  
  /**
   * Does nothing when state[1] was already corrected, so a level-edge or box clamp takes priority.
   * Otherwise it keeps x 24 px inside the camera range. For example, cameraX 102400 and posX
   * 110000 give minX 126976, so state[1] becomes 126976.
   */
  final boolean clampToView()
  {
    boolean changed = false;
    if (this.state[1] != this.posX) {
      return changed;
    }
    int minX = GameCanvas.cameraX + 24576;
    int maxX = GameCanvas.cameraX + (GameCanvas.CAMERA_WIDTH << 10) - 24576;
    if (this.posX < minX)
    {
      this.state[1] = minX;
      changed = true;
    }
    else if (this.posX > maxX)
    {
      this.state[1] = maxX;
      changed = true;
    }
    return changed;
  }
  
  /**
   * Walks GameCanvas' active special boxes. An overlapping type 111 box sets state[2] to the box
   * top. A type 115 box sets state[2] to the box bottom and may link an item or a type 0 sprite to
   * an actor. A type 119 box sets state[1] to the box's left edge.
   */
  final int checkCollisions()
  {
    int contact = 0;
    for (int k = 0; k < GameCanvas.numActiveSpecials; k++)
    {
      Sprite other;
      // Type 119 boxes apply only to type 33 with hits above 0, to type 5 on part 0, and to type 1
      // outside animations 6 and 10.
      if (((other = GameCanvas.activeSpecials[k]) != null) && ((other.type == 111) || (other.type == 115) || ((other.type == 119) && ((this.type == 33) && (((Mob)this).hits > 0) || ((this.type == 5) && (this.partIndex == 0)) || ((this.type == 1) && (this.animId != 6) && (this.animId != 10))))))
      {
        int[] otherBounds = other.getBounds();
        if (boxesOverlap(otherBounds, getBounds())) {
          if (other.type == 119)
          {
            // The x correction from a 119 box is not guarded by contact, so the last overlapping
            // one wins.
            this.state[1] = otherBounds[0];
          }
          else if (other.type == 111)
          {
            if (contact <= 1)
            {
              this.state[2] = otherBounds[1];
              if (this.type == 0) {
                // For type 0, state[6] records the kind of box: 3 after a type 111 box, 2 after a
                // type 115 box.
                this.state[6] = 3;
              }
            }
          }
          else if (contact <= 1)
          {
            this.state[2] = otherBounds[3];
            if ((this.type == TYPE_ITEM) || ((this.type == 0) && (this.mode != 4)))
            {
              Sprite target;
              // A state[4] of 255 means the box has no linked actor.
              if ((other.state[4] != 255) && ((target = GameCanvas.getActorAt(other.state[4])) != null))
              {
                target.boundsDirty = true;
                if (this.type == 0) {
                  // clipTo stores the target's screen rectangle in state[3] to state[5] for type
                  // 0.
                  clipTo(target);
                } else {
                  // The item stores the actor's linkId in state[6]; draw later looks it up with
                  // getActorAt to clip the item.
                  this.state[6] = target.linkId;
                }
              }
              if (this.type == 0) {
                this.state[6] = 2;
              }
            }
          }
          // Once contact is 2, later 111 and 115 boxes no longer change y, so the first overlapping
          // box wins.
          contact = 2;
        }
      }
    }
    return contact;
  }
  
  /**
   * After this, state and bounds are null, so getBounds and the clamp methods must not be called.
   */
  void release(boolean unregister)
  {
    this.state = null;
    this.bounds = null;
    if (unregister) {
      // Unregistering is optional so that a caller already removing the sprite can skip it.
      GameCanvas.removeEntity(this);
    }
  }
  
  /**
   * Does nothing at this level.
   */
  void setMode(int newMode) {}
  
  /**
   * This changes layer, not linkId. The sprite is removed before the change and registered again
   * after it.
   */
  final void setGroupId(int newLayer)
  {
    GameCanvas.removeEntity(this);
    this.layer = ((byte)newLayer);
    GameCanvas.registerObject(this);
  }
  
  boolean isBlocking()
  {
    // Always false at this level.
    return false;
  }
  
  final boolean usesBossAi()
  {
    return (this.type == 23) || (this.type == 92) || (this.type == 34);
  }
  
  /**
   * On the last frame, this also sets frameTicks to two below that frame's duration, so
   * advanceFrame wraps two calls later. For example, duration 5 sets frameTicks to 3; the next
   * calls bring it to 4, then to 5 and a wrap.
   */
  final boolean isLastFrame()
  {
    if (this.frameIndex == this.frames.animFrameCount[this.animId] - 1)
    {
      this.frameTicks = ((this.frames.frameDurations[(this.frames.animStart[this.animId] + this.frameIndex)] & 0xFF) - 2);
      return true;
    }
    return false;
  }
  
  /**
   * With no target, only state[5] is set, from the sprite's own corrected y in state[2].
   */
  final void clipTo(Sprite other)
  {
    if (other != null)
    {
      int[] otherBounds = other.getBounds();
      // state[3] and state[4] are the target's screen left edge and width in pixels. state[5] is
      // its bottom relative to the camera, without yOffset.
      this.state[3] = (GameCanvas.xOffset + (otherBounds[0] - GameCanvas.cameraX >> 10));
      this.state[4] = (otherBounds[2] - otherBounds[0] >> 10);
      this.state[5] = (otherBounds[3] - GameCanvas.cameraY >> 10);
    }
    else
    {
      this.state[5] = (this.state[2] - GameCanvas.cameraY >> 10);
    }
    // state[5] is capped at CAMERA_HEIGHT but has no lower limit.
    if (this.state[5] > GameCanvas.CAMERA_HEIGHT) {
      this.state[5] = GameCanvas.CAMERA_HEIGHT;
    }
  }
}
