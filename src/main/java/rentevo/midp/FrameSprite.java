/*
 * Reads sprite geometry from one shared byte table and draws rectangular parts of an image with
 * it. loadData fills the static table. Each instance then picks an offset into it, by frame or by
 * frame plus sub-frame. Every part accessor reads a six-byte record at offset + 6 * part.
 */
package rentevo.midp;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {
    protected Image image;
    /**
     * Static, so every instance shares it; loadData must run before any frame or sub-frame is
     * selected.
     */
    protected static byte[] data;
    protected int offset;

    /**
     * readFully must fill the whole buffer, and the stream is then closed; any failure, including
     * a stream that is too short, is silently ignored.
     */
    public static void loadData(InputStream stream) {
        try {
            data = new byte[2203];
            new DataInputStream(stream).readFully(data);
            stream.close();
        } catch (Exception e) {
        }

    }

    public FrameSprite() {
    }

    // spec is either "frame" or "frame-subFrame"
    public FrameSprite(String spec, Image image) {
        this.image = image;
        int dash = spec.indexOf('-');
        if (dash != -1) {
            // Example: "4-2" seeks sub-frame 2 of frame 4, while "7" selects frame 7.
            this.seekSubFrame(Integer.parseInt(spec.substring(0, dash).trim()), Integer.parseInt(spec.substring(dash + 1).trim()));
        } else {
            this.setFrame(Integer.parseInt(spec.trim()));
        }

    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return this.image;
    }

    protected void seekSubFrame(int frame, int subFrame) {
        byte frameCount = data[0];
        // Frame offsets are 16-bit little-endian pairs after the count byte, measured from the end
        // of that table. Example: with frameCount 3 and frame 1, bytes 3 and 4 are read and 7 is
        // added.
        int base = frameCount * 2 + 1 + ((255 & data[frame * 2 + 1]) | data[frame * 2 + 2] << 8);
        byte headerLength = data[base];
        int skip = 0;

        // The header holds one length byte per sub-frame; summing the first subFrame of them skips
        // the records of earlier sub-frames.
        for(int k = 0; k < subFrame; ++k) {
            skip += data[base + 1 + k];
        }

        this.offset = base + 1 + headerLength + skip;
    }

    protected void setFrame(int frame) {
        byte frameCount = data[0];
        this.offset = frameCount * 2 + 1 + ((255 & data[frame * 2 + 1]) | data[frame * 2 + 2] << 8);
    }

    /**
     * Each part record is srcX, srcY, width, height, anchorX, anchorY; these last four are read as
     * signed bytes.
     */
    public int getWidth(int part) {
        return data[this.offset + 6 * part + 2];
    }

    public int getHeight(int part) {
        return data[this.offset + 6 * part + 3];
    }

    public int getAnchorX(int part) {
        return data[this.offset + 6 * part + 4];
    }

    public int getAnchorY(int part) {
        return data[this.offset + 6 * part + 5];
    }

    public void drawAnchored(Graphics g, int x, int y, int part) {
        this.drawFrame(g, x - this.getAnchorX(part), y - this.getAnchorY(part), part);
    }

    public void drawFrame(Graphics g, int x, int y, int part) {
        int entry = this.offset + 6 * part;
        int srcX = 255 & data[entry];
        int srcY = 255 & data[entry + 1];
        Painter.drawImageClipped(g, this.image, x, y, data[entry + 2], data[entry + 3], srcX, srcY);
    }
}
