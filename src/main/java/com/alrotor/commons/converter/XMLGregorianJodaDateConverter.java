/*
 * Converts dates both ways between XMLGregorianCalendar and Joda DateTime, as a Dozer
 * CustomConverter and through two static convert helpers. The helpers call the instance convert on
 * one lazily created shared converter. They pass a throwaway destination object and the class pair
 * that picks the direction. The instance method chooses the direction from the two class arguments
 * alone and copies the values field by field. It carries the time-zone offset across so the
 * instant is kept.
 */
package com.alrotor.commons.converter;

import com.alrotor.commons.converter.exception.ConversionException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.sf.dozer.util.mapping.converters.CustomConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class XMLGregorianJodaDateConverter implements CustomConverter {

	private static Log logger = LogFactory
			.getLog(XMLGregorianJodaDateConverter.class);

	/**
	 * Created on first use by getInstance and then reused by both static helpers.
	 */
	private static XMLGregorianJodaDateConverter instance;

	public Object convert(Object destinationField, Object sourceFieldValue,
			Class destinationClass, Class sourceClass) {

		// A null source yields null before the class pair is checked, so even an unsupported
		// pairing returns null here.
		if (sourceFieldValue == null) {
			return null;
		}

		// The source may be any XMLGregorianCalendar subtype, while the destination must be
		// exactly DateTime.
		if (XMLGregorianCalendar.class.isAssignableFrom(sourceClass)
				&& DateTime.class.equals(destinationClass)) {

			final int day = ((XMLGregorianCalendar) sourceFieldValue).getDay();
			final int month = ((XMLGregorianCalendar) sourceFieldValue)
					.getMonth();
			final int year = ((XMLGregorianCalendar) sourceFieldValue)
					.getYear();
			final int hour = ((XMLGregorianCalendar) sourceFieldValue).getHour();
			final int minute = ((XMLGregorianCalendar) sourceFieldValue)
					.getMinute();
			final int second = ((XMLGregorianCalendar) sourceFieldValue)
					.getSecond();
			final int millis = ((XMLGregorianCalendar) sourceFieldValue)
					.getMillisecond();

			if (logger.isDebugEnabled()) {
				logger.debug("creating DateTime using " + day + "," + month
						+ "," + year + "," + (hour > 0 ? hour : 0) + ","
						+ (minute > 0 ? minute : 0) + ","
						+ (second > 0 ? second : 0) + ","
						+ (millis > 0 ? millis : 0));
			}

			// The offset is in minutes; for example, +60 becomes 60 * 60000 = 3600000 ms, a fixed
			// +01:00 zone.
			final int timezone = ((XMLGregorianCalendar) sourceFieldValue).getTimezone();

			// XMLGregorianCalendar reports unset fields as DatatypeConstants.FIELD_UNDEFINED,
			// which is negative. Clamping to 0 turns a date-only value into midnight. Day, month
			// and year are not clamped. The calendar's own offset is kept; a value with no time
			// zone is read in the default time zone.
			return new DateTime(year, month, day, hour > 0 ? hour : 0,
					minute > 0 ? minute : 0, second > 0 ? second : 0,
					millis > 0 ? millis : 0,
					timezone == DatatypeConstants.FIELD_UNDEFINED ? DateTimeZone.getDefault()
							: DateTimeZone.forOffsetMillis(timezone * DateTimeConstants.MILLIS_PER_MINUTE));
		}

		else if (DateTime.class.equals(sourceClass)
				&& XMLGregorianCalendar.class.isAssignableFrom(destinationClass)) {

			// These are local fields in the DateTime's own zone, matching the offset passed below.
			final int day = ((DateTime) sourceFieldValue).getDayOfMonth();
			final int month = ((DateTime) sourceFieldValue).getMonthOfYear();
			final int year = ((DateTime) sourceFieldValue).getYear();
			final int hour = ((DateTime) sourceFieldValue).getHourOfDay();
			final int minute = ((DateTime) sourceFieldValue).getMinuteOfHour();
			final int second = ((DateTime) sourceFieldValue).getSecondOfMinute();
			final int millis = ((DateTime) sourceFieldValue).getMillisOfSecond();

			if (logger.isDebugEnabled()) {
				logger.debug("creating XMLGregorianCalendar using " + day + ","
						+ month + "," + year + "," + hour + "," + minute + ","
						+ second + "," + millis);
			}

			DatatypeFactory dataFactory = null;

			try {
				// A new factory is made on each call. For a DateTime in a +02:00 zone the offset
				// is 7200000 ms, and dividing by 60000 gives 120 minutes.
				dataFactory = DatatypeFactory.newInstance();
				// The final argument is the DateTime's own offset at that instant, in minutes, so
				// the local field values keep their instant.
				return dataFactory.newXMLGregorianCalendar(year, month, day,
						hour, minute, second, millis,
						((DateTime) sourceFieldValue).getZone().getOffset((DateTime) sourceFieldValue) / DateTimeConstants.MILLIS_PER_MINUTE);
			} catch (DatatypeConfigurationException e) {
				// A factory failure is logged, and the method returns null instead of throwing.
				logger
						.error("couldnt create the DataTypeFactory for converting an XMLGregorianCalendar to a DateTime "
								+ e.getMessage());
			}
			return null;
		}

		else {
			// Any other class pairing is rejected with IllegalArgumentException.
			throw new IllegalArgumentException(
					"This CustomConverter can only convert Strings and Enums");
		}
	}

	public static XMLGregorianCalendar convert(DateTime dateTime)
			throws ConversionException {

		DatatypeFactory df = null;

		try {
			df = DatatypeFactory.newInstance();
			// The empty calendar only fills the destinationField argument; the returned value is
			// the new calendar built inside convert.
			final XMLGregorianCalendar xmlGreg = df.newXMLGregorianCalendar();

			final XMLGregorianCalendar populated = (XMLGregorianCalendar) getInstance()
					.convert(xmlGreg, dateTime, XMLGregorianCalendar.class,
							DateTime.class);

			if (logger.isDebugEnabled()) {
				logger.debug("converted dateTime to XMLGreg : "
						+ populated);
			}
			// May be null if the factory fails inside convert, since that path logs rather than
			// throws.
			return populated;

		} catch (DatatypeConfigurationException e) {
			throw new ConversionException("error creating XML Gregorian calendar", e);
		}

	}

	public static DateTime convert(XMLGregorianCalendar xmlGregorian)
			throws ConversionException {

		// Passed only as the destinationField argument; a null xmlGregorian makes the result null.
		DateTime dateTime = new DateTime();

		final DateTime populated = (DateTime) getInstance().convert(dateTime,
				xmlGregorian, DateTime.class, XMLGregorianCalendar.class);

		if (logger.isDebugEnabled()) {
			logger
					.debug("converted XMLGreg to dateTime : "
							+ populated);
		}

		return populated;
	}

	private static XMLGregorianJodaDateConverter getInstance() {
		// The converter holds no per-call state, so one instance serves every call.
		if (instance == null) {
			instance = new XMLGregorianJodaDateConverter();
		}
		return instance;
	}

}
