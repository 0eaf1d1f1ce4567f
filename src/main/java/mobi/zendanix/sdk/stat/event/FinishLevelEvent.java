/*
 * Builds the type-3 event holding the given level string as its value.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 关卡完成事件
 */
public class FinishLevelEvent extends StatEvent {

	public FinishLevelEvent(String level) {
		super(3, level);
	}
}
