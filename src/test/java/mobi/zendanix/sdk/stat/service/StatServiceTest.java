/*
 * Drives StatService under Robolectric against a loopback HTTP server that keeps every body posted
 * to /report. bind() seeds a device id and binds the service, and each recorder then queues one
 * event. A test checks these either straight from StatManager's queue or, after
 * AlarmTimerTest.fire() triggers the report alarm, by inflating the post and decoding it. Both
 * paths render values as the same strings, so one EVENTS list serves both. setUp resets the
 * singletons and the stored posts before each test.
 */
package mobi.zendanix.sdk.stat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.zip.InflaterInputStream;

import mobi.zendanix.sdk.stat.event.StatEvent;
import mobi.zendanix.sdk.stat.manager.StatManager;
import mobi.zendanix.sdk.stat.util.AlarmTimerTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
	/**
	 * Kept to one entry, because value() joins map entries with no separator and only a single
	 * entry then matches HashMap.toString.
	 */
	static final HashMap<String, String> ATTRIBUTES = new HashMap<String, String>(Map.of("item", "sword"));

	/** Each recorder's call, and below, the event (type and values) that it queues after the session start. */
	static final List<Consumer<StatService>> RECORDERS = List.of(s -> s.startLevel("1-1"), s -> s.finishLevel("1-1"),
			s -> s.failLevel("1-2"), s -> s.pay(6.0, 1, 60), s -> s.pay(12.0, "sword", 2, 120.0, 1), s -> s.bonus(3.0, 4),
			s -> s.bonus("gem", 5, 2.0, 3), s -> s.use("potion", 2, 10.0), s -> s.onProfileSignIn("p1"),
			s -> s.onProfileSignIn("qq", "p2"), s -> s.onProfileSignOff(), s -> s.setPlayerLevel(7), s -> s.onEvent("open"),
			s -> s.onEvent("buy", ATTRIBUTES), s -> s.onEventValue("kill", ATTRIBUTES, 3), s -> s.onEventValue2("score", 100),
			s -> s.onResume(new Activity()), s -> s.onPause(new Activity()));
	/**
	 * Defaulted values show here. pay without an item queues an empty string and 0.0, and bonus
	 * without one queues coin with count 1. onEvent without attributes queues null, which the
	 * encoder tags N and value() reads back as null, matching Arrays.toString.
	 */
	static final List<String> EVENTS = List.of("1 []", "2 [1-1]", "3 [1-1]", "4 [1-2]", "5 [6.0, , 1, 0.0, 60]",
			"5 [12.0, sword, 2, 120.0, 1]", "6 [coin, 1, 3.0, 4]", "6 [gem, 5, 2.0, 3]", "7 [potion, 2, 10.0]", "8 [, p1]",
			"8 [qq, p2]", "9 []", "10 [7]", "11 [open, null]", "11 [buy, {item=sword}]", "12 [kill, {item=sword}, 3]",
			"12 [score, null, 100]", "13 [android.app.Activity]", "14 [android.app.Activity]");

	/**
	 * Unbounded queue, filled on the server's handler thread and drained by report() in arrival
	 * order.
	 */
	private static final BlockingQueue<byte[]> posts = new LinkedBlockingQueue<byte[]>();

	/** stat.example:80, which the hosts file points at this machine */
	@BeforeClass
	public static void startServer() throws IOException {
		// Bound once per class and never stopped. Each post is stored whole and answered 200 with
		// length -1, meaning no response body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/report", exchange -> {
			posts.add(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@Before
	public void setUp() throws Exception {
		// Drops the singletons and leftover posts so that queued events from one test do not leak
		// into the next.
		AlarmTimerTest.reset();
		posts.clear();
	}

	static StatService bind() {
		// The upload test expects this id back as the report header's device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// create() runs onCreate, and the binder's getService hands back the same instance, as
		// bindingStartsTheSession checks.
		StatService service = Robolectric.buildService(StatService.class).create().get();
		return ((StatService.LocalBinder) service.onBind(new Intent())).getService();
	}

	static List<String> queued() {
		List<String> events = new ArrayList<String>();
		// getPendingEvents empties the queue, so a later call sees only newer events. getInstance
		// never reads its context, so null works.
		for (StatEvent event : StatManager.getInstance(null).getPendingEvents()) {
			events.add(event.getType() + " " + Arrays.toString(event.getValues()));
		}
		return events;
	}

	/** The events of one posted report, read as the stat server reads them. */
	static List<String> events(DataInputStream report) throws IOException {
		List<String> events = new ArrayList<String>();
		// After the header, a report holds an event count, then for each event a byte length
		// followed by that many EventEncoder bytes.
		for (int count = report.readInt(); count > 0; count--) {
			DataInputStream event = new DataInputStream(new ByteArrayInputStream(report.readNBytes(report.readInt())));
			int type = event.readInt();
			// The time is only checked to be positive, since it is taken when the event is built.
			assertTrue(event.readLong() > 0);
			List<String> values = new ArrayList<String>();
			// available() on a ByteArrayInputStream is the count of bytes left, so values are read
			// until the event's bytes run out.
			while (event.available() > 0) {
				values.add(value(event));
			}
			events.add(type + " " + values);
		}
		return events;
	}

	/**
	 * Mirrors EventEncoder's tags; N and any other unknown byte give "null". Map entries are
	 * concatenated with no separator.
	 */
	static String value(DataInputStream event) throws IOException {
		switch (event.readByte()) {
		case 'I':
			return "" + event.readInt();
		case 'D':
			return "" + event.readDouble();
		case 'S':
			return event.readUTF();
		case 'M':
			String map = "{";
			for (int n = event.readInt(); n > 0; n--) {
				map += value(event) + "=" + value(event);
			}
			return map + "}";
		default:
			return "null";
		}
	}

	static DataInputStream report() {
		// remove() throws NoSuchElementException when nothing was posted, so the test fails there.
		// Bodies are zlib-deflated, hence InflaterInputStream.
		return new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(posts.remove())));
	}

	@Test
	public void bindingStartsTheSession() {
		StatService service = Robolectric.buildService(StatService.class).create().get();
		assertSame(service, ((StatService.LocalBinder) service.onBind(new Intent())).getService());
		assertEquals(List.of("1 []"), queued());
		// The first report alarm is already due when binding returns.
		assertTrue(AlarmTimerTest.alarms().peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis());
	}

	@Test
	public void recordersNeedBinding() {
		StatService service = Robolectric.buildService(StatService.class).create().get();
		for (Consumer<StatService> recorder : RECORDERS) {
			try {
				recorder.accept(service);
				// fail() throws AssertionError, which the catch does not take, so a recorder that
				// does not throw fails the test.
				fail();
			} catch (IllegalStateException ex) {
				assertEquals("Service is not initialized!", ex.getMessage());
			}
		}
	}

	@Test
	public void recordersQueueTheirEvents() {
		StatService service = bind();
		RECORDERS.forEach(recorder -> recorder.accept(service));
		assertEquals(EVENTS, queued());
	}

	@Test
	public void reportAlarmUploadsThePendingEvents() throws Exception {
		StatService service = bind();
		RECORDERS.forEach(recorder -> recorder.accept(service));
		AlarmTimerTest.fire();
		DataInputStream report = report();
		// The leading int is the header's byte length, which uploadsWaitForTheNetwork skips. Here
		// the three header strings are read in ReportPacket order instead.
		report.readInt();
		assertEquals("com.zendanix.shaolin.egame", report.readUTF());
		assertEquals("device-1", report.readUTF());
		assertEquals("", report.readUTF());
		assertEquals(EVENTS, events(report));
		// The first upload drained the queue, so this alarm must post nothing.
		AlarmTimerTest.fire();
		assertTrue(posts.isEmpty());
	}

	@Test
	public void uploadsWaitForTheNetwork() throws Exception {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(network(State.DISCONNECTED));
		StatService service = bind();
		service.startLevel("1-1");
		AlarmTimerTest.fire();
		assertTrue(posts.isEmpty());
		// Only the broadcast reports connected while the active network stays disconnected, so the
		// upload that follows depends on the broadcast's network info.
		broadcast(State.CONNECTED);
		AlarmTimerTest.fire();
		DataInputStream report = report();
		report.skipBytes(report.readInt());
		// The session start and the startLevel event held back while offline arrive together, in
		// order.
		assertEquals(EVENTS.subList(0, 2), events(report));
		broadcast(State.DISCONNECTED);
		service.finishLevel("1-1");
		AlarmTimerTest.fire();
		// After a disconnected broadcast, the finishLevel event is held again.
		assertTrue(posts.isEmpty());
	}

	static NetworkInfo network(State state) {
		// Network info with a null detailed state, Wi-Fi type and subtype 0, marked available, in
		// the given state.
		return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	static void broadcast(State state) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(state)));
	}
}
