/*
 * Represents an actor on the map that walks, attacks, takes hits, slides and plays short
 * animations, advanced one tick at a time by update(), which dispatches on actionState. Input
 * reaches it through push(), which only stores an action in static fields; the player's next
 * update() applies it when the unit is in state 0, 3 or 7. Movement is requested through
 * MapRenderer.moveActor, and refresh() recomputes the current redraw rectangle and hands both it
 * and the rectangle from the last paint() to the canvas. Static fields hold state shared by all
 * instances: the current player, the effect unit, the magic stone, and the attack and skill combo
 * timers.
 */
import javax.microedition.lcdui.Graphics;

import rentevo.midp.Drawable;
import rentevo.midp.Painter;
import rentevo.midp.FrameSprite;
import rentevo.midp.Updatable;
import rentevo.midp.Utils;

public class Unit implements Updatable, Drawable
{
	FrameSprite spriteSheet;
	String spriteName;
	/**
	 * pixelX and pixelY are the unit's anchor point on the map; drawX and drawY come from
	 * subtracting the frame's anchor offsets from it.
	 */
	int pixelX;
	int pixelY;
	int drawX;
	int drawY;
	int spriteWidth;
	int spriteHeight;
	// region that has to be redrawn for the current frame
	int currentX;
	int currentY;
	int currentWidth;
	int currentHeight;
	// region covered by the last painted frame
	int lastX, lastY;
	int lastWidth;
	int lastHeight;
	/**
	 * Set only by showEffect, on the effect unit.
	 */
	boolean active = false;
	/**
	 * When false, fire does nothing unless a push is pending, and a double tap starts no dash;
	 * plain direction keys still queue turns and walks.
	 */
	static boolean inputEnabled;
	public static Unit effectUnit;
	public static FrameSprite slashSprite;
	/**
	 * Walk frames are 6*direction+step, attack frames 48+2*direction+step and hit frames
	 * 64+direction; 24, 72 and 73 are used by knock back and death.
	 */
	int frameIndex;
	int direction;
	int currentSequence;
	boolean isPlayer = false;
	boolean visible = true;
	boolean busy = false;
	/**
	 * Values handled by update(): 0 walking, 1 attack, 2 dash strike, 3 recoil after a swing, 4
	 * frame animation, 5 slide, 6 finished, 7 walk to the next stop frame, 8 hit reaction, 10
	 * death, 11 effect animation, 12 knock back.
	 */
	int actionState;
	// queued input action, -1 when there is none
	private static int currentAction = -1;
	/**
	 * Direction from the last push, applied by queued actions 3 and 5.
	 */
	private static int pendingDirection;
	/**
	 * (dx, dy) pairs for directions 0..7: even directions move 3 pixels straight (0 down, 2 left,
	 * 4 up, 6 right), odd ones 2 pixels on both axes.
	 */
	static byte[] directionOffset = { 0, 3, -2, 2, -3, 0, -2, -2, 0, -3, 2, -2, 3, 0, 2, 2 };
	/**
	 * First slash-trail frame picked by refresh() and drawn by renderTail().
	 */
	private static int trailFrame;
	static final int[] layerColors = { -46848, -16758358, -16720897 };
	/**
	 * 0 for no stone layer, otherwise 1..3; it picks the damage factor in damageFor and the trail
	 * outline colour from layerColors.
	 */
	int tintIndex = 0;
	int health;
	int maxHealth;
	static int skillPoints;
	static int maxSkillPoints;
	static int money;
	int defense = 1;
	int attackPower = 10;
	/**
	 * 1 and 2 show hit effect frames 0 and 1; 3 shows none.
	 */
	int hitPhase = 3;
	/**
	 * Tick counter for state 11; it is static and is reset by showEffect.
	 */
	static int animTicks;
	int animLimit;
	public static FrameSprite hitEffectSprite;
	static MagicStone stone = new MagicStone(0, 1);
	/**
	 * Monster last hit straight ahead by the player; queued skills are used on it.
	 */
	static Monster lastActiveTarget;
	static long comboTime;
	/**
	 * Skill key sequence progress: 0 none, 1 after fire, 2 after the first skill key, each step
	 * within 1500 ms of the previous one.
	 */
	static int comboStage = 0;
	public static Unit currentPlayer;
	boolean highlight = false;
	private static long lastHitTime;
	/**
	 * Position in the three-hit chain (0..2), or -1 after a swing that hit nothing, so the next
	 * swing restarts at 0.
	 */
	private static int hitCombo = 0;
	int targetFrame;
	int slideTarget;
	/**
	 * Queued skills packed as kind | rank << 8, with 0 meaning none; kind 2 and rank 3 give 770.
	 */
	int firstSkill;
	int secondSkill;
	int slideStepX;
	int slideStepY;
	/**
	 * Counts fire presses within 1500 ms of each other, cycling 0, 1, 2; reset when a swing
	 * connects.
	 */
	private static int attackCombo = 0;
	private static long lastClickTime;
	private static int lastClickKey;
	private static long lastFireTime;

	public void activate()
	{
		currentPlayer = this;
		isPlayer = true;
	}

	/**
	 * Needs currentPlayer to be set already. A kind outside 1..3 sets layer 0, which turns
	 * the layer damage bonus and the trail colour off.
	 */
	public static void setMagicStone(MagicStone stone)
	{
		Unit.stone = stone;
		int idx = stone.kind;
		if(idx <= 0 || idx >= 4)
			idx = 0;
		currentPlayer.tintIndex = idx;
	}

	public void clearSprite()
	{
		spriteSheet.setImage(null);
	}

	/**
	 * Loads only when no image is held, so it runs again after clearSprite(). On failure it prints the
	 * path and leaves the image empty.
	 */
	public void loadSprite()
	{
		if (spriteSheet.getImage() == null)
		{
			try
			{
				spriteSheet.setImage(ChaosBladeCanvas.loadImage(Utils.takeBuffer().append("/sprite").append(spriteName.trim()).append(".png").toString()));
			}
			catch (Exception e)
			{
				System.out.println(Utils.takeBuffer().append("/sprite").append(spriteName.trim()).append(".png").toString());
			}
		}
	}

	// integer approximation of the distance between both units
	public int stepsTo(Unit unit)
		{
			// Starts at the larger axis distance and climbs by 2 until r*r reaches dx*dx+dy*dy,
			// then steps back one if that still suffices, which gives the ceiling of the Euclidean
			// distance. For dx=3 and dy=4: 4, 6, then 5, since 25 is not below 25. Two units on
			// the same point give -1.
			int dx = unit.pixelX - pixelX;
			int dy = unit.pixelY - pixelY;
			int dist = dx*dx + dy*dy;
			int r = Math.max(Math.abs(dx), Math.abs(dy));
			while(r*r < dist)
				r+=2;
			r--;
			if(r*r < dist) r++;
			return r;
		}

	public int directionTo(Unit target)
	{
		int x = target.pixelX - pixelX;
		int y = target.pixelY - pixelY;
		if (x > 0)
		{
			// Compares 100*|y/x| with about tan 22.5° (0.41) and tan 67.5° (2.41) to choose a
			// horizontal, diagonal or vertical direction. For x=10 and y=5 the ratio is 50, so the
			// result is 7.
			int dir = Math.abs(100 * y / x);
			if (dir <= 41)
			{
				return 6;
			}

			if (dir <= 241)
			{
				return y > 0 ? 7 : 5;
			}
		}

		else if (x < 0)
		{
			int dir = Math.abs(100 * y / x);
			if (dir <= 41)
			{
				return 2;
			}

			if (dir <= 241)
			{
				return y > 0 ? 1 : 3;
			}
		}

		// x equal to 0 or a steep slope gives a vertical direction; a zero offset gives 4.
		return y > 0 ? 0 : 4;
	}

	// true when dir is at most one step away from the facing direction
	private boolean isNearFacing(int dir)
	{
		// A difference of 7 is the wrap between 7 and 0, so those two count as adjacent.
		dir = Math.abs(dir - direction);
		return dir < 2 || dir > 6;
	}

	public int damageFor(int damage, int layer)
	{
		// Layers 1..3 form a cycle against tintIndex: an attacking layer one above (3 above 2, 1
		// above 3) deals 150%, one below deals 50%, the same layer 100%. For damage 10, tintIndex
		// 1, layer 2 and defense 1 the difference is 1, so 10*150/1/100 = 15; layer 3 gives 2,
		// folded to -1, so 5.
		int dmg = 100;
		if (tintIndex > 0 && layer > 0)
		{
			layer -= tintIndex;
			if (layer > 1)
			{
				layer = -1;
			}

			else if (layer < -1)
			{
				layer = 1;
			}

			if (layer != 0)
			{
				dmg = 100 + 50 * layer;
			}
		}

		return damage * dmg / defense / 100;
	}

	public boolean canMove()
	{
		// During an attack only the strike step (currentSequence 1) blocks; hit reaction, death
		// and knock back block throughout. Attacks use this to skip monsters that cannot be hit.
		return (actionState != 1 && actionState != 2 || currentSequence != 1) && actionState != 8 && actionState != 10 && actionState != 12;
	}

	public boolean attack(int damage, int layer, int fromDirection)
	{
		health = Math.max(health - damageFor(damage, layer), 0);
		ChaosBladeCanvas.updateHealthDisplay();
		if (health == 0)
		{
			// At zero health the canvas gets state -1; update() then leads from state 8 into the
			// death sequence.
			ChaosBladeCanvas.ready = false;
			ChaosBladeCanvas.nextState = -1;
		}

		// Turns to face the attacker: a hit travelling in direction 6 leaves the unit facing 2.
		direction = (fromDirection + 4) % 8;
		frameIndex = 64 + direction;
		actionState = 8;
		// Effect frames 0 and 1 are shown over the next two updates of state 8. It must be set
		// before refresh so the bounds include the effect.
		hitPhase = 1;
		refresh();
		busy = true;
		return true;
	}

	public void setSpriteData(FrameSprite sheet, String name, int frame)
	{
		spriteSheet = sheet;
		spriteName = name;
		frameIndex = frame;
	}

	public void setFrame(int frame)
	{
		frameIndex = frame;
	}

	public void reset()
	{
		actionState = 0;
		frameIndex = 0;
		hitPhase = 3;
		busy = false;
	}
	
	/**
	 * Tiles are 18 pixels. For example, col 2 and row 3 give x=45 and y=68. spriteSheet must be set
	 * through setSpriteData first.
	 */
	public void setPosition(int col, int row)
	{
		pixelX = col*18 + 9;
		pixelY = (row+1)*18-4;
		drawX = currentX = pixelX - spriteSheet.getAnchorX(frameIndex);
		drawY = currentY = pixelY - spriteSheet.getAnchorY(frameIndex);
		spriteWidth = currentWidth = spriteSheet.getWidth(frameIndex);
		spriteHeight = currentHeight = spriteSheet.getHeight(frameIndex);
	}

	public void paint(Graphics g)
	{
		// The outline is drawn before and after the frame, and highlight is cleared, so it lasts
		// for one paint only.
		if(highlight)
			Painter.showFrameRect(g, drawX, drawY, spriteWidth, spriteHeight, 0xffffff);
		spriteSheet.drawFrame(g, drawX, drawY, frameIndex);
		if(highlight)
		{
			Painter.showFrameRect(g, drawX, drawY, spriteWidth, spriteHeight, 0xffffff);
			highlight = false;
		}
		if (hitPhase < 3)
		{
			hitEffectSprite.drawAnchored(g, pixelX, pixelY, hitPhase-1);
		}

		if (isPlayer)
		{
			MapRenderer.drawOverlay(g, drawX, drawY, spriteWidth, spriteHeight);
		}

		// Must run last so that the next redraw erases the area this frame covered.
		lastX = currentX;
		lastY = currentY;
		lastWidth = currentWidth;
		lastHeight = currentHeight;
	}
	
	/**
	 * Draws two consecutive trail frames, starting from the one chosen by refresh.
	 */
	public void renderTail(Graphics g)
	{
		int frame = trailFrame;

		for(int end = frame + 2; frame < end; ++frame)
		{
			int x = pixelX - slashSprite.getAnchorX(frame);
			int y = pixelY - slashSprite.getAnchorY(frame);
			int w = slashSprite.getWidth(frame);
			int h = slashSprite.getHeight(frame);
			// tintIndex 1..3 picks one of the three colours, and 0 draws no outline.
			if (tintIndex > 0)
			{
				Painter.showFrameRect(g, x, y, w, h, layerColors[tintIndex - 1]);
			}

			slashSprite.drawFrame(g, x, y, frame);
			if (tintIndex > 0)
			{
				Painter.showFrameRect(g, x, y, w, h, layerColors[tintIndex - 1]);
			}
		}
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public int getLayer()
	{
		return pixelY;
	}
	
	void step(int dir)
	{
		int offx = directionOffset[dir*2];
		int offy = directionOffset[dir*2+1];
		if(isPlayer)
		{
			// The player shows the walk frame of the new direction at its current step.
			frameIndex = 6*dir+currentSequence;
			// snap diagonal-free moves to the 3 pixel grid
			if(dir%2 == 0)
			{
				if(offx != 0)
				{
					// pixelX and pixelY+1 start on multiples of 3 (see setPosition). For example,
					// x=47 moves to 48 going right and to 45 going left.
					int d = pixelX%3;
					if(d > 0)
					{
						offx = offx < 0 ? -d : 3-d;
					}
				}
				else if(offy != 0)
				{
					int d = (pixelY+1)%3;
					if(d > 0)
					{
						offy = offy < 0 ? -d : 3-d;
					}
				}
			}
		}
		MapRenderer.moveActor(pixelX, pixelY, offx, offy, -1, isPlayer, false, this);
	}

	void shift(int deltaX, int deltaY)
	{
		pixelX += deltaX;
		pixelY += deltaY;
		refresh();
	}

	public void resetToDirection()
	{
		// Shows the first walk frame of the facing direction and leaves any action.
		frameIndex = direction * 6;
		actionState = 0;
		hitPhase = 3;
		refresh();
		busy = false;
	}

	public void refresh()
	{
		updateBounds();
		// attack frames also cover the slash trail
		if (isPlayer && frameIndex > 48 && frameIndex < 64 && frameIndex%2 != 0)
		{
			// Strike frames are the odd ones, 49..63, one per direction, and each direction owns
			// four trail frames, the second pair for combo swings. For frameIndex 53 (direction
			// 2): (53-49)*2 = 8, or 10 during a combo.
			int frame = (frameIndex - 48 - 1) * 2;
			// Frame animations in state 4 always use the first pair.
			if (actionState != 4 && (attackCombo > 1 || hitCombo > 1))
			{
				frame += 2;
			}

			trailFrame = frame;
			this.includeFrame(slashSprite, frame);
			this.includeFrame(slashSprite, frame + 1);
			ChaosBladeCanvas.trailShown = true;
		}

		else
		{
			ChaosBladeCanvas.trailShown = false;
		}

		// Must follow the bounds update so that the current rectangle already includes trail and
		// effect frames.
		redraw();
	}

	void updateBounds()
	{
		// Starts over from the sprite frame alone, dropping any earlier trail enlargement before
		// refresh adds it back.
		spriteWidth = spriteSheet.getWidth(frameIndex);
		spriteHeight = spriteSheet.getHeight(frameIndex);
		drawX = pixelX - spriteSheet.getAnchorX(frameIndex);
		drawY = pixelY - spriteSheet.getAnchorY(frameIndex);
		currentX = drawX;
		currentY = drawY;
		currentWidth = spriteWidth;
		currentHeight = spriteHeight;
		if (hitPhase > 0 && hitPhase < 3)
		{
			this.includeFrame(hitEffectSprite, hitPhase - 1);
		}
	}

	void redraw()
	{
		// The last rectangle changes only in paint(), so two calls before a paint both cover the
		// same old area.
		MapRenderer.markDirtyRelative(lastX, lastY, lastWidth, lastHeight);
		ChaosBladeCanvas.fillScreenRect(currentX, currentY, currentWidth, currentHeight);
		ChaosBladeCanvas.fillScreenRect(lastX, lastY, lastWidth, lastHeight);
	}

	void includeFrame(FrameSprite sheet, int frame)
	{
		includeRect(sheet, frame, pixelX, pixelY);
	}

	// grows the redraw region so that it also contains the given frame
	void includeRect(FrameSprite sheet, int frame, int x, int y)
	{
		// With a current rectangle of 10,10,20,20 and a frame at left 25, top 5, size 10 by 10:
		// right 35 and bottom 15 against 30 and 30 give 10,5,25,25.
		int left = x - sheet.getAnchorX(frame);
		int top = y - sheet.getAnchorY(frame);
		int width = sheet.getWidth(frame);
		int height = sheet.getHeight(frame);
		int right = left + width;
		int bottom = top + height;
		int oldRight = currentX + currentWidth;
		int oldBottom = currentY + currentHeight;
		currentX = Math.min(left, currentX);
		currentY = Math.min(top, currentY);
		currentWidth = Math.max(right, oldRight) - currentX;
		currentHeight = Math.max(bottom, oldBottom) - currentY;
	}

	public void knockBack()
	{
		// The moves themselves happen tick by tick in state 12 of update().
		currentSequence = 0;
		hitPhase = 3;
		actionState = 12;
		busy = true;
	}

	public void faceNearestTarget(int range, boolean onlyHittable)
	{
		// Takes the direction of the last monster in range in sprite order, unless one lies
		// exactly in the current direction, which stops the search. With onlyHittable, monsters
		// whose canMove() is false are skipped.
		int found = -1;
		int count = MapRenderer.spriteCount;
		for(int i = 0; i < count; i++)
		{
			Monster target = MapRenderer.sprites[i];
			if (this.stepsTo(target) <= range && (!onlyHittable || target.canMove()))
			{
				int dir = this.directionTo(target);
				found = dir;
				if (dir == direction)
				{
					break;
				}
			}
		}
		if (found != -1)
		{
			direction = found;
		}
	}

	public boolean update()
	{
		// A queued action is applied only in states 0, 3 and 7 and is dropped otherwise, since it
		// is cleared in both cases.
		if(isPlayer && currentAction != -1)
		{
			if(actionState == 0 || actionState == 3 || actionState == 7)
			{
				switch(currentAction)
				{
				case 0:
					// While MapRenderer.pushing is set, fire advances the script instead of
					// attacking.
					if(MapRenderer.pushing)
					{
						MapRenderer.pushing = false;
						ChaosBladeCanvas.instance.setPendingState(MapRenderer.nextScriptCommand());
						busy = false;
						return true;
					}
					break;
				case 1:
					// currentSequence -1 makes the first attack tick step 0.
					attackCombo = (attackCombo + 1) % 3;
					currentSequence = -1;
					actionState = 1;
					break;
				case 2:
					attackCombo = 0;
					currentSequence = -1;
					actionState = 1;
					break;
				case 3:
					// Double tap: a dash strike in the tapped direction, counted as the third
					// chain hit.
					direction = pendingDirection;
					currentSequence = -1;
					attackCombo = 2;
					actionState = 2;
					break;
				case 4:
					actionState = 7;
					break;
				case 5:
					direction = pendingDirection;
					currentSequence = 0;
					actionState = 0;
					break;
				default:
					break;
				}
			}
			currentAction = -1;
		}
		if(lastActiveTarget != null)
		{
			// A failed first skill also cancels the second one and resets the key sequence.
			if(firstSkill != 0)
			{
				int cost = stone.getSkillCost(true);
				if(skillPoints >= cost && lastActiveTarget.canUseSkill(firstSkill))
				{
					skillPoints -= cost;
					ChaosBladeCanvas.updateSkillPointDisplay();
					lastActiveTarget.useSkill(firstSkill, true);
				}
				else
				{
					secondSkill = 0;
					comboStage = 0;
				}
				firstSkill = 0;
			}
			if(secondSkill != 0)
			{
				int cost = stone.getSkillCost(false);
				if(skillPoints >= cost && lastActiveTarget.canUseSkill(secondSkill))
				{
					skillPoints -= cost;
					ChaosBladeCanvas.updateSkillPointDisplay();
					lastActiveTarget.useSkill(secondSkill, false);
				}
				secondSkill = 0;
			}
		}
		switch(actionState)
		{
		case 0:
			// Walking cycles six frames per direction and requests a move by the direction's
			// offset on each tick.
			currentSequence = (currentSequence+1)%6;
			frameIndex = 6*direction+currentSequence;
			MapRenderer.moveActor(pixelX, pixelY, directionOffset[direction*2], directionOffset[direction*2+1], direction, isPlayer, false, this);
			break;
		case 1:
		case 2:
		{
			// An attack runs three ticks: step 0 wind-up, step 1 strike, and the tick that reaches
			// 2 ends it in recoil (state 3).
			if(++currentSequence >= 2)
			{
				frameIndex = direction*6;
				// Recoil starts at step 1 (one moving tick) or, after a combo swing, at step 0
				// (two ticks).
				if(attackCombo <= 1 && hitCombo <= 1)
					currentSequence = 1;
				else
					currentSequence = 0;
				// A dash strike ends in place; a normal attack shows effect 1 behind the unit and
				// steps forward.
				if(actionState == 2)
				{
					refresh();
				}
				else
				{
					showEffect(pixelX - directionOffset[direction*2], pixelY - directionOffset[direction*2+1], 1);
					MapRenderer.moveActor(pixelX, pixelY, directionOffset[direction*2], directionOffset[direction*2+1], direction, isPlayer, true, this);
				}
				actionState = 3;
				break;
			}
			long time = System.currentTimeMillis();
			if(currentSequence == 0)
			{
				// A dash always counts as the third hit; a swing within 1500 ms of the last
				// connecting one advances the chain, otherwise the chain restarts.
				if(actionState == 2)
					hitCombo = 2;
				else if(time-lastHitTime < 1500L)
					hitCombo = (hitCombo+1)%3;
				else
					hitCombo = 0;
				int range = hitCombo > 1 ? 38 : 32;
				if(actionState == 1)
					faceNearestTarget(range, false);
			}
			else
			{
				int range = hitCombo > 1 ? 38 : 32;
				boolean touched = false;
				int num = MapRenderer.spriteCount;
				if(actionState == 1)
					faceNearestTarget(range, true);
				for(int i = 0; i < num; i++)
				{
					Monster enemy = MapRenderer.sprites[i];
					int dir = directionTo(enemy);
					// A normal third hit strikes each hittable monster in range within one
					// direction of the facing; other swings hit only monsters exactly in the
					// facing direction.
					if((hitCombo > 1 && isNearFacing(dir) && actionState == 1 || dir == direction) && stepsTo(enemy) <= range && enemy.canMove())
					{
						// A dash doubles attackPower; a normal third hit adds 1.
						int damage = attackPower;
						if(actionState == 2)
							damage *= 2;
						else if(hitCombo > 1)
							damage++;
						// touched holds the result of the last monster hit.
						touched = enemy.attack(damage, tintIndex, dir);
						if(dir == direction)
							lastActiveTarget = enemy;
					}
				}
				if(touched)
				{
					attackCombo = 0;
					lastHitTime = time;
				}
				else
					hitCombo = -1;
			}
			frameIndex = 48+direction*2+currentSequence;
			// The dash strike lunges 5 steps (15 pixels straight) and skips refresh.
			if(currentSequence == 1 && actionState == 2)
			{
				byte sx = directionOffset[direction*2];
				byte sy = directionOffset[direction*2+1];
				showEffect(pixelX - sx, pixelY - sy, 2);
				MapRenderer.moveActor(pixelX, pixelY, sx*5, sy*5, direction, isPlayer, true, this);
				break;
			}
			refresh();
			break;
		}
		case 3:
		{
			// Each recoil tick moves by the direction offset shrunk by the step on each axis. For
			// direction 6, (3,0), from step 0 it moves 3, then 2, then returns to walking.
			int sx = directionOffset[direction*2];
			if(sx > 0)
				sx -= currentSequence;
			else if(sx < 0)
				sx+=currentSequence;
			int sy = directionOffset[direction*2+1];
			if(sy > 0)
				sy -= currentSequence;
			else if(sy < 0)
				sy+=currentSequence;
			MapRenderer.moveActor(pixelX, pixelY, sx, sy, direction, isPlayer, true, this);
			currentSequence++;
			if(currentSequence > 1)
			{
				this.actionState = 0;
				busy = false;
			}
			break;
		}
		case 4:
			// animate counts the start frame. Start 10 with 3 frames shows 10, 11 and 12 and ends on
			// the second tick.
			if(frameIndex < targetFrame - 1)
			{
				frameIndex++;
				refresh();
			}
			else
			{
				frameIndex = targetFrame;
				refresh();
				if(isPlayer)
					this.actionState = 0;
				else
					this.actionState = 6;
				busy = false;
				return false;
			}
			break;
		case 5:
			if(isPlayer)
			{
				// The player cycles its six walk frames; other units alternate between two
				// neighbouring frames.
				currentSequence = (currentSequence+1)%6;
				frameIndex = 6*direction+currentSequence;
			}
			else
			{
				currentSequence ^= 1;
				frameIndex +=(currentSequence == 0 ? -1 : 1);
			}
			// A slide moves along one axis by the step each tick and snaps to slideTarget on
			// reaching or passing it. With speed 4 and one tile down from y=50 the target is 68:
			// 54, 58, 62, 66, then 70 is clamped to 68.
			if(slideStepX != 0)
			{
				pixelX+=slideStepX;
				if((slideStepX > 0 && pixelX >= slideTarget) || (slideStepX < 0 && pixelX <= slideTarget))
				{
					pixelX = slideTarget;
					refresh();
					busy = false;
					if(isPlayer)
						actionState = 0;
					else
						this.actionState = 6;
					return false;
				}
				refresh();
			}
			else if(slideStepY != 0)
			{
				pixelY+=slideStepY;		
				if((slideStepY > 0 && pixelY >= slideTarget) || (slideStepY < 0 && pixelY <= slideTarget))
				{
					pixelY = slideTarget;
					refresh();
					busy = false;
					if(isPlayer)
						actionState = 0;
					else
						this.actionState = 6;
					return false;
				}
				refresh();
			}
			break;
		case 6:
			// In state 6 the switch changes nothing and update returns false.
			return false;
		case 7:
			// Keeps walking until the step is 0 or 3, then clears busy while staying in state 7.
			if(currentSequence%3 == 0)
			{
				this.busy = false;
			}
			else
			{
				currentSequence = (currentSequence+1)%6;
				frameIndex = 6*direction+currentSequence;
				MapRenderer.moveActor(pixelX, pixelY, directionOffset[direction*2], directionOffset[direction*2+1], direction, isPlayer, false, this);
			}
			break;
		case 8:
			// hitPhase goes 1, then 2, then 3 over two ticks. Once it reaches 3 the hit
			// effect is no longer drawn.
			if(hitPhase++ > 1)
			{
				if(health <= 0)
				{
					frameIndex = 72;
					actionState = 10;
				}
				else
				{
					frameIndex = 6*direction;
					actionState = 0;
					busy = false;
				}
				// Steps back against the facing direction, away from the attacker.
				MapRenderer.moveActor(pixelX, pixelY, -directionOffset[direction*2], -directionOffset[direction*2+1], direction, isPlayer, true, this);
			}
			else
			{	
				refresh();
			}
			break;
		case 10:
		{
			// death shake, then the game over screen
			ChaosBladeCanvas.sleep(400);
			for(int i = 0; i < 8; i++)
			{
				long time = System.currentTimeMillis();
				// Toggling parity moves x one pixel back and forth; each frame waits at least 60
				// ms plus i*i*i/2, so the eighth waits 171 ms more.
				pixelX+=(pixelX%2 == 0 ? 1 : -1);
				refresh();
				ChaosBladeCanvas.instance.drawUpdate();
				ChaosBladeCanvas.sleep(Math.max(60-System.currentTimeMillis()+time, 0)+i*i*i/2);
			}
			frameIndex = 73;
			refresh();
			ChaosBladeCanvas.instance.drawUpdate();
			ChaosBladeCanvas.sleep(400);
			busy = false;
			ChaosBladeCanvas.nextState = ChaosBladeCanvas.GAME_OVER;
			break;
		}
		case 11:
			// Advances one frame every animLimit ticks through frames 0..2 and hides the unit
			// after frame 2's period; with duration 1 it shows frames 0, 1 and 2 and disappears on
			// the third tick.
			animTicks++;
			if(animTicks >= animLimit)
			{
				animTicks = 0;
				if(frameIndex > 1)
				{
					busy = false;
					visible = false;
				}
				else
				{
					frameIndex++;
				}
				refresh();
			}
			break;
		case 12:
			// Requests five 15-pixel moves down, on steps 0 to 4, and returns to walking on the
			// sixth tick.
			if(currentSequence++ > 4)
			{
				this.actionState = 0;
				busy = false;
			}
			else
			{
				frameIndex = 24;
				MapRenderer.moveActor(pixelX, pixelY, 0, 15, 0, isPlayer, true, this);			
			}
			break;
		default:
			break;
		}
		return true;
	}

	public static void showEffect(int x, int y, int duration)
	{
		// A new effect replaces any one still running on the shared effectUnit.
		effectUnit.busy = true;
		effectUnit.visible = true;
		effectUnit.actionState = 11;
		effectUnit.active = true;
		effectUnit.setFrame(0);
		effectUnit.pixelX = x;
		effectUnit.pixelY = y;
		effectUnit.refresh();
		animTicks = 0;
		effectUnit.animLimit = duration;
	}

	public boolean isAlive()
	{
		// True while an action is in progress.
		return busy;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public void startSlide(int dir, int speed, int tiles)
	{
		// dir 0..3 means down, left, up and right, mapped onto facing directions 0, 2, 4 and 6;
		// tiles are 18 pixels. A dir outside 0..3 leaves both steps at 0, so state 5 only cycles
		// frames.
		direction = dir * 2;
		slideStepY = 0;
		slideStepX = 0;
		switch(dir)
		{
		case 0:
			slideTarget = pixelY + tiles * 18;
			slideStepY = speed;
			break;
		case 1:
			slideTarget = pixelX - tiles * 18;
			slideStepX = -speed;
			break;
		case 2:
			slideTarget = pixelY - tiles * 18;
			slideStepY = -speed;
			break;
		case 3:
			slideTarget = pixelX + tiles * 18;
			slideStepX = speed;
			break;
		default:
			break;
		}
		actionState = 5;
		currentSequence = 0;
		busy = true;
	}

	public void animate(int frames)
	{
		targetFrame = frameIndex + frames - 1;
		actionState = 4;
		busy = true;
	}

	// key is a direction, or -1 for the fire key
	public void push(int key)
	{
		long now = System.currentTimeMillis();
		if(key == -1)
		{
			// During a push fire only queues the script step; otherwise, in states 0, 3 and 7 with
			// input enabled, it queues a chain swing (within 1500 ms of the last fire) or a fresh
			// attack and opens the skill key sequence.
			if(MapRenderer.pushing)
			{
				currentAction = 0;
				busy = true;
			}
			else if(inputEnabled && (actionState == 0 || actionState == 3 || actionState == 7))
			{
				if(now - lastFireTime < 1500L)
					currentAction = 1;
				else
					currentAction = 2;
				lastFireTime = now;
				busy = true;
				comboStage = 1;
				comboTime = System.currentTimeMillis();
				lastActiveTarget = null;
				secondSkill = 0;
				firstSkill = 0;
			}
		}
		else
		{
			// fire followed by the stone's key sequence triggers its skills
			if(comboStage == 1 && key == stone.getComboKey(true) && now - comboTime < 1500L)
			{
				firstSkill = stone.kind | stone.rank << 8;
				comboStage = 2;
				comboTime = now;
			}
			else if(comboStage == 2 && key == stone.getComboKey(false) && now - comboTime < 1500L)
			{
				secondSkill = stone.secondKind | stone.secondRank << 8;
				comboStage = 0;
			}
			else
			{
				comboStage = 0;
			}
			if(actionState == 0 || actionState == 3 || actionState == 7)
			{
				// The same key within 400 ms queues a dash; only this branch needs inputEnabled. A
				// dash tap does not update lastClickTime, so a further tap is compared with the
				// first one.
				if(inputEnabled && System.currentTimeMillis() - lastClickTime < 400L && key == lastClickKey)
				{
					currentAction = 3;
					busy = true;
				}
				else
				{
					// The facing direction pressed again while busy keeps walking (action 4); any
					// other key turns and walks (action 5).
					if(busy && key == direction)
					{
						currentAction = 4;
					}
					else
					{
						currentAction = 5;
						pendingDirection = key;
						busy = true;
					}
					lastClickTime = System.currentTimeMillis();
					lastClickKey = key;
				}
			}
		}
	}

	int getTileX()
	{
		return pixelX / 18;
	}

	int getTileY()
	{
		// Inverts setPosition. For example, y=68 gives (68-10)/18 = row 3, and x=45 gives col 2.
		return (pixelY - 10) / 18;
	}
}
