/*
 * Builds the type-1 event, with an empty value array.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 会话开始事件
 */
public class SessionStartEvent extends StatEvent {

	public SessionStartEvent() {
		super(1);
	}
}
