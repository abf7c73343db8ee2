/*
 * Wraps tasks so that each successful run bumps a shared counter and fires a progress event,
 * carrying that count and the current progress source, to the registered progress listeners. The
 * listener registry arrives by injection and must be set before any wrapped task finishes or a
 * listener is added. setProgressSrc is meant to precede each batch.
 */
package com.dormelio.framework.moduleloading;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutionMonitor {

  private ListenerRegistry<ProgressListener> progressListeners;
  private AtomicInteger progress = new AtomicInteger();
  private ProgressSrc src;

  @Inject
  public void initPorgressListeners(final ListenerRegistry<ProgressListener> progressListeners) {
    this.progressListeners = progressListeners;
  }

  public void setProgressSrc(final ProgressSrc src) {
    this.src = src;
    progress.set(0);
  }

  /**
   * The wrappers come back in the same order as the given tasks, one wrapper per task.
   */
  public List<Runnable> instrument(final List<Runnable> runnables) {
    List<Runnable> wrappedRunnables = new ArrayList<>(runnables.size());
    for (Runnable r : runnables) {
      wrappedRunnables.add(wrap(r));
    }

    return wrappedRunnables;
  }

  private Runnable wrap(final Runnable r) {
    return new Runnable() {

      @Override
      public void run() {
        // A task that throws never reaches ran(), so it adds nothing to the count.
        r.run();
        ran();
      }
    };
  }

  private void ran() {
    // The counter is atomic so tasks finishing on different threads each get a distinct count. It
    // is reset whenever a new progress source is set, so each batch counts from zero.
    final ProgressEvent event = new ProgressEvent(progress.addAndGet(1), src);
    progressListeners.fire(new FiringFunctor<ProgressListener>() {

      @Override
      public void fire(final ProgressListener listener) {
        listener.progressUpdated(event);
      }
    });
  }

  public void addProgressListener(final ProgressListener pl) {
    progressListeners.add(pl);
  }

}
