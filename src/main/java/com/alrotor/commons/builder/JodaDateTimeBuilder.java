/*
 * Builds Joda DateTime values in the default time zone from a day/month/year date string, with an
 * optional hour:minute time string. Both public methods parse the date through getDateFields,
 * which returns day, month and year in that order. The two-argument form adds hour and minute from
 * getTimeFields, and the one-argument form uses midnight.
 */
package com.alrotor.commons.builder;

import com.alrotor.commons.builder.exception.BuilderException;

import java.util.StringTokenizer;

import org.joda.time.DateTime;

public class JodaDateTimeBuilder {

    public static DateTime buildDateTime(String date, String time) throws BuilderException {

        // The date is parsed first, so a bad date throws BuilderException before the time string
        // is read; seconds and millis are always 0.
        final int[] dateFields = getDateFields(date);
        final int[] timeFields = getTimeFields(time);
        return new DateTime(dateFields[2], dateFields[1], dateFields[0], timeFields[0], timeFields[1], 0, 0);
    }

    public static DateTime buildDateTime(String date) throws BuilderException {

        final int[] dateFields = getDateFields(date);
        return new DateTime(dateFields[2], dateFields[1], dateFields[0], 0, 0, 0, 0);

    }

    private static int[] getDateFields(String date) throws BuilderException {

        final int[] fields = new int[3];
        final DateTime now = new DateTime();
        int day = 0, month = 0, year = 0, count = 0;
        final StringTokenizer st = new StringTokenizer(date, "/");
        // Requiring exactly three tokens means cases 0 to 2 consume every token, and the loop ends
        // after the year.
        if (st.countTokens() != 3) {
            throw new BuilderException("error building DateTime from " + date);
        }

        while (st.hasMoreElements()) {
            switch (count) {
            case 0:
                day = Integer.parseInt(st.nextToken());
                fields[0] = day;
                break;
            case 1:
                month = Integer.parseInt(st.nextToken());
                fields[1] = month;
                break;
            case 2:
                // the two-digit year is prefixed with the current century
                year = Integer.parseInt(now.centuryOfEra().get() + st.nextToken());
                // In century 20, a token "07" becomes the string "2007", so the year is 2007.
                fields[2] = year;
                break;
            default:
                // do nothing
            }
            count++;
        }
        // Only non-positive values are rejected here. An out-of-range value such as month 13
        // passes, then fails later in the DateTime constructor with Joda's own exception.
        if (day <= 0 || month <= 0 || year <= 0) {
            throw new BuilderException("error building DateTime from " + date);
        }
        return fields;
    }

    private static int[] getTimeFields(String timeStr) {

        // Absent tokens leave their slot at 0, so "9" yields 09:00; a non-numeric token throws
        // NumberFormatException.
        final int[] fields = new int[2];
        int hour = 0, min = 0, count = 0;
        final StringTokenizer st = new StringTokenizer(timeStr, ":");

        while (st.hasMoreElements()) {
            switch (count) {
            case 0:
                hour = Integer.parseInt(st.nextToken());
                fields[0] = hour;
                break;
            case 1:
                min = Integer.parseInt(st.nextToken());
                fields[1] = min;
                break;
            default:
                // do nothing
            }
            count++;
        }
        return fields;
    }

}
