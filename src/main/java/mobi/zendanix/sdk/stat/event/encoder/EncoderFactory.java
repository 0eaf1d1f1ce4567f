/*
 * Lazily creates one shared factory under the class lock and never reads the context argument.
 * Callers must null-check getEncoder, since type 0 or 15 gives null.
 */
package mobi.zendanix.sdk.stat.event.encoder;

import android.content.Context;

public class EncoderFactory {

	private static EncoderFactory instance;
	private EventEncoder encoder = new EventEncoder();

	public static synchronized EncoderFactory getInstance(Context context) {
		if (instance == null) {
			instance = new EncoderFactory();
		}
		return instance;
	}

	/**
	 * 事件类型 1 至 14 共用一个编码器, 未知的类型没有编码器
	 */
	public EventEncoder getEncoder(int type) {
		return type >= 1 && type <= 14 ? this.encoder : null;
	}
}
