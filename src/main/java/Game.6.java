/*
 * Drives screen changes for a canvas-based game. applyEvent decides whether a request opens,
 * reuses or defers a screen, then queues slide effects on that screen's widgets. The flags word
 * holds two bit sets: the upper 16 bits describe exit slides and defer the switch, and the lower
 * 16 bits describe entry slides. Each bit is cleared once it is handled, and the leftover word is
 * kept in lastFlags. Static fields share the current screen, the layout rectangles and the
 * slidePositions with the rest of the program.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
   private static final Random random = new Random();
   /**
    * Fixed-size image table with 98 slots, shared by index.
    */
   public static Image[] images = new Image[98];
   public static Resources imageArchive;
   public static Resources dataTable;
   public static MenuScreen currentScreen = null;
   public static final Rect footerRect = new Rect(0, 281, 240, 18);
   public static final Rect contentRect = new Rect(17, 62, 206, 152);
   public static Rect boardRect = new Rect(8, 15, 224, 250);
   public static Rect scratchRect = new Rect();
   /**
    * Slide positions read by applyEvent: indices 0 and 1 are the entry x positions for widgets 212
    * and 213, and indices 2 and 3 are their exit x positions.
    */
   public static int[] slidePositions;
   public static boolean hintsEnabled = true;
   private static boolean[] blockUsed = new boolean[8];
   public static byte[] dataBuffer;
   /**
    * Handle of the timer that replays the music, or -1 when none is held; nextScreenId and
    * pendingOptions also use -1 for none.
    */
   public static int musicTimer = -1;
   /**
    * Holds the screen type passed to a deferred switch, set whenever the upper half of flags is
    * non-zero.
    */
   private static int nextScreenId = -1;
   private static int lastFlags = 0;
   private static int pendingOptions = -1;
   public static int gameState = 2;

   /**
    * screenType selects the screen, flags carries the slide bits, and options is a bit set.
    * Options bit 2 suppresses the leave notification, and options bit 16 selects notification code
    * 6 instead of 2.
    */
   private static final void applyEvent(int screenType, int flags, int options) {
      KeyState.clear();
      // The old screen's items are notified only when the type really changes, the switch is not
      // deferred, and the old screen is not the type-49 holder.
      if (currentScreen != null && currentScreen.type != screenType && flags >> 16 == 0 && (options & 2) == 0 && currentScreen.type != 49) {
         if ((options & 16) != 0) {
            currentScreen.notifyItems(6);
         } else {
            currentScreen.notifyItems(2);
         }
      }

      // A switch with exit bits is only recorded here; no screen is created, so currentScreen must
      // already exist for the exit slides below.
      if (flags >> 16 != 0 && screenType != 48) {
         nextScreenId = screenType;
         pendingOptions = options;
      } else {
         // Bit 14 of either half routes the request through changeScreen with type 49. The mask
         // clears both copies of that bit (16384 and 16384 << 16), and the method returns before
         // any slide is queued.
         if ((flags >> 16 & 16384) != 0 || (flags >> 0 & 16384) != 0) {
            flags = flags & -1073758209;
            changeScreen(screenType, options, 49);
            lastFlags = flags;
            return;
         }

         // A type-49 screen is reused by retyping and finishing it, rather than being built again.
         if (currentScreen != null && currentScreen.type == 49) {
            currentScreen.type = screenType;
            finishScreen(currentScreen);
            if (hintsEnabled) {
               startTimer();
            }
         } else {
            currentScreen = createScreen(screenType, flags, options);
            if (hintsEnabled) {
               startTimer();
            }

            // State 10 keeps the timer paused even right after it was started.
            if (gameState == 10) {
               suspendTimer();
            }
         }
      }

      Widget item;
      Widget otherItem;
      Rect target;
      Rect bounds;
      // Each mask below clears exactly the bit just tested, shifted into the upper half. For
      // example, -67108865 clears 1024 << 16.
      if (flags >> 16 != 0) {
         if ((flags >> 16 & 1024) != 0) {
            flags &= -67108865;
            // Widgets 212 and 213 slide out to the exit x positions in slidePositions over 700 ms.
            target = new Rect(slidePositions[2], 11, 107, 256);
            addEffect(currentScreen.findItemById(212), target, 1, 0, 700);
            target.set(slidePositions[3], 11, 148, 256);
            addEffect(currentScreen.findItemById(213), target, 1, 0, 700);
         }

         if ((flags >> 16 & 16) != 0) {
            flags &= -1048577;
            target = new Rect();
            if ((flags >> 16 & 32) != 0) {
               flags &= -2097153;
               item = currentScreen.findItemById(210);
               target.copyFrom(item);
               target.x += target.width;
               addEffect(item, target, 1, 0, 1000);
            }

            if ((flags >> 16 & 64) != 0) {
               flags &= -4194305;
               item = currentScreen.findItemById(211);
               target.copyFrom(item);
               target.x -= target.width;
               addEffect(item, target, 1, 0, 1000);
            }
         }

         if ((flags >> 16 & 8) != 0) {
            flags &= -524289;
            target = new Rect();
            // With bit 4096 set, bit 8 is consumed without moving the board.
            if ((flags >> 16 & 4096) != 0) {
               flags &= -268435457;
            } else {
               item = currentScreen.findItemById(801);
               int offset = 0;
               if ((flags >> 16 & 32) != 0) {
                  flags &= -2097153;
                  // The board slides right by 240 - boardRect.x, which is 232 with the initial x
                  // of 8; with bit 64 instead it moves by minus the board height.
                  offset = 240 - boardRect.x;
               } else if ((flags >> 16 & 64) != 0) {
                  flags &= -4194305;
                  offset = -boardRect.height();
               }

               if (item != null) {
                  if ((otherItem = currentScreen.findItemById(803)) != null) {
                     otherItem.visible = false;
                     // Widget 803 is hidden at once and only given an effect of kind
                     // Integer.MIN_VALUE.
                     addEffect(otherItem, target, Integer.MIN_VALUE, 0, 700);
                  }

                  target.copyFrom(item);
                  target.translate(offset, 0);
                  addEffect(item, target, 1, 0, 700);
                  // A second effect of kind Integer.MIN_VALUE starts after the 700 ms slide.
                  addEffect(item, item, Integer.MIN_VALUE, 700, 0);
                  Widget extra;
                  if ((extra = currentScreen.findItemById(804)) != null) {
                     target.copyFrom(extra);
                     target.translate(offset, 0);
                     addEffect(extra, target, 1, 0, 700);
                     addEffect(extra, target, Integer.MIN_VALUE, 700, 0);
                  }

                  if ((extra = currentScreen.findItemById(802)) != null) {
                     target.copyFrom(extra);
                     target.translate(offset, 0);
                     addEffect(extra, target, 1, 0, 700);
                     addEffect(extra, target, Integer.MIN_VALUE, 700, 0);
                  }
               }
            }
         }

         currentScreen.type = 48;
      } else if (flags >> 0 != 0) {
         // Entry slides run with the timer suspended.
         suspendTimer();
         if ((flags >> 0 & 512) != 0) {
            otherItem = currentScreen.findItemById(212);
            item = currentScreen.findItemById(213);
            flags &= -513;
            int leftX = slidePositions[0];
            int rightX = slidePositions[1];
            // These screen types use fixed x positions -93 and 226 instead of slidePositions[0] and
            // slidePositions[1].
            if (screenType == 536870920 || screenType == 536870913 || screenType == 536870915 || screenType == 536870921 || screenType == 23 || screenType == 536870914 || screenType == 22) {
               leftX = -93;
               rightX = 226;
            }

            bounds = new Rect(leftX, 11, 107, 256);
            addEffect(otherItem, bounds, 1, 0, 700);
            bounds.set(rightX, 11, 148, 256);
            addEffect(item, bounds, 1, 0, 700);
         }

         // Direction bits are mirrored here: bit 64 moves 210 left and bit 32 moves 211 right, the
         // reverse of the exit half.
         if ((flags >> 0 & 16) != 0) {
            flags &= -17;
            target = new Rect();
            if ((flags >> 0 & 64) != 0) {
               flags &= -65;
               item = currentScreen.findItemById(210);
               target.copyFrom(item);
               target.x -= target.width;
               addEffect(item, target, 1, 0, 1000);
            }

            if ((flags >> 0 & 32) != 0) {
               flags &= -33;
               item = currentScreen.findItemById(211);
               target.copyFrom(item);
               target.x += target.width;
               addEffect(item, target, 1, 0, 1000);
            }
         }

         if ((flags >> 0 & 8) != 0) {
            flags &= -9;
            item = currentScreen.findItemById(801);
            Rect slide = new Rect();
            int offset = 0;
            // The direction bits choose the offset the other way round from the exit case.
            if ((flags >> 0 & 64) != 0) {
               flags &= -65;
               offset = 240 - boardRect.x;
            } else if ((flags >> 0 & 32) != 0) {
               flags &= -33;
               offset = -boardRect.height();
            }

            if (item != null) {
               Widget part;
               if ((part = currentScreen.findItemById(803)) != null) {
                  // The widget's current bounds are copied first and the widget is then shifted by
                  // offset, so the slide brings it back to where it started.
                  slide.copyFrom(part);
                  part.translate(offset, 0);
                  addEffect(part, slide, 1, 0, 700);
               }

               slide.copyFrom(item);
               item.translate(offset, 0);
               addEffect(item, slide, 1, 0, 700);
               if ((part = currentScreen.findItemById(804)) != null) {
                  slide.copyFrom(part);
                  part.translate(offset, 0);
                  addEffect(part, slide, 1, 0, 700);
               }

               if ((part = currentScreen.findItemById(802)) != null) {
                  slide.copyFrom(part);
                  part.translate(offset, 0);
                  addEffect(part, slide, 1, 0, 700);
                  // Focus goes to widget 802 when it exists, otherwise to the board widget 801.
                  currentScreen.focusedItem = part;
               } else {
                  currentScreen.focusedItem = item;
               }
            }
         }

         // Adds bits 16 and 32 to dirtyFlags so the screen is redrawn after the entry slides are
         // queued.
         currentScreen.dirtyFlags |= 48;
      }

      // Only the bits that no branch handled remain in lastFlags.
      lastFlags = flags;
   }
}
