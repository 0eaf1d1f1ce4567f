package mobi.zendanix.sdk.stat.service;

import mobi.zendanix.sdk.stat.util.AlarmTimerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, left out of the tests: binds StatService, records through each recorder and fires the report
 * alarm. Start stubs/StatServer.java first, then: mvn test -Dtest=StatHost
 */
@RunWith(RobolectricTestRunner.class)
public class StatHost {

	@Test
	public void run() throws Exception {
		StatService service = StatServiceTest.bind();
		StatServiceTest.RECORDERS.forEach(recorder -> recorder.accept(service));
		AlarmTimerTest.fire();
	}
}
