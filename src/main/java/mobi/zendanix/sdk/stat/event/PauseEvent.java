/*
 * Builds the type-14 event from the activity's runtime class name; a null activity throws.
 */
package mobi.zendanix.sdk.stat.event;

import android.app.Activity;

/**
 * 页面离开事件, 记下页面的类名
 */
public class PauseEvent extends StatEvent {

	public PauseEvent(Activity activity) {
		super(14, activity.getClass().getName());
	}
}
