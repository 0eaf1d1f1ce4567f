/*
 * Builds the type-6 event with item, count, cash and source values.
 */
package mobi.zendanix.sdk.stat.event;

/**
 * 赠送事件
 */
public class BonusEvent extends StatEvent {

	public BonusEvent(String item, int count, double cash, int source) {
		super(6, item, count, cash, source);
	}
}
