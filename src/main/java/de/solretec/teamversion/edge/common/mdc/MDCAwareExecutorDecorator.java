/*
 * Wraps an ExecutorService so that each submitted task runs with a caller-supplied MDC context
 * map, and returns Guava ListenableFutures so that completion callbacks can be attached.
 */
package de.solretec.teamversion.edge.common.mdc;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.MDC;

public class MDCAwareExecutorDecorator {

  protected final ExecutorService DECORATED_EXECUTOR;

  public MDCAwareExecutorDecorator(final ExecutorService executor) {
    DECORATED_EXECUTOR = executor;
  }

  public ListenableFuture<?> submit(final Runnable task, final Map<String, String> context) {
    return submit(task, null, context);
  }

  public ListenableFuture<?> submit(final Runnable task, final Runnable actionAfter,
      final Map<String, String> context) {
    final ListenableFuture<?> future = JdkFutureAdapters
        .listenInPoolThread(DECORATED_EXECUTOR.submit(() -> {
          // With a null context, the task runs with whatever MDC the worker thread already has.
          if (context != null) {
            MDC.setContextMap(context);
          }

          try {
            task.run();
          } finally {
            // Clears every entry, including any the task added, so pooled threads do not carry
            // context into their next task.
            MDC.clear();
          }
        }));

    if (actionAfter != null) {
      // actionAfter runs on the same executor once the future completes, whether by success,
      // failure or cancellation, and it runs without the context map.
      future.addListener(actionAfter, DECORATED_EXECUTOR);
    }

    return future;
  }

  public void shutdown() {
    DECORATED_EXECUTOR.shutdown();
  }

}
