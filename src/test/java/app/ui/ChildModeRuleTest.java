package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A daily child-mode rule: usage is capped at the allowance, parent minutes extend it, a new day
 * starts over, and a weekday outside the repeat mask allows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildModeRuleTest {
    @Test
    public void dailyAllowanceExtraTimeAndRepeatDays() {
        ChildModeRule rule = new ChildModeRule();
        rule.mode = 2;
        rule.limitMillis = 60 * 60_000L;
        rule.weekdayMask = 1; // Mondays only
        rule.rollToDay("2026-12-14"); // a Monday
        assertEquals(60 * 60_000L, rule.remainingMillis());

        rule.recordUsage(70 * 60_000L, Long.MAX_VALUE, "2026-12-14");
        assertEquals(0L, rule.remainingMillis());
        rule.addExtraTime(15 * 60_000L);
        assertEquals(15 * 60_000L, rule.remainingMillis());
        rule.recordUsage(5 * 60_000L, Long.MAX_VALUE, "2026-12-14");
        assertEquals(10 * 60_000L, rule.remainingMillis());
        rule.validate();

        rule.rollToDay("2026-12-15"); // Tuesday: not a repeat day, and today's extra is gone
        assertEquals(0L, rule.remainingMillis());
        rule.rollToDay("2026-12-21"); // the next Monday starts over
        assertEquals(60 * 60_000L, rule.remainingMillis());
    }
}
