/*
 * Draws map sprite frames from one sheet, where each range of frame numbers has its own block of
 * the image at a fixed offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import rentevo.midp.FrameSprite;
import rentevo.midp.Painter;

public class MapSprite extends FrameSprite {
    // フィールド
    Image spriteImage;

    // 各帧组在图片中的偏移
    private short[][] tileOffsets = {
            {0,0},{0,63},{0,124},{83,0},{87,61},{85,118},{0,183},{163,91},{148,176}
    };

    public MapSprite() {
        spriteImage = ChaosBladeCanvas.loadImage("/sprite0.png");
        seekSubFrame(0,0);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        int base = offset + 6 * frame;
        int idx;
        // Frames 0–47 use blocks 0–3 in runs of 12 and frames 48–63 use blocks 4–5 in runs of 8.
        // Frames 64–71 use block 6, 72–73 use block 7, and the rest use block 8; frame 50 maps to
        // block 4.
        if (frame < 48) {
             idx = frame / 12;
        } else if (frame < 64) {
             idx = 4 + (frame-48) / 8;
        } else if (frame < 72) {
             idx = 6;
        } else if (frame < 74) {
             idx = 7;
        } else {
             idx = 8;
        }
        int sx = data[base] & 0xff;
        int sy = data[base + 1] & 0xff;
        Painter.drawImageClipped(g, spriteImage, x, y, data[base + 2], data[base + 3], sx + tileOffsets[idx][0], sy + tileOffsets[idx][1]);
    }
}
