/*
 * Loads and draws a monster's frames from images named after its sprite index. The kind held in
 * the upper bits of Monster.packedBehavior chooses between one image and frames split over three.
 * releaseImages drops the images, so the next loadImages reads them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import rentevo.midp.FrameSprite;
import rentevo.midp.Painter;

public class SpriteAnimation extends FrameSprite {
    // フィールド
    int spriteIndex;
    int animTick = 0;
    Image image1, image2;

    public SpriteAnimation(int spriteIndex) {
        this.spriteIndex = spriteIndex;
        loadImages();
    }

    public void loadImages() {
        // Loading is skipped when an image is already loaded, and always for sprite index 7.
        if (image != null || spriteIndex == 7) {
            return;
        }
        int n = spriteIndex + 10;
        // Index 3 gives /sprite13, loaded either as /sprite13.png or as parts -0, -1 and -2.
        String path = "/sprite" + n;
        int type = Monster.packedBehavior[spriteIndex] >>> 10;
        if (type == 2 || type == 1) {
            image = ChaosBladeCanvas.loadImage(path + "-0.png");
            image1 = ChaosBladeCanvas.loadImage(path + "-1.png");
            image2 = ChaosBladeCanvas.loadImage(path + "-2.png");
            // 起始动画帧
            seekSubFrame(n,0);
        } else {
            image = ChaosBladeCanvas.loadImage(path + ".png");
            setFrame(n);
        }
    }

    public void releaseImages() {
        image2 = null;
        image1 = null;
        image = null;
    }

    // int n フレーム番号 获取帧宽度
    public int getWidth(int n) {
        // Each frame is a six-entry record; entries 2 to 5 hold width, height, anchor x and anchor
        // y.
        return data[offset + 6 * n + 2];
    }
    // int n フレーム番号 获取帧高度
    public int getHeight(int n) {
        return data[offset + 6 * n + 3];
    }
    // int n フレーム番号
    public int getAnchorX(int n) {
        return data[offset + 6 * n + 4];
    }
    // int n フレーム番号
    public int getAnchorY(int n) {
        return data[offset + 6 * n + 5];
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        Image img = image;
        int base = offset + 6 * frame;
        int type = Monster.packedBehavior[spriteIndex] >>> 10;
        if (type == 2 || type == 1) { // 帧分布在三张图片中
            // For the split types, frames 0–7 come from image, 8–11 from image1, and 12 onward
            // from image2.
            if (frame >= 12) {
                img = image2;
            } else if (frame >= 8) {
                img = image1;
            }
        }
        int sx = data[base] & 0xff;
        int sy = data[base + 1] & 0xff;
        Painter.drawImageClipped(g, img, x, y, data[base + 2], data[base + 3], sx, sy);
    }
}
