/*
 * Exercises conversion between XMLGregorianCalendar and Joda DateTime in two ways: through a Dozer
 * mapper built from dozer-mapping.xml, and through the converter's static convert overloads. Both
 * tests compare milliseconds rather than field values, so a zone change fails only if it moves the
 * instant. The static test also checks that the local hour and offset survive the conversion and
 * that null maps to null.
 */
package com.alrotor.commons.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.sf.dozer.util.mapping.DozerBeanMapper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class XMLGregorianJodaDateConverterTest {

    public static class XmlBean {
        private XMLGregorianCalendar date;

        public XMLGregorianCalendar getDate() {
            return date;
        }

        public void setDate(XMLGregorianCalendar date) {
            this.date = date;
        }
    }

    public static class JodaBean {
        private DateTime date;

        public DateTime getDate() {
            return date;
        }

        public void setDate(DateTime date) {
            this.date = date;
        }
    }

    /**
     * London in July is one hour ahead of UTC, so 10:00 here is 09:00 UTC, the same instant as the
     * +01:00 text used below.
     */
    private static final DateTime LONDON_SUMMER = new DateTime(2024, 7, 1, 10, 0, 0, 0, DateTimeZone.forID("Europe/London"));

    @Test
    public void mapsBothWaysThroughDozer() throws Exception {
        // Dozer reads the mapping file named here; the assertions pass only if it converts the
        // date field in both directions.
        final DozerBeanMapper mapper = new DozerBeanMapper(Collections.singletonList("dozer-mapping.xml"));

        final XmlBean xml = new XmlBean();
        xml.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-07-01T10:00:00.000+01:00"));
        final JodaBean joda = (JodaBean) mapper.map(xml, JodaBean.class);
        assertEquals(LONDON_SUMMER.getMillis(), joda.getDate().getMillis());

        final XmlBean back = (XmlBean) mapper.map(joda, XmlBean.class);
        assertEquals(xml.getDate().toGregorianCalendar().getTimeInMillis(), back.getDate().toGregorianCalendar().getTimeInMillis());
    }

    @Test
    public void staticHelpersKeepTheInstantOutsideUTC() throws Exception {
        final XMLGregorianCalendar xml = XMLGregorianJodaDateConverter.convert(LONDON_SUMMER);
        // 60 is the offset in minutes; hour 10 shows the local time was kept rather than shifted
        // to 09 UTC.
        assertEquals(60, xml.getTimezone());
        assertEquals(10, xml.getHour());
        assertEquals(LONDON_SUMMER.getMillis(), XMLGregorianJodaDateConverter.convert(xml).getMillis());

        // The casts pick the overload; null in either direction gives null.
        assertNull(XMLGregorianJodaDateConverter.convert((DateTime) null));
        assertNull(XMLGregorianJodaDateConverter.convert((XMLGregorianCalendar) null));
    }
}
