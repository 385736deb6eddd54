/*
 * Checks that AppUtils.nextScheduledTime with a zero count returns a time within the next 24
 * hours, and that it returns at all.
 */
package app.tagbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void aZeroScheduleCountGivesTheNextDailyTime() throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar[] next = new Calendar[1];
        // midnight of today has passed
        Thread t = new Thread(() -> next[0] = AppUtils.nextScheduledTime(0, 0));
        // The call runs on a daemon thread joined for at most 2 seconds. A call that never returns
        // then fails the test at assertFalse instead of hanging the whole run, and the daemon flag
        // keeps it from holding the JVM open.
        t.setDaemon(true);
        t.start();
        t.join(2000);
        assertFalse(t.isAlive());
        assertTrue(next[0].compareTo(now) >= 0);
        // The result must not lie before the moment captured at the start, and must be at most one
        // day (86,400,000 ms) after it.
        assertTrue(next[0].getTimeInMillis() - now.getTimeInMillis() <= 24 * 3600 * 1000L);
    }
}
