/*
 * Runs every enemy as a state machine that advances one step per tick. The constructor unpacks
 * per-type stats and behavior from bit fields in the static tables. update is called each tick and
 * branches on actionState: 0 for normal action, 1 after an attack, 8 for a hit reaction and 10 for
 * dying. attack applies damage at once and enters state 8, while useSkill only queues an effect
 * that state 0 applies on a later tick. Boss types share static fields, filled in the constructor
 * or on the boss's first tick and cleared by resetBossState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import rentevo.midp.FrameSprite;
import rentevo.midp.Utils;

public class Monster extends Unit {
	
	/**
	 * Index into packedStats, dropTable and packedBehavior, and the key for every per-type branch
	 * in update, paint and the damage hooks.
	 */
	int type;
	/**
	 * Set in state 0 once the player is within attackRange; cleared only after an attack when
	 * fleeRange is positive.
	 */
	boolean engaged = false;
	/**
	 * Tile position from the constructor, kept for removeEntry on death and for respawning
	 * minions; for types 16 and 18 startX / 32 picks the hand, so 30 gives 0 and 34 gives 1.
	 */
	int startX;
	int startY;
	/**
	 * Set after an attack when fleeRange > 0; ends once the player is beyond fleeRange or
	 * retreatTimer, started at 20, runs out.
	 */
	boolean retreating = false;
	int retreatTimer;
	/**
	 * Set by effect 7; each state-0 tick while it is still positive before the decrement
	 * re-applies the last hit's damage, so a value of 2 gives two extra hits.
	 */
	private int recoilTimer = 0;
	/**
	 * Burn strength, which is also the damage of each burn hit; it drops by one per hit, so
	 * strength 3 deals 3, 2 and 1.
	 */
	private int burnTimer = 0;
	private int burnTick;
	private int burnInterval = 5;
	/**
	 * Set to strength × 20 by effect 6; state 0 does nothing while it counts down, and it keeps
	 * falling below zero afterwards.
	 */
	private int freezeTimer = 0;
	/**
	 * Force and angle of the last hit, saved by attack so that queued effects can recompute its
	 * damage.
	 */
	private int hitForce;
	private int hitAngle;
	/**
	 * Effect codes stored by useSkill; state 0 reads queuedA before queuedB and clears the one it
	 * uses.
	 */
	private int queuedA;
	private int queuedB;
	/**
	 * Number of hit-reaction phases; attack raises it to 4 for a heavy hit and recovery sets it
	 * back to 2.
	 */
	private int stunFrames = 2;
	
	// Packed per-type stats, unpacked in the constructor; the low 7 bits give the kill reward.
	static final int[] packedStats = {
		109923330, 80816129, 75551745, 151669123, 13139968, 285907969, 111213314, 16809984,
		75543554, 2030657596, 290286595, 52755201, 361903491, 2013413476, 697433093, 671121508,
		100696064, 27000832, 8388608
	};
	
	// Per-type pickup drop: enable flag, item, amount and extra chance.
	static final short[] dropTable = {
		16384, 16384, 18563, 18563, 0, 16384, 20611, 0, 24707, 0,
		19587, 20611, 22659, 0, 17539, 0, 0, 0, 0
	};

	// Per-type facing mode, chase range and attack cooldown.
	static final short[] packedBehavior = {
		1448, 424, 3084, 416, 0, 2538, 3520, 9, 11, 0,
		2502, 416, 2496, 0, 1511, 0, 0, 0, 0
	};
	
	/**
	 * Pixel step factor taken from bits 18 to 21; it becomes negative for a deflected type 17 so
	 * that the minion moves up.
	 */
	private int speed;
	private int moveType; // facing mode used by turnTowardTarget
	private int attackRange; // range at which the monster engages or shoots
	private int fleeRange; // retreat after an attack and give up beyond this range
	private int chaseRange; // range within which an engaged monster attacks
	/**
	 * Ticks between re-aims while chasing: max(4, (6 - speed) * 2), so speed 2 gives 8, and speed
	 * 5 gives 2, which is raised to 4.
	 */
	private int turnInterval;
	/**
	 * Value reloaded into timer after an attack or shot.
	 */
	private int cooldown;
	/**
	 * Horizontal pixel step per tick for type 17 minions.
	 */
	private int dirX;
	/**
	 * When false, canMove reports false for this monster.
	 */
	public boolean mobile = true;
	boolean blocking = true;
	
	public Monster(int type, int x, int y) {
		this.type = type;
		this.startX = x;
		this.startY = y;
		this.busy = true;
		this.active = true;
		this.actionState = 0;
		
		int td;
		td = packedStats[type];
		// The 7-bit field starting at bit 25 is scaled by 5, so a field value of 20 gives 100
		// health.
		this.health = 5 * ((td >> 25) & 0x7f);
		this.maxHealth = this.health;
		
		this.attackPower = (td >> 22) & 7;
		this.speed = (td >> 18) & 0xf;
		// Defense comes from bits 15 to 17 and tintIndex from bits 13 and 14.
		this.defense = (td >> 15) & 7;
		this.tintIndex = (td >> 13) & 3;
		
		// Both ranges are multiples of 15, so a field of 2 gives 30.
		this.attackRange = 0xF * ((td >> 10) & 7);
		this.fleeRange = 0xF * ((td >> 7) & 7);
		
		td = packedBehavior[type];
		
		// chaseRange is bits 4 to 9, moveType is everything from bit 10 up, and cooldown is the low
		// 4 bits.
		this.moveType = td >>> 10;
		this.chaseRange = (td >> 4) & 63;
		this.cooldown = td & 0xf;
		this.turnInterval = Math.max(4, (6 - speed) * 2);
		
		// These types never move, so canMove returns false for them, and bumpInto and the player's
		// attack checks treat them as not movable.
		if ((type == 18) || (type == 4) || (type == 7)) {
			this.mobile = false;
		}
		
		if (type == 7) {
			this.visible = false;
		} else if (type == 15) {
			// A timer of -1 makes the first update run the startup branch for this type.
			this.timer = -1;
			
			// Both type-16 parts share one SpriteAnimation, sit around tiles 30 and 34 shifted 10
			// pixels left and 9 pixels right, and are registered as overlay, object and map
			// sprite.
			SpriteAnimation sa = new SpriteAnimation(16);
			leftPart  = new Monster(16, 30, 2);
			leftPart.setSpriteData(sa, "26", 0);
			leftPart.setPosition(30, 2);
			leftPart.pixelX -= 10;
			
			leftPart.refresh();
			ChaosBladeCanvas.addOverlay(leftPart);
			ChaosBladeCanvas.addObject(leftPart);
			MapRenderer.addSprite(leftPart);
			
			rightPart = new Monster(16, 34, 2);
			rightPart.setSpriteData(sa, "26", 0);
			rightPart.setPosition(34, 2);
			rightPart.pixelX += 9;
			
			rightPart.refresh();
			ChaosBladeCanvas.addOverlay(rightPart);
			ChaosBladeCanvas.addObject(rightPart);
			MapRenderer.addSprite(rightPart);
			
			// Publishes this boss for minion collisions and hand healing, and starts the boss HP
			// display at full.
			boss = this;
			ChaosBladeCanvas.bossHpShown = health;
			ChaosBladeCanvas.bossHpTotal = health;
		}
		else if (type == 13 || type == 9) {
			this.timer = -1;
			
			ChaosBladeCanvas.bossHpShown = health;
			ChaosBladeCanvas.bossHpTotal = health;
		}
		else if (type == 16) {
			// The first type-16 monster built becomes leftPart and any later one becomes
			// rightPart; the type-15 constructor then assigns the same objects explicitly.
			if (leftPart == null)
				leftPart = this;
			else
				rightPart = this;
		}

	}
	

	/**
	 * For type 9 this also clears bodyParts[0], so bodyParts must already exist from that boss's
	 * startup tick.
	 */
	public void clearSprite() {
		((SpriteAnimation)this.spriteSheet).releaseImages();
		if (type == 9)
			bodyParts[0].clearSprite();
		
	}
	
	
	/**
	 * For type 9 this also loads bodyParts[0], which again requires the startup tick to have run.
	 */
	public void loadSprite(){
		((SpriteAnimation)this.spriteSheet).loadImages();
		if (type == 9)
			bodyParts[0].loadSprite();
		
		
	}
	
	/**
	 * Also false while in the hit state 8 or dying state 10, so such monsters are not struck
	 * again.
	 */
	public boolean canMove() {
		if (!mobile)
			return false;
		return (actionState != 10) && (actionState != 8);
		
	}
	
	
	/**
	 * Health is not clamped and can go below zero; state 8 checks for death only after the stun
	 * phases. Entering state 8 at phase 0 lets update run the hit reaction.
	 */
	void takeDamage(int damage) {
		health -= damage;
		if (type == 15 || type == 9
					|| type == 13)
			ChaosBladeCanvas.setHpBar(health);
		actionState = 8;
		hitPhase = 0;
	}

	/**
	 * For type 17, a hit never damages; it either deflects the minion and returns true, or misses
	 * and returns false. Other types return false only while dying. The direction is set opposite
	 * to side, for example side 2 gives 6, and state 8 later steps by the negated offset of that
	 * direction.
	 */
	public boolean attack(int force, int hitAngle, int side) {
		
		// a hit deflects the flying minion instead of damaging it
		if (type == 17) {
			int dir = directionTo(currentPlayer);
			// Direction 0 always deflects; the minion gets speed -6 and its horizontal step points
			// away from the player. Frame 5 marks it as deflected for update.
			if (dir == 0) {
				this.speed = -6;
				if ((currentPlayer.pixelX - pixelX) > 0)
					this.dirX = -1;
				else
					this.dirX = 1;
					
				frameIndex = 5;
				
				return true;
			}
			// For direction 1, deflection needs the vertical gap to be at least the horizontal
			// gap; for direction 7 the same test uses the mirrored horizontal gap.
			if (dir == 1) 
				if ((currentPlayer.pixelY - pixelY) < (pixelX - currentPlayer.pixelX))
					return false;
				else {
					this.speed = -5;
					this.dirX = 3;
					frameIndex = 5;
					
					return true;
				}
			
			if (dir == 7) 
				if ((currentPlayer.pixelY - pixelY) < (currentPlayer.pixelX - pixelX))
					return false;
				else {
					this.speed = -5;
					this.dirX = -3;
					frameIndex = 5;
					
					return true;
				} else {
				
				return false;
				}
			
		}
		
		if (actionState == 10)
			return false;
		
		// Only a force above the player's own attackPower lengthens the stun, and only for moving
		// monsters other than types 9 and 13.
		if (force > currentPlayer.attackPower)
			if (!(type == 9 || type == 13))
				if (this.speed > 0) {
					stunFrames = 4;
				}
			
		this.hitForce = force;
		this.hitAngle = hitAngle;
		int damage = damageFor(force, hitAngle);
		this.direction = (side + 4) % 8;
		takeDamage(damage);
		return true;
		
	}

	/**
	 * Only one action is kept per queue, so a second call before the next state-0 tick overwrites
	 * the first.
	 */
	public void useSkill(int action, boolean immediate) {
			
		if (immediate)
			queuedA = action;
		else
			queuedB = action;
		
	}

	/**
	 * Whether a skill may be used on this monster: never on type 17, and not kinds 6 and 8 (low
	 * byte) on the three bosses. Every other type takes every kind.
	 */
	public boolean canUseSkill(int kind) {
		if (type == 17)
			return false;
		
		if (type == 15 || type == 9 || type == 13) {
			kind &= 0xff;
			if (kind == 6 || kind == 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equal heights count as not below.
	 */
	public boolean isTargetBelow() {
		return (currentPlayer.pixelY - pixelY) > 0;
	}
	
	/**
	 * A dx or dy of zero falls into the left or above case, so a player directly above gives 3.
	 */
	public int getQuadrantToTarget() {
		int dx = currentPlayer.pixelX - pixelX;
		int dy = currentPlayer.pixelY - pixelY;
		
		if (dx > 0) {
			if (dy > 0) {
				return 7; // right/below
			} else {
				return 5; // right/above
			}
		} else if (dy > 0) {
			return 1; // left/below
		} else {
			return 3; // left/above
		}
	}
	
	/**
	 * The target is placed in one of four triangles split by the two diagonals. For dx = 5 and dy
	 * = 10, dy > dx and dy > -dx, which gives 0. Points exactly on a diagonal go to the later
	 * branches.
	 */
	public int getCardinalToTarget() {
		int dx = currentPlayer.pixelX - pixelX;
		int dy = currentPlayer.pixelY - pixelY;
		
		if (dy > dx) {
			if (dy > -dx) {
				return 0; // below
			} else {
				return 2; // left
			}
		} else if (dy > -dx) {
				return 6; // right
		} else {
			return 4; // above
		}
	}
	
	/**
	 * Frames come in pairs, and subtracting frameIndex % 2 alternates within a pair. With quadrant
	 * 7, frame 7 becomes 6 and then 7 again. In moveType 2, (cardinal + 5) % 8 faces the opposite
	 * side while retreating, so cardinal 0 gives frames 4 and 5.
	 */
	private void turnTowardTarget() {
		switch (moveType) {
		case 0:
			frameIndex = (frameIndex + 1) % 4;
			break;
		case 1:
			if (engaged)
				frameIndex = getQuadrantToTarget() - frameIndex % 2;
			else
				alignFacing();
			break;
		case 2:
			if (engaged)
				frameIndex = (getCardinalToTarget() + 1) - frameIndex % 2;
			else if (retreating)
					frameIndex = ((getCardinalToTarget() + 5) % 8) - frameIndex % 2;
			else
				alignFacing();
			break;
		case 3:
			if (engaged)
				frameIndex = (isTargetBelow() ? 1 : 3) - frameIndex % 2;
			else if (retreating)
				frameIndex = (isTargetBelow() ? 3 : 1) - frameIndex % 2;
			else if( direction >= 3 && direction <= 6)
				frameIndex = 3 - frameIndex % 2;
			else 
				frameIndex = 1 - frameIndex % 2;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Moves frameIndex into the pair for the current direction and toggles within it. An even
	 * direction d uses frames d and d+1, an odd one uses d-1 and d, so direction 4 alternates
	 * between frames 4 and 5.
	 */
	private void alignFacing() {
		if (direction % 2 == 0) {
			if (frameIndex % 2 == 0)
				frameIndex = direction + 1;
			else
				frameIndex = direction;
			
		} else {
			if (frameIndex % 2 == 0)
				frameIndex = direction;
			else
				frameIndex = direction - 1;
		}
	}
	
	public void paint(Graphics g) {
		super.paint(g);

		// While a hand's heal countdown runs, timer 10 shows frame 2; other values show frame 3
		// plus the hand's own frame, 4 + 2 × hand, flickering on timer % 2.
		if (type == 16) {
			if (timer > 0) {

				if (timer == 10)
					spriteSheet.drawFrame(g, pixelX, pixelY, 2);
				else {
					spriteSheet.drawFrame(g, pixelX, pixelY, 3);
					
					int frame = 4 + (2 * (startX / 32)) + (timer % 2);
					spriteSheet.drawFrame(g, pixelX, pixelY, frame);
				}
			}
		} else if (type == 9)
		{
			int x = pixelX;
			int y = pixelY;
			// During the early hit phases type 9 draws frames 4 to 8 plus the hit effect;
			// otherwise it draws only frames 2 and 3.
			if (hitPhase < 3) {
				for (int i = 4; i < 9; i++)
					spriteSheet.drawFrame(g, x, y, i);
				hitEffectSprite.drawAnchored(g, x, y, hitPhase - 1);
			} else {
				spriteSheet.drawFrame(g, x, y, 2);
				spriteSheet.drawFrame(g, x, y, 3);
			}

		} else {
		// Burn has priority over freeze; the label is drawn at the sprite's top anchor, as refresh
		// also assumes.
		if ((burnTimer > 0)) {
			FloatingText.labelSprite.drawAnchored(g, pixelX, pixelY - spriteSheet.getAnchorY(0), 3);
		} else if ((freezeTimer > 0)) {
			FloatingText.labelSprite.drawAnchored(g, pixelX, pixelY - spriteSheet.getAnchorY(0), 2);
		}
		}
	}
	
	/**
	 * Accepts null, so boss parts that have been cleared can be passed. On contact within 13 steps
	 * with a movable actor, the minion disappears and strikes the actor with its own attackPower.
	 */
	void bumpInto(Unit actor) {
		if (actor != null && (stepsTo(actor) < 13)
			&& actor.canMove()) {
			this.busy = false;
			this.visible = false;
			actor.attack(attackPower, tintIndex, directionTo(actor));
		}
	}

	/**
	 * Static, so every type-9 monster shares one patrol direction.
	 */
	static boolean movingRight;
	/**
	 * Starts at -1 so that the first update sees tick 0.
	 */
	private int tickCount = -1;
	/**
	 * Used for several things by type: attack cooldown, boss spawn and attack phase, -1 as the
	 * startup flag, and the hands' heal countdown.
	 */
	private int timer = 0;
	static Projectile[] bodyParts;
	/**
	 * Counts hit recoveries of types 9 and 13; above 5 it resets, plays intro 1 and knocks the
	 * player back.
	 */
	static int bossHits;
	static Monster[] minions;
	static Monster boss, leftPart, rightPart;
	static boolean rightHandNext;

	/**
	 * Returns false only from the dying branch once its blink has finished; every other path
	 * returns true. The recursive calls re-run the state just set by takeDamage within the same
	 * tick.
	 */
	public boolean update() {
		tickCount++;
		int command = 0;
		int arg = 0;
		switch (actionState) {
		case 0:
			
			if ((freezeTimer--) > 0)
				return true;

			// A burn hit lands on the seventh state-0 tick after burnTick is set to 5, because the
			// post-decrement test fires only once the old value is -1. Re-running update runs the
			// new hit state in the same tick. Each hit deals the burn's strength, which then drops
			// by one.
			if ((burnTimer > 0) && ((burnTick--) < 0)) {
				burnTick = burnInterval;
				takeDamage(burnTimer--);
				return update();
			}

			if ((recoilTimer--) > 0) {
				takeDamage(damageFor(hitForce, hitAngle));
				return update();
			}
			
			// low byte is the effect, the next byte its strength
			if (queuedA != 0) {

				command = queuedA & 0xff;
				arg = (queuedA >> 8) & 0xff;
				queuedA = 0;
			} else if (queuedB != 0) {
				command = queuedB & 0xff;
				arg = (queuedB >> 8) & 0xff;
				queuedB = 0;
			}

			switch (command) {
			// Defense is lowered by the strength, but not below 1, for this single damage
			// calculation and then restored.
			case 5: {

				new FloatingText(pixelX, pixelY, 1);
				int tmp = defense;
				defense = Math.max(1, defense - arg);
				takeDamage(damageFor(hitForce, hitAngle));
				defense = tmp;


				return update();
			}
			case 1:
			case 2:
			case 3:
			case 4:
				new FloatingText(pixelX, pixelY, 0);
				// Damage is scaled by (strength + 3) / 3, so strength 3 turns 9 damage into 9 × 6
				// / 3 = 18.
				takeDamage(damageFor(hitForce, hitAngle) * (arg + 3) / 3);
				return update();
			case 6:
				freezeTimer = arg * 20;
				refresh();
				return true;

			case 7:
				recoilTimer = arg;
				takeDamage(damageFor(hitForce, hitAngle));
				return update();

			case 8:
				burnTimer = arg;
				burnTick = burnInterval;
				refresh();
				return true;
			}


				// A retreating monster faces away from the player and then falls through to the
				// moveActor call below; when the retreat ends, it returns without moving.
				if (retreating) {
					
					if ((stepsTo(currentPlayer) > fleeRange) || (--retreatTimer <= 0)) {
						retreating = false;
						return true;
					}

					if ((moveType == 0) || (tickCount % 2 == 0)) {
						direction = (directionTo(currentPlayer)+4) % 8; // away from the player
						turnTowardTarget();
					}

				}
				else if (engaged) {
					
					if (stepsTo(currentPlayer) < chaseRange) {
						
						// An attack needs a player able to be hit and an expired cooldown; the
						// frame is chosen by moveType before the player is struck and the monster
						// enters state 1.
						if (currentPlayer.canMove() && (timer--) <= 0) { // attack cooldown
							direction = directionTo(currentPlayer);

							switch (moveType) {
							case 0:
								frameIndex = 4; 
								break;
							case 1: { 
								frameIndex = 8 + getQuadrantToTarget() / 2;
								break;
							}
							case 2:
								frameIndex = 8 + getCardinalToTarget() / 2;
								break;
							case 3:
								turnTowardTarget();
								break;
							}
																			
							refresh();
							currentPlayer.attack(attackPower, tintIndex, direction);
							
							actionState = 1;
							timer = cooldown;

						} else if ((moveType == 0) || (tickCount % 2 == 0)) {
							turnTowardTarget();
							refresh();
						}
						return true;
					}

					// Outside chaseRange the monster re-aims only every turnInterval ticks and
					// then steps toward its current direction below.
					if ((moveType == 0) || (tickCount % 2 == 0)) {
						if (tickCount % turnInterval == 0)
							direction = directionTo(currentPlayer);
					 
						turnTowardTarget();
					}

				}
				else {
				switch(type) { 

					case 4: {
	
					// Falls from pixelY 216, becomes visible past 229 and wraps back after 367.
					// Returning here skips the shared movement step.
					if (pixelY > 367) {
						pixelY = 216;
						setVisible(false);
					} else {
						if (pixelY > 229) {
							setVisible(true);
						}
						pixelY += speed;
					}	
					refresh();
							
					// hits the player when just below and close
					int dy = currentPlayer.pixelY - pixelY;
					// Strikes only when the player is 1 to 18 pixels below and less than 18 pixels
					// off horizontally.
					if (isVisible() && dy > 0 && dy < 19) {
						if (Math.abs(currentPlayer.pixelX - pixelX) < 18) {
							if (currentPlayer.canMove()) {
								currentPlayer.attack(attackPower, tintIndex, directionTo(currentPlayer));
							}
						}
					}

					return true;
					}
					// Below half health the spawn period drops from 42 to 8 ticks. On startup
					// timer is -1, so ++timer % rate gives 0 and the first tick already spawns
					// minions.
					case 15:
						int rate = 42;
						if (this.health < (this.maxHealth / 2)) {
							rate = 8;
						}
						
						if (timer == -1) { // startup
							minions = new Monster[4];
							
							minions[0] = new Monster(17, 30, 3);
							minions[1] = new Monster(17, 32, 3);
							minions[2] = new Monster(17, 34, 3);
							minions[3] = new Monster(17, 0, 3);
							
							SpriteAnimation sa = new SpriteAnimation(17);
							for (int i = 0; i < minions.length; i++) {
								Monster minion = minions[i];
								minion.setSpriteData(sa, "27", 0);
								ChaosBladeCanvas.addOverlay(minion);
								ChaosBladeCanvas.addObject(minion);
								minion.busy = false;
								minion.visible = false;
								minion.blocking = false;
								MapRenderer.addSprite(minion);
							}
							nextSlot = 3;
						}
						timer = (++timer % rate);
						if (timer == 0) {
							// below half health one minion at a random spot, else the fixed set
							if (health < (maxHealth / 2)) {
								// Slots rotate starting at minions[3]; the random tile is 30 + (0
								// to 4). The fixed set below uses only the first three minions at
								// their start tiles.
								int i = nextSlot++ % 4;
								Monster minion = minions[i];
								minion.setPosition(30 + Math.abs(Utils.nextRandom()) % 5, 2);
								minion.tickCount = -1;
								minion.frameIndex = 0;
								minion.speed = 7;
								minion.dirX = 0; 
								minion.setBusy(true);
								minion.setVisible(true);
							}
							else {
								for (int i = 0; i < 3; i++) {
									Monster minion = minions[i];
									minion.setPosition(minion.startX, minion.startY);
									minion.tickCount = -1;
									minion.frameIndex = 0;
									minion.speed = 7;
									minion.dirX = 0;
									minion.setBusy(true);
									minion.setVisible(true);
								}
								
							}
						
						}
						
						return true;

				case 17:
					int frame = 0;
					// During ticks 0 to 7 even ticks show frames 0 to 3, then frames 3 and 4
					// alternate. The frameIndex < 5 test keeps the deflected frame 5 once attack
					// has set it.
					if (frameIndex < 5 && tickCount % 2 == 0) {
						
						if (tickCount <= 7)
							frame = tickCount / 2;
						else
							frame = (tickCount % 4 == 0 ? 4 : 3);
						
						frameIndex = frame;
					}
					
					if (tickCount > 7) {
						// speed 7 moves the minion down 7 pixels per tick, while a deflected
						// minion moves up. Leaving below pixelY 200 removes it from play.
						pixelY += speed;
						pixelX += dirX;
						
						// once deflected it hits the boss parts instead of the player
						if (frameIndex < 5)
							bumpInto(currentPlayer);
						else {
							bumpInto(boss);
							bumpInto(leftPart);
							bumpInto(rightPart);
						}
												
						if (pixelY > 200) {
							this.busy = false;
							this.visible = false;
						}
					}
					
					refresh();
					
					return true;
				case 13:
					
					// Same spawn cycle as type 15 with periods 45 and 8, but the three minions do
					// not move, and random spawns start at slot 1.
					int spawnRate = 45;
					if (health < (maxHealth / 2))
						spawnRate = 8;
					
					if (timer == -1) { // startup
						bossHits = 0;
						minions = new Monster[3];
						
						minions[0] = new Monster(17, 16, 2);
						minions[1] = new Monster(17, 18, 3);
						minions[2] = new Monster(17, 20, 2);
						
						SpriteAnimation sa = new SpriteAnimation(17);
						for (int i = 0; i < minions.length; i++) {
							Monster minion = minions[i];
							minion.setSpriteData(sa, "27", 0);
							ChaosBladeCanvas.addOverlay(minion);
							ChaosBladeCanvas.addObject(minion);
							minion.busy = false;
							minion.visible = false;
							minion.mobile = false;
							minion.blocking = false;
							MapRenderer.addSprite(minion);
						}
						nextSlot = 1;
					}
					timer = (++timer % spawnRate);
					if (timer == 0) {
						// below half health one minion at a random spot, else the fixed set
						if (health < (maxHealth / 2)) {
							int i = (nextSlot++ % 3);
							Monster minion = minions[i];
							int offset = 16 + (Math.abs(Utils.nextRandom()) % 5);
							minion.setPosition(offset, 2);
							// Tiles 16 to 20 get vertical offsets of 0, 9, 18, 9 and 0 pixels, so
							// spawns near the middle start lower.
							if (offset == 18)
								minion.pixelY += 18;
							else if (offset == 17 || offset == 19)
								minion.pixelY += 9;
							
							minion.tickCount = -1;
							
							minion.frameIndex = 0;
							minion.speed = 7;
							minion.dirX = 0;
							minion.setBusy(true);
							minion.setVisible(true);
						}
						else {
							for (int i = 0; i < 3; i++) {
								Monster minion = minions[i];
								minion.setPosition(minion.startX, minion.startY);
								minion.tickCount = -1;
								minion.frameIndex = 0;
								minion.speed = 7;
								minion.dirX = 0;
								minion.setBusy(true);
								minion.setVisible(true);
							}
							
						}
					
					}
					
					// Over the first ten ticks of each cycle, even ticks alternate frame 1 when
					// timer % 4 is 0 and frame 2 otherwise; tick 11 restores frame 0.
					if (timer <= 10) {
						if (timer % 2 == 0) {
							if ((timer % 4) == 0) {
								frameIndex = 1; 
							}
							else {
								frameIndex = 2; 
							}
							refresh();
						}
					}
					if (timer == 11) {
						frameIndex = 0;
						refresh();
					}
					
					return true;
				case 9:
					
					// Below half health the attack period drops from 45 to 23 ticks and the patrol
					// speed becomes 4.
					int attackRate = 45;
					if (health < (maxHealth / 2)) {
						attackRate = 23;
						speed = 4;
					}

					if (timer == -1) { // startup
						bossHits = 0;
						Image image = ChaosBladeCanvas.loadImage("/sprite43.png");
						FrameSprite sprite = new FrameSprite("43", image);

						bodyParts = new Projectile[2];
						for (int i = 0; i < bodyParts.length; i++) {
							bodyParts[i] = new Projectile(pixelX, pixelY - 17, 0, 20, attackPower, tintIndex, true);
							bodyParts[i].setSpriteData(sprite, "43", 0);
						}
					}
					timer = (++timer % attackRate);
					// At timer 0 it fires either one part at its own x or both parts 29 pixels to
					// each side. Ticks 1 to 15 hold still, and later ticks patrol between x 63 and
					// 99.
					if (timer == 0) {
						if ((Utils.nextRandom() % 2) == 0) {
							bodyParts[0].reset(pixelX);
						}
						else {
							bodyParts[0].reset(pixelX - 29);
							bodyParts[1].reset(pixelX + 29);
						}
					} else if (timer > 15) { // left-right
						if (movingRight) {
							if (pixelX < 99) {
								pixelX += speed;
							} else {
								movingRight = false;
							}
						} else {
							if (pixelX > 63) {
								pixelX -= speed;
							} else {
								movingRight = true;
							}
						}
						updateBounds();
						includeFrame(spriteSheet, 2);
						includeFrame(spriteSheet, 3);
						redraw();
					}
					
					return true;
					
				case 16:
					int handIndex = startX / 32; // left is 0
					
					// heals the boss after a countdown
					if (--timer > 0) {
						updateBounds();
						includeFrame(spriteSheet, 4 + (2 * handIndex));
						redraw();
					}
					else if (timer == 0) {
						boss.health += 10;
						ChaosBladeCanvas.setHpBar(boss.health);
						refresh();
					}
					else if ((boss.health <= boss.maxHealth - 20)
								|| handIndex == 1 && rightHandNext) {
						timer = 16;
						// The left hand sets rightHandNext, so the right hand starts its countdown
						// right after the left one.
						rightHandNext = handIndex == 0;
						
					}
					
					return true;
				case 18:
					// Hands alternate frames 0 and 1 in opposite phase. The right hand is offset
					// by 36 of the 72 ticks, so the hands fire half a cycle apart. For the left
					// hand, ticks 72, 76 and 80 give phases 0, 4 and 8 and shots (-2,6), (1,6) and
					// (4,5).
					int cycle = 72;
					if (tickCount % 2 == 0) {
						int handIndex2 = startX / 32; // left is 0
						int f1 = Math.abs(tickCount % 4 / 2 - handIndex2);
						
						frameIndex = f1;
						refresh();
						int f2 = tickCount + (handIndex2 * 36);

						f2 = f2 % cycle;
						
						if ((f2 < 9) && (f2 % 4 == 0)) {
							int projDirectionX = 0;
							int projDirectionY = 0;							
														
							switch (f2 / 4) {
							case 0:
								projDirectionX = (handIndex2 == 0 ? -2 : 2);
								projDirectionY = 6;
								break;
							case 1:
								projDirectionX = (handIndex2 == 0 ? 1 : -1);
								projDirectionY = 6;
								break;
							case 2:
								projDirectionX = (handIndex2 == 0 ? 4 : -4);
								projDirectionY = 5;
								break;
							}

							new Projectile(pixelX, pixelY, projDirectionX,
									projDirectionY, attackPower, tintIndex, false)
									.setSpriteData(spriteSheet, spriteName, 2);
						}
					}
					return true;

				case 7: {
					// Fires a vertical shot at speed 12 only when the player is within 18 pixels
					// horizontally; a shot fired downward starts 4 pixels lower.
					if (--timer <= 0 && Math.abs(currentPlayer.pixelX - pixelX) <= 18) {
						boolean below = isTargetBelow();
						new Projectile(pixelX, pixelY + (below ? 4 : 0), 0, (below ? 12 : -12),
								attackPower, tintIndex, false);
						timer = cooldown;
					}

					return true;
				}
				case 6: {
					// Does not move; it turns up or down toward the player until the player comes
					// within attackRange.
					if (stepsTo(currentPlayer) < this.attackRange) {
						engaged = true;
					} else if ((tickCount % 2) == 0) {
						direction = (isTargetBelow() ? 0 : 4);
						turnTowardTarget();
						refresh();
					}
					return true;
				}
				case 8: {
					if (--timer <= 0 && stepsTo(currentPlayer) < attackRange) {
						int shotX = 0;
						int shotY = 0;
						// Shoots at speed 12 along the cardinal direction of the player using
						// frame 6 of its own sprite, then shows frame 4 in state 1.
						switch (getCardinalToTarget()) {
						case 0:
							shotY = 12;
							break;
						case 2:
							shotX = -12;
							break;
						case 4:
							shotY = -12;
							break;
						case 6:
							shotX = 12;
							break;
						}
						new Projectile(pixelX, pixelY, shotX, shotY, attackPower, tintIndex, false)
								.setSpriteData(spriteSheet, spriteName, 6);
						timer = cooldown;
						actionState = 1;
						frameIndex = 4;
						refresh();
					} else {
						turnTowardTarget();
						refresh();
					}
					return true;
				}
				case 2: {
					// Shoots vertically at speed 10, showing frame 1 or 3 while firing and 0 or 2
					// when idle; it redraws only when the idle frame changes.
					boolean below = isTargetBelow();
					if (--timer <= 0 && stepsTo(currentPlayer) < attackRange) {
						new Projectile(pixelX, pixelY, 0, below ? 10 : -10, attackPower, tintIndex, false);
						timer = cooldown;
						actionState = 1;
						frameIndex = below ? 1 : 3;
						refresh();
					} else {
						int idleFrame = below ? 0 : 2;
						if (idleFrame != frameIndex) {
							frameIndex = idleFrame;
							refresh();
						}
					}
					return true;
				}
				default:
					if (stepsTo(currentPlayer) < this.attackRange) {
						engaged = true;
						return true; 
					}
					// On odd ticks, monsters whose moveType is not 0 skip turning but still take
					// the movement step below.
					if ((moveType != 0) && (tickCount % 2 != 0))
						break;
				
					if (type == 11) {
						turnTowardTarget();
						refresh();
						return true;
					}
					// Every eighth tick a random direction is picked: the four even directions 0
					// to 6 for moveType 2, and the odd directions 1 to 7 otherwise.
					if ((tickCount % 8) == 0) {
						// wander in a random direction
						int baseDirection = ((moveType == 2 ? 0 : 1));
						direction = baseDirection + ((Math.abs(Utils.nextRandom()) % 4) * 2);
					}
					
					turnTowardTarget();
					break;
				}
				}
			
				// directionOffset holds x,y pairs per direction scaled by speed/3, e.g. offset 3 at
				// speed 2 moves 2.
				MapRenderer.moveActor(pixelX, pixelY, directionOffset[direction * 2] * speed / 3,
						directionOffset[direction * 2 + 1] * speed / 3, direction, isPlayer,
						false, this);

			break;
		// Unlike state 0, the step after an attack uses the unscaled offset.
		case 1: { // attacking
			switch (type) {
			case 2:
				frameIndex = (isTargetBelow() ? 0 : 2);
				break;
			case 5: {
				// Type 5 stays in state 1, turning one frame per tick around 8 to 11. When the
				// next step would equal getCardinalToTarget() / 2, it keeps its current frame and
				// finishes the attack. Starting at frame 9 with cardinal 6, it moves to frame 10
				// and then finishes.
				int newIndex = ((this.frameIndex - 8 + 1) % 4);
				if (newIndex == (getCardinalToTarget() / 2)) {
					break;
				}
				frameIndex = 8 + newIndex;
				refresh();

				return true;
			}
			default:
				turnTowardTarget();
				break;
			}
			actionState = 0;

			// Monsters with a flee range retreat for up to 20 ticks after each attack and stop
			// chasing.
			if (fleeRange > 0) {
				retreating = true;
				retreatTimer = 20;
				engaged = false;
			}
			
			if (this.speed == 0) {
				refresh();
				break;
			}
			
			MapRenderer.moveActor(pixelX, pixelY, directionOffset[direction * 2],
					directionOffset[direction * 2 + 1], direction, isPlayer, true,
					this);
			
			break;
		}
		case 8: { // hit, knocked back
			hitPhase++;
			// Phases run from 1 up to stunFrames; the tick after that either starts dying or
			// recovers.
			if (hitPhase > stunFrames) {
				if (health <= 0) {
					// Bosses keep their map entry; other types remove it so that they are not
					// rebuilt from the map.
					if (!(type == 15 || type == 9 || type == 13))
						MapRenderer.removeEntry(startX, startY);
					actionState = 10;
					animLimit = 0;
					visible = false;
					redraw();
					
					break;
				}
				
				if ((type == 9 || type == 13) && ++bossHits > 5) {
					bossHits = 0;
					ChaosBladeCanvas.instance.playIntro(1);					
					currentPlayer.knockBack();
				}

				// Type 9 skips the recovery step and runs its state-0 logic in the same tick.
				if (type == 9) {
					frameIndex = 0;
					updateBounds();
					includeFrame(spriteSheet, 2);
					includeFrame(spriteSheet, 3);
					redraw();
					actionState = 0;
					return update();
				}
				
				
				if (type == 2) {
					frameIndex = (isTargetBelow() ? 0 : 2);
				}
				else if (type == 13 || type == 16)
					frameIndex = 0;
				else {
					if (type == 15) {
						// Undoes the 4-pixel lift applied at hit phase 1.
						pixelY += 4;
					} else {
						turnTowardTarget();
					}
				}
				
				if (this.speed == 0) {
					refresh();
				} else {
					// Recovery steps by the negated offset of the direction set in attack.
					MapRenderer.moveActor(pixelX, pixelY, -directionOffset[direction * 2],
							-directionOffset[direction * 2 + 1], direction, isPlayer, true, this);
				}
				if (stunFrames > 2)
					stunFrames = 2;
				actionState = 0;
				break;
				}
			
			if (hitPhase == 1) {
				if (type == 9 || type == 16)
					frameIndex = 1;
				else if (type == 13)
					frameIndex = 3;
				else if (type == 15) {
					// Type 15 is highlighted and lifted 4 pixels instead of changing frame.
					highlight = true;
					pixelY -= 4;
				} else
				
					switch (moveType) {	
						case 0:
							frameIndex = 5; break;
						case 1:
							frameIndex = 12 + getQuadrantToTarget() / 2;
							break;
						case 2:
							frameIndex = 12 + getCardinalToTarget() / 2;
							break;
						case 3:
							frameIndex = isTargetBelow() ? 4 : 5;
							break;
					}
				
			} else if ((stunFrames > 2) && (hitPhase < 4)) {
				// After a heavy hit, phases 2 and 3 push the monster by 1.5 times the offset, so
				// an offset of 3 becomes 3 × 3 / 2 = 4.
				MapRenderer.moveActor(pixelX, pixelY, -directionOffset[direction * 2] * 3 / 2,
					-directionOffset[direction * 2 + 1] * 3 / 2, direction, isPlayer, true, this);
			}
			if (type == 9) {
				updateBounds();
				includeFrame(spriteSheet, 4);
				includeFrame(spriteSheet, 5);
				redraw();
			} else {
			refresh();
			}
			
			break;
		}
		case 10: { // dying: blink, then reward and drops
			animLimit++;
				// Visibility toggles on even ticks, so the monster blinks four times and ends on
				// tick 8.
				if (animLimit % 2 == 0) {
				visible = !visible;
				redraw();
				
				if (animLimit >= 8) {
					MapRenderer.handleSpriteEnd(this);
					
					// The reward is the low 7 bits of the stats entry times 10, so a field value
					// of 2 gives 20 money.
					Unit.money += (packedStats[type] & 0x7f) * 10;
					
					short dropEntry = dropTable[type];
					// Bits 14 and up enable drops. A roll of 0 to 14 gives pickup 10, 15 to 29
					// gives pickup 11, and the next dropChance values give the item from bits 10
					// to 13 with the amount from bits 7 to 9. A chance of 3 covers rolls 30 to 32.
					if (dropEntry >> 14 > 0) {
						int drop = Math.abs(Utils.nextRandom()) % 100;
						
						int dropChance = dropEntry & 0x7f;
						
						if (drop < 15)
							new Pickup(pixelX, pixelY, 10, 1);
						else if (drop < 30)
							new Pickup(pixelX, pixelY, 11, 1);
						else if (drop < 30 + dropChance)
							new Pickup(pixelX, pixelY, (dropEntry >> 10) & 0xf,
									 (dropEntry >> 7) & 7);
					}
					
					
					if (type == 15) {
						ChaosBladeCanvas.ready = false;
						ChaosBladeCanvas.nextState = ChaosBladeCanvas.ENDING;
					} else if (type == 9 || type == 13) {
						resetBossState();
					}
					
					return false;
				}
					
			}
			
		}}

		return true;
	}
	
	/**
	 * Includes the burn or freeze label area in the dirty bounds, with the same priority and
	 * position as paint.
	 */
	public void refresh() {
		updateBounds();
		
		if ((burnTimer > 0)) {
			includeRect(FloatingText.labelSprite, 3, pixelX, pixelY - spriteSheet.getAnchorY(0));
		} else if ((freezeTimer > 0)) {
			includeRect(FloatingText.labelSprite, 2, pixelX, pixelY - spriteSheet.getAnchorY(0));
		}
		redraw();
	}


	/**
	 * Per-boss rotation counter for random minion spawns; startup sets it to 3 for type 15 and to
	 * 1 for type 13.
	 */
	private int nextSlot;


	/**
	 * Releases the body-part projectiles, drops the minion and part references and hides the boss
	 * HP display. Every step checks for null or simply assigns, so repeated calls are harmless.
	 */
	public static void resetBossState() {
		if (bodyParts != null) {
			for (int i = 0; i < bodyParts.length; i++) {
				bodyParts[i].release();
				bodyParts[i] = null;
			}
			bodyParts = null;
		}
		if (minions != null) {
			for (int i = 0; i < minions.length; i++) {
				minions[i] = null;
			}
			minions = null;
		}
		rightPart = null;
		leftPart = null;
		boss = null;
		ChaosBladeCanvas.bossHpShown = 0;
	}
	

}
