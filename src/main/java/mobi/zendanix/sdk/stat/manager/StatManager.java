/*
 * Holds one process-wide event queue, created lazily without reading the context. Draining swaps
 * in a new list under the same lock as addEvent. After adding A and B, a drain returns [A, B], and
 * the next drain returns an empty list, not null.
 */
package mobi.zendanix.sdk.stat.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.zendanix.sdk.stat.event.StatEvent;

/**
 * 待上传事件的队列
 */
public class StatManager {

	private static StatManager instance;
	private List<StatEvent> events = new ArrayList<StatEvent>();

	public static synchronized StatManager getInstance(Context context) {
		if (instance == null) {
			instance = new StatManager();
		}
		return instance;
	}

	public synchronized void addEvent(StatEvent event) {
		this.events.add(event);
	}

	/**
	 * 取出尚未上传的事件, 每个事件只交出一次
	 */
	public synchronized List<StatEvent> getPendingEvents() {
		List<StatEvent> pending = this.events;
		this.events = new ArrayList<StatEvent>();
		return pending;
	}
}
