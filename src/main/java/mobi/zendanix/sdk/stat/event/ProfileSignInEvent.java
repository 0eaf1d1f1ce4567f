/*
 * Builds the type-8 event with the sign-in type followed by the id.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 玩家登录事件
 */
public class ProfileSignInEvent extends StatEvent {

	public ProfileSignInEvent(String type, String id) {
		super(8, type, id);
	}
}
