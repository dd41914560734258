/*
 * Drives Log4jSesssionIdInterceptor through a mocked Struts action. While the action runs the
 * interceptor puts values on the log4j NDC and MDC, and it removes them afterwards, even when the
 * action fails. A personalisation that LoggingPersonaliser sets for a session is remembered and
 * applied to later actions of that session. Log4jPersonalisationFilter then passes events only for
 * registered customers. Further tests check the remembered personalisations under many parallel
 * sessions and the filter's list handling on its own.
 */
package com.alrotor.commons.logging.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrotor.commons.system.SystemTransactionContext;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.interceptor.PreResultListener;
import com.opensymphony.xwork2.mock.MockActionInvocation;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.struts2.ServletActionContext;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PersonalisedLoggingTest {

    private final Logger logger = Logger.getLogger(PersonalisedLoggingTest.class);

    /**
     * Runs an action of the given session through the interceptor; the action's body runs inside the
     * invocation, as a pre-result listener.
     */
    private static String runAction(String sessionId, PreResultListener body) throws Exception {
        // Struts finds the action context and request per thread, so both are set on the thread
        // that runs the interceptor; the context name becomes part of the NDC.
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRequestedSessionId(sessionId);
        final ActionContext context = new ActionContext(new HashMap<String, Object>());
        context.setName("register");
        ActionContext.setContext(context);
        ServletActionContext.setRequest(request);

        final MockActionInvocation invocation = new MockActionInvocation();
        invocation.setInvocationContext(context);
        invocation.setResultCode("success");
        // MockActionInvocation runs its pre-result listeners when invoked, so body executes inside
        // the interceptor's scope before the result code is returned.
        invocation.addPreResultListener(body);
        return new Log4jSesssionIdInterceptor().intercept(invocation);
    }

    private PreResultListener logs(String message) {
        return (invocation, result) -> {
            // S1 register cust-1 is the session ID, the action name and the customer; the customer
            // is present because S1 was personalised in an earlier run.
            assertEquals("S1 register cust-1", NDC.get());
            assertEquals("cust-1", MDC.get("CUSTOMER_IDENTITY"));
            logger.info(message);
        };
    }

    @Test
    public void logsOnlyTheRegisteredCustomersOfASession() throws Exception {
        final StringWriter written = new StringWriter();
        // %m; writes each passed message followed by a semicolon, so the final string lists
        // exactly the events the filter allowed, in order.
        final WriterAppender appender = new WriterAppender(new PatternLayout("%m;"), written);
        final Log4jPersonalisationFilter filter = new Log4jPersonalisationFilter();
        appender.addFilter(filter);
        logger.addAppender(appender);

        // Personalises S1 as cust-1 and logs nothing; later runs of S1 pick that identity up
        // again.
        runAction("S1", (invocation, result) -> LoggingPersonaliser.personaliseLogContext("cust-1"));

        filter.addPerson("cust-2");
        // Denied, because the filter holds only cust-2.
        runAction("S1", logs("only cust-2"));
        // Matching ignores case, so CUST-1 admits cust-1.
        filter.addPerson("CUST-1");
        runAction("S1", logs("cust-1 too"));
        // Denied: S2 has no customer identity while the filter holds people.
        runAction("S2", (invocation, result) -> logger.info("session without personalisation"));
        // DELETEALL empties the list, and ADDALL then lets every event through.
        filter.removePerson("DELETEALL");
        filter.addPerson("ADDALL");
        runAction("S1", logs("all"));

        assertEquals("cust-1 too;all;", written.toString());
        // Confirms the interceptor popped the NDC and removed the MDC entry it set.
        assertEquals(0, NDC.getDepth());
        assertNull(MDC.get("SESSION_ID"));
    }

    @Test
    public void requestWithoutSessionIdRunsWithNothingPushed() throws Exception {
        // With no requested session ID the interceptor pushes nothing but still runs the action
        // and returns its result.
        assertEquals("success", runAction(null, (invocation, result) -> {
            assertEquals(0, NDC.getDepth());
            assertNull(MDC.get("SESSION_ID"));
        }));
    }

    @Test
    public void failingActionLeavesNothingOnTheThread() throws Exception {
        final String stid = SystemTransactionContext.getCurrentSystemTransactionUUID();
        try {
            runAction("S3", (invocation, result) -> {
                // Thrown from inside the invocation, so it passes up through the interceptor.
                throw new IllegalStateException("action failed");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(0, NDC.getDepth());
        assertNull(MDC.get("SESSION_ID"));
        // The thread's system-transaction ID is different afterwards, so the interceptor drops or
        // replaces it even when the action throws.
        assertFalse(stid.equals(SystemTransactionContext.getCurrentSystemTransactionUUID()));
    }

    @Test
    public void concurrentSessionsKeepTheirPersonalisations() throws Exception {
        // The lookups below run on the test thread after the pool is done, so personalisations
        // must live in storage shared across threads and keyed by session ID, and must survive
        // 10,000 concurrent writes from 8 threads.
        final ExecutorService requests = Executors.newFixedThreadPool(8);
        final List<Future<String>> actions = new ArrayList<Future<String>>();
        for (int i = 0; i < 10000; i++) {
            final String session = "C" + i;
            actions.add(requests.submit(() -> runAction(session,
                    (invocation, result) -> LoggingPersonaliser.personaliseLogContext(session))));
        }
        for (Future<String> action : actions) {
            action.get();
        }
        requests.shutdown();
        for (int i = 0; i < 10000; i++) {
            assertEquals("C" + i, LoggingPersonaliser.getPersonalisation("C" + i));
        }
    }

    @Test
    public void filterRules() {
        final Log4jPersonalisationFilter filter = new Log4jPersonalisationFilter();
        final LoggingEvent event = new LoggingEvent(Logger.class.getName(), logger, Level.INFO, "event", null);
        // With an empty list the filter is neutral by default and denies once rejectIfEmpty is
        // set.
        assertEquals(Filter.NEUTRAL, filter.decide(event));
        filter.setRejectIfEmpty(true);
        assertEquals(Filter.DENY, filter.decide(event));

        filter.addPerson("abc");
        // def is added with abc as its user ID; IDs come back in upper case, so lookups ignore
        // case.
        filter.addPerson("def", "abc");
        filter.addPerson("ghi");
        assertTrue(filter.checkPersonExists("ABC"));
        assertEquals("ABC", filter.getUserId("Def"));

        // Removing abc also removes def, whose user ID is abc, while ghi is left in place.
        filter.removePerson("Abc");
        assertFalse(filter.checkPersonExists("abc"));
        assertFalse(filter.checkPersonExists("def"));
        assertTrue(filter.checkPersonExists("ghi"));
        // The delete-all keyword is matched in any case.
        filter.removePerson("deleteall");
        assertFalse(filter.checkPersonExists("ghi"));
    }
}
