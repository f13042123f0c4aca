/*
 * Tracks running work as WatchTargets keyed by caller-supplied objects and lets listeners judge
 * them on a timer. register, start, reset and unregister update the target and then notify the
 * listeners. A Trigger ticks repeatedly; on each tick it measures how long each started target has
 * run and samples its thread's stack, then offers the target to each listener's accept and
 * process. The target map is shared by caller threads and tick threads and is only touched under
 * lock.
 */
package com.qihoo.sdk.report.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.qihoo.sdk.report.header.CommonUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WatchMonitor {
	/**
	 * Copy-on-write list: lifecycle calls and ticks iterate it without the lock, and each
	 * iteration works on a snapshot.
	 */
	final List listeners;
	Trigger trigger;
	final ExecutorService executor;
	/**
	 * Weak keys let an entry disappear once its key object is no longer referenced elsewhere;
	 * WeakHashMap is not thread-safe, hence the lock.
	 */
	private final Map targets = new WeakHashMap();
	private final Object lock;

	public WatchMonitor() {
		lock = new Object();
		listeners = new CopyOnWriteArrayList();
		executor = CommonUtil.getExecutor();
	}

	final void register(Object key) {
		// The stack of the registering thread is captured here, at the call site, and handed to
		// the target.
		final WatchTarget watchTarget = new WatchTarget(Thread.currentThread().getStackTrace(), key);
		synchronized (this.lock) {
			// Registering a key again replaces its target without stopping the old one.
			targets.put(key, watchTarget);
		}

		// Listeners are notified outside the lock, so a slow listener does not hold up other
		// lifecycle calls.
		Iterator it = this.listeners.iterator();
		while (it.hasNext()) {
			WatchListener listener1 = (WatchListener) it.next();
			listener1.onTargetRegistered(watchTarget);
		}
	}

	final void start(Object key) {
		// start and reset read the map under the lock; an unknown key is ignored.
		WatchTarget watchTarget;
		synchronized (this.lock) {
			watchTarget = (WatchTarget) targets.get(key);
		}
		if (watchTarget != null) {
			watchTarget.start();
			Iterator it = this.listeners.iterator();

			while (it.hasNext()) {
				WatchListener listener1 = (WatchListener) it.next();
				listener1.onTargetStarted(watchTarget);
			}
		}
	}

	final void reset(Object key) {
		WatchTarget watchTarget;
		synchronized (this.lock) {
			watchTarget = (WatchTarget) targets.get(key);
		}
		if (watchTarget != null) {
			watchTarget.reset();
			Iterator it = this.listeners.iterator();
			while (it.hasNext()) {
				WatchListener listener1 = (WatchListener) it.next();
				listener1.onTargetReset(watchTarget);
			}
		}

	}

	final void unregister(Object key) {
		WatchTarget watchTarget;
		synchronized (this.lock) {
			watchTarget = (WatchTarget) targets.get(key);
		}
		if (watchTarget != null) {
			// The target is stopped before it leaves the map, and listeners hear of it only after
			// removal, so later ticks no longer see it.
			watchTarget.stop();
			synchronized (this.lock) {
				targets.remove(key);
			}

			Iterator it = this.listeners.iterator();
			while (it.hasNext()) {
				WatchListener listener1 = (WatchListener) it.next();
				listener1.onTargetStopping(watchTarget);
			}
		}
	}
	public interface WatchListener {
		boolean accept(WatchTarget target);

		void process(WatchTarget target);

		void onTargetStopping(WatchTarget target);

		void onTargetStarted(WatchTarget target);

		void onTargetRegistered(WatchTarget target);

		void onTargetReset(WatchTarget target);
	}

	public interface Trigger {
		void start();
	}

	final class TimeTickTrigger implements Trigger {
		private final Context context;

		TimeTickTrigger(Context context) {
			this.context = context;
		}

		@Override
		public final void start() {
			// The system broadcasts TIME_TICK once a minute, and the receiver runs on the main
			// thread, so the tick work is handed to the executor.
			IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					executor.submit(new Runnable() {
						@Override
						public final void run() {
							try {
								CommonUtil.logDebug("TargetWatchersMonitor", "tickWatchers");
								// accept and process run while the lock is held, so lifecycle
								// calls on other threads wait until the whole pass ends.
								synchronized (lock) {
									Collection targetCollection = targets.values();
									Iterator targetIterator = targetCollection.iterator();
									while (targetIterator.hasNext()) {
										WatchTarget target = (WatchTarget) targetIterator.next();
										// A target with a negative startTime is not timed or
										// sampled, yet it is still offered to every listener with
										// its previous tickTime.
										if (target.startTime >= 0L) {
											target.tickTime = SystemClock.elapsedRealtime() - target.startTime;
											target.tickStack = target.thread.getStackTrace();
										}
										Iterator listenerIterator = listeners.iterator();

										while (listenerIterator.hasNext()) {
											WatchListener listener1 = (WatchListener) listenerIterator.next();
											if (listener1.accept(target)) {
												listener1.process(target);
											}
										}
									}
								}
							} catch (Throwable ex) {
								CommonUtil.logError("TargetWatchersMonitor", "onReceive", ex);
							}

						}
					});
				}
			}, filter);
		}
	}

	final class PeriodicTrigger implements Trigger {
		private volatile ScheduledFuture future;
		/**
		 * Owns a separate single thread rather than the shared executor used by TimeTickTrigger.
		 */
		private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		private final int intervalSeconds = 5;

		@Override
		public final void start() {
			if (this.future == null) {
				// Runs at once and then every five seconds, and a second start call schedules
				// nothing. Catching Throwable inside run matters, because scheduleAtFixedRate
				// cancels all later runs once a run throws.
				this.future = this.scheduler.scheduleAtFixedRate(new Runnable() {
					@Override
					public final void run() {
						try {
							CommonUtil.logDebug("TargetWatchersMonitor", "tickWatchers");
							synchronized (lock) {
								Collection targetCollection = targets.values();
								Iterator targetIterator = targetCollection.iterator();

								while (targetIterator.hasNext()) {
									WatchTarget target = (WatchTarget) targetIterator.next();
									if (target.startTime >= 0L) {
										target.tickTime = SystemClock.elapsedRealtime() - target.startTime;
										target.tickStack = target.thread.getStackTrace();
									}
									Iterator listenerIterator = listeners.iterator();

									while (listenerIterator.hasNext()) {
										WatchListener listener1 = (WatchListener) listenerIterator.next();
										if (listener1.accept(target)) {
											listener1.process(target);
										}
									}
								}
							}
						} catch (Throwable ex) {
							CommonUtil.logError("TargetWatchersMonitor", "run", ex);
						}

					}
				}, 0L, intervalSeconds, TimeUnit.SECONDS);
			}
		}
	}
}
