/*
 * Static helpers over Android system services: network state from ConnectivityManager, and the
 * device id from the secure ANDROID_ID setting.
 */
package mobi.zendanix.sdk.stat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class SystemUtils {

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network at all counts as not connected.
		return info != null && info.isConnected();
	}

	public static DeviceInfo getDeviceInfo(Context context) {
		// An unset ANDROID_ID gives a DeviceInfo holding null.
		return new DeviceInfo(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
