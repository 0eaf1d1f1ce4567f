/*
 * Builds the type-7 event with item, count and price, in that order.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 消耗事件
 */
public class UseEvent extends StatEvent {

	public UseEvent(String item, int count, double price) {
		super(7, item, count, price);
	}
}
