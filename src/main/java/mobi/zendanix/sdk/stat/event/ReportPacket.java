/*
 * Holds an upload header and serializes it as three modified-UTF strings, each with a two-byte
 * length prefix, in this order: package name, device id, extra. All three setters must run before
 * getBytes.
 */
package mobi.zendanix.sdk.stat.event;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 上传报文头: 应用包名, 设备号与附加信息
 */
public class ReportPacket {
	private String packageName;
	private String deviceId;
	private String extra;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * writeUTF throws NullPointerException for an unset field. For example, "a.b", "d" and "" take
	 * 2+3, 2+1 and 2+0 bytes, 10 in all.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bos);
		output.writeUTF(this.packageName);
		output.writeUTF(this.deviceId);
		output.writeUTF(this.extra);
		return bos.toByteArray();
	}
}
