/*
 * Shows a short-lived label that rises from a point. It registers itself with the canvas on
 * creation and moves up two pixels per update while repainting its old area. It unregisters itself
 * after its seventh update.
 */
import javax.microedition.lcdui.Graphics;
import rentevo.midp.Drawable;
import rentevo.midp.FrameSprite;
import rentevo.midp.Updatable;

public class FloatingText implements Updatable, Drawable {
    int kind, posX, posY, timer;
    static FrameSprite labelSprite;

    public FloatingText(int x, int y, int textId) {
        timer = 0;
        posX = x;
        posY = y;
        kind = textId;
        ChaosBladeCanvas.addOverlay(this);
        ChaosBladeCanvas.addObject(this);
    }

    public void paint(Graphics g) {
        // labelSprite is static, so it must be assigned before any label is painted or updated.
        labelSprite.drawAnchored(g, posX, posY, kind);
    }

    public boolean isVisible() {
        return true;
    }

    public int getLayer() {
        return posY;
    }

    public boolean update() {
        int bx = posX - labelSprite.getAnchorX(kind);
        int by = posY - labelSprite.getAnchorY(kind);
        int w = labelSprite.getWidth(kind);
        int h = labelSprite.getHeight(kind);
        // The first update only paints in place; updates two to seven each move the label up 2 px,
        // a 12 px rise in total.
        if (timer++ > 0) {
            MapRenderer.markDirtyRelative(bx, by, w, h);
            posY -= 2;
        }
        // The fill reaches 2 px above the box so that the label's new, higher position is covered
        // too.
        ChaosBladeCanvas.fillScreenRect(bx, by - 2, w, h + 2);
        if (timer > 6) {
            ChaosBladeCanvas.removeObject(this);
            ChaosBladeCanvas.removeOverlay(this);
            return false;
        } else {
            return true;
        }
    }

    public boolean isAlive() {
        return true;
    }
}
