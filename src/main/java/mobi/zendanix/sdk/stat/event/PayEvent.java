/*
 * Builds the type-5 event, with values in argument order: cash, item, source, price, count.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 付费事件
 */
public class PayEvent extends StatEvent {

	public PayEvent(double cash, String item, int source, double priceInVirtualCurrency, int count) {
		super(5, cash, item, source, priceInVirtualCurrency, count);
	}
}
