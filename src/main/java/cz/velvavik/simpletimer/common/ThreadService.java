/*
 * Hands each runnable to one shared cached pool, which reuses an idle thread or else starts a new
 * one, so execute returns at once.
 */
package cz.velvavik.simpletimer.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the JavaFX application thread.
 */
public final class ThreadService {

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  private ThreadService() {
  }

  public static void execute(Runnable runnable) {
    EXECUTOR.execute(runnable);
  }
}
