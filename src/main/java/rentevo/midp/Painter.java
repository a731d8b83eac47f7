package rentevo.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
   private static int[] palette = new int[]{16777215, 16739669, 14371157, 7190271, 14417835, 9624405, 16777131, 16758357, 14399231, 11965183};
   private static Font font;
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipWidth;
   private static int savedClipHeight;
   /**
    * Layout state is written by layoutText and advanced by drawLayout, nextCharHit and
    * drawNextChar. textPos is the next character to reveal, lineStart is where the second shown
    * line begins, and charStart is the first character of the line being revealed.
    */
   private static char[] text;
   private static int textPos;
   private static int lineStart;
   private static int startX;
   private static int curX;
   private static int baseY;
   private static int maxWidth;
   private static int maxLines;
   private static int lineIndex;
   private static int curColor;
   private static int defaultColor;
   private static int charStart;

   /**
    * The clip is saved into a single set of fields, so calls do not nest: a second pushClip before
    * popClip overwrites the first saved clip.
    */
   public static void pushClip(Graphics g, int x, int y, int width, int height) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
      // clipRect intersects with the current clip rather than replacing it.
      g.clipRect(x, y, width, height);
   }

   public static void popClip(Graphics g) {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   public static void setFont(Font newFont) {
      font = newFont;
   }

   public static Font getFont() {
      return font;
   }

   public static void drawImage(Graphics g, Image image, int x, int y) {
      g.drawImage(image, x, y, 0);
   }

   /**
    * Draws the width-by-height region at (srcX, srcY) in the image onto (x, y). It clips to the
    * target rectangle and offsets the whole image, then restores the previous clip.
    */
   public static void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static void showFrameRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      // drawRect covers width + 1 pixels, hence the minus one so the outline spans exactly width
      // by height.
      g.drawRect(x, y, width - 1, height - 1);
   }

   /**
    * Draws a dark outline, then redraws the top and left edges in the light colour.
    */
   public static void drawBeveledRect(Graphics g, int x, int y, int width, int height, int lightColor, int darkColor) {
      g.setColor(darkColor);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(lightColor);
      g.drawLine(x, y, x + width - 1, y);
      g.drawLine(x, y, x, y + height - 2);
   }

   /**
    * Draws the four edges without their corner pixels, light on top and left and dark on right and
    * bottom.
    */
   public static void drawBevel(Graphics g, int x, int y, int width, int height, int lightColor, int darkColor) {
      g.setColor(darkColor);
      g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
      g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
      g.setColor(lightColor);
      g.drawLine(x + 1, y, x + width - 2, y);
      g.drawLine(x, y + 1, x, y + height - 2);
   }

   public static void drawEmptyFrame(Graphics g, int x, int y, int width, int height, int color) {
   }

   /**
    * Lines inset by one in innerColor, then inset by two in outerColor, are drawn over the
    * outline's edges. innerColor remains only on the second pixel from each end of every edge, and
    * an outerColor pixel sits diagonally inside each corner.
    */
   public static void drawFramedBox(Graphics g, int x, int y, int width, int height, int outerColor, int innerColor) {
      showFrameRect(g, x, y, width, height, outerColor);
      drawCorners(g, x, y, width, height, 1, innerColor);
      drawCorners(g, x, y, width, height, 2, outerColor);
   }

   public static void drawCorners(Graphics g, int x, int y, int width, int height, int inset, int color) {
      g.setColor(color);
      g.drawLine(x + inset, y, x + width - 1 - inset, y);
      g.drawLine(x + inset, y + height - 1, x + width - 1 - inset, y + height - 1);
      g.drawLine(x, y + inset, x, y + height - 1 - inset);
      g.drawLine(x + width - 1, y + inset, x + width - 1, y + height - 1 - inset);
      if (inset == 2) {
         g.fillRect(x + 1, y + 1, 1, 1);
         g.fillRect(x + width - 2, y + 1, 1, 1);
         g.fillRect(x + 1, y + height - 2, 1, 1);
         g.fillRect(x + width - 2, y + height - 2, 1, 1);
      }

   }

   public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   // a box filled with darkColor inside a bevel
   public static void drawEmptyBevel(Graphics g, int x, int y, int width, int height, int lightColor, int darkColor) {
      // The interior is filled first so the bevel lines are drawn on top of it.
      fillRect(g, x + 1, y + 1, width - 2, height - 2, darkColor);
      drawBevel(g, x, y, width, height, lightColor, darkColor);
   }

   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
      g.setColor(color);
      g.drawLine(x1, y1, x2, y2);
   }

   // anchor bit 1 centres the string, bit 8 right-aligns it
   public static void drawString(Graphics g, String str, int x, int y, int anchor, int color) {
      g.setFont(font);
      g.setColor(color);
      // Centring wins when both bits are set; with neither bit the string starts at x.
      if ((anchor & 1) != 0) {
         x -= font.stringWidth(str) / 2;
      } else if ((anchor & 8) != 0) {
         x -= font.stringWidth(str);
      }

      drawChars(g, str.toCharArray(), 0, str.length(), x, y);
   }

   private static void drawChars(Graphics g, char[] chars, int start, int length, int x, int y) {
      int end = start + length;
      int drawX = x;

      for(int k = start; k < end; ++k) {
         // 16 | 4 is TOP | LEFT, so y is the top of the text; characters are placed one at a time,
         // each advancing by its own width.
         g.drawChar(chars[k], drawX, y, 16 | 4);
         drawX += font.charWidth(chars[k]);
      }

   }

   // '|' forces a line break; lines wider than width are wrapped
   public static void drawWrapped(Graphics g, String str, int x, int y, int width, int color) {
      // The candidate line grows one character at a time from start. A '|' or the end of the text
      // draws it as it is; going over width draws it without its last character. Example with
      // 10-pixel characters and width 30: "abcd" goes over at four characters, so "abc" is drawn
      // and the next line starts at 'd'.
      char[] chars = str.toCharArray();
      g.setColor(color);
      g.setFont(font);
      int start = 0;
      int line = 0;

      for(int len = 0; start + len <= chars.length; ++len) {
         if (start + len == chars.length) {
            drawChars(g, chars, start, len, x, y + 20 * line++);
         } else if (chars[start + len] == '|') {
            drawChars(g, chars, start, len, x, y + 20 * line++);
            start += len + 1;
            len = -1;
         } else if (font.charsWidth(chars, start, len) > width) {
            --len;
            drawChars(g, chars, start, len, x, y + 20 * line++);
            start += len;
            len = 0;
            // A single space at the start of a wrapped line is dropped.
            if (chars[start] == ' ') {
               ++start;
            }
         }
      }

   }

   // up to three centred lines separated by '|'; "@n" switches to palette colour n
   public static void drawDialog(Graphics g, String str, int x, int y, int width, int height) {
      int lineCount = 0;
      int dialogLines = 3;
      String[] lines = new String[dialogLines];
      int[] lineX = new int[dialogLines];
      // This leaves tokenPos at -1, so the first nextToken(null) starts at index 0 and each later
      // call continues after the previous '|'. At most three lines are read and any further text
      // is ignored.
      Utils.setTokenSource(str);

      int textY;
      do {
         String line = Utils.nextToken(null, '|');
         lines[lineCount] = line;
         int pos = 0;
         int lineWidth = 0;

         while(true) {
            // 64 is '@'. Each marker and the digit after it are left out of the measured width, so
            // the visible text is centred.
            int marker = line.indexOf(64, pos);
            if (marker == -1) {
               lineWidth += font.substringWidth(line, pos, line.length() - pos);
               lineX[lineCount] = x + (width - lineWidth) / 2;
               break;
            }

            lineWidth += font.substringWidth(line, pos, marker - pos);
            // Skips the '@' and its colour digit.
            pos = marker + 2;
         }
      } while(++lineCount < dialogLines && Utils.hasMoreTokens());

      // Each unused line slot removes 20 pixels, split evenly above and below. Example: 2 lines in
      // height 60 give 20 unused, y moves down 10 and height becomes 40, so textY = y + (40 - 36 -
      // 2) / 2 = y + 1.
      int unusedHeight = (dialogLines - lineCount) * 20;
      y += unusedHeight / 2;
      height -= unusedHeight;
      // The text block height assumes 18-pixel lines with 2-pixel gaps.
      textY = y + (height - 18 * lineCount - 2 * (lineCount - 1)) / 2;
      drawEmptyBevel(g, x, y, width, height, 0, 140);
      // The colour carries from one line to the next; only an "@n" marker changes it.
      int color = palette[0];

      for(int k = 0; k < lineCount; ++k) {
         String line = lines[k];
         int pos = 0;
         int drawX = lineX[k];
         int drawY = textY + k * 20;

         while(true) {
            int marker = line.indexOf(64, pos);
            if (marker == -1) {
               drawString(g, line.substring(pos), drawX, drawY, 0, color);
               break;
            }

            String part = line.substring(pos, marker);
            drawString(g, part, drawX, drawY, 0, color);
            drawX += font.stringWidth(part);
            char colorDigit = line.charAt(marker + 1);
            // The digit after '@' indexes the palette, and the following segments are drawn in
            // that colour.
            color = palette[colorDigit - 48];
            pos = marker + 2;
         }
      }

      lines = null;
      lineX = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Stores the string and bounds for drawLayout and the reveal methods and resets the reveal
    * cursor to the start. It then scans at most the given number of lines to find lineStart, where
    * the second line begins, and defaultColor, the last colour set on the first line. Returns true
    * when the scan stopped at the line limit before the end of the text, meaning more remains than
    * fits.
    */
   public static boolean layoutText(String str, int x, int y, int width, int lines) {
      text = str.toCharArray();
      textPos = 0;
      startX = x;
      curX = x;
      baseY = y;
      maxWidth = width;
      maxLines = lines;
      lineIndex = 0;
      curColor = palette[0];
      defaultColor = curColor;
      charStart = 0;
      int pos = textPos;
      int len = 0;
      int line = 0;

      while(pos + len <= text.length && line < maxLines) {
         if (pos + len < text.length && text[pos + len] == '|') {
            pos += len + 1;
            len = -1;
            if (++line == 1) {
               lineStart = pos;
            }
         } else if (pos + len < text.length && text[pos + len] == '@') {
            // Steps len over the colour digit so it is not measured as text; only markers on the
            // first line set defaultColor.
            ++len;
            if (line == 0) {
               defaultColor = palette[text[pos + len] - 48];
            }
         } else if (pos + len < text.length && measureChars(text, pos, len + 1) > maxWidth) {
            pos += len;
            len = -1;
            if (++line == 1) {
               if (text[pos] == ' ') {
                  ++pos;
               }

               lineStart = pos;
            }
         }

         ++len;
      }

      return pos + len - 1 < text.length;
   }

   /**
    * Drawing starts at lineStart, the second line found by the previous scan, and lineStart is
    * moved to the next line's start, so each call shifts the text up one line. A line is drawn
    * only when a '|' or a wrap ends it and fewer than maxLines lines have passed. The return value
    * means the same as in layoutText.
    */
   public static boolean drawLayout(Graphics g) {
      g.setColor(defaultColor);
      g.setFont(font);
      curX = startX;
      lineIndex = 0;
      int remaining = maxWidth;
      int pos = lineStart;
      int len = 0;
      int line = 0;

      while(pos + len <= text.length && line < maxLines) {
         if (pos + len < text.length && text[pos + len] == '|') {
            ++line;
            if (line < maxLines) {
               drawChars(g, text, pos, len, curX, baseY + 20 * lineIndex);
               ++lineIndex;
               curX = startX;
               remaining = maxWidth;
            }

            pos += len + 1;
            len = -1;
            if (line < maxLines && line == 1) {
               lineStart = pos;
            }
         } else if (pos + len < text.length && text[pos + len] == '@') {
            // Colour markers take effect only before the last line; on the last line len steps
            // over the marker and its digit instead.
            if (line < maxLines - 1) {
               char colorDigit = text[pos + len + 1];
               int color = palette[colorDigit - 48];
               drawChars(g, text, pos, len, curX, baseY + 20 * lineIndex);
               int partWidth = font.charsWidth(text, pos, len);
               curX += partWidth;
               remaining -= partWidth;
               pos += len + 2;
               len = -1;
               g.setColor(color);
               if (line == 0) {
                  defaultColor = color;
               }
            } else {
               ++len;
            }
         } else if (pos + len < text.length && measureChars(text, pos, len + 1) > remaining) {
            ++line;
            if (line < maxLines) {
               drawChars(g, text, pos, len, curX, baseY + 20 * lineIndex);
               ++lineIndex;
               curX = startX;
               remaining = maxWidth;
            }

            pos += len;
            len = -1;
            if (line < maxLines) {
               if (text[pos] == ' ') {
                  ++pos;
               }

               if (line == 1) {
                  lineStart = pos;
               }
            }
         }

         ++len;
      }

      return pos + len - 1 < text.length;
   }

   // returns the packed bounds of the next character to draw, or -1 when done
   public static int nextCharHit() {
      if (textPos < text.length) {
         // Markers and line breaks are consumed here by recursing to the next drawable character,
         // so this must be called before each drawNextChar.
         if (text[textPos] == '@') {
            ++textPos;
            curColor = palette[text[textPos] - 48];
            ++textPos;
            return nextCharHit();
         } else if (text[textPos] == '|') {
            ++textPos;
            ++lineIndex;
            curX = startX;
            charStart = textPos;
            // Reaching maxLines ends the reveal with -1.
            if (lineIndex >= maxLines) {
               return -1;
            } else {
               return nextCharHit();
            }
         } else if (measureChars(text, charStart, textPos - charStart + 1) > maxWidth) {
            ++lineIndex;
            curX = startX;
            if (text[textPos] == ' ') {
               ++textPos;
            }

            charStart = textPos;
            if (lineIndex >= maxLines) {
               return -1;
            } else {
               return nextCharHit();
            }
         } else {
            // Packs x, y, the character width and a height of 19 into one int through packArgb, to
            // be read back with getAlpha, getRed, getGreen and getBlue; x and y keep only their
            // low byte. Example: x 10, y 40 and width 6 give 10 << 24 | 40 << 16 | 6 << 8 | 19.
            return Utils.packArgb(curX, baseY + lineIndex * 20, font.charWidth(text[textPos]), 19);
         }
      } else {
         return -1;
      }
   }

   /**
    * Draws the character at textPos, then advances curX and textPos; it does not interpret markers
    * or breaks.
    */
   public static void drawNextChar(Graphics g) {
      if (textPos < text.length) {
         g.setColor(curColor);
         g.setFont(font);
         g.drawChar(text[textPos], curX, baseY + lineIndex * 20, 0);
         curX += font.charWidth(text[textPos]);
         ++textPos;
      }

   }

   // width of the characters, skipping "@n" colour markers
   private static int measureChars(char[] chars, int start, int length) {
      int width = 0;
      int end = start + length;

      for(int k = start; k < end; ++k) {
         if (chars[k] == '@') {
            // The colour digit is skipped as well, and a trailing '@' in the range moves k past
            // end. Example: "a@3b" measures only 'a' and 'b'.
            ++k;
         } else {
            width += font.charWidth(chars[k]);
         }
      }

      return width;
   }
}
