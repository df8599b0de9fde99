public final class Timers {

   /**
    * 15 slots of {elapsed, due, flag id, repeat step}; elapsed -1 marks a stopped slot. Only slots
    * below timerCount are updated.
    */
   public static int timers[][] = new int[15][4];
   private static boolean paused[] = new boolean[15];
   private static int timerCount = 0;
   private static long lastTime = 0;
   public static long currentTime = 0;
   private static int elapsed = 0;
   public static long pausedTime = 0;

   public static final void updateTimers() {
      lastTime = currentTime;
      currentTime = System.currentTimeMillis();
      // The first update has no previous stamp, so no time has passed yet.
      if (lastTime == 0) {
         lastTime = currentTime;
      }

      // check if time was paused
      if (pausedTime != 0) {
         // Moves the previous stamp forward so the paused span is not counted.
         lastTime += pausedTime;
         pausedTime = 0;
      }

      // calculate elapsed time
      elapsed = (int) (currentTime - lastTime);

      // update timers
      for (int i = 0; i < timerCount; i++) {
         if (elapsed > 0 && timers[i][0] >= 0 && !paused[i]) { // Timer not run if paused
            timers[i][0] += elapsed;
            if (timers[i][0] >= timers[i][1]) { // Is event raised?

               if (0 != timers[i][3]) // Is it cyclic timer?
               {
                  // The due time moves by one step instead of elapsed going back to zero, so
                  // lateness does not add up; a timer fires at most once per update.
                  timers[i][1] += timers[i][3];
               } else {
                  timers[i][0] = -1; // It's one-shot timer - stop it
               }
               // Firing only sets the flag; whoever reads it must clear it.
               BitFlags.setFlag(timers[i][2]);
            }

         }
      }

   }

   /**
    * Add new timer to timers array, reusing a stopped slot if there is one.
    * Data: elapsed time, due time, flag id, repeat step
    * 
    * @return id (index in timers array)
    */
   public static final int addTimer(int timeLeft, int id, boolean repeat) {
      int i;
      int index = 0;

      for (i = 0; i < timerCount; i++) {
         if (timers[i][0] < 0) {
            index = i;
            break;
         }
      }
      if (i == timerCount) {
         // With all 15 slots running there is none to give; -1 is ignored by the other calls.
         index = timerCount < 15 ? timerCount++ : -1;
      }

      setTimer(index, 0, timeLeft, id, repeat);
      return index;
   }

   /**
    * Sets the new timer data to existing timer. Data: elapsed time, due time,
    * flag id, repeat step
    */
   public static final void setTimer(int index, int lastStamp, int timeLeft, int id, boolean repeat) {
      if (index < 0) {
         return;
      } else if (index >= 15) {
         Logger.logError("Timers limit ...");
         return;
      }

      timers[index][0] = lastStamp;
      timers[index][1] = lastStamp + timeLeft;
      timers[index][2] = id;
      timers[index][3] = repeat ? timeLeft : 0;
      // One-shot timers stay paused until resumeTimer; only repeating ones start at once.
      // timerCount is not changed here.
      paused[index] = true;

      if (repeat) {
         resumeTimer(index);
      }

   }

   /**
    * Reset timer by setting timeLeft = timeStep and lastStamp = 0
    */
   public static final void resetTimer(int index) {
      if (index < 0) {
         return;
      }
      // For a one-shot timer the step is 0, so the due time becomes 0. This also restarts a
      // stopped timer.
      timers[index][1] = timers[index][3];
      timers[index][0] = 0;
   }

   /**
    * Stops the timer and frees its slot.
    */
   public static final void stopTimer(int index) {
      if (index < 0) {
         return;
      }
      // The slot becomes free for addTimer.
      timers[index][0] = -1;
   }

   public static final void resumeTimer(int index) {
      if (index >= 0) {
         paused[index] = false;
      }
   }

   public static final void resumeAll() {
      for (int i = 0; i < 15; i++) {
         paused[i] = false;
      }
   }

   public static final void pauseAll() {
      for (int i = 0; i < 15; i++) {
         paused[i] = true;
      }

   }

   public static final void pauseTimer(int index) {
      if (index >= 0) {
         paused[index] = true;
      }
   }

   /**
    * Add time to timer.
    */
   public static final void addTime(int index, long ms) {
      if (index < 0) {
         return;
      }
      // The compound assignment narrows the long to int; a negative value brings the due time
      // earlier.
      timers[index][1] += ms;

   }

}
