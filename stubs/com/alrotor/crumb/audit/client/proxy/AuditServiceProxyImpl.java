/*
 * STAND-IN: the client of the separate audit web service, which cannot be had here. It writes each
 * audit header that it is given as one log4j INFO line holding every field.
 */
package com.alrotor.crumb.audit.client.proxy;

import java.util.Date;

import org.apache.log4j.Logger;

public class AuditServiceProxyImpl implements AuditServiceProxy {

    private static final Logger logger = Logger.getLogger(AuditServiceProxyImpl.class);

    public void createAuditHeader(String sessionId, String systemTransactionId, Long caseId, Long userId, Date timestamp,
            String ipAddress, String userName, String systemComponent, String systemProcess, String systemSubProcess) {
        logger.info("audit header: sessionId=" + sessionId + ", systemTransactionId=" + systemTransactionId
                + ", caseId=" + caseId + ", userId=" + userId + ", timestamp=" + timestamp + ", ipAddress=" + ipAddress
                + ", userName=" + userName + ", systemComponent=" + systemComponent + ", systemProcess="
                + systemProcess + ", systemSubProcess=" + systemSubProcess);
    }
}
