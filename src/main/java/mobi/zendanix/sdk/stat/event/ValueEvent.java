/*
 * Builds the type-12 event from an id, an attribute map and the int value.
 */
package mobi.zendanix.sdk.stat.event;

import java.util.HashMap;

/**
 * 计数事件
 */
public class ValueEvent extends StatEvent {

	public ValueEvent(String id, HashMap<String, String> attributes, int value) {
		super(12, id, attributes, value);
	}
}
