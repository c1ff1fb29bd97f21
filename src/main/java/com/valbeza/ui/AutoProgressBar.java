package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A progress bar that moves toward the value given to setValue in steps on its own thread, instead
 * of jumping there. getValue returns the position the bar has reached, which can be ahead of what
 * is drawn.
 */
public class AutoProgressBar extends JProgressBar implements Runnable {

   // Milliseconds between moves of the bar.
   public static final int Interval = 100;

   // Seconds for the bar to reach its target.
   public static final int SecondsToReachTarget = 2;

   public static final int MillisecondsInSecond = 1000;

   // Make the bar reach its target in this many milliseconds.
   public static final int MillisecondsToReachTarget = SecondsToReachTarget * MillisecondsInSecond;

   // Number of moves needed to reach the target.
   public static final int NumberOfIntervals = MillisecondsToReachTarget / Interval;

   private static final int DefaultMaximum = 1000;

   /**
    * Only ever increases, because setValueNow ignores lower positions.
    */
   private volatile int currentPosition = 0;
   private volatile int targetPosition = 0;
   private volatile int increment = 1;

   private Thread thread = null;
   private volatile boolean running = false;

   private static final Log log = new Log("autoprogressbar");

   public void run() {
      while (running) {

         if (isMaximized()) {
            stop();
            log("stopped because progress bar maximized");
         }
         else {
            // if we havent reached the target yet, inch along
            if (currentPosition <= targetPosition) {

               log("currentPosition: " + currentPosition);
               log("targetPosition: " + targetPosition);

               boolean incremented = false;
               // see if we should increment the progress bar
               if (increment > 0) {
                  log("increment: " + increment);
                  // Steps only when the step does not pass the target. Otherwise it lands exactly
                  // on the target.
                  if ((currentPosition + increment) <= targetPosition) {
                     setValueNow(currentPosition + increment);
                     incremented = true;
                     log("currentPosition + increment: " + currentPosition);
                  }
               }
               else {
                  log("increment is zero");
               }

               // no increment, just set it all the way to the target
               if (!incremented) {
                  setValueNow(targetPosition);
                  log("currentPosition set to targetPosition: " + currentPosition);
               }
            }

            // we may be waiting for more value from setValue
            // so sleep for a bit.
            log("started to sleep");
            // The thread keeps polling after reaching the target, so a later setValue resumes
            // movement. It ends only through stop() or when maximized.
            ThreadManager.sleep(Interval);
            log("finished sleeping");
         }
      }
      log("not running any more");
   }

   /**
    * Returns the current position of the progress bar.
    */
   @Override
   public int getValue() {
      // Returns the reached position, not the value drawn on screen. isMaximized relies on this,
      // so it turns true before the Swing thread has repainted.
      return currentPosition;
   }

   /**
    * Sets the target position. The bar moves toward it
    * in steps instead of jumping there.
    */
   @Override
   public void setValue(int targetValue) {
      // The bar never moves backward, and nothing changes once it is maximized.
      if (targetValue < currentPosition) {
         log("setValue(" + targetValue + ") tried to back up");
      }
      else if (isMaximized()) {
         log("setValue(" + targetValue + ") called but alreaxdy maximimized");
      }
      else {
         targetPosition = targetValue;
         log("set targetPosition: " + targetPosition);
         log("currentPosition: " + currentPosition);
         if (targetPosition > currentPosition) {
            // Example: NumberOfIntervals is 2000 / 100 = 20. Going from 100 to 500 gives a step of
            // 400 / 20 = 20, so it arrives in about 2 seconds. A difference under 20 gives 0,
            // which is raised to 1.
            int diff = targetPosition - currentPosition;
            // reach the goal in NumberOfIntervals steps.
            increment = diff / NumberOfIntervals;
         }
         if (increment <= 0) {
            increment = 1;
         }
         log("increment: " + increment);
      }
   }

   /**
    * Updates the position at once and leaves the drawing to the Swing thread. The scheduled task
    * reads currentPosition when it runs, so it draws the latest position, not necessarily this
    * one.
    */
   public void setValueNow(int position) {
      if (position < 0 || position < currentPosition) {
         log("setValueNow(" + position + ") tried to back up");
      }
      else if (isMaximized()) {
         log("setValueNow(" + position + ") called but alreaxdy maximimized");
      }
      else {
         currentPosition = position;
         log("scheduling setValueNow(" + position + ")");
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               superSetValue(currentPosition);
            }
         });
      }
   }

   public void start() {
      running = true;

      // set a default max value so our
      // increments make sense.
      if (getMaximum() <= 0) {
         setMaximum(DefaultMaximum);
      }

      // A new thread is created unless one is still running.
      if (thread == null || !thread.isAlive()) {
         thread = new Thread(this);
         thread.start();
      }
      log("started");
   }

   public void stop() {
      running = false;
      log("stopped running in " + getName());
   }

   /**
    * Goes through setValue, so the bar still moves there in steps over about 2 seconds.
    */
   public void maximize() {
      log("maximizing fast");
      setValue(getMaximum());
   }

   // Sets the underlying bar's value, never below the current position.
   private void superSetValue(int i) {
      log("superSetValue(" + i + ")");
      if (i < currentPosition) {
         i = currentPosition;
      }
      super.setValue(i);
      log("progress bar set now: " + i);
   }

   public boolean isMaximized() {
      return getValue() >= getMaximum();
   }

   /**
    * Flushes after every line, so the log is complete even if the program stops suddenly.
    */
   private void log(String s) {
      String name = getName();
      if (name != null) {
         s = name + ": " + s;
      }
      log.write(s);
      log.flush();
   }
}
