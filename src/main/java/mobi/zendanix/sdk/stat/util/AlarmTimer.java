/*
 * A process-wide scheduler that runs AlarmTask objects from AlarmManager broadcasts. Each
 * scheduled task is stored under its id, and an RTC_WAKEUP alarm is set with a one-shot broadcast
 * carrying that id. The registered AlarmReceiver looks the task up and hands it to a cached thread
 * pool. For repeating tasks it sets the next alarm one period later, but only while the timer is
 * running. Tasks that are not repeating, or whose repeat flag was cleared, are removed from the
 * map once they fire.
 */
package mobi.zendanix.sdk.stat.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmTimer {
	
	private static AlarmTimer instance;
	private static final String EXTRA_REFERENCE = "REFERENCE";
	/**
	 * The random suffix is chosen again each time the class loads. An alarm left over from an
	 * earlier process therefore sends an action this receiver does not listen for.
	 */
	private static final String ACTION = AlarmTimer.class.getName() + "." + UUID.randomUUID().toString();
	
	private AlarmManager alarmManager;
	private Context context;
	/**
	 * Keyed by AlarmTask.getId, which is also the PendingIntent request code. Two tasks with the
	 * same id replace each other.
	 */
	private Map<Integer, AlarmTask> tasks;
	private AlarmReceiver alarmReceiver;
	/**
	 * Cleared by cancel() and purge(). While it is false, tasks that fire are not rescheduled.
	 */
	private boolean running;
	private ExecutorService executor;

	private AlarmTimer(Context context) {
		this.tasks = new ConcurrentHashMap<Integer, AlarmTask>();
		this.running = false;
		this.executor = Executors.newCachedThreadPool();
		this.context = context;
		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		
		this.alarmReceiver = new AlarmReceiver();
		this.context.registerReceiver(this.alarmReceiver, new IntentFilter(AlarmTimer.ACTION));
	}
	
	public static synchronized AlarmTimer getInstance(Context context) {
		if (instance == null) {
			// Stores the application context, so the singleton does not keep an Activity alive.
			instance = new AlarmTimer(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * 停止一个作业的重复执行
	 */
	public void cancel(AlarmTask task) {
		// This only stops future rescheduling. The pending alarm still fires once and runs the
		// task, and then the receiver removes it.
		if (task != null) {
			task.setRepeating(false);
		}
	}
	
	/**
	 * 安排执行的作业
	 */
	public void schedule(AlarmTask task, long delay) {
		Date time = new Date(System.currentTimeMillis() + delay);
		this.schedule(task, time);
	}
	
	/**
	 * 安排一个周期执行的作业
	 */
	public void schedule(AlarmTask task, long delay, long period) {
		this.scheduleRepeating(task, delay, period);
	}
	
	public void schedule(AlarmTask task, Date time) {
		if (task != null && time != null) {
			this.running = true;
			// Because the task is not repeating, the receiver removes it from the map after it
			// runs once.
			task.setRepeating(false);
			task.setPeriod(0);
			this.tasks.put(task.getId(), task);
			Intent intent = new Intent(AlarmTimer.ACTION);
			intent.setPackage(this.context.getPackageName());
			intent.putExtra(AlarmTimer.EXTRA_REFERENCE, task.getId());
			
			// Using the task id as the request code gives each task its own PendingIntent.
			// FLAG_ONE_SHOT allows a single send, which is why the receiver sets each repeat
			// afresh.
			PendingIntent operation = PendingIntent.getBroadcast(this.context, task.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
			this.alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), operation);
		}
	}
	
	public void schedule(AlarmTask task, Date time, long period) {
		this.scheduleRepeating(task, time, period);
	}
	
	public void scheduleRepeating(AlarmTask task, long delay, long period) {
		Date time = new Date(System.currentTimeMillis() + delay);
		this.scheduleRepeating(task, time, period);
	}
	
	public void scheduleRepeating(AlarmTask task, Date time, long period) {
		if (task != null && time != null) {
			this.running = true;
			task.setRepeating(true);
			task.setPeriod(period);
			this.tasks.put(task.getId(), task);
			Intent intent = new Intent(AlarmTimer.ACTION);
			intent.setPackage(this.context.getPackageName());
			intent.putExtra(AlarmTimer.EXTRA_REFERENCE, task.getId());
			
			PendingIntent operation = PendingIntent.getBroadcast(this.context, task.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
			this.alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), operation);
		}
	}
	
	/**
	 * 关闭计时器服务
	 */
	public void cancel() {
		// Stops rescheduling for every task, but alarms already set still fire and run their tasks
		// once.
		this.running = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.context.unregisterReceiver(this.alarmReceiver);
		super.finalize();
	}

	/**
	 * 清除所有作业
	 */
	public int purge() {
		// ConcurrentHashMap allows removal while iterating over its values. Alarms already set
		// still fire, but the receiver then finds no task.
		for (AlarmTask task : this.tasks.values()) {
			task.setRepeating(false);
			this.tasks.remove(task.getId());
		}
		this.running = false;
		// Always returns 0.
		return 0;
	}
	
	public class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing extra defaults to 0, which can match only a task whose id is 0.
				int ref = intent.getIntExtra(EXTRA_REFERENCE, 0);
				AlarmTask task = AlarmTimer.this.tasks.get(ref);
				if (task != null) {
					// The task is submitted before the next alarm is set, so a slow run does not
					// delay rescheduling. Runs can overlap if one outlasts the period.
					AlarmTimer.this.executor.execute(task);
					if (AlarmTimer.this.running && task.isRepeating()) {
						PendingIntent operation = PendingIntent.getBroadcast(context, task.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
						// The next run is timed from when this broadcast arrives, not from the
						// previous scheduled time.
						AlarmTimer.this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + task.getPeriod(), operation);
					} else {
						AlarmTimer.this.tasks.remove(ref);
					}
				}
			}
		}
	}
}
