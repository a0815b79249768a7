/*
 * Runs a single app-wide countdown of 60 seconds and keeps its start time and length in the
 * "countdown_prefs" preferences, so the remaining time can be rebuilt after a restart. start
 * records both values and begins ticking, while resume recomputes what is left from the wall clock
 * and carries on ticking. Ticks are posted once a second on a main-looper Handler and reported to
 * the current TickListener. reset clears the stored values and all pending posts, while stop halts
 * ticking but keeps the stored values.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class VerifyCodeTimer {
   /**
    * Created on the first getInstance call and kept for the life of the process.
    */
   private static VerifyCodeTimer instance;
   private Handler handler = new Handler(Looper.getMainLooper());
   /**
    * In-memory flag only; after a process restart it is false even while isCounting, which reads
    * the stored values, is still true.
    */
   private boolean running = false;
   private VerifyCodeTimer.TickListener tickListener;

   private VerifyCodeTimer() {
   }

   public static VerifyCodeTimer getInstance() {
      if (instance == null) {
         instance = new VerifyCodeTimer();
      }

      return instance;
   }

   private void startDefault(Context context) {
      this.scheduleTick(context, 60);
   }

   /**
    * Reports seconds at once, then posts a runnable that counts down by one each second. With 60,
    * onTick(60) fires now and onTick(59) a second later. After the sixtieth second the count
    * reaches 0 and onFinish fires instead of onTick(0). With 0 or less, only the immediate onTick
    * happens.
    */
   private void scheduleTick(Context context, int seconds) {
      if (this.tickListener != null) {
         this.tickListener.onTick(seconds);
      }

      if (seconds > 0) {
         this.handler.postDelayed(new Runnable() {
            int remaining;

            {
               this.remaining = seconds;
            }

            @Override
            public void run() {
               --this.remaining;
               if (this.remaining > 0) {
                  if (VerifyCodeTimer.this.tickListener != null) {
                     VerifyCodeTimer.this.tickListener.onTick(this.remaining);
                  }

                  VerifyCodeTimer.this.handler.postDelayed(this, 1000L);
               } else {
                  // reset runs before onFinish, so the stored values are already cleared and
                  // isCounting reports false inside the callback.
                  VerifyCodeTimer.this.running = false;
                  VerifyCodeTimer.this.reset(context);
                  if (VerifyCodeTimer.this.tickListener != null) {
                     VerifyCodeTimer.this.tickListener.onFinish();
                  }
               }
            }
         }, 1000L);
      }

   }

   public void reset(Context context) {
      this.running = false;
      // apply updates the in-memory preferences at once and writes to disk in the background.
      context.getSharedPreferences("countdown_prefs", 0).edit().remove("vfcode_start_time").remove("vfcode_total_time").apply();
      Handler currentHandler = this.handler;
      if (currentHandler != null) {
         // A null token removes every pending callback and message on this handler, which ends any
         // tick chain.
         currentHandler.removeCallbacksAndMessages((Object)null);
      }

   }

   /**
    * Returns 0 when no start time is stored; otherwise the stored total minus whole elapsed
    * seconds, floored at 0. Started 25.9 seconds ago with a total of 60: elapsed is 25, so the
    * result is 35.
    */
   public int getRemainingSeconds(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("countdown_prefs", 0);
      long startTime = prefs.getLong("vfcode_start_time", 0L);
      int totalTime = prefs.getInt("vfcode_total_time", 60);
      if (startTime > 0L) {
         int elapsed = (int)((System.currentTimeMillis() - startTime) / 1000L);
         return Math.max(0, totalTime - elapsed);
      } else {
         return 0;
      }
   }

   public boolean isCounting(Context context) {
      return this.getRemainingSeconds(context) > 0;
   }

   public boolean isRunning() {
      return this.running;
   }

   /**
    * The listener is stored even when no start time exists, in which case nothing else happens. A
    * countdown that has already run out is cleared and reported through onFinish.
    */
   public void resume(Context context, VerifyCodeTimer.TickListener listener) {
      this.tickListener = listener;
      SharedPreferences prefs = context.getSharedPreferences("countdown_prefs", 0);
      long startTime = prefs.getLong("vfcode_start_time", 0L);
      int totalTime = prefs.getInt("vfcode_total_time", 60);
      if (startTime > 0L) {
         int remaining = totalTime - (int)((System.currentTimeMillis() - startTime) / 1000L);
         if (remaining > 0) {
            this.running = true;
            this.scheduleTick(context, remaining);
         } else {
            this.reset(context);
            if (listener != null) {
               listener.onFinish();
            }
         }
      }

   }

   public void start(Context context, VerifyCodeTimer.TickListener listener) {
      this.tickListener = listener;
      // Overwrites any earlier start time, so the countdown restarts from 60.
      context.getSharedPreferences("countdown_prefs", 0).edit().putLong("vfcode_start_time", System.currentTimeMillis()).putInt("vfcode_total_time", 60).apply();
      this.running = true;
      this.startDefault(context);
   }

   /**
    * The stored values are kept, so getRemainingSeconds keeps counting down and a later resume can
    * pick up the remaining time.
    */
   public void stop() {
      this.running = false;
      Handler currentHandler = this.handler;
      if (currentHandler != null) {
         currentHandler.removeCallbacksAndMessages((Object)null);
      }

      this.tickListener = null;
   }

   /**
    * onTick receives the seconds left; onFinish follows the last tick, or a resume that finds the
    * time already used up.
    */
   public interface TickListener {
      void onFinish();

      void onTick(int seconds);
   }
}
