/*
 * Proxies a service with SystemTransactionAspect and checks what a method marked
 * @SystemTransactionParticipant sees while it runs. It sees the request header's
 * system-transaction ID in the MDC and NDC, and the header's details in the current
 * WebServiceAuditContext. Without a header the aspect creates a fresh ID, and unmarked methods run
 * untouched. The check after each test confirms that every call, failing or not, leaves the
 * thread's MDC, NDC and audit context empty.
 */
package com.alrotor.commons.system.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrotor.commons.system.WebServiceAuditContext;
import com.alrotor.commons.system.WebServiceAuditData;

import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

public class SystemTransactionAspectTest {

    /**
     * Fixed values the aspect reads from the request header; each one is asserted on the audit
     * data.
     */
    public static class Header {
        public String getIPAddress() {
            return "127.0.0.1";
        }

        public String getSessionID() {
            return "S1";
        }

        public Long getCaseId() {
            return 7L;
        }

        public Long getUserId() {
            return 42L;
        }

        public String getUserName() {
            return "jsmith";
        }

        public String getSystemTransactionID() {
            return "STID-1";
        }
    }

    public static class Request {
        private final Header header;

        public Request(Header header) {
            this.header = header;
        }

        public Header getHeader() {
            return header;
        }
    }

    public static class Service {
        /**
         * Captured during the call and asserted afterwards through target, to which the proxy
         * delegates.
         */
        String stid;
        String ndc;
        WebServiceAuditData audit;

        @SystemTransactionParticipant
        public void participate(Request request) {
            record();
        }

        @SystemTransactionParticipant
        public void fail(Request request) {
            throw new IllegalStateException("service failed");
        }

        public void standAlone(Request request) {
            record();
        }

        private void record() {
            stid = (String) MDC.get("SYSTEM_TRANSACTION");
            ndc = NDC.get();
            audit = WebServiceAuditContext.getCurrentContext();
        }
    }

    /**
     * The proxy only wraps target, so the assertions read target's fields.
     */
    private final Service target = new Service();

    private final Service service;

    public SystemTransactionAspectTest() {
        final AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.addAspect(SystemTransactionAspect.class);
        service = factory.getProxy();
    }

    @After
    public void contextIsCleared() {
        // Runs after every test, including the expected-exception one, where this is the only real
        // check.
        assertNull(MDC.get("SYSTEM_TRANSACTION"));
        assertEquals(0, NDC.getDepth());
        // getCurrentContext still returns an object after cleanup, with these fields unset.
        assertNull(WebServiceAuditContext.getCurrentContext().getSystemTransactionData().getSystemTransactionUUID());
        assertNull(WebServiceAuditContext.getCurrentContext().getUserName());
    }

    @Test
    public void callRunsInTheCallersSystemTransaction() {
        service.participate(new Request(new Header()));
        assertEquals("STID-1", target.stid);
        assertEquals("STID-1", target.ndc);
        // Read after the call returned and the aspect cleaned up, so that cleanup leaves the
        // object the method saw unchanged.
        assertEquals("STID-1", target.audit.getSystemTransactionData().getSystemTransactionUUID());
        assertEquals("S1", target.audit.getSystemTransactionData().getSessionId());
        assertEquals("127.0.0.1", target.audit.getIpAddress());
        assertEquals(Long.valueOf(7), target.audit.getCaseId());
        assertEquals(Long.valueOf(42), target.audit.getUserId());
        assertEquals("jsmith", target.audit.getUserName());
    }

    @Test
    public void requestWithoutHeaderGetsAFreshSTID() {
        service.participate(new Request(null));
        // 36 characters is the standard UUID text form: 32 hex digits and 4 hyphens.
        assertEquals(36, target.stid.length());
        assertEquals(target.stid, target.ndc);
        // With no header, no audit details are filled in.
        assertNull(target.audit.getIpAddress());
    }

    @Test
    public void methodWithoutTheAnnotationIsNotTouched() {
        service.standAlone(new Request(new Header()));
        // Not annotated, so the aspect does not run and nothing is set.
        assertNull(target.stid);
        assertNull(target.ndc);
    }

    @Test(expected = IllegalStateException.class)
    public void failingCallLeavesNothingOnTheThread() {
        service.fail(new Request(new Header()));
    }
}
