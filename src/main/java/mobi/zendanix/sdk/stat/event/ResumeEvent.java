/*
 * Builds the type-13 event from the activity's runtime class name.
 */
package mobi.zendanix.sdk.stat.event;

import android.app.Activity;

/**
 * 页面进入事件, 记下页面的类名
 */
public class ResumeEvent extends StatEvent {

	public ResumeEvent(Activity activity) {
		super(13, activity.getClass().getName());
	}
}
