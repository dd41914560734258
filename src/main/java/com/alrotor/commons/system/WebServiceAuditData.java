/*
 * Mutable holder for the caller details of one web-service call: address, case, user and the
 * nested system-transaction data, all filled through setters.
 */
package com.alrotor.commons.system;

/**
 * To keep the audit data of a web service call together while being contained by WebServiceAuditContext
 */
public class WebServiceAuditData {

    private String ipAddress;

    private Long caseId;

    private Long userId;

    private String userName;

    /**
     * Created with the holder and never replaced, so getSystemTransactionData never returns null
     * and callers change the nested object in place.
     */
    private SystemTransactionData systemTransactionData = new SystemTransactionData();

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getCaseId() {
        return caseId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SystemTransactionData getSystemTransactionData() {
        return systemTransactionData;
    }
}
