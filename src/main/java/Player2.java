/*
 * Runs the player actor each tick. It reads keys into an input code, steps a phase state machine
 * and moves the actor in fixed point, where 1024 units make one pixel. Phases cover standing,
 * walking, jumping, falling, attacking, being hurt and dying, plus a two-step approach to
 * Flags.target. setPhase is the one place a phase changes: it sets velocities and the animation,
 * then syncWeapon copies the player's frame state onto any held weapon. After the phase step,
 * update syncs the weapon, places the surface effect in ground mode 2, marks overlapped doors and
 * checks the level 6 hazard. state[0] holds the ground line and state[3..5] the clip rectangle
 * that render uses.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
	/**
	 * Fixed-point speeds per tick; setSpeed makes the X sign follow facing bit 1.
	 */
	public int velocityX = 0;
	public int velocityY = 0;
	/**
	 * Counts down once per update; while it is positive, hurt ignores hits and the actor blinks.
	 */
	public byte blinkTimer = 0;
	/**
	 * While held, the weapon is out of the actor list and is moved and drawn by this player;
	 * dropWeapon adds it back.
	 */
	public Actor weapon, surfaceEffect;
	/**
	 * setPhase resets this to 0 and a jump starts it at 1; it grows only while the jump key stays
	 * held.
	 */
	public int chargeTicks;
	/**
	 * Phase held before the last setPhase; phase 13 uses it to return to phase 4.
	 */
	public int prevPhase;
	// attack animation used for each weapon type
	public static final byte[] attackAnims = { 7, 13, 13, 15, 14, 14, 14 };
	// throw speed (in pixels per tick) for weapon types 4 to 6
	public static final byte[] throwSpeeds = { 24, 32, 32 };
	/**
	 * 0 means unarmed; otherwise it indexes attackAnims and picks the weapon's animation group in
	 * syncWeapon.
	 */
	public int weaponType;
	/**
	 * Set once an animation 15 shot damages a mob, so each shot hits at most once.
	 */
	public boolean shotHit;

	/**
	 * The ground line starts at Flags.groundY; in ground mode 2 it is lowered by half the first
	 * frame's height, so a 32 pixel frame adds 16 << 10 = 16384.
	 */
	public Player2(int type, SpriteData sprite, int anim, int x, int y, int variant, int flags, int[] params) {
		super(type, sprite, anim, x, y, variant, flags, params);
		this.blinkTimer = 0;
		this.weaponType = 0;
		this.weapon = null;
		this.surfaceEffect = null;
		this.shotHit = false;
		this.setPhase(0);
		this.state[0] = Flags.groundY;
		if (Flags.groundMode == 2) {
			this.state[0] += sprites.getFrameHeight(0, 0) >> 1 << 10;
			this.surfaceEffect = new Actor(44, Flags.sprites[44], 0, this.worldX, this.worldY, this.layer, 0, null);
			// Bits 0x300 keep the new surface effect hidden until updateSurfaceEffect shows it.
			this.surfaceEffect.flags |= 0x300;
		}

		// The player never starts below its ground line.
		if (this.worldY > this.state[0]) {
			this.worldY = this.state[0];
		}

	}

	/**
	 * super.update runs first, so prevAnim lets phase 3 see whether the animation changed during
	 * this tick.
	 */
	public final void update() {
		int prevAnim = this.animIndex;
		super.update();
		int input = 0;
		// The end of the previous update swapped part 1 for 5 or 7; it is put back to 1 so the
		// phase logic sees the base part.
		if (this.partIndex == 5 || this.partIndex == 7) {
			this.partIndex = 1;
		}

		// Later checks overwrite input, so the attack code 13 beats 4, 4 beats 2, and 2 beats walk
		// (1); each code is also the phase passed to setPhase.
		if (!Flags.controlsLocked) {
			// In phases 2, 3, 5 and 13 facing is frozen, but the walk input is still reported.
			boolean canTurn = true;
			if (this.phase == 2)
				canTurn = false;
			if (this.phase == 3)
				canTurn = false;
			if (this.phase == 13)
				canTurn = false;
			if (this.phase == 5)
				canTurn = false;
			if (Flags.isKeyHeld(32784L, 32772L)) {
				input = 1;
				if (canTurn) {
					// Facing bit 1 set means movement toward negative X, as setSpeed shows.
					this.flags |= 1;
				}
			}
			if (Flags.isKeyHeld(65600L, 65792L)) {
				input = 1;
				if (canTurn) {
					this.flags &= -2;
				}
			}
			if (Flags.isKeyPressed(131076L, 131136L)) {
				input = 2;
			}
			if (Flags.isKeyPressed(262400L, 262160L)) {
				input = 4;
			}
			if (Flags.isKeyPressed(16416L, 16416L)) {
				input = 13;
			}
		}

		// The hide bit is cleared every tick, so it stays set only on blink ticks.
		this.flags &= ~0x200;
		// The test uses the value before the decrement: from 30 the bit is set at 30, 28, ..., 2,
		// which is 15 hidden ticks over 30.
		if (this.blinkTimer > 0 && this.blinkTimer-- % 2 == 0) {
			this.flags |= 0x200;
		}

		if (this.state[6] == 2) {
			this.updateClipBounds();
		}

		// state[6] is zeroed every tick, so a 2 seen above was set after the previous tick's
		// reset.
		this.state[6] = 0;
		switch(this.phase) {
		case 0:
			// tryLand switches to phase 3 itself when there is no floor, so input is applied only
			// when standing.
			if (this.tryLand() && input != 0) {
				this.setPhase(input);
			}
			break;
		case 1:
			// A non-null Flags.activeEntity keeps the player walking without a key.
			if (input == 1 || Flags.activeEntity != null) {
				// 5461 units is about 5.3 pixels per tick.
				this.velocityX = (this.flags & 1) != 0 ? -5461 : 5461;
				this.setPos(this.worldX + this.velocityX, this.worldY);
				if (this.clampPosition() && this.worldY >= this.state[2]) {
					if (this.state[1] != this.worldX || this.state[2] != this.worldY) {
						// If the allowed row differs, the step is undone; otherwise X snaps to the
						// allowed X.
						this.worldX = this.worldY != this.state[2] ? this.worldX - this.velocityX : this.state[1];
						// The animation is held back a tick when the view's right edge has reached
						// Flags.rightBound, or when the allowed X lies within 24 pixels (24576) of
						// the camera's left edge.
						if (Flags.cameraPosX + (Flags.viewWidth << 10) >= Flags.rightBound || this.state[1] <= Flags.cameraPosX + 24576) {
							--this.frameTick;
						}
					}
				} else if (this.isFalling()) {
					this.setPhase(3);
				}

				this.setPos(this.worldX, this.worldY);
			} else {
				this.setPhase(input);
			}
			break;
		case 2:
			boolean keepCharging = false;
			if (this.chargeTicks > 0 && (Flags.isKeyHeld(131076L, 131136L) || Flags.activeEntity != null)) {
				keepCharging = true;
			}

			// setPhase(2) starts the count at 1, so with the key held it reaches 4, and the boost,
			// on the third update; resetting to 0 stops any later boost in the same jump.
			this.chargeTicks = keepCharging ? this.chargeTicks + 1 : 0;
			if (this.chargeTicks == 4) {
				// On the fourth held tick vertical speed is replaced by a stronger lift, stronger
				// still while the surface effect is shown in ground mode 2.
				if (Flags.groundMode == 2 && this.surfaceEffect != null &&
						(this.surfaceEffect.flags & 0x300) == 0) {
					this.setVelocity(5461, -19660);
				} else {
					this.setVelocity(5461, -17203);
				}
				this.chargeTicks = 0;
			}
			// Once rising stops, switch to falling; setPhase(3) may zero velocityX, so it is
			// restored to keep momentum.
			if (this.velocityY >= 0) {
				int savedX = this.velocityX;
				this.setPhase(3);
				this.velocityX = savedX;
			} else {
				this.isLastFrame();
			}
			// falls through to the shared movement handling
		case 3:
			if (input == 13 || input == 11) {
				this.setPhase(input);
			} else if (this.moveVertical()) {
				if (input == 1 && Math.abs(this.velocityX) < 5461) {
					this.setSpeed(5461);
				}
			} else if (this.isDashing()) {
				this.setPhase(5);
			} else if (prevAnim == this.animIndex) {
				this.setPhase(input);
			}
			break;
		case 4:
			this.clampPosition();
			// The jump key leaves phase 4 for standing; the walk input keeps phase 4, though
			// facing may still turn.
			if (input == 2) {
				this.setPhase(0);
			} else if (input != 0 && input != 1) {
				this.setPhase(input);
			}
			break;
		case 5:
			// Phase 5 moves by the speed setPhase(5) gave and is blocked the same way as walking.
			setPos(this.worldX + this.velocityX, this.worldY);
			if (this.clampPosition() && this.worldY >= this.state[2]) {
				if (this.state[1] != this.worldX || this.state[2] != this.worldY) {
					if (this.worldY != this.state[2]) {
						this.worldX -= this.velocityX;
					} else {
						this.worldX = this.state[1];
					}
				}
			} else if (this.isFalling()) {
				this.setPhase(3);
				// Returning here skips the weapon sync, surface effect, door and hazard steps for
				// this tick.
				return;
			}

			setPos(this.worldX, this.worldY);
			this.applyAttack();
			// The phase ends once its animation is at rest.
			if (this.isAtRest()) {
				Mob.finisherLanded = false;
				this.setPhase(0);
			}
			break;
		case 8:
			if (this.isAtRest()) {
				this.setPhase(0);
			}
			break;
		case 9:
			// Phases 9 and 10 move 4 pixels (4096) per tick up or down.
			setPos(this.worldX, this.worldY - 4096);
			break;
		case 10:
			setPos(this.worldX, this.worldY + 4096);
			// Below the ground line, and only while state[5] still holds the height
			// updateClipBounds would give, the first type 14 actor that overlaps is passed to
			// clipTo; each prop is marked dirty before its bounds are read.
			if (this.worldY >= Flags.groundY && (Flags.groundMode == 2 && this.state[5] == (Flags.groundY - Flags.cameraPosY) >> 10 ||
					Flags.groundMode != 2 && this.state[5] == Flags.viewHeight)) {
				Actor prop;
				for (int cIter = 0; cIter < Flags.actorSlots; ++cIter) {
					if ((prop = Flags.getActorByIndex(cIter)) != null && prop.type == 14) {
						prop.boundsDirty = true;
						if (Actor.overlaps(this.getBounds(), prop.getBounds())) {
							this.clipTo(prop);
							break;
						}
					}
				}
			}
			break;
		case 11:
			// In phase 11 an attack press interrupts at once; an airborne player waits for the
			// animation to rest and then goes to phase 3, which lands to phase 0 if the floor is
			// just below.
			if (input == 13) {
				this.setPhase(13);
			} else if (this.moveVertical()) {
				if (this.isAtRest()) {
					if (input == 13) {
						this.setPhase(13);
					} else {
						this.setPhase(3);
					}
				}
			} else {
				this.setPhase(input);
			}
			break;
		case 12:
			if (this.moveVertical()) {
				this.isLastFrame();
			} else if (this.isAtRest()) {
				// Once the death animation is at rest, set musicTrack and remove the player.
				Flags.musicTrack = Flags.currentLevel;
				this.removed = true;
			}
			break;
		case 13:
			// The attack hit test runs on every tick of phase 13.
			this.applyAttack();
			// An airborne attack not started from phase 4 can be chained: an attack press on the
			// last frame or at rest restarts it with animation 6.
			if (this.prevPhase != 4 && this.moveVertical()) {
				boolean lastFrame = this.isLastFrame();
				if (input == 13 && this.animIndex != 6 && (lastFrame || this.isAtRest())) {
					// Phase -1 makes setPhase(13) pass its phase check and choose animation 6.
					this.phase = -1;
					Mob.finisherLanded = false;
					this.setPhase(13);
				}
			} else if (this.isAtRest()) {
				// A grounded attack that began in phase 4 returns there when input is idle or
				// walking.
				if ((input == 0 || input == 1) && this.prevPhase == 4) {
					this.setPhase(4);
				} else {
					Mob.finisherLanded = false;
					this.setPhase(input);
				}
			}
			break;
		case 14:
			boolean reached = false;
			// The player steps 5461 toward Flags.target and switches to phase 15 once the next
			// step would pass it.
			if ((this.flags & 1) != 0) {
				this.velocityX = -5461;
				if (this.worldX - 5461 < Flags.target.worldX) {
					reached = true;
				}
			} else {
				this.velocityX = 5461;
				if (this.worldX + 5461 > Flags.target.worldX) {
					reached = true;
				}
			}
			if (reached) {
				this.setPhase(15);
			} else {
				setPos(this.worldX + this.velocityX, this.worldY);
			}
			// Example: with the camera at 0 and worldX 20480, leftEdge is 24576 and offset is
			// 20480 - 24576 - 24576 = -28672, so the camera scrolls 28 pixels left.
			int leftEdge = Flags.cameraPosX + 24576;
			if (this.worldX < leftEdge) {
				int offset = this.worldX - leftEdge - 24576;
				if (offset < 0) {
					Flags.scrollCamera(Flags.cameraPosX + offset, Flags.cameraPosY);
					Flags.refreshCamera();
				}
			}
			break;
		case 15:
			// After the first frame and two ticks into it, a target whose Y is greater than 8
			// pixels above the player is set to animation 12; if it already plays 12, it is first
			// moved to the player's X and 2 pixels up.
			if (Flags.target != null && this.frameIndex > 0 && this.frameTick > 2 && Flags.target.worldY > this.worldY - 8192) {
				if (Flags.target.animIndex == 12) {
					Flags.target.setPos(this.worldX, Flags.target.worldY - 2048);
				}
				Flags.target.setAnim(12);
			}
		}

		// The weapon follows whatever phase and animation the step above left.
		this.syncWeapon();
		if (Flags.groundMode == 2) {
			this.updateSurfaceEffect();
		}

		this.markDoorOverlaps();
		// On level 6, being below the floor or the ground line costs health.
		if (Flags.currentLevel == 6 && (this.state[6] == 2 && this.worldY >= this.state[2] ||
				this.state[6] == 0 && this.worldY > this.state[0])) {
			// hurt is a no-op while blinking, so this costs at most one health per 30 ticks.
			this.hurt();
		}
		// A type 3 weapon is dropped once the count in weapon.state[5] runs out, but not during
		// animation 15.
		if (this.weaponType == 3 && this.animIndex != 15 && this.weapon.state[5] <= 0) {
			this.dropWeapon(true);
		}

		if (this.partIndex == 1 && this.phase != 4) {
			// Part 1 is shown as 5 or 7 between updates except in phase 4; the start of the next
			// update restores 1.
			this.partIndex = this.animIndex == 5 ? 7 : 5;
		}

	}

	public final void render(Graphics graphics) {
		// Player and weapon are clipped to state[3..5]; the full clip is restored first so the
		// surface effect is never cut.
		graphics.setClip(this.state[3], Flags.viewY, this.state[4], this.state[5]);
		super.render(graphics);
		if (this.weaponType != 0) {
			this.weapon.render(graphics);
		}
		graphics.setClip(Flags.viewX, Flags.viewY, Flags.viewWidth, Flags.viewHeight);
		if (this.surfaceEffect != null && (this.surfaceEffect.flags & 0x300) == 0) {
			this.surfaceEffect.render(graphics);
		}

	}

	/**
	 * Stores the clip rectangle render applies to the player and weapon.
	 */
	public final void updateClipBounds() {
		this.state[3] = Flags.viewX;
		this.state[4] = Flags.viewWidth;
		// In ground mode 2 the height is the ground line's screen row, cutting the player at the
		// surface: groundY 204800 with cameraPosY 102400 gives (102400 >> 10) = 100 pixels.
		this.state[5] = Flags.groundMode == 2 ? (Flags.groundY - Flags.cameraPosY) >> 10 : Flags.viewHeight;
	}

	public final void setPhase(int anim) {
		// A request for the current phase is ignored unless controls are locked, which lets forced
		// changes restart a phase.
		if (Flags.controlsLocked || this.phase != anim) {
			// The argument is both the phase number and its default animation; cases may change
			// anim while the phase recorded stays nextPhase.
			int nextPhase = anim;
			this.chargeTicks = 0;
			switch(anim) {
			case 0:
				this.setVelocity(0, 0);
				this.boundsDirty = true;
				this.partIndex = 0;
				// When the floor is gone, tryLand has already switched to phase 3, so this call
				// must not go on to overwrite it.
				if (!this.tryLand()) {
					return;
				}
				break;
			case 1:
			default:
				this.setVelocity(0, 0);
				break;
			case 2:
				// A jump over a weapon item picks it up instead.
				if (this.tryPickUp(false)) {
					this.setPhase(8);
					this.setVelocity(0, 0);
					return;
				}
				// A plain jump starts at -12288; rising speed gains 2048 per tick in moveVertical,
				// so it stops rising after 6 ticks.
				this.setVelocity(Flags.activeEntity != null ? 5461 : 2048, Flags.activeEntity != null ? -19660 : -12288);
				this.chargeTicks = 1;
				break;
			case 3:
				// A fall that follows a jump keeps its velocities unchanged.
				if (this.phase == 2 && !Flags.controlsLocked) {
					break;
				}
				this.partIndex = 0;
				// A probe 4 pixels down: if that lands below the allowed row the player snaps onto
				// it and stands; otherwise Y is restored and the fall begins.
				this.setPos(this.worldX, this.worldY + 4096);
				this.setVelocity(0, 0);
				if (this.clampPosition() && this.worldY > this.state[2]) {
					this.setPos(this.worldX, this.state[2]);
					this.setPhase(0);
					return;
				}
				this.setPos(this.worldX, this.worldY - 4096);
				break;
			case 4:
				this.setVelocity(0, 0);
				if (this.phase != 13) {
					this.tryPickUp(true);
				}
				break;
			case 5:
				// A dash moves at walking speed in the facing direction unless state[6] is 2.
				if (this.state[6] == 2) {
					this.setVelocity(0, 0);
				} else {
					this.setVelocity(5461, 0);
				}
				break;
			case 9:
			case 10:
				this.setVelocity(0, 0);
				this.dropWeapon(true);
				break;
			case 12:
				// Locking controls also stops key reading and hurt, and lets later setPhase calls
				// bypass the same-phase guard.
				Flags.controlsLocked = true;
				// falls through
			case 11:
				this.velocityX = 0;
				break;
			case 13:
				if (this.phase != 2 && this.phase != 3) {
					this.velocityX = 0;
				}
				// weaponType must stay in 0..6 to index attackAnims.
				anim = attackAnims[this.weaponType];
				this.clampPosition();
				int saveX = this.worldX;
				int saveY = this.worldY;
				// Only the position is restored after this probe; changes moveVertical makes to
				// velocity and state stay.
				boolean airborne = this.moveVertical();
				this.setPos(saveX, saveY);
				// Animation 6 is used when attacking from phase 4, when airborne and unarmed, or
				// when chaining (phase -1).
				if (this.phase == 4 || this.weaponType == 0 && airborne || this.phase == -1) {
					anim = 6;
				}
				// Animation 15 spends one use of the weapon and lets the new shot hit.
				if (anim == 15) {
					Flags.hudDirty |= 8;
					this.weapon.state[5] -= 1;
					this.shotHit = false;
					Flags.requestPlay(8222, 1);
				}
				// Each start of animation 7 adds one to Flags.hitCount.
				if (anim == 7) {
					Flags.hitCount += 1;
				}
				break;
			case 14:
				this.dropWeapon(true);
				if (Flags.target == null) {
					this.setPhase(0);
					return;
				}
				// The player turns to face the target before walking to it with animation 1.
				this.flags = Flags.target.worldX < this.worldX ? this.flags | 1
						: this.flags & -2;
				anim = 1;
				break;
			case 15:
				if (Flags.target == null) {
					this.setPhase(0);
					return;
				}
				// The player snaps onto the target and plays animation 79.
				this.setPos(Flags.target.worldX, Flags.target.worldY);
				this.setVelocity(0, 0);
				anim = 79;
			}
			// prevPhase must be saved before phase changes; setAnim comes before syncWeapon so the
			// weapon picks up the new animation this tick.
			this.prevPhase = this.phase;
			this.phase = nextPhase;
			this.setAnim(anim);
			this.syncWeapon();
			this.partIndex = 0;
			// Animations 4 to 6 use part 1; the rest use part 0.
			if (this.animIndex == 4 || this.animIndex == 5 || this.animIndex == 6) {
				this.partIndex = 1;
			}
			this.boundsDirty = true;
		}
	}

	/**
	 * Example: with facing bit 1 set, 5461 becomes -5461.
	 */
	private void setSpeed(int speed) {
		this.velocityX = speed;
		if ((this.flags & 1) != 0) {
			this.velocityX *= -1;
		}
	}

	private void setVelocity(int speedX, int speedY) {
		this.setSpeed(speedX);
		this.velocityY = speedY;
	}

	/**
	 * A hit drops any weapon and takes one health; at 0 health the player enters phase 12 and
	 * loses a life, otherwise phase 11 with 30 blink ticks.
	 */
	public final void hurt() {
		if (!Flags.controlsLocked && this.blinkTimer <= 0 && Flags.heroHealth > 0) {
			Flags.requestPlay(8220, 1);
			this.dropWeapon(true);
			Flags.heroHealth -= 1;
			Flags.hudDirty |= 4;
			if (Flags.heroHealth == 0) {
				this.setPhase(12);
				Flags.heroLives -= 1;
			} else {
				this.setPhase(11);
				this.blinkTimer = 30;
			}

		}
	}

	/**
	 * Returns true when the player has floor under it; on false, phase 3 has already been entered.
	 */
	private boolean tryLand() {
		this.clampPosition();
		if (this.isFalling()) {
			this.setPhase(3);
			return false;
		}
		return true;
	}

	/**
	 * Gravity adds 4096 per tick while falling, capped at 16384 (16 pixels), and 2048 while
	 * rising; for example 8192 becomes 12288, then 16384, and then stays there.
	 */
	private boolean moveVertical() {
		boolean airborne = true;
		int oldY = this.worldY;
		if (this.velocityY >= 0) {
			this.velocityY += 4096;
			if (this.velocityY > 16384) {
				this.velocityY = 16384;
			}
		} else {
			this.velocityY += 2048;
		}

		setPos(this.worldX + this.velocityX, this.worldY + this.velocityY);
		if (this.clampPosition()) {
			// A horizontal block undoes the step (state[6] 2) or snaps to the allowed X, and stops
			// horizontal motion.
			if (this.state[1] != this.worldX) {
				if (this.state[6] == 2) {
					this.worldX -= this.velocityX;
				} else {
					this.worldX = this.state[1];
				}
				this.velocityX = 0;
			}
			int landed = 0;
			// When the ground line lies below the allowed row and the player started below that
			// row, the step is undone and the row is moved down to the ground line.
			if (this.state[0] - this.state[2] > 0) {
				if (oldY > this.state[2]) {
					this.worldX -= this.velocityX;
					this.velocityX = 0;
					this.state[2] = this.state[0];
				}
			} else if (this.worldY > this.state[2] && oldY < this.state[2]) {
				landed = 1;
			}

			if (landed == 0) {
				if (this.worldY > this.state[2]) {
					landed = 1;
				} else if (this.state[0] - this.state[2] < 0) {
					this.dropWeapon(true);
					// With the ground line above the allowed row, the weapon is dropped and
					// horizontal speed quartered, so 8192 becomes 2048.
					this.velocityX >>= 2;
				}
			}
			// Landing snaps Y to the row, zeroes both speeds and reports not airborne.
			if (landed != 0) {
				this.worldY = this.state[2];
				this.velocityX = 0;
				this.velocityY = 0;
				airborne = false;
			}

			this.setPos(this.worldX, this.worldY);
		}
		return airborne;
	}

	/**
	 * The dash key counts in animation 6 only at walking speed or faster.
	 */
	private boolean isDashing() {
		boolean dashing = false;
		if (!Flags.controlsLocked && Flags.isKeyHeld(262400L, 262400L) && (this.animIndex != 6 || Math
				.abs(this.velocityX) >= 5461)) {
			dashing = true;
		}

		return dashing;
	}

	/**
	 * partIndex chooses the box getBounds returns, so it is set to the hit box for this frame (-1
	 * means no contact pass) and restored at the end.
	 */
	private void applyAttack() {
		Mob victim = null;
		int savedPart = this.partIndex;
		this.partIndex = -1;
		int hitType = 0;
		switch(this.animIndex) {
		default:
			// Plain attacks hit only on their last frame: animation 7 gives part 4 and hit type 7
			// + 7 - 5 = 9.
			this.partIndex = getAttackIndex(this.animIndex, this.frameIndex);
			hitType = this.animIndex + 7 - 5;
			break;
		case 13:
			// A weapon swing hits on every frame, using the weapon's own cell as the box and its
			// type as the hit type.
			if (this.weaponType != 0) {
				hitType = this.weaponType;
				this.partIndex = sprites.cellSprite[sprites.groupStart[this.weapon.animIndex]
						+ this.frameIndex];
			}
			break;
		case 14:
			// The throw happens on the second to last frame; partIndex stays -1, so there is no
			// contact hit.
			if (this.weaponType != 0 && this.frameIndex == sprites.groupSize[this.animIndex] - 2) {
				this.dropWeapon(false);
			}
			break;
		case 15:
			// On frame 1 the shot picks the nearest mob ahead: range shrinks to each match, so
			// with mobs 50 then 30 pixels ahead the 30 pixel one wins, and with the reverse order
			// the 50 pixel one is out of range.
			if (this.weaponType != 0 && !this.shotHit && this.frameIndex == 1) {
				int range = Flags.viewWidth << 10;
				int cIter;
				Mob enemy;
				int distance;
				for (cIter = 0; cIter < Flags.objectCount; ++cIter) {
					if ((enemy = Flags.getMob(cIter)) != null && enemy.interactable && enemy.visible && enemy.phase != 2) {
						distance = enemy.worldX - this.worldX;
						if ((this.flags & 1) != 0) {
							distance *= -1;
						}

						if (distance >= 0 && distance <= range) {
							this.boundsDirty = true;
							// When any mob is in range, partIndex stays 6 after the loop, so the
							// contact pass below also runs with hit type 0.
							this.partIndex = 6;
							// reach extends to the screen edge in the facing direction
							int[] reach = this.getBounds();
							reach[(this.flags & 1) != 0 ? 0 : 2] = (this.flags & 1) != 0 ? Flags.cameraPosX
									: Flags.cameraPosX + (Flags.viewWidth << 10);
							if (Actor.overlaps(enemy.getBounds(), reach)) {
								victim = enemy;
								range = distance;
							}

							this.boundsDirty = true;
						}
					}
				}

				if (victim != null && victim.interactable) {
					victim.takeDamage(this.weaponType);
					this.shotHit = true;
				}
			}
		}

		if (this.partIndex >= 0) {
			this.boundsDirty = true;
			int cIter;
			Mob enemy;
			// Every interactable mob overlapping the chosen box takes damage of hitType.
			for (cIter = 0; cIter < Flags.objectCount; ++cIter) {
				if ((enemy = Flags.getMob(cIter)) != null && enemy.interactable && Actor.overlaps(enemy.getBounds(), this.getBounds())) {
					enemy.takeDamage(hitType);
				}
			}

			this.boundsDirty = true;
		}
		this.partIndex = savedPart;
	}

	/**
	 * onGround true looks for items with animations 17 to 22, false for 74 and 75. The same weapon
	 * type is not taken again unless the current type is 0 or 3. The item may lie at most 16
	 * pixels below the ground line.
	 */
	private boolean tryPickUp(boolean onGround) {
		for (int cIter = 0; cIter < Flags.itemSlots; ++cIter) {
			Actor item;
			// state[3] holds a thrown item's speed and state[4] is set to 8192 on drop; while
			// either is positive the item is skipped.
			if ((item = Flags.getItemAt(cIter)) != null && item.state[3] <= 0 && item.state[4] <= 0 && (!onGround ||
					item.animIndex >= 17 && item.animIndex <= 22) && (onGround || item.animIndex == 74 || item.animIndex == 75)) {
				int itemType = Flags.getWeaponType(item.animIndex);
				if (this.weaponType == 0 || this.weaponType == 3 || itemType != this.weaponType) {
					if (Actor.overlaps(item.getBounds(), this.getBounds())
							&& item.worldY <= this.state[0] + 16384) {
						// The item leaves the item list and the old weapon is dropped before the
						// new one is taken.
						Flags.removeActor(item);
						this.dropWeapon(true);
						this.weaponType = itemType;
						this.weapon = item;
						this.weapon.state[6] = 0;
						Flags.hudDirty |= 8;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * drop true leaves the weapon with animation 16 + type; false throws it with animation 72 +
	 * type, valid only for types 4 to 6 because throwSpeeds has three entries.
	 */
	public final void dropWeapon(boolean drop) {
		if (this.weaponType != 0) {
			// The weapon's last frame is used to find its center, which both branches place it at.
			this.weapon.partIndex = sprites.cellSprite[sprites.groupStart[this.weapon.animIndex]
					+ (sprites.groupSize[this.weapon.animIndex] - 1)];
			this.weapon.boundsDirty = true;
			int[] bounds = this.weapon.getBounds();
			int centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
			int centerY = bounds[1] + (bounds[3] - bounds[1] >> 1);
			this.weapon.flags = (this.flags & 1) != 0 ? 1 : 0;
			if (drop) {
				// Dropped animation is 17 + type - 1; type 6 shows part 0.
				this.weapon.setAnim(17 + this.weaponType - 1);
				this.weapon.partIndex = this.weaponType == 6 ? 0
						: sprites.cellSprite[sprites.groupStart[this.weapon.animIndex] + 0];
				this.weapon.state[2] = this.state[0];
				this.weapon.state[4] = 8192;
				this.weapon.setPos(centerX, this.state[0]);
				this.weapon.resolveContacts();

				Actor block;
				int[] blockBounds;
				int k;
				// A type 5 weapon left on the ground line rests instead on a type 115 block within
				// 24 pixels either side.
				if (this.weaponType == 5 && this.weapon.state[2] == this.state[0]) {
					// The search box is widened by 24 pixels (24576) on each side.
					bounds[0] -= 24576;
					bounds[2] += 24576;

					for (k = 0; k < Flags.specialCount; ++k) {
						block = Flags.triggerActors[k];
						if (block != null && block.type == 115 &&
								Actor.overlaps(blockBounds = block.getBounds(), bounds)) {
							this.weapon.state[2] = blockBounds[3];
							break;
						}
					}
				}

				if (this.weapon.state[6] > 0) {
					this.weapon.partIndex = sprites.cellSprite[sprites.groupStart[this.weapon.animIndex] + 0];
				}
				// The dropped weapon is drawn one layer above the player.
				this.weapon.layer = (byte)(this.layer + 1);
			} else {
				this.weapon.setAnim(76 + this.weaponType - 4);
				this.weapon.partIndex = sprites.cellSprite[sprites.groupStart[this.weapon.animIndex] + 0];
				// Example: type 4 speed 24 pixels becomes 24576 units, negated when facing toward
				// negative X.
				this.weapon.state[3] = (this.flags & 1) != 0
						? -(throwSpeeds[this.weaponType - 4] << 10)
						: throwSpeeds[this.weaponType - 4] << 10;
			}

			this.weapon.setPos(centerX, centerY);
			// The weapon rejoins the object list and the player gives up its reference.
			Flags.registerObject(this.weapon);
			this.weaponType = 0;
			this.weapon = null;
			Flags.hudDirty |= 8;
		}

	}

	/**
	 * Weapon animations come 8 per type from 23: slots 0 to 6 copy player animations 0 to 6, slot 7
	 * is the weapon attack; type 2 with animation 3 gives 34. Any other animation hides the
	 * weapon with bit 0x200.
	 */
	private void syncWeapon() {
		if (this.weaponType != 0) {
			this.weapon.flags &= ~0x200;
			int base = (this.weaponType - 1) * 8;
			if (this.animIndex <= 6) {
				this.weapon.animIndex = 23 + base + this.animIndex;
			} else if (this.animIndex == attackAnims[this.weaponType]) {
				this.weapon.animIndex = 30 + base;
			} else {
				this.weapon.flags |= 0x200;
			}

			if ((this.weapon.flags & 0x200) == 0) {
				// Copying the frame counters keeps the weapon animating in step with the player.
				this.weapon.elapsed = this.elapsed;
				this.weapon.frameIndex = this.frameIndex;
				this.weapon.frameTick = this.frameTick;
				this.weapon.animDone = this.animDone;
				this.weapon.setPos(this.worldX, this.worldY);
				// Copying the player's flags last makes the weapon blink and face with the player.
				this.weapon.flags = this.flags;
			}
		}

	}

	private void updateSurfaceEffect() {
		if (this.surfaceEffect != null) {
			boolean wasHidden = false;
			if ((this.surfaceEffect.flags & 0x300) != 0) {
				wasHidden = true;
			}

			this.surfaceEffect.flags &= ~0x300;
			// The surface effect shows only at or below the surface line and outside phase 10, with a
			// sound when it reappears.
			if (this.worldY >= Flags.groundY && this.phase != 10) {
				if (wasHidden) {
					Flags.requestPlay(8221, 1);
				}
				// Animation 1 mirrors the player's animation 1; otherwise 2 is used above the
				// ground line and 0 on or below it, and a finished 2 falls back to 0.
				this.surfaceEffect.setAnim(this.animIndex == 1 ? 1 : (this.worldY < this.state[0] ? 2 : 0));
				this.surfaceEffect.setPos(this.worldX, Flags.groundY);
				this.surfaceEffect.advanceFrame();
				if (this.surfaceEffect.isAtRest() && this.surfaceEffect.animIndex == 2) {
					this.surfaceEffect.setAnim(0);
				}

				// Only facing is kept from the player; the hide bits are cleared so blinking never
				// hides the effect.
				this.surfaceEffect.flags = this.flags;
				this.surfaceEffect.flags &= ~0x300;
			} else {
				this.surfaceEffect.flags |= 0x300;
			}

		}
	}

	/**
	 * Shifts 16 pixels up and left to take the current frame's box, sets state[0] to 1 on
	 * overlapping visible doors (type 26) at animation 0, then shifts back.
	 */
	private void markDoorOverlaps() {
		if (Flags.doorCount > 0) {
			int savedPart = this.partIndex;
			this.boundsDirty = true;
			this.partIndex = sprites.cellSprite[sprites.groupStart[this.animIndex] + this.frameIndex];
			this.setPos(this.worldX - 16384, this.worldY - 16384);
			int[] area = this.getBounds();

			Actor trigger;
			for (int k = 0; k < Flags.doorCount; ++k) {
				// A removed player marks no doors.
				if ((trigger = Flags.getActorAt(k)) != null && trigger.visible && trigger.animIndex == 0 && !this.removed) {
					trigger.boundsDirty = true;
					if (Actor.overlaps(area, trigger.getBounds())) {
						trigger.state[0] = 1;
					}
				}
			}

			this.partIndex = savedPart;
			this.setPos(this.worldX + 16384, this.worldY + 16384);
		}

	}

	/**
	 * Returns part anim - 3 on the last frame of the animation in Flags.sprites[0], else -1; for
	 * example animation 6 with four frames gives 3 on frame 3.
	 */
	public static int getAttackIndex(int anim, int frame) {
		return frame == Flags.sprites[0].groupSize[anim] - 1 ? 2 + anim - 5 : -1;
	}

	/**
	 * The references are cleared after the base release.
	 */
	public final void release(boolean unregister) {
		super.release(unregister);
		this.weapon = null;
		this.surfaceEffect = null;
	}

	/**
	 * Falling means being above the allowed row, or, with state[6] at 0, above the ground line.
	 */
	private boolean isFalling() {
		return this.worldY < this.state[2] || this.state[6] == 0 && this.worldY < this.state[0];
	}
}
