/*
 * Builds the type-9 event, which carries an empty value array.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 玩家登出事件
 */
public class ProfileSignOffEvent extends StatEvent {

	public ProfileSignOffEvent() {
		super(9);
	}
}
