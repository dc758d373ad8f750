package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {

   static final String TAG = TaskExecutor.class.getSimpleName();

   private final ExecutorService executor;

   public TaskExecutor(ExecutorService executor) {
      this.executor = executor;
   }

   public void execute(final Runnable task) {
      executor.submit(new SafeRunnable(
              this, task));
   }

   public void shutdown() {
      executor.shutdown();
   }
}
