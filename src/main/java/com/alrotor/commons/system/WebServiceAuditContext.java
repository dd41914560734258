/*
 * Holds audit data for each thread in a ThreadLocal, created empty on first access. init
 * overwrites its fields from the arguments, getCurrentContext returns the live object, and reset
 * drops it.
 */
package com.alrotor.commons.system;

import org.apache.log4j.Logger;

public class WebServiceAuditContext {
    protected static final Logger logger = Logger.getLogger(WebServiceAuditContext.class);

    private static ThreadLocal<WebServiceAuditData> WS_AUDIT_CONTEXT = new ThreadLocal<WebServiceAuditData>() {
        @Override
        protected synchronized WebServiceAuditData initialValue() {

            return new WebServiceAuditData();
        }
    };

    public static void init(
            String stid,
            String ipAddress,
            String sessionId,
            Long caseId,
            Long cmsUserId,
            String cmsUserName) {

        // get creates the holder if absent, so init always writes to this thread's object.
        WebServiceAuditData wsad = WS_AUDIT_CONTEXT.get();

        // Every field is overwritten, so null arguments clear values left by an earlier init on
        // this thread.
        wsad.setCaseId(caseId);
        wsad.setIpAddress(ipAddress);
        wsad.setUserId(cmsUserId);
        wsad.setUserName(cmsUserName);

        wsad.getSystemTransactionData().setSessionId(sessionId);
        wsad.getSystemTransactionData().setSystemTransactionUUID(stid);
    }

    public static WebServiceAuditData getCurrentContext() {
        return WS_AUDIT_CONTEXT.get();

    }

    /**
     * removes the audit data from the current thread
     */
    public static void reset() {
        if (logger.isDebugEnabled()) {
            logger.debug("removing STID from Thread");
        }

        // The next get on this thread creates fresh, empty audit data.
        WS_AUDIT_CONTEXT.remove();
    }
}
