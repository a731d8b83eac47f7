/*
 * Base full-screen canvas with static registries of updatable objects, drawables and overlays. It
 * also keeps one dirty rectangle that gathers changed screen areas between repaints. Areas are
 * added with addDirtyRect or markAllDirty. repaintDirty then clips the shared buffer graphics to
 * their union, requests and services a repaint, and resets the rectangle. All of this state is
 * static, so every instance shares it.
 */
package rentevo.midp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas {
   public static int screenWidth;
   public static int screenHeight;
   protected static int dirtyX;
   protected static int dirtyY;
   protected static int dirtyRight;
   protected static int dirtyBottom;
   protected static boolean dirty = false;
   /**
    * Capacities are fixed at 20, 20 and 15, and adding past them throws
    * ArrayIndexOutOfBoundsException.
    */
   protected static Updatable[] objects = new Updatable[20];
   protected static Drawable[] drawables = new Drawable[20];
   protected static Drawable[] overlays = new Drawable[15];
   protected static int objectCount = 0;
   protected static int drawableCount = 0;
   protected static int overlayCount = 0;
   protected static Image bufferImage;
   protected static Graphics bufferGraphics;

   public GameScreen() {
      // The size must be set before clearDirty, which uses it to build the empty rectangle.
      screenWidth = 176;
      screenHeight = 176;
      clearDirty();
   }

   public static void addObject(Updatable object) {
      objects[objectCount++] = object;
   }

   public static void removeObject(Updatable object) {
      // Searches from the end and removes only the last matching entry; an object that is not
      // registered leaves the list unchanged.
      for(int k = objectCount - 1; k >= 0; --k) {
         if (object == objects[k]) {
            removeObjectAt(k);
            return;
         }
      }

   }

   public static void removeObjectAt(int index) {
      objects[index] = null;

      // Shifts later entries down one place so the order of registration is kept.
      for(int k = index; k < objectCount - 1; ++k) {
         objects[k] = objects[k + 1];
      }

      --objectCount;
   }

   public static void addDrawable(Drawable drawable) {
      drawables[drawableCount++] = drawable;
   }

   public static void removeDrawable(Drawable drawable) {
      for(int k = drawableCount - 1; k >= 0; --k) {
         if (drawable == drawables[k]) {
            removeDrawableAt(k);
            return;
         }
      }

   }

   public static void removeDrawableAt(int index) {
      drawables[index] = null;

      for(int k = index; k < drawableCount - 1; ++k) {
         drawables[k] = drawables[k + 1];
      }

      --drawableCount;
   }

   public static void addOverlay(Drawable overlay) {
      overlays[overlayCount++] = overlay;
   }

   public static void removeOverlay(Drawable overlay) {
      for(int k = overlayCount - 1; k >= 0; --k) {
         if (overlay == overlays[k]) {
            removeOverlayAt(k);
            return;
         }
      }

   }

   public static void removeOverlayAt(int index) {
      overlays[index] = null;

      for(int k = index; k < overlayCount - 1; ++k) {
         overlays[k] = overlays[k + 1];
      }

      --overlayCount;
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Returns null and logs the path if creation fails. The 80 ms pause follows only a successful
    * load, while gc and yield run either way.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
         Thread.sleep(80L);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("image load fail in GameCanvas: ").append(path).toString());
      }

      System.gc();
      Thread.yield();
      return image;
   }

   public static void markAllDirty() {
      dirtyY = 0;
      dirtyX = 0;
      dirtyRight = screenWidth;
      dirtyBottom = screenHeight;
      dirty = true;
   }

   /**
    * Grows the dirty bounds to include this rectangle. Example: after clearDirty, addDirtyRect(10,
    * 20, 5, 5) gives x 10..15 and y 20..25, because the empty state starts at x = screenWidth and
    * right = 0.
    */
   public static void addDirtyRect(int x, int y, int width, int height) {
      int right = x + width;
      int bottom = y + height;
      dirtyX = Math.min(x, dirtyX);
      dirtyY = Math.min(y, dirtyY);
      dirtyRight = Math.max(right, dirtyRight);
      dirtyBottom = Math.max(bottom, dirtyBottom);
      dirty = true;
   }

   /**
    * Does nothing unless some area was marked, and bufferGraphics must already be set. The
    * buffer's clip is narrowed to the dirty bounds while the repaint is requested, then put back
    * before serviceRepaints.
    */
   public void repaintDirty() {
      if (dirty) {
         int clipX = bufferGraphics.getClipX();
         int clipY = bufferGraphics.getClipY();
         int clipWidth = bufferGraphics.getClipWidth();
         int clipHeight = bufferGraphics.getClipHeight();
         bufferGraphics.setClip(dirtyX, dirtyY, dirtyRight - dirtyX, dirtyBottom - dirtyY);
         this.repaint();
         bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
         this.serviceRepaints();
         clearDirty();
      }

   }

   /**
    * Sets an inverted rectangle, with left at the screen's right edge and right at zero, so the
    * min/max in the first addDirtyRect gives exactly that rectangle.
    */
   public static void clearDirty() {
      dirtyX = screenWidth;
      dirtyY = screenHeight;
      dirtyBottom = 0;
      dirtyRight = 0;
      dirty = false;
   }
}
