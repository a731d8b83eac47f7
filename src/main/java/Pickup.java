/*
 * Implements a short-lived item on the map that draws one 9 by 10 icon cell and checks on each
 * update whether the current player is close enough to collect it. On construction it adds itself
 * to the canvas's drawable and object lists. When it is collected, or when its lifetime runs out,
 * it clears its screen area and removes itself from both lists. Collecting a type below 10 offers
 * a magic stone, type 10 restores health and any other type restores skill points.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rentevo.midp.Drawable;
import rentevo.midp.Painter;
import rentevo.midp.Updatable;

public class Pickup implements Updatable, Drawable
{
	/**
	 * icons must be loaded first. The new pickup registers itself for drawing and updates.
	 */
	public Pickup(int x, int y, int type, int value)
	{
		spawnX = x;
		spawnY = y;
		this.type = type;
		this.value = value;
		ChaosBladeCanvas.addDrawable(this);
		ChaosBladeCanvas.addObject(this);
		ChaosBladeCanvas.fillScreenRect(spawnX - icons.getWidth()/2, spawnY-icons.getHeight(), icons.getWidth(), icons.getHeight());
	}

	public void paint(Graphics graphics)
	{
		// Types below 10 share the third 9-pixel cell of the icon strip; type 10 uses the first
		// and type 11 the second.
		int frameOffset = type < 10 ? 9*2 : (type - 10)*9;
		Painter.drawImageClipped(graphics, icons, spawnX - 4, spawnY - 10, 9, 10, frameOffset, 0);
	}

	public boolean isVisible()
	{
		return true;
	}

	public int getLayer()
	{
		return spawnY;
	}

	public boolean update()
	{
		// The counter is compared before it is incremented, so the pickup expires on its 19th
		// update.
		if(lifeTicks++ > 17)
		{
			int x = spawnX - icons.getWidth()/2;
			int y = spawnY - icons.getHeight();
			MapRenderer.markDirtyRelative(x, y, icons.getWidth(), icons.getHeight());
			ChaosBladeCanvas.fillScreenRect(x, y, icons.getWidth(), icons.getHeight());
			ChaosBladeCanvas.removeObject(this);
			ChaosBladeCanvas.removeDrawable(this);
			return false;
		}
		// Collection needs the player's anchor point within 11 pixels of the spawn point on both
		// axes.
		if(Math.abs(Unit.currentPlayer.pixelX-spawnX) < 12 && Math.abs(Unit.currentPlayer.pixelY-spawnY) < 12)
		{
			int x = spawnX - icons.getWidth()/2;
			int y = spawnY - icons.getHeight();
			MapRenderer.markDirtyRelative(x, y, icons.getWidth(), icons.getHeight());
			ChaosBladeCanvas.fillScreenRect(x, y, icons.getWidth(), icons.getHeight());
			ChaosBladeCanvas.removeObject(this);
			ChaosBladeCanvas.removeDrawable(this);
			if(type < 10)
			{
				// A stone that cannot be combined is handed to the canvas through the pending
				// fields and the place-stone state.
				if(!ChaosBladeCanvas.instance.isCombinable(type, value))
				{
					ChaosBladeCanvas.pendingStoneKind = type;
					ChaosBladeCanvas.pendingStoneRank = value;
					ChaosBladeCanvas.nextState = ChaosBladeCanvas.PLACE_STONE;
				}
			}
			else
			{
				Unit player = Unit.currentPlayer;
				if(type == 10)
				{
					// For value 2 this heals 8, capped at maxHealth.
					player.health = Math.min(player.maxHealth, player.health+4*value);
					ChaosBladeCanvas.updateHealthDisplay();
				}
				else
				{
					Unit.skillPoints = Math.min(Unit.maxSkillPoints, Unit.skillPoints+20*value);
					ChaosBladeCanvas.updateSkillPointDisplay();
				}
				ChaosBladeCanvas.instance.drawUpdate();
			}
			// Both removal paths return false; only a pickup that stays returns true.
			return false;
		}
		return true;
	}

	public boolean isAlive()
	{
		return true;
	}
	
	int spawnX;
	int spawnY;
	int type;
	int value;
	int lifeTicks = 0;
	static Image icons;
}
