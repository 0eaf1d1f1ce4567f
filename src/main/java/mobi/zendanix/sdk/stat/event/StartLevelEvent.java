/*
 * Builds the type-2 event holding the given level string.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 关卡开始事件
 */
public class StartLevelEvent extends StatEvent {

	public StartLevelEvent(String level) {
		super(2, level);
	}
}
