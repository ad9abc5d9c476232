import javax.microedition.lcdui.Graphics;

final class Player extends Sprite {

    static final byte[] attackAnims = new byte[]{7, 13, 13, 15, 14, 14, 14};
    static final byte[] throwSpeeds = new byte[]{24, 32, 32};
    byte invulnTimer = 0;
    Sprite weapon;
    Sprite surfaceEffect;
    int weaponType;
    int chargeTicks;
    int prevMode;
    int speedX = 0;
    int speedY = 0;
    boolean shotHit;

    Player(int type, FrameData frameData, int pose, int x, int y, int flags, int priority, int[] bounds) {
        super(type, frameData, pose, x, y, flags, priority, bounds);
        this.invulnTimer = 0;
        this.weaponType = 0;
        this.weapon = null;
        this.surfaceEffect = null;
        this.shotHit = false;

        this.setMode(0);
        this.state[0] = GameCanvas.cameraLimit2;
        if (GameCanvas.cameraMode == 2) {
            // Half the level value, converted to fixed point: a value of 20 gives 10 << 10 =
            // 10240.
            this.state[0] += LevelData.readValue(0, 0) >> 1 << 10;
            this.surfaceEffect = new Sprite(44, GameCanvas.sprites[44], 0, this.posX, this.posY, this.layer, 0, null);
            this.surfaceEffect.flags |= 768;
        }
        // The player never starts below the ground line state[0].
        if (this.posY > this.state[0]) {
            this.posY = this.state[0];
        }
    }

    public final void update() {
        int input;
        int prevAnim = this.animId;
        super.update();
        input = 0;
        // The 5/7 part index set at the end of the previous update is turned back to 1, so this
        // frame's logic sees 1 again.
        if (this.partIndex == 5 || this.partIndex == 7) {
            this.partIndex = 1;
        }
        if (!GameCanvas.sequencePending) {
            boolean canTurn;
            canTurn = this.mode != 2 && this.mode != 3 && this.mode != 13 && this.mode != 5;
            if (GameCanvas.isKeyPressed(32784L, 32772L) || GameCanvas.isDown(32784L, 32772L)) {
                input = 1;
                if (canTurn) {
                    this.flags |= 1;
                }
            }
            if (GameCanvas.isKeyPressed(65600L, 65792L) || GameCanvas.isDown(65600L, 65792L)) {
                input = 1;
                if (canTurn) {
                    this.flags &= ~1;
                }
            }
            if (GameCanvas.isDown(131076L, 131136L)) {
                input = 2;
            }
            if (GameCanvas.isDown(262400L, 262160L)) {
                input = 4;
            }
            if (GameCanvas.isDown(16416L, 16416L)) {
                input = 13;
            }
        }
        // Clear damage flash (bit 9) before re-applying this frame
        this.flags &= ~512;

        // Reapply damage flash during invulnerability iframes
        if (this.invulnTimer > 0) {
            // The decrement happens after the test, so a timer of 30 flashes on the values 30, 28,
            // ..., 2, which is every other frame, and stops at 0.
            if (this.invulnTimer-- % 2 == 0) {
                this.flags |= 512;
            }
        }

        if (this.state[6] == 2) {
            this.updateClipBounds();
        }
        // state[6] is cleared so the checks after the switch see only values set during this
        // frame's movement.
        this.state[6] = 0;
        switch (this.mode) {
            case 0:
                // handleIdle returns false after it has already switched to falling, so input is
                // ignored on that frame.
                if (this.handleIdle() && input != 0) {
                    this.setMode(input);
                }
                break;
            case 1:
                // While boostObject is set, walking continues even without held input.
                if (input != 1 && GameCanvas.boostObject == null) {
                    this.setMode(input);
                    break;
                }
                this.speedX = (this.flags & 1) != 0 ? -5461 : 5461;
                this.setPosition(this.posX + this.speedX, this.posY);
                if (this.clampPosition() && this.posY >= this.state[2]) {
                    if (((this.state[1] != this.posX) || (this.state[2] != this.posY))) {
                        if (this.posY != this.state[2]) {
                            this.posX = this.posX - this.speedX;
                        } else {
                            this.posX = this.state[1];
                        }
                        if (GameCanvas.cameraX + (GameCanvas.screenWidth << 10) >= GameCanvas.mapWidth || this.state[1] <= GameCanvas.cameraX + 24576) {
                            this.frameTicks -= 1;
                        }
                    }
                } else if (this.isFalling()) {
                    this.setMode(3);
                }
                this.setPosition(this.posX, this.posY);
                break;
            case 2: {
                if (this.chargeTicks > 0 && (GameCanvas.isKeyPressed(131076L, 131136L) || GameCanvas.isDown(131076L, 131136L) || GameCanvas.boostObject != null)) {
                    this.chargeTicks++;
                } else {
                    this.chargeTicks = 0;
                }
                // The fourth consecutive frame of held jump replaces the launch velocity with a
                // stronger one. Starting from setMode(2), which sets the count to 1, that means
                // three more held frames.
                if (this.chargeTicks == 4) {
                    if (GameCanvas.cameraMode == 2 && this.surfaceEffect != null && (this.surfaceEffect.flags & 768) == 0) {
                        this.setVelocity(5461, -19660);
                    } else {
                        this.setVelocity(5461, -17203);
                    }
                    this.chargeTicks = 0;
                }
                if (this.speedY >= 0) {
                    int savedSpeedX = this.speedX;
                    // When sequencePending is false and the mode is 2, setMode(3) skips the ground
                    // probe but still resets chargeTicks. Restoring speedX keeps the horizontal
                    // momentum that the sequencePending path would otherwise zero.
                    this.setMode(3);
                    this.speedX = savedSpeedX;
                } else {
                    this.isLastFrame();
                }
            }
            // falls through into the airborne handling
            case 3:
                if (input != 13 && input != 11) {
                    if (this.applyGravity()) {
                        if (input == 1 && Math.abs(this.speedX) < 5461) {
                            this.setSpeedX(5461);
                        }
                    } else if (this.isDashHeld()) {
                        this.setMode(5);
                    } else if (prevAnim == this.animId) {
                        this.setMode(input);
                    }
                } else {
                    this.setMode(input);
                }
                break;
            case 4:
                this.clampPosition();
                if (input == 2) {
                    this.setMode(0);
                } else if (input != 0 && input != 1) {
                    this.setMode(input);
                }
                break;
            case 5:
                this.setPosition(this.posX + this.speedX, this.posY);
                if (this.clampPosition() && this.posY >= this.state[2]) {
                    if (this.state[1] != this.posX || this.state[2] != this.posY) {
                        if (this.posY != this.state[2]) {
                            this.posX = this.posX - this.speedX;
                        } else {
                            this.posX = this.state[1];
                        }
                    }
                } else {
                    if (this.isFalling()) {
                        this.setMode(3);
                        return;
                    }
                }
                this.setPosition(this.posX, this.posY);
                this.applyAttack();
                if (this.isFinished()) {
                    Mob.alarmPlayed = false;
                    this.setMode(0);
                }
                break;
            case 8:
                if (this.isFinished()) {
                    this.setMode(0);
                }
                break;
            case 9:
                this.setPosition(this.posX, this.posY - 4096);
                break;
            case 10:
                this.setPosition(this.posX, this.posY + 4096);
                // Shift binds looser than minus, so this is (cameraLimit2 - cameraY) >> 10, the
                // same height updateClipBounds stores in state[5].
                if (this.posY >= GameCanvas.cameraLimit2 && (GameCanvas.cameraMode == 2 && this.state[5] == GameCanvas.cameraLimit2 - GameCanvas.cameraY >> 10 || GameCanvas.cameraMode != 2 && this.state[5] == GameCanvas.cameraOriginX)) {
                    for (int objectIdx = 0; objectIdx < GameCanvas.actorCount; ++objectIdx) {
                        Sprite sprite = GameCanvas.getActorAt(objectIdx);
                        if (sprite == null || sprite.type != 14) {
                            continue;
                        }
                        sprite.boundsDirty = true;
                        if (!Sprite.boxesOverlap(this.getBounds(), sprite.getBounds())) {
                            continue;
                        }
                        this.clipTo(sprite);
                        break;
                    }
                }
                break;
            case 11:
                if (input == 13) {
                    this.setMode(13);
                    break;
                }
                if (this.applyGravity()) {
                    if (this.isFinished()) {
                        if (input == 13) {
                            this.setMode(13);
                        } else {
                            this.setMode(3);
                        }
                    }
                } else {
                    this.setMode(input);
                }
                break;
            case 12:
                if (this.applyGravity()) {
                    this.isLastFrame();
                } else if (this.isFinished()) {
                    // This runs only after landing and once the animation has finished.
                    GameCanvas.newRecord = GameCanvas.achievementSlot;
                    this.dead = true;
                }
                break;
            case 13:
                this.applyAttack();
                if (this.prevMode != 4 && this.applyGravity()) {
                    boolean lastFrame;
                    lastFrame = this.isLastFrame();
                    if (input == 13 && this.animId != 6 && (lastFrame || this.isFinished())) {
                        // Setting mode to -1 stops setMode(13) from returning early on an unchanged
                        // mode, and setMode picks animation 6 when it sees mode -1.
                        this.mode = -1;
                        Mob.alarmPlayed = false;
                        this.setMode(13);
                    }
                } else {
                    if (this.isFinished()) {
                        if ((input != 0 && input != 1) || this.prevMode != 4) {
                            Mob.alarmPlayed = false;
                            this.setMode(input);
                        } else {
                            this.setMode(4);
                        }
                    }
                }
                break;
            case 14:
                boolean reached;
                if ((this.flags & 1) != 0) {
                    this.speedX = -5461;
                    // Walking toward targetSprite switches to mode 15 when the next 5461 step
                    // would reach or pass it.
                    reached = this.posX - 5461 < GameCanvas.targetSprite.posX;
                } else {
                    this.speedX = 5461;
                    reached = this.posX + 5461 > GameCanvas.targetSprite.posX;
                }
                if (reached) {
                    this.setMode(15);
                } else {
                    this.setPosition(this.posX + this.speedX, this.posY);
                }
                int leftEdge;
                leftEdge = GameCanvas.cameraX + 24576;
                if (this.posX < leftEdge) {
                    // Inside this branch the value is always negative, so the camera moves to posX
                    // - 49152. This leaves the player 48 << 10 to the right of the camera's left
                    // edge.
                    int scrollOffset = this.posX - leftEdge - 24576;
                    if (scrollOffset < 0) {
                        GameCanvas.moveCamera(GameCanvas.cameraX + scrollOffset, GameCanvas.cameraY);
                        GameCanvas.startMap();
                    }
                }
                break;
            case 15:
                if (GameCanvas.targetSprite != null && this.frameIndex > 0 && this.frameTicks > 2) {
                    // The target is pulled only when it is not more than 8 << 10 above the player.
                    if ((GameCanvas.targetSprite.posY > this.posY - 8192)) {
                        if (GameCanvas.targetSprite.animId == 12) {
                            GameCanvas.targetSprite.setPosition(this.posX, GameCanvas.targetSprite.posY - 2048);
                        }
                        GameCanvas.targetSprite.setAnimation(12);
                    }
                }
                break;
            default:
                break;
        }
        this.syncWeapon();
        if (GameCanvas.cameraMode == 2) {
            this.updateSurfaceEffect();
        }
        this.markDoorOverlaps();
        if (GameCanvas.achievementSlot == 6 && (this.state[6] == 2 && this.posY >= this.state[2] || this.state[6] == 0 && this.posY > this.state[0])) {
            this.hurt();
        }
        // Once a weaponType 3 weapon's state[5] count has been used up by animation 15, it is
        // dropped as soon as that animation ends.
        if (this.weaponType == 3 && this.animId != 15) {
            if (this.weapon.state[5] <= 0) {
                this.dropWeapon(true);
            }
        }
        // Part index 1 is swapped to 7 (for animation 5) or 5 only after all the logic has run.
        // The next update reverts this swap at its start.
        if (this.partIndex == 1 && this.mode != 4) {
            if (this.animId == 5) {
                this.partIndex = 7;
            } else {
                this.partIndex = 5;
            }
        }
    }

    public final void draw(Graphics graphics) {
        graphics.setClip(this.state[3], GameCanvas.screenY, this.state[4], this.state[5]);
        super.draw(graphics);
        if (this.weaponType != 0) {
            this.weapon.draw(graphics);
        }
        // The clip is widened again before the surface effect is drawn, so the player's own clip
        // from state[3..5] does not cut it off.
        graphics.setClip(GameCanvas.screenX, GameCanvas.screenY, GameCanvas.screenWidth, GameCanvas.cameraOriginX);
        if (this.surfaceEffect != null && (this.surfaceEffect.flags & 768) == 0) {
            this.surfaceEffect.draw(graphics);
        }
    }

    public final void updateClipBounds() {
        this.state[3] = GameCanvas.screenX;
        this.state[4] = GameCanvas.screenWidth;
        this.state[5] = GameCanvas.cameraMode == 2 ? GameCanvas.cameraLimit2 - GameCanvas.cameraY >> 10 : GameCanvas.cameraOriginX;
    }

    public final void setMode(int newMode) {
        // Requests for the current mode are ignored unless sequencePending is set. Nested calls
        // such as handleIdle to setMode(3) set the mode themselves, which is why the outer call
        // returns right after them.
        if (!GameCanvas.sequencePending && this.mode == newMode) {
            return;
        }
        int anim;
        anim = newMode;
        this.chargeTicks = 0;
        switch (newMode) {
            case 0:
                this.setVelocity(0, 0);
                this.boundsDirty = true;
                this.partIndex = 0;
                if (!this.handleIdle()) {
                    return;
                }
                break;
            case 2:
                // Grabbing an animation 74/75 pickup replaces the jump with mode 8, which returns
                // to idle when its animation finishes.
                if (this.tryPickUp(false)) {
                    this.setMode(8);
                    this.setVelocity(0, 0);
                    return;
                } else {
                    // A larger launch is used while boostObject is set. chargeTicks starts at 1 so
                    // that the held-jump counting can begin.
                    this.setVelocity(
                            GameCanvas.boostObject != null ? 5461 : 2048,
                            GameCanvas.boostObject != null ? -19660 : -12288);
                    this.chargeTicks = 1;
                    break;
                }
            case 3:
                if (this.mode == 2 && !GameCanvas.sequencePending) {
                    break;
                }
                this.partIndex = 0;
                // This probes 4096 below the current position. If there is ground there, the
                // player snaps onto it and goes idle instead of falling. Otherwise the position is
                // put back.
                this.setPosition(this.posX, this.posY + 4096);
                this.setVelocity(0, 0);
                if (this.clampPosition() && this.posY > this.state[2]) {
                    this.setPosition(this.posX, this.state[2]);
                    this.setMode(0);
                    return;
                }
                this.setPosition(this.posX, this.posY - 4096);
                break;
            case 4:
                this.setVelocity(0, 0);
                if (this.mode != 13) {
                    this.tryPickUp(true);
                }
                break;
            case 5:
                // There is no forward push when state[6] is 2.
                this.setVelocity(this.state[6] == 2 ? 0 : 5461, 0);
                break;
            case 9:
            case 10:
                this.setVelocity(0, 0);
                this.dropWeapon(true);
                break;
            case 12:
                GameCanvas.sequencePending = true;
            // Mode 12 sets sequencePending and then falls through to share mode 11's horizontal
            // stop.
            case 11:
                this.speedX = 0;
                break;
            case 13:
                if (this.mode != 2 && this.mode != 3) {
                    this.speedX = 0;
                }
                // attackAnims has 7 entries, so weaponType must stay within 0..6. Only weaponType 3
                // maps to animation 15, which spends one of the weapon's state[5] counts.
                anim = Player.attackAnims[this.weaponType];
                this.clampPosition();
                // Probe whether the player is airborne without moving
                int backupX = this.posX;
                int backupY = this.posY;
                // Only the position is restored after this probe; the changes applyGravity makes
                // to speedY, speedX and state[2] stay in effect.
                boolean airborne = this.applyGravity();
                this.setPosition(backupX, backupY);
                // Animation 6 is used from mode 4, when attacking without a weapon while airborne,
                // and for the forced restart from mode 13.
                if (this.mode == 4 || (this.weaponType == 0 && airborne) || this.mode == -1) {
                    anim = 6;
                }
                if (anim == 15) {
                    GameCanvas.dirtyFlags |= 8;
                    this.weapon.state[5] -= 1;
                    this.shotHit = false;
                    Display2.playEffect(8222, 1);
                }
                if (anim == 7) {
                    GameCanvas.actionCount++;
                }
                break;
            case 14:
                this.dropWeapon(true);
                if (GameCanvas.targetSprite == null) {
                    this.setMode(0);
                    return;
                }
                if ((GameCanvas.targetSprite.posX < this.posX)) {
                    this.flags = this.flags | 1;
                } else {
                    this.flags = this.flags & ~1;
                }
                anim = 1;
                break;
            case 15:
                if (GameCanvas.targetSprite == null) {
                    this.setMode(0);
                    return;
                }
                this.setPosition(GameCanvas.targetSprite.posX, GameCanvas.targetSprite.posY);
                this.setVelocity(0, 0);
                anim = 79;
                break;
            default:
                this.setVelocity(0, 0);
                break;
        }
        this.prevMode = this.mode;
        this.mode = newMode;
        this.setAnimation(anim);
        this.syncWeapon();
        this.partIndex = 0;
        if (this.animId == 4 || this.animId == 5 || this.animId == 6) {
            this.partIndex = 1;
        }
        this.boundsDirty = true;
    }

    private void setSpeedX(int speed) {
        this.speedX = speed;
        // Callers pass a positive magnitude, and facing left negates it: 5461 becomes -5461.
        if ((this.flags & 1) != 0) {
            this.speedX *= -1;
        }
    }

    private void setVelocity(int speed, int newSpeedY) {
        this.setSpeedX(speed);
        // The second argument is the vertical velocity used by applyGravity.
        this.speedY = newSpeedY;
    }

    final void hurt() {
        // Ignored while sequencePending is set, during invulnerability, or when no achievementRound
        // count is left.
        if (GameCanvas.sequencePending || this.invulnTimer > 0 || GameCanvas.achievementRound <= 0) {
            return;
        }
        Display2.playEffect(8220, 1);
        this.dropWeapon(true);
        GameCanvas.achievementRound--;
        GameCanvas.dirtyFlags |= 4;
        // The last count sends the player into mode 12 and costs a life. Any other count gives
        // mode 11 plus 30 frames of invulnerability.
        if (GameCanvas.achievementRound == 0) {
            this.setMode(12);
            GameCanvas.lives--;
            return;
        }
        this.setMode(11);
        this.invulnTimer = 30;
    }

    private boolean handleIdle() {
        this.clampPosition();
        if (this.isFalling()) {
            this.setMode(3);
            return false;
        }
        return true;
    }

    private boolean applyGravity() {
        boolean airborne;
        int prevPos;
        airborne = true;
        prevPos = this.posY;
        // Rising (negative speedY) adds 2048 per frame, so -12288 reaches 0 in 6 frames. Falling
        // adds 4096 per frame and is capped at 16384.
        if (this.speedY >= 0) {
            this.speedY += 4096;
            if (this.speedY > 16384) {
                this.speedY = 16384;
            }
        } else {
            this.speedY += 2048;
        }
        this.setPosition(this.posX + this.speedX, this.posY + this.speedY);
        if (this.clampPosition()) {
            if (this.state[1] != this.posX) {
                // With state[6] equal to 2 the horizontal step is undone. Otherwise the X position
                // is snapped to state[1].
                this.posX = this.state[6] == 2 ? this.posX - this.speedX : this.state[1];
                this.speedX = 0;
            }
            int groundGap;
            groundGap = this.state[0] - this.state[2];
            boolean land = this.posY > this.state[2] && prevPos < this.state[2];
            if (!land) {
                // When starting below a ledge state[2] that is higher than the ground state[0], the
                // move is undone and the ledge line is dropped to the ground.
                if (groundGap > 0 && prevPos > this.state[2]) {
                    this.posX = this.posX - this.speedX;
                    this.speedX = 0;
                    this.state[2] = this.state[0];
                }
                if (this.posY <= this.state[2]) {
                    if (groundGap < 0) {
                        this.dropWeapon(true);
                        // Arithmetic shift rounds toward negative infinity, so a speed of -5461
                        // becomes -1366.
                        this.speedX >>= 2;
                    }
                } else {
                    land = true;
                }
            }
            if (land) {
                this.posY = this.state[2];
                this.speedX = 0;
                this.speedY = 0;
                airborne = false;
            }
            this.setPosition(this.posX, this.posY);
        }
        // Returns true while still airborne and false on the frame the player lands on state[2].
        return airborne;
    }

    private boolean isDashHeld() {
        if (!GameCanvas.sequencePending && (GameCanvas.isKeyPressed(262400L, 262400L) || GameCanvas.isDown(262400L, 262400L))) {
            if (this.animId != 6 || Math.abs(this.speedX) >= 5461) {
                return true;
            }
        }
        return false;
    }

    private void applyAttack() {
        int prevPartIndex = this.partIndex;
        // A part index of -1 means no hitbox this frame. The caller's part index is restored at
        // the end.
        this.partIndex = -1;
        int hitType = 0;
        switch (this.animId) {
            case 13:
                if (this.weaponType != 0) {
                    hitType = this.weaponType;
                    this.partIndex = LevelData.animParts[LevelData.animStart[this.weapon.animId] + this.frameIndex];
                }
                break;
            case 14:
                if (this.weaponType != 0
                        && this.frameIndex == LevelData.animLength[this.animId] - 2) {
                    this.dropWeapon(false);
                }
                break;
            case 15:
                if (this.weaponType == 0 || this.shotHit || this.frameIndex != 1) {
                    break;
                }

                int maxDist = GameCanvas.screenWidth << 10;
                Mob victim = null;

                for (int i4 = 0; i4 < GameCanvas.enemyCount; ++i4) {
                    Mob mb = GameCanvas.getEnemy(i4);
                    if (mb != null && mb.interactable && mb.onScreen && mb.mode != 2) {
                        int d = mb.posX - this.posX;
                        // Flag bit 1 means facing left (setSpeedX negates speed then), so the
                        // distance is mirrored to keep "ahead" positive.
                        if (((this.flags & 1) != 0)) {
                            d = d * -1;
                        }
                        if (d >= 0 && d <= maxDist) {
                            this.boundsDirty = true;
                            this.partIndex = 6;
                            int[] curBounds = this.getBounds();
                            // Stretch the attack box to the screen edge in the facing direction
                            if ((this.flags & 1) != 0) {
                                curBounds[0] = GameCanvas.cameraX;
                            } else {
                                curBounds[2] = GameCanvas.cameraX + (GameCanvas.screenWidth << 10);
                            }
                            if (Sprite.boxesOverlap(mb.getBounds(), curBounds)) {
                                victim = mb;
                                // Shrinking curDist makes the loop keep the nearest overlapping
                                // enemy ahead, searched within one screen width.
                                maxDist = d;
                            }
                            this.boundsDirty = true;
                        }
                    }
                }
                if (victim != null && victim.interactable) {
                    victim.onHit2(this.weaponType);
                    this.shotHit = true;
                }
                break;
            default:
                this.partIndex = Player.getAttackIndex(this.animId, this.frameIndex);
                // Equals animId + 2. It is passed to onHit2 of every enemy overlapping the hitbox.
                hitType = 7 + this.animId - 5;
                break;
        }
        if (this.partIndex >= 0) {
            this.boundsDirty = true;
            for (int i3 = 0; i3 < GameCanvas.enemyCount; ++i3) {
                Mob mb = GameCanvas.getEnemy(i3);
                if (mb == null || !mb.interactable || !Sprite.boxesOverlap(mb.getBounds(), this.getBounds())) {
                    continue;
                }
                mb.onHit2(hitType);
            }
            this.boundsDirty = true;
        }
        this.partIndex = prevPartIndex;
    }

    private boolean tryPickUp(boolean onGround) {
        for (int i = 0; i < GameCanvas.pickupCount; ++i) {
            Sprite sprite = GameCanvas.getActorByID(i);
            // Sprites with a positive state[3] or state[4] are skipped.
            if (sprite == null || sprite.state[3] > 0 || sprite.state[4] > 0) {
                continue;
            }
            if (onGround) {
                if (sprite.animId < 17 || sprite.animId > 22) {
                    continue;
                }
            } else if (sprite.animId != 74 && sprite.animId != 75) {
                continue;
            }
            int newWeaponType = GameCanvas.mapKeyToIndex(sprite.animId);
            // While a weapon is held, only a weapon of a different type can be taken, except that
            // weaponType 3 can always be swapped.
            if (this.weaponType == 0 || this.weaponType == 3 || newWeaponType != this.weaponType) {
                int[] ownBounds = this.getBounds();
                if (Sprite.boxesOverlap(sprite.getBounds(), ownBounds)) {
                    // Weapons lying more than 16 << 10 below the ground line state[0] are ignored.
                    if (sprite.posY > this.state[0] + 16384) {
                        continue;
                    }
                    GameCanvas.removeEntity(sprite);
                    this.dropWeapon(true);
                    this.weaponType = newWeaponType;
                    this.weapon = sprite;
                    this.weapon.state[6] = 0;
                    GameCanvas.dirtyFlags |= 8;
                    return true;
                }
            }
        }
        return false;
    }

    final void dropWeapon(boolean drop) {
        if (this.weaponType != 0) {
            this.weapon.partIndex = LevelData.animParts[LevelData.animStart[this.weapon.animId] + (LevelData.animLength[this.weapon.animId] - 1)];
            this.weapon.boundsDirty = true;
            int[] weaponBounds = this.weapon.getBounds();
            int weaponCenterX = weaponBounds[0] + (weaponBounds[2] - weaponBounds[0] >> 1);
            int weaponCenterY = weaponBounds[1] + (weaponBounds[3] - weaponBounds[1] >> 1);
            this.weapon.flags = (this.flags & 1) != 0 ? 1 : 0;
            if (drop) {
                // Animations 17..22 for weaponTypes 1..6 fall in the range that tryPickUp(true)
                // accepts, so a dropped weapon can be picked up again.
                this.weapon.setAnimation(17 + this.weaponType - 1);
                this.weapon.partIndex = this.weaponType == 6 ? 0 : LevelData.animParts[LevelData.animStart[this.weapon.animId] + 0];
                this.weapon.state[2] = this.state[0];
                // A positive state[4] makes tryPickUp skip this sprite, so it cannot be picked up
                // while the value stays above zero.
                this.weapon.state[4] = 8192;
                // The weapon is placed at ground height state[0] for the collision check. The final
                // setPosition below then moves it to the centre of its old bounds.
                this.weapon.setPosition(weaponCenterX, this.state[0]);
                this.weapon.checkCollisions();
                if (this.weaponType == 5 && this.weapon.state[2] == this.state[0]) {
                    weaponBounds[0] -= 24576;
                    weaponBounds[2] += 24576;
                    for (int i = 0; i < GameCanvas.specialCount; ++i) {
                        Sprite block = GameCanvas.activeSpecials[i];
                        int[] blockBounds;
                        if (block == null || block.type != 115 || !Sprite.boxesOverlap(blockBounds = block.getBounds(), weaponBounds)) {
                            continue;
                        }
                        this.weapon.state[2] = blockBounds[3];
                        break;
                    }
                }
                if (this.weapon.state[6] > 0) {
                    this.weapon.partIndex = LevelData.animParts[LevelData.animStart[this.weapon.animId] + 0];
                }
                this.weapon.layer = (byte) (this.layer + 1);
            } else {
                this.weapon.setAnimation(76 + this.weaponType - 4);
                this.weapon.partIndex = LevelData.animParts[LevelData.animStart[this.weapon.animId] + 0];
                // throwSpeeds is indexed by weaponType - 4, so this branch needs a weaponType of 4,
                // 5 or 6.
                this.weapon.state[3] = (this.flags & 1) != 0
                        ? -(Player.throwSpeeds[this.weaponType - 4] << 10)
                        : (Player.throwSpeeds[this.weaponType - 4] << 10);
            }
            this.weapon.setPosition(weaponCenterX, weaponCenterY);
            GameCanvas.registerObject(this.weapon);
            // The rest of the class dereferences weapon whenever weaponType != 0, so these two
            // fields must be cleared together.
            this.weaponType = 0;
            this.weapon = null;
            GameCanvas.dirtyFlags |= 8;
        }
    }

    private void syncWeapon() {
        if (this.weaponType != 0) {
            this.weapon.flags &= ~512;
            // Example: weaponType 2 gives animBase 8. Player animation 0 then maps to weapon
            // animation 31, and the attack animation maps to 38.
            int animBase = (this.weaponType - 1) * 8;
            if (this.animId <= 6) {
                this.weapon.animId = 23 + animBase + this.animId;
            } else if (this.animId == Player.attackAnims[this.weaponType]) {
                this.weapon.animId = 30 + animBase;
            } else {
                // Bit 512 on the weapon means it was not synced this frame. The block below copies
                // the frame state and flags only when that bit is clear.
                this.weapon.flags |= 512;
            }
            if ((this.weapon.flags & 512) == 0) {
                this.weapon.elapsedTicks = this.elapsedTicks;
                this.weapon.frameIndex = this.frameIndex;
                this.weapon.frameTicks = this.frameTicks;
                this.weapon.animDone = this.animDone;
                this.weapon.setPosition(this.posX, this.posY);
                this.weapon.flags = this.flags;
            }
        }
    }

    private void updateSurfaceEffect() {
        if (this.surfaceEffect != null) {
            boolean wasDisabled = (this.surfaceEffect.flags & 768) != 0;
            this.surfaceEffect.flags &= ~768;
            // The surface effect is hidden (bits 768 set) while the player is above cameraLimit2 or
            // in mode 10. A sound plays when it reappears.
            if (this.posY < GameCanvas.cameraLimit2 || this.mode == 10) {
                this.surfaceEffect.flags |= 768;
            } else {
                if (wasDisabled) {
                    Display2.playEffect(8221, 1);
                }
                if (this.animId == 1) {
                    this.surfaceEffect.setAnimation(1);
                } else {
                    if (this.posY < this.state[0]) {
                        this.surfaceEffect.setAnimation(2);
                    } else {
                        this.surfaceEffect.setAnimation(0);
                    }
                }
                this.surfaceEffect.setPosition(this.posX, GameCanvas.cameraLimit2);
                this.surfaceEffect.advanceFrame();
                if (this.surfaceEffect.isFinished() && this.surfaceEffect.animId == 2) {
                    this.surfaceEffect.setAnimation(0);
                }
                this.surfaceEffect.flags = this.flags;
                // Copying the player's flags could bring back the hidden bits 768, so they are
                // cleared again.
                this.surfaceEffect.flags &= ~768;
            }
        }
    }

    private void markDoorOverlaps() {
        if (GameCanvas.itemCount > 0) {
            int prevPartIndex = this.partIndex;
            this.boundsDirty = true;
            this.partIndex = LevelData.animParts[LevelData.animStart[this.animId] + this.frameIndex];
            // The bounds are taken with the position shifted up-left by 16 << 10 and the current
            // frame's part index in place. Both the position and the part index are restored after
            // the loop.
            this.setPosition(this.posX - 16384, this.posY - 16384);
            int[] attackBounds = this.getBounds();
            for (int i = 0; i < GameCanvas.itemCount; ++i) {
                Sprite door;
                if ((door = GameCanvas.getItem(i)) == null || !door.onScreen || door.animId != 0 || this.dead) {
                    continue;
                }
                door.boundsDirty = true;
                if (!Sprite.boxesOverlap(attackBounds, door.getBounds())) {
                    continue;
                }
                door.state[0] = 1;
            }
            this.partIndex = prevPartIndex;
            this.setPosition(this.posX + 16384, this.posY + 16384);
        }
    }

    static int getAttackIndex(int animId, int frameId) {
        if (frameId == GameCanvas.sprites[0].frameCounts[animId] - 1) {
            // Only the last frame of the animation yields a part index (animId - 3, e.g. 7 gives
            // 4). Every other frame gives -1, meaning no hitbox.
            return 2 + animId - 5;
        }
        return -1;
    }

    final void release(boolean unregister) {
        super.release(unregister);
        this.weapon = null;
        this.surfaceEffect = null;
    }

    private boolean isFalling() {
        // The player is grounded when at or below state[2] and, unless state[6] is non-zero, also
        // at or below state[0].
        return !(this.posY >= this.state[2] && (this.state[6] != 0 || this.posY >= this.state[0]));
    }
}
