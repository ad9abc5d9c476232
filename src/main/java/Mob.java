/*
 * Runs every enemy, hazard and boss as one Actor subclass, with type choosing the branch each
 * method takes. Each frame update() picks a state machine: boss types use updateBoss, setBossState
 * and decide; type 17 uses enterPhase and updatePhase; 28 and 89 use the orbit methods; 36 uses
 * the mode methods; 43, 85, 86 and 87 use the final-group methods. All other types use setPhase
 * with the per-phase handlers, then updateSection. Positions and velocities carry 10 fractional
 * bits, so 1024 is one pixel. The state array holds per-type data, with the ground line in
 * state[0].
 */
import javax.microedition.lcdui.Graphics;

/**
 * One object per enemy, hazard or boss. The inherited type decides which branch of each method
 * runs, and the fields below mean different things to the different state machines.
 */
final class Mob extends Actor
{	
	/**
	 * Trigger x in fixed point: triggerX shifted left by 10. updateIdle keeps the mob in phase 0
	 * until the player's worldX reaches it, and a value of 0 activates on the first check.
	 */
	int activateAt;
	int mobIndex;
	/**
	 * Horizontal step per frame in fixed point. Plain types take speedTable << 10 and type 95
	 * takes 2048. Boss types get state[5] << 10 in state 1; each setBossState call zeroes it
	 * first.
	 */
	int walkSpeed;
	/**
	 * Score handed to addScore. It starts from scoreTable and can be doubled, raised by half or
	 * zeroed before a kill is scored.
	 */
	int points;
	/**
	 * Linked actor. For most types it is a part that this mob updates and draws itself. For the
	 * claws, rocks and shards that the final boss creates, it points back at that boss. Type 89
	 * casts it to Mob and reads hits and state from it.
	 */
	Actor section = null;
	/**
	 * Fixed-point velocity per frame. Positive y is downward, since every fall adds to it.
	 */
	int velocityX;
	int velocityY;
	/**
	 * Frame countdown: six knock-back frames in phase 5 for plain types, and two stun frames in
	 * boss state 5.
	 */
	int timer;
	/**
	 * Kind of the last hit taken, or -1 until takeDamage stores one. setPhase(2) and the type 5
	 * and 11 branches read it to pick a reaction.
	 */
	int hitKind;
	/**
	 * General countdown whose meaning depends on type. It holds the untouchable frames for boss
	 * type 34 in state 6, the radius step for orbit(), frame counts for types 36, 43, 85 and 87,
	 * and flash frames for type 17.
	 */
	int counter;
	/**
	 * 0 until the current boss state has played its sound once. setBossState resets it on each
	 * state change.
	 */
	int soundStage;
	/**
	 * How many times decide has sent type 34 into state 38. At 0 the next retreat comes below two
	 * thirds of state[4] hits; at 1 it comes below one third.
	 */
	int retreats = 0;
	
	// walking speed per type, in pixels per frame
	static final byte[] speedTable;
	/**
	 * Starting hits per type: normalHits in normal mode, hardHits when Flags.hardMode is set. A 0
	 * entry leaves hits at 0, and takeDamage ignores a mob with no hits left.
	 */
	static final byte[] normalHits;
	static final byte[] hardHits;
	/**
	 * Points per type. Type 43 alone is worth 100000, and addScore then caps heroScore at 999999
	 * and awardScore at 80000.
	 */
	static final int[] scoreTable;
	/**
	 * Remaining health. takeDamage subtracts damageTable values, and grabs in states 6 and 18 lose
	 * one each time the player turns. A value at or below 0 means defeated.
	 */
	int hits = 0;
	/**
	 * Gates contact checks. While it is false, touches do not hurt the player in most branches,
	 * and type 6 does not start a grab. updateBoss sets it back to true each frame, except for
	 * type 92 and for type 34 in state 6.
	 */
	boolean interactable = true;
	/**
	 * Shared by every mob. After one kind 7 or kind 8 hit lands on type 23, 34 or 41, further hits
	 * of those kinds on any of these types are ignored. Nothing in this class sets it back to
	 * false.
	 */
	public static boolean finisherLanded = false;
	
	static {
		// The four tables are indexed by type and hold 45 entries, so only types 0 to 44 may read
		// them. That is why types 85 to 96 skip the lookups below and type 92 borrows row 26. For
		// hazard types this table gives state[5], the walk speed in whole pixels.
		speedTable = new byte[] { 0, 3, 0, 0, 4, 2, 2, 0, 0, 0, 0, 2, 0, 0, 0, 2, 2, 0, 0, 4, 2, 4, 0, 2, 0, 0, 4, 0, 0, 0, 3, 0, 3, 3, 0, 0, 0, 2, 4, 0, 2, 0, 4, 0, 0 };
		normalHits = new byte[] {5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6, 0, 0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 60,0,0,9,0,30,0,3, 0, 3, 0, 45, 0, 18, 6, 6, 0, 2, 96, 0, 48, 0 };
		hardHits = new byte[] {5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6, 0, 0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 108, 0, 0, 18, 0, 45, 0, 3, 0, 3, 0, 63, 0, 27, 6, 6, 0, 2, 120, 0, 63, 0 };
		scoreTable = new int[] { 0, 100, 0, 0, 300, 300, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 200, 0, 0, 300, 300, 300, 0, 5000, 0, 0, 3000, 0, 5000, 0, 300, 0, 500, 200, 6000, 0, 500, 100, 100, 0, 200, 5000, 0, 100000, 0 };
	}
	
	/**
	 * kind, frameData, anim, x and y go to Actor, triggerX is in pixels, and values becomes state
	 * unless it is null. Table lookups come first, then the ground line, then activation for
	 * non-boss types, which can change phase and animation before the creator gets the object
	 * back.
	 */
	Mob(int kind, SpriteData frameData, int anim, int x, int y, int depth, int triggerX, int[] values) 
	{
		super(kind, frameData, anim, x, y, depth, 0, values);
		// A null values array gets only three slots. Any type that reads state[3] or higher must be
		// given a longer array by its creator.
		if(state == null)
		{
			state = new int[3];
		}
		// For example, triggerX 300 gives 307200.
		activateAt = triggerX << 10;
		// Type 95 reads no table, so its hits and points stay 0.
		if(type == 95) walkSpeed=2048;
		else if(usesBossAi())
		{
			// Table row to read; type 92 borrows row 26.
			int i = type;
			if(type == 92)
			{
				// updateBoss never sets interactable back to true for type 92.
				interactable = false;
				i = 26;
			}
			// For hazard types, state[4] keeps the starting hits, which pickAction, decide and the
			// frame cut in updateBoss compare against. state[5] is the walk speed used by
			// setBossState(1).
			state[4] = Flags.hardMode ? hardHits[i] : normalHits[i];
			state[5] = speedTable[i];
			points = scoreTable[i];
			// hits starts full, so hits/state[4] is the health fraction that the boss code scales
			// by.
			hits = state[4];
		} else 
		if(type!=96 && type != 89 && type != 87 && type != 86 && type != 85)
		{
			walkSpeed = speedTable[type] << 10;
			points = scoreTable[type];
			// state[3] picks a variant. Variant 1 of type 1 takes twice the hits, scores twice the
			// points and is drawn with palette 1.
			if(type == 1 && state[3] == 1)
			{
				// In normal mode this gives 3*2 = 6 hits and 100*2 = 200 points.
				hits = (Flags.hardMode ? hardHits : normalHits)[type]*2;
				points *= 2;
			}
			else if(type == 33 && state[3] == 1) hits = damageTable[0];
			else hits = (Flags.hardMode ? hardHits : normalHits)[type];
			// Type 17 replaces the table values per variant in state[3]. The table alone would
			// give it 15 hits and 0 points.
			if(type == 17) 
			{
				switch(state[3])
				{
					case 0:
					case 1:
						// Variants 0 and 1 take 5 hits in both modes.
						hits = 5;
						points = 100;
					break;
					case 2:
						// Case 2 gets 300 points below unless currentLevel is 5.
						if(Flags.currentLevel == 5)
						{
							// On level 5, variant 2 keeps its 15 table hits in normal mode and
							// takes 21 in hard mode.
							points = 1000;
							if(Flags.hardMode) hits = 21;
							break;
						}
						points = 300;
					break;
					case 3:
						hits = Flags.hardMode ? 15:9;
						points = 1000;
					break;
					case 4:
						// In normal mode variant 4 keeps its 15 table hits.
						points = 2000;
						if(Flags.hardMode) hits = 24;
					break;
				}
			}
		}
		else if(type == 89) 
		{
			points = 500;
		}
		section = null;
		mobIndex = -1;
		// -1 marks that no hit has been taken yet; takeDamage overwrites it.
		hitKind = -1;
		// state[0] is the ground line that falling and landing checks use. && binds tighter than
		// ||, so the first test is (animIndex != 0 && type != 95). Matching types use groundY,
		// type 40 sits 8 px below it, and all others keep their spawn height.
		state[0] = type == 40 ? Flags.groundY+(8<<10) : animIndex!=0 && type != 95 || type == 4 || type == 11 || type == 17 || type == 19 || type == 28 || type == 89 || type == 36 || usesBossAi() || type == 86 ? Flags.groundY : worldY;
		// Sets bits 0x100 and 0x200. updateIdle clears 0x100 on activation, and updateBoss keeps
		// calling updateIdle from phase 0 while it is still set.
		flags |= 0x0300;
		// Hazard types are not activated here. updateBoss calls updateIdle from phase 0 while 0x100
		// is still set.
		if(!usesBossAi()) this.updateIdle();
	}
	
	// damage dealt by each kind of hit
	static final byte[] damageTable = { 3, 6, 6, 7, 7, 7, 7, 6 };

	/**
	 * Enters state act. Types with their own state machines are routed away first. For the rest,
	 * act becomes phase, and the switch sets the animation and velocities that update() expects in
	 * that phase.
	 */
	public final void setPhase(int act)
	{
		// Each of these dispatches returns before phase is written here, so those types store the
		// state in their own setter.
		if(usesBossAi())
		{
			setBossState(act);
			return;
		} else
		if(type == 17) 
		{
			enterPhase(act);
			return;
		} else
		if(type == 89 || type == 28) 
		{
			setOrbitState(act);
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
			setFinalGroupState(act);
			return;
		}
		// phase is written before the switch. A nested setPhase call inside a case, such as state
		// 2 moving on to state 5, therefore leaves the later phase in place.
		phase = act;
		switch(act)
		{
			// State 1: walking, run each frame by move().
			case 1:
				{
					// Type 30 returns before the facing check below, so it keeps the facing that
					// updateIdle gave it from state[3].
					if(type == 30)
					{
						setAnim(1);
						return;
					}
					// Types 37 and 38 become hittable again after state 2 turned that off.
					if(type == 37 || type == 38)
					{
						interactable = true;
						setAnim(2);
					}
					else if(type == 4 || type == 19) setAnim(0);
					else if(type == 95)
					{
						// partIndex 1 and hits 0 for the patrol. With no hits, takeDamage ignores
						// type 95.
						partIndex = 1;
						hits = 0;
						setAnim(3);
						// Orders the patrol range so state[5] is the left end and state[4] the right
						// end, both in pixels, with state[6] pointing at the far end. move()
						// depends on state[5] <= state[4].
						if(worldX >> 10 < state[4])
						{
							state[6] = 1;
							state[5] = worldX >> 10;
						} else
						{
							state[6] = -1;
							state[5] = state[4];
							state[4] = worldX >> 10;
						}
					}
					else if(type == 32)
					{
						// Type 32 orders its range the same way as type 95.
						setAnim(1);
						if(worldX >> 10 < state[4])
						{
							state[6] = 1;
							state[5] = worldX >> 10;
						} else
						{
							state[6] = -1;
							state[5] = state[4];
							state[4] = worldX >> 10;
						}
					}
					else setAnim(type == 15 ? 0 : 1);
					// With bit 0 set, move() steps toward +x, so a mob left of the player turns to
					// face it. This case only ever sets the bit, and types 6 and 20 keep their
					// facing.
					if(worldX < Flags.playerActor.worldX && type != 6 && type != 20) flags |= 1;
				}
			return;
			// State 2: defeat or knock-down, run each frame by updateDying. It is also entered by
			// mobs that still have hits, such as type 1, which then plays anim 2.
			case 2:
				{
					if(type == 4 && Flags.currentLevel == 1) 
					{
						// Counted on each entry into state 2 by a type 4 on level 1. The award
						// fires when the count equals exactly 10.
						Flags.type4Kills++;
						if(Flags.type4Kills == 10 && !Flags.awardType4Kills) 
						{
							Flags.awardType4Kills = true;
							Flags.profileAwardType4Kills = true;
							// The entry is written at the incremented count, so eventQueue needs
							// room for eventCount + 1.
							Flags.eventQueue[++Flags.eventCount] = 25;
							Flags.timestamps[10] = System.currentTimeMillis();
						}
					}
					switch(type)
					{
						case 1:	
							{
								// Type 1 picks its animation from hitKind and from the animation
								// takeDamage set. Anim 14 leads to 15, or to 19 for variant 2, and
								// anim 21 leads to 16.
								if(hits > 0) setAnim(2);
								else if(animIndex == 14)
								{
									if(state[3] == 2)
									{
										setAnim(19);
									} else setAnim(15);
								}
								else if(animIndex == 21) setAnim(16);
								else if(clampPosition() && state[2] > state[0]) setAnim(2);
								else
								{
									switch(hitKind) 
									{
										case 1:
											{
												setAnim(4);
												// The part starts 24 px above the body. It is built
												// with this mob's own state array, so body and part
												// share state[2].
												section = new Actor(type, sprites, 0, worldX, worldY - 24576, layer, 0, state);
												section.setAnim(6);
												// 2*(1 - 2*d)*walkSpeed is +2*walkSpeed when d is 0
												// and -2*walkSpeed when d is 1, so the body flies
												// away from the player. With walkSpeed 3072 that is
												// 6144 per frame.
												velocityX = 2 * (1 - 2 * (worldX > Flags.playerActor.worldX ? 0 : 1)) * walkSpeed;
												velocityY = -12288;
												// The part takes partIndex 1. updateSection then
												// moves it with the body's velocityX and velocityY.
												section.partIndex = 1;
											}
										return;
										case 2:
											{
												setAnim(11);
												setLayer(2);
												// Hit kind 2 drops the body to layer 2 and leaves a
												// part at the same spot, playing anim 5.
												section = new Actor(type, sprites, 0, worldX, worldY, layer, 0, state);
												section.setAnim(5);
											}
										return;
										case 3:
										case 7:
										case 8:
											// Anim 14 stays because setPhase(5) sets no animation
											// for type 1. It only zeroes velocityY, pushes away
											// from the player and starts the six-frame timer.
											setAnim(14);
											setPhase(5);
										return;
										case 6:
											setAnim(16);
										break;
										default:
											if(state[3] == 2)
											{
												setAnim(20);
											} else setAnim(2);
										break;
									}
								}
							}
						break;
						case 5:
							// A whole type 5 (partIndex 0) flies off at 8 px per frame toward the
							// player's x with a 2 px vertical drift: down for hit kind 1, up
							// otherwise. With partIndex 1 it falls into the next case.
							if(partIndex == 0)
							{
								int side = 0;
								velocityX = -8192;
								if(worldX < Flags.playerActor.worldX)
								{
									side = 1;
									velocityX *= -1;
								}
								if(hitKind == 1)
								{
									// Animation 7 or 8 for hit kind 1 and 9 or 10 otherwise; side
									// adds 1 when the mob is left of the player.
									setAnim(7 + side);
									velocityY = 2048;
								} else
								{
									setAnim(9 + side);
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
							// A defeated mob takes its direction from the player's side, while one
							// with hits left keeps its facing bit.
							if(hits <= 0)
							{
								dir = worldX > Flags.playerActor.worldX ? 0 : 1;
								flags |= dir*1;
							}
							else dir = (flags & 1) == 0 ? 0 : 1;
							// For type 4, walkSpeed is 4096, so dir 0 gives +8192 and dir 1 gives
							// -8192.
							velocityX = (2 * (1 - dir * 2)) * walkSpeed;
							velocityY = 0;
							// Within 4 px of the ground line the grounded animation plays. Higher
							// up the airborne one plays, and updateDying drops it with gravity
							// until it lands.
							if(worldY >= state[0]-(1<<12)) 
							{
								setAnim(type == 5 ? 3 : type == 33 ? 6 : 2);
							}
							else setAnim(type == 5 ? 2 : type == 33 ? 5 : 1);
						}
						break;
						case 6:
							// A type 6 with hits left plays anim 7, and updateDying removes it
							// when that ends. Without hits it slides away at 16 px per frame:
							// -16384 when left of the player, +16384 otherwise.
							if(hits > 0)
								setAnim(7);
							else
							{
								setAnim(8);
								velocityX = -(worldX < Flags.playerActor.worldX ? -1 : 1)  * -16384;
								velocityY = 0;
								return;
							}
						break;
						case 11:
						{
							// With hits left, type 11 releases a type 6 from the centre of its box
							// and stays where it is.
							if(hits > 0)
							{
								setAnim(4);
								int halfHeight = Math.abs(getBounds()[1] - getBounds()[3])/2;
								int halfWidth = Math.abs(getBounds()[0] - getBounds()[2])/2;
								// Six slots, since type 6 uses state[4] and state[5]. triggerX 0
								// activates it inside its own constructor, and the lines that
								// follow overwrite its phase and animation.
								Actor spawn = new Mob(6, Flags.sprites[6], 1, worldX+halfWidth, worldY-halfHeight, 4, 0, new int[6]);
								Flags.requestPlay(8224, 1);
								Flags.registerObject(spawn);
								spawn.phase = 9;
								spawn.setAnim(2);
								spawn.flags |= 1;
								return;
							}
							// Without hits, body and part swap places: the part takes the body's
							// position and flags, and the body moves to where the part was.
							int cx = section.worldX;
							int cy = section.worldY;
							section.worldX = worldX;
							section.worldY = worldY;
							section.flags = flags;
							setPos(cx, cy);
							flags &= ~1;
							setAnim(6);
							// Clearing state[3] re-arms the single type 96 spawn that
							// updateSection guards with it.
							if(hitKind == 1)
							{
								section.setAnim(2);
								state[3] = 0;
								return;
							}
							section.setAnim(1);
						}
						return;
						case 13: setAnim(0); break;
						case 16:
							{
								// Type 16 drops to layer 2 on hit kind 2.
								switch(hitKind)
								{
									case 2:
										{
											setAnim(4);
											setLayer(2);
										}
									return;
									default: setAnim(3); break;
								}
							}
						break;
						case 20:
							setAnim(4);
						break;
						case 21:
							{
								// This is the x offset of the last frame of the current animation.
								// Adding it moves the origin to where that frame was drawn, so the
								// next animation starts from the same spot; an offset of 12 shifts
								// worldX by 12288.
								short offset = sprites.cellX[sprites.groupStart[animIndex]+(sprites.groupSize[animIndex]-1)];
								setPos(worldX + (offset<<10), worldY);
								setAnim(6);
							}
						break;
						case 30:
							setAnim(2);
						break;
						case 32:
							// Type 32 lets go of a carried part (state[3] 1) by marking it
							// removed.
							if(state[3] == 1)
							{
								state[3] = 0;
								section.removed = true;
							}
							setAnim(4);
						break;
						case 37:
						case 38:
							// Types 37 and 38 stop interacting until state 1 sets the flag again.
							interactable = false;
							setAnim(4);
						break;
						case 40:
							{
								// Type 40 with partIndex 0 plays anim 10; otherwise it runs off.
								if(partIndex == 0)
								{
									setAnim(10);
								} else
								{
									// Faces the player, then moves away at twice walking speed;
									// bit 0 set gives -2*walkSpeed.
									flags = Flags.playerActor.worldX > worldX ? flags | 1 : flags & ~1;
									velocityX = ((flags & 1) != 0 ? -2 : 2) * walkSpeed;
									velocityY = 0;
									setAnim(8);
								}
							}
						break;
						case 41:
							{
								// The type 41 defeat checks completion and grants its award once,
								// guarded by awardBoss41.
								Flags.checkCompletion();
								if(!Flags.awardBoss41) 
								{
									Flags.awardBoss41 = true;
									Flags.profileAwardBoss41 = true;
									// Pre-increment: eventCount is raised first, and the entry is
									// then stored at the new count.
									Flags.eventQueue[++Flags.eventCount] = 21;
									Flags.timestamps[8] = System.currentTimeMillis();
								}
								Flags.requestPlay(8232, 1); 
								setAnim(3);
							}
						break;
						case 96:
							setAnim(3);
						break;
						default:
							setAnim(2);
						break;
					}
				}
			return;
			// State 3: a fall, run by update() with 2048 per frame of gravity.
			case 3:
			{
				velocityY = 0;
				// Type 42 drifts left at 2 px per frame while it falls.
				if(type == 42) 
				{
					velocityX = -2048;
					setAnim(1);
				}
				else if(type == 5)
				{
					setAnim(12);
				}
				else if(type == 21)
				{
					// Type 21 first moves its origin to the last frame's x offset. It then
					// launches at 6 px per frame to the right and 10 px per frame downward,
					// mirrored when it leaves anim 3.
					short offset = sprites.cellX[sprites.groupStart[animIndex]+(sprites.groupSize[animIndex]-1)];
					setPos(worldX + (offset<<10), worldY);
					flags &= ~1;
					velocityX = 6144;
					if(animIndex == 3) 
					{
						velocityX = -6144;
						flags |= 1;
					}
					velocityY = 10240;
					setAnim(9);
				}
				else setAnim(7);
			}
			return;
			// State 4: landing. update() ends it with walking or, below the ground line, dying.
			case 4:
				setAnim(type == 42 ? 1 : 8);
			return;
			// State 5: knock-back. The push is 8 px per frame away from the player; types 11 and
			// 41 stand still instead.
			case 5:
			{
				velocityX = (worldX < Flags.playerActor.worldX ? -(1 << 13) : (1 << 13));
				if(type == 11)			
				{
					velocityX = 0;
					setAnim(7);
				}
				else if(type == 41)
				{
					setAnim(2);
					return;
				}
				else if(type == 1)			
				{
					velocityY = 0;
					// When the corrected y in state[2] lies below the ground line state[0], the push
					// is dropped.
					if(clampPosition() && state[2] > state[0]) velocityX = 0;
				} 
				else if(type == 5) setAnim(6);
				else if(type == 21)
				{
					// Type 21 moves its origin to the bottom centre of its box, so a box from 100
					// to 140 px gives x 120 px. It then shows its side of the player through the
					// animation.
					flags &= ~1;
					setPos(getBounds()[0]+((getBounds()[2]-getBounds()[0])/2), getBounds()[3]);
					if(worldX < Flags.playerActor.worldX) 
					{
						setAnim(3);
					} else setAnim(2);
					return;
				}
				else setAnim(2);
				// Type 20 keeps its facing. Other types clear bit 0 when right of the player and
				// set it when left, so they face the player while being pushed away.
				if(type != 20)
				flags = worldX > Flags.playerActor.worldX ? flags & ~1 : flags | 1;
				// Frames of knock-back. Phase 5 in update() counts them down, then walks on or
				// dies.
				timer = 6;
			}
			return;
			// State 6: attack, run each frame by updateAttack.
			case 6:
				{
					// While controlsLocked is set no attack starts; type 5 leaves through
					// state 2 instead.
					if(Flags.controlsLocked) 
					{
						if(type == 5) setPhase(2);
						return;
					}
					switch(type)
					{
						case 2:
						case 13:
						case 20:
							{
								// Types 2, 13 and 20 launch a type 3 part with a fresh three-slot
								// state; updateSection runs it and hurts the player on overlap.
								// Its animation is 0 for type 2, 1 for type 13, and 2 or 3 by
								// facing for type 20.
								section = new Actor(3, Flags.sprites[3], 0, worldX, worldY, layer, 0, new int[3]);
								if(type == 2) section.setAnim(0);
								else if(type == 13) section.setAnim(1);
								else if((flags & 1) != 0) section.setAnim(3);
								else section.setAnim(2);
								if(type == 20)
								{
									// Type 20 uses partIndex 1 for its attack box, and
									// updateAttack restores 0. boundsDirty is set after each
									// partIndex change in this class.
									setAnim(3);
									partIndex = 1;
									boundsDirty = true;
									return;
								}
								setAnim(1);
							}
						break;
						case 5:
							setAnim(partIndex == 0 ? 4 : 0);
						break;
						case 6:
							// A grab started while the player is in animation 5 fails at once. The
							// mob scores if it still had hits, loses them and goes to state 2.
							if(Flags.playerActor.animIndex == 5) 
							{
								if(hits != 0)
									addScore();
								hits = 0;
								Flags.requestPlay(8219, 1);
								setPhase(2);
								return;
							}
							interactable = false;
							setAnim(10);
							// state[4] records the player's facing at the grab; updateAttack costs
							// a hit each time it flips.
							if((Flags.playerActor.flags & 1) != 0) state[4] = 1;
							else state[4] = 0;
						return;
						case 7:
							setAnim(1);
						break;
						case 11:
							setAnim(0);
						break;
						case 16:
							setAnim(2);
						break;
						case 21:
							{
								// Clears bit 0x800, which state 20 sets.
								flags &= ~0x800;
								short offset = sprites.cellX[sprites.groupStart[animIndex]+(sprites.groupSize[animIndex]-1)];
								setPos(worldX + (offset<<10), worldY);
								// Anim 2 leads to anim 4, any other to anim 5. updateAttack sets
								// bit 0 after anim 5.
								setAnim(animIndex == 2 ? 4 : 5);
							}
						break;
						// Other types stay in phase 6 with their current animation.
						default: return;
					}
				}
			return;
			// States 8 and 9 are waits, handled in update().
			case 8: setAnim(0); return;
			case 9: setAnim(0); return;
			// State 10: a leap by variant. Variant 0 plays anim 3 and moves 10 px sideways and 16
			// px up per frame; variant 1 plays anim 6 and moves 5 px and 4 px.
			case 10:
				{
					setAnim(3 + state[3]*3);
					int dir = (flags & 1) != 0 ? 1 : -1;
					if(state[3] == 1)
					{
						velocityX = dir*5120;
						velocityY = -4096;
						return;
					}
					velocityX = dir*10240;
					velocityY = -16384;
				}
			return;
			// State 11: a jump run at 6 px per frame toward the player, with bit 0 set only when
			// moving right. updateJump takes over each frame.
			case 11:
				if(worldX < Flags.playerActor.worldX)
				{
					flags |= 1;
					velocityX = 6144;
				}
				else velocityX = -6144;
				velocityY = 0;
				setAnim(type == 42 ? 0 : type == 40 ? 4 : 12);
			return;
			// State 12: hops in place while facing the player, run by updateHop.
			case 12:
				if(worldX < Flags.playerActor.worldX) flags |= 1;
				velocityX = 0;
				setAnim(2);
			return;
			case 13: setAnim(0); return;
			// State 14 revives the mob: hits return to the table value, and update() waits for
			// anim 1 to end before walking.
			case 14:
				flags = Flags.playerActor.worldX > worldX ? flags | 1 : flags & ~1;
				interactable = false;
				hits = Flags.hardMode ? hardHits[type] : normalHits[type];
				setAnim(1);
			return;
			// State 16: type 40 flies at 2 px per frame toward the player. It moves 4 px per frame
			// up when in anim 0 (spawned in the lower half) and down otherwise.
			case 16:
				velocityX = worldX > Flags.playerActor.worldX ? -2048 : 2048;
				velocityY = animIndex == 0 ? -(1 << 12) : (1 << 12);
				setAnim(2);
			return;
			// State 17: landing from state 16; update() then jumps via state 11.
			case 17:
				Flags.requestPlay(8233, 1);
				setAnim(3);
			return;
			// State 18: type 40 clings to the player while update() counts turns and hold time.
			case 18:
				{
					interactable = false;
					followPlayer();
				}
			return;
			case 19: setAnim(1); return;
			// State 20: sets bit 0x800, and update() hurts the player on touch.
			case 20:
				flags |= 0x800;
				setAnim(8);
			return;
			// State 33: the mob takes hold of the player, who drops the weapon and returns to
			// phase 0. The mob copies the player's facing and is drawn one layer above.
			case 33:
				{
					setAnim(4);
					// While controlsLocked is set, isContactAttacker returns false and state 6 starts
					// no attack.
					Flags.controlsLocked = true;
					setPos(Flags.playerActor.worldX, Flags.playerActor.worldY);
					flags = (Flags.playerActor.flags & 1) != 0 ? flags | 1 : flags & ~1;
					Flags.playerActor.dropWeapon(true);
					Flags.playerActor.setPhase(0);
					setLayer(Flags.playerActor.layer+1);
				}
			return;
			// State 35 only sets an animation, and only for types 1 and 5.
			case 35:
				if(type == 1) setAnim(0);
				if(type == 5) setAnim(11);
			return;
			default:
			return;
		}
	}

	// moves vertically between the two turning bands; true when it hits the lower limit
	private boolean bob(int accel, int top, int bottom, int maxY, int minY)
	{
		// Moving down past bottom, velocityY halves each frame and turns to -accel once it is
		// under 512. With accel 1638 and velocityY 4096 that gives 2048, 1024, 512, 256, then
		// -1638. Going up past top it halves until above -1024, then becomes +accel. Inside the
		// bands it keeps accelerating in its current direction.
		if(velocityY >= 0)
		{
			if(worldY > bottom)
			{
				velocityY /= 2;
				if(velocityY < 512) velocityY = -accel;
			}
			else velocityY += accel;
		}
		else if(worldY < top)
		{
			velocityY /= 2;
			if(velocityY > -1024) velocityY = accel;
		}
		else velocityY -= accel;
		setPos(worldX + velocityX, worldY + velocityY);
		// maxY and minY are hard limits. Crossing maxY snaps back, starts up at -accel and returns
		// true; crossing minY snaps back and starts down.
		if(worldY > maxY)
		{
			velocityY = -accel;
			worldY = maxY;
			setPos(worldX, worldY);
			return true;
		}
		if(worldY < minY)
		{
			velocityY = accel;
			worldY = minY;
			setPos(worldX, worldY);
		}
		return false;
	}

	/**
	 * Runs each frame in phase 0 until the trigger is reached, then picks the first state for the
	 * type. Several cases fall through on purpose.
	 */
	private void updateIdle()
	{
		// A trigger of 0 or a missing player activates at once; otherwise the mob waits until the
		// player's worldX reaches activateAt.
		if(activateAt == 0 || Flags.playerActor == null || Flags.playerActor.worldX >= activateAt)
		{
			// Clearing bit 0x100 stops updateBoss from routing back here.
			flags &= ~0x100;
			int next;
			switch(type)
			{
				case 1:
					// Type 1 variant 3 snaps to the ground line and jumps in state 11.
					if(state[3] == 3)
					{
						worldY = state[0];
						next = 11;
						break;
					}
					// Types 1 and 5 that start more than 16 px above the ground line fall in state
					// 3; closer ones snap down and walk. Type 1 gets there through the
					// fall-through into case 15.
					if(worldY < state[0] - 16384)
					{
						velocityX = 0;
						next = 3;
						break;
					}
				case 15:
					worldY = state[0];
					next = 1;
				break;
				case 11:
					// Type 11 builds its part above itself, raised by the glyph height of its
					// partIndex.
					section = new Actor(type, sprites, 0, worldX, worldY - (sprites.glyphHeight[partIndex] << 10), layer, 0, new int[3]);
					section.setAnim(6);
					state[4] = 0;
					// Animation 0 starts the drop attack at once, with state[3] 1 as the downward
					// direction and state[4] 1 marking it. Other animations set bit 0 and fall
					// through to wait in state 8.
					if(animIndex == 0)
					{
						velocityX = 0;
						velocityY = 0;
						state[4] = 1;
						state[3] = 1;
						next = 6;
						break;
					}
					flags |= 1;
				case 2:
				case 7:
				case 13:
				case 24:
					next = 8;
				break;
				case 5:
					if(worldY < state[0] - 16384)
					{
						velocityX = 0;
						next = 3;
						break;
					}
					worldY = state[0];
					next = 1;
				break;
				// Type 16 plays a sound first; types 16 and 6 then both wait in state 9.
				case 16:
					Flags.requestPlay(8221, 1);
				case 6:
					next = 9;
				break;
				case 17:
					// setPhase routes type 17 to enterPhase, so this starts phase 50 and returns
					// instead of reaching the setPhase(next) below.
					setPhase(50);
					partIndex = state[3];
				return;
				// Type 28 enters orbit state 60 through setPhase and gets a type 88 part with bits
				// 0x300 set. updateOrbit and drawWithSection skip the part while those bits are
				// set.
				case 28:
					setPhase(60);
					section = new Actor(88, sprites, 0, worldX, worldY, layer, 0, null);
					section.flags |= 0x300;
					partIndex = 0;
				return;
				// Type 30 sets bit 0 when state[3], in pixels, lies right of it. It stays
				// untouchable in state 8 until the player reaches that x.
				case 30:
					if(state[3] > worldX >> 10) flags |= 1;
					interactable = false;
					next = 8;
				break;
				case 32:
					{
						int[] values;
						(values = new int[8])[0] = Flags.groundY;
						// The part starts 32 px below the top of the box, with groundY as its
						// ground line. Case 32 then falls into default.
						section = new Actor(type, sprites, 0, worldX, getBounds()[1] + 32768, layer, 0, values);
						section.setAnim(3);
					}
				default:
					// Boss types reach default and go straight to decide(). Case 32 also ends up
					// here and walks.
					if(usesBossAi())
					{
						decide();
						return;
					}
					next = 1;
				break;
				// Type 33 variant 1 hops in state 12; other variants walk.
				case 33:
					if(state[3] == 1)
					{
						next = 12;
						break;
					}
					next = 1;
				break;
				// For type 36, setPhase(0) goes to setMode(0), which only records the phase;
				// updateMode then waits.
				case 36:
					next = 0;
				break;
				// Type 40 picks anim 0 in the lower part of the field (below groundY / 2) and anim
				// 1 above it. State 15 waits for that animation to end before flying.
				case 40:
					setAnim(worldY > Flags.groundY / 2 ? 0 : 1);
					next = 15;
				break;
				// Type 41 switches the music and restarts the stage clock before entering its idle
				// state 19.
				case 41:
					Flags.musicTrack = 28;
					Flags.applyTrack(1);
					Flags.stageStartTime = Flags.playSeconds;
					next = 19;
				break;
				// Type 42 variant 0 jumps from the ground; other variants fall.
				case 42:
					if(state[3] == 0)
					{
						worldY = state[0];
						next = 11;
						break;
					}
					partIndex = 1;
					velocityX = 0;
					next = 3;
				break;
				case 43:
					Flags.stageStartTime = Flags.playSeconds;
					next = 35;
				break;
				// Type 87 enters its hidden state 69.
				case 87:
					next = 69;
				break;
				// Type 89 enters state 65 through setOrbitState and returns.
				case 89:
					setPhase(65);
					partIndex = 1;
				return;
				case 96:
					next = 2;
				break;
			}
			// Every case that breaks arrives here with next set.
			setPhase(next);
		}
	}

	/**
	 * One frame of walking in phase 1. Types 95 and 32 patrol between state[5] and state[4] (in
	 * pixels) with state[6] as the direction. All others walk by the facing bit at walkSpeed.
	 */
	private void move()
	{
		// A type 1 below its ground line starts dying, but the step below still runs this frame.
		if(type == 1 && clampPosition() && state[2] > state[0]) setPhase(2);
		// Kept so that a blocked step can be undone.
		int oldX = worldX;
		int dir = -1;
		if(type != 95 && type != 32)
		{
			if((flags & 1) != 0) dir = 1;
		} else
		{
			// Patrol step along state[6]: with walkSpeed 3072 and state[6] -1 that is 3 px to the
			// left. The shared step further down moves the same way again, so these types cover
			// two steps per frame.
			setPos(worldX + state[6] * walkSpeed, worldY);
			// Shift binds looser than minus, so this is |worldX - playerActor.worldX| in pixels.
			// Within 16 px the carried part is released.
			if(type == 32 && state[3] == 1 && Math.abs(worldX - Flags.playerActor.worldX >> 10) <= 16)
			{
				state[3] = 0;
				velocityX = 0;
				velocityY = 0;
				section.partIndex = 1;
				section.setAnim(2);
			}
			// Reaching the right end turns the patroller; type 95 turns at once.
			if(state[6] == 1 && worldX >> 10 >= state[4])
			{
				if(type == 32)
				{
					// state[7] counts pause frames at each end. The mob stands 10 frames with
					// walkSpeed 0, then turns and restores its table speed.
					state[7]++;
					if(state[7] <= 10) walkSpeed = 0;
					else
					{
						state[7] = 0;
						flags &= ~1;
						walkSpeed = speedTable[type] << 10;
						state[6] = -1;
						if(section != null) section.flags &= ~1;
						// Before walking back, the range slides 32 px toward the player when the
						// player is outside it. A range of 200 to 300 px with the player at 150 px
						// becomes 168 to 268. The shifted left end must stay above 32 px, and the
						// shifted right end below worldWidth less 32 px.
						if(state[5] >= Flags.playerActor.worldX >> 10 && state[5] - 32 > 32)
						{
							state[4] -= 32;
							state[5] -= 32;
						}
						else if(state[4] <= Flags.playerActor.worldX >> 10 && state[4] + 32 < (Flags.worldWidth >> 10) - 32)
						{
							state[4] += 32;
							state[5] += 32;
						}
					}
				}
				else state[6] = -1;
			}
			else if(worldX >> 10 <= state[5])
			{
				if(type == 32)
				{
					state[7]++;
					if(state[7] <= 10) walkSpeed = 0;
					else
					{
						state[7] = 0;
						flags |= 1;
						walkSpeed = speedTable[type] << 10;
						state[6] = 1;
						if(section != null) section.flags |= 1;
						if(state[5] >= Flags.playerActor.worldX >> 10 && state[5] - 32 > 32)
						{
							state[4] -= 32;
							state[5] -= 32;
						}
						else if(state[4] <= Flags.playerActor.worldX >> 10 && state[4] + 32 < (Flags.worldWidth >> 10) - 32)
						{
							state[4] += 32;
							state[5] += 32;
						}
					}
				}
				else state[6] = 1;
			}
			if(state[6] == 1) dir = 1;
		}
		// Shared step for every walker.
		setPos(worldX + dir * walkSpeed, worldY);
		// Type 21 stops at state[3], the x in pixels its spawner in updateDying chose.
		if(type == 21 && ((flags & 1) != 0 ? worldX >> 10 >= state[3] : worldX >> 10 <= state[3]))
		{
			flags |= 0x800;
			setPhase(8);
		}
		if(type == 37 || type == 38)
		{
			// Again (playerActor.worldX - worldX) >> 10. It turns back toward the player once the
			// player is more than 80 px behind.
			int dist = Flags.playerActor.worldX - worldX >> 10;
			if((flags & 1) != 0)
			{
				if(-dist > 80) flags &= ~1;
			}
			else if(dist > 80) flags |= 1;
		}
		// Type 6 turns into state 2 once it is within 32 px of the view edge it faces.
		if(type == 6)
		{
			int screenX = Flags.viewX + (worldX - Flags.cameraPosX >> 10);
			if((flags & 1) != 0 ? screenX > Flags.viewX + Flags.viewWidth - 32 : screenX < Flags.viewX + 32) setPhase(2);
		}
		else if(clampPosition())
		{
			// After clampPosition returns true, this code treats state[1] and state[2] as the
			// corrected x and y. A changed x is a wall. A lower corrected y starts a fall with a 2
			// px push, and a raised one also counts as a wall. At a wall, x is put back and the
			// mob turns round.
			boolean blocked = state[1] != worldX;
			if(state[2] != worldY)
			{
				// A lower floor makes types other than 4, 19 and 20 fall in state 3 with a 2 px
				// push in their facing direction. Types 4 and 19 treat it as a wall, type 20
				// ignores it, and a higher floor counts as a wall for every type.
				if(worldY <= state[2] && type != 4 && type != 19)
				{
					if(type != 20)
					{
						velocityX = (flags & 1) != 0 ? 2048 : -2048;
						setPhase(3);
					}
				}
				else blocked = true;
			}
			if(blocked)
			{
				worldX = oldX;
				flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
			}
		}
		else if(worldY < state[0] && type != 4 && type != 19)
		{
			if(type == 1)
			{
				velocityX = 0;
				phase = 3;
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
			worldY = state[0];
			return;
		}
		setPos(worldX, worldY);
		// Contact attackers enter state 6 when the two boxes are within 16 px of each other, as
		// measured by Actor.minDistance.
		if(isContactAttacker())
		{
			if(Actor.minDistance(getBounds(), Flags.playerActor.getBounds()) <= 16384)
			{
				setPhase(6);
				return;
			}
		}
		else if(interactable && touchesPlayer() && type != 32)
		{
			if(type == 6)
			{
				// state[5] counts grab frames from zero. updateAttack hurts the player every frame
				// once it reaches 30.
				state[5] = 0;
				setPhase(6);
				if(layer != 4)
				{
					setLayer(4);
					return;
				}
			} else
			{
				// Type 95 takes hold only when its x is within half its box width of the player's
				// x, setting bit 0 when the player is to its right; otherwise the touch does
				// nothing. While controlsLocked is set it falls through and hurts instead.
				if(type == 95 && !Flags.controlsLocked)
				{
					int[] box = getBounds();
					int dx;
					if(Math.abs(dx = worldX - Flags.playerActor.worldX) < (box[2] - box[0]) / 2)
					{
						if(dx < 0) flags |= 1;
						setPhase(33);
					}
					return;
				}
				// A touch hurts unless the player's partIndex is 7; type 42 hurts even then.
				if(Flags.playerActor.partIndex != 7 || type == 42) Flags.playerActor.hurt();
			}
		}
	}

	/**
	 * Phase 6. Cases that break fall through to the playerActor.hurt() at the end; cases that
	 * must not hurt return.
	 */
	private void updateAttack()
	{
		switch(type)
		{
			// Types 2 and 13 hold the attack pose until its animation ends, then go to state 2.
			// Their part keeps running in updateSection.
			case 2:
			case 13:
				if(isAtRest()) setPhase(2);
			return;
			case 5:
				// A type 5 with partIndex 1 flies on its velocity, goes to state 2 on any
				// collision and hurts on touch. With partIndex 0 it falls into the default attack.
				if(partIndex == 1)
				{
					setPos(worldX + velocityX, worldY + velocityY);
					if(clampPosition())
					{
						// A wall undoes the x step, and a floor or ceiling snaps y to the
						// corrected value.
						if(state[1] != worldX) worldX -= velocityX;
						if(state[2] != worldY) worldY = state[2];
						setPos(worldX, worldY);
						setPhase(2);
					}
					if(touchesPlayer() && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
					if(worldY >> 10 < 48) setLayer(6);
					return;
				}
			default:
				{
					// Faces the player and gives up the attack when farther than 16 px or when
					// controlsLocked is set.
					flags = worldX < Flags.playerActor.worldX ? flags | 1 : flags & ~1;
					if(Flags.controlsLocked || Actor.minDistance(getBounds(), Flags.playerActor.getBounds()) > 16384)
					{
						setPhase(1);
						return;
					}
					// A mob that is not interactable keeps its pose without hurting.
					if(!interactable) return;
					if(type == 16)
					{
						if(frameIndex == 1)
						{
							partIndex = 1;
							boundsDirty = true;
							if(Actor.overlaps(getBounds(), Flags.playerActor.getBounds()) && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
							partIndex = 0;
							boundsDirty = true;
						}
						return;
					}
					// Type 5 hurts only on frame 1; other types hurt every frame they reach the
					// shared hurt below. A player with partIndex 7 is never hurt here.
					if(type == 5 ? frameIndex != 1 || Flags.playerActor.partIndex == 7 : Flags.playerActor.partIndex == 7) return;
				}
			break;
			case 6:
				// Scores only when hits ran out, not when controlsLocked ended the grab.
				if(hits == 0 || Flags.controlsLocked)
				{
					if(!Flags.controlsLocked) addScore();
					else hits = 0;
					setPhase(2);
				}
				if(state[5] == 30) Flags.playerActor.hurt();
				else state[5]++;
				// Each flip of the player's facing flips the mob and costs one hit. If the player
				// is in anim 5 or 6 while the mob's bit 0 matches this side, hits drop to 0 and
				// the top check scores on the next frame.
				if((Flags.playerActor.flags & 1) != 0)
				{
					if(state[4] == 0)
					{
						state[4] = 1;
						hits--;
						flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					if((Flags.playerActor.animIndex == 6 || Flags.playerActor.animIndex == 5) && (flags & 1) != 0)
					{
						hits = 0;
						Flags.requestPlay(8219, 1);
					}
				} else
				{
					if(state[4] == 1)
					{
						state[4] = 0;
						hits--;
						flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					if((Flags.playerActor.animIndex == 6 || Flags.playerActor.animIndex == 5) && (flags & 1) == 0)
					{
						hits = 0;
						Flags.requestPlay(8219, 1);
					}
				}
				// The mob is pinned one glyph width of its current frame in front of or behind the
				// player, and half a glyph height lower. A glyph 20 px wide and 30 px tall gives
				// 20480 sideways and 15360 down.
				setPos((flags & 1) != 0 ? Flags.playerActor.worldX - (sprites.glyphWidth[sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex]] << 10) : Flags.playerActor.worldX + (sprites.glyphWidth[sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex]] << 10),
						Flags.playerActor.worldY + (sprites.glyphHeight[sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex]] / 2 << 10));
			return;
			case 7:
				// Type 7 hurts only on touching frames between the first and last of its
				// animation.
				if(frameIndex != 0 && frameIndex != sprites.groupSize[animIndex] - 1 && touchesPlayer()) break;
			return;
			case 11:
				// Type 11 drops together with its part, both moved by the same velocity.
				setPos(worldX + velocityX, worldY + velocityY);
				section.setPos(section.worldX + velocityX, section.worldY + velocityY);
				// state[3] is the vertical direction. While it is 1 the drop speeds up by 2048 each
				// frame; at -1 it rises at -walkSpeed.
				if(state[3] > 0) velocityY += state[3] * 2048;
				if(interactable && touchesPlayer() && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
				// Within 8 px above the ground line the drop bounces up at walkSpeed. At y -8 px
				// it starts down again at 2048. The part is kept one glyph height above the body.
				if(state[0] - worldY <= 8192)
				{
					state[3] = -1;
					velocityY = -walkSpeed;
					worldY = state[0] - 8192;
					section.worldY = worldY - (sprites.glyphHeight[partIndex] << 10);
					return;
				}
				if(worldY <= -8192)
				{
					state[3] = 1;
					velocityY = state[3] * 2048;
					worldY = -8192;
					section.worldY = worldY - (sprites.glyphHeight[partIndex] << 10);
				}
			return;
			case 20:
				// Type 20 returns to its normal box and walks when the attack animation ends.
				if(isAtRest())
				{
					partIndex = 0;
					boundsDirty = true;
					setPhase(1);
				}
			return;
			case 21:
				// When its animation ends, type 21 moves its origin to the last frame's x offset,
				// sets bit 0 after anim 5 and enters state 20. Until then a touch hurts.
				boundsDirty = true;
				if(isAtRest())
				{
					short offset = sprites.cellX[sprites.groupStart[animIndex] + (sprites.groupSize[animIndex] - 1)];
					setPos(worldX + (offset << 10), worldY);
					if(animIndex == 5) flags |= 1;
					setPhase(20);
				}
				if(touchesPlayer() && Flags.playerActor.partIndex != 7) break;
			return;
		}
		// Shared hurt for the cases that break.
		Flags.playerActor.hurt();
	}

	/**
	 * Per-frame handler for state 2 and, for type 17, state 53. Most branches wait for the
	 * animation to finish, then set removed and bit 0x200. Airborne endings fall with gravity
	 * first, and some types chain into more states or spawn a follower.
	 */
	private void updateDying()
	{
		switch(type)
		{
			case 1:
				if(animIndex != 9 && isAtRest())
				{
					// A type 1 variant 2 with no hits left calls in a type 21 from off screen
					// instead of vanishing.
					if(state[3] == 2 && hits <= 0)
					{
						int[] values = new int[4];
						int side = 0;
						Mob spawn;
						// When the mob is in the left half of the view, the follower comes from 64
						// px left of the camera (side 1) and aims at the mob's left edge. If the
						// camera is within 128 px of x 0, it comes instead from 64 px past the
						// right edge and aims at the right edge. The right half mirrors this
						// against the world's right end.
						if(worldX - Flags.cameraPosX >> 10 < Flags.viewWidth >> 1)
						{
							values[3] = getBounds()[0] >> 10;
							int spawnX;
							if(Flags.cameraPosX >> 10 > 128)
							{
								side = 1;
								spawnX = Flags.cameraPosX - 65536;
							} else
							{
								spawnX = Flags.cameraPosX + (Flags.viewWidth + 64 << 10);
								values[3] = getBounds()[2] >> 10;
							}
							// side is passed as triggerX, so activateAt is 0 or 1024. values[3]
							// becomes the follower's state[3], the stopping x that move() uses.
							spawn = new Mob(21, Flags.sprites[21], 0, spawnX, Flags.groundY, layer, side, values);
						} else
						{
							values[3] = getBounds()[2] >> 10;
							int spawnX;
							if((Flags.cameraPosX >> 10) + Flags.viewWidth < (Flags.worldWidth >> 10) - 128)
							{
								spawnX = Flags.cameraPosX + (Flags.viewWidth + 64 << 10);
							} else
							{
								side = 1;
								spawnX = Flags.cameraPosX - 65536;
								values[3] = getBounds()[0] >> 10;
							}
							spawn = new Mob(21, Flags.sprites[21], 0, spawnX, Flags.groundY, layer, side, values);
						}
						Flags.registerObject(spawn);
						// The body drops a layer and plays anim 9. This branch skips anim 9, so
						// later frames fall to the resetAnim at the end and loop it.
						setLayer(layer - 1);
						setAnim(9);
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
					if(isAtRest())
					{
						// The whole type 5 turns into its partIndex 1 form with one hit. It moves
						// to the offset of its last frame and starts the state 6 flight.
						partIndex = 1;
						boundsDirty = true;
						hits = 1;
						int nx = worldX + (sprites.cellX[sprites.groupStart[animIndex] + (sprites.groupSize[animIndex] - 1)] << 10);
						int ny = worldY + (sprites.cellY[sprites.groupStart[animIndex] + (sprites.groupSize[animIndex] - 1)] << 10);
						if(animIndex == 8 || animIndex == 10) flags |= 1;
						setPos(nx, ny);
						setPhase(6);
					}
					return;
				}
			case 4:
			case 19:
			case 33:
			case 40:
				// Airborne animations fall with 2048 per frame of gravity and move on to the next
				// animation on landing; type 40 lands only at or below the ground line. Other
				// animations drop through to default and vanish when they finish.
				if(type == 5 && animIndex == 2 || type == 4 && animIndex == 1 || type == 19 && animIndex == 1 || type == 33 && animIndex == 5 || type == 40 && animIndex == 8)
				{
					setPos(worldX + velocityX, worldY + velocityY);
					velocityY += 2048;
					if(clampPosition())
					{
						if(state[1] != worldX) worldX -= velocityX;
						if(state[2] != worldY)
						{
							if(type == 40)
							{
								if(worldY >= state[0])
								{
									worldY = state[0];
									setAnim(animIndex + 1);
								}
							} else
							{
								worldY = state[2];
								setAnim(animIndex + 1);
							}
						}
					}
					setPos(worldX, worldY);
					return;
				}
			default:
				if(!isAtRest()) return;
				removed = true;
				flags |= 0x200;
			return;
			case 6:
				// A sliding type 6 in anim 8 switches to anim 9 once it is more than 32 px past
				// either side of the view, and is removed when that animation ends.
				if(animIndex == 8)
				{
					int screenX;
					if((screenX = Flags.viewX + (worldX - Flags.cameraPosX >> 10)) > Flags.viewWidth + 32) setAnim(9);
					if(screenX < -32) setAnim(9);
					setPos(worldX + velocityX, worldY);
					return;
				}
				if(isAtRest())
				{
					removed = true;
					flags |= 0x200;
				}
			return;
			case 11:
				// Type 11 goes from anim 4 to anim 5 and is never removed here.
				if(animIndex == 4 && isAtRest()) setAnim(5);
			return;
			case 17:
				if(isAtRest())
				{
					removed = true;
					flags |= 0x200;
					// The end of type 17 also sets sequencePending.
					Flags.sequencePending = true;
				}
			return;
			case 20:
				if(isAtRest())
				{
					// Type 20 is removed only once its part is gone; until then it only sets bit
					// 0x200.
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
				if(isAtRest()) setPhase(13);
			return;
			case 41:
				interactable = false;
				// The end of type 41 runs in three steps. After anim 3 it plays anim 5 with a part
				// in anim 6 and ends all other mobs, after anim 5 it plays anim 4, and after anim
				// 4 it calls Flags.endGame.
				if(animIndex == 3)
				{
					if(isAtRest())
					{
						setAnim(5);
						section = new Actor(type, sprites, 0, worldX, worldY, layer, 0, state);
						section.setAnim(6);
						// Ends every other mob and sets state[2] to 2 on objects of type 116.
						for(int i = 0; i < Flags.objectCount; i++)
						{
							Mob mob;
							if((mob = Flags.getMob(i)) != null && mob != this)
							{
								mob.interactable = false;
								mob.setPhase(2);
							}
						}
						for(int i = 0; i < Flags.specialCount; i++)
						{
							Actor object;
							if((object = Flags.triggerActors[i]).type == 116) object.state[2] = 2;
						}
					}
					return;
				}
				if(animIndex == 5)
				{
					if(isAtRest()) setAnim(4);
					return;
				}
				if(isAtRest())
				{
					Flags.endGame();
					resetAnim();
				}
			return;
			case 96:
				if(isAtRest())
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				// Type 96 falls on frame 0. On landing it is placed half its first glyph height
				// below the corrected y and advanced to frame 1 by hand.
				if(frameIndex == 0)
				{
					setPos(worldX + velocityX, worldY + velocityY);
					velocityY += 2048;
					if(clampPosition() && state[2] != worldY)
					{
						worldY = state[2] + (sprites.glyphHeight[sprites.cellSprite[sprites.groupStart[animIndex] + 0]] >> 1 << 10);
						frameIndex++;
						frameTick = 0;
					}
					setPos(worldX, worldY);
				}
			return;
		}
		// Branches that break (type 1 in anim 9, types 2 and 13) loop their animation by resetting
		// it whenever it finishes.
		if(isAtRest()) resetAnim();
	}

	private void updateJump()
	{
		// State 11 for types 1, 40 and 42. During the jump animation (13, 5 or 2) the mob moves
		// under 2048 per frame of gravity and bounces off walls at 6 px per frame. Between jumps
		// it launches again when the current animation ends.
		if(type == 1 && animIndex == 13 || type == 42 && animIndex == 2 || type == 40 && animIndex == 5)
		{
			setPos(worldX + velocityX, worldY + velocityY);
			velocityY += 2048;
			if(clampPosition())
			{
				if(state[1] != worldX)
				{
					worldX -= velocityX;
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
				// A corrected y above the current one means a landing.
				if(state[2] < worldY)
				{
					if(type == 40)
					{
						// Type 40 lands only on the ground line, then plays anim 4.
						if(state[2] == state[0])
						{
							worldY = state[2];
							setAnim(4);
						}
					}
					else if(type == 1)
					{
						// Type 1 is removed once the top of its box is below groundY.
						if(getBounds()[1] > Flags.groundY)
						{
							removed = true;
							flags |= 0x200;
						} else
						{
							worldY = state[2];
							setAnim(12);
						}
					} else
					{
						worldY = state[2];
						setAnim(0);
					}
				}
				setPos(worldX, worldY);
			}
			// A touch makes type 40 grab the player (state 18). Other types hurt unless the
			// player's partIndex is 7, and type 42 hurts even then.
			if(touchesPlayer())
			{
				if(type == 40)
				{
					setPhase(18);
					return;
				}
				if(Flags.playerActor.partIndex != 7)
				{
					Flags.playerActor.hurt();
					return;
				}
				if(type == 42)
				{
					Flags.playerActor.hurt();
					return;
				}
			}
		}
		else if(isAtRest())
		{
			// Launch speed is 24 px per frame up for type 42 and 16 px for the others.
			velocityY = type == 42 ? -24576 : -16384;
			if(type == 42) setAnim(2);
			else if(type == 40) setAnim(5);
			else
			{
				if(getBounds()[1] > Flags.groundY)
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				setAnim(13);
			}
		}
	}

	private void updateHop()
	{
		// State 12. When the landing animation ends, the mob launches at 20 px per frame up in
		// anim 3, switches to anim 4 once falling, and lands back into anim 2. Touching the player
		// during the hop hurts.
		if(animIndex != 3 && animIndex != 4)
		{
			if(isAtRest())
			{
				velocityY = -20480;
				setAnim(3);
			}
		} else
		{
			setPos(worldX + velocityX, worldY + velocityY);
			velocityY += 2048;
			if(clampPosition())
			{
				if(state[2] != worldY)
				{
					worldY = state[2];
					setAnim(2);
				}
				setPos(worldX, worldY);
			}
			if(animIndex == 3 && velocityY > 0) setAnim(4);
			if(touchesPlayer() && Flags.playerActor.partIndex != 7)
			{
				Flags.playerActor.hurt();
			}
		}
	}

	private void updateSection()
	{
		// Runs the part after the phase logic. Each case either returns to keep the part or breaks
		// to let go of it by setting section to null.
		if(section != null)
		{
			section.update();
			switch(section.type)
			{
				case 1:
					// Type 1's part flies on the body's velocityX and velocityY. It shares the
					// body's state array, so state[2] here is the slot section.clampPosition just
					// filled. On landing it plays anim 10 and is dropped when that ends.
					if(section.animIndex == 6)
					{
						section.setPos(section.worldX + velocityX, section.worldY + velocityY);
						velocityY += 2048;
						if(section.clampPosition())
						{
							if(section.state[1] != section.worldX) section.worldX -= velocityX;
							if(section.state[2] != section.worldY)
							{
								section.worldY = state[2];
								section.setAnim(10);
								section.elapsed = 1;
							}
							section.setPos(section.worldX, section.worldY);
						}
						return;
					}
					if(section.isAtRest()) break;
				return;
				case 3:
					// The type 3 part's partIndex follows the sprite of its current cell, so its
					// hit box matches the frame.
					if(section.sprites.cellSprite[section.sprites.groupStart[section.animIndex] + section.frameIndex] != section.partIndex)
					{
						section.partIndex = section.sprites.cellSprite[section.sprites.groupStart[section.animIndex] + section.frameIndex];
						section.boundsDirty = true;
					}
					if(Actor.overlaps(section.getBounds(), Flags.playerActor.getBounds())) Flags.playerActor.hurt();
					// When its first animation ends, the part jumps to the last frame's offset and
					// plays anim 4, and a body in anim 3 drops a layer. When anim 4 ends, the part
					// is dropped and type 20 moves back up a layer.
					if(section.isAtRest())
					{
						if(section.animIndex == 4)
						{
							section = null;
							if(type == 20) setLayer(layer + 1);
							return;
						}
						short dy = section.sprites.cellY[section.sprites.groupStart[section.animIndex] + (section.sprites.groupSize[section.animIndex] - 1)];
						short dx = section.sprites.cellX[section.sprites.groupStart[section.animIndex] + (section.sprites.groupSize[section.animIndex] - 1)];
						section.setPos(section.worldX + (dx << 10), section.worldY + (dy << 10));
						if(animIndex == 3) setLayer(layer - 1);
						section.setAnim(4);
					}
				return;
				case 11:
					// Anim 6 of type 11's part is kept without further checks.
					if(section.animIndex == 6) return;
					// Three frames before animation 2 ends, one type 96 spawns 24 px above the
					// part. state[3] blocks a second spawn.
					if(section.animIndex == 2 && section.frameIndex == section.sprites.groupSize[section.animIndex] - 3 && state[3] == 0)
					{
						state[3] = 1;
						Flags.registerObject(new Mob(96, Flags.sprites[11], 1, worldX, section.worldY - 24576, layer, 0, new int[6]));
					}
				default:
					// Other parts are dropped when their animation ends.
					if(!section.isAtRest()) return;
				break;
				case 32:
					// state[3] is 1 while the part is carried at the front edge, 40 px below the
					// top. It is 0 while the part falls under gravity. It is 2 once the part lands
					// or hits the player; the part then keeps moving until it touches ground and
					// is dropped.
					if(state[3] == 1)
					{
						if((flags & 1) != 0)
						{
							section.setPos(getBounds()[2], getBounds()[1] + 40960);
							return;
						}
						section.setPos(getBounds()[0], getBounds()[1] + 40960);
						return;
					}
					if(state[3] == 0)
					{
						section.setPos(section.worldX + velocityX, section.worldY + velocityY);
						velocityY += 2048;
						if(section.clampPosition())
						{
							if(section.state[2] != section.worldY)
							{
								section.worldY = section.state[2];
								velocityX = (flags & 1) != 0 ? 4096 : -4096;
								velocityY = -32;
							}
							section.setPos(section.worldX, section.worldY);
							state[3] = 2;
						}
						if(Actor.overlaps(section.getBounds(), Flags.playerActor.getBounds()))
						{
							Flags.playerActor.hurt();
							state[3] = 2;
							velocityX = (flags & 1) != 0 ? 4096 : -4096;
							velocityY = -32;
						}
						return;
					}
					// With state[3] at 2, the part keeps moving under gravity and is dropped at
					// its first collision.
					section.setPos(section.worldX + velocityX, section.worldY + velocityY);
					velocityY += 2048;
					if(section.clampPosition()) break;
				return;
			}
			section = null;
		}
	}

	public final void update()
	{
		// Boss types skip the Actor update here because updateBoss runs it itself.
		if(usesBossAi())
		{
			updateBoss();
			return;
		}
		super.update();
		// Stops once removed is set.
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
		// For these types bit 0x800 is set whenever bits 0x200 and 0 are both clear.
		if((type == 4 || type == 15 || type == 11 || type == 13 || type == 2 || type == 20 || type == 19 || type == 33 || type == 42
				|| type == 40) && (flags & 0x200) == 0 && (flags & 1) == 0)
		{
			flags |= 0x800;
		}
		switch(phase)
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
				// Phase 3 is a fall with 2048 per frame gravity. On landing, type 5 walks, type 21
				// dies, and others go to state 4.
				setPos(worldX + velocityX, worldY + velocityY);
				velocityY += 2048;
				if(clampPosition())
				{
					// Type 1 is removed once the top of its box passes groundY, though the landing
					// checks still run this frame.
					if(type == 1 && getBounds()[1] > Flags.groundY)
					{
						removed = true;
						flags |= 0x200;
					}
					if(state[1] != worldX) worldX -= velocityX;
					if(state[2] < worldY)
					{
						worldY = state[2];
						setPhase(type == 5 ? 1 : type == 21 ? 2 : 4);
					}
					setPos(worldX, worldY);
				}
			break;
			case 4:
			case 14:
				// States 4 and 14 end with the animation. A type 1 below groundY is removed, a mob
				// below its ground line dies, and the rest walk.
				if(isAtRest())
				{
					if(type == 1 && getBounds()[1] > Flags.groundY)
					{
						removed = true;
						flags |= 0x200;
					}
					else if(clampPosition() && state[2] > state[0]) setPhase(2);
					else setPhase(1);
				}
			break;
			case 5:
				if(type == 41)
				{
					if(isAtRest()) setPhase(19);
					break;
				}
				// The type 1 variant 3 knock-back flies with gravity and ends in state 2 on
				// landing, never below the ground line.
				if(type == 1 && state[3] == 3)
				{
					setPos(worldX + velocityX, worldY + velocityY);
					velocityY += 2048;
					if(clampPosition())
					{
						if(state[1] != worldX) worldX -= velocityX;
						if(state[2] == worldY)
						{
							setPos(worldX, worldY);
							break;
						}
						worldY = state[2];
						if(worldY > state[0]) worldY = state[0];
						setPos(worldX, worldY);
						setPhase(2);
					}
					break;
				}
				// Other types slide on velocityX, and a wall or a higher floor undoes the step.
				// When the six-frame timer runs out, the mob dies or walks according to hits.
				if(type != 11 && type != 21)
				{
					setPos(worldX + velocityX, worldY);
					if(clampPosition() && (state[1] != worldX || worldY < state[2])) worldX -= velocityX;
					setPos(worldX, worldY);
					if(--timer == 0)
					{
						if(hits <= 0) setPhase(2);
						else setPhase(1);
					}
					break;
				}
				// Types 11 and 21 wait for their animation. A type 21 without hits falls in state
				// 3, a type 11 with state[4] 0 waits in state 8, and the others attack.
				if(isAtRest())
				{
					if(hits <= 0)
					{
						if(type == 21) setPhase(3);
						else setPhase(2);
					}
					else if(type == 11 && state[4] == 0) setPhase(8);
					else setPhase(6);
				}
			break;
			case 6:
				updateAttack();
			break;
			// State 8 waits. Type 30 wakes when the player's x reaches state[3] px. Type 24 takes
			// partIndex 0, 1 or 2 for frame 0, frame 3 or any other frame, and hurts on touch.
			// Other types except 11 and 21 attack when the player is within 128 px.
			case 8:
				if(type == 30)
				{
					if(Flags.playerActor.worldX >> 10 >= state[3])
					{
						interactable = true;
						setPhase(1);
					}
					break;
				}
				if(type == 24)
				{
					partIndex = frameIndex == 0 ? 0 : frameIndex == 3 ? 1 : 2;
					boundsDirty = true;
					if(touchesPlayer()) Flags.playerActor.hurt();
					break;
				}
				if(type == 11 && Flags.currentLevel != 2 && touchesPlayer() && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
				if(type != 11 && type != 21 && Math.abs(Flags.playerActor.worldX - worldX) <= 131072) setPhase(6);
			break;
			case 9:
				// State 9: type 16 walks when its animation ends. At the end of anim 0, type 6
				// moves 4 px forward and 18 px up into anim 2; at the end of anim 2 it moves to
				// layer 4 and leaps in state 10.
				if(type == 16)
				{
					if(isAtRest()) setPhase(1);
					break;
				}
				if(isAtRest())
				{
					if(animIndex == 0)
					{
						if(Flags.currentLevel != 2)
						{
							// Except on level 2, it first turns toward the player.
							flags &= ~1;
							if(worldX < Flags.playerActor.worldX) flags |= 1;
						}
						setPos((flags & 1) != 0 ? worldX + 4096 : worldX - 4096, worldY - 18432);
						Flags.requestPlay(8224, 1);
						setAnim(2);
					} else
					{
						setLayer(4);
						setPhase(10);
					}
				}
			break;
			case 10:
				// animIndex is bumped directly, without setAnim, so frame index and tick carry
				// over. It goes from 3 to 4 once rising slows to 6 px, then from 4 to 5 once
				// falling exceeds 6 px.
				if(animIndex <= 3 && velocityY >= -6144) animIndex++;
				if(animIndex <= 4 && velocityY >= 6144) animIndex++;
				setPos(worldX + velocityX, worldY + velocityY);
				velocityY += 2048;
				if(clampPosition())
				{
					if(state[1] != worldX) worldX -= velocityX;
					if(state[2] != worldY)
					{
						worldY = state[2];
						setPhase(1);
						// Variant 0 also turns around on landing.
						if(state[3] == 0) flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
					}
					setPos(worldX, worldY);
				}
			break;
			case 11:
				updateJump();
			break;
			case 12:
				updateHop();
			break;
			// State 15: type 40 waits out its animation before flying.
			case 15:
				if(isAtRest()) setPhase(16);
			break;
			case 16:
				setPos(worldX + velocityX, worldY + velocityY);
				// Rising stops once y is in the upper half of the view, and velocityY becomes 4 px
				// per frame down. Only a landing exactly on the ground line ends the flight.
				if(velocityY < 0 && worldY >> 10 < Flags.viewHeight >> 1) velocityY = 4096;
				if(clampPosition())
				{
					if(state[2] != worldY && state[2] == state[0])
					{
						worldY = state[2];
						setPhase(17);
					}
					setPos(worldX, worldY);
				}
				if(touchesPlayer() && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
			break;
			case 17:
				if(isAtRest())
				{
					int ny = worldY + (sprites.cellY[sprites.groupStart[animIndex] + (sprites.groupSize[animIndex] - 1)] << 10);
					int nx = worldX + (sprites.cellX[sprites.groupStart[animIndex] + (sprites.groupSize[animIndex] - 1)] << 10);
					setAnim(4);
					partIndex = 1;
					setPos(nx, ny);
					setPhase(11);
				}
			break;
			case 18:
				{
					// followPlayer faces the mob opposite the player, so matching bits mean the
					// player has turned; each turn costs a hit. After 30 frames held every frame
					// hurts. It lets go when hits reach 0 or the player's phase is 12.
					if((flags & 1) == (Flags.playerActor.flags & 1)) hits--;
					followPlayer();
					if(hits != 0 && Flags.playerActor.phase != 12)
					{
						if(state[3] == 30)
						{
							Flags.playerActor.hurt();
							break;
						}
						state[3]++;
						break;
					}
					// On release the mob is pushed by its frame width, to the left when bit 0 is
					// set.
					int shift = sprites.getFrameWidth(animIndex, frameIndex) << 10;
					if((flags & 1) != 0) shift *= -1;
					setPos(worldX + shift, worldY);
					if(hits == 0)
					{
						// Half again in a late animation: 200 points become 300.
						if(animIndex >= 3) points += points / 2;
						addScore();
					}
					setPhase(2);
				}
			break;
			case 19:
				// Type 41 can be hit only on frames whose cell sprite is not 0.
				interactable = sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex] != 0;
			break;
			case 20:
				if(touchesPlayer() && Flags.playerActor.partIndex != 7) Flags.playerActor.hurt();
			break;
			case 33:
				// Writes this mob's screen y, in pixels, into the player's state[5].
				Flags.playerActor.state[5] = worldY - Flags.cameraPosY >> 10;
				// From frame 3 on, the player is moved to the mob's x and 8 px lower each frame.
				if(frameIndex > 2) Flags.playerActor.setPos(worldX, Flags.playerActor.worldY + 8192);
				// state[3] indexes Flags.triggerActors, and 255 means no linked object.
				if(isAtRest() && state[3] != 255) Flags.triggerActors[state[3]].state[2] = 1;
			break;
			default:
			break;
		}
		updateSection();
	}

	private boolean isContactAttacker()
	{
		// Types 5 and 16 attack on contact whenever controls are unlocked. Type 20 does so only
		// after it has lost a hit and has no part out.
		if(Flags.controlsLocked) return false;
		if(type != 5 && type != 16)
		{
			if(type == 20)
			{
				byte limit = (Flags.hardMode ? hardHits : normalHits)[type];
				if(hits < limit && section == null) return true;
			}
			return false;
		}
		return true;
	}

	private boolean touchesPlayer()
	{
		// True when the player's box and this mob's box overlap.
		return Actor.overlaps(Flags.playerActor.getBounds(), getBounds());
	}

	/**
	 * kind picks the damage from damageTable and is kept in hitKind for the states that follow.
	 */
	final void takeDamage(int kind)
	{
		// Type 16 ignores kind 7, and a mob without hits ignores every kind.
		if(type == 16 && kind == 7) return;
		if(hits <= 0) return;
		// Hits are ignored while a mob is knocked back, dying, idle or in state 9, and while a
		// boss is in states 36 to 38.
		if(phase != 5 && phase != 2 && phase != 0 && phase != 9 && phase != 36 && phase != 37 && phase != 38)
		{
			hitKind = kind;
			// damageTable has 8 entries, so kinds above 7 deal the first entry, 3.
			byte damage = damageTable[hitKind > 7 ? 0 : kind];
			if((type == 34 || type == 41 || type == 23) && (hitKind == 7 || hitKind == 8))
			{
				if(finisherLanded) return;
				finisherLanded = true;
			}
			// Example: kind 1 on a type 4 with 3 hits leaves -3, which counts as a kill below.
			hits -= damage;
			// Kinds 1, 2, 4, 5, 7, 8 and 9 play a sound chosen by type; of the other kinds only
			// kind 6 plays one.
			if(hitKind != 9 && hitKind != 8 && hitKind != 7 && hitKind != 5 && hitKind != 2 && hitKind != 4 && hitKind != 1)
			{
				if(hitKind == 6) Flags.requestPlay(8223, 1);
			}
			else if(type == 16 && hitKind == 2) Flags.requestPlay(8225, 1);
			else if(type == 23) Flags.requestPlay(hits > 0 ? 8217 : 8216, 1);
			else if(type != 17 || state[3] != 2 || hits > 0) Flags.requestPlay(8219, 1);
			// A kill updates the global tallies. Kind 3 kills and kind 1 kills each grant an award
			// once, at 200.
			if(hits <= 0)
			{
				if(hitKind == 1) Flags.profileKind1Kills++;
				if(hitKind == 2) Flags.kind2Kills++;
				Flags.killCount++;
				if(hitKind == 3)
				{
					Flags.kind3Kills++;
					Flags.profileKind3Kills++;
					if(Flags.kind3Kills >= 200 && !Flags.awardKind3Kills)
					{
						Flags.awardKind3Kills = true;
						Flags.eventQueue[++Flags.eventCount] = 35;
						Flags.timestamps[15] = System.currentTimeMillis();
					}
				}
				if(hitKind == 1)
				{
					Flags.kind1Kills++;
					if(Flags.kind1Kills >= 200 && !Flags.awardKind1Kills)
					{
						Flags.awardKind1Kills = true;
						Flags.eventQueue[++Flags.eventCount] = 37;
						Flags.timestamps[16] = System.currentTimeMillis();
					}
				}
				if(type == 17 && state[3] == 2) Flags.requestPlay(8218, 1);
				int next;
				// The kill state depends on type: 53, 68, 64 or 76 for types 17, 89, 28 and 43.
				// Type 1 variant 3 goes to state 5 with anim 21 or 14, ordinary types go to state
				// 2, and types 21, 37, 38 and the bosses go to state 5.
				if(type == 17) next = 53;
				else if(type == 89) next = 68;
				else if(type == 28) next = 64;
				else if(type == 43) next = 76;
				else if(type == 1 && state[3] == 3)
				{
					setAnim(hitKind == 6 ? 21 : 14);
					next = 5;
				}
				else if(type != 21 && type != 37 && type != 38 && !usesBossAi())
				{
					if(type == 40 && animIndex >= 3) points += points / 2;
					next = 2;
				}
				else next = 5;
				// The state is entered before scoring, so changes it makes to points count. In
				// state 68, setOrbitState can zero points.
				setPhase(next);
				addScore();
				return;
			}
			// A hit the mob survives: type 17 enters 52, type 28 enters 63, and others enter state
			// 5. A type 1 that is not below its ground line shows anim 14 first.
			int next;
			if(type == 17) next = 52;
			else if(type == 28) next = 63;
			else
			{
				if(type == 1 && (!clampPosition() || state[2] <= state[0])) setAnim(14);
				next = 5;
			}
			setPhase(next);
		}
	}

	public final void render(Graphics g)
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
		// sheetFrame (the palette) lives on the SpriteData that body and part share, so it is
		// reset to 0 after the part is drawn.
		if(type == 1 && state[3] == 1) sprites.sheetFrame = state[3];
		// Bosses draw with palette state[17], which decide sets to 1 for type 92.
		if(usesBossAi()) sprites.sheetFrame = state[17];
		// The part of type 20 in anim 4 and of type 11 in anim 6 is drawn under the body; other
		// parts go on top. Boss parts are registered as objects of their own and are not drawn
		// here.
		if(section != null && (type == 20 && section.animIndex == 4 || type == 11 && section.animIndex == 6)) section.render(g);
		super.render(g);
		if(section != null && !usesBossAi() && (type != 20 || section.animIndex != 4) && (type != 11 || section.animIndex != 6))
		{
			if(section.type == 1 && state[3] == 1) section.sprites.sheetFrame = state[3];
			section.render(g);
			section.sprites.sheetFrame = 0;
		}
	}

	public final void release(boolean unregister)
	{
		// Drops the link to the part after the Actor release.
		super.release(unregister);
		section = null;
	}

	public final boolean isMob()
	{
		return true;
	}

	private void addScore()
	{
		// Type 40 scores nothing once the global hitCount passes 30.
		if(type == 40)
		{
			Flags.hitCount++;
			if(Flags.hitCount > 30) points = 0;
		}
		// Hard mode adds half again, so 300 points give 450. heroScore is capped at 999999 and
		// awardScore at 80000.
		Flags.heroScore += points;
		if(Flags.hardMode) Flags.heroScore += points / 2;
		if(Flags.heroScore > 999999) Flags.heroScore = 999999;
		Flags.awardScore += points;
		Flags.profileScore += points;
		if(Flags.hardMode)
		{
			Flags.profileScore += points / 2;
			Flags.awardScore += points / 2;
		}
		if(Flags.awardScore > 80000) Flags.awardScore = 80000;
		// The else-if chain grants at most one score award per call, and the 80000 award needs
		// awardScore to equal the cap.
		if(!Flags.awardScore20k && Flags.awardScore >= 20000)
		{
			Flags.awardScore20k = true;
			Flags.eventQueue[++Flags.eventCount] = 5;
			Flags.timestamps[0] = System.currentTimeMillis();
		}
		else if(!Flags.awardScore40k && Flags.awardScore >= 40000)
		{
			Flags.awardScore40k = true;
			Flags.eventQueue[++Flags.eventCount] = 7;
			Flags.timestamps[1] = System.currentTimeMillis();
		}
		else if(!Flags.awardScore80k && Flags.awardScore == 80000)
		{
			Flags.awardScore80k = true;
			Flags.eventQueue[++Flags.eventCount] = 9;
			Flags.timestamps[2] = System.currentTimeMillis();
		}
		Flags.hudDirty |= 1;
	}

	private void followPlayer()
	{
		// Sits on the player facing the other way, 8 px off (toward -x when bit 0 is set) while
		// the player is in anim 6. It picks anim 7 when the player's partIndex is 1, 5 or 7, and
		// anim 6 otherwise.
		flags = (Flags.playerActor.flags & 1) != 0 ? flags & ~1 : flags | 1;
		int offset = 0;
		if(Flags.playerActor.animIndex == 6)
		{
			offset = 8192;
			if((flags & 1) != 0) offset = -8192;
		}
		setPos(Flags.playerActor.worldX + offset, Flags.playerActor.worldY);
		setAnim(Flags.playerActor.partIndex != 5 && Flags.playerActor.partIndex != 1 && Flags.playerActor.partIndex != 7 ? 6 : 7);
	}

	private void updateBoss()
	{
		// Per-frame handler for boss types: the Actor update, then the boss state, then the attack
		// part and the guard box.
		super.update();
		if(removed) return;
		Math.abs(worldX - Flags.playerActor.worldX);
		// The attack part is built once, registered as its own object one layer above the player.
		// Type 92 has none.
		if(section == null && type != 92)
		{
			section = new Actor(type, sprites, 0, worldX, worldY, Flags.playerActor.layer + 1, 256, null);
			Flags.registerObject(section);
		}
		if((type != 34 || phase != 6) && type != 92) interactable = true;
		switch(phase)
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
				// In state 1, animation 0 is marked done once frameTick reaches the first frame's
				// duration scaled by hits/state[4]. A duration of 20 with 30 of 45 hits ends it at
				// tick 13.
				if(animIndex == 0 && frameTick >= (sprites.cellDuration[sprites.groupStart[animIndex] + 0] & 0xff) * hits / state[4]) animDone = true;
				if(isAtRest())
				{
					// Setting phase to -1 first makes the setBossState call in decide take effect
					// even when the next state is 1 again.
					phase = -1;
					decide();
				}
			break;
			case 2:
				// State 2 falls until it lands, then ends the fight when the animation finishes.
				// Type 34 moves to state 39 and the others reset rightBound. Type 92 is replaced
				// by a type 27 actor, and a linked trigger (state[3] not 255) gets state[2] 1
				// unless it already holds 2.
				if(applyGravity(2048))
				{
					isLastFrame();
					break;
				}
				if(isAtRest())
				{
					if(type == 34) setBossState(39);
					else Flags.rightBound = Flags.worldWidth;
					if(type == 92)
					{
						removed = true;
						Flags.registerObject(new Actor(27, Flags.sprites[27], 0, worldX, worldY, layer - 1, 2048, null));
					}
					if(state[3] != 255 && Flags.triggerActors[state[3]].state[2] != 2) Flags.triggerActors[state[3]].state[2] = 1;
				}
			break;
			case 5:
				// State 5 stuns for at least two frames and until landing, then dies (except type
				// 34) or decides again.
				if(timer > 0) timer--;
				if(!applyGravity(2048) && timer <= 0)
				{
					interactable = true;
					if(hits <= 0 && type != 34)
					{
						setBossState(2);
						break;
					}
					decide();
				}
			break;
			case 6:
				// Type 34 stays untouchable for counter frames at the start of an attack; decide
				// sets 0 to 7.
				if(counter > 0) counter--;
				else interactable = true;
				stepForward();
				updateAttackPart();
				if(isAtRest()) decide();
			break;
			case 10:
			case 33:
				// The takeoff animation state[9] plays in place and is followed by state[10].
				// Gravity runs only after that.
				if(animIndex == state[9])
				{
					if(isAtRest()) setAnim(state[10]);
					break;
				}
				if(!applyGravity(2048))
				{
					decide();
					break;
				}
				// Once type 23 is falling in state 33 it switches to its attack animation
				// state[13] and hurts with its frames.
				if(phase == 33 && velocityY > 0 && type == 23)
				{
					if(animIndex != state[13])
					{
						setAnim(state[13]);
						break;
					}
					updateAttackPart();
				}
			break;
			case 34:
				// State 34: type 92 descends, becoming hittable and moving to the player's layer
				// from the middle frame on. At the end it snaps to groundY and decides again.
				if(isAtRest())
				{
					setPos(worldX, Flags.groundY);
					decide();
					break;
				}
				if(frameIndex >= sprites.groupSize[animIndex] >> 1)
				{
					setLayer(Flags.playerActor.layer);
					interactable = true;
				}
				// setBossState(34) sized velocityY so the mob reaches groundY as the
				// animation ends.
				setPos(worldX, worldY + velocityY);
			break;
			case 35:
				if(isAtRest()) decide();
			break;
			case 36:
				// State 36: with hits left it plays one sound and moves to 37; with none it plays
				// another and goes to state 2.
				if(hits > 0)
				{
					// soundStage makes each state's sound play once; setBossState resets it.
					if(soundStage == 0)
					{
						Flags.requestPlay(8230, 1);
						soundStage++;
					}
					if(isAtRest()) setBossState(37);
					break;
				}
				if(soundStage == 0)
				{
					Flags.requestPlay(8228, 1);
					soundStage++;
				}
				if(isAtRest()) setBossState(2);
			break;
			case 37:
				// State 37 ends in state 35 and switches the music once.
				if(isAtRest())
				{
					setBossState(35);
					if(Flags.musicTrack != 30)
					{
						Flags.applyTrack(2);
						Flags.musicTrack = 30;
						Flags.applyTrack(1);
					}
				}
			break;
			case 38:
				// State 38 plays its sound once, then goes to 36.
				if(soundStage == 0)
				{
					Flags.requestPlay(8229, 1);
					soundStage++;
				}
				if(isAtRest()) setBossState(36);
			break;
			case 40:
				// State 40 removes the boss and clears Flags.bossMob.
				if(isAtRest())
				{
					removed = true;
					Flags.bossMob = null;
					Flags.rightBound = Flags.worldWidth;
				}
			break;
			default:
			break;
		}
		syncSection();
		// Type 23 uses partIndex 1 in its guard animations state[11] and state[12]; everything
		// else uses 0.
		int guard = isGuardFrame() ? 1 : 0;
		if(partIndex != guard) boundsDirty = true;
		partIndex = guard;
	}

	private void syncSection()
	{
		if(section != null)
		{
			section.flags |= 0x300;
			int step;
			// Animations state[14] to state[14]+state[15] are attacks. The part plays the animation
			// state[15] later (one more for type 23) at the body's position and facing. Otherwise
			// the part is reset to animation 0.
			if((step = animIndex - state[14]) >= 0 && step <= state[15])
			{
				section.flags = flags;
				int anim = animIndex + state[15];
				if(type == 23) anim++;
				else if(section.animIndex != anim) Flags.requestPlay(8231, 1);
				section.setAnim(anim);
				if(elapsed == 0) section.frameIndex = -1;
				section.setPos(worldX, worldY);
				return;
			}
			section.setAnim(0);
		}
	}

	private void setBossState(int act)
	{
		// Re-entering the current state does nothing; updateBoss sets phase to -1 when it needs a
		// repeat.
		if(phase == act) return;
		int previous = phase;
		phase = act;
		// States 0 and 1 use animations 0 and 1; the cases below set the others.
		if(act < 2) setAnim(act);
		// Every state change stops walking and turns toward the player; only state 1 restores
		// walkSpeed.
		walkSpeed = 0;
		int dx = worldX - Flags.playerActor.worldX;
		facePlayer();
		soundStage = 0;
		// Coming from a jump (state 10 or 33) changes how states 2 and 5 treat velocity.
		boolean airborne = previous == 33 || previous == 10;
		switch(phase)
		{
			case 1:
				// state[5] of 3 gives 3072 per frame.
				walkSpeed = state[5] << 10;
			return;
			case 2:
				// Types 34 and 23 check completion and grant their awards once on entering state
				// 2.
				if(type == 34 || type == 23) Flags.checkCompletion();
				if(type == 34 && !Flags.awardBoss34)
				{
					Flags.awardBoss34 = true;
					Flags.profileAwardBoss34 = true;
					Flags.eventQueue[++Flags.eventCount] = 19;
					Flags.timestamps[7] = System.currentTimeMillis();
				}
				if(type == 23 && !Flags.awardBoss23)
				{
					Flags.awardBoss23 = true;
					Flags.profileAwardBoss23 = true;
					Flags.eventQueue[++Flags.eventCount] = 15;
					Flags.timestamps[5] = System.currentTimeMillis();
				}
				setAnim(state[8]);
				// A defeat in the air stops the rise, and applyGravity then drops the boss.
				if(airborne) velocityY = 0;
			return;
			case 5:
				// A hit stops the attack part's sound, stuns for 2 frames and makes the boss
				// untouchable.
				if(Flags.isSoundPlaying(8231)) Flags.requestStop(8231);
				timer = 2;
				interactable = false;
				if(!airborne)
				{
					// On the ground: anim state[7] and a knock back of 6 px with 2 px up.
					// setVelocity turns a positive x speed into a step against the facing.
					setAnim(state[7]);
					setVelocity(6144, -2048);
					return;
				}
				// In the air the x speed is turned to point away from the player, and the rise
				// stops.
				if(dx > 0 && velocityX < 0 || dx < 0 && velocityX > 0) velocityX *= -1;
				velocityY = 0;
			return;
			case 6:
				// State 6 picks the attack: the only one when state[15] is 1, one of the first two
				// below a third of health, else any of state[15] starting at state[14]. With
				// state[14] 20 and state[15] 3 that is 20 to 22.
				if(state[15] == 1) setAnim(state[14]);
				else if(3 * hits < state[4]) setAnim(state[14] + ((Flags.random.nextInt() & 0x7fffffff) % 2));
				else setAnim(state[14] + ((Flags.random.nextInt() & 0x7fffffff) % state[15]));
			return;
			case 10:
				// State 10 plays the takeoff animation state[9]; leap has already set the
				// velocity.
				setAnim(state[9]);
			return;
			case 33:
				if(type == 34)
				{
					// Within half a screen, type 34 uses fixed jumps: a short one if the player's
					// phase is 4, else a long one. Farther away it uses state[18] and state[19].
					if(Math.abs(worldX - Flags.playerActor.worldX) < Flags.viewWidth / 2 << 10 && Flags.playerActor.phase == 4) setVelocity(-3072, -8192);
					else if(Math.abs(worldX - Flags.playerActor.worldX) < Flags.viewWidth / 2 << 10) setVelocity(-6144, -16384);
					else setVelocity(state[18], state[19]);
				}
				else setVelocity(state[18], state[19]);
				setAnim(state[9]);
			return;
			case 34:
				{
					// State 34 uses animation 80 and sizes velocityY as the remaining drop over
					// the animation's total frame time: 102400 to groundY over 50 ticks gives 2048
					// per tick.
					setAnim(80);
					velocityY = 1024;
					int total = 0;
					for(int i = 0; i < sprites.groupSize[animIndex]; i++)
					{
						total += sprites.cellDuration[sprites.groupStart[animIndex] + i] & 0xff;
					}
					velocityY = (Flags.groundY - worldY) / total;
				}
			return;
			case 35:
				setAnim(state[6]);
				interactable = true;
			return;
			case 36:
				// A defeated boss switches to music track 31 once.
				if(hits <= 0 && Flags.musicTrack != 31)
				{
					Flags.applyTrack(2);
					Flags.musicTrack = 31;
					Flags.applyTrack(1);
				}
				// States 36 to 38 are untouchable and use animations 7, 8 and 9.
				interactable = false;
				setAnim(7);
			return;
			case 37:
				interactable = false;
				setAnim(8);
			return;
			case 38:
				interactable = false;
				setAnim(9);
			return;
			case 40:
				setAnim(13);
			return;
			default:
			return;
		}
	}

	private void stepForward()
	{
		// state[16] is compared with bit 0, so it must be 0 or 1. It sets which facing steps toward
		// +x.
		setPos((flags & 1) != state[16] ? worldX + walkSpeed : worldX - walkSpeed, worldY);
	}

	private void setVelocity(int vx, int vy)
	{
		// Positive vx points against the facing that stepForward walks, so it moves the boss back.
		velocityX = vx;
		if((flags & 1) != state[16]) velocityX *= -1;
		velocityY = vy;
	}

	// returns true while still in the air
	private boolean applyGravity(int gravity)
	{
		// Walls are corrected except in state 2, and landing zeroes both speeds.
		boolean airborne = true;
		setPos(worldX + velocityX, worldY + velocityY);
		velocityY += gravity;
		if(clampPosition())
		{
			if(state[1] != worldX && phase != 2) worldX = state[1];
			if(state[2] != worldY)
			{
				worldY = state[2];
				velocityY = 0;
				velocityX = 0;
				airborne = false;
			}
			setPos(worldX, worldY);
		}
		return airborne;
	}

	private boolean leap()
	{
		// With the screen edge behind it within 48 px, the boss jumps forward at 6 px and 16 px
		// up; otherwise it hops back at 8 px and 4 px up. Either way it enters state 10.
		int offset = worldX - Flags.cameraPosX;
		if((flags & 1) == state[16] && offset > (Flags.viewWidth << 10) - 49152 || (flags & 1) != state[16] && offset < 49152)
		{
			setVelocity(-6144, -16384);
		}
		else setVelocity(8192, -4096);
		setBossState(10);
		return true;
	}

	private void facePlayer()
	{
		// Flips bit 0 when the player is behind, using state[16] as stepForward does.
		if(worldX > Flags.playerActor.worldX && (flags & 1) != state[16] || worldX < Flags.playerActor.worldX && (flags & 1) == state[16])
		{
			flags = (flags & 1) != 0 ? flags & ~1 : flags | 1;
		}
	}

	private int pickAction()
	{
		// Fewer choices at high health. With state[4] at 45, above 30 hits gives 0–1, 16 to 30
		// gives 0–2, and 15 or fewer gives 0–3. The 0x7fffffff mask keeps the value non-negative
		// before %.
		if(3 * hits > 2 * state[4]) return (Flags.random.nextInt() & 0x7fffffff) % 2;
		if(3 * hits > state[4]) return (Flags.random.nextInt() & 0x7fffffff) % 3;
		return (Flags.random.nextInt() & 0x7fffffff) % 4;
	}

	private boolean isGuardFrame()
	{
		return type == 23 && (animIndex == state[11] || animIndex == state[12]);
	}

	private int currentPart()
	{
		// Sprite of the part's current cell when a part exists, else of the body's.
		if(section != null)
		{
			return sprites.cellSprite[sprites.groupStart[section.animIndex] + section.frameIndex];
		}
		return sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex];
	}

	private void decide()
	{
		// No decisions are made while a cutscene runs.
		if(Flags.activeEntity != null) return;
		int choice = pickAction();
		int distance = Math.abs(worldX - Flags.playerActor.worldX);
		// Type 92 waits in animation 16 until it ends, then descends in state 34 and sets
		// state[17], which render uses as its palette. Overlapping an active effect in animation 0
		// changes the music and zeroes that effect's state[0].
		if(type == 92 && phase == 0)
		{
			if(animIndex != 16) setAnim(16);
			else if(isAtRest())
			{
				setBossState(34);
				state[17] = 1;
			}
			// Only visible effects in animation 0 are tested, and both boxes are marked dirty
			// before the overlap test.
			for(int i = 0; i < Flags.doorCount; i++)
			{
				Actor effect;
				if((effect = Flags.getActorAt(i)) != null && effect.visible && effect.animIndex == 0)
				{
					effect.boundsDirty = true;
					boundsDirty = true;
					if(Actor.overlaps(getBounds(), effect.getBounds()))
					{
						if(Flags.musicTrack != 25)
						{
							Flags.applyTrack(2);
							Flags.musicTrack = 25;
							Flags.applyTrack(1);
						}
						effect.state[0] = 0;
						if(phase == 34)
						{
							Flags.requestPlay(8226, 1);
							effect.setAnim(1);
						}
						return;
					}
				}
			}
			return;
		}
		int next;
		// After a stun, type 34 retreats to state 38 when it first drops below two thirds of
		// state[4], again below one third, and when out of hits. With state[4] 45, hits 29 with no
		// retreat yet, or 14 after one, set it off.
		if(phase == 5)
		{
			if(type != 34 || hits > 0 && (retreats != 0 || hits >= 2 * state[4] / 3) && (retreats != 1 || hits >= state[4] / 3))
			{
				// Otherwise choice 0 leaps and any other choice attacks.
				if(choice > 0)
				{
					setBossState(6);
					if(type == 34)
					{
						interactable = false;
						// Type 34 starts the attack untouchable: 7 frames with a 1 in 5 chance,
						// else 0 to 5 frames.
						if(1 + (Flags.random.nextInt() & 0x7fffffff) % 5 == 1)
						{
							counter = 7;
							return;
						}
						counter = (Flags.random.nextInt() & 0x7fffffff) % 6;
					}
					return;
				}
				leap();
				return;
			}
			retreats++;
			next = 38;
		}
		else if(phase == 33)
		{
			// Type 92 lands straight into its attack animation state[13] with walkSpeed 5461,
			// setting phase without setBossState.
			if(type == 92)
			{
				setAnim(state[13]);
				phase = 6;
				walkSpeed = 5461;
				return;
			}
			// Type 34 attacks after a jump; other types idle in state 35.
			next = type == 34 ? 6 : 35;
		}
		else if(phase != 6 && choice <= 1)
		{
			// state[20] is the attack range in fixed point. 98304 is 96 px.
			if(distance < state[20] && type == 34 && !touchesPlayer())
			{
				walkSpeed = 0;
				next = 33;
			}
			else if(distance < state[20]) next = 6;
			else if(type != 34 && (distance >= 98304 || choice >= 1))
			{
				if(phase == 0 && type == 23) Flags.stageStartTime = Flags.playSeconds;
				next = 1;
			} else
			{
				walkSpeed = 0;
				next = 33;
			}
		} else
		{
			walkSpeed = 0;
			next = 35;
		}
		setBossState(next);
	}

	private void updateAttackPart()
	{
		// partIndex follows the current cell and is tested for contact only when it is not
		// negative.
		partIndex = currentPart();
		boundsDirty = true;
		if(partIndex >= 0 && touchesPlayer()) Flags.playerActor.hurt();
	}

	/**
	 * Phase states for type 17; state[3] picks the variant.
	 */
	private void enterPhase(int act)
	{
		phase = act;
		switch(act)
		{
			// State 50 waits and shows anim state[3]. velocityX and velocityY are set to 1 so that
			// later states can scale them as signs.
			case 50:
				interactable = false;
				setAnim(0 + state[3]);
				// Variant 3 sets bit 0 when its x is past half the view width.
				if(state[3] == 3 && worldX > Flags.viewWidth << 10 >> 1) flags |= 1;
				if(state[3] == 1) flags |= 0x300;
				velocityX = 1;
				velocityY = 1;
			return;
			case 51:
				// State 51 drops or hovers by variant. state[4] 0 is the normal palette for
				// drawPhased.
				interactable = true;
				state[4] = 0;
				if(state[3] != 5) setAnim(10 + state[3]);
				switch(state[3])
				{
					case 0:
					case 1:
					case 5:
						if(state[3] == 5) interactable = false;
						// Variants 0, 1 and 5 fall straight down starting at 2 px per frame, and
						// variant 5 cannot hurt.
						velocityY = 2048;
						velocityX = 0;
					return;
					case 2:
						// Variant 2 scales its signs, so a sign of 1 becomes 8192 vertical and
						// 4915 sideways.
						velocityY *= 8192;
						velocityX *= 4915;
					return;
					case 3:
						counter = 10;
						velocityY = 5461;
						if(worldX > Flags.viewWidth >> 1 << 10)
						{
							// Sets velocityX so the x target is reached just as the fall to
							// state[0] at 5461 per frame ends. The target is 32 px inside the
							// camera's left edge, or its mirror on the right. long keeps the
							// product from overflowing, and worldY must differ from state[0].
							velocityX = -(int) ((long) (worldX - (Flags.cameraPosX + 32768)) * velocityY / (state[0] - worldY));
							flags &= ~1;
							return;
						}
						velocityX = (int) ((long) (Flags.worldWidth - (Flags.cameraPosX + 32768) - worldX) * velocityY / (state[0] - worldY));
						flags |= 1;
					return;
					case 4:
						// Variant 4 scales its signs to 5461 sideways and 8192 vertical.
						velocityX *= 5461;
						velocityY *= 8192;
						counter = 0;
					return;
					default:
					return;
				}
			// State 52 is the reaction to a hit, and for variants 3 and 4 also the path to defeat.
			case 52:
				interactable = false;
				switch(state[3])
				{
					case 0:
					case 1:
						// Variants 0 and 1 are knocked away at 16 px per frame and score at once.
						velocityX = worldX > Flags.playerActor.worldX ? 16384 : -16384;
						addScore();
					break;
					case 2:
						{
							// Variant 2 switches to palette 1 and is knocked away at 24 px per
							// frame, reversed when less than 16 px of the play band is left that
							// way. velocityY is cut to a sign for the return to state 51.
							state[4] = 1;
							velocityX = worldX > Flags.playerActor.worldX ? 24576 : -24576;
							int right;
							int left;
							if(velocityX > 0)
							{
								right = Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10);
								left = worldX;
							} else
							{
								right = worldX;
								left = Flags.cameraPosX + 16384;
							}
							if(right - left < 16384) velocityX = -velocityX;
							interactable = false;
							if(velocityY > 0) velocityY = 1;
							else velocityY = -1;
						}
					break;
					case 3:
						// Variant 3 shows palette 1 and anim 20 and falls at 8 px per frame. It
						// re-aims velocityX at the left target when the player's bit 0 is set,
						// else at the right one, using the state 51 formula. A velocityX of 0 is
						// kept.
						state[4] = 1;
						setAnim(20);
						velocityY = 8192;
						if(velocityX == 0) break;
						if(velocityX > 0)
						{
							if((Flags.playerActor.flags & 1) != 0)
							{
								velocityX = -(int) ((long) (worldX - (Flags.cameraPosX + 32768)) * velocityY / (state[0] - worldY));
								break;
							}
							velocityX = (int) ((long) (Flags.worldWidth - (Flags.cameraPosX + 32768) - worldX) * velocityY / (state[0] - worldY));
							break;
						}
						if((Flags.playerActor.flags & 1) != 0)
						{
							velocityX = -(int) ((long) (worldX - (Flags.cameraPosX + 32768)) * velocityY / (state[0] - worldY));
							break;
						}
						velocityX = (int) ((long) (Flags.worldWidth - (Flags.cameraPosX + 32768) - worldX) * velocityY / (state[0] - worldY));
					break;
					case 4:
						{
							// Variant 4 heads off at 24 px per frame by the player's facing:
							// -24576 when the player's bit 0 is set.
							if(velocityX > 0) velocityX = (Flags.playerActor.flags & 1) != 0 ? -24576 : 24576;
							else velocityX = (Flags.playerActor.flags & 1) != 0 ? -24576 : 24576;
							// Defeated, it arcs to a side target and turns for the other side when
							// already within 32 px of it. velocityY is the drop to the ground line
							// scaled by x distance: 40 px down over 120 px at 24576 gives 8192.
							if(hits <= 0)
							{
								int distance;
								if(velocityX > 0)
								{
									if((distance = Math.abs(Flags.worldWidth - (Flags.cameraPosX + 32768) - worldX)) < 32768)
									{
										distance = worldX - (Flags.cameraPosX + 32768);
										velocityX = -24576;
									}
								}
								else if((distance = Math.abs(worldX - (Flags.cameraPosX + 32768))) < 32768)
								{
									distance = Flags.worldWidth - (Flags.cameraPosX + 32768) - worldX;
									velocityX = 24576;
								}
								velocityY = (state[0] - worldY >> 10) * velocityX / (distance >> 10);
								velocityY = Math.abs(velocityY);
								break;
							}
							// Still alive, it jumps at 8 px per frame up and flashes for 6 frames.
							velocityY = -8192;
							counter = 6;
						}
					break;
					default:
					break;
				}
			return;
			// State 53: variants 0 to 2 pick a defeat animation by velocity sign, and variants 3
			// and 4 go back to 52, which handles hits at 0.
			case 53:
				interactable = false;
				state[4] = 0;
				switch(state[3])
				{
					case 0:
						if(velocityX < 0)
						{
							setAnim(15);
							return;
						}
						setAnim(16);
					return;
					case 1:
						if(velocityX < 0)
						{
							setAnim(17);
							return;
						}
						setAnim(18);
					return;
					case 2:
						setAnim(19);
					return;
					case 3:
					case 4:
						setPhase(52);
					break;
					default:
					break;
				}
			return;
			// State 54: variant 3 rises at 8 px per frame in anim 22 and variant 5 waits in anim
			// 23. Other variants keep their velocity.
			case 54:
				switch(state[3])
				{
					case 3:
						setAnim(22);
						velocityY = -8192;
					break;
					case 5:
						interactable = false;
						setAnim(23);
						velocityY = 0;
					break;
					default:
					return;
				}
				velocityX = 0;
			return;
			case 55:
				// State 55 ends the sequence: the mob stops, sets sequencePending, and shows its
				// last animation for variants 3 and 4.
				interactable = false;
				state[4] = 0;
				Flags.sequencePending = true;
				velocityX = 0;
				velocityY = 0;
				switch(state[3])
				{
					case 3:
						setAnim(20);
					break;
					case 4:
						setAnim(21);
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
		// Per-frame handler for type 17: state 51 runs updateDrop, 52 runs updateKnockback, 53
		// runs updateDying, and 54 moves the rise here.
		switch(phase)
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
				setPos(worldX + velocityX, worldY + velocityY);
				switch(state[3])
				{
					case 3:
						// Variant 3 rises until it is 112 px above the ground line, then drops
						// again in 51, hurting on touch on the way.
						if(worldY < state[0] - 114688)
						{
							setPhase(51);
							return;
						}
						if(interactable && touchesPlayer())
						{
							Flags.playerActor.hurt();
						}
					return;
					case 5:
						if(isAtRest())
						{
							setPhase(51);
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
		setPos(worldX + velocityX, worldY + velocityY);
		switch(state[3])
		{
			case 0:
			case 1:
				// Variants 0 and 1 fall with gravity and die below the ground line.
				velocityY += 2048;
				if(worldY > state[0])
				{
					setPhase(53);
					return;
				}
			break;
			case 2:
				{
					// Variant 2 flies until it leaves the band from camera + 16 px to camera +
					// viewWidth - 16 px, then is clamped to that edge and resumes state 51. When
					// velocityY is a sign, velocityX is cut to a sign too, so that state 51
					// rescales both.
					int right = Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10);
					if(worldX >= Flags.cameraPosX + 16384 && worldX <= right) break;
					if(velocityY == 1 || velocityY == -1)
					{
						velocityX = velocityX > 0 ? 1 : -1;
					}
					worldX = worldX < Flags.cameraPosX + 16384 ? Flags.cameraPosX + 16384 : right;
					setPos(worldX, worldY);
					setPhase(51);
				}
			return;
			case 3:
				// Variant 3 lands. With hits left it rises in 54 from a spot 32 px inside the
				// camera's left edge or its right mirror; without hits it ends in 55.
				if(worldY > state[0])
				{
					Flags.requestPlay(8223, 1);
					if(hits > 0) setPhase(54);
					worldY = state[0];
					worldX = worldX > Flags.viewWidth >> 1 << 10 ? Flags.worldWidth - (Flags.cameraPosX + 32768) : Flags.cameraPosX + 32768;
					setPos(worldX, worldY);
					if(hits <= 0)
					{
						setPhase(55);
						return;
					}
				}
			break;
			case 4:
				{
					// Defeated, variant 4 lands once, plays anim 21 with a type 18 part sharing
					// its state and switches the music. It then steps the part's frames by hand
					// until the part rests, and ends in 55.
					if(hits <= 0)
					{
						if(worldY > state[0])
						{
							worldY = state[0];
							velocityX = 0;
							velocityY = 0;
							if(worldX < Flags.cameraPosX + 32768) worldX = Flags.cameraPosX + 32768;
							else if(worldX > Flags.worldWidth - (Flags.cameraPosX + 32768)) worldX = Flags.worldWidth - (Flags.cameraPosX + 32768);
							setAnim(21);
							section = new Actor(18, Flags.sprites[18], 0, worldX, worldY, layer, 0, state);
							Flags.musicTrack = 26;
							Flags.applyTrack(1);
							section.setAnim(0);
							return;
						}
						if(section != null)
						{
							section.advanceFrame();
							if(section.isAtRest())
							{
								setPhase(55);
								section.flags |= 0x300;
							}
						}
						return;
					}
					counter--;
					if(counter >= 0)
					{
						// state[4] alternates between 0 and 1 while counter is non-negative.
						// drawPhased uses it as the palette, so the mob flashes.
						state[4] = counter % 2 == 0 ? 0 : 1;
					}
					// Still alive, it is held below a ceiling 112 px above the ground line.
					if(worldY < state[0] - 114688)
					{
						velocityY = 0;
						worldY = state[0] - 114688;
						setPos(worldX, worldY);
					}
					// At a side limit it goes back to state 51 if it is at the ceiling, with
					// velocity signs that state 51 scales. Otherwise it is clamped and sent back
					// inward at 5461.
					if(worldX < Flags.cameraPosX + 32768)
					{
						if(worldY == state[0] - 114688)
						{
							velocityX = 1;
							velocityY = 1;
							setPhase(51);
							return;
						}
						velocityX = 5461;
						worldX = Flags.cameraPosX + 32768;
					} else
					{
						if(worldX <= Flags.worldWidth - (Flags.cameraPosX + 32768)) break;
						if(worldY == state[0] - 114688)
						{
							velocityX = -1;
							velocityY = 1;
							setPhase(51);
							return;
						}
						velocityX = -5461;
						worldX = Flags.worldWidth - (Flags.cameraPosX + 32768);
					}
					setPos(worldX, worldY);
				}
			break;
			default:
			break;
		}
	}

	private void updateDrop()
	{
		// State 51 per variant; cases that break hurt the player at the end.
		switch(state[3])
		{
			case 0:
			case 1:
			case 5:
				setPos(worldX + velocityX, worldY + velocityY);
				velocityY += 2048;
				// A falling variant hurts once, then becomes untouchable.
				if(interactable && touchesPlayer())
				{
					Flags.playerActor.hurt();
					interactable = false;
				}
				// Below the ground line variant 5 plays a sound and ends, while 0 and 1 die.
				if(worldY > state[0])
				{
					if(state[3] == 5)
					{
						Flags.requestPlay(8219, 1);
						setPhase(55);
					}
					else setPhase(53);
				}
			return;
			case 2:
				{
					setPos(worldX + velocityX, worldY + velocityY);
					if(worldX < Flags.cameraPosX + 16384)
					{
						velocityX = Math.abs(velocityX);
						worldX = Flags.cameraPosX + 16384;
						setPos(worldX, worldY);
					}
					int right = Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10);
					if(worldX > right)
					{
						velocityX = -Math.abs(velocityX);
						worldX = right;
						setPos(worldX, worldY);
					}
					if(worldY > state[0])
					{
						velocityY = -8192;
						worldY = state[0];
						setPos(worldX, worldY);
					}
					// With currentLevel 12 the ceiling is halfway up: state[0] - 57344 instead
					// of state[0] - 114688.
					int top = Flags.currentLevel == 12 ? state[0] - 114688 + (state[0] - (state[0] - 114688)) / 2 : state[0] - 114688;
					if(worldY < top)
					{
						velocityY = 8192;
						worldY = top;
						setPos(worldX, worldY);
					}
					if(interactable && touchesPlayer()) break;
				}
			return;
			case 3:
				// Variant 3 flashes in place for counter frames, then slides on its precomputed
				// path. Below the ground line it rises in 54 from a side target.
				counter--;
				if(counter >= 0)
				{
					setPos(worldX, worldY);
					state[4] = counter % 2 == 0 ? 0 : 1;
					return;
				}
				setPos(worldX + velocityX, worldY + velocityY);
				if(worldY > state[0])
				{
					setPhase(54);
					worldY = state[0];
					worldX = worldX > Flags.viewWidth >> 1 << 10 ? Flags.worldWidth - (Flags.cameraPosX + 32768) : Flags.cameraPosX + 32768;
					setPos(worldX, worldY);
					return;
				}
				if(interactable && touchesPlayer()) break;
			return;
			case 4:
				// Variant 4 hovers between 32 and 112 px above the ground line. Touching the low
				// limit sets counter to 8, and when that reaches 0 it rises at 8 px per frame. At
				// a side limit it reflects and starts down at 8 px per frame.
				setPos(worldX + velocityX, worldY + velocityY);
				if(counter >= 0) counter--;
				if(counter == 0) velocityY = -8192;
				if(worldY > state[0] - 32768)
				{
					worldY = state[0] - 32768;
					counter = 8;
					velocityY = 0;
					setPos(worldX, worldY);
				}
				else if(worldY < state[0] - 114688)
				{
					worldY = state[0] - 114688;
					velocityY = 0;
					setPos(worldX, worldY);
				}
				if(worldX < Flags.cameraPosX + 32768 || worldX > Flags.worldWidth - (Flags.cameraPosX + 32768))
				{
					velocityX = -velocityX;
					velocityY = 8192;
					worldX = worldX < Flags.cameraPosX + 32768 ? Flags.cameraPosX + 32768 : Flags.worldWidth - (Flags.cameraPosX + 32768);
					setPos(worldX, worldY);
				}
				if(interactable && touchesPlayer()) break;
			return;
			default:
			return;
		}
		Flags.playerActor.hurt();
	}

	private void drawPhased(Graphics g)
	{
		// Variant 9 is hidden for 4 of every 10 animation ticks while gameState is 7.
		if(state[3] == 9 && Flags.gameState == 7 && Flags.animTick % 10L < 4L) return;
		// state[4] is the palette index.
		sprites.sheetFrame = state[4];
		super.render(g);
		if(section != null) section.render(g);
		sprites.sheetFrame = 0;
	}

	private void setOrbitState(int act)
	{
		phase = act;
		switch(act)
		{
			// States 60 and 61 set counter to 1126, the radius step that orbit uses.
			case 60:
			case 61:
				interactable = true;
				counter = 1126;
				velocityX = 0;
				velocityY = 0;
			return;
			case 62:
				interactable = true;
				// Drift speed scales with view width from a base of 240 px: 4915 at 240, 6553 at
				// 320. The mob starts at mid-screen height.
				velocityX = -(4915 * Flags.viewWidth / 240);
				velocityY = -546;
				worldY = Flags.cameraPosY + (Flags.viewHeight << 10 >> 1);
			return;
			case 63:
				interactable = false;
				section.setAnim(1);
				section.resetAnim();
				section.flags &= ~0x300;
				// Sets phase to 62 directly, skipping the velocity setup of state 62.
				phase = 62;
			return;
			case 64:
				// State 64: the parent plays its last animation, anim 2.
				interactable = false;
				setAnim(2);
			return;
			case 66:
				// State 66: a dash toward the player at half of 9830 scaled by view width, 48 px
				// above the ground line.
				velocityX = (worldX > Flags.playerActor.worldX ? -(9830 * Flags.viewWidth / 240) : 9830 * Flags.viewWidth / 240) / 2;
				velocityY = 0;
				worldY = state[0] - 49152;
			return;
			case 67:
				// State 67: rises at 1365 per frame with full dash speed toward the middle of the
				// screen.
				worldY = state[0] - 49152;
				velocityX = worldX < Flags.cameraPosX + (Flags.screenWidth << 10 >> 1) ? 9830 * Flags.viewWidth / 240 : -(9830 * Flags.viewWidth / 240);
				velocityY = -1365;
			return;
			case 68:
				if(section != null)
				{
					// section.state[6] counts kills that still score. At 0 this one scores nothing.
					if(section.state[6] <= 0) points = 0;
					else if(hits <= 0) section.state[6]--;
				}
				interactable = false;
				setAnim(3);
			return;
			default:
			return;
		}
	}

	private void orbit()
	{
		// Turns the ring 4 degrees per frame in state[3] and swings the radius state[4] by
		// counter, reversing the step once the radius leaves 32 to 40 px. A step of 1126 crosses
		// that range in about 8 frames.
		state[3] = (state[3] + 4) % 360;
		int radius = state[4] + counter;
		if(radius > 40960 || radius < 32768) counter = -counter;
		state[4] = radius;
	}

	private void updateOrbit()
	{
		// Cases that break set sequencePending at the end.
		switch(phase)
		{
			case 60:
				{
					// State 60: the parent bobs at the view's right edge. The wait ends once that
					// edge is within 24 px of the world's right end and its y is inside a 16 px
					// window at mid-view.
					orbit();
					bob(1638, state[0] - 163840 + 32768, state[0] - 32768, state[0], state[0] - 163840);
					worldX = Flags.cameraPosX + (Flags.viewWidth << 10);
					int edge = Flags.worldWidth - 24576;
					int top;
					int bottom = (top = Flags.cameraPosY + (Flags.viewHeight - 16 << 10) / 2) + 16384;
					if(worldX >= edge && worldY >= top && worldY <= bottom) break;
				}
			return;
			case 61:
				// State 61 only turns the ring.
				orbit();
			return;
			case 62:
				// State 62: bobs and drifts between the view edges. At an edge it reverses when
				// low or rising; when rising it restarts from 24 px above the ground line.
				orbit();
				bob(546, state[0] - 196608 + 16384, state[0] - 24576 - 16384, state[0] - 24576, state[0] - 196608);
				if(worldX < Flags.cameraPosX)
				{
					worldX = Flags.cameraPosX;
					if(worldY >= state[0] - 24576 || velocityY < 0)
					{
						if(velocityY < 0) worldY = state[0] - 24576;
						velocityX = velocityX > 0 ? -(4915 * Flags.viewWidth / 240) : 4915 * Flags.viewWidth / 240;
						velocityY = velocityY > 0 ? -546 : 546;
					}
					setPos(worldX, worldY);
				}
				if(worldX > Flags.cameraPosX + (Flags.viewWidth << 10))
				{
					worldX = Flags.cameraPosX + (Flags.viewWidth << 10);
					if(worldY >= state[0] - 24576 || velocityY < 0)
					{
						if(velocityY < 0) worldY = state[0] - 24576;
						velocityX = velocityX > 0 ? -(4915 * Flags.viewWidth / 240) : 4915 * Flags.viewWidth / 240;
						velocityY = velocityY > 0 ? -546 : 546;
					}
					setPos(worldX, worldY);
				}
				// The part follows the parent while bits 0x300 are clear. Once its animation ends
				// they are set again and the parent becomes hittable.
				if(section != null && (section.flags & 0x300) == 0)
				{
					section.worldX = worldX;
					section.worldY = worldY;
					section.update();
					if(section.isAtRest())
					{
						section.flags |= 0x300;
						interactable = true;
					}
				}
			return;
			case 64:
				// State 64 removes the parent when its animation ends.
				if(isAtRest())
				{
					removed = true;
					flags |= 0x200;
					break;
				}
			return;
			case 65:
				if(state[3] >= 0)
				{
					// Children sit 60 degrees apart around the parent, for state[3] from 0 to 5.
					// cos and sin are divided by 1000, so they are taken as scaled by 1000.
					int angle = section.state[3] + state[3] * 60;
					int radius = section.state[4];
					setPos(section.worldX + radius * Flags.cos(angle) / 1000, section.worldY + radius * Flags.sin(angle) / 1000);
				}
				// While the parent has hits, the child hurts on touch; once the parent is out, the
				// child goes to 68.
				if(section != null && ((Mob) section).hits > 0)
				{
					if(interactable && touchesPlayer())
					{
						Flags.playerActor.hurt();
					}
					return;
				}
				setPhase(68);
			return;
			case 66:
				// State 66 dashes. Leaving the band from 16 px left of the camera to 16 px past
				// the view's right edge, touching the player, or losing the parent each lead to
				// 68.
				setPos(worldX + velocityX, worldY);
				if(section != null && ((Mob) section).hits > 0)
				{
					if(worldX >= Flags.cameraPosX - 16384 && worldX <= Flags.cameraPosX - 16384 + (Flags.viewWidth + 32 << 10))
					{
						if(interactable && touchesPlayer())
						{
							Flags.playerActor.hurt();
							setPhase(68);
						}
						return;
					}
					setPhase(68);
					return;
				}
				setPhase(68);
			return;
			case 67:
				// State 67 bobs until bob reports the lower limit, then dashes.
				if(bob(1365, state[0] - 131072 + 16384, state[0] - 49152 - 16384, state[0] - 49152, state[0] - 131072))
				{
					setPhase(66);
				}
			return;
			case 68:
				if(isAtRest())
				{
					// Clears this child's bit in the parent's state[5].
					if(state[3] >= 0 && section != null) section.state[5] &= ~(1 << state[3]);
					removed = true;
					flags |= 0x200;
				}
			return;
			default:
			return;
		}
		Flags.sequencePending = true;
	}

	private void drawWithSection(Graphics g)
	{
		super.render(g);
		if(type == 28 && section != null && (section.flags & 0x300) == 0) section.render(g);
	}

	private void setMode(int act)
	{
		phase = act;
		switch(act)
		{
			case 0:
			return;
			case 2:
				// State 2: defeat with anim 4 and sequencePending; updateMode then moves on to
				// sinking.
				interactable = false;
				velocityX = 0;
				velocityY = 0;
				setAnim(4);
				Flags.sequencePending = true;
			return;
			case 4:
				// State 4 sinks at 1638 per frame.
				velocityY = 1638;
				setAnim(5);
			return;
			case 5:
				// setPhase(33) sets its own animation and flag first, then animation 3 and
				// interactable false override them.
				if(counter > 0) setPhase(33);
				else phase = 33;
				setAnim(3);
				interactable = false;
			return;
			case 8:
				interactable = false;
				// State 8: velocity signs of -1, scaled when state 33 starts.
				velocityX = -1;
				velocityY = -1;
			return;
			case 31:
				// State 31 resets rightBound, and updateMode has no case for it.
				setAnim(6);
				Flags.rightBound = Flags.worldWidth;
			break;
			case 32:
				// State 32 pauses for 11 frames while hittable.
				interactable = true;
				Flags.requestPlay(8227, 1);
				counter = 11;
				setAnim(2);
			return;
			case 33:
				setAnim(1);
				interactable = true;
				// velocityX is a sign here and becomes the drift speed: -1 gives -6881 at view
				// width 240.
				velocityX *= 6881 * Flags.viewWidth / 240;
				velocityY = -982;
				worldY = state[0] - 32768;
			return;
			default:
			break;
		}
	}

	private void updateMode()
	{
		int next;
		switch(phase)
		{
			case 0:
				// State 0 waits until the mob is inside the band that ends at camera + viewWidth -
				// 16 px.
				if(worldX <= Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10))
				{
					next = 8;
					break;
				}
			return;
			case 2:
				if(isAtRest())
				{
					// State 2 waits out its animation, then sinks in 4.
					setAnim(5);
					next = 4;
					break;
				}
			return;
			case 4:
				setPos(worldX + velocityX, worldY + velocityY);
				// State 4 sinks until it is below the ground line, then goes to 31.
				if(worldY > state[0])
				{
					next = 31;
					break;
				}
			return;
			case 8:
				{
					bob(1638, state[0] - 131072 + 32768, state[0] - 32768, state[0], state[0] - 131072);
					worldX = Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10);
					int top;
					int bottom = (top = state[0] - 32768 - 8192) + 16384;
					// Moves on once the camera reaches rightBound and its y is in a 16 px window.
					if(Flags.cameraPosX + (Flags.viewWidth + 16 << 10) >= Flags.rightBound && worldY >= top && worldY <= bottom)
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
					Flags.sequencePending = true;
					next = 33;
					break;
				}
			return;
			case 33:
				{
					// State 33 bobs while it drifts. Leaving the band clamps it to the edge 32 px
					// above the ground line, turns velocityX into the sign for the other way, and
					// pauses in 32.
					bob(655, state[0] - 114688 + 16384, state[0] - 32768 - 16384, state[0] - 32768, state[0] - 114688);
					if(worldX >= Flags.cameraPosX + 16384 && worldX <= Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10)) return;
					worldX = worldX < Flags.cameraPosX + 16384 ? Flags.cameraPosX + 16384 : Flags.cameraPosX + 16384 + (Flags.viewWidth - 32 << 10);
					worldY = state[0] - 32768;
					velocityX = velocityX > 0 ? -1 : 1;
					velocityY = 0;
					setPos(worldX, worldY);
					next = 32;
				}
			break;
			default:
			return;
		}
		setPhase(next);
	}

	private void setFinalGroupState(int act)
	{
		// Routes the state to the setter for the final boss, claw, rock or shard.
		if(type == 43)
		{
			setFinalState(act);
			return;
		}
		if(type == 87)
		{
			setClawState(act);
			return;
		}
		if(type == 86)
		{
			setRockState(act);
			return;
		}
		if(type == 85)
		{
			setShardState(act);
		}
	}

	private void spawnMinions()
	{
		Mob claw;
		// The claw's constructor already ran updateIdle into state 69 with counter 22. These lines
		// set phase 69 again, counter 75, and link the claw to this boss.
		Flags.registerObject(claw = new Mob(87, Flags.sprites[43], 0, worldX, worldY, layer + 1, 0, null));
		claw.phase = 69;
		claw.counter = 75;
		claw.section = this;
		for(int i = 0; i < 5; i++)
		{
			Mob rock;
			// Five rocks start at the boss, parked in state 73 until updateRock launches them.
			Flags.registerObject(rock = new Mob(86, Flags.sprites[43], 19, worldX, worldY, Flags.playerActor.layer + 1, 0, null));
			rock.setPhase(73);
			rock.section = this;
		}
		Flags.musicTrack = 32;
		Flags.applyTrack(1);
	}

	private void setFinalState(int act)
	{
		phase = act;
		switch(act)
		{
			case 0:
			return;
			// State 5 is 30 untouchable frames, blinking in drawFinal; updateFinalBoss then sets
			// phase 6.
			case 5:
				interactable = false;
				counter = 30;
			return;
			case 6:
				interactable = true;
			return;
			case 8:
				// State 8 with a part from state 83 removes the part, spawns the minions and goes
				// to 84. Without one the boss sets bits 0x300, stops interacting and waits 60
				// frames.
				if(section != null)
				{
					section.removed = true;
					spawnMinions();
					section = null;
					setPhase(84);
					return;
				}
				flags |= 0x300;
				interactable = false;
				counter = 60;
			return;
			case 35:
				setAnim(0);
				flags &= ~0x300;
			return;
			case 76:
				// State 76 starts the defeat with a sound; updateFinalBoss moves on when the
				// animation ends.
				Flags.requestPlay(8234, 1);
				interactable = false;
			return;
			case 77:
				setAnim(20);
				// State 77 rises at 5461 per frame; state 78 then holds for 45 frames.
				velocityY = -5461;
			return;
			case 78:
				velocityY = 0;
				counter = 45;
				setAnim(2);
			return;
			case 79:
				// State 79 releases 24 shards and waits 105 frames.
				counter = 105;
				for(int i = 0; i < 24; i++)
				{
					int[] values;
					(values = new int[5])[3] = i % 8;
					values[4] = 15 + i / 8 * 2;
					Mob shard;
					Flags.registerObject(shard = new Mob(85, Flags.sprites[43], 0, worldX, worldY, layer - 1, 0, values));
					shard.section = this;
					shard.aimShard();
					shard.setPhase(81);
				}
			return;
			case 80:
				// Awards are granted only while playSeconds is positive.
				if(Flags.playSeconds > 0)
				{
					Flags.checkCompletion();
					if(!Flags.awardFinalBoss)
					{
						Flags.awardFinalBoss = true;
						Flags.profileAwardFinalBoss = true;
						Flags.eventQueue[++Flags.eventCount] = 23;
						Flags.timestamps[9] = System.currentTimeMillis();
					}
					// Win counters and win awards are skipped in level-select play.
					if(!Flags.levelSelectPlay)
					{
						Flags.winCount++;
						if(!Flags.hardMode) Flags.normalWins++;
						if(Flags.hardMode) Flags.hardWins++;
						if(!Flags.hardMode && !Flags.awardNormalWin)
						{
							Flags.awardNormalWin = true;
							Flags.eventQueue[++Flags.eventCount] = 27;
							Flags.timestamps[11] = System.currentTimeMillis();
						}
						if(Flags.hardMode && !Flags.awardHardWin)
						{
							Flags.awardHardWin = true;
							Flags.eventQueue[++Flags.eventCount] = 29;
							Flags.timestamps[12] = System.currentTimeMillis();
						}
						if(Flags.noGameOver && !Flags.awardNoGameOver)
						{
							Flags.awardNoGameOver = true;
							Flags.profileAwardNoGameOver = true;
							Flags.eventQueue[++Flags.eventCount] = 31;
							Flags.timestamps[13] = System.currentTimeMillis();
						}
					}
				}
				// The closing music starts whether or not awards were granted.
				Flags.applyTrack(2);
				Flags.musicTrack = 33;
				Flags.applyTrack(1);
				setAnim(11);
			return;
			case 83:
				// State 83 builds a part in anim 1 and registers it as its own object; state 8
				// later removes it.
				section = new Actor(type, sprites, 1, worldX, worldY, Flags.playerActor.layer + 1, 0, null);
				Flags.registerObject(section);
			return;
			case 84:
				// State 84 shows the boss hittable in anim 14 for 5 frames before state 6.
				flags &= ~0x300;
				interactable = true;
				setAnim(14);
				resetAnim();
				counter = 5;
			return;
			default:
			return;
		}
	}

	private void setClawState(int act)
	{
		phase = act;
		switch(act)
		{
			case 69:
				// State 69: bits 0x300 set, waiting counter frames.
				flags |= 0x300;
				interactable = false;
				counter = 22;
			return;
			case 70:
				{
					flags &= ~0x300;
					resetAnim();
					// State 70 rises at 9830 per frame from its frame height below the view's
					// bottom edge. x is mid-view unless the boss is in state 5 or 6. Then, at the
					// boss's left spot the claw uses anim 15 and, 4 times in 10, starts near the
					// right edge; elsewhere it uses anim 16 and, 4 times in 10, starts near the
					// left edge; otherwise mid-view.
					int height = Flags.viewHeight + sprites.getFrameHeight(animIndex, 0);
					int x = Flags.cameraPosX;
					int roll = (Flags.random.nextInt() & 0x7fffffff) % 10;
					if(section != null)
					{
						int base;
						int offset;
						if(section.phase != 6 && section.phase != 5)
						{
							// Anim 15 when the player is in the left half of the view, 16
							// otherwise.
							setAnim(Flags.playerActor.worldX < Flags.cameraPosX + (Flags.viewWidth << 10) / 2 ? 15 : 16);
							base = Flags.cameraPosX;
							offset = (Flags.viewWidth << 10) / 2;
						}
						else if(section.worldX == Flags.cameraPosX + 32768)
						{
							setAnim(15);
							if(roll < 4)
							{
								base = Flags.cameraPosX + 16384;
								offset = Flags.viewWidth - 32 << 10;
							} else
							{
								base = Flags.cameraPosX;
								offset = (Flags.viewWidth << 10) / 2;
							}
						} else
						{
							setAnim(16);
							if(roll < 4)
							{
								base = Flags.cameraPosX;
								offset = 16384;
							} else
							{
								base = Flags.cameraPosX;
								offset = (Flags.viewWidth << 10) / 2;
							}
						}
						x = base + offset;
					}
					setPos(x, Flags.cameraPosY + (height << 10));
					velocityY = -9830;
				}
			return;
			case 71:
				// State 71 stops and strikes: anim 17 after 15, anim 18 after 16.
				velocityY = 0;
				if(animIndex == 15)
				{
					setAnim(17);
					return;
				}
				setAnim(18);
			return;
			case 72:
				// State 72 sinks at 9830 per frame.
				velocityY = 9830;
			return;
			default:
			return;
		}
	}

	private void setRockState(int act)
	{
		phase = act;
		switch(act)
		{
			// State 73 parks the rock: bits 0x300 set, no interaction, partIndex 0.
			case 73:
				interactable = false;
				flags |= 0x300;
				partIndex = 0;
			return;
			case 74:
				// State 74 launches from the boss with one of two sideways speeds scaled by view
				// width (5734 or 4096 at 240), a random sign, and 11468 or 13107 up. Each choice
				// draws a new random number.
				flags &= ~0x300;
				velocityX = ((Flags.random.nextInt() & 0x7fffffff) % 2 == 0 ? 5734 : 4096) * Flags.viewWidth / 240;
				if((Flags.random.nextInt() & 0x7fffffff) % 2 == 0) velocityX = -velocityX;
				velocityY = -11468;
				if((Flags.random.nextInt() & 0x7fffffff) % 2 == 0) velocityY = -13107;
				worldX = section.worldX;
				worldY = section.worldY;
			break;
			default:
			break;
		}
	}

	private void setShardState(int act)
	{
		phase = act;
		switch(act)
		{
			// State 81 parks the shard on the boss with bits 0x300 set; state 82 clears them for
			// flight.
			case 81:
				flags |= 0x300;
				if(section != null)
				{
					worldX = section.worldX;
					worldY = section.worldY;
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

	// picks one of eight directions from state[3]
	private void aimShard()
	{
		switch(state[3])
		{
			case 0:
				velocityX = 0;
				velocityY = -1;
				setAnim(10);
			break;
			case 1:
				velocityX = 1;
				velocityY = -1;
				setAnim(6);
			break;
			case 2:
				velocityX = 1;
				velocityY = 0;
				setAnim(4);
			break;
			case 3:
				velocityX = 1;
				velocityY = 1;
				setAnim(8);
			break;
			case 4:
				velocityX = 0;
				velocityY = 1;
				setAnim(9);
			break;
			case 5:
				velocityX = -1;
				velocityY = 1;
				setAnim(7);
			break;
			case 6:
				velocityX = -1;
				velocityY = 0;
				setAnim(3);
			break;
			case 7:
				velocityX = -1;
				velocityY = -1;
				setAnim(5);
			break;
			default:
			break;
		}
		// Direction 0 is up in anim 10, then the directions go clockwise to 7, up-left. Each unit
		// becomes 11468 per frame, and counter takes the delay in state[4].
		velocityX *= 11468;
		velocityY *= 11468;
		counter = state[4];
	}

	private void updateFinal()
	{
		// Routes the frame to the handler for the final boss, claw, shard or rock.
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
		// Cases that break (5 and 6) reach the shared tail, which tracks the hit box each frame
		// and moves to state 8 when the animation ends.
		switch(phase)
		{
			case 0:
				updateIdle();
			return;
			case 5:
				// State 5 counts down the untouchable frames, then sets phase 6 directly.
				if(counter > 0)
				{
					counter--;
					if(counter == 0)
					{
						phase = 6;
						interactable = true;
					}
				}
			break;
			case 6:
			break;
			case 8:
				// State 8 waits, then returns via 84 on the far side from the player: 32 px inside
				// the right edge when the player is in the left half, else 32 px inside the left
				// edge.
				counter--;
				if(counter <= 0)
				{
					setPhase(84);
					if(Flags.playerActor.worldX < Flags.cameraPosX + (Flags.viewWidth << 10 >> 1))
					{
						setPos(Flags.cameraPosX + 32768 + (Flags.viewWidth - 64 << 10), worldY);
						return;
					}
					setPos(Flags.cameraPosX + 32768, worldY);
				}
			return;
			case 76:
				// The defeat chains states 76 to 80 by animation ends and counters; 77 stops at
				// mid-view height.
				if(isAtRest()) setPhase(77);
			return;
			case 77:
				setPos(worldX, worldY + velocityY);
				if(worldY <= Flags.cameraPosY + (Flags.viewHeight << 10 >> 1))
				{
					worldY = Flags.cameraPosY + (Flags.viewHeight << 10 >> 1);
					setPhase(78);
				}
			return;
			case 78:
				counter--;
				if(counter <= 0) setPhase(79);
			return;
			case 79:
				counter--;
				if(counter <= 0) setPhase(80);
			return;
			case 80:
				// State 80 removes the boss and sets sequencePending when its animation finishes.
				if(isAtRest())
				{
					removed = true;
					flags |= 0x200;
					Flags.sequencePending = true;
				}
			return;
			case 84:
				counter--;
				if(counter <= 0) setPhase(6);
			return;
			default:
			return;
		}
		partIndex = sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex];
		boundsDirty = true;
		if(isAtRest()) setPhase(8);
	}

	private void updateClaw()
	{
		// A claw disappears once its boss reaches state 80.
		if(section != null && section.phase == 80)
		{
			removed = true;
			flags |= 0x200;
			return;
		}
		int next;
		switch(phase)
		{
			case 69:
				// State 69 counts down only while the boss has hits.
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
				// State 70 rises until it reaches the bottom edge of the view, then strikes.
				setPos(worldX, worldY + velocityY);
				if(worldY < Flags.cameraPosY + (Flags.viewHeight << 10))
				{
					worldY = Flags.cameraPosY + (Flags.viewHeight << 10);
					next = 71;
					break;
				}
			return;
			case 71:
				// State 71 strikes when its animation ends. The hit box is trimmed to three
				// quarters of its width, keeping the left side for anim 17 and the right side for
				// anim 18, then tested once.
				if(isAtRest())
				{
					partIndex = sprites.cellSprite[sprites.groupStart[animIndex] + frameIndex];
					boundsDirty = true;
					int[] box = getBounds();
					if(animIndex == 17) box[2] = box[0] + 3 * (box[2] - box[0]) / 4;
					else box[0] = box[2] - 3 * (box[2] - box[0]) / 4;
					bounds = box;
					if(touchesPlayer()) Flags.playerActor.hurt();
					next = 72;
					break;
				}
			return;
			case 72:
				{
					// State 72 sinks until it is its frame height below the view, then waits again
					// in 69.
					setPos(worldX, worldY + velocityY);
					int limit = sprites.getFrameHeight(animIndex, frameIndex) + Flags.viewHeight;
					if(worldY > Flags.cameraPosY + (limit << 10))
					{
						next = 69;
						break;
					}
				}
			return;
			default:
			return;
		}
		setPhase(next);
	}

	private void updateShard()
	{
		// counter counts down every frame in both states and reloads from state[4] when it runs
		// out.
		counter--;
		// Shards vanish with the boss in state 80.
		if(section != null && section.phase == 80)
		{
			removed = true;
			flags |= 0x200;
			return;
		}
		switch(phase)
		{
			// State 81 waits for counter, then flies in 82. The flight ends when counter runs out
			// or the shard leaves the view, and state 81 puts it back on the boss.
			case 81:
				if(counter <= 0) setPhase(82);
			break;
			case 82:
				setPos(worldX + velocityX, worldY + velocityY);
				if(counter > 0 && worldX >= Flags.cameraPosX && worldX <= Flags.cameraPosX + (Flags.viewWidth << 10) && worldY >= 0 && worldY <= Flags.cameraPosY + (Flags.viewHeight << 10)) break;
				setPhase(81);
			break;
			default:
			break;
		}
		if(counter <= 0) counter = state[4];
	}

	private void updateRock()
	{
		switch(phase)
		{
			case 73:
				// A parked rock vanishes when the boss reaches state 80. While the boss is in
				// state 84 it launches with odds of 6 in 11 each frame.
				if(section != null && section.phase == 80)
				{
					removed = true;
					flags |= 0x200;
					return;
				}
				if(section != null && section.phase == 84 && (Flags.random.nextInt() & 0x7fffffff) % 11 <= 5)
				{
					setPhase(74);
					return;
				}
			break;
			case 74:
				// A flying rock has no gravity: it reverses vertical speed 192 px above the ground
				// line and parks again on reaching the ground line. It hurts on touch.
				setPos(worldX + velocityX, worldY + velocityY);
				if(worldY >= state[0])
				{
					setPhase(73);
					return;
				}
				if(worldY <= state[0] - 196608) velocityY = -velocityY;
				if(touchesPlayer()) Flags.playerActor.hurt();
			break;
			default:
			break;
		}
	}

	private void drawFinal(Graphics g)
	{
		// blink while the final boss is briefly invulnerable
		if(type == 43 && phase == 5 && counter > 0 && counter % 2 == 0) return;
		super.render(g);
	}
}
