/*
 * Mutable holder pairing a system transaction UUID with a session id, kept per thread by
 * SystemTransactionContext.
 */
package com.alrotor.commons.system;

/**
 * To keep the system transaction data together while being contained by ThreadLocal context manager
 */
public class SystemTransactionData {

    private String systemTransactionUUID;

    private String sessionId;

    /**
     * Leaves both values null.
     */
    public SystemTransactionData() {}

    public SystemTransactionData(String systemTransactionUUID, String sessionId) {
        this.systemTransactionUUID = systemTransactionUUID;
        this.sessionId = sessionId;
    }

    /**
     * The session id stays null until setSessionId is called.
     */
    public SystemTransactionData(String systemTransactionUUID) {
        this.systemTransactionUUID = systemTransactionUUID;
    }

    public String getSystemTransactionUUID() {
        return systemTransactionUUID;
    }

    public void setSystemTransactionUUID(String systemTransactionUUID) {
        this.systemTransactionUUID = systemTransactionUUID;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
