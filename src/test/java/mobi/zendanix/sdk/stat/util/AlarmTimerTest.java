/*
 * Tests AlarmTimer against Robolectric's shadow AlarmManager and provides helpers that
 * StatServiceTest reuses. The task only counts its runs. fire() triggers the next scheduled alarm
 * and idles the main looper so the alarm is delivered. It then waits for AlarmTimer's executor to
 * finish, so the assertions read a settled count.
 */
package mobi.zendanix.sdk.stat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.zendanix.sdk.stat.manager.StatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerTest {
	private final AtomicInteger runs = new AtomicInteger();
	private final AlarmTask task = new AlarmTask() {
		@Override
		public void run() {
			runs.incrementAndGet();
		}
	};
	private AlarmTimer timer;

	/** The singletons outlive each test's application: drop them. */
	public static void reset() throws Exception {
		// Clears the private static instance fields by reflection; a renamed field throws
		// NoSuchFieldException. EncoderFactory is left alone, since its one encoder holds no
		// state.
		for (Class<?> type : new Class<?>[] { AlarmTimer.class, StatManager.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	/** Fires the next alarm and waits for AlarmTimer's thread to run its task. */
	public static void fire() throws Exception {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		AlarmTimer timer = AlarmTimer.getInstance(RuntimeEnvironment.getApplication());
		// A shut-down executor rejects new work, so after the wait a fresh cached pool takes its
		// place for later alarms. A task still running after 30 seconds lets fire return anyway.
		Field field = AlarmTimer.class.getDeclaredField("executor");
		field.setAccessible(true);
		ExecutorService executor = (ExecutorService) field.get(timer);
		executor.shutdown();
		executor.awaitTermination(30, TimeUnit.SECONDS);
		field.set(timer, Executors.newCachedThreadPool());
	}

	@Before
	public void setUp() throws Exception {
		reset();
		timer = AlarmTimer.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void oneShotTaskRunsOnce() throws Exception {
		timer.schedule(task, 0);
		fire();
		assertEquals(1, runs.get());
		// A one-shot task leaves no alarm behind after it runs.
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void repeatingTaskRunsAtEachAlarmUntilCancelled() throws Exception {
		timer.schedule(task, 0, 1000);
		long first = alarms().peekNextScheduledAlarm().triggerAtTime;
		fire();
		// Each run sets the next alarm at least one period after the previous trigger time.
		assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= first + 1000);
		fire();
		assertEquals(2, runs.get());
		timer.cancel(task);
		fire(); // the alarm already set still runs it, and sets no other
		assertEquals(3, runs.get());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void cancelAndPurgeStopTheTimer() throws Exception {
		timer.schedule(task, 0, 1000);
		timer.cancel();
		// After cancel(), the alarm already set still runs the task once, and no later alarm
		// follows it.
		fire();
		assertEquals(1, runs.get());
		assertNull(alarms().peekNextScheduledAlarm());
		timer.schedule(task, 0, 1000);
		// A task scheduled after cancel() and then purged does not run at the next fire.
		timer.purge();
		fire();
		assertEquals(1, runs.get());
	}
}
