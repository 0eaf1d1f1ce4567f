/*
 * Builds the type-10 event; the int level is boxed to an Integer, which the encoder tags I.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 玩家等级事件
 */
public class SetPlayerLevelEvent extends StatEvent {

	public SetPlayerLevelEvent(int level) {
		super(10, level);
	}
}
