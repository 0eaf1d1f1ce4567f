/*
 * Records gameplay, purchase and profile events through a shared StatManager and uploads the
 * pending ones from a timer task. Binding does all the setup: it creates the manager, queues a
 * session-start event, schedules the upload task every 30 seconds on AlarmTimer and starts
 * tracking connectivity. The public event methods throw IllegalStateException until that has
 * happened. Each upload run proceeds only while the connectivity flag is true, builds a
 * deflate-compressed body and POSTs it. Destroying the service unregisters the receiver and stops
 * the task from repeating.
 */
package mobi.zendanix.sdk.stat.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import mobi.zendanix.sdk.stat.event.BonusEvent;
import mobi.zendanix.sdk.stat.event.CustomEvent;
import mobi.zendanix.sdk.stat.event.FailLevelEvent;
import mobi.zendanix.sdk.stat.event.FinishLevelEvent;
import mobi.zendanix.sdk.stat.event.PauseEvent;
import mobi.zendanix.sdk.stat.event.PayEvent;
import mobi.zendanix.sdk.stat.event.ProfileSignInEvent;
import mobi.zendanix.sdk.stat.event.ProfileSignOffEvent;
import mobi.zendanix.sdk.stat.event.ReportPacket;
import mobi.zendanix.sdk.stat.event.ResumeEvent;
import mobi.zendanix.sdk.stat.event.SessionStartEvent;
import mobi.zendanix.sdk.stat.event.SetPlayerLevelEvent;
import mobi.zendanix.sdk.stat.event.StartLevelEvent;
import mobi.zendanix.sdk.stat.event.StatEvent;
import mobi.zendanix.sdk.stat.event.UseEvent;
import mobi.zendanix.sdk.stat.event.ValueEvent;
import mobi.zendanix.sdk.stat.event.encoder.EncoderFactory;
import mobi.zendanix.sdk.stat.event.encoder.EventEncoder;
import mobi.zendanix.sdk.stat.manager.StatManager;
import mobi.zendanix.sdk.stat.util.AlarmTask;
import mobi.zendanix.sdk.stat.util.AlarmTimer;
import mobi.zendanix.sdk.stat.util.DeviceInfo;
import mobi.zendanix.sdk.stat.util.SystemUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StatService extends Service {
	/**
	 * Set only in onBind, so it stays null until a client has bound; ensureInitialized relies on
	 * that.
	 */
	private StatManager statManager;
	/**
	 * Written by ConnectivityReceiver and read by ReportTask on an AlarmTimer executor thread. It
	 * starts false until onBind reads the current state.
	 */
	private boolean networkConnected = false;
	/**
	 * Looked up on the first upload and reused on every later one.
	 */
	private String deviceId;
	private ConnectivityReceiver receiver;
	private ReportTask reportTask;

	/**
	 * Every method that builds an event calls this first. The overloads that only delegate rely on
	 * the method they call to do the check.
	 */
	private void ensureInitialized() {
		if (statManager == null)
			throw new IllegalStateException("Service is not initialized!");
	}

	public void bonus(double cash, int source) {
		// Shortcut that records one "coin" item as the bonus.
		bonus("coin", 1, cash, source);
	}

	public void bonus(String item, int count, double cash, int source) {
		ensureInitialized();
		BonusEvent event = new BonusEvent(item, count, cash, source);
		statManager.addEvent(event);
	}

	public void failLevel(String level) {
		ensureInitialized();
		FailLevelEvent event = new FailLevelEvent(level);
		statManager.addEvent(event);
	}

	public void finishLevel(String level) {
		ensureInitialized();
		FinishLevelEvent event = new FinishLevelEvent(level);
		statManager.addEvent(event);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The setup lives here rather than in onCreate, so the event methods work only after a
		// client has bound.
		statManager = StatManager.getInstance(getApplicationContext());

		SessionStartEvent sessionStartEvent = new SessionStartEvent();
		statManager.addEvent(sessionStartEvent);

		reportTask = new ReportTask();
		// A delay of 0 makes the first upload attempt fire at once, and 30 * 1000 ms gives 30
		// seconds between attempts.
		AlarmTimer.getInstance(this.getApplicationContext()).schedule(reportTask,
				0, 30 * 1000);

		// 初始化网络状况监听器
		Context context = this.getApplicationContext();
		// Seeds the flag from the current network state rather than waiting for a connectivity
		// broadcast.
		networkConnected = SystemUtils.isNetworkConnected(context);

		receiver = new ConnectivityReceiver();
		context.registerReceiver(receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Clients call LocalBinder.getService to reach the event methods directly in the same
		// process.
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		// Only onBind sets receiver, so a service that was never bound skips this block.
		// Cancelling only clears the task's repeating flag: the alarm already set still fires
		// once, and AlarmTimer then drops the task.
		if (receiver != null) {
			getApplicationContext().unregisterReceiver(receiver);
			AlarmTimer.getInstance(getApplicationContext()).cancel(reportTask);
		}
		super.onDestroy();
	}

	public void onEvent(String id) {
		// Passes null attributes through to CustomEvent.
		onEvent(id, null);
	}

	public void onEvent(String id, HashMap<String, String> attributes) {
		ensureInitialized();
		CustomEvent event = new CustomEvent(id, attributes);
		statManager.addEvent(event);
	}

	public void onEventValue(String id, HashMap<String, String> attributes,
			int value) {
		ensureInitialized();
		ValueEvent valueEvent = new ValueEvent(id, attributes, value);
		statManager.addEvent(valueEvent);
	}

	public void onEventValue2(String id, int value) {
		// Same as onEventValue, but with null attributes.
		onEventValue(id, null, value);
	}

	public void onPause(Activity activity) {
		ensureInitialized();
		PauseEvent event = new PauseEvent(activity);
		statManager.addEvent(event);
	}

	public void onProfileSignIn(String id) {
		// Uses an empty string as the profile type.
		onProfileSignIn("", id);
	}

	public void onProfileSignIn(String type, String id) {
		ensureInitialized();
		ProfileSignInEvent event = new ProfileSignInEvent(type, id);
		statManager.addEvent(event);
	}

	public void onProfileSignOff() {
		ensureInitialized();
		ProfileSignOffEvent event = new ProfileSignOffEvent();
		statManager.addEvent(event);
	}

	public void onResume(Activity activity) {
		ensureInitialized();
		ResumeEvent event = new ResumeEvent(activity);
		statManager.addEvent(event);
	}

	public void pay(double cash, int source, int coin) {
		// Records a purchase with no item name and a virtual-currency price of 0.0, passing coin
		// as the count.
		pay(cash, "", source, 0.0, coin);
	}

	public void pay(double cash, String item, int source,
			double priceInVirtualCurrency, int count) {
		ensureInitialized();
		PayEvent event = new PayEvent(cash, item, source,
				priceInVirtualCurrency, count);
		statManager.addEvent(event);
	}

	public void setPlayerLevel(int level) {
		ensureInitialized();
		SetPlayerLevelEvent event = new SetPlayerLevelEvent(level);
		statManager.addEvent(event);
	}

	public void startLevel(String level) {
		ensureInitialized();
		StartLevelEvent event = new StartLevelEvent(level);
		statManager.addEvent(event);
	}

	public void use(String item, int count, double price) {
		ensureInitialized();
		UseEvent event = new UseEvent(item, count, price);
		statManager.addEvent(event);
	}

	/**
	 * 网络连接状态监听器
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo info = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Only DISCONNECTED and CONNECTED change the flag. Intermediate states such as
				// CONNECTING leave the last value in place.
				State state = info.getState();
				switch (state) {
				case DISCONNECTED:
					networkConnected = false;
					break;
				case CONNECTED:
					networkConnected = true;
					break;
				}
			}
		}
	}

	/**
	 * 数据上传任务
	 */
	private class ReportTask extends AlarmTask {

		@Override
		public void run() {
			// When offline the whole run is skipped, and nothing is fetched from StatManager.
			if (networkConnected) {
				try {
					List<StatEvent> events = statManager.getPendingEvents();
					// A null or empty list means there is nothing to send, so no request is made.
					if (events != null && events.size() > 0) {
						try {
							// 4096 is only the starting buffer size, and the buffer grows as
							// needed.
							ByteArrayOutputStream bos = new ByteArrayOutputStream(
									4096);
							// 创建deflate压缩输出流
							DataOutputStream doutput = new DataOutputStream(
									new DeflaterOutputStream(bos));

							// 写入报文头
							ReportPacket packet = new ReportPacket();
							packet.setPackageName(getApplicationContext().getPackageName());
							if (deviceId == null) {
								DeviceInfo deviceInfo = SystemUtils
										.getDeviceInfo(getApplicationContext());
								deviceId = deviceInfo.getDeviceId();
							}

							packet.setDeviceId(deviceId);
							packet.setExtra("");

							// Body layout before compression: an int header length, the header
							// bytes, an int event count, then for each event an int length
							// followed by its bytes. DataOutputStream writes all ints big-endian.
							byte[] packetSegment = packet.getBytes();
							doutput.writeInt(packetSegment.length);
							doutput.write(packetSegment, 0,
									packetSegment.length);

							// 写入各个事件
							EncoderFactory encoderFactory = EncoderFactory
									.getInstance(getApplicationContext());

							// 写入事件段的个数
							doutput.writeInt(events.size());

							// 逐条写数据
							for (StatEvent event : events) {
								EventEncoder encoder = encoderFactory
										.getEncoder(event.getType());
								// A missing encoder or an empty encoding is written as a zero
								// length. This keeps the number of entries equal to the count
								// written above.
								if (encoder != null) {
									byte[] b = encoder.encode(event);
									if (b != null && b.length > 0) {
										doutput.writeInt(b.length);
										doutput.write(b, 0, b.length);
									} else {
										doutput.writeInt(0);
									}
								} else {
									doutput.writeInt(0);
								}
							}
							// Closing finishes the deflate stream, so bos holds the complete
							// compressed body only after this line.
							doutput.close();

							if (bos.toByteArray() != null) {

								// Sets 10-second connect and read timeouts and turns off
								// redirects.
								HttpClient cli = new DefaultHttpClient();
								HttpParams params = cli.getParams();
								HttpConnectionParams.setConnectionTimeout(
										params, 10 * 1000);
								HttpConnectionParams.setSoTimeout(params,
										10 * 1000);
								HttpClientParams.setRedirecting(params, false);

								HttpPost httpPost = new HttpPost(
										"http://stat.example/report");

								httpPost.setEntity(new ByteArrayEntity(bos
										.toByteArray()));

								try {
									HttpResponse res = cli.execute(httpPost);
									if (res.getEntity() != null) {
										InputStream input = res.getEntity()
												.getContent();

										// Reads the response body in 128-byte chunks and discards
										// it without checking the content.
										byte[] b = new byte[128];
										while (input.read(b) != -1) {

										}
										input.close();
									}
								} finally {
									// Releases the client's connections whether or not execute
									// threw.
									cli.getConnectionManager().shutdown();
								}
							}

						} catch (IOException ex) {
							// IOExceptions from encoding or the request are printed here, and any
							// other exception reaches the outer catch. Neither case stops later
							// runs, because AlarmTimer sets the next alarm independently.
							System.err.println(ex.getMessage());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Local Binder
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance.
		 */
		public StatService getService() {
			return StatService.this;
		}
	}
}
