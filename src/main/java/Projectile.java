/*
 * Projectile held in the canvas lists that moves each update and hits currentPlayer, in one of two
 * modes chosen by the constructor. A moving shot steps by dx and dy, repaints the area it crossed,
 * and removes itself on hitting the player or leaving the 126 by 126 view. An instant-hit beam
 * starts hidden. Once reset arms it at a column, it plays a short sprite run and then grows
 * downward, striking a player under it, until it hides again.
 */
import javax.microedition.lcdui.Graphics;
import rentevo.midp.Painter;

//投射物
public class Projectile extends Unit {
    int dx;
    int dy;
    boolean expanding = false;	// 是否为扩散型
    int animStep;
    int drawHeight;

    public Projectile(int x, int y, int dx, int dy, int damage, int layer, boolean instantHit) {
        pixelX = x;
        pixelY = y;
        this.dx = dx;
        this.dy = dy;
        attackPower = damage;
        tintIndex = layer;
        ChaosBladeCanvas.addOverlay(this);
        ChaosBladeCanvas.addObject(this);
        if (instantHit) {
            expanding = true;
            // The beam stays registered while idle; busy and visible stay false until reset arms
            // it.
            busy = false;
            visible = false;
        } else {
            busy = true;
        }
    }

    public void reset(int x) {
        pixelX = x;
        drawHeight = 0;
        animStep = 0;
        busy = true;
    }

    public void release() {
        ChaosBladeCanvas.removeObject(this);
        ChaosBladeCanvas.removeOverlay(this);
        spriteSheet = null;
    }

    public void paint(Graphics g) {
        int x = pixelX;
        int y = pixelY;
        if (expanding) { // 扩散型
            spriteSheet.drawAnchored(g, x, y, animStep - 1);
            // Three nested bars, 9, 7 and 5 px wide, give the beam a bright core below the sprite.
            Painter.fillRect(g, x - 4, y, 9, drawHeight, 0xFFFF55);
            Painter.fillRect(g, x - 3, y, 7, drawHeight, 0xFFFFAB);
            Painter.fillRect(g, x - 2, y, 5, drawHeight, 0xFFFFFF);
        } else if (spriteSheet != null) {
            spriteSheet.drawAnchored(g, x, y, frameIndex);
        } else {
            // Without a sprite, a 3 by 11 shaft is drawn 19 px above the position, matching the
            // box that update computes.
            Painter.fillRect(g, x - 1, y - 14 - 5, 3, 11, 0x6D2400);
        }
    }

    public boolean update() {
        int x;
        int y;
        int w;
        int h;
        int right;
        int bottom;
        if (expanding) { // 扩散型的更新
            boolean shouldHide = false;
            // Six updates of sprite animation come first; then the beam grows by dy per update
            // until it reaches 170 px, after which it hides.
            if (animStep < 6) {
                animStep++;
            } else if (drawHeight < 170) {
                drawHeight += dy;
            } else {
                shouldHide = true;
            }
            int l = pixelX - 6;
            int t = pixelY - 6;
            w = 13;
            // The repainted box covers the 13 px sprite and the beam: at drawHeight 40 it is 46 px
            // tall.
            h = Math.max(13, drawHeight + 6);
            ChaosBladeCanvas.fillScreenRect(l, t, w, h);
            MapRenderer.markDirtyRelative(l, t, w, h);
            if (shouldHide) {
                visible = false;
                busy = false;
                return true;
            }
            // 近接判定（Xのみ縦方向はdrawHeightまで）
            int xdiff = currentPlayer.pixelX - pixelX;
            // The player is hit when within 12 px horizontally and below the origin by less than
            // drawHeight. The beam is not removed, so it can hit again on later updates whenever
            // canMove holds.
            if (Math.abs(xdiff) < 12 && currentPlayer.pixelY >= pixelY && currentPlayer.pixelY - pixelY < drawHeight
                    && currentPlayer.canMove()) {
                // 相手に攻撃
                int direction = xdiff > 0 ? 6 : 2; // 方向
                currentPlayer.attack(attackPower, tintIndex, direction);
            }
            visible = true;
            return true;
        }
        pixelX += dx;
        pixelY += dy;
        // 获取投射物大小以及位置
        if (spriteSheet != null) {
            w = spriteSheet.getWidth(frameIndex);
            h = spriteSheet.getHeight(frameIndex);
            x = pixelX - spriteSheet.getAnchorX(frameIndex);
            y = pixelY - spriteSheet.getAnchorY(frameIndex);
        } else {
            w = 3;
            h = 11;
            x = pixelX - w / 2;
            y = pixelY - 14 - h / 2;
        }
        right = x + w;
        bottom = y + h;
        // 确保旧位置被绘制为基本瓦片
        MapRenderer.markDirtyRelative(x - dx, y - dy, w, h);
        // The fill spans the old and new boxes: with w 3 and dx 4 it is 7 px wide, starting at the
        // old x.
        ChaosBladeCanvas.fillScreenRect(Math.min(x,x - dx), Math.min(y,y - dy), w + Math.abs(dx), h + Math.abs(dy));
        // 近接判定
        if (stepsTo(currentPlayer) < 12 && currentPlayer.canMove()) {
            // 攻击玩家（消失）
            ChaosBladeCanvas.removeObject(this);
            ChaosBladeCanvas.removeOverlay(this);
            // Damage is dealt after the shot has left both lists, and its sprite is then cleared,
            // so one hit ends it.
            currentPlayer.attack(attackPower, tintIndex, directionTo(currentPlayer));
            spriteSheet = null;
            return false;
        }
        // 在屏幕外则消失
        if (right <= MapRenderer.pixelX || bottom <= MapRenderer.pixelY
                || x >= MapRenderer.pixelX + 126 || y >= MapRenderer.pixelY + 126) {
            // 消失
            ChaosBladeCanvas.removeObject(this);
            ChaosBladeCanvas.removeOverlay(this);
            spriteSheet = null;
            return false;
        }
        return true;
    }
}
