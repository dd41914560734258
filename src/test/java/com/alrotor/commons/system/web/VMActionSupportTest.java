/*
 * Checks getUIField, which looks up, in the named resource bundle and optionally under the
 * "registration" key, the UI field names for a service field path. An unmapped field gives an
 * empty list, and a bundle that can't be found throws ResourceNotFoundException.
 */
package com.alrotor.commons.system.web;

import static org.junit.Assert.assertEquals;

import com.alrotor.commons.system.web.exception.ResourceNotFoundException;
import com.opensymphony.xwork2.ActionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class VMActionSupportTest {

    private VMActionSupport action;

    @Before
    public void setUp() {
        // A new, empty ActionContext is put on the thread before each action is built, so no
        // context left by another test is seen.
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        action = new VMActionSupport();
    }

    @Test
    public void mapsServiceFieldsBackToUIFields() throws Exception {
        assertEquals(Arrays.asList("surname"), action.getUIField("ui-fields", null, "person.surname"));
        assertEquals(Arrays.asList("firstName"), action.getUIField("ui-fields", "registration", "person.firstName"));
        // Both a one-digit and a two-digit index are carried through unchanged to the UI field
        // name.
        assertEquals(Arrays.asList("addresses[2].line1"), action.getUIField("ui-fields", "registration", "addresses[2].line1"));
        assertEquals(Arrays.asList("addresses[12].line1"), action.getUIField("ui-fields", "registration", "addresses[12].line1"));
        // Fields with no mapping give an empty list, never null.
        assertEquals(Collections.emptyList(), action.getUIField("ui-fields", "registration", "person.age"));
        assertEquals(Collections.emptyList(), action.getUIField("ui-fields", "registration", "person.title"));
        assertEquals(Collections.emptyList(), action.getUIField("ui-fields", "registration", "person.middleName"));
    }

    @Test(expected = ResourceNotFoundException.class)
    public void missingBundleIsReported() throws Exception {
        action.getUIField("no-such-bundle", null, "person.surname");
    }
}
