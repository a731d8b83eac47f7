/*
 * Contract for paintable objects that report whether they are visible and a layer number.
 */
package rentevo.midp;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
   void paint(Graphics g);

   boolean isVisible();

   int getLayer();
}
