package com.alrotor.commons.utils.date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility methods for building and converting dates.
 */
public final class DateBuilder {

  private DateBuilder() {}

  /**
   * @param inDate the date to convert to a XMLGregorianCalendar
   * @return the XMLGregorianCalendar version of the input date.
   */
  public static XMLGregorianCalendar buildXMLGregorianFromDate(Date inDate) {

    if (inDate == null) {
      return null;
    }

    // The calendar uses the default time zone, so the XML value carries the JVM's zone offset.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(inDate);

    XMLGregorianCalendar returnDate;

    try {
      DatatypeFactory df = DatatypeFactory.newInstance();

      returnDate = df.newXMLGregorianCalendar(cal);

    } catch (DatatypeConfigurationException e) {
      // A factory configuration failure returns null, the same as null input.
      returnDate = null;
    }

    return returnDate;
  }

  /**
   * @param inDate the XMLGregorianCalendar to convert to a date
   * @return the date equivalent of the input XMLGregorianCalendar.
   */
  public static Date buildDateFromXMLGregorian(XMLGregorianCalendar inDate) {

    if (inDate == null) {
      return null;
    }

    // An XML value without a time zone is read in the default time zone.
    Calendar cal = inDate.toGregorianCalendar();

    return cal.getTime();

  }

  /**
   * @param inDate the date to truncate
   * @return the truncated date
   */
  public static Date truncateDate(Date inDate) {
    Date returnDate;

    if (inDate == null) {
      return null;
    }

    try {
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(inDate);
      // Clears the time in the default time zone; for example, 14:35:10.250 becomes 00:00:00.000
      // on the same day.
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      returnDate = calendar.getTime();
    } catch (Exception e) {
      returnDate = inDate;
    }
    return returnDate;
  }

  /**
   * @param inDate date as a string in the UK short format
   * @return the date is returned if it can be converted otherwise null is returned
   */
  public static Date buildDateFromString(String inDate) {
    Date newDate = null;

    // UK short format puts the day before the month. With leniency off, a date like 31/02 fails
    // instead of rolling into March.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
    df.setLenient(false);

    try {
      newDate = df.parse(inDate);
    } catch (Exception e) {
      // Null or unparsable input gives null.
      newDate = null;
    }

    return newDate;
  }
}
