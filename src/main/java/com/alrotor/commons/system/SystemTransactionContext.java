/*
 * Keeps one SystemTransactionData per thread in a ThreadLocal, created lazily with a random UUID
 * on first access. Callers either adopt an incoming STID and session id, attach a session id to
 * the thread's existing STID, or force a new STID; readers fetch the UUID or the whole data object
 * on the same thread. reset removes the entry, so the next access on that thread creates a new
 * UUID; without it a pooled thread keeps serving the previous request's STID.
 */
package com.alrotor.commons.system;

import org.apache.log4j.Logger;

/**
 * Tracks system transaction boundaries via a consistent mechanism which is independent of the tier at which the
 * transaction is occurring. This class is designed to keep a thread safe, new instance of the system
 * transaction being tracked for every separate transaction.
 *
 * A thread's "singular" STID is created on first reference to it.
 */
public class SystemTransactionContext {

    protected static final Logger logger = Logger.getLogger(SystemTransactionContext.class);

    /**
     * initialValue runs on the first get in a thread and again on the first get after each remove.
     */
    private static ThreadLocal<SystemTransactionData> CURRENT_SYSTEM_TXN_ID = new ThreadLocal<SystemTransactionData>() {
        @Override
        protected synchronized SystemTransactionData initialValue() {

            final String uuid = UUIDGenerator.generate();

            if (logger.isDebugEnabled()) {
                logger.debug("initialising new SystemTransactionId instance (" + uuid + ") for thread ");
            }

            return new SystemTransactionData(uuid);
        }
    };

    public static void manageExistingSystemTransaction(String systemTransId, String sessionId) {

        if (logger.isDebugEnabled()) {
            logger.debug("modifying current ThreadLocal STID using " + systemTransId + ", " + sessionId);
        }

        // Replaces whatever the thread held; a null systemTransId is stored as given and not
        // regenerated, because a value is now present.
        CURRENT_SYSTEM_TXN_ID.set(new SystemTransactionData(systemTransId, sessionId));
    }

    /**
     * Returns the thread's existing STID when one is set; a new one is created only when none is
     * set.
     */
    public static String initialiseNewSystemTransaction() {

        final SystemTransactionData std = CURRENT_SYSTEM_TXN_ID.get();

        if (logger.isDebugEnabled()) {
            logger.debug("retuning default initialised ThreadLocal STID :" + std.getSystemTransactionUUID());
        }

        return std.getSystemTransactionUUID();
    }

    public static String initialiseNewSystemTransaction(String sessionId, boolean forceNew) {

        // Discards the thread's current data, so an earlier STID on this thread is no longer
        // returned.
        if (forceNew) {

            final String newUUID = UUIDGenerator.generate();

            if (logger.isDebugEnabled()) {
                logger.debug("forceNew caused modification of current ThreadLocal STID using  " + newUUID + ", "
                        + sessionId);
            }

            SystemTransactionData std = new SystemTransactionData(newUUID, sessionId);

            CURRENT_SYSTEM_TXN_ID.set(std);

            return std.getSystemTransactionUUID();
        }
        else {
            // Changes the shared per-thread object in place, so anyone already holding it from
            // getCurrentSystemTransactionData sees the new session id.
            final SystemTransactionData std = CURRENT_SYSTEM_TXN_ID.get();
            std.setSessionId(sessionId);
            if (logger.isDebugEnabled()) {
                logger.debug("forceNew false so modifying "
                        + "default initialised ThreadLocal STID with session id :" + sessionId);
            }
            return std.getSystemTransactionUUID();
        }
    }

    public static String initialiseNewSystemTransaction(String sessionId) {
        return initialiseNewSystemTransaction(sessionId, false);
    }

    /**
     * Returns the live per-thread object, not a copy, and creates it first if absent.
     */
    public static SystemTransactionData getCurrentSystemTransactionData() {
        return CURRENT_SYSTEM_TXN_ID.get();
    }

    public static String getCurrentSystemTransactionUUID() {
        return CURRENT_SYSTEM_TXN_ID.get().getSystemTransactionUUID();
    }

    /**
     * removes the STID from the current thread
     */
    public static void reset() {
        if (logger.isDebugEnabled()) {
            logger.debug("removing STID from Thread");
        }
        // After this the next get calls initialValue, giving a new UUID and a null session id.
        CURRENT_SYSTEM_TXN_ID.remove();
    }
}
