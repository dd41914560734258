/*
 * STAND-IN: the client of the separate audit web service, which cannot be had here. Only the
 * member that this library calls is declared.
 */
package com.alrotor.crumb.audit.client.proxy;

import java.util.Date;

public interface AuditServiceProxy {

    void createAuditHeader(String sessionId, String systemTransactionId, Long caseId, Long userId, Date timestamp,
            String ipAddress, String userName, String systemComponent, String systemProcess, String systemSubProcess);
}
