/*
 * Base for Runnables scheduled by AlarmTimer. Each task takes its id from a shared atomic counter
 * at construction. The repeat flag and period default to false and 0, and are volatile so that one
 * thread can set them while another reads them.
 */
package mobi.zendanix.sdk.stat.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AlarmTimer 安排的作业, 编号从 1 起各不相同
 */
public abstract class AlarmTask implements Runnable {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	/**
	 * getAndIncrement wraps to negative after Integer.MAX_VALUE tasks.
	 */
	private int id = nextId.getAndIncrement();
	private volatile boolean repeating;
	private volatile long period;

	public int getId() {
		return this.id;
	}

	public boolean isRepeating() {
		return this.repeating;
	}

	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}

	public long getPeriod() {
		return this.period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}
}
