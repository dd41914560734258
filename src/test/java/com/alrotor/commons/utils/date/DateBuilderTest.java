/*
 * Checks DateBuilder's conversions: Date to XMLGregorianCalendar and back, truncation to midnight,
 * and strict parsing of dd/MM/yyyy strings. A null Date gives null.
 */
package com.alrotor.commons.utils.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;

public class DateBuilderTest {

    @Test
    public void convertsToXMLGregorianAndBack() {
        // GregorianCalendar months are zero-based, so this is 5 March 2024 at 14:35:10 in the
        // default time zone.
        final Date date = new GregorianCalendar(2024, 2, 5, 14, 35, 10).getTime();
        final XMLGregorianCalendar xml = DateBuilder.buildXMLGregorianFromDate(date);
        assertEquals(2024, xml.getYear());
        assertEquals(14, xml.getHour());
        // The round trip must give an equal Date, to the millisecond.
        assertEquals(date, DateBuilder.buildDateFromXMLGregorian(xml));
        assertNull(DateBuilder.buildXMLGregorianFromDate(null));
    }

    @Test
    public void truncatesToMidnight() {
        final Date date = new GregorianCalendar(2024, 2, 5, 14, 35, 10).getTime();
        // The time of day is dropped, giving midnight of the same day.
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), DateBuilder.truncateDate(date));
    }

    @Test
    public void parsesUKShortDatesStrictly() {
        // Day comes first, so "05/03/2024" is 5 March, not 3 May.
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), DateBuilder.buildDateFromString("05/03/2024"));
        // An impossible date gives null rather than rolling over into March.
        assertNull(DateBuilder.buildDateFromString("31/02/2024"));
    }
}
