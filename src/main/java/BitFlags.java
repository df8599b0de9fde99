/**
 * Holds 128 global on/off flags packed into two longs, plus a snapshot taken by saveFlags that
 * resetFlags can clear from the live set; Timers sets a flag whenever a timer fires.
 */
public final class BitFlags {
   private static final long flags[] = new long[2];
   private static long savedFlags[] = new long[2];

   public static final void setFlag(int _id) {
      // The word is id / 64 and the bit is id % 64, so id 70 sets bit 6 of flags[1].
      flags[_id / 64] |= 1L << _id % 64;
   }

   public static final void clearFlag(int _id) {
      flags[_id / 64] &= ~(1L << _id % 64);
   }

   public static final boolean isFlagSet(int _id) {
      if ((flags[_id / 64] & 1L << _id % 64) != 0L) {
         return true;
      } else {
         return false;
      }
   }

   public static final void saveFlags() {
      for (int i = 0; i < flags.length; i++) {
         savedFlags[i] = flags[i];
      }
   }

   public static final void resetFlags(int _reason) {
      switch (_reason) {
         // Clears only the flags that were set at the last saveFlags.
         case (0):
            for (int i = 0; i < flags.length; i++) {
               flags[i] &= ~savedFlags[i];
            }
            break;
         case (1):
            flags[1] = 0;
            break;
         case (2):
            for (int i = 0; i < flags.length; i++) {
               // Bit 45 stays removed from both saved words until the next saveFlags, so ids 45
               // and 109 survive this reset and later ones.
               savedFlags[i] &= ~(1L << 45);
               flags[i] &= ~savedFlags[i];
            }
            break;
         default:
            break;
      }
   }

   public static final void clearFlags() {
      for (int i = 0; i < flags.length; i++) {
         flags[i] = 0L;
      }
   }

   public static final boolean anyFlagSet() {
      for (int i = 0; i < flags.length; i++) {
         if (flags[i] != 0L) {
            return true;
         }
      }

      return false;
   }
}
