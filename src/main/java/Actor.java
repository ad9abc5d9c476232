import javax.microedition.lcdui.Graphics;

// Base game object: shared sprite/animation and bounds/render logic.
public class Actor {
	public SpriteData sprites;
	public int animIndex;
	public int frameIndex;
	public int frameTick;
	public int elapsed;
	public int worldX;
	public int worldY;
	public byte type;
	public byte layer;
	public int flags;
	public boolean animDone;
	public boolean removed;
	public int linkId;
	public int phase;
	public int partIndex;
	public int[] bounds;
	public boolean boundsDirty;
	public boolean visible;
	public int[] state;
	public int extent;

	public Actor(int kind, SpriteData spriteData, int anim,
			int x, int y, int subtype, int initialFlags) {
		bounds = new int[4];
		init(kind, spriteData, anim, x, y, subtype,
				initialFlags);
	}

	public Actor(int kind, SpriteData spriteData, int anim,
			int x, int y, int subtype, int initialFlags,
			int[] initialState) {
		bounds = new int[4];
		state = initialState;
		init(kind, spriteData, anim, x, y, subtype,
				initialFlags);
	}

	private void init(int kind, SpriteData spriteData, int anim,
			int x, int y, int subtype, int initialFlags) {
		type = (byte) kind;
		layer = (byte) subtype;
		linkId = -1;
		flags = initialFlags;
		phase = 0;
		partIndex = 0;
		sprites = spriteData;
		animIndex = -1;
		setAnim(anim);
		setPos(x, y);
		getBounds();
		visible = true;
	}

	/**
	 * Coordinates are fixed point with 10 fractional bits: 1024 world units equal one pixel, so
	 * 24576 is 24 pixels.
	 */
	public void update() {
		if ((this.removed) || ((this.flags & 0x100) != 0)) {
			return;
		}
		// These types keep animating while off screen.
		boolean persistent = (this.type == 21) || (this.type == 3)
				|| (this.type == 6) || (usesBossAi()) || (this.type == 1)
				|| (this.type == 43);
		// Fully left of the camera; actors carrying flag 0x800 are removed once they scroll off
		// that side.
		if (this.worldX + this.extent < Flags.cameraPosX) {
			if ((this.flags & 0x800) != 0) {
				this.removed = true;
			}
			this.visible = false;
			if (!persistent) {
				// Flag 0x200 marks the actor as off screen; render skips it and the animation
				// stops advancing.
				this.flags |= 0x200;
				return;
			}
		} else if (this.worldX - this.extent > Flags.cameraPosX
				+ (Flags.viewWidth << 10)) {
			this.visible = false;
			if (!persistent) {
				this.flags |= 0x200;
				return;
			}
		} else {
			this.visible = true;
			// Clears bit 0x200 (-513 is ~0x200) once the actor is back in view.
			this.flags &= -513;
		}
		if ((this.flags & 0x200) == 0) {
			advanceFrame();
		}
	}

	public void render(Graphics g) {
		boolean clipped = false;
		if ((this.removed) || ((this.flags & 0x200) != 0)
				|| ((this.flags & 0x1000) != 0)) {
			this.sprites.sheetFrame = 0;
			return;
		}
		int screenX = Flags.viewX + (this.worldX - Flags.cameraPosX >> 10);
		int screenY = Flags.viewY + (this.worldY - Flags.cameraPosY >> 10);
		// This branch draws the player again clipped to this actor's bounds, skipped on odd blink
		// ticks so blinking still shows.
		if ((this.type == 26) && (this.state[0] == 1)
				&& ((Flags.playerActor.blinkTimer <= 0)
						|| (Flags.playerActor.blinkTimer % 2 == 0))) {
			int clipX = (this.bounds[0] - Flags.cameraPosX >> 10 < 0) ? Flags.viewX : Flags.viewX
					+ (this.bounds[0] - Flags.cameraPosX >> 10);
			int widthAdjust = 0;
			if ((this.bounds[0] - Flags.cameraPosX >> 10) < 0) {
				widthAdjust = this.bounds[0] - Flags.cameraPosX >> 10;
			}
			g
					.setClip(
							clipX,
							Flags.viewY
									+ (this.bounds[1] - Flags.cameraPosY >> 10),
							(this.bounds[2] - this.bounds[0] >> 10) + widthAdjust,
							(this.bounds[3] - this.bounds[1] >> 10));
			// The player is drawn 16 pixels up and left of its world position.
			int playerX = Flags.viewX
					+ (Flags.playerActor.worldX - Flags.cameraPosX - 16384 >> 10);
			int playerY = Flags.viewY
					+ (Flags.playerActor.worldY - Flags.cameraPosY - 16384 >> 10);
			Flags.sprites[0].drawGroup(g,
					Flags.playerActor.animIndex, Flags.playerActor.frameIndex, playerX, playerY,
					Flags.playerActor.flags);
			// Reset each frame, so the overlay draws only when something sets state[0] to 1 again.
			this.state[0] = 0;
			g.setClip(Flags.viewX, Flags.viewY, Flags.viewWidth,
					Flags.viewHeight);
		} else if (this.type == 22) {
			this.sprites.sheetFrame = this.state[0];
		} else if ((this.type == 99) && (this.state[6] > 0)
				&& (this.worldY > this.state[0])) {
			Actor link = Flags.getActorByIndex(this.state[6]);
			if (link != null) {
				link.boundsDirty = true;
				int[] linkBounds = link.getBounds();
				clipped = true;
				// Clips the drawing to the linked actor's horizontal span and down to its bottom
				// edge.
				g.setClip(Flags.viewX + (linkBounds[0] - Flags.cameraPosX >> 10),
						Flags.viewY, linkBounds[2] - linkBounds[0] >> 10, linkBounds[3]
								- Flags.cameraPosY >> 10);
			}
		}
		if ((this.type == 87) || (this.type == 89)) {
			g.setClip(Flags.viewX, Flags.viewY, Flags.viewWidth,
					Flags.viewHeight - 1);
		}
		this.sprites.drawGroup(g, this.animIndex, this.frameIndex,
				screenX, screenY, this.flags);
		if (clipped) {
			g.setClip(Flags.viewX, Flags.viewY, Flags.viewWidth,
					Flags.viewHeight);
		}
		// Leaves the shared sprite data with sheetFrame 0 for the next actor that draws with it.
		this.sprites.sheetFrame = 0;
	}

	public final void setAnim(int anim) {
		if (anim == this.animIndex) {
			return;
		}
		// The byte cast keeps the index in the same range as stored animation ids.
		this.animIndex = ((byte) anim);
		this.extent = frameExtent(this.animIndex);
		resetAnim();
	}

	/**
	 * Returns the widest horizontal reach of any cell in the animation, in world units, used for
	 * the off-screen tests in update.
	 */
	public final int frameExtent(int anim) {
		int widest = 0;
		int cell = 0;
		while (cell < this.sprites.groupSize[anim]) {
			int element = this.sprites.cellSprite[(this.sprites.groupStart[anim] + cell)];
			int left;
			if ((left = -(this.sprites.getElementDx(element) << 10)) < 0) {
				widest = Math.max(widest, -left);
			}
			widest = Math.max(widest, left + (this.sprites.glyphWidth[element] << 10));
			cell++;
		}
		return widest;
	}

	public final void resetAnim() {
		this.elapsed = 0;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.animDone = false;
	}

	public final void advanceFrame() {
		if ((this.sprites == null) || (this.animIndex == -1)) {
			return;
		}
		// A negative frameIndex is a delay: it counts up by one per tick before animation starts.
		if (this.frameIndex < 0) {
			this.frameIndex += 1;
			return;
		}
		int duration;
		// The cell's low byte is its duration in ticks; zero marks a held frame that ends the
		// animation at once.
		if ((duration = this.sprites.cellDuration[(this.sprites.groupStart[this.animIndex]
				+ this.frameIndex)] & 0xFF) == 0) {
			this.elapsed = 0;
			this.animDone = true;
			return;
		}
		this.elapsed += 1;
		this.frameTick += 1;
		if (this.frameTick >= duration) {
			this.frameTick = 0;
			this.frameIndex += 1;
			// Wraps to the first frame and flags completion, so looping animations report animDone
			// once per cycle.
			if (this.frameIndex >= this.sprites.groupSize[this.animIndex]) {
				this.animDone = true;
				this.elapsed = 0;
				this.frameIndex = 0;
				this.frameTick = 0;
			}
		}
	}

	public final boolean isAtRest() {
		return (this.elapsed == 0) || (this.animDone);
	}

	public final void setPos(int x, int y) {
		this.worldX = x;
		this.worldY = y;
		this.boundsDirty = true;
	}

	// Smallest horizontal distance between the left/right edges of two boxes.
	public static int minDistance(int[] first,
			int[] second) {
		int nearest = Math.abs(first[0] - second[0]);
		if (nearest > Math.abs(first[0] - second[2])) {
			nearest = Math.abs(first[0] - second[2]);
		}
		if (nearest > Math.abs(first[2] - second[0])) {
			nearest = Math.abs(first[2] - second[0]);
		}
		if (nearest > Math.abs(first[2] - second[2])) {
			nearest = Math.abs(first[2] - second[2]);
		}
		return nearest;
	}

	public static boolean overlaps(int[] first,
			int[] second) {
		if (first[3] < second[1]) {
			return false;
		}
		if (first[1] > second[3]) {
			return false;
		}
		if (first[2] < second[0]) {
			return false;
		}
		if (first[0] > second[2]) {
			return false;
		}
		return true;
	}

	public final int[] getBounds() {
		if (!this.boundsDirty) {
			return this.bounds;
		}
		int element;
		// Types 110 to 119 are zones whose width and height in pixels come from state[0] and
		// state[1].
		if ((this.type >= 110) && (this.type <= 119)) {
			this.bounds[0] = this.worldX;
			this.bounds[1] = this.worldY;
			this.bounds[2] = (this.worldX + (this.state[0] << 10));
			this.bounds[3] = (this.worldY + (this.state[1] << 10));
		} else {
			element = this.partIndex;
			// XOR of actor and cell flip bits; when bit 0 is set the sprite is mirrored and the
			// left edge is measured from the other side.
			if (((this.flags
					^ this.sprites.cellFlip[(this.sprites.groupStart[this.animIndex] + this.frameIndex)]) & 0x1) == 0) {
				this.bounds[0] = (this.worldX - (this.sprites.getElementDx(element) - this.sprites.cellX[(this.sprites.groupStart[this.animIndex] + this.frameIndex)] << 10));
				this.bounds[2] = (this.bounds[0] + (this.sprites.glyphWidth[element] << 10));
			} else {
				this.bounds[0] = (this.worldX - (this.sprites.glyphWidth[element] - this.sprites.getElementDx(element) - this.sprites.cellX[(this.sprites.groupStart[this.animIndex] + this.frameIndex)] << 10));
				this.bounds[2] = (this.bounds[0] + (this.sprites.glyphWidth[element] << 10));
			}
			this.bounds[1] = (this.worldY - (this.sprites.getElementDy(element) - this.sprites.cellY[(this.sprites.groupStart[this.animIndex] + this.frameIndex)] << 10));
			this.bounds[3] = (this.bounds[1] + (this.sprites.glyphHeight[element] << 10));
		}
		this.boundsDirty = false;
		return this.bounds;
	}

	/**
	 * Writes a corrected position into state[1] (x) and state[2] (y) without moving the actor;
	 * returns true if any correction applied. state[0] is the floor height.
	 */
	public final boolean clampPosition() {
		boolean changed = false;
		this.state[1] = this.worldX;
		this.state[2] = this.worldY;
		if (this.worldX < 24576) {
			this.state[1] = 24576;
			changed = true;
		} else if (this.worldX > Flags.rightBound - 24576) {
			this.state[1] = (Flags.rightBound - 24576);
			changed = true;
		}
		int contact;
		if ((contact = resolveContacts()) != 0) {
			changed = true;
		}
		// The floor in state[0] applies only when no zone contact was resolved.
		if ((contact <= 1) && (this.worldY > this.state[0])) {
			this.state[2] = this.state[0];
			changed = true;
		}
		boolean cameraClamped;
		if ((this.type != 0) && (!usesBossAi())) {
			cameraClamped = false;
		} else {
			cameraClamped = clampToCamera();
		}
		return cameraClamped || changed;
	}

	/**
	 * Applies only when the level clamp left x unchanged, then keeps the actor 24 pixels inside
	 * both view edges.
	 */
	public final boolean clampToCamera() {
		boolean changed = false;
		if (this.state[1] != this.worldX) {
			return changed;
		}
		int minX = Flags.cameraPosX + 24576;
		int maxX = Flags.cameraPosX + (Flags.viewWidth << 10) - 24576;
		if (this.worldX < minX) {
			this.state[1] = minX;
			changed = true;
		} else if (this.worldX > maxX) {
			this.state[1] = maxX;
			changed = true;
		}
		return changed;
	}

	/**
	 * Returns 0 with no contact and 2 once any zone of type 111, 115 or 119 overlaps; since the
	 * result is only ever 0 or 2, the i <= 1 tests pass only for the first contact.
	 */
	public final int resolveContacts() {
		int result = 0;
		Actor other = null;
		for (int k = 0; k < Flags.specialCount; k++) {
			// Type 119 only counts for type 33 with hits left, type 5 on part 0, or type 1 outside
			// animations 6 and 10.
			if (((other = Flags.triggerActors[k]) == null)
					|| ((other.type != 111)
							&& (other.type != 115)
							&& ((other.type != 119) || ((this.type != 33) || (((Mob) this).hits <= 0))
									&& ((this.type != 5) || (this.partIndex != 0))
									&& ((this.type != 1) || (this.animIndex == 6) || (this.animIndex == 10))))) {
				continue;
			}
			int[] box = other.getBounds();
			if (!overlaps(box, getBounds())) {
				continue;
			}
			if (other.type == 119) {
				this.state[1] = box[0];
			} else if ((other.type == 111) && (result <= 1)) {
				this.state[2] = box[1];
				if (this.type == 0) {
					this.state[6] = 3;
				}
			} else {
				if (result <= 1) {
					this.state[2] = box[3];
					if ((this.type == 99)
							|| ((this.type == 0) && (this.phase != 4))) {
						Actor linked = null;
						// The value 255 in state[4] means the zone has no linked actor.
						if ((other.state[4] != 255)
								&& ((linked = Flags.getActorByIndex(other.state[4])) != null)) {
							linked.boundsDirty = true;
							if (this.type == 0) {
								clipTo(linked);
							} else {
								this.state[6] = linked.linkId;
							}
						}
						if (this.type == 0) {
							this.state[6] = 2;
						}
					}
				}
			}
			result = 2;
		}
		return result;
	}

	public void release(boolean unregister) {
		this.state = null;
		this.bounds = null;
		if (unregister) {
			Flags.removeActor(this);
		}
	}

	public void setPhase(int newPhase) {
	}

	/**
	 * Removed and re-added so the actor registry reflects the new layer.
	 */
	public final void setLayer(int newLayer) {
		Flags.removeActor(this);
		this.layer = ((byte) newLayer);
		Flags.registerObject(this);
	}

	public boolean isMob() {
		return false;
	}

	public final boolean usesBossAi() {
		return (this.type == 23) || (this.type == 92) || (this.type == 34);
	}

	public final boolean isLastFrame() {
		// On the last frame the tick is set two short of the frame duration, so the frame advances
		// after two more ticks.
		if (this.frameIndex == this.sprites.groupSize[this.animIndex] - 1) {
			this.frameTick = ((this.sprites.cellDuration[(this.sprites.groupStart[this.animIndex]
					+ this.frameIndex)] & 0xFF) - 2);
			return true;
		}
		return false;
	}

	public final void clipTo(Actor platform) {
		if (platform != null) {
			int[] box = platform.getBounds();
			this.state[3] = (Flags.viewX + (box[0] - Flags.cameraPosX >> 10));
			this.state[4] = (box[2] - box[0] >> 10);
			this.state[5] = (box[3] - Flags.cameraPosY >> 10);
		} else {
			this.state[5] = (this.state[2] - Flags.cameraPosY >> 10);
		}
		// The stored bottom edge is capped at the view height.
		if (this.state[5] > Flags.viewHeight) {
			this.state[5] = Flags.viewHeight;
		}
	}
}
