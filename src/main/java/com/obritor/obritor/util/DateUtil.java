/*
 * Builds yyyy-MM-dd strings for today and for fixed offsets back from it, and maps the calendar
 * index stored in TMReference to the start and end of a reporting range. startDate and endDate
 * each read that index on their own, so they agree only if it doesn't change between the two
 * calls.
 */
package com.obritor.obritor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared; output
     * follows the device's default time zone.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String result = format.format(date);
        return result;
    }

    public static String getCurrentDate() {
        Date date = new Date();
        return formatDate(date);
    }


    public static String getYesterdayDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return formatDate(cal.getTime());
    }

    public static String getWeekDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        return formatDate(cal.getTime());
    }

    public static String getMonthDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        return formatDate(cal.getTime());
    }

    public static String getYearDate() {
        Calendar currCal = Calendar.getInstance();
        int currentYear = currCal.get(Calendar.YEAR);
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, so setting only the year yields midnight on January 1 of the
        // current year.
        calendar.clear();
        calendar.set(Calendar.YEAR, currentYear);
        return formatDate(calendar.getTime());
    }

    /**
     * Index 1 gives yesterday, 2 seven days back, 3 thirty days back and 4 the start of the year;
     * 0 or any other value keeps today.
     */
    public static String startDate() {
        String startDate = getCurrentDate();
        int index = TMReference.instance().calendarIndex();
        switch (index) {
            case 1:
                startDate = getYesterdayDate();
                break;
            case 2:
                startDate = getWeekDate();
                break;
            case 3:
                startDate = getMonthDate();
                break;
            case 4:
                startDate = getYearDate();
                break;
            default:
                break;
        }
        return startDate;
    }

    /**
     * Only index 1 moves the end, giving a one-day range from yesterday to yesterday; every other
     * index ends today.
     */
    public static String endDate() {
        String endDate = getCurrentDate();
        int index = TMReference.instance().calendarIndex();
        switch (index) {
            case 1:
                endDate = getYesterdayDate();
                break;
            default:
                break;
        }
        return endDate;
    }
}
