/*
 * Checks LunaDate's solar-to-lunar conversion, the names it gives for a year, and its day
 * arithmetic across month, leap-month and year ends, with no Android runtime. Expected dates are
 * built with the constructor (year, month, day, leap) and compared with assertEquals. The solar
 * helper converts a Gregorian date through LunaDateUtils.parseDate and fromSolarDate.
 */
package lunar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LunaDateTest {

    /**
     * Months count from 1 as written, so solar(2024, 2, 10) is 10 February 2024.
     */
    private static LunaDate solar(int year, int month, int day) {
        return LunaDate.fromSolarDate(LunaDateUtils.parseDate(year, month, day));
    }

    @Test
    public void solarDatesGiveTheirKnownLunarDates() {
        // the anchors of LunaDate's year table
        assertEquals(new LunaDate(1800, 11, 17, false), solar(1801, 1, 1));
        assertEquals(new LunaDate(1850, 11, 29, false), solar(1851, 1, 1));
        assertEquals(new LunaDate(1900, 11, 11, false), solar(1901, 1, 1));
        assertEquals(new LunaDate(1950, 11, 24, false), solar(1951, 1, 1));
        assertEquals(new LunaDate(2000, 12, 7, false), solar(2001, 1, 1));
        // Seollal, and days in the leap months of 2020 and 2023
        assertEquals(new LunaDate(2024, 1, 1, false), solar(2024, 2, 10));
        // The last argument true marks the leap month: solar 2020-05-23 is the first day of the
        // leap fourth month.
        assertEquals(new LunaDate(2020, 4, 1, true), solar(2020, 5, 23));
        assertEquals(new LunaDate(2023, 2, 1, true), solar(2023, 3, 22));
        assertEquals(new LunaDate(2023, 3, 1, false), solar(2023, 4, 20));
    }

    @Test
    public void yearNames() {
        LunaDate date = solar(2024, 2, 10);
        assertEquals("갑", date.getGan());
        assertEquals("진", date.getJee());
        assertEquals("용", date.getDdi());
        // This date is built directly rather than converted, so getGan is checked apart from
        // fromSolarDate. 2000 and 2024 lie 24 years, or four steps of the ten-stem cycle, apart:
        // 경, 신, 임, 계, 갑.
        assertEquals("경", new LunaDate(2000, 1, 1, false).getGan());
    }

    @Test
    public void plusDaysCrossesMonthsLeapMonthsAndYears() {
        // 2023-01 has 29 days, then 2023-02 (30) and its leap month (29)
        assertEquals(new LunaDate(2023, 2, 1, false), new LunaDate(2023, 1, 29, false).plusDays(1));
        // Day 30 is the last day of month 2, so the next day is the first day of leap month 2, not
        // of month 3.
        assertEquals(new LunaDate(2023, 2, 1, true), new LunaDate(2023, 2, 30, false).plusDays(1));
        // Once the leap month ends, the count goes on with the next ordinary month.
        assertEquals(new LunaDate(2023, 3, 1, false), new LunaDate(2023, 2, 29, true).plusDays(1));
        // Solar 2024-02-09 is the last day of lunar 2023, so one day later is lunar New Year.
        assertEquals(new LunaDate(2024, 1, 1, false), solar(2024, 2, 9).plusDays(1));
        // lunar 2023 has 384 days, its leap month included
        assertEquals(new LunaDate(2024, 1, 1, false), new LunaDate(2023, 1, 1, false).plusDays(384));
    }

    @Test
    public void minusDaysCrossesMonthsLeapMonthsAndYears() {
        assertEquals(new LunaDate(2023, 1, 29, false), new LunaDate(2023, 2, 1, false).minusDays(1));
        assertEquals(new LunaDate(2023, 2, 30, false), new LunaDate(2023, 2, 1, true).minusDays(1));
        assertEquals(new LunaDate(2023, 2, 29, true), new LunaDate(2023, 3, 1, false).minusDays(1));
        // Within one month only the day changes: 8 − 3 = 5.
        assertEquals(new LunaDate(2023, 3, 5, false), new LunaDate(2023, 3, 8, false).minusDays(3));
        // Comparing with a converted solar date ties minusDays to fromSolarDate: both have to give
        // the last day of lunar 2023.
        assertEquals(solar(2024, 2, 9), new LunaDate(2024, 1, 1, false).minusDays(1));
        assertEquals(new LunaDate(2023, 1, 1, false), new LunaDate(2024, 1, 1, false).minusDays(384));
    }

    @Test
    public void negativeCountsMoveTheOtherWay() {
        // A negative count on plusDays steps back and on minusDays steps forward, matching the
        // mirrored call; addDays(-1) does the same as plusDays(-1).
        assertEquals(new LunaDate(2023, 1, 29, false), new LunaDate(2023, 2, 1, false).plusDays(-1));
        assertEquals(new LunaDate(2023, 2, 1, false), new LunaDate(2023, 1, 29, false).minusDays(-1));
        assertEquals(new LunaDate(2023, 1, 29, false), new LunaDate(2023, 2, 1, false).addDays(-1));
    }
}
