/*
 * Holds one device id string, set once through the constructor.
 */
package mobi.zendanix.sdk.stat.util;

public class DeviceInfo {

	private String deviceId;

	public DeviceInfo(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}
}
