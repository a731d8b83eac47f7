/*
 * Small static helpers: a shared reusable StringBuffer, packing four bytes into an int and reading
 * them back, and a random generator created on first use. There is also a one-token-at-a-time
 * string tokenizer whose position is kept in static fields.
 */
package rentevo.midp;

import java.util.Random;

public class Utils {
   private static StringBuffer buffer;
   private static Random random;
   private static int tokenPos;
   private static String tokenSource;

   /**
    * Returns the same buffer, emptied, on every call, so earlier contents are lost and callers
    * must not keep it across calls.
    */
   public static StringBuffer takeBuffer() {
      if (buffer == null) {
         buffer = new StringBuffer(100);
      } else {
         buffer.delete(0, Integer.MAX_VALUE);
      }

      return buffer;
   }

   public static int packArgb(int alpha, int red, int green, int blue) {
      // Only alpha and red are cut to 8 bits; green and blue must already lie in 0..255 or they
      // spill into the higher bytes.
      return (255 & (byte)alpha) << 24 | (255 & (byte)red) << 16 | green << 8 | blue;
   }

   public static int getAlpha(int argb) {
      return argb >>> 24;
   }

   public static int getRed(int argb) {
      return argb >>> 16 & 255;
   }

   public static int getGreen(int argb) {
      return argb >>> 8 & 255;
   }

   public static int getBlue(int argb) {
      return argb & 255;
   }

   public static int nextRandom() {
      if (random == null) {
         random = new Random();
      }

      return random.nextInt();
   }

   // a non-null source starts a new tokenization; null continues the current one
   public static String nextToken(String source, char separator) {
      if (source != null) {
         tokenSource = source;
         tokenPos = source.indexOf(separator, 0);
         if (tokenPos == -1) {
            tokenPos = source.length();
         }
         return source.substring(0, tokenPos);
      } else {
         // Example with "ab|cd": the first token "ab" leaves tokenPos at 2, the next starts at 3,
         // returns "cd" and leaves 5, and a further call returns null. A trailing separator gives
         // no empty last token.
         int start = tokenPos + 1;
         if (tokenSource.length() <= start) {
            return null;
         } else {
            tokenPos = tokenSource.indexOf(separator, start);
            if (tokenPos == -1) {
               tokenPos = tokenSource.length();
            }
            return tokenSource.substring(start, tokenPos);
         }
      }
   }

   public static void setTokenSource(String source) {
      tokenSource = source;
      tokenPos = -1;
   }

   public static boolean hasMoreTokens() {
      // False right after setTokenSource, because tokenPos stays -1 until a token is read.
      return tokenPos != -1 && tokenSource.length() > tokenPos + 1;
   }
}
