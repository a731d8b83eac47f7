import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rentevo.midp.Drawable;
import rentevo.midp.Painter;
import rentevo.midp.Updatable;

public class Pickup implements Updatable, Drawable
{
	/**
	 * CryingPic must be loaded first. The new pickup registers itself for drawing and updates.
	 */
	public Pickup(int x, int y, int type, int value)
	{
		spawnX = x;
		spawnY = y;
		frame = type;
		this.value = value;
		Midlet.addDrawable(this);
		Midlet.addUpdatable(this);
		Midlet.drawRedLabel(spawnX - CryingPic.getWidth()/2, spawnY-CryingPic.getHeight(), CryingPic.getWidth(), CryingPic.getHeight());
	}

	public void paint(Graphics graphics)
	{
		// Frames are 9 pixels wide. Types below 10 all use the column at 18, and types 10 and
		// above use (type-10)*9.
		int frameOffset = frame < 10 ? 9*2 : (frame - 10)*9;
		Painter.showImageFlippedResized(graphics, CryingPic, spawnX - 4, spawnY - 10, 9, 10, frameOffset, 0);
	}

	public boolean isVisible()
	{
		return true;
	}

	public int getPriority()
	{
		return spawnY;
	}

	public boolean update()
	{
		// Lasts 18 updates and is removed on the 19th. Both removal paths mark the area for redraw
		// first.
		if(lifeTicks++ > 17)
		{
			int x = spawnX - CryingPic.getWidth()/2;
			int y = spawnY - CryingPic.getHeight();
			MapRenderer.markDirty(x, y, CryingPic.getWidth(), CryingPic.getHeight());
			Midlet.drawRedLabel(x, y, CryingPic.getWidth(), CryingPic.getHeight());
			Midlet.removeUpdatable(this);
			Midlet.removeDrawable(this);
			return false;
		}
		// Collected when the player is within 11 pixels on both axes.
		if(Math.abs(Unit.lastPlayer.pixelX-spawnX) < 12 && Math.abs(Unit.lastPlayer.pixelY-spawnY) < 12)
		{
			int x = spawnX - CryingPic.getWidth()/2;
			int y = spawnY - CryingPic.getHeight();
			MapRenderer.markDirty(x, y, CryingPic.getWidth(), CryingPic.getHeight());
			Midlet.drawRedLabel(x, y, CryingPic.getWidth(), CryingPic.getHeight());
			Midlet.removeUpdatable(this);
			Midlet.removeDrawable(this);
			if(frame < 10)
			{
				if(!Midlet.instance.isCombinable(frame, value))
				{
					Midlet.placementNumber = frame;
					Midlet.AddPlayer = value;
					Midlet.targetLayer = 58;
				}
			}
			else
			{
				Unit player = Unit.lastPlayer;
				if(frame == 10)
				{
					// Type 10 heals 4 per value and type 11 and above refills 20 per value, each
					// capped at its maximum.
					player.PlayerHp = Math.min(player.healthMax, player.PlayerHp+4*value);
					Midlet.updateHealthDisplay();
				}
				else
				{
					Unit.writeCount = Math.min(Unit.maxWriteCount, Unit.writeCount+20*value);
					Midlet.UpdateWriteCountCache();
				}
				Midlet.instance.drawUpdate();
			}
			return false;
		}
		return true;
	}

	public boolean isBusy()
	{
		return true;
	}
	
	int spawnX;
	int spawnY;
	int frame;
	int value;
	int lifeTicks = 0;
	static Image CryingPic;
}
