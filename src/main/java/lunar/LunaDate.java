/*
 * Represents a lunar calendar date whose year, month, day and leap flag are checked against the
 * month tables of LunaTables, and converts solar dates into it. fromSolarDate picks an anchor pair
 * (a solar date and its lunar equivalent), copies the lunar side and shifts it by the day
 * difference. plusDays and minusDays walk month lengths, change this instance and return it. The
 * setters must run in year, month, day order, because each later check reads the fields set before
 * it.
 */
package lunar;

import android.annotation.SuppressLint;

import java.text.MessageFormat;
import java.util.Date;

/**
 * 음력 날짜를 계산하기 위한 클래스.
 */
public class LunaDate implements LunaTables {

    /**
     * Fallback anchor pair: solar 1801-01-01 matches lunar 1800-11-17 in a normal month.
     */
    private static final Date minDate = LunaDateUtils.parseDate(1801, 1, 1);
    private static final LunaDate defaultDate = new LunaDate(1800, 11, 17, false);
    /**
     * Each row holds a threshold year, a solar anchor on January 1 of that year and the lunar date
     * of that anchor; fromSolarDate reads columns 0, 1 and 3.
     */
    private static final Object[][] yearTable = {
            { 1851, LunaDateUtils.parseDate(1851, 1, 1), 1850, new LunaDate(1850, 11, 29, false) },
            { 1901, LunaDateUtils.parseDate(1901, 1, 1), 1900, new LunaDate(1900, 11, 11, false) },
            { 1951, LunaDateUtils.parseDate(1951, 1, 1), 1950, new LunaDate(1950, 11, 24, false) },
            { 2001, LunaDateUtils.parseDate(2001, 1, 1), 2000, new LunaDate(2000, 12, 7, false) }
    };

    private int year;
    private int month;
    private int day;
    private boolean leap;

    /**
     * Indexes into GAN_NAMES, JEE_NAMES and DDI_NAMES, derived by setYear from the year alone.
     */
    private int ganIndex, jeeIndex, ddiIndex;

    public LunaDate(int year, int month, int day, boolean leap) {
        setYear(year);
        setMonth(month, leap);
        setDay(day);
    }

    public static int[] monthDays(int year, int month) {
        // year is an offset from 1799 and month is zero-based; the row holds one length for a
        // normal month, or two when a leap month follows it.
        return MONTH_DAYS[MONTH_TYPES[year][month] - 1];
    }

    public static LunaDate fromSolarDate(Date date) {

        int year = LunaDateUtils.getYear(date);

        Date _mindate = null;
        LunaDate _defaultdate = null;

        // Rows are scanned from the newest, taking the first whose threshold is below the solar
        // year, so both solar 1990 and solar 2001 use the 1951 row.
        for (int i = yearTable.length - 1; i >= 0; i--) {
            if (((int) yearTable[i][0]) < year) {
                _mindate = (Date) yearTable[i][1];
                _defaultdate = (LunaDate) yearTable[i][3];
                break;
            }
        }

        // Solar years up to 1851 match no row and use the 1801 anchor.
        if (_mindate == null || _defaultdate == null) {
            _mindate = minDate;
            _defaultdate = defaultDate;
        }

        // addDays changes the date in place, so copying keeps the shared anchor unchanged.
        LunaDate d = (LunaDate) _defaultdate.clone();
        d.addDays(LunaDateUtils.daysBetween(_mindate, date));

        return d;
    }

    public LunaDate addDays(int days) {
        if (days > 0) {
            return plusDays(days);
        } else if (days < 0) {
            return minusDays(0 - days);
        }

        return this;
    }

    public LunaDate plusDays(int days) {
        if (days < 0) {
            return minusDays(0 - days);
        }

        // dayCount counts from the start of the current month, so day 20 plus 15 gives 35; in a
        // 29-day month with no leap month, that is day 6 of the next month.
        int dayCount = day + days;

        //
        //  days 만큼 이동된 일수와 일치하는 날을 찾아 Bean 의 해당 필드에 특정 값을 대입한다.
        //
        int[] arrDays;
        int _y = year - 1799, _m = month - 1;

        // A leap-month date is rebased to the start of the normal month before it by adding that
        // month's normal length.
        if (leap) {
            arrDays = monthDays(_y, _m);
            dayCount += arrDays[0];
        }

        boolean notFound = true;

        // Each new year restarts at month index 0; running past MONTH_TYPES leaves notFound true
        // and throws.
        while (_y < MONTH_TYPES.length && notFound) {
            for (; _m < 12 && notFound; _m++) {
                arrDays = monthDays(_y, _m);

                if (dayCount > arrDays[0]) {
                    dayCount -= arrDays[0];

                    if (arrDays.length <= 1) {
                        continue;
                    }

                    if (dayCount > arrDays[1]) {
                        dayCount -= arrDays[1];
                        continue;
                    }

                    // setYear must come first because setMonth and setDay both read the year
                    // field.
                    setYear(_y + 1799);
                    setMonth(_m + 1, true);
                } else {
                    setYear(_y + 1799);
                    setMonth(_m + 1, false);
                }

                setDay(dayCount);
                notFound = false;
            }

            _y++;
            _m = 0;
        }

        if (notFound) {
            throw new IllegalArgumentException("계산 가능한 날짜 범위를 벗어났습니다. (18000101~" + (END_YEAR - 1) + "12DD)");
        }

        return this;
    }

    @SuppressLint("LongLogTag")
    public LunaDate minusDays(int days) {
        if (days < 0) {
            return plusDays(0 - days);
        }

        // If the result stays at 1 or more in a normal month, both loops are skipped and only the
        // day changes.
        int dayCount = day - days;
        boolean newLeap = leap;

        //
        //  days 만큼 이동된 일수와 일치하는 날을 찾아 Bean 의 해당 필드에 특정 값을 대입한다.
        //
        // The walk back starts at the month before; from a leap month it starts at its own normal
        // month, whose leap length is taken off here because the loop adds it back first.
        int _y = year - 1799, _m = newLeap ? month - 1 : month - 1 - 1;
        int[] arrDays;

        if (newLeap) {
            arrDays = monthDays(_y, _m);

            if (arrDays.length > 1) {
                dayCount -= arrDays[1];
            }
        }

        int newYear = year, newMonth = month, newDay = dayCount;

        for (; _y >= 0 && dayCount < 1; _y--) {
            for (; _m >= 0 && dayCount < 1; _m--) {
                arrDays = monthDays(_y, _m);

                // Walking backward, a month's leap month is tried before its normal month, since
                // the leap month comes after it.
                if (arrDays.length > 1) {
                    dayCount += arrDays[1];

                    if (dayCount > 0) {
                        newYear = _y + 1799;
                        newMonth = _m + 1;
                        newDay = dayCount;
                        newLeap = true;
                        continue;
                    }
                }

                // Example: day 5 minus 10 in normal month 3 starts at -5; month 2, with 30 days
                // and no leap month, brings it to 25.
                dayCount += arrDays[0];
                newLeap = false;

                if (dayCount > 0) {
                    newYear = _y + 1799;
                    newMonth = _m + 1;
                    newDay = dayCount;
                }
            }

            _m = 11;
        }

        // newDay stays below 1 only when the loops run out of table years before the count turns
        // positive.
        if (newDay < 1) {
            throw new IllegalArgumentException("계산 가능한 날짜 범위를 벗어났습니다. (18000101~" + (END_YEAR - 1) + "12DD)");
        }

        // Fields are written only after the search succeeds, so going out of range leaves this
        // date unchanged.
        setYear(newYear);
        setMonth(newMonth, newLeap);
        setDay(newDay);

        return this;
    }

    @Override
    public Object clone() {
        return new LunaDate(year, month, day, leap);
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check means no subclass instance equals a LunaDate.
        if (o == null || o.getClass() != LunaDate.class) {
            return false;
        }

        LunaDate s = (LunaDate) o;
        return (year == s.year && month == s.month && day == s.day && leap == s.leap);
    }

    public int getDay() {
        return day;
    }

    public int getDdiIndex() {
        return ddiIndex;
    }

    public String getDdi() {
        return DDI_NAMES[getDdiIndex()];
    }

    public int getGanIndex() {
        return ganIndex;
    }

    @Override
    public int hashCode() {
        // The fields cannot overlap, because day*10 stays under 1000 and month*1000 under 100000;
        // normal 2000-12-7 gives 200012070, and a leap month adds 1.
        return (year * 100000 + month * 1000 + day * 10 + (leap ? 1 : 0));
    }

    public String getGan() {
        return GAN_NAMES[getGanIndex()];
    }

    public int getJeeIndex() {
        return jeeIndex;
    }

    public String getJee() {
        return JEE_NAMES[getJeeIndex()];
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public boolean isLeap() {
        return leap;
    }

    protected void setDay(int day) {
        // Year, month and leap must already be set; the limit is the leap length for a leap month
        // and the normal length otherwise.
        int[] arrDays = monthDays(year - 1799, month - 1);

        int maxDay;
        if (leap) {
            maxDay = arrDays[1];
        } else {
            maxDay = arrDays[0];
        }

        if (day > maxDay || day < 1) {
            throw new IllegalArgumentException(MessageFormat.format("{0}년 {1}월({2}달)은 1일부터 {3}일까지만 존재합니다.({4})", year, month, leap ? "윤" : "평", maxDay, day));
        }

        this.day = day;
    }

    protected void setMonth(int month, boolean leap) {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("가능한 월 범위는 1 ~ 12 까지입니다.");
        }

        // A leap month is accepted only when that year's month row has two lengths.
        if (leap) {
            int[] arrDays = monthDays(year - 1799, month - 1);

            if (arrDays.length != 2) {
                throw new IllegalArgumentException(MessageFormat.format("{0}년 {1}월은 윤달이 존재하지 않습니다.", year, month));
            }
        }

        this.month = month;
        this.leap = leap;
    }

    protected void setYear(int year) {
        if (year < 1800 || year > (END_YEAR - 1)) {
            throw new IllegalArgumentException("가능한 연도 범위는 1800 ~ " + (END_YEAR - 1) + " 까지입니다.");
        }

        this.year = year;
        // Example: 1984 gives gan index 0 and jee index 0; the jee and ddi indexes are always
        // equal.
        this.ganIndex = (year + 6) % 10;
        this.ddiIndex = this.jeeIndex = (year + 8) % 12;
    }

    @Override
    public String toString() {
        return "LunaDateUtils[year = " + year + ", month = " + month + ", day = " + day + ", isLeap = " + leap + ", gan = " + getGan() + ", jee = " + getJee() + ", ddi = " + getDdi() + "]";
    }
}
