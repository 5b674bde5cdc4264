/*
 * Buffers items added from any thread and hands them to the consumer as one list after a delay, on
 * the handler's thread. The first item after a flush posts a delayed Runnable, and later items
 * join the same list until it runs. drain swaps in a fresh list under the lock, so items added
 * while the consumer runs go into the next batch.
 */
package ch.dordario.apgconnect.util;

import android.os.Handler;
import android.support.annotation.NonNull;

import ch.dordario.apgconnect.util.mapping.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Collect items from multiple sources and consume them in batches after a given delay.
 * Using the {@link #add} method it is possible to add multiple items at once.
 */
public class DelayedBatcher<T> {

  private final Handler handler;
  private final Consumer<ArrayList<T>> consumer;
  private final long delayMillis;

  private ArrayList<T> items;
  private Runnable pendingFlush;

  private DelayedBatcher(Handler handler, Consumer<ArrayList<T>> consumer, long delayMillis) {
    this.handler = handler;
    this.consumer = consumer;
    this.delayMillis = delayMillis;

    reset();
  }

  public void add(Collection<? extends T> newItems) {
    boolean schedule;
    synchronized (this) {
      items.addAll(newItems);
      final int itemsSize = items.size();
      // For example, adding [a] makes the size 1 and schedules a flush. Adding [b] before the
      // delay ends makes the size 2 with a flush already pending, so nothing is rescheduled and
      // the consumer gets [a, b]. An empty collection never schedules.
      schedule = itemsSize == 1 || (itemsSize > 0 && pendingFlush == null);
    }

    if (schedule) {
      schedule();
    }
  }

  private void cancelPending() {
    if (pendingFlush != null) {
      handler.removeCallbacks(pendingFlush);
      pendingFlush = null;
    }
  }

  /**
   * Cancels any pending flush before posting, so at most one flush is queued.
   */
  private synchronized void schedule() {
    cancelPending();
    pendingFlush = new Runnable() {
      @Override public void run() {
        consumer.accept(drain());
      }
    };
    handler.postDelayed(pendingFlush, delayMillis);
  }

  @NonNull private ArrayList<T> drain() {
    ArrayList<T> drained;
    synchronized (this) {
      drained = this.items;
      reset();
      // The flush that called this is done, so the next add schedules a new one.
      pendingFlush = null;
    }
    return drained;
  }

  private void reset() {
    items = new ArrayList<>(1);
  }

  public static class Builder<T> {

    private Handler handler;
    private ArrayList<T> items;
    private Consumer<ArrayList<T>> consumer;
    private long delayMillis = 0;

    public @NonNull DelayedBatcher<T> build() {
      ensureItems();
      if (handler == null) {
        // A default Handler binds to the calling thread's Looper, so build must run on a thread
        // that has one.
        handler = new Handler();
      }
      if (consumer != null) {
        return new DelayedBatcher<>(handler, consumer, delayMillis);
      } else {
        throw new IllegalArgumentException("Action is not set!");
      }
    }

    @SuppressWarnings("WeakerAccess")
    public Builder<T> setConsumer(Consumer<ArrayList<T>> consumer) {
      this.consumer = consumer;
      return this;
    }

    @SuppressWarnings("WeakerAccess")
    public Builder<T> setHandler(Handler handler) {
      this.handler = handler;
      return this;
    }

    @SuppressWarnings("WeakerAccess") public Builder<T> setDelay(TimeUnit unit, long delay) {
      this.delayMillis = unit.toMillis(delay);
      return this;
    }

    private void ensureItems() {
      if (items == null) {
        items = new ArrayList<>();
      }
    }
  }
}
