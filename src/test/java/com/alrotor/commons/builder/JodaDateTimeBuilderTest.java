/*
 * Checks that date text is read day first with a two-digit year, that a time can be added, and
 * that incomplete date text is refused.
 */
package com.alrotor.commons.builder;

import static org.junit.Assert.assertEquals;

import com.alrotor.commons.builder.exception.BuilderException;

import org.joda.time.DateTime;
import org.junit.Test;

public class JodaDateTimeBuilderTest {

    @Test
    public void buildsDateAndDateTime() throws Exception {
        // 05/03/24 traces to day 5, month 3, year 2024, at midnight in the default zone.
        assertEquals(new DateTime(2024, 3, 5, 0, 0, 0, 0), JodaDateTimeBuilder.buildDateTime("05/03/24"));
        assertEquals(new DateTime(2024, 3, 5, 14, 30, 0, 0), JodaDateTimeBuilder.buildDateTime("05/03/24", "14:30"));
    }

    @Test(expected = BuilderException.class)
    public void malformedDateIsRefused() throws Exception {
        JodaDateTimeBuilder.buildDateTime("05/03");
    }
}
