/*
 * Tests that the interceptor runs a Struts2 action inside a system transaction and clears it from
 * the thread afterwards. The pre-result listener passed to runAction stands in for the action
 * body. MockActionInvocation calls it while intercept is still running, so its asserts see the
 * thread's state during the action. The asserts after runAction returns see what the interceptor
 * left behind. Audit headers are caught by sending the AuditServiceProxyImpl logger's output to an
 * in-memory writer before each test.
 */
package com.alrotor.commons.system.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrotor.commons.system.SystemTransactionContext;
import com.alrotor.crumb.audit.client.proxy.AuditServiceProxyImpl;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.config.entities.ActionConfig;
import com.opensymphony.xwork2.interceptor.PreResultListener;
import com.opensymphony.xwork2.mock.MockActionInvocation;
import com.opensymphony.xwork2.mock.MockActionProxy;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.struts2.ServletActionContext;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SystemTransactionInterceptorTest {

    /**
     * JUnit makes a new instance per test, so this buffer starts empty each time. With the "%m%n"
     * layout it holds only the logged messages, one per line.
     */
    private final StringWriter audit = new StringWriter();

    @Before
    public void captureAuditLog() {
        final Logger auditLogger = Logger.getLogger(AuditServiceProxyImpl.class);
        // The logger is static and shared by every test instance, so the previous test's appender
        // is dropped first. Only this test's writer then receives the audit lines.
        auditLogger.removeAllAppenders();
        auditLogger.addAppender(new WriterAppender(new PatternLayout("%m%n"), audit));
    }

    private static String runAction(Map<String, Object> params, PreResultListener body) throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRequestedSessionId("S1");
        request.setRemoteAddr("127.0.0.1");
        final ActionContext context = new ActionContext(new HashMap<String, Object>());
        ActionContext.setContext(context);
        ServletActionContext.setRequest(request);

        final ActionConfig config = new ActionConfig();
        // The action config params carry the systemComponent, systemProcess and systemSubProcess
        // values. The empty-map tests expect no audit line at all.
        config.setParams(params);
        final MockActionProxy proxy = new MockActionProxy();
        proxy.setConfig(config);
        final MockActionInvocation invocation = new MockActionInvocation();
        invocation.setProxy(proxy);
        invocation.setInvocationContext(context);
        // MockActionInvocation returns this code from invoke, and the first test expects intercept
        // to pass it through unchanged.
        invocation.setResultCode("success");
        invocation.addPreResultListener(body);
        // A new interceptor for each call, so no interceptor state carries from one test to the
        // next.
        return new SystemTransactionInterceptor().intercept(invocation);
    }

    @Test
    public void actionRunsInsideAnAuditedSystemTransaction() throws Exception {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("systemComponent", "WEB");
        params.put("systemProcess", "REGISTRATION");
        params.put("systemSubProcess", "ADDRESS");
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the id out of the action.
        final String[] seen = new String[1];

        // Inside the action, the MDC entry, the top of the NDC and the current system transaction
        // UUID must all hold the same id.
        assertEquals("success", runAction(params, (invocation, result) -> {
            seen[0] = (String) MDC.get("SYSTEM_TRANSACTION");
            assertEquals(seen[0], NDC.get());
            assertEquals(seen[0], SystemTransactionContext.getCurrentSystemTransactionUUID());
        }));

        assertNotNull(seen[0]);
        // The audit line must pair the request's session id with the same transaction id the
        // action saw. userName is null because no user was set on the request.
        assertTrue(audit.toString().contains("sessionId=S1, systemTransactionId=" + seen[0]));
        assertTrue(audit.toString().contains("ipAddress=127.0.0.1, userName=null, systemComponent=WEB, "
                + "systemProcess=REGISTRATION, systemSubProcess=ADDRESS"));
        // Once intercept returns, the MDC key is removed, the NDC is empty and the current UUID no
        // longer equals the action's id.
        assertNull(MDC.get("SYSTEM_TRANSACTION"));
        assertEquals(0, NDC.getDepth());
        assertFalse(seen[0].equals(SystemTransactionContext.getCurrentSystemTransactionUUID()));
    }

    @Test
    public void actionWithoutParamsRunsUnaudited() throws Exception {
        final boolean[] ran = new boolean[1];
        runAction(new HashMap<String, Object>(), (invocation, result) -> ran[0] = true);
        assertTrue(ran[0]);
        // With no params the action still runs but nothing reaches the audit logger.
        assertEquals("", audit.toString());
    }

    @Test
    public void failingActionLeavesNothingOnTheThread() throws Exception {
        // This must not be null, or the equals call at the end throws. It must also change even
        // though the action fails, so the cleanup also runs on the exception path.
        final String stid = SystemTransactionContext.getCurrentSystemTransactionUUID();
        try {
            runAction(new HashMap<String, Object>(), (invocation, result) -> {
                throw new IllegalStateException("action failed");
            });
            // Reached only if intercept swallowed the action's exception instead of letting it
            // propagate.
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNull(MDC.get("SYSTEM_TRANSACTION"));
        assertEquals(0, NDC.getDepth());
        assertFalse(stid.equals(SystemTransactionContext.getCurrentSystemTransactionUUID()));
    }
}
