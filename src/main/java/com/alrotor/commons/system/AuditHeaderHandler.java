/*
 * Copies audit fields from an object's header, found through its getHeader method, into the
 * current thread's WebServiceAuditContext. Each field is read by finding a public no-argument
 * getter by name through reflection, so any class exposing those getters works. When no header is
 * available the context is still initialised, with a freshly generated STID and all other fields
 * null.
 */
package com.alrotor.commons.system;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class AuditHeaderHandler {

    protected static final Logger logger = Logger.getLogger(AuditHeaderHandler.class);

    public static void handleAuditHeader(Object o) {

        if (logger.isTraceEnabled()) {
            logger.trace("handling audit header...");
        }

        // obtainValue gives null both when getHeader is missing and when it returns null, so both
        // cases take the else branch.
        final Object header = obtainValue(o, "header");

        if (header != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("header was not null - initialising WebServiceAuditContext");
            }

            // A missing getter yields null; a getter returning another type makes this cast throw
            // ClassCastException.
            String ipAddress = (String) obtainValue(header, "iPAddress");

            // Looks up getSessionID.
            String sessionId = (String) obtainValue(header, "sessionID"); /* N.B., capitalised I's and D's */

            Long caseId = (Long) obtainValue(header, "caseId");

            Long userId = (Long) obtainValue(header, "userId");

            String userName = (String) obtainValue(header, "userName");

            // A header without an STID leaves the context's STID null; only the no-header branch
            // generates one.
            String stId = (String) obtainValue(header, "systemTransactionID");

            logger.debug("ip address: " + ipAddress);
            logger.debug("session id: " + sessionId);
            logger.debug("case id: " + caseId);
            logger.debug("user id: " + userId);
            logger.debug("user name: " + userName);
            logger.debug("stid: " + stId);

            WebServiceAuditContext.init(stId, ipAddress, sessionId, caseId, userId, userName);
        }
        else {
            logger.debug("header was null - initialising empty WebServiceAuditContext ");
            // A new random UUID serves as the STID so later audit records still share an
            // identifier.
            WebServiceAuditContext.init(UUIDGenerator.generate(), null, null, null, null, null);
        }
    }

    /**
     * uses reflection to get value
     * @param source object to value-containing property
     * @param property property according to Java Bean property rules (i.e. abc -> getAbc(), xYz -> getXYz())
     * @return value object
     */
    private static Object obtainValue(Object source, String property) {

        // E.g. "iPAddress" becomes "getIPAddress" and "caseId" becomes "getCaseId".
        final String accessorMethod = getAccessorForProperty(property);

        Object[] args = new Object[] {};

        Object value = null;

        // getMethods includes inherited public methods, and the first one with a matching name is
        // used whatever its parameters; one that takes arguments throws IllegalArgumentException,
        // which is not caught here.
        for (Method m : source.getClass().getMethods()) {
            if (m.getName().equals(accessorMethod)) {

                if (logger.isDebugEnabled()) {
                    logger.debug("found " + accessorMethod + " method");
                }

                try {
                    value = m.invoke(source, args);
                    if (logger.isTraceEnabled()) {
                        logger.trace("obtained value object");
                    }

                    return value;

                } catch (IllegalAccessException e) {
                    logger.error("unable to invoke " + accessorMethod + " on " + source.getClass().getName(), e);
                    return value;
                } catch (InvocationTargetException e) {
                    logger.error("unable to invoke " + accessorMethod + " on " + source.getClass().getName(), e);
                    return value;
                }
            }
        }

        return value;
    }

    /**
     * gets accessor name
     * @param property property name
     * @return accessor name
     */
    private static String getAccessorForProperty(String property) {

        return "get"
                + property.substring(0, 1).toUpperCase()
                + property.substring(1);
    }
}
