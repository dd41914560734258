/*
 * Checks that SystemTransactionContext keeps one system-transaction ID per thread. The ID is
 * created on demand, reused unless a new one is forced, and discarded by reset. The reset after
 * each test stops an ID from leaking into the next test run on the same thread.
 */
package com.alrotor.commons.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class SystemTransactionContextTest {

    @After
    public void reset() {
        SystemTransactionContext.reset();
    }

    @Test
    public void keepsOneSTIDPerThread() throws Exception {
        final String stid = SystemTransactionContext.initialiseNewSystemTransaction();
        assertNotNull(stid);
        // A second initialise without forcing keeps the same ID and only records the session.
        assertEquals(stid, SystemTransactionContext.initialiseNewSystemTransaction("session-1"));
        assertEquals("session-1", SystemTransactionContext.getCurrentSystemTransactionData().getSessionId());

        final AtomicReference<String> other = new AtomicReference<String>();
        final Thread thread = new Thread() {
            public void run() {
                // This thread never initialised, yet it gets an ID of its own, so reading creates
                // one.
                other.set(SystemTransactionContext.getCurrentSystemTransactionUUID());
            }
        };
        thread.start();
        thread.join();
        assertNotNull(other.get());
        assertFalse(stid.equals(other.get()));
        assertEquals(stid, SystemTransactionContext.getCurrentSystemTransactionUUID());
    }

    @Test
    public void forceNewAndResetReplaceTheSTID() {
        final String stid = SystemTransactionContext.initialiseNewSystemTransaction();
        // true forces a new ID even though one already exists.
        final String forced = SystemTransactionContext.initialiseNewSystemTransaction("session-2", true);
        assertFalse(stid.equals(forced));
        assertEquals(forced, SystemTransactionContext.getCurrentSystemTransactionUUID());

        SystemTransactionContext.reset();
        // After reset, the next read creates a different ID.
        assertFalse(forced.equals(SystemTransactionContext.getCurrentSystemTransactionUUID()));
    }
}
