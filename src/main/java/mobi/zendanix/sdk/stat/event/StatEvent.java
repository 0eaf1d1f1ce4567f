/*
 * Holds a type code, the construction time in epoch milliseconds and the values array as passed,
 * which getValues returns without copying.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 统计事件的基类: 事件类型, 发生时间与事件的各项数值
 */
public abstract class StatEvent {
	private int type;
	private long time;
	private Object[] values;

	protected StatEvent(int type, Object... values) {
		this.type = type;
		this.time = System.currentTimeMillis();
		this.values = values;
	}

	public int getType() {
		return this.type;
	}

	public long getTime() {
		return this.time;
	}

	public Object[] getValues() {
		return this.values;
	}
}
