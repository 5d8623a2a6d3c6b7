/*
 * Checks CxEventFilter against the schema that TestSchema builds. A filter made from a filter
 * instance model must pass only matching indications, hook class creation only while it has
 * listeners, deliver each event once per filter, and refuse queries it cannot serve. Every test
 * unregisters its filters in finally, because the registry of filters is global and a failed
 * assertion would otherwise leave them behind for later tests.
 */
package com.talranix.cxws.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxEventFilter;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamedListener;
import com.talranix.cxws.CxProperty;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CxEventFilterTest {

    @BeforeClass
    public static void schema() throws Exception {
        TestSchema.build();
    }

    /**
     * The positional values fill TestSchema.filter as name, query, query language WQL and source
     * namespace.
     */
    private static CxInstance model(String name, String query, String ns) {
        return TestSchema.instance(TestSchema.filter, new Object[] { name, query, "WQL", ns });
    }

    /**
     * Records every indication it is given, in order of arrival.
     */
    private static class Collector implements CxEventListener {
        List received = new ArrayList();

        public void receive(CxInstance indication) {
            received.add(indication);
        }
    }

    /**
     * Same recording, but it also identifies itself to the event code by the fixed name
     * "destination".
     */
    private static class NamedCollector extends Collector implements CxNamedListener {
        public String getName() {
            return "destination";
        }
    }

    private static CxProperty.Assignment[] named(CxClass cc, String name) {
        return new CxProperty.Assignment[] { new CxProperty.Assignment(cc.getExpectedProperty("Name"), name) };
    }

    @Test
    public void filterPassesOnlyMatchingIndications() throws Exception {
        CxEventFilter f = CxEventFilter.establishFilter(model("widgets",
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA Test_Widget", TestSchema.NS));
        assertNotNull(f);
        Collector l = new Collector();
        try {
            f.subscribe(l);
            // The subscription hooks the creation of Test_Widget instances.
            CxInstance w = TestSchema.widget.createInstance(named(TestSchema.widget, "w1"));
            // A Test_Thing creation does not match the ISA condition, so it never reaches the
            // listener.
            TestSchema.thing.createInstance(named(TestSchema.thing, "t1"));
            // Creation indications delivered by hand for Test_Thing and Test_Part are filtered out
            // too, leaving only the widget's creation.
            CxEventService.deliver(TestSchema.creation(TestSchema.instance(TestSchema.thing, new Object[] { "t2" })));
            CxEventService.deliver(TestSchema.creation(TestSchema.instance(TestSchema.part, new Object[] { "p", "red" })));
            assertEquals(1, l.received.size());
            CxInstance ind = (CxInstance) l.received.get(0);
            assertSame(TestSchema.instCreation, ind.getCimClass());
            // SourceInstance is the very object that createInstance returned, not a copy.
            assertSame(w, ind.getExpected("SourceInstance"));

            f.unsubscribe(l);
            // Removing the last listener also removes the widget class's creation hook.
            assertNull(TestSchema.widget.getCreationHook());
        } finally {
            CxEventFilter.unregister(f);
        }
    }

    @Test
    public void eachFilterOnAClassDeliversACreationOnce() throws Exception {
        String q = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA Test_Widget";
        CxEventFilter f = CxEventFilter.establishFilter(model("widgets-a", q, TestSchema.NS));
        CxEventFilter g = CxEventFilter.establishFilter(model("widgets-b", q, TestSchema.NS));
        Collector l = new NamedCollector();
        Collector m = new Collector();
        try {
            f.subscribe(l);
            f.subscribe(l);
            g.subscribe(m);
            TestSchema.widget.createInstance(named(TestSchema.widget, "w2"));
            assertEquals(1, l.received.size());
            assertEquals(1, m.received.size());
            f.unsubscribeAll();
            g.unsubscribe(m);
            // The hook goes away only once neither filter has a listener left, whether they were
            // removed by unsubscribeAll or one at a time.
            assertNull(TestSchema.widget.getCreationHook());
        } finally {
            CxEventFilter.unregister(f);
            CxEventFilter.unregister(g);
        }
    }

    @Test
    public void filterInANamespaceWithoutInstCreation() throws Exception {
        // NS2 holds no CIM_InstCreation class, so the filter selects Test_Alert indications
        // directly. The WHERE clause passes "loud" and drops "quiet".
        CxEventFilter f = CxEventFilter.establishFilter(model("alerts",
            "SELECT * FROM Test_Alert WHERE Text <> 'quiet'", TestSchema.NS2));
        Collector l = new Collector();
        try {
            f.subscribe(l);
            CxEventService.deliver(TestSchema.instance(TestSchema.alert, new Object[] { "loud" }));
            CxEventService.deliver(TestSchema.instance(TestSchema.alert, new Object[] { "quiet" }));
            assertEquals(1, l.received.size());
            f.unsubscribe(l);
        } finally {
            CxEventFilter.unregister(f);
        }
    }

    @Test
    public void establishFilterRefusesQueriesItCannotServe() throws Exception {
        // The count is taken first so the final check proves that no refused query left a filter
        // registered.
        int registered = CxEventFilter.getFilters().length;
        // A class that is not an indication, a join of two classes and a query cut off after FROM
        // each give null.
        assertNull(CxEventFilter.establishFilter(model("x1", "SELECT * FROM Test_Element", TestSchema.NS)));
        assertNull(CxEventFilter.establishFilter(model("x2", "SELECT * FROM Test_Alert a, Test_Alert b", TestSchema.NS2)));
        assertNull(CxEventFilter.establishFilter(model("x3", "SELECT * FROM", TestSchema.NS)));
        try {
            // A creation query without a SourceInstance ISA condition throws instead of returning
            // null.
            CxEventFilter.establishFilter(model("x4", "SELECT * FROM CIM_InstCreation", TestSchema.NS));
            fail("no class for SourceInstance");
        } catch (UnsupportedOperationException e) {
        }
        assertEquals(registered, CxEventFilter.getFilters().length);
    }
}
