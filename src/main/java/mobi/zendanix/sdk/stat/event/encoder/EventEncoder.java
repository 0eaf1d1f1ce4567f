/*
 * Turns a StatEvent into bytes: a fixed-width type and time, then each value tagged in order. A
 * map is written as its entry count and then each key and value, which pass through the same
 * tagging recursively. A value that is not an Integer, Double or Map, such as a Long, is written
 * as its toString text.
 */
package mobi.zendanix.sdk.stat.event.encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import mobi.zendanix.sdk.stat.event.StatEvent;

/**
 * 事件编码器: 类型, 时间, 然后逐个写入带标记的数值
 * (I 整数, D 小数, S 字符串, M 属性表: 个数与各对键值, N 空)
 */
public class EventEncoder {

	/**
	 * No flush is needed, because DataOutputStream does not buffer. For example, a use event of
	 * potion, 2, 10.0 takes 9 + 5 + 9 bytes after the 12-byte type and time, 35 in all.
	 */
	public byte[] encode(StatEvent event) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bos);
		output.writeInt(event.getType());
		output.writeLong(event.getTime());
		for (Object value : event.getValues()) {
			this.write(output, value);
		}
		return bos.toByteArray();
	}

	private void write(DataOutputStream output, Object value) throws IOException {
		if (value instanceof Integer) {
			output.writeByte('I');
			output.writeInt((Integer) value);
		} else if (value instanceof Double) {
			output.writeByte('D');
			output.writeDouble((Double) value);
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			output.writeByte('M');
			output.writeInt(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				this.write(output, entry.getKey());
				this.write(output, entry.getValue());
			}
		} else if (value != null) {
			output.writeByte('S');
			// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
			output.writeUTF(value.toString());
		} else {
			output.writeByte('N');
		}
	}
}
