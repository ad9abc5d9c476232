import javax.microedition.lcdui.Graphics;

final class Mob extends Sprite
{	
	int activateAt;
	int attackKind;
	int maxSpeed;
	int points;
	Sprite section = null;
	int velocityX;
	int velocityY;
	int timer;
	int targetIndex;
	int counter;
	int soundStage;
	int retreats = 0;
	
	// walking speed per type, in pixels per frame
	static final byte[] sizeTable;
	static final byte[] normalTimes;
	static final byte[] hardTimes;
	static final int[] scoreTable;
	int hits = 0;
	boolean interactable = true;
	public static boolean finisherLanded = false;
	
	static {
		// The four tables are indexed by type and hold 45 entries, so only types 0 to 44 may read
		// them. That is why types 85 to 96 skip the lookups below and type 92 borrows row 26. For
		// hazard types this table gives data[5], the walk speed in whole pixels.
		sizeTable = new byte[] { 0, 3, 0, 0, 4, 2, 2, 0, 0, 0, 0, 2, 0, 0, 0, 2, 2, 0, 0, 4, 2, 4, 0, 2, 0, 0, 4, 0, 0, 0, 3, 0, 3, 3, 0, 0, 0, 2, 4, 0, 2, 0, 4, 0, 0 };
		// Starting hits per type. hits is filled from this table once, at construction, using the
		// hardMode setting at that moment.
		normalTimes = new byte[] {5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6, 0, 0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 60,0,0,9,0,30,0,3, 0, 3, 0, 45, 0, 18, 6, 6, 0, 2, 96, 0, 48, 0 };
		hardTimes = new byte[] {5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6, 0, 0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 108, 0, 0, 18, 0, 45, 0, 3, 0, 3, 0, 63, 0, 27, 6, 6, 0, 2, 120, 0, 63, 0 };
		// Points per type, before the hard-mode bonus that addScore adds.
		scoreTable = new int[] { 0, 100, 0, 0, 300, 300, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 200, 0, 0, 300, 300, 300, 0, 5000, 0, 0, 3000, 0, 5000, 0, 300, 0, 500, 200, 6000, 0, 500, 100, 100, 0, 200, 5000, 0, 100000, 0 };
	}
	
	Mob(int kind, FrameData frameData, int anim, int x, int y, int depth, int triggerX, int[] values) 
	{
		super(kind, frameData, anim, x, y, depth, 0, values);
		// A null values array gets only three slots. Any type that reads data[3] or higher must be
		// given a longer array by its creator.
		if(data == null)
		{
			data = new int[3];
		}
		// Positions are fixed point with 10 fraction bits, so triggerX is in pixels: 100 becomes
		// 102400. An activateAt of 0 makes updateIdle activate on its first call.
		activateAt = triggerX << 10;
		if(type == 95) maxSpeed=2048;
		else if(isHazardType())
		{
			int i = type;
			if(type == 92)
			{
				interactable = false;
				i = 26;
			}
			// For hazard types, data[4] keeps the starting hits, which pickAction, decide and the
			// frame cut in updateBoss compare against. data[5] is the walk speed used by
			// setAnimState(1).
			data[4] = GameCanvas.hardMode ? hardTimes[i] : normalTimes[i];
			data[5] = sizeTable[i];
			points = scoreTable[i];
			hits = data[4];
		} else 
		if(type!=96 && type != 89 && type != 87 && type != 86 && type != 85)
		{
			maxSpeed = sizeTable[type] << 10;
			points = scoreTable[type];
			// data[3] picks a variant. Variant 1 of type 1 takes twice the hits, scores twice the
			// points and is drawn with palette 1.
			if(type == 1 && data[3] == 1)
			{
				hits = (GameCanvas.hardMode ? hardTimes : normalTimes)[type]*2;
				points *= 2;
			}
			else if(type == 33 && data[3] == 1) hits = pauseTable[0];
			else hits = (GameCanvas.hardMode ? hardTimes : normalTimes)[type];
			if(type == 17) 
			{
				switch(data[3])
				{
					case 0:
					case 1:
						hits = 5;
						points = 100;
					break;
					case 2:
						// Case 2 gets 300 points below unless achievementSlot is 5.
						if(GameCanvas.achievementSlot == 5)
						{
							points = 1000;
							if(GameCanvas.hardMode) hits = 21;
							break;
						}
						points = 300;
					break;
					case 3:
						hits = GameCanvas.hardMode ? 15:9;
						points = 1000;
					break;
					case 4:
						points = 2000;
						if(GameCanvas.hardMode) hits = 24;
					break;
				}
			}
		}
		else if(type == 89) 
		{
			points = 500;
		}
		section = null;
		attackKind = -1;
		targetIndex = -1;
		// data[0] is the ground line that falling and landing checks use. && binds tighter than
		// ||, so the first test is (animId != 0 && type != 95). Matching types use cameraLimit2,
		// type 40 sits 8 px below it, and all others keep their spawn height.
		data[0] = type == 40 ? GameCanvas.cameraLimit2+(8<<10) : animId!=0 && type != 95 || type == 4 || type == 11 || type == 17 || type == 19 || type == 28 || type == 89 || type == 36 || isHazardType() || type == 86 ? GameCanvas.cameraLimit2 : posY;
		// Both bits start set. updateIdle clears 0x100 once the trigger x is reached.
		flags |= 0x0300;
		// Hazard types are not activated here. updateBoss calls updateIdle from mode 0 while 0x100
		// is still set.
		if(!isHazardType()) this.updateIdle();
	}
	
	// damage dealt by each kind of hit
	static final byte[] pauseTable = { 3, 6, 6, 7, 7, 7, 7, 6 };

	/**
	 * Enters state act. Types with their own state machines are routed away first. For the rest,
	 * act becomes mode, and the switch sets the animation and velocities that update() expects in
	 * that mode.
	 */
	final void onHit(int act)
	{
		if(isHazardType())
		{
			setAnimState(act);
			return;
		} else
		if(type == 17) 
		{
			enterPhase(act);
			return;
		} else
		if(type == 89 || type == 28) 
		{
			updateDescend(act);
			return;
		} else
		if(type == 36) 
		{
			setMode(act);
			return;
		}
		else
		if(type == 43 || type == 87 || type == 86 || type == 85)
		{
			updateWalk(act);
			return;
		}
		mode = act;
		switch(act)
		{
			case 1:
				{
					if(type == 30)
					{
						setAnimation(1);
						return;
					}
					if(type == 37 || type == 38)
					{
						interactable = true;
						setAnimation(2);
					}
					else if(type == 4 || type == 19) setAnimation(0);
					else if(type == 95)
					{
						partIndex = 1;
						hits = 0;
						setAnimation(3);
						// Orders the patrol range so data[5] is the left end and data[4] the right
						// end, both in pixels, with data[6] pointing at the far end. move()
						// depends on data[5] <= data[4].
						if(posX >> 10 < data[4])
						{
							data[6] = 1;
							data[5] = posX >> 10;
						} else
						{
							data[6] = -1;
							data[5] = data[4];
							data[4] = posX >> 10;
						}
					}
					else if(type == 32)
					{
						setAnimation(1);
						// Same range ordering as for type 95.
						if(posX >> 10 < data[4])
						{
							data[6] = 1;
							data[5] = posX >> 10;
						} else
						{
							data[6] = -1;
							data[5] = data[4];
							data[4] = posX >> 10;
						}
					}
					else setAnimation(type == 15 ? 0 : 1);
					// Bit 0 of flags set means move() walks toward +x. This only sets the bit,
					// turning toward a player on the right; types 6 and 20 keep their facing.
					if(posX < GameCanvas.player.posX && type != 6 && type != 20) flags |= 1;
				}
			return;
			case 2:
				{
					if(type == 4 && GameCanvas.achievementSlot == 1) 
					{
						GameCanvas.typeFourKills++;
						if(GameCanvas.typeFourKills == 10 && !GameCanvas.award10) 
						{
							GameCanvas.award10 = true;
							GameCanvas.award10Notice = true;
							// The entry is written at the incremented count, so actionQueue needs
							// room for actionCount + 1.
							GameCanvas.actionQueue[++GameCanvas.actionCount] = 25;
							GameCanvas.counters[10] = System.currentTimeMillis();
						}
					}
					switch(type)
					{
						case 1:	
							{
								if(hits > 0) setAnimation(2);
								else if(animId == 14)
								{
									if(data[3] == 2)
									{
										setAnimation(19);
									} else setAnimation(15);
								}
								else if(animId == 21) setAnimation(16);
								else if(clampPosition() && data[2] > data[0]) setAnimation(2);
								else
								{
									switch(targetIndex) 
									{
										case 1:
											{
												setAnimation(4);
												// The split-off part shares this mob's data array
												// and starts 24 px above it.
												section = new Sprite(type, frames, 0, posX, posY - 24576, layer, 0, data);
												section.setAnimation(6);
												// 2*(1 - 2*d)*maxSpeed is +2*maxSpeed when d is 0
												// and -2*maxSpeed when d is 1, so the body flies
												// away from the player. With maxSpeed 3072 that is
												// 6144 per frame.
												velocityX = 2 * (1 - 2 * (posX > GameCanvas.player.posX ? 0 : 1)) * maxSpeed;
												// 12 px per frame upward. updateSection moves the
												// part with this mob's velocities and adds 2048 per
												// frame.
												velocityY = -12288;
												section.partIndex = 1;
											}
										return;
										case 2:
											{
												setAnimation(11);
												setGroupId(2);
												section = new Sprite(type, frames, 0, posX, posY, layer, 0, data);
												section.setAnimation(5);
											}
										return;
										case 3:
										case 7:
										case 8:
											setAnimation(14);
											// State 5 does not change the animation for type 1, so
											// animation 14 stays while the push runs.
											onHit(5);
										return;
										case 6:
											setAnimation(16);
										break;
										default:
											if(data[3] == 2)
											{
												setAnimation(20);
											} else setAnimation(2);
										break;
									}
								}
							}
						break;
						case 5:
							// With partIndex not 0, type 5 falls through into the shared 4/19/33
							// code.
							if(partIndex == 0)
							{
								int side = 0;
								velocityX = -8192;
								if(posX < GameCanvas.player.posX)
								{
									side = 1;
									velocityX *= -1;
								}
								if(targetIndex == 1)
								{
									setAnimation(7 + side);
									velocityY = 2048;
								} else
								{
									setAnimation(9 + side);
									velocityY = -2048;
								}
								flags &= ~1;
								return;
							}
						case 4:
						case 19:
						case 33:
						{
							int dir;
							if(hits <= 0)
							{
								dir = posX > GameCanvas.player.posX ? 0 : 1;
								// dir*1 sets the facing bit only when dir is 1; it never clears
								// it.
								flags |= dir*1;
							}
							else dir = (flags & 1) == 0 ? 0 : 1;
							// Knock-back runs away from the player, or against the facing once the
							// bit is set. Type 4 walks at 4096, so it is pushed at 8192.
							velocityX = (2 * (1 - dir * 2)) * maxSpeed;
							velocityY = 0;
							// Within 4 px of the ground line the grounded variant plays.
							if(posY >= data[0]-(1<<12)) 
							{
								setAnimation(type == 5 ? 3 : type == 33 ? 6 : 2);
							}
							else setAnimation(type == 5 ? 2 : type == 33 ? 5 : 1);
						}
						break;
						case 6:
							if(hits > 0)
								setAnimation(7);
							else
							{
								setAnimation(8);
								// The two negations cancel, so it flies 16 px per frame away from
								// the player.
								velocityX = -(posX < GameCanvas.player.posX ? -1 : 1)  * -16384;
								velocityY = 0;
								return;
							}
						break;
						case 11:
						{
							if(hits > 0)
							{
								setAnimation(4);
								// The new type 6 mob appears half a box width to the right and
								// half a box height up.
								int halfHeight = Math.abs(getBounds()[1] - getBounds()[3])/2;
								int halfWidth = Math.abs(getBounds()[0] - getBounds()[2])/2;
								Sprite spawn = new Mob(6, GameCanvas.sprites[6], 1, posX+halfWidth, posY-halfHeight, 4, 0, new int[6]);
								Canvas2.playEffect(8224, 1);
								GameCanvas.registerObject(spawn);
								spawn.mode = 9;
								spawn.setAnimation(2);
								spawn.flags |= 1;
								return;
							}
							// Swaps places with the part. The part takes this mob's position and
							// facing, and this mob moves to where the part was.
							int cx = section.posX;
							int cy = section.posY;
							section.posX = posX;
							section.posY = posY;
							section.flags = flags;
							setPosition(cx, cy);
							flags &= ~1;
							setAnimation(6);
							if(targetIndex == 1)
							{
								section.setAnimation(2);
								data[3] = 0;
								return;
							}
							section.setAnimation(1);
						}
						return;
						case 13: setAnimation(0); break;
						case 16:
							{
								switch(targetIndex)
								{
									case 2:
										{
											setAnimation(4);
											setGroupId(2);
										}
									return;
									default: setAnimation(3); break;
								}
							}
						break;
						case 20:
							setAnimation(4);
						break;
						case 21:
							{
								// This is the x offset of the last frame of the current animation.
								// Adding it moves the origin to where that frame was drawn, so the
								// next animation starts from the same spot; an offset of 12 shifts
								// posX by 12288.
								short offset = frames.offsetX[frames.rowStarts[animId]+(frames.countArr[animId]-1)];
								setPosition(posX + (offset<<10), posY);
								setAnimation(6);
							}
						break;
						case 30:
							setAnimation(2);
						break;
						case 32:
							if(data[3] == 1)
							{
								data[3] = 0;
								section.removed = true;
							}
							setAnimation(4);
						break;
						case 37:
						case 38:
							interactable = false;
							setAnimation(4);
						break;
						case 40:
							{
								if(partIndex == 0)
								{
									setAnimation(10);
								} else
								{
									// Faces the player, then moves away at twice walking speed;
									// bit 0 set gives -2*maxSpeed.
									flags = GameCanvas.player.posX > posX ? flags | 1 : flags & ~1;
									velocityX = ((flags & 1) != 0 ? -2 : 2) * maxSpeed;
									velocityY = 0;
									setAnimation(8);
								}
							}
						break;
						case 41:
							{
								GameCanvas.tryUnlockAchievement();
								if(!GameCanvas.award8) 
								{
									GameCanvas.award8 = true;
									GameCanvas.award8Notice = true;
									GameCanvas.actionQueue[++GameCanvas.actionCount] = 21;
									GameCanvas.counters[8] = System.currentTimeMillis();
								}
								Canvas2.playEffect(8232, 1); 
								setAnimation(3);
							}
						break;
						case 96:
							setAnimation(3);
						break;
						default:
							setAnimation(2);
						break;
					}
				}
			return;
			case 3:
			{
				velocityY = 0;
				if(type == 42) 
				{
					velocityX = -2048;
					setAnimation(1);
				}
				else if(type == 5)
				{
					setAnimation(12);
				}
				else if(type == 21)
				{
					short offset = frames.offsetX[frames.rowStarts[animId]+(frames.countArr[animId]-1)];
					setPosition(posX + (offset<<10), posY);
					flags &= ~1;
					velocityX = 6144;
					if(animId == 3) 
					{
						velocityX = -6144;
						flags |= 1;
					}
					velocityY = 10240;
					setAnimation(9);
				}
				else setAnimation(7);
			}
			return;
			case 4:
				setAnimation(type == 42 ? 1 : 8);
			return;
			case 5:
			{
				// 1 << 13 is 8 px per frame, pushing away from the player.
				velocityX = (posX < GameCanvas.player.posX ? -(1 << 13) : (1 << 13));
				if(type == 11)			
				{
					velocityX = 0;
					setAnimation(7);
				}
				else if(type == 41)
				{
					setAnimation(2);
					return;
				}
				else if(type == 1)			
				{
					velocityY = 0;
					// When the corrected y in data[2] lies below the ground line data[0], the push
					// is dropped.
					if(clampPosition() && data[2] > data[0]) velocityX = 0;
				} 
				else if(type == 5) setAnimation(6);
				else if(type == 21)
				{
					flags &= ~1;
					// Re-anchors to the bottom centre of the current box.
					setPosition(getBounds()[0]+((getBounds()[2]-getBounds()[0])/2), getBounds()[3]);
					if(posX < GameCanvas.player.posX) 
					{
						setAnimation(3);
					} else setAnimation(2);
					return;
				}
				else setAnimation(2);
				if(type != 20)
				flags = posX > GameCanvas.player.posX ? flags & ~1 : flags | 1;
				// Frames of knock-back. Mode 5 in update() counts them down, then walks on or
				// dies.
				timer = 6;
			}
			return;
			case 6:
				{
					// While GameCanvas.bossActive is set no attack starts; type 5 leaves through
					// state 2 instead.
					if(GameCanvas.bossActive) 
					{
						if(type == 5) onHit(2);
						return;
					}
					switch(type)
					{
						case 2:
						case 13:
						case 20:
							{
								section = new Sprite(3, GameCanvas.sprites[3], 0, posX, posY, layer, 0, new int[3]);
								if(type == 2) section.setAnimation(0);
								else if(type == 13) section.setAnimation(1);
								else if((flags & 1) != 0) section.setAnimation(3);
								else section.setAnimation(2);
								if(type == 20)
								{
									setAnimation(3);
									partIndex = 1;
									partChanged = true;
									return;
								}
								setAnimation(1);
							}
						break;
						case 5:
							setAnimation(partIndex == 0 ? 4 : 0);
						break;
						case 6:
							// Player animation 5 ends the grab at once. It scores only if hits had
							// not already reached 0.
							if(GameCanvas.player.animId == 5) 
							{
								if(hits != 0)
									addScore();
								hits = 0;
								Canvas2.playEffect(8219, 1);
								onHit(2);
								return;
							}
							interactable = false;
							setAnimation(10);
							// data[4] records the player's facing at the grab; updateAttack costs
							// a hit each time it flips.
							if((GameCanvas.player.flags & 1) != 0) data[4] = 1;
							else data[4] = 0;
						return;
						case 7:
							setAnimation(1);
						break;
						case 11:
							setAnimation(0);
						break;
						case 16:
							setAnimation(2);
						break;
						case 21:
							{
								flags &= ~0x800;
								short offset = frames.offsetX[frames.rowStarts[animId]+(frames.countArr[animId]-1)];
								setPosition(posX + (offset<<10), posY);
								setAnimation(animId == 2 ? 4 : 5);
							}
						break;
						default: return;
					}
				}
			return;
			case 8: setAnimation(0); return;
			case 9: setAnimation(0); return;
			case 10:
				{
					// Variant 0 plays animation 3 and variant 1 plays animation 6.
					setAnimation(3 + data[3]*3);
					int dir = (flags & 1) != 0 ? 1 : -1;
					if(data[3] == 1)
					{
						// Variant 1 jumps 5 px across and 4 up per frame; variant 0 jumps 10
						// across and 16 up.
						velocityX = dir*5120;
						velocityY = -4096;
						return;
					}
					velocityX = dir*10240;
					velocityY = -16384;
				}
			return;
			case 11:
				if(posX < GameCanvas.player.posX)
				{
					flags |= 1;
					velocityX = 6144;
				}
				else velocityX = -6144;
				velocityY = 0;
				setAnimation(type == 42 ? 0 : type == 40 ? 4 : 12);
			return;
			case 12:
				if(posX < GameCanvas.player.posX) flags |= 1;
				velocityX = 0;
				setAnimation(2);
			return;
			case 13: setAnimation(0); return;
			case 14:
				flags = GameCanvas.player.posX > posX ? flags | 1 : flags & ~1;
				interactable = false;
				hits = GameCanvas.hardMode ? hardTimes[type] : normalTimes[type];
				setAnimation(1);
			return;
			case 16:
				velocityX = posX > GameCanvas.player.posX ? -2048 : 2048;
				velocityY = animId == 0 ? -(1 << 12) : (1 << 12);
				setAnimation(2);
			return;
			case 17:
				Canvas2.playEffect(8233, 1);
				setAnimation(3);
			return;
			case 18:
				{
					interactable = false;
					followPlayer();
				}
			return;
			case 19: setAnimation(1); return;
			case 20:
				flags |= 0x800;
				setAnimation(8);
			return;
			case 33:
				{
					setAnimation(4);
					// While bossActive is set, isContactAttacker returns false and state 6 starts
					// no attack.
					GameCanvas.bossActive = true;
					// Snaps onto the player, takes the player's facing and draws one layer above.
					setPosition(GameCanvas.player.posX, GameCanvas.player.posY);
					flags = (GameCanvas.player.flags & 1) != 0 ? flags | 1 : flags & ~1;
					GameCanvas.player.dismount(true);
					GameCanvas.player.onHit(0);
					setGroupId(GameCanvas.player.layer+1);
				}
			return;
			case 35:
				if(type == 1) setAnimation(0);
				if(type == 5) setAnimation(11);
			return;
			default:
			return;
		}
	}

	// moves vertically between the two turning bands; true when it hits the lower limit
	private boolean bob(int accel, int top, int bottom, int maxY, int minY)
	{
		// Near a band edge, speed halves each frame and flips to accel once it drops under 512
		// going down (above -1024 going up). Between the bands it accelerates by accel. With accel
		// 1638: 8000, 4000, 2000, 1000, 500, then -1638.
		if(velocityY >= 0)
		{
			if(posY > bottom)
			{
				velocityY /= 2;
				if(velocityY < 512) velocityY = -accel;
			}
			else velocityY += accel;
		}
		else if(posY < top)
		{
			velocityY /= 2;
			if(velocityY > -1024) velocityY = accel;
		}
		else velocityY -= accel;
		setPosition(posX + velocityX, posY + velocityY);
		if(posY > maxY)
		{
			velocityY = -accel;
			posY = maxY;
			setPosition(posX, posY);
			return true;
		}
		if(posY < minY)
		{
			velocityY = accel;
			posY = minY;
			setPosition(posX, posY);
		}
		return false;
	}

	/**
	 * Runs each frame in mode 0 until the trigger is reached, then picks the first state for the
	 * type. Several cases fall through on purpose.
	 */
	private void updateIdle()
	{
		// A null player counts as reached, so mobs built before the player exists activate at
		// once.
		if(activateAt == 0 || GameCanvas.player == null || GameCanvas.player.posX >= activateAt)
		{
			flags &= ~0x100;
			int next;
			switch(type)
			{
				case 1:
					if(data[3] == 3)
					{
						posY = data[0];
						next = 11;
						break;
					}
					// Starting more than 16 px above the ground line, it falls first in state 3.
					// Otherwise case 1 falls through to be put on the line.
					if(posY < data[0] - 16384)
					{
						velocityX = 0;
						next = 3;
						break;
					}
				case 15:
					posY = data[0];
					next = 1;
				break;
				case 11:
					// The part sits one frame height above the body.
					section = new Sprite(type, frames, 0, posX, posY - (frames.heights[partIndex] << 10), layer, 0, new int[3]);
					section.setAnimation(6);
					data[4] = 0;
					if(animId == 0)
					{
						velocityX = 0;
						velocityY = 0;
						data[4] = 1;
						data[3] = 1;
						next = 6;
						break;
					}
					// Falls through to next = 8.
					flags |= 1;
				case 2:
				case 7:
				case 13:
				case 24:
					next = 8;
				break;
				case 5:
					if(posY < data[0] - 16384)
					{
						velocityX = 0;
						next = 3;
						break;
					}
					posY = data[0];
					next = 1;
				break;
				case 16:
					// Falls through to case 6 and state 9.
					Canvas2.playEffect(8221, 1);
				case 6:
					next = 9;
				break;
				case 17:
					// onHit routes type 17 to enterPhase, so this starts phase 50 and no further
					// onHit is wanted.
					onHit(50);
					partIndex = data[3];
				return;
				case 28:
					onHit(60);
					section = new Sprite(88, frames, 0, posX, posY, layer, 0, null);
					section.flags |= 0x300;
					partIndex = 0;
				return;
				case 30:
					if(data[3] > posX >> 10) flags |= 1;
					interactable = false;
					next = 8;
				break;
				case 32:
					{
						int[] values;
						(values = new int[8])[0] = GameCanvas.cameraLimit2;
						// The part starts 32 px below the top of the box, with cameraLimit2 as its
						// ground line. Case 32 then falls into default.
						section = new Sprite(type, frames, 0, posX, getBounds()[1] + 32768, layer, 0, values);
						section.setAnimation(3);
					}
				// default sits before the later cases in the text but only catches types that are
				// not listed.
				default:
					if(isHazardType())
					{
						decide();
						return;
					}
					next = 1;
				break;
				case 33:
					if(data[3] == 1)
					{
						next = 12;
						break;
					}
					next = 1;
				break;
				case 36:
					next = 0;
				break;
				case 40:
					setAnimation(posY > GameCanvas.cameraLimit2 / 2 ? 0 : 1);
					next = 15;
				break;
				case 41:
					GameCanvas.musicId = 28;
					GameCanvas.music(1);
					GameCanvas.bossStartClock = GameCanvas.clock;
					next = 19;
				break;
				case 42:
					if(data[3] == 0)
					{
						posY = data[0];
						next = 11;
						break;
					}
					partIndex = 1;
					velocityX = 0;
					next = 3;
				break;
				case 43:
					GameCanvas.bossStartClock = GameCanvas.clock;
					next = 35;
				break;
				case 87:
					next = 69;
				break;
				case 89:
					onHit(65);
					partIndex = 1;
				return;
				case 96:
					next = 2;
				break;
			}
			// Cases that pick a state with break enter it here. Cases that start their own state
			// return instead.
			onHit(next);
		}
	}

	/**
	 * One frame of walking in mode 1. Types 95 and 32 patrol between data[5] and data[4] (in
	 * pixels) with data[6] as the direction. All others walk by the facing bit at maxSpeed.
	 */
	private void move()
	{
		if(type == 1 && clampPosition() && data[2] > data[0]) onHit(2);
		int oldX = posX;
		int dir = -1;
		if(type != 95 && type != 32)
		{
			if((flags & 1) != 0) dir = 1;
		} else
		{
			setPosition(posX + data[6] * maxSpeed, posY);
			// Shift binds looser than minus, so this is |posX - player.posX| in pixels. Within 16
			// px the carried part is released.
			if(type == 32 && data[3] == 1 && Math.abs(posX - GameCanvas.player.posX >> 10) <= 16)
			{
				data[3] = 0;
				velocityX = 0;
				velocityY = 0;
				section.partIndex = 1;
				section.setAnimation(2);
			}
			if(data[6] == 1 && posX >> 10 >= data[4])
			{
				if(type == 32)
				{
					// data[7] counts pause frames at each end. The mob stands 10 frames with
					// maxSpeed 0, then turns and restores its table speed.
					data[7]++;
					if(data[7] <= 10) maxSpeed = 0;
					else
					{
						data[7] = 0;
						flags &= ~1;
						maxSpeed = sizeTable[type] << 10;
						data[6] = -1;
						if(section != null) section.flags &= ~1;
						// After the pause the range slides 32 px toward the player, but only while
						// it stays more than 32 px from either world edge. Range 100..200 with the
						// player at 60 becomes 68..168.
						if(data[5] >= GameCanvas.player.posX >> 10 && data[5] - 32 > 32)
						{
							data[4] -= 32;
							data[5] -= 32;
						}
						else if(data[4] <= GameCanvas.player.posX >> 10 && data[4] + 32 < (GameCanvas.worldWidth >> 10) - 32)
						{
							data[4] += 32;
							data[5] += 32;
						}
					}
				}
				else data[6] = -1;
			}
			else if(posX >> 10 <= data[5])
			{
				if(type == 32)
				{
					data[7]++;
					if(data[7] <= 10) maxSpeed = 0;
					else
					{
						data[7] = 0;
						flags |= 1;
						maxSpeed = sizeTable[type] << 10;
						data[6] = 1;
						if(section != null) section.flags |= 1;
						if(data[5] >= GameCanvas.player.posX >> 10 && data[5] - 32 > 32)
						{
							data[4] -= 32;
							data[5] -= 32;
						}
						else if(data[4] <= GameCanvas.player.posX >> 10 && data[4] + 32 < (GameCanvas.worldWidth >> 10) - 32)
						{
							data[4] += 32;
							data[5] += 32;
						}
					}
				}
				else data[6] = 1;
			}
			if(data[6] == 1) dir = 1;
		}
		setPosition(posX + dir * maxSpeed, posY);
		// Type 21 stops at data[3], the x in pixels its spawner in updateDying chose.
		if(type == 21 && ((flags & 1) != 0 ? posX >> 10 >= data[3] : posX >> 10 <= data[3]))
		{
			flags |= 0x800;
			onHit(8);
		}
		if(type == 37 || type == 38)
		{
			// Again (player.posX - posX) >> 10. It turns back toward the player once the player is
			// more than 80 px behind.
			int dist = GameCanvas.player.posX - posX >> 10;
			if((flags & 1) != 0)
			{
				if(-dist > 80) flags &= ~1;
			}
			else if(dist > 80) flags |= 1;
		}
		if(type == 6)
		{
			// Screen x in pixels. Within 32 px of the edge it moves toward, type 6 leaves through
			// state 2.
			int screenX = GameCanvas.viewX + (posX - GameCanvas.cameraX >> 10);
			if((flags & 1) != 0 ? screenX > GameCanvas.viewX + GameCanvas.screenWidth - 32 : screenX < GameCanvas.viewX + 32) onHit(2);
		}
		else if(clampPosition())
		{
			// After clampPosition returns true, this code treats data[1] and data[2] as the
			// corrected x and y. A changed x is a wall. A lower corrected y starts a fall with a 2
			// px push, and a raised one also counts as a wall. At a wall, x is put back and the
			// mob turns round.
			boolean blocked = data[1] != posX;
			if(data[2] != posY)
			{
				if(posY <= data[2] && type != 4 && type != 19)
				{
					if(type != 20)
					{
						velocityX = (flags & 1) != 0 ? 2048 : -2048;
						onHit(3);
					}
				}
				else blocked = true;
			}
			if(blocked)
			{
				posX = oldX;
				flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
			}
		}
		else if(posY < data[0] && type != 4 && type != 19)
		{
			if(type == 1)
			{
				velocityX = 0;
				mode = 3;
				return;
			}
			if(type == 5)
			{
				if((flags & 1) != 0)
				{
					flags &= ~1;
					return;
				}
				flags |= 1;
				return;
			}
			posY = data[0];
			return;
		}
		setPosition(posX, posY);
		if(isContactAttacker())
		{
			// 16384 is 16 px between the two boxes.
			if(Sprite.distance(getBounds(), GameCanvas.player.getBounds()) <= 16384)
			{
				onHit(6);
				return;
			}
		}
		else if(interactable && touchesPlayer() && type != 32)
		{
			if(type == 6)
			{
				// data[5] counts grab frames from zero. updateAttack hurts the player every frame
				// once it reaches 30.
				data[5] = 0;
				onHit(6);
				if(layer != 4)
				{
					setGroupId(4);
					return;
				}
			} else
			{
				if(type == 95 && !GameCanvas.bossActive)
				{
					int[] box = getBounds();
					int dx;
					// Type 95 grabs only when the player's x is within half its box width.
					if(Math.abs(dx = posX - GameCanvas.player.posX) < (box[2] - box[0]) / 2)
					{
						if(dx < 0) flags |= 1;
						onHit(33);
					}
					return;
				}
				// A player partIndex of 7 blocks contact damage, except from type 42.
				if(GameCanvas.player.partIndex != 7 || type == 42) GameCanvas.player.hurt();
			}
		}
	}

	/**
	 * Mode 6. Cases that break fall through to the player.hurt() at the end; cases that must not
	 * hurt return.
	 */
	private void updateAttack()
	{
		switch(type)
		{
			case 2:
			case 13:
				if(isAnimationFinished()) onHit(2);
			return;
			case 5:
				if(partIndex == 1)
				{
					setPosition(posX + velocityX, posY + velocityY);
					if(clampPosition())
					{
						if(data[1] != posX) posX -= velocityX;
						if(data[2] != posY) posY = data[2];
						setPosition(posX, posY);
						onHit(2);
					}
					if(touchesPlayer() && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
					if(posY >> 10 < 48) setGroupId(6);
					return;
				}
			default:
				{
					// Faces the player and gives up the attack when farther than 16 px or when
					// bossActive is set.
					flags = posX < GameCanvas.player.posX ? flags | 1 : flags & ~1;
					if(GameCanvas.bossActive || Sprite.distance(getBounds(), GameCanvas.player.getBounds()) > 16384)
					{
						onHit(1);
						return;
					}
					if(!interactable) return;
					if(type == 16)
					{
						// For one frame the part is switched to 1 only to test overlap, then put
						// back.
						if(frameIndex == 1)
						{
							partIndex = 1;
							partChanged = true;
							if(Sprite.intersects(getBounds(), GameCanvas.player.getBounds()) && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
							partIndex = 0;
							partChanged = true;
						}
						return;
					}
					// Type 5 hurts only on frame 1.
					if(type == 5 ? frameIndex != 1 || GameCanvas.player.partIndex == 7 : GameCanvas.player.partIndex == 7) return;
				}
			break;
			case 6:
				// Scores only when hits ran out, not when a boss took over.
				if(hits == 0 || GameCanvas.bossActive)
				{
					if(!GameCanvas.bossActive) addScore();
					else hits = 0;
					onHit(2);
				}
				// After 30 frames held, every further frame hurts the player.
				if(data[5] == 30) GameCanvas.player.hurt();
				else data[5]++;
				// Each change in the player's facing costs one hit and mirrors the mob. Player
				// animation 5 or 6 on the mob's side ends the grab.
				if((GameCanvas.player.flags & 1) != 0)
				{
					if(data[4] == 0)
					{
						data[4] = 1;
						hits--;
						flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					if((GameCanvas.player.animId == 6 || GameCanvas.player.animId == 5) && (flags & 1) != 0)
					{
						hits = 0;
						Canvas2.playEffect(8219, 1);
					}
				} else
				{
					if(data[4] == 1)
					{
						data[4] = 0;
						hits--;
						flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					if((GameCanvas.player.animId == 6 || GameCanvas.player.animId == 5) && (flags & 1) == 0)
					{
						hits = 0;
						Canvas2.playEffect(8219, 1);
					}
				}
				// Pins the mob one frame width to the player's left when bit 0 is set, else to the
				// right, and half a frame height lower.
				setPosition((flags & 1) != 0 ? GameCanvas.player.posX - (frames.width(frames.frameIds[frames.rowStarts[animId] + frameIndex]) << 10) : GameCanvas.player.posX + (frames.width(frames.frameIds[frames.rowStarts[animId] + frameIndex]) << 10),
						GameCanvas.player.posY + (frames.heights[frames.frameIds[frames.rowStarts[animId] + frameIndex]] / 2 << 10));
			return;
			case 7:
				// Hurts only on the middle frames of the animation.
				if(frameIndex != 0 && frameIndex != frames.countArr[animId] - 1 && touchesPlayer()) break;
			return;
			case 11:
				setPosition(posX + velocityX, posY + velocityY);
				section.setPosition(section.posX + velocityX, section.posY + velocityY);
				// data[3] is the vertical direction. While it is 1 the drop speeds up by 2048 each
				// frame; at -1 it rises at -maxSpeed.
				if(data[3] > 0) velocityY += data[3] * 2048;
				if(interactable && touchesPlayer() && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
				// 8 px above the ground line it turns upward. At 8 px above the world top it turns
				// down again.
				if(data[0] - posY <= 8192)
				{
					data[3] = -1;
					velocityY = -maxSpeed;
					posY = data[0] - 8192;
					section.posY = posY - (frames.heights[partIndex] << 10);
					return;
				}
				if(posY <= -8192)
				{
					data[3] = 1;
					velocityY = data[3] * 2048;
					posY = -8192;
					section.posY = posY - (frames.heights[partIndex] << 10);
				}
			return;
			case 20:
				if(isAnimationFinished())
				{
					partIndex = 0;
					partChanged = true;
					onHit(1);
				}
			return;
			case 21:
				partChanged = true;
				if(isAnimationFinished())
				{
					short offset = frames.offsetX[frames.rowStarts[animId] + (frames.countArr[animId] - 1)];
					setPosition(posX + (offset << 10), posY);
					if(animId == 5) flags |= 1;
					onHit(20);
				}
				if(touchesPlayer() && GameCanvas.player.partIndex != 7) break;
			return;
		}
		GameCanvas.player.hurt();
	}

	private void updateDying()
	{
		switch(type)
		{
			case 1:
				if(animId != 9 && isAnimationFinished())
				{
					if(data[3] == 2 && hits <= 0)
					{
						int[] values = new int[4];
						int side = 0;
						Mob spawn;
						// A mob in the left half spawns a type 21 64 px off the left edge, unless
						// the camera is within 128 px of the world start; then it spawns off the
						// right. The right half mirrors this. values[3] gets the edge of this box
						// facing the spawn side, in pixels, where the newcomer stops.
						if(posX - GameCanvas.cameraX >> 10 < GameCanvas.screenWidth >> 1)
						{
							values[3] = getBounds()[0] >> 10;
							int spawnX;
							if(GameCanvas.cameraX >> 10 > 128)
							{
								side = 1;
								spawnX = GameCanvas.cameraX - 65536;
							} else
							{
								spawnX = GameCanvas.cameraX + (GameCanvas.screenWidth + 64 << 10);
								values[3] = getBounds()[2] >> 10;
							}
							// side is passed as triggerX, so activateAt is 0 or 1024.
							spawn = new Mob(21, GameCanvas.sprites[21], 0, spawnX, GameCanvas.cameraLimit2, layer, side, values);
						} else
						{
							values[3] = getBounds()[2] >> 10;
							int spawnX;
							if((GameCanvas.cameraX >> 10) + GameCanvas.screenWidth < (GameCanvas.worldWidth >> 10) - 128)
							{
								spawnX = GameCanvas.cameraX + (GameCanvas.screenWidth + 64 << 10);
							} else
							{
								side = 1;
								spawnX = GameCanvas.cameraX - 65536;
								values[3] = getBounds()[0] >> 10;
							}
							spawn = new Mob(21, GameCanvas.sprites[21], 0, spawnX, GameCanvas.cameraLimit2, layer, side, values);
						}
						GameCanvas.registerObject(spawn);
						setGroupId(layer - 1);
						setAnimation(9);
						return;
					}
					removed = true;
					flags |= 0x200;
					return;
				}
			break;
			case 2:
			case 13:
			break;
			case 5:
				if(partIndex == 0)
				{
					if(isAnimationFinished())
					{
						partIndex = 1;
						partChanged = true;
						hits = 1;
						// Moves to the end of the last frame, then re-enters state 6 as the
						// airborne part 1 with one hit.
						int nx = posX + (frames.offsetX[frames.rowStarts[animId] + (frames.countArr[animId] - 1)] << 10);
						int ny = posY + (frames.offsetY[frames.rowStarts[animId] + (frames.countArr[animId] - 1)] << 10);
						if(animId == 8 || animId == 10) flags |= 1;
						setPosition(nx, ny);
						onHit(6);
					}
					return;
				}
			case 4:
			case 19:
			case 33:
			case 40:
				// Only each type's falling animation runs physics, with 2048 per frame as gravity.
				// On landing the next animation plays; type 40 lands only on the ground line.
				if(type == 5 && animId == 2 || type == 4 && animId == 1 || type == 19 && animId == 1 || type == 33 && animId == 5 || type == 40 && animId == 8)
				{
					setPosition(posX + velocityX, posY + velocityY);
					velocityY += 2048;
					if(clampPosition())
					{
						if(data[1] != posX) posX -= velocityX;
						if(data[2] != posY)
						{
							if(type == 40)
							{
								if(posY >= data[0])
								{
									posY = data[0];
									setAnimation(animId + 1);
								}
							} else
							{
								posY = data[2];
								setAnimation(animId + 1);
							}
						}
					}
					setPosition(posX, posY);
					return;
				}
			// Also reached by fall-through when the types above are not in a falling animation.
			default:
				if(!isAnimationFinished()) return;
				removed = true;
				flags |= 0x200;
			return;
			case 6:
				if(animId == 8)
				{
					int screenX;
					// More than 32 px outside either screen edge it switches to animation 9 while
					// still drifting.
					if((screenX = GameCanvas.viewX + (posX - GameCanvas.cameraX >> 10)) > GameCanvas.screenWidth + 32) setAnimation(9);
					if(screenX < -32) setAnimation(9);
					setPosition(posX + velocityX, posY);
					return;
				}
				if(isAnimationFinished())
				{
					removed = true;
					flags |= 0x200;
				}
			return;
			case 11:
				if(animId == 4 && isAnimationFinished()) setAnimation(5);
			return;
			case 17:
				if(isAnimationFinished())
				{
					removed = true;
					flags |= 0x200;
					GameCanvas.stageEvent = true;
				}
			return;
			case 20:
				if(isAnimationFinished())
				{
					if(section == null)
					{
						removed = true;
						return;
					}
					flags |= 0x200;
				}
			return;
			case 37:
			case 38:
				if(isAnimationFinished()) onHit(13);
			return;
			case 41:
				interactable = false;
				if(animId == 3)
				{
					if(isAnimationFinished())
					{
						setAnimation(5);
						section = new Sprite(type, frames, 0, posX, posY, layer, 0, data);
						section.setAnimation(6);
						// Ends every other mob and sets data[2] to 2 on objects of type 116.
						for(int i = 0; i < GameCanvas.mobCount; i++)
						{
							Mob mob;
							if((mob = GameCanvas.getMob(i)) != null && mob != this)
							{
								mob.interactable = false;
								mob.onHit(2);
							}
						}
						for(int i = 0; i < GameCanvas.objectCount; i++)
						{
							Sprite object;
							if((object = GameCanvas.objects[i]).type == 116) object.data[2] = 2;
						}
					}
					return;
				}
				if(animId == 5)
				{
					if(isAnimationFinished()) setAnimation(4);
					return;
				}
				if(isAnimationFinished())
				{
					GameCanvas.finishStage();
					rewind();
				}
			return;
			case 96:
				if(isAnimationFinished())
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				if(frameIndex == 0)
				{
					setPosition(posX + velocityX, posY + velocityY);
					velocityY += 2048;
					if(clampPosition() && data[2] != posY)
					{
						// Lands with the origin half a frame height below the floor and steps to
						// the next frame by hand.
						posY = data[2] + (frames.heights[frames.frameIds[frames.rowStarts[animId] + 0]] >> 1 << 10);
						frameIndex++;
						frameTick = 0;
					}
					setPosition(posX, posY);
				}
			return;
		}
		if(isAnimationFinished()) rewind();
	}

	private void updateJump()
	{
		if(type == 1 && animId == 13 || type == 42 && animId == 2 || type == 40 && animId == 5)
		{
			setPosition(posX + velocityX, posY + velocityY);
			velocityY += 2048;
			if(clampPosition())
			{
				if(data[1] != posX)
				{
					posX -= velocityX;
					// A wall reverses it at 6 px per frame.
					if((flags & 1) != 0)
					{
						flags &= ~1;
						velocityX = -6144;
					} else
					{
						flags |= 1;
						velocityX = 6144;
					}
				}
				if(data[2] < posY)
				{
					if(type == 40)
					{
						if(data[2] == data[0])
						{
							posY = data[2];
							setAnimation(4);
						}
					}
					else if(type == 1)
					{
						// Type 1 is removed once the top of its box is below cameraLimit2.
						if(getBounds()[1] > GameCanvas.cameraLimit2)
						{
							removed = true;
							flags |= 0x200;
						} else
						{
							posY = data[2];
							setAnimation(12);
						}
					} else
					{
						posY = data[2];
						setAnimation(0);
					}
				}
				setPosition(posX, posY);
			}
			if(touchesPlayer())
			{
				if(type == 40)
				{
					onHit(18);
					return;
				}
				if(GameCanvas.player.partIndex != 7)
				{
					GameCanvas.player.hurt();
					return;
				}
				if(type == 42)
				{
					GameCanvas.player.hurt();
					return;
				}
			}
		}
		else if(isAnimationFinished())
		{
			// Takeoff at 24 px per frame upward for type 42 and 16 for the others.
			velocityY = type == 42 ? -24576 : -16384;
			if(type == 42) setAnimation(2);
			else if(type == 40) setAnimation(5);
			else
			{
				if(getBounds()[1] > GameCanvas.cameraLimit2)
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				setAnimation(13);
			}
		}
	}

	private void updateHop()
	{
		if(animId != 3 && animId != 4)
		{
			if(isAnimationFinished())
			{
				velocityY = -20480;
				setAnimation(3);
			}
		} else
		{
			setPosition(posX + velocityX, posY + velocityY);
			velocityY += 2048;
			if(clampPosition())
			{
				if(data[2] != posY)
				{
					posY = data[2];
					setAnimation(2);
				}
				setPosition(posX, posY);
			}
			if(animId == 3 && velocityY > 0) setAnimation(4);
			if(touchesPlayer() && GameCanvas.player.partIndex != 7)
			{
				GameCanvas.player.hurt();
			}
		}
	}

	/**
	 * Runs the part's own update, then the type-specific steps. A break drops the part.
	 */
	private void updateSection()
	{
		if(section != null)
		{
			section.update();
			switch(section.type)
			{
				case 1:
					if(section.animId == 6)
					{
						section.setPosition(section.posX + velocityX, section.posY + velocityY);
						velocityY += 2048;
						if(section.clampPosition())
						{
							if(section.data[1] != section.posX) section.posX -= velocityX;
							if(section.data[2] != section.posY)
							{
								section.posY = data[2];
								section.setAnimation(10);
								section.loops = 1;
							}
							section.setPosition(section.posX, section.posY);
						}
						return;
					}
					if(section.isAnimationFinished()) break;
				return;
				case 3:
					// Keeps the part's hit index in step with its current frame id.
					if(section.frames.frameIds[section.frames.rowStarts[section.animId] + section.frameIndex] != section.partIndex)
					{
						section.partIndex = section.frames.frameIds[section.frames.rowStarts[section.animId] + section.frameIndex];
						section.partChanged = true;
					}
					if(Sprite.intersects(section.getBounds(), GameCanvas.player.getBounds())) GameCanvas.player.hurt();
					if(section.isAnimationFinished())
					{
						if(section.animId == 4)
						{
							section = null;
							if(type == 20) setGroupId(layer + 1);
							return;
						}
						short dy = section.frames.offsetY[section.frames.rowStarts[section.animId] + (section.frames.countArr[section.animId] - 1)];
						short dx = section.frames.offsetX[section.frames.rowStarts[section.animId] + (section.frames.countArr[section.animId] - 1)];
						section.setPosition(section.posX + (dx << 10), section.posY + (dy << 10));
						if(animId == 3) setGroupId(layer - 1);
						section.setAnimation(4);
					}
				return;
				case 11:
					if(section.animId == 6) return;
					// Three frames before animation 2 ends, one type 96 spawns 24 px above the
					// part. data[3] blocks a second spawn.
					if(section.animId == 2 && section.frameIndex == section.frames.countArr[section.animId] - 3 && data[3] == 0)
					{
						data[3] = 1;
						GameCanvas.registerObject(new Mob(96, GameCanvas.sprites[11], 1, posX, section.posY - 24576, layer, 0, new int[6]));
					}
				// Case 11 falls into default.
				default:
					if(!section.isAnimationFinished()) return;
				break;
				case 32:
					// data[3] is 1 while the part is carried at the front edge, 40 px below the
					// top. It is 0 while the part falls under gravity. It is 2 once the part lands
					// or hits the player; the part then keeps moving until it touches ground and
					// is dropped.
					if(data[3] == 1)
					{
						if((flags & 1) != 0)
						{
							section.setPosition(getBounds()[2], getBounds()[1] + 40960);
							return;
						}
						section.setPosition(getBounds()[0], getBounds()[1] + 40960);
						return;
					}
					if(data[3] == 0)
					{
						section.setPosition(section.posX + velocityX, section.posY + velocityY);
						velocityY += 2048;
						if(section.clampPosition())
						{
							if(section.data[2] != section.posY)
							{
								section.posY = section.data[2];
								velocityX = (flags & 1) != 0 ? 4096 : -4096;
								velocityY = -32;
							}
							section.setPosition(section.posX, section.posY);
							data[3] = 2;
						}
						if(Sprite.intersects(section.getBounds(), GameCanvas.player.getBounds()))
						{
							GameCanvas.player.hurt();
							data[3] = 2;
							velocityX = (flags & 1) != 0 ? 4096 : -4096;
							velocityY = -32;
						}
						return;
					}
					section.setPosition(section.posX + velocityX, section.posY + velocityY);
					velocityY += 2048;
					if(section.clampPosition()) break;
				return;
			}
			section = null;
		}
	}

	/**
	 * Hazard types run updateBoss, which calls super.update itself. Every other path calls it here
	 * first and stops if that removed the mob.
	 */
	final void update()
	{
		if(isHazardType())
		{
			updateBoss();
			return;
		}
		super.update();
		if(removed) return;
		if(type == 17)
		{
			updatePhase();
			return;
		}
		if(type == 28 || type == 89)
		{
			updateOrbit();
			return;
		}
		if(type == 36)
		{
			updateMode();
			return;
		}
		if(type == 43 || type == 87 || type == 86 || type == 85)
		{
			updateFinal();
			return;
		}
		if((type == 4 || type == 15 || type == 11 || type == 13 || type == 2 || type == 20 || type == 19 || type == 33 || type == 42
				|| type == 40) && (flags & 0x200) == 0 && (flags & 1) == 0)
		{
			flags |= 0x800;
		}
		switch(mode)
		{
			case 0:
				updateIdle();
			break;
			case 1:
				move();
			break;
			case 2:
				updateDying();
			break;
			case 3:
				// Mode 3 is a fall with 2048 per frame gravity. On landing, type 5 walks, type 21
				// dies, and others go to state 4.
				setPosition(posX + velocityX, posY + velocityY);
				velocityY += 2048;
				if(clampPosition())
				{
					if(type == 1 && getBounds()[1] > GameCanvas.cameraLimit2)
					{
						removed = true;
						flags |= 0x200;
					}
					if(data[1] != posX) posX -= velocityX;
					if(data[2] < posY)
					{
						posY = data[2];
						onHit(type == 5 ? 1 : type == 21 ? 2 : 4);
					}
					setPosition(posX, posY);
				}
			break;
			case 4:
			case 14:
				if(isAnimationFinished())
				{
					if(type == 1 && getBounds()[1] > GameCanvas.cameraLimit2)
					{
						removed = true;
						flags |= 0x200;
					}
					else if(clampPosition() && data[2] > data[0]) onHit(2);
					else onHit(1);
				}
			break;
			case 5:
				if(type == 41)
				{
					if(isAnimationFinished()) onHit(19);
					break;
				}
				if(type == 1 && data[3] == 3)
				{
					setPosition(posX + velocityX, posY + velocityY);
					velocityY += 2048;
					if(clampPosition())
					{
						if(data[1] != posX) posX -= velocityX;
						if(data[2] == posY)
						{
							setPosition(posX, posY);
							break;
						}
						posY = data[2];
						if(posY > data[0]) posY = data[0];
						setPosition(posX, posY);
						onHit(2);
					}
					break;
				}
				if(type != 11 && type != 21)
				{
					setPosition(posX + velocityX, posY);
					if(clampPosition() && (data[1] != posX || posY < data[2])) posX -= velocityX;
					setPosition(posX, posY);
					// State 5 set timer to 6, so the push lasts 6 frames.
					if(--timer == 0)
					{
						if(hits <= 0) onHit(2);
						else onHit(1);
					}
					break;
				}
				if(isAnimationFinished())
				{
					if(hits <= 0)
					{
						if(type == 21) onHit(3);
						else onHit(2);
					}
					else if(type == 11 && data[4] == 0) onHit(8);
					else onHit(6);
				}
			break;
			case 6:
				updateAttack();
			break;
			case 8:
				if(type == 30)
				{
					if(GameCanvas.player.posX >> 10 >= data[3])
					{
						interactable = true;
						onHit(1);
					}
					break;
				}
				if(type == 24)
				{
					partIndex = frameIndex == 0 ? 0 : frameIndex == 3 ? 1 : 2;
					partChanged = true;
					if(touchesPlayer()) GameCanvas.player.hurt();
					break;
				}
				if(type == 11 && GameCanvas.achievementSlot != 2 && touchesPlayer() && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
				// 131072 is 128 px. Within that distance the mob starts its attack.
				if(type != 11 && type != 21 && Math.abs(GameCanvas.player.posX - posX) <= 131072) onHit(6);
			break;
			case 9:
				if(type == 16)
				{
					if(isAnimationFinished()) onHit(1);
					break;
				}
				if(isAnimationFinished())
				{
					if(animId == 0)
					{
						if(GameCanvas.achievementSlot != 2)
						{
							flags &= ~1;
							if(posX < GameCanvas.player.posX) flags |= 1;
						}
						// Leaves the starting animation 4 px forward and 18 px up.
						setPosition((flags & 1) != 0 ? posX + 4096 : posX - 4096, posY - 18432);
						Canvas2.playEffect(8224, 1);
						setAnimation(2);
					} else
					{
						setGroupId(4);
						onHit(10);
					}
				}
			break;
			case 10:
				// animId is bumped directly, without setAnimation, so frame index and tick carry
				// over. It goes from 3 to 4 once rising slows to 6 px, then from 4 to 5 once
				// falling exceeds 6 px.
				if(animId <= 3 && velocityY >= -6144) animId++;
				if(animId <= 4 && velocityY >= 6144) animId++;
				setPosition(posX + velocityX, posY + velocityY);
				velocityY += 2048;
				if(clampPosition())
				{
					if(data[1] != posX) posX -= velocityX;
					if(data[2] != posY)
					{
						posY = data[2];
						onHit(1);
						// Variant 0 turns round on landing.
						if(data[3] == 0) flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					setPosition(posX, posY);
				}
			break;
			case 11:
				updateJump();
			break;
			case 12:
				updateHop();
			break;
			case 15:
				if(isAnimationFinished()) onHit(16);
			break;
			case 16:
				setPosition(posX + velocityX, posY + velocityY);
				if(velocityY < 0 && posY >> 10 < GameCanvas.screenHeight >> 1) velocityY = 4096;
				if(clampPosition())
				{
					if(data[2] != posY && data[2] == data[0])
					{
						posY = data[2];
						onHit(17);
					}
					setPosition(posX, posY);
				}
				if(touchesPlayer() && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
			break;
			case 17:
				if(isAnimationFinished())
				{
					int ny = posY + (frames.offsetY[frames.rowStarts[animId] + (frames.countArr[animId] - 1)] << 10);
					int nx = posX + (frames.offsetX[frames.rowStarts[animId] + (frames.countArr[animId] - 1)] << 10);
					setAnimation(4);
					partIndex = 1;
					setPosition(nx, ny);
					onHit(11);
				}
			break;
			case 18:
				{
					// followPlayer faces the mob opposite the player, so matching bits mean the
					// player has turned; each turn costs a hit. After 30 frames held every frame
					// hurts. It lets go when hits reach 0 or the player's mode is 12.
					if((flags & 1) == (GameCanvas.player.flags & 1)) hits--;
					followPlayer();
					if(hits != 0 && GameCanvas.player.mode != 12)
					{
						if(data[3] == 30)
						{
							GameCanvas.player.hurt();
							break;
						}
						data[3]++;
						break;
					}
					int shift = frames.frameWidth(animId, frameIndex) << 10;
					if((flags & 1) != 0) shift *= -1;
					setPosition(posX + shift, posY);
					if(hits == 0)
					{
						// Late in the animation the kill is worth 50 % more; 300 becomes 450.
						if(animId >= 3) points += points / 2;
						addScore();
					}
					onHit(2);
				}
			break;
			case 19:
				interactable = frames.frameIds[frames.rowStarts[animId] + frameIndex] != 0;
			break;
			case 20:
				if(touchesPlayer() && GameCanvas.player.partIndex != 7) GameCanvas.player.hurt();
			break;
			case 33:
				// Writes this mob's screen y, in pixels, into the player's data[5].
				GameCanvas.player.data[5] = posY - GameCanvas.cameraY >> 10;
				if(frameIndex > 2) GameCanvas.player.setPosition(posX, GameCanvas.player.posY + 8192);
				// data[3] indexes GameCanvas.objects, and 255 means no linked object.
				if(isAnimationFinished() && data[3] != 255) GameCanvas.objects[data[3]].data[2] = 1;
			break;
			default:
			break;
		}
		updateSection();
	}

	private boolean isContactAttacker()
	{
		if(GameCanvas.bossActive) return false;
		if(type != 5 && type != 16)
		{
			if(type == 20)
			{
				// Type 20 attacks by contact only after taking damage and once its part is gone:
				// below 6 hits with the normal table.
				byte limit = (GameCanvas.hardMode ? hardTimes : normalTimes)[type];
				if(hits < limit && section == null) return true;
			}
			return false;
		}
		return true;
	}

	private boolean touchesPlayer()
	{
		return Sprite.intersects(GameCanvas.player.getBounds(), getBounds());
	}

	/**
	 * kind picks the damage from pauseTable and is kept in targetIndex for the states that follow.
	 */
	final void takeDamage(int kind)
	{
		if(type == 16 && kind == 7) return;
		// Mobs already at 0 hits ignore further hits.
		if(hits <= 0) return;
		// No damage while idle, dying, knocked back (5), in state 9, or in states 36 to 38.
		if(mode != 5 && mode != 2 && mode != 0 && mode != 9 && mode != 36 && mode != 37 && mode != 38)
		{
			targetIndex = kind;
			// pauseTable has 8 entries, so kinds above 7 deal the first entry, 3.
			byte damage = pauseTable[targetIndex > 7 ? 0 : kind];
			// finisherLanded is static, so every Mob shares it. After one kind 7 or 8 hit lands on
			// a type 34, 41 or 23, later hits of those kinds on any of them deal nothing until the
			// flag is cleared.
			if((type == 34 || type == 41 || type == 23) && (targetIndex == 7 || targetIndex == 8))
			{
				if(finisherLanded) return;
				finisherLanded = true;
			}
			hits -= damage;
			// An unlisted kind is silent except kind 6, which has its own effect.
			if(targetIndex != 9 && targetIndex != 8 && targetIndex != 7 && targetIndex != 5 && targetIndex != 2 && targetIndex != 4 && targetIndex != 1)
			{
				if(targetIndex == 6) Canvas2.playEffect(8223, 1);
			}
			else if(type == 16 && targetIndex == 2) Canvas2.playEffect(8225, 1);
			else if(type == 23) Canvas2.playEffect(hits > 0 ? 8217 : 8216, 1);
			else if(type != 17 || data[3] != 2 || hits > 0) Canvas2.playEffect(8219, 1);
			if(hits <= 0)
			{
				if(targetIndex == 1) GameCanvas.hitKills1++;
				if(targetIndex == 2) GameCanvas.hitKills2++;
				GameCanvas.totalKills++;
				if(targetIndex == 3)
				{
					GameCanvas.hitKills3++;
					GameCanvas.hitKills3Total++;
					// At 200 kills by kind 3 the award is queued once.
					if(GameCanvas.hitKills3 >= 200 && !GameCanvas.award15)
					{
						GameCanvas.award15 = true;
						GameCanvas.actionQueue[++GameCanvas.actionCount] = 35;
						GameCanvas.counters[15] = System.currentTimeMillis();
					}
				}
				if(targetIndex == 1)
				{
					GameCanvas.hitKills1Total++;
					if(GameCanvas.hitKills1Total >= 200 && !GameCanvas.award16)
					{
						GameCanvas.award16 = true;
						GameCanvas.actionQueue[++GameCanvas.actionCount] = 37;
						GameCanvas.counters[16] = System.currentTimeMillis();
					}
				}
				if(type == 17 && data[3] == 2) Canvas2.playEffect(8218, 1);
				int next;
				if(type == 17) next = 53;
				else if(type == 89) next = 68;
				else if(type == 28) next = 64;
				else if(type == 43) next = 76;
				else if(type == 1 && data[3] == 3)
				{
					setAnimation(targetIndex == 6 ? 21 : 14);
					next = 5;
				}
				else if(type != 21 && type != 37 && type != 38 && !isHazardType())
				{
					// Type 40 beaten in animation 3 or later is worth 50 % more.
					if(type == 40 && animId >= 3) points += points / 2;
					next = 2;
				}
				else next = 5;
				// The state is entered before scoring, so changes it makes to points count. In
				// state 68, updateDescend can zero points.
				onHit(next);
				addScore();
				return;
			}
			int next;
			if(type == 17) next = 52;
			else if(type == 28) next = 63;
			else
			{
				// Type 1 with no correction, or not below the ground line, plays its hurt
				// animation.
				if(type == 1 && (!clampPosition() || data[2] <= data[0])) setAnimation(14);
				next = 5;
			}
			onHit(next);
		}
	}

	final void draw(Graphics g)
	{
		if(type == 17)
		{
			drawPhased(g);
			return;
		}
		if(type == 28 || type == 89)
		{
			drawWithSection(g);
			return;
		}
		if(type == 43 || type == 87 || type == 86 || type == 85)
		{
			drawFinal(g);
			return;
		}
		// palette lives on the FrameData that body and part share, so it is reset to 0 after the
		// part is drawn.
		if(type == 1 && data[3] == 1) frames.palette = data[3];
		if(isHazardType()) frames.palette = data[17];
		// These parts draw behind the body; all others draw on top.
		if(section != null && (type == 20 && section.animId == 4 || type == 11 && section.animId == 6)) section.draw(g);
		super.draw(g);
		if(section != null && !isHazardType() && (type != 20 || section.animId != 4) && (type != 11 || section.animId != 6))
		{
			if(section.type == 1 && data[3] == 1) section.frames.palette = data[3];
			section.draw(g);
			section.frames.palette = 0;
		}
	}

	final void detach(boolean state)
	{
		super.detach(state);
		section = null;
	}

	final boolean isEnemy()
	{
		return true;
	}

	/**
	 * Adds points, plus half again in hard mode: 300 gives 450. Score is capped at 999999 and the
	 * bonus at 80000.
	 */
	private void addScore()
	{
		if(type == 40)
		{
			GameCanvas.type40Kills++;
			// Beyond 30 type 40 kills this mob scores nothing; points stays zeroed.
			if(GameCanvas.type40Kills > 30) points = 0;
		}
		GameCanvas.score += points;
		if(GameCanvas.hardMode) GameCanvas.score += points / 2;
		if(GameCanvas.score > 999999) GameCanvas.score = 999999;
		GameCanvas.bonusScore += points;
		GameCanvas.totalScore += points;
		if(GameCanvas.hardMode)
		{
			GameCanvas.totalScore += points / 2;
			GameCanvas.bonusScore += points / 2;
		}
		if(GameCanvas.bonusScore > 80000) GameCanvas.bonusScore = 80000;
		// The else-if chain queues at most one award per call. A jump from 15000 to 45000 gets the
		// first award now and the second on the next scoring call. The last award needs exactly
		// 80000, which the cap below makes reachable.
		if(!GameCanvas.award0 && GameCanvas.bonusScore >= 20000)
		{
			GameCanvas.award0 = true;
			GameCanvas.actionQueue[++GameCanvas.actionCount] = 5;
			GameCanvas.counters[0] = System.currentTimeMillis();
		}
		else if(!GameCanvas.award1 && GameCanvas.bonusScore >= 40000)
		{
			GameCanvas.award1 = true;
			GameCanvas.actionQueue[++GameCanvas.actionCount] = 7;
			GameCanvas.counters[1] = System.currentTimeMillis();
		}
		else if(!GameCanvas.award2 && GameCanvas.bonusScore == 80000)
		{
			GameCanvas.award2 = true;
			GameCanvas.actionQueue[++GameCanvas.actionCount] = 9;
			GameCanvas.counters[2] = System.currentTimeMillis();
		}
		GameCanvas.dirtyFlags |= 1;
	}

	/**
	 * Sits on the player facing the other way, shifted 8 px while the player plays animation 6.
	 */
	private void followPlayer()
	{
		flags = (GameCanvas.player.flags & 1) != 0 ? flags & ~1 : flags | 1;
		int offset = 0;
		if(GameCanvas.player.animId == 6)
		{
			offset = 8192;
			if((flags & 1) != 0) offset = -8192;
		}
		setPosition(GameCanvas.player.posX + offset, GameCanvas.player.posY);
		setAnimation(GameCanvas.player.partIndex != 5 && GameCanvas.player.partIndex != 1 && GameCanvas.player.partIndex != 7 ? 6 : 7);
	}

	private void updateBoss()
	{
		super.update();
		if(removed) return;
		Math.abs(posX - GameCanvas.player.posX);
		if(section == null && type != 92)
		{
			// Type 92 never gets a part.
			section = new Sprite(type, frames, 0, posX, posY, GameCanvas.player.layer + 1, 256, null);
			GameCanvas.registerObject(section);
		}
		if((type != 34 || mode != 6) && type != 92) interactable = true;
		switch(mode)
		{
			case 0:
				if((flags & 0x100) != 0)
				{
					updateIdle();
					break;
				}
				decide();
			break;
			case 1:
				stepForward();
				// Cuts the first frame of animation 0 in proportion to remaining health. At full
				// health it runs its whole duration; at a third of its hits it is cut after a
				// third.
				if(animId == 0 && frameTick >= (frames.durations[frames.rowStarts[animId] + 0] & 0xff) * hits / data[4]) frameCut = true;
				if(isAnimationFinished())
				{
					// Setting mode to -1 first makes the setAnimState call in decide take effect
					// even when the next state is 1 again.
					mode = -1;
					decide();
				}
			break;
			case 2:
				if(applyGravity(2048))
				{
					animateFall();
					break;
				}
				if(isAnimationFinished())
				{
					// Type 34 moves on to state 39. Others open scrolling to the world width.
					if(type == 34) setAnimState(39);
					else GameCanvas.scrollLimit = GameCanvas.worldWidth;
					if(type == 92)
					{
						removed = true;
						GameCanvas.registerObject(new Sprite(27, GameCanvas.sprites[27], 0, posX, posY, layer - 1, 2048, null));
					}
					// Marks the linked object with 1 unless it already holds 2.
					if(data[3] != 255 && GameCanvas.objects[data[3]].data[2] != 2) GameCanvas.objects[data[3]].data[2] = 1;
				}
			break;
			case 5:
				// Stays knocked back for at least 2 frames and until it lands.
				if(timer > 0) timer--;
				if(!applyGravity(2048) && timer <= 0)
				{
					interactable = true;
					if(hits <= 0 && type != 34)
					{
						setAnimState(2);
						break;
					}
					decide();
				}
			break;
			case 6:
				if(counter > 0) counter--;
				else interactable = true;
				stepForward();
				updateAttackPart();
				if(isAnimationFinished()) decide();
			break;
			case 10:
			case 33:
				// The takeoff animation data[9] plays in place and is followed by data[10].
				// Gravity runs only after that.
				if(animId == data[9])
				{
					if(isAnimationFinished()) setAnimation(data[10]);
					break;
				}
				if(!applyGravity(2048))
				{
					decide();
					break;
				}
				if(mode == 33 && velocityY > 0 && type == 23)
				{
					if(animId != data[13])
					{
						setAnimation(data[13]);
						break;
					}
					updateAttackPart();
				}
			break;
			case 34:
				if(isAnimationFinished())
				{
					setPosition(posX, GameCanvas.cameraLimit2);
					decide();
					break;
				}
				// Becomes hittable and joins the player's layer halfway through the animation.
				if(frameIndex >= frames.countArr[animId] >> 1)
				{
					setGroupId(GameCanvas.player.layer);
					interactable = true;
				}
				// setAnimState(34) sized velocityY so the mob reaches cameraLimit2 as the
				// animation ends.
				setPosition(posX, posY + velocityY);
			break;
			case 35:
				if(isAnimationFinished()) decide();
			break;
			case 36:
				if(hits > 0)
				{
					// soundStage makes each state's sound play once; setAnimState resets it.
					if(soundStage == 0)
					{
						Canvas2.playEffect(8230, 1);
						soundStage++;
					}
					if(isAnimationFinished()) setAnimState(37);
					break;
				}
				if(soundStage == 0)
				{
					Canvas2.playEffect(8228, 1);
					soundStage++;
				}
				if(isAnimationFinished()) setAnimState(2);
			break;
			case 37:
				if(isAnimationFinished())
				{
					setAnimState(35);
					if(GameCanvas.musicId != 30)
					{
						GameCanvas.music(2);
						GameCanvas.musicId = 30;
						GameCanvas.music(1);
					}
				}
			break;
			case 38:
				if(soundStage == 0)
				{
					Canvas2.playEffect(8229, 1);
					soundStage++;
				}
				if(isAnimationFinished()) setAnimState(36);
			break;
			case 40:
				if(isAnimationFinished())
				{
					removed = true;
					GameCanvas.boss = null;
					GameCanvas.scrollLimit = GameCanvas.worldWidth;
				}
			break;
			default:
			break;
		}
		syncSection();
		// partIndex 1 marks the guard animations of type 23.
		int guard = isGuardFrame() ? 1 : 0;
		if(partIndex != guard) partChanged = true;
		partIndex = guard;
	}

	private void syncSection()
	{
		if(section != null)
		{
			section.flags |= 0x300;
			int step;
			// Animations data[14] to data[14]+data[15] are attacks. The part plays the animation
			// data[15] later (one more for type 23) at the body's position and facing. Otherwise
			// the part is reset to animation 0.
			if((step = animId - data[14]) >= 0 && step <= data[15])
			{
				section.flags = flags;
				int anim = animId + data[15];
				if(type == 23) anim++;
				else if(section.animId != anim) Canvas2.playEffect(8231, 1);
				section.setAnimation(anim);
				if(loops == 0) section.frameIndex = -1;
				section.setPosition(posX, posY);
				return;
			}
			section.setAnimation(0);
		}
	}

	private void setAnimState(int state)
	{
		// Re-entering the current state is ignored, so its animation does not restart.
		if(mode == state) return;
		int previous = mode;
		mode = state;
		// States 0 and 1 use the animations of the same number.
		if(state < 2) setAnimation(state);
		maxSpeed = 0;
		int dx = posX - GameCanvas.player.posX;
		facePlayer();
		soundStage = 0;
		// States 33 and 10 are the jump states, which decide how momentum is kept below.
		boolean airborne = previous == 33 || previous == 10;
		switch(mode)
		{
			case 1:
				maxSpeed = data[5] << 10;
			return;
			case 2:
				if(type == 34 || type == 23) GameCanvas.tryUnlockAchievement();
				if(type == 34 && !GameCanvas.award7)
				{
					GameCanvas.award7 = true;
					GameCanvas.award7Notice = true;
					GameCanvas.actionQueue[++GameCanvas.actionCount] = 19;
					GameCanvas.counters[7] = System.currentTimeMillis();
				}
				if(type == 23 && !GameCanvas.award5)
				{
					GameCanvas.award5 = true;
					GameCanvas.award5Notice = true;
					GameCanvas.actionQueue[++GameCanvas.actionCount] = 15;
					GameCanvas.counters[5] = System.currentTimeMillis();
				}
				setAnimation(data[8]);
				if(airborne) velocityY = 0;
			return;
			case 5:
				if(Canvas2.isPlaying(8231)) Canvas2.stopEffect(8231);
				timer = 2;
				interactable = false;
				if(!airborne)
				{
					setAnimation(data[7]);
					setVelocity(6144, -2048);
					return;
				}
				// From a jump, the knock-back keeps its speed but turns away from the player.
				if(dx > 0 && velocityX < 0 || dx < 0 && velocityX > 0) velocityX *= -1;
				velocityY = 0;
			return;
			case 6:
				if(data[15] == 1) setAnimation(data[14]);
				else if(3 * hits < data[4]) setAnimation(data[14] + (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2));
				else setAnimation(data[14] + (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (data[15] - 1 - 0 + 1)));
			return;
			case 10:
				setAnimation(data[9]);
			return;
			case 33:
				if(type == 34)
				{
					// Within half a screen, type 34 uses fixed jumps: a short one if the player's
					// mode is 4, else a long one. Farther away it uses data[18] and data[19].
					if(Math.abs(posX - GameCanvas.player.posX) < GameCanvas.screenWidth / 2 << 10 && GameCanvas.player.mode == 4) setVelocity(-3072, -8192);
					else if(Math.abs(posX - GameCanvas.player.posX) < GameCanvas.screenWidth / 2 << 10) setVelocity(-6144, -16384);
					else setVelocity(data[18], data[19]);
				}
				else setVelocity(data[18], data[19]);
				setAnimation(data[9]);
			return;
			case 34:
				{
					setAnimation(80);
					velocityY = 1024;
					int total = 0;
					// Sums the frame durations (low 8 bits) of animation 80, so velocityY covers
					// the distance in that many ticks: 61440 over 60 ticks gives 1024. The total
					// must not be zero.
					for(int i = 0; i < frames.countArr[animId]; i++)
					{
						total += frames.durations[frames.rowStarts[animId] + i] & 0xff;
					}
					velocityY = (GameCanvas.cameraLimit2 - posY) / total;
				}
			return;
			case 35:
				setAnimation(data[6]);
				interactable = true;
			return;
			case 36:
				if(hits <= 0 && GameCanvas.musicId != 31)
				{
					GameCanvas.music(2);
					GameCanvas.musicId = 31;
					GameCanvas.music(1);
				}
				interactable = false;
				setAnimation(7);
			return;
			case 37:
				interactable = false;
				setAnimation(8);
			return;
			case 38:
				interactable = false;
				setAnimation(9);
			return;
			case 40:
				setAnimation(13);
			return;
			default:
			return;
		}
	}

	private void stepForward()
	{
		// data[16] is compared with bit 0, so it must be 0 or 1. It sets which facing steps toward
		// +x.
		setPosition((flags & 1) != data[16] ? posX + maxSpeed : posX - maxSpeed, posY);
	}

	private void setVelocity(int vx, int vy)
	{
		velocityX = vx;
		// The same test mirrors the x speed by facing.
		if((flags & 1) != data[16]) velocityX *= -1;
		velocityY = vy;
	}

	// returns true while still in the air
	private boolean applyGravity(int gravity)
	{
		boolean airborne = true;
		setPosition(posX + velocityX, posY + velocityY);
		velocityY += gravity;
		if(clampPosition())
		{
			// Walls snap x except while dying.
			if(data[1] != posX && mode != 2) posX = data[1];
			if(data[2] != posY)
			{
				posY = data[2];
				velocityY = 0;
				velocityX = 0;
				airborne = false;
			}
			setPosition(posX, posY);
		}
		return airborne;
	}

	private boolean leap()
	{
		int offset = posX - GameCanvas.cameraX;
		// Within 48 px of the screen edge it faces, it takes the steep jump, which carries it away
		// from that edge. Otherwise it takes the flat one.
		if((flags & 1) == data[16] && offset > (GameCanvas.screenWidth << 10) - 49152 || (flags & 1) != data[16] && offset < 49152)
		{
			setVelocity(-6144, -16384);
		}
		else setVelocity(8192, -4096);
		setAnimState(10);
		return true;
	}

	private void facePlayer()
	{
		// Flips bit 0 when the player is behind, using data[16] as stepForward does.
		if(posX > GameCanvas.player.posX && (flags & 1) != data[16] || posX < GameCanvas.player.posX && (flags & 1) == data[16])
		{
			flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
		}
	}

	private int pickAction()
	{
		// Fewer choices at high health. With data[4] at 45, above 30 hits gives 0–1, 16 to 30
		// gives 0–2, and 15 or fewer gives 0–3. The 0x7fffffff mask keeps the value non-negative
		// before %.
		if(3 * hits > 2 * data[4]) return 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2;
		if(3 * hits > data[4]) return 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
		return 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 4;
	}

	private boolean isGuardFrame()
	{
		return type == 23 && (animId == data[11] || animId == data[12]);
	}

	private int currentPart()
	{
		if(section != null)
		{
			return frames.frameIds[frames.rowStarts[section.animId] + section.frameIndex];
		}
		return AnimTable.partAt(animId, frameIndex);
	}

	private void decide()
	{
		// No decisions are made while a dialog is open.
		if(GameCanvas.dialog != null) return;
		int choice = pickAction();
		int distance = Math.abs(posX - GameCanvas.player.posX);
		// Type 92 waits in animation 16 until it ends, then descends in state 34 and sets
		// data[17], which draw uses as its palette. Overlapping an active effect in animation 0
		// changes the music and zeroes that effect's data[0].
		if(type == 92 && mode == 0)
		{
			if(animId != 16) setAnimation(16);
			else if(isAnimationFinished())
			{
				setAnimState(34);
				data[17] = 1;
			}
			for(int i = 0; i < GameCanvas.effectCount; i++)
			{
				Sprite effect;
				if((effect = GameCanvas.getEffect(i)) != null && effect.active && effect.animId == 0)
				{
					effect.partChanged = true;
					partChanged = true;
					if(Sprite.intersects(getBounds(), effect.getBounds()))
					{
						if(GameCanvas.musicId != 25)
						{
							GameCanvas.music(2);
							GameCanvas.musicId = 25;
							GameCanvas.music(1);
						}
						effect.data[0] = 0;
						if(mode == 34)
						{
							Canvas2.playEffect(8226, 1);
							effect.setAnimation(1);
						}
						return;
					}
				}
			}
			return;
		}
		int next;
		if(mode == 5)
		{
			// Type 34 retreats the first time it falls below two thirds of its starting hits,
			// again below one third, and when beaten. With 45 those points are below 30 and below
			// 15.
			if(type != 34 || hits > 0 && (retreats != 0 || hits >= 2 * data[4] / 3) && (retreats != 1 || hits >= data[4] / 3))
			{
				if(choice > 0)
				{
					setAnimState(6);
					if(type == 34)
					{
						interactable = false;
						// One time in five it stays unhittable for 7 frames of the attack;
						// otherwise for 0 to 5.
						if(1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5 == 1)
						{
							counter = 7;
							return;
						}
						counter = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 6;
					}
					return;
				}
				leap();
				return;
			}
			retreats++;
			next = 38;
		}
		else if(mode == 33)
		{
			if(type == 92)
			{
				setAnimation(data[13]);
				mode = 6;
				// 5461 is about 5.3 px per frame.
				maxSpeed = 5461;
				return;
			}
			next = type == 34 ? 6 : 35;
		}
		else if(mode != 6 && choice <= 1)
		{
			// data[20] is the attack range in fixed point. 98304 is 96 px.
			if(distance < data[20] && type == 34 && !touchesPlayer())
			{
				maxSpeed = 0;
				next = 33;
			}
			else if(distance < data[20]) next = 6;
			else if(type != 34 && (distance >= 98304 || choice >= 1))
			{
				if(mode == 0 && type == 23) GameCanvas.bossStartClock = GameCanvas.clock;
				next = 1;
			} else
			{
				maxSpeed = 0;
				next = 33;
			}
		} else
		{
			maxSpeed = 0;
			next = 35;
		}
		setAnimState(next);
	}

	private void updateAttackPart()
	{
		partIndex = currentPart();
		partChanged = true;
		// A negative part index means the frame does not hurt.
		if(partIndex >= 0 && touchesPlayer()) GameCanvas.player.hurt();
	}

	/**
	 * Phase states for type 17; data[3] picks the variant.
	 */
	private void enterPhase(int phase)
	{
		mode = phase;
		switch(phase)
		{
			case 50:
				interactable = false;
				setAnimation(0 + data[3]);
				if(data[3] == 3 && posX > GameCanvas.screenWidth << 10 >> 1) flags |= 1;
				if(data[3] == 1) flags |= 0x300;
				// These are unit velocities that carry only the direction. Phase 51 multiplies
				// them into real speeds, so whatever enters phase 51 must leave them at 1, -1 or
				// 0.
				velocityX = 1;
				velocityY = 1;
			return;
			case 51:
				interactable = true;
				data[4] = 0;
				if(data[3] != 5) setAnimation(10 + data[3]);
				switch(data[3])
				{
					case 0:
					case 1:
					case 5:
						if(data[3] == 5) interactable = false;
						velocityY = 2048;
						velocityX = 0;
					return;
					case 2:
						// Turns the unit signs into 8192 vertical and 4915 horizontal.
						velocityY *= 8192;
						velocityX *= 4915;
					return;
					case 3:
						counter = 10;
						velocityY = 5461;
						if(posX > GameCanvas.screenWidth >> 1 << 10)
						{
							// Sets velocityX so the x target is reached just as the fall to
							// data[0] at 5461 per frame ends. The target is 32 px inside the
							// camera's left edge, or its mirror on the right. long keeps the
							// product from overflowing, and posY must differ from data[0].
							velocityX = -(int) ((long) (posX - (GameCanvas.cameraX + 32768)) * velocityY / (data[0] - posY));
							flags &= ~1;
							return;
						}
						velocityX = (int) ((long) (GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) - posX) * velocityY / (data[0] - posY));
						flags |= 1;
					return;
					case 4:
						velocityX *= 5461;
						velocityY *= 8192;
						counter = 0;
					return;
					default:
					return;
				}
			case 52:
				interactable = false;
				switch(data[3])
				{
					case 0:
					case 1:
						velocityX = posX > GameCanvas.player.posX ? 16384 : -16384;
						addScore();
					break;
					case 2:
						{
							data[4] = 1;
							velocityX = posX > GameCanvas.player.posX ? 24576 : -24576;
							int right;
							int left;
							if(velocityX > 0)
							{
								right = GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10);
								left = posX;
							} else
							{
								right = posX;
								left = GameCanvas.cameraX + 16384;
							}
							// With under 16 px of room in that direction it heads the other way.
							if(right - left < 16384) velocityX = -velocityX;
							interactable = false;
							// velocityY keeps only its sign; updateKnockback checks for ±1.
							if(velocityY > 0) velocityY = 1;
							else velocityY = -1;
						}
					break;
					case 3:
						data[4] = 1;
						setAnimation(20);
						velocityY = 8192;
						if(velocityX == 0) break;
						if(velocityX > 0)
						{
							if((GameCanvas.player.flags & 1) != 0)
							{
								velocityX = -(int) ((long) (posX - (GameCanvas.cameraX + 32768)) * velocityY / (data[0] - posY));
								break;
							}
							velocityX = (int) ((long) (GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) - posX) * velocityY / (data[0] - posY));
							break;
						}
						if((GameCanvas.player.flags & 1) != 0)
						{
							velocityX = -(int) ((long) (posX - (GameCanvas.cameraX + 32768)) * velocityY / (data[0] - posY));
							break;
						}
						velocityX = (int) ((long) (GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) - posX) * velocityY / (data[0] - posY));
					break;
					case 4:
						{
							if(velocityX > 0) velocityX = (GameCanvas.player.flags & 1) != 0 ? -24576 : 24576;
							else velocityX = (GameCanvas.player.flags & 1) != 0 ? -24576 : 24576;
							if(hits <= 0)
							{
								int distance;
								if(velocityX > 0)
								{
									if((distance = Math.abs(GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) - posX)) < 32768)
									{
										distance = posX - (GameCanvas.cameraX + 32768);
										velocityX = -24576;
									}
								}
								else if((distance = Math.abs(posX - (GameCanvas.cameraX + 32768))) < 32768)
								{
									distance = GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) - posX;
									velocityX = 24576;
								}
								// On the last hit it dives to the ground line over the distance to
								// the far side. Whole pixels keep the product small.
								velocityY = (data[0] - posY >> 10) * velocityX / (distance >> 10);
								velocityY = Math.abs(velocityY);
								break;
							}
							velocityY = -8192;
							// Otherwise it rises, and counter drives the palette toggle in
							// updateKnockback for 6 frames.
							counter = 6;
						}
					break;
					default:
					break;
				}
			return;
			case 53:
				interactable = false;
				data[4] = 0;
				switch(data[3])
				{
					case 0:
						if(velocityX < 0)
						{
							setAnimation(15);
							return;
						}
						setAnimation(16);
					return;
					case 1:
						if(velocityX < 0)
						{
							setAnimation(17);
							return;
						}
						setAnimation(18);
					return;
					case 2:
						setAnimation(19);
					return;
					case 3:
					case 4:
						onHit(52);
					break;
					default:
					break;
				}
			return;
			case 54:
				switch(data[3])
				{
					case 3:
						setAnimation(22);
						velocityY = -8192;
					break;
					case 5:
						interactable = false;
						setAnimation(23);
						velocityY = 0;
					break;
					default:
					return;
				}
				velocityX = 0;
			return;
			case 55:
				interactable = false;
				data[4] = 0;
				GameCanvas.stageEvent = true;
				velocityX = 0;
				velocityY = 0;
				switch(data[3])
				{
					case 3:
						setAnimation(20);
					break;
					case 4:
						setAnimation(21);
					break;
					default:
					return;
				}
			return;
			default:
			break;
		}
	}

	private void updatePhase()
	{
		switch(mode)
		{
			case 51:
				updateDrop();
			return;
			case 52:
				updateKnockback();
			return;
			case 53:
				updateDying();
			break;
			case 54:
				setPosition(posX + velocityX, posY + velocityY);
				switch(data[3])
				{
					case 3:
						// 114688 is 112 px above the ground line.
						if(posY < data[0] - 114688)
						{
							onHit(51);
							return;
						}
						if(interactable && touchesPlayer())
						{
							GameCanvas.player.hurt();
						}
					return;
					case 5:
						if(isAnimationFinished())
						{
							onHit(51);
						}
					return;
					default:
					return;
				}
			default:
			break;
		}
	}

	private void updateKnockback()
	{
		setPosition(posX + velocityX, posY + velocityY);
		switch(data[3])
		{
			case 0:
			case 1:
				velocityY += 2048;
				if(posY > data[0])
				{
					onHit(53);
					return;
				}
			break;
			case 2:
				{
					int right = GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10);
					if(posX >= GameCanvas.cameraX + 16384 && posX <= right) break;
					// A marked edge hit turns x back into a unit sign so phase 51 can rescale it.
					if(velocityY == 1 || velocityY == -1)
					{
						velocityX = velocityX > 0 ? 1 : -1;
					}
					posX = posX < GameCanvas.cameraX + 16384 ? GameCanvas.cameraX + 16384 : right;
					setPosition(posX, posY);
					onHit(51);
				}
			return;
			case 3:
				if(posY > data[0])
				{
					Canvas2.playEffect(8223, 1);
					if(hits > 0) onHit(54);
					posY = data[0];
					// Snaps 32 px inside the camera's left edge or to the mirrored spot on the
					// right.
					posX = posX > GameCanvas.screenWidth >> 1 << 10 ? GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) : GameCanvas.cameraX + 32768;
					setPosition(posX, posY);
					if(hits <= 0)
					{
						onHit(55);
						return;
					}
				}
			break;
			case 4:
				{
					if(hits <= 0)
					{
						if(posY > data[0])
						{
							posY = data[0];
							velocityX = 0;
							velocityY = 0;
							if(posX < GameCanvas.cameraX + 32768) posX = GameCanvas.cameraX + 32768;
							else if(posX > GameCanvas.worldWidth - (GameCanvas.cameraX + 32768)) posX = GameCanvas.worldWidth - (GameCanvas.cameraX + 32768);
							setAnimation(21);
							// The defeat part shares this mob's data array; phase 55 follows when
							// its animation ends.
							section = new Sprite(18, GameCanvas.sprites[18], 0, posX, posY, layer, 0, data);
							GameCanvas.musicId = 26;
							GameCanvas.music(1);
							section.setAnimation(0);
							return;
						}
						if(section != null)
						{
							section.animate();
							if(section.isAnimationFinished())
							{
								onHit(55);
								section.flags |= 0x300;
							}
						}
						return;
					}
					counter--;
					if(counter >= 0)
					{
						// data[4] alternates between 0 and 1 while counter is non-negative.
						// drawPhased uses it as the palette, so the mob flashes.
						data[4] = counter % 2 == 0 ? 0 : 1;
					}
					if(posY < data[0] - 114688)
					{
						velocityY = 0;
						posY = data[0] - 114688;
						setPosition(posX, posY);
					}
					if(posX < GameCanvas.cameraX + 32768)
					{
						if(posY == data[0] - 114688)
						{
							velocityX = 1;
							velocityY = 1;
							onHit(51);
							return;
						}
						velocityX = 5461;
						posX = GameCanvas.cameraX + 32768;
					} else
					{
						if(posX <= GameCanvas.worldWidth - (GameCanvas.cameraX + 32768)) break;
						if(posY == data[0] - 114688)
						{
							velocityX = -1;
							velocityY = 1;
							onHit(51);
							return;
						}
						velocityX = -5461;
						posX = GameCanvas.worldWidth - (GameCanvas.cameraX + 32768);
					}
					setPosition(posX, posY);
				}
			break;
			default:
			break;
		}
	}

	private void updateDrop()
	{
		switch(data[3])
		{
			case 0:
			case 1:
			case 5:
				setPosition(posX + velocityX, posY + velocityY);
				velocityY += 2048;
				if(interactable && touchesPlayer())
				{
					GameCanvas.player.hurt();
					interactable = false;
				}
				if(posY > data[0])
				{
					if(data[3] == 5)
					{
						Canvas2.playEffect(8219, 1);
						onHit(55);
					}
					else onHit(53);
				}
			return;
			case 2:
				{
					setPosition(posX + velocityX, posY + velocityY);
					if(posX < GameCanvas.cameraX + 16384)
					{
						velocityX = Math.abs(velocityX);
						posX = GameCanvas.cameraX + 16384;
						setPosition(posX, posY);
					}
					int right = GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10);
					if(posX > right)
					{
						velocityX = -Math.abs(velocityX);
						posX = right;
						setPosition(posX, posY);
					}
					if(posY > data[0])
					{
						velocityY = -8192;
						posY = data[0];
						setPosition(posX, posY);
					}
					// With achievementSlot 12 the ceiling is halfway up: data[0] - 57344 instead
					// of data[0] - 114688.
					int top = GameCanvas.achievementSlot == 12 ? data[0] - 114688 + (data[0] - (data[0] - 114688)) / 2 : data[0] - 114688;
					if(posY < top)
					{
						velocityY = 8192;
						posY = top;
						setPosition(posX, posY);
					}
					// break reaches the hurt at the end; other paths return.
					if(interactable && touchesPlayer()) break;
				}
			return;
			case 3:
				counter--;
				if(counter >= 0)
				{
					setPosition(posX, posY);
					data[4] = counter % 2 == 0 ? 0 : 1;
					return;
				}
				setPosition(posX + velocityX, posY + velocityY);
				if(posY > data[0])
				{
					onHit(54);
					posY = data[0];
					posX = posX > GameCanvas.screenWidth >> 1 << 10 ? GameCanvas.worldWidth - (GameCanvas.cameraX + 32768) : GameCanvas.cameraX + 32768;
					setPosition(posX, posY);
					return;
				}
				if(interactable && touchesPlayer()) break;
			return;
			case 4:
				setPosition(posX + velocityX, posY + velocityY);
				if(counter >= 0) counter--;
				// After 8 frames hovering 32 px above the ground it climbs at 8 px per frame.
				if(counter == 0) velocityY = -8192;
				if(posY > data[0] - 32768)
				{
					posY = data[0] - 32768;
					counter = 8;
					velocityY = 0;
					setPosition(posX, posY);
				}
				else if(posY < data[0] - 114688)
				{
					posY = data[0] - 114688;
					velocityY = 0;
					setPosition(posX, posY);
				}
				if(posX < GameCanvas.cameraX + 32768 || posX > GameCanvas.worldWidth - (GameCanvas.cameraX + 32768))
				{
					velocityX = -velocityX;
					velocityY = 8192;
					posX = posX < GameCanvas.cameraX + 32768 ? GameCanvas.cameraX + 32768 : GameCanvas.worldWidth - (GameCanvas.cameraX + 32768);
					setPosition(posX, posY);
				}
				if(interactable && touchesPlayer()) break;
			return;
			default:
			return;
		}
		GameCanvas.player.hurt();
	}

	private void drawPhased(Graphics g)
	{
		// Variant 9 is hidden 4 frames in every 10 while gameState is 7.
		if(data[3] == 9 && GameCanvas.gameState == 7 && GameCanvas.frameCount % 10L < 4L) return;
		// data[4] is the palette index.
		frames.palette = data[4];
		super.draw(g);
		if(section != null) section.draw(g);
		frames.palette = 0;
	}

	private void updateDescend(int state)
	{
		mode = state;
		switch(state)
		{
			case 60:
			case 61:
				interactable = true;
				// counter doubles as the radius step in orbit(). At 1126 per frame it crosses the
				// 32–40 px band in about 8 frames.
				counter = 1126;
				velocityX = 0;
				velocityY = 0;
			return;
			case 62:
				interactable = true;
				// Speeds scale with screen width against 240: 4915 at 240 wide, 6553 at 320.
				velocityX = -(4915 * GameCanvas.screenWidth / 240);
				velocityY = -546;
				posY = GameCanvas.cameraY + (GameCanvas.screenHeight << 10 >> 1);
			return;
			case 63:
				interactable = false;
				section.setAnimation(1);
				section.rewind();
				section.flags &= ~0x300;
				// Sets mode to 62 directly, skipping the velocity setup of state 62.
				mode = 62;
			return;
			case 64:
				interactable = false;
				setAnimation(2);
			return;
			case 66:
				velocityX = (posX > GameCanvas.player.posX ? -(9830 * GameCanvas.screenWidth / 240) : 9830 * GameCanvas.screenWidth / 240) / 2;
				velocityY = 0;
				posY = data[0] - 49152;
			return;
			case 67:
				posY = data[0] - 49152;
				velocityX = posX < GameCanvas.cameraX + (GameCanvas.arenaWidth << 10 >> 1) ? 9830 * GameCanvas.screenWidth / 240 : -(9830 * GameCanvas.screenWidth / 240);
				velocityY = -1365;
			return;
			case 68:
				if(section != null)
				{
					// section.data[6] counts kills that still score. At 0 this one scores nothing.
					if(section.data[6] <= 0) points = 0;
					else if(hits <= 0) section.data[6]--;
				}
				interactable = false;
				setAnimation(3);
			return;
			default:
			return;
		}
	}

	private void orbit()
	{
		int angle = data[3];
		// 4 degrees per frame, so a full turn takes 90 frames.
		angle += 4;
		data[3] = angle % 360;
		int radius = data[4] + counter;
		// The radius may pass the band by one step before counter changes sign.
		if(radius > 40960 || radius < 32768) counter = -counter;
		data[4] = radius;
	}

	private void updateOrbit()
	{
		switch(mode)
		{
			case 60:
				{
					orbit();
					bob(1638, data[0] - 163840 + 32768, data[0] - 32768, data[0], data[0] - 163840);
					// Pinned to the camera's right edge while it bobs. It moves on once that edge
					// is within 24 px of the world end and its y lies in a 16 px window at
					// mid-screen.
					posX = GameCanvas.cameraX + (GameCanvas.screenWidth << 10);
					int edge = GameCanvas.worldWidth - 24576;
					int top;
					int bottom = (top = GameCanvas.cameraY + (GameCanvas.screenHeight - 16 << 10) / 2) + 16384;
					if(posX >= edge && posY >= top && posY <= bottom) break;
				}
			return;
			case 61:
				orbit();
			return;
			case 62:
				orbit();
				bob(546, data[0] - 196608 + 16384, data[0] - 24576 - 16384, data[0] - 24576, data[0] - 196608);
				if(posX < GameCanvas.cameraX)
				{
					posX = GameCanvas.cameraX;
					// At a side edge it reverses when low or rising, clamping to 24 px above the
					// ground line.
					if(posY >= data[0] - 24576 || velocityY < 0)
					{
						if(velocityY < 0) posY = data[0] - 24576;
						velocityX = velocityX > 0 ? -(4915 * GameCanvas.screenWidth / 240) : 4915 * GameCanvas.screenWidth / 240;
						velocityY = velocityY > 0 ? -546 : 546;
					}
					setPosition(posX, posY);
				}
				if(posX > GameCanvas.cameraX + (GameCanvas.screenWidth << 10))
				{
					posX = GameCanvas.cameraX + (GameCanvas.screenWidth << 10);
					if(posY >= data[0] - 24576 || velocityY < 0)
					{
						if(velocityY < 0) posY = data[0] - 24576;
						velocityX = velocityX > 0 ? -(4915 * GameCanvas.screenWidth / 240) : 4915 * GameCanvas.screenWidth / 240;
						velocityY = velocityY > 0 ? -546 : 546;
					}
					setPosition(posX, posY);
				}
				if(section != null && (section.flags & 0x300) == 0)
				{
					section.posX = posX;
					section.posY = posY;
					section.update();
					if(section.isAnimationFinished())
					{
						section.flags |= 0x300;
						interactable = true;
					}
				}
			return;
			case 64:
				if(isAnimationFinished())
				{
					removed = true;
					flags |= 0x200;
					break;
				}
			return;
			case 65:
				if(data[3] >= 0)
				{
					// Children sit 60 degrees apart around the parent, for data[3] from 0 to 5.
					// cos and sin are divided by 1000, so they are taken as scaled by 1000.
					int angle = section.data[3] + data[3] * 60;
					int radius = section.data[4];
					setPosition(section.posX + radius * GameCanvas.cos(angle) / 1000, section.posY + radius * GameCanvas.sin(angle) / 1000);
				}
				// Children end when the parent has no hits left.
				if(section != null && ((Mob) section).hits > 0)
				{
					if(interactable && touchesPlayer())
					{
						GameCanvas.player.hurt();
					}
					return;
				}
				onHit(68);
			return;
			case 66:
				setPosition(posX + velocityX, posY);
				if(section != null && ((Mob) section).hits > 0)
				{
					// Stays active while within 16 px beyond either screen edge.
					if(posX >= GameCanvas.cameraX - 16384 && posX <= GameCanvas.cameraX - 16384 + (GameCanvas.screenWidth + 32 << 10))
					{
						if(interactable && touchesPlayer())
						{
							GameCanvas.player.hurt();
							onHit(68);
						}
						return;
					}
					onHit(68);
					return;
				}
				onHit(68);
			return;
			case 67:
				if(bob(1365, data[0] - 131072 + 16384, data[0] - 49152 - 16384, data[0] - 49152, data[0] - 131072))
				{
					onHit(66);
				}
			return;
			case 68:
				if(isAnimationFinished())
				{
					// Clears this child's bit in the parent's data[5].
					if(data[3] >= 0 && section != null) section.data[5] &= ~(1 << data[3]);
					removed = true;
					flags |= 0x200;
				}
			return;
			default:
			return;
		}
		// Reached only by break.
		GameCanvas.stageEvent = true;
	}

	private void drawWithSection(Graphics g)
	{
		super.draw(g);
		if(type == 28 && section != null && (section.flags & 0x300) == 0) section.draw(g);
	}

	private void setMode(int state)
	{
		mode = state;
		switch(state)
		{
			case 0:
			return;
			case 2:
				interactable = false;
				velocityX = 0;
				velocityY = 0;
				setAnimation(4);
				GameCanvas.stageEvent = true;
			return;
			case 4:
				velocityY = 1638;
				setAnimation(5);
			return;
			case 5:
				// onHit(33) sets its own animation and flag first, then animation 3 and
				// interactable false override them.
				if(counter > 0) onHit(33);
				else mode = 33;
				setAnimation(3);
				interactable = false;
			return;
			case 8:
				interactable = false;
				velocityX = -1;
				velocityY = -1;
			return;
			case 31:
				setAnimation(6);
				GameCanvas.scrollLimit = GameCanvas.worldWidth;
			break;
			case 32:
				interactable = true;
				Canvas2.playEffect(8227, 1);
				counter = 11;
				setAnimation(2);
			return;
			case 33:
				setAnimation(1);
				interactable = true;
				// velocityX holds a unit sign here and becomes the scaled speed.
				velocityX *= 6881 * GameCanvas.screenWidth / 240;
				velocityY = -982;
				posY = data[0] - 32768;
			return;
			default:
			break;
		}
	}

	private void updateMode()
	{
		int next;
		switch(mode)
		{
			case 0:
				// Waits until it is on screen with a 16 px margin.
				if(posX <= GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10))
				{
					next = 8;
					break;
				}
			return;
			case 2:
				if(isAnimationFinished())
				{
					setAnimation(5);
					next = 4;
					break;
				}
			return;
			case 4:
				setPosition(posX + velocityX, posY + velocityY);
				if(posY > data[0])
				{
					next = 31;
					break;
				}
			return;
			case 8:
				{
					bob(1638, data[0] - 131072 + 32768, data[0] - 32768, data[0], data[0] - 131072);
					posX = GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10);
					int top;
					int bottom = (top = data[0] - 32768 - 8192) + 16384;
					// Moves on once the camera reaches scrollLimit and its y is in a 16 px window.
					if(GameCanvas.cameraX + (GameCanvas.screenWidth + 16 << 10) >= GameCanvas.scrollLimit && posY >= top && posY <= bottom)
					{
						next = 33;
						break;
					}
				}
			return;
			case 32:
				counter--;
				if(counter == 0)
				{
					GameCanvas.stageEvent = true;
					next = 33;
					break;
				}
			return;
			case 33:
				{
					bob(655, data[0] - 114688 + 16384, data[0] - 32768 - 16384, data[0] - 32768, data[0] - 114688);
					if(posX >= GameCanvas.cameraX + 16384 && posX <= GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10)) return;
					// At a side edge it snaps back, flips its unit direction and waits 11 frames
					// in state 32.
					posX = posX < GameCanvas.cameraX + 16384 ? GameCanvas.cameraX + 16384 : GameCanvas.cameraX + 16384 + (GameCanvas.screenWidth - 32 << 10);
					posY = data[0] - 32768;
					velocityX = velocityX > 0 ? -1 : 1;
					velocityY = 0;
					setPosition(posX, posY);
					next = 32;
				}
			break;
			default:
			return;
		}
		onHit(next);
	}

	private void updateWalk(int state)
	{
		if(type == 43)
		{
			setFinalState(state);
			return;
		}
		if(type == 87)
		{
			setClawState(state);
			return;
		}
		if(type == 86)
		{
			setRockState(state);
			return;
		}
		if(type == 85)
		{
			setShardState(state);
		}
	}

	private void spawnMinions()
	{
		Mob claw;
		// The claw waits 75 frames and the five rocks start idle. Both use this mob as their
		// section and follow its state.
		GameCanvas.registerObject(claw = new Mob(87, GameCanvas.sprites[43], 0, posX, posY, layer + 1, 0, null));
		claw.mode = 69;
		claw.counter = 75;
		claw.section = this;
		for(int i = 0; i < 5; i++)
		{
			Mob rock;
			GameCanvas.registerObject(rock = new Mob(86, GameCanvas.sprites[43], 19, posX, posY, GameCanvas.player.layer + 1, 0, null));
			rock.onHit(73);
			rock.section = this;
		}
		GameCanvas.musicId = 32;
		GameCanvas.music(1);
	}

	private void setFinalState(int state)
	{
		mode = state;
		switch(state)
		{
			case 0:
			return;
			case 5:
				interactable = false;
				// 30 frames of blinking before it can be hit.
				counter = 30;
			return;
			case 6:
				interactable = true;
			return;
			case 8:
				if(section != null)
				{
					// The first time, the part made in state 83 is removed and the minions spawn.
					// Later times hide the boss for 60 frames.
					section.removed = true;
					spawnMinions();
					section = null;
					onHit(84);
					return;
				}
				flags |= 0x300;
				interactable = false;
				counter = 60;
			return;
			case 35:
				setAnimation(0);
				flags &= ~0x300;
			return;
			case 76:
				Canvas2.playEffect(8234, 1);
				interactable = false;
			return;
			case 77:
				setAnimation(20);
				velocityY = -5461;
			return;
			case 78:
				velocityY = 0;
				counter = 45;
				setAnimation(2);
			return;
			case 79:
				counter = 105;
				for(int i = 0; i < 24; i++)
				{
					int[] values;
					(values = new int[5])[3] = i % 8;
					values[4] = 15 + i / 8 * 2;
					Mob shard;
					GameCanvas.registerObject(shard = new Mob(85, GameCanvas.sprites[43], 0, posX, posY, layer - 1, 0, values));
					shard.section = this;
					shard.aimShard();
					shard.onHit(81);
				}
			return;
			case 80:
				// Awards are granted only while the clock is positive.
				if(GameCanvas.clock > 0)
				{
					GameCanvas.tryUnlockAchievement();
					if(!GameCanvas.award9)
					{
						GameCanvas.award9 = true;
						GameCanvas.award9Notice = true;
						GameCanvas.actionQueue[++GameCanvas.actionCount] = 23;
						GameCanvas.counters[9] = System.currentTimeMillis();
					}
					if(!GameCanvas.replay)
					{
						GameCanvas.bossWins++;
						if(!GameCanvas.hardMode) GameCanvas.normalWins++;
						if(GameCanvas.hardMode) GameCanvas.hardWins++;
						if(!GameCanvas.hardMode && !GameCanvas.award11)
						{
							GameCanvas.award11 = true;
							GameCanvas.actionQueue[++GameCanvas.actionCount] = 27;
							GameCanvas.counters[11] = System.currentTimeMillis();
						}
						if(GameCanvas.hardMode && !GameCanvas.award12)
						{
							GameCanvas.award12 = true;
							GameCanvas.actionQueue[++GameCanvas.actionCount] = 29;
							GameCanvas.counters[12] = System.currentTimeMillis();
						}
						if(GameCanvas.award13Eligible && !GameCanvas.award13)
						{
							GameCanvas.award13 = true;
							GameCanvas.award13Notice = true;
							GameCanvas.actionQueue[++GameCanvas.actionCount] = 31;
							GameCanvas.counters[13] = System.currentTimeMillis();
						}
					}
				}
				GameCanvas.music(2);
				GameCanvas.musicId = 33;
				GameCanvas.music(1);
				setAnimation(11);
			return;
			case 83:
				section = new Sprite(type, frames, 1, posX, posY, GameCanvas.player.layer + 1, 0, null);
				GameCanvas.registerObject(section);
			return;
			case 84:
				flags &= ~0x300;
				interactable = true;
				setAnimation(14);
				rewind();
				counter = 5;
			return;
			default:
			return;
		}
	}

	private void setClawState(int state)
	{
		mode = state;
		switch(state)
		{
			case 69:
				flags |= 0x300;
				interactable = false;
				counter = 22;
			return;
			case 70:
				{
					flags &= ~0x300;
					rewind();
					// Starts one frame height below the bottom of the screen and rises at 9830 per
					// frame.
					int height = GameCanvas.screenHeight + frames.frameHeight(animId, 0);
					int x = GameCanvas.cameraX;
					int roll = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10;
					if(section != null)
					{
						int base;
						int offset;
						// When the boss is not attacking, the claw aims at mid-screen. Otherwise,
						// 4 times in 10 it goes to the side away from the boss, else mid-screen.
						if(section.mode != 6 && section.mode != 5)
						{
							setAnimation(GameCanvas.player.posX < GameCanvas.cameraX + (GameCanvas.screenWidth << 10) / 2 ? 15 : 16);
							base = GameCanvas.cameraX;
							offset = (GameCanvas.screenWidth << 10) / 2;
						}
						else if(section.posX == GameCanvas.cameraX + 32768)
						{
							setAnimation(15);
							if(roll < 4)
							{
								base = GameCanvas.cameraX + 16384;
								offset = GameCanvas.screenWidth - 32 << 10;
							} else
							{
								base = GameCanvas.cameraX;
								offset = (GameCanvas.screenWidth << 10) / 2;
							}
						} else
						{
							setAnimation(16);
							if(roll < 4)
							{
								base = GameCanvas.cameraX;
								offset = 16384;
							} else
							{
								base = GameCanvas.cameraX;
								offset = (GameCanvas.screenWidth << 10) / 2;
							}
						}
						x = base + offset;
					}
					setPosition(x, GameCanvas.cameraY + (height << 10));
					velocityY = -9830;
				}
			return;
			case 71:
				velocityY = 0;
				if(animId == 15)
				{
					setAnimation(17);
					return;
				}
				setAnimation(18);
			return;
			case 72:
				velocityY = 9830;
			return;
			default:
			return;
		}
	}

	private void setRockState(int state)
	{
		mode = state;
		switch(state)
		{
			case 73:
				interactable = false;
				flags |= 0x300;
				partIndex = 0;
			return;
			case 74:
				flags &= ~0x300;
				// About 5.6 or 4 px per frame, scaled by width against 240, with a random sign.
				// Upward speed is 11468 or 13107.
				velocityX = (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0 ? 5734 : 4096) * GameCanvas.screenWidth / 240;
				if(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) velocityX = -velocityX;
				velocityY = -11468;
				if(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) velocityY = -13107;
				posX = section.posX;
				posY = section.posY;
			break;
			default:
			break;
		}
	}

	private void setShardState(int state)
	{
		mode = state;
		switch(state)
		{
			case 81:
				flags |= 0x300;
				if(section != null)
				{
					posX = section.posX;
					posY = section.posY;
					return;
				}
			break;
			case 82:
				flags &= ~0x300;
			break;
			default:
			break;
		}
	}

	// picks one of eight directions from data[3]
	private void aimShard()
	{
		switch(data[3])
		{
			case 0:
				velocityX = 0;
				velocityY = -1;
				setAnimation(10);
			break;
			case 1:
				velocityX = 1;
				velocityY = -1;
				setAnimation(6);
			break;
			case 2:
				velocityX = 1;
				velocityY = 0;
				setAnimation(4);
			break;
			case 3:
				velocityX = 1;
				velocityY = 1;
				setAnimation(8);
			break;
			case 4:
				velocityX = 0;
				velocityY = 1;
				setAnimation(9);
			break;
			case 5:
				velocityX = -1;
				velocityY = 1;
				setAnimation(7);
			break;
			case 6:
				velocityX = -1;
				velocityY = 0;
				setAnimation(3);
			break;
			case 7:
				velocityX = -1;
				velocityY = -1;
				setAnimation(5);
			break;
			default:
			break;
		}
		// Diagonals get 11468 on both axes.
		velocityX *= 11468;
		velocityY *= 11468;
		// counter starts at the reload period.
		counter = data[4];
	}

	private void updateFinal()
	{
		if(type == 43)
		{
			updateFinalBoss();
			return;
		}
		if(type == 87)
		{
			updateClaw();
			return;
		}
		if(type == 85)
		{
			updateShard();
			return;
		}
		if(type == 86)
		{
			updateRock();
		}
	}

	private void updateFinalBoss()
	{
		switch(mode)
		{
			case 0:
				updateIdle();
			return;
			case 5:
				if(counter > 0)
				{
					counter--;
					if(counter == 0)
					{
						mode = 6;
						interactable = true;
					}
				}
			break;
			case 6:
			break;
			case 8:
				counter--;
				if(counter <= 0)
				{
					onHit(84);
					// Reappears 32 px inside the screen edge away from the player.
					if(GameCanvas.player.posX < GameCanvas.cameraX + (GameCanvas.screenWidth << 10 >> 1))
					{
						setPosition(GameCanvas.cameraX + 32768 + (GameCanvas.screenWidth - 64 << 10), posY);
						return;
					}
					setPosition(GameCanvas.cameraX + 32768, posY);
				}
			return;
			case 76:
				if(isAnimationFinished()) onHit(77);
			return;
			case 77:
				setPosition(posX, posY + velocityY);
				if(posY <= GameCanvas.cameraY + (GameCanvas.screenHeight << 10 >> 1))
				{
					posY = GameCanvas.cameraY + (GameCanvas.screenHeight << 10 >> 1);
					onHit(78);
				}
			return;
			case 78:
				counter--;
				if(counter <= 0) onHit(79);
			return;
			case 79:
				counter--;
				if(counter <= 0) onHit(80);
			return;
			case 80:
				if(isAnimationFinished())
				{
					removed = true;
					flags |= 0x200;
					GameCanvas.stageEvent = true;
				}
			return;
			case 84:
				counter--;
				if(counter <= 0) onHit(6);
			return;
			default:
			return;
		}
		// Keeps the hit index in step with the current frame.
		partIndex = frames.frameIds[frames.rowStarts[animId] + frameIndex];
		partChanged = true;
		if(isAnimationFinished()) onHit(8);
	}

	private void updateClaw()
	{
		if(section != null && section.mode == 80)
		{
			removed = true;
			flags |= 0x200;
			return;
		}
		int next;
		switch(mode)
		{
			case 69:
				if(section != null && ((Mob) section).hits > 0)
				{
					counter--;
					if(counter <= 0)
					{
						next = 70;
						break;
					}
				}
			return;
			case 70:
				setPosition(posX, posY + velocityY);
				if(posY < GameCanvas.cameraY + (GameCanvas.screenHeight << 10))
				{
					posY = GameCanvas.cameraY + (GameCanvas.screenHeight << 10);
					next = 71;
					break;
				}
			return;
			case 71:
				if(isAnimationFinished())
				{
					partIndex = frames.frameIds[frames.rowStarts[animId] + frameIndex];
					partChanged = true;
					int[] box = getBounds();
					// Trims the hitbox to three quarters of its width: animation 17 keeps the left
					// part and 18 the right.
					if(animId == 17) box[2] = box[0] + 3 * (box[2] - box[0]) / 4;
					else box[0] = box[2] - 3 * (box[2] - box[0]) / 4;
					hitBox = box;
					if(touchesPlayer()) GameCanvas.player.hurt();
					next = 72;
					break;
				}
			return;
			case 72:
				{
					setPosition(posX, posY + velocityY);
					int limit = frames.frameHeight(animId, frameIndex) + GameCanvas.screenHeight;
					if(posY > GameCanvas.cameraY + (limit << 10))
					{
						next = 69;
						break;
					}
				}
			return;
			default:
			return;
		}
		onHit(next);
	}

	private void updateShard()
	{
		// counter counts down every frame in both states and reloads from data[4] when it runs
		// out.
		counter--;
		if(section != null && section.mode == 80)
		{
			removed = true;
			flags |= 0x200;
			return;
		}
		switch(mode)
		{
			case 81:
				if(counter <= 0) onHit(82);
			break;
			case 82:
				setPosition(posX + velocityX, posY + velocityY);
				// Flies until its counter runs out or it leaves the screen, then goes back to the
				// boss.
				if(counter > 0 && posX >= GameCanvas.cameraX && posX <= GameCanvas.cameraX + (GameCanvas.screenWidth << 10) && posY >= 0 && posY <= GameCanvas.cameraY + (GameCanvas.screenHeight << 10)) break;
				onHit(81);
			break;
			default:
			break;
		}
		if(counter <= 0) counter = data[4];
	}

	private void updateRock()
	{
		switch(mode)
		{
			case 73:
				if(section != null && section.mode == 80)
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				// Six chances in eleven each frame while the boss is in state 84.
				if(section != null && section.mode == 84 && 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11 <= 5)
				{
					onHit(74);
					return;
				}
			break;
			case 74:
				setPosition(posX + velocityX, posY + velocityY);
				if(posY >= data[0])
				{
					onHit(73);
					return;
				}
				// 196608 is 192 px above the ground line.
				if(posY <= data[0] - 196608) velocityY = -velocityY;
				if(touchesPlayer()) GameCanvas.player.hurt();
			break;
			default:
			break;
		}
	}

	private void drawFinal(Graphics g)
	{
		// blink while the final boss is briefly invulnerable
		if(type == 43 && mode == 5 && counter > 0 && counter % 2 == 0) return;
		super.draw(g);
	}
}
