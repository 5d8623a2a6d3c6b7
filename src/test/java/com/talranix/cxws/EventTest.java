package com.talranix.cxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Indications delivered through CxEventService to the listeners of matching CxEventFilters. */
public class EventTest {
	private TestSchema s;
	private CxClass filterClass, alert, instCreation, thing;
	private CxProperty severity, thingName;
	private final List filters = new ArrayList();
	private final List got = new ArrayList();
	private final CxNamedListener listener = new CxNamedListener() {
		public void receive(CxInstance indication) { got.add(indication); }
		public String getName() { return "test-listener"; }
	};

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		filterClass = s.cls("T_Filter", null);
		s.key(filterClass, "Name", CxType.STRING);
		s.prop(filterClass, "Query", CxType.STRING);
		s.prop(filterClass, "QueryLanguage", CxType.STRING);
		s.prop(filterClass, "SourceNamespace", CxType.STRING);
		CxClass indication = s.cls("T_Indication", null, new CxQualifier[] { s.q(s.indication) });
		s.prop(indication, "IndicationTime", CxType.DATETIME);
		alert = s.cls("T_Alert", indication);
		severity = s.prop(alert, "Severity", CxType.UINT16);
		instCreation = s.cls("CIM_InstCreation", indication);
		s.prop(instCreation, "SourceInstance", CxType.getEmbeddedType(null));
		thing = s.cls("T_Thing", null);
		thingName = s.key(thing, "Name", CxType.STRING);
		thing.setProvider(new ListProvider(thing));
	}

	@After
	public void tearDown() {
		for (int i = 0; i < filters.size(); i++) CxEventFilter.unregister((CxEventFilter) filters.get(i));
	}

	private CxEventFilter filter(String name, String query) throws Exception {
		CxInstance model = new CxInstance(filterClass, new CxProperty.Assignment[] {
			new CxProperty.Assignment(filterClass.getProperty("Name"), name + s.ns.getName()),
			new CxProperty.Assignment(filterClass.getProperty("Query"), query),
			new CxProperty.Assignment(filterClass.getProperty("SourceNamespace"), s.ns.getName()) });
		CxEventFilter f = CxEventFilter.establishFilter(model);
		assertNotNull(f);
		filters.add(f);
		f.subscribe(listener);
		return f;
	}

	@Test
	public void matchingIndicationsReachTheSubscribers() throws Exception {
		filter("severe", "SELECT * FROM T_Alert WHERE Severity = 3");
		CxInstance severe = TestSchema.inst(alert, new CxProperty[] { severity }, new Object[] { Integer.valueOf(3) });
		CxEventService.deliver(severe);
		CxEventService.deliver(TestSchema.inst(alert, new CxProperty[] { severity }, new Object[] { Integer.valueOf(1) }));
		assertEquals(List.of(severe), got);
	}

	@Test
	public void creationRaisesInstCreationUntilUnsubscribed() throws Exception {
		CxEventFilter f = filter("created", "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA T_Thing");
		CxInstance made = thing.createInstance(new CxProperty.Assignment[] { new CxProperty.Assignment(thingName, "t1") });
		assertEquals(1, got.size());
		CxInstance ind = (CxInstance) got.get(0);
		assertSame(instCreation, ind.getCimClass());
		assertSame(made, ind.get("SourceInstance"));
		assertNotNull(ind.get("IndicationTime"));

		f.unsubscribe(listener);
		thing.createInstance(new CxProperty.Assignment[] { new CxProperty.Assignment(thingName, "t2") });
		assertEquals(1, got.size());
	}
}
