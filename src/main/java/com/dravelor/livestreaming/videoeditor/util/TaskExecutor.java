/*
 * Process-wide singleton that runs background work on a fixed thread pool and posts callbacks to
 * Handlers. Callbacks go either to the main thread or to the thread that first loaded this class.
 */
package com.dravelor.livestreaming.videoeditor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
   private static final int CORE_POOL_SIZE;
   private static TaskExecutor instance = null;
   private static final TimeUnit keepAliveUnit;
   /**
    * Created during static initialization, so it binds to the Looper of whichever thread first
    * uses TaskExecutor. That thread needs a Looper, or the Handler constructor throws.
    */
   private final Handler handler = new Handler();
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
   private final ThreadPoolExecutor threadPool;

   static {
      Runtime.getRuntime().availableProcessors();
      CORE_POOL_SIZE = 8;
      keepAliveUnit = TimeUnit.SECONDS;
      instance = new TaskExecutor();
   }

   private TaskExecutor() {
      // Core and maximum size are both 8 with an unbounded queue, so at most 8 tasks run at once
      // and the rest wait. The 1-second keep-alive does not shrink core threads.
      this.threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 1L, keepAliveUnit, this.taskQueue);
   }

   public static TaskExecutor getInstance() {
      return instance;
   }

   public void execute(Runnable runnable) {
      this.threadPool.execute(runnable);
   }

   public void runOnMainThread(Runnable runnable) {
      this.mainHandler.post(runnable);
   }

   public void postDelayed(Runnable runnable, long delayMillis) {
      this.handler.postDelayed(runnable, delayMillis);
   }

   /**
    * Cancels only runnables posted through postDelayed, because runOnMainThread uses a different
    * Handler.
    */
   public void removeCallbacks(Runnable runnable) {
      this.handler.removeCallbacks(runnable);
   }
}
