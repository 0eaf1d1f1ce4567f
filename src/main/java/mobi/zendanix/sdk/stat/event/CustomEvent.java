/*
 * Builds the type-11 event from an id and an attribute map.
 */
package mobi.zendanix.sdk.stat.event;

import java.util.HashMap;

/**
 * 自定义事件
 */
public class CustomEvent extends StatEvent {

	public CustomEvent(String id, HashMap<String, String> attributes) {
		super(11, id, attributes);
	}
}
