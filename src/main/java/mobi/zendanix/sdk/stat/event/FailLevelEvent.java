/*
 * Builds the type-4 event, whose only value is the level string.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 关卡失败事件
 */
public class FailLevelEvent extends StatEvent {

	public FailLevelEvent(String level) {
		super(4, level);
	}
}
