/*
 * Runs query strings against the in-memory schema of TestSchema and checks the result rows, the
 * parser's failures and the scanner's tokens. Every test but the scanner one goes through
 * QueryParser.parse with the namespace TestSchema.NS, and rows() then executes the query and
 * flattens each row into a string. The schema must be built before any test, because parse
 * resolves class and property names against it and returns null for names it cannot find. Row
 * lists are sorted, so results do not depend on the order in which providers enumerate instances.
 */
package com.talranix.cxws.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java_cup.runtime.Symbol;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest {

    @BeforeClass
    public static void schema() throws Exception {
        TestSchema.build();
    }

    /** Rows of the query, each row's values joined by "|" (instances by their Name), sorted. */
    private static List rows(String query) {
        // A null parse result fails here with the query text as the message, so a query the parser
        // rejects never reaches execute.
        Query q = QueryParser.parse(query, TestSchema.NS);
        assertNotNull(query, q);
        final List rows = new ArrayList();
        q.execute(new Query.Receiver() {
            public void accept(Object[] row) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < row.length; i++) {
                    Object v = row[i];
                    // An instance in a row is shown by the value of its class's property 0, which
                    // is Name for Test_Element, Test_Sub and Test_Part; for example, part p prints
                    // as "p".
                    if (v instanceof CxInstance)
                        v = ((CxInstance) v).getExpected(((CxInstance) v).getCimClass().getProperty(0).getName());
                    sb.append(i > 0 ? "|" : "").append(v);
                }
                rows.add(sb.toString());
            }
        });
        Collections.sort(rows);
        return rows;
    }

    private static String list(List l) {
        return l.toString();
    }

    @Test
    public void selectWhereYieldsMatchingInstancesOfTheClassAndItsSubclasses() {
        // The instances are a (red), b (no Color) and the Test_Sub instance c (red), so Color =
        // "red" yields a and c; double and single quotes both make string literals.
        assertEquals("[a, c]", list(rows("SELECT * FROM Test_Element WHERE Color = \"red\"")));
        assertEquals("[b]", list(rows("select * from Test_Element where Name = 'b'")));
    }

    @Test
    public void joinOfTwoClasses() {
        // Only a and c share Color red with part p, because b has no Color and q is green, so two
        // of the six pairs remain.
        assertEquals("[a|p, c|p]", list(rows(
            "SELECT e.Name, p.Name FROM Test_Element e, Test_Part AS p WHERE e.Color = p.Color")));
        // With no condition on e, every element pairs with p: 3 elements by 1 part give three
        // rows.
        assertEquals("[a|p, b|p, c|p]", list(rows(
            "SELECT * FROM Test_Element e, Test_Part p WHERE p.Name = 'p'")));
    }

    @Test
    public void isaRestrictsToASubclass() {
        assertEquals("[c]", list(rows("SELECT * FROM Test_Element e WHERE e ISA Test_Sub")));
        assertEquals("[a, b]", list(rows("SELECT * FROM Test_Element e WHERE NOT e ISA Test_Sub")));
        assertEquals("[a, c]", list(rows("SELECT * FROM Test_Element e WHERE e ISA Test_Sub OR Name = 'a'")));
    }

    @Test
    public void queryThatDoesNotParseGivesNull() {
        // Each query fails at a different stage: the grammar, the scanner on '~', class lookup,
        // property lookup (Test_Element has no Weight) and namespace lookup; every one reports
        // failure by returning null.
        assertNull(QueryParser.parse("SELECT FROM Test_Element", TestSchema.NS));          // syntax
        assertNull(QueryParser.parse("SELECT * FROM Test_Element WHERE Name ~ 'a'", TestSchema.NS)); // scanner
        assertNull(QueryParser.parse("SELECT * FROM No_Such_Class", TestSchema.NS));
        assertNull(QueryParser.parse("SELECT * FROM Test_Element WHERE Weight = 3", TestSchema.NS)); // no property
        assertNull(QueryParser.parse("SELECT * FROM Test_Element", "root/no_such_namespace"));
        assertNotNull(QueryParser.parse("SELECT * FROM Test_Element", TestSchema.NS));
    }

    @Test
    public void nullsMakeComparisonsUnknown() {
        assertEquals("[a, c]", list(rows("SELECT * FROM Test_Element WHERE Color IS NOT NULL")));
        assertEquals("[b]", list(rows("SELECT * FROM Test_Element WHERE Color IS NULL")));
        // For a and c the comparison is false, and for b a comparison with null is unknown, which
        // does not select the row, so neither <> nor NOT = picks b.
        assertEquals("[]", list(rows("SELECT * FROM Test_Element WHERE Color <> 'red'")));
        assertEquals("[]", list(rows("SELECT * FROM Test_Element WHERE NOT Color = 'red'")));
        // Unknown OR true is true, so b is selected through Name = 'b' even though its Color test
        // is unknown.
        assertEquals("[b]", list(rows("SELECT * FROM Test_Element WHERE Color != 'red' OR Name = 'b'")));
    }

    @Test
    public void literalsTakeThePropertyTypeAndSymbolicConstantsComeFromValueMap() {
        assertEquals("[b]", list(rows("SELECT * FROM Test_Element WHERE Size = 2")));
        // Size#'Small' finds 'Small' in Size's Values qualifier and takes the ValueMap entry at
        // the same position, "1", which matches a.
        assertEquals("[a]", list(rows("SELECT * FROM Test_Element WHERE Size = Size#'Small'")));
        // 'Huge' is not among Size's Values, and 'many' cannot become a uint16, so neither query
        // parses.
        assertNull(QueryParser.parse("SELECT * FROM Test_Element WHERE Size = Size#'Huge'", TestSchema.NS));
        assertNull(QueryParser.parse("SELECT * FROM Test_Element WHERE Size = 'many'", TestSchema.NS));
    }

    @Test
    public void classPseudoPropertyAndScopedProperty() {
        assertEquals("[c]", list(rows("SELECT * FROM Test_Element WHERE __CLASS = 'test_sub'")));
        // Test_Sub::Extra names a property that only the subclass declares, so only c can satisfy
        // it, and e.__class selects the class name as a string.
        assertEquals("[c|Test_Sub]", list(rows("SELECT Name, e.__class FROM Test_Element e WHERE Test_Sub::Extra = 'x'")));
    }

    @Test
    public void subqueryRowsBecomeInstancesOfAnErsatzClass() {
        // The inner query gives a and c under the column name N, and the outer query sees each row
        // as an instance with property N and drops a.
        assertEquals("[c]", list(rows(
            "SELECT r.N FROM (SELECT Name AS N FROM Test_Element WHERE Color = 'red') AS r WHERE r.N <> 'a'")));
        // The inner cross product has 3 by 2 rows, and keeping Name 'b' leaves b with p and with
        // q; the r.p column holds a Test_Part instance, printed by its Name.
        assertEquals("[b|p, b|q]", list(rows(
            "SELECT r.Name, r.p FROM (SELECT e.Name, p FROM Test_Element e, Test_Part p) AS r WHERE r.Name = 'b'")));
    }

    @Test
    public void necessaryConditionCarriesIsaOnAnEmbeddedObject() {
        CxProperty si = TestSchema.instCreation.getExpectedProperty("SourceInstance");
        Query q = QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA Test_Sub AND IndicationTime IS NOT NULL", TestSchema.NS);
        assertSame(TestSchema.instCreation, q.getDomain());
        assertTrue(q.isForSingleVariable());
        // The AND with ISA means every matching event must carry a Test_Sub, so the domain of
        // SourceInstance narrows to that class.
        assertSame(TestSchema.sub, q.getNecessaryCondition().forReference(si).getDomain());
        q = QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE NOT SourceInstance ISA Test_Sub", TestSchema.NS);
        // Under NOT, or an OR whose other branch needs no ISA, nothing is known about the class,
        // so the domain stays CxClass.TOP.
        assertSame(CxClass.TOP, q.getNecessaryCondition().forReference(si).getDomain());
        q = QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA Test_Sub OR SourceInstance.Name = 'a'", TestSchema.NS);
        assertSame(CxClass.TOP, q.getNecessaryCondition().forReference(si).getDomain());
    }

    @Test
    public void testEvaluatesEmbeddedPropertiesWithAndWithoutAssumptions() {
        CxInstance a = TestSchema.instance(TestSchema.element, new Object[] { "a", "red", Long.valueOf(1) });
        CxInstance p = TestSchema.instance(TestSchema.part, new Object[] { "p", "red" });
        // SourceInstance is embedded with no declared class, so SourceInstance.Color is resolved
        // on each instance, here a Test_Element and a Test_Part.
        Query q = QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE SourceInstance.Color = 'red'", TestSchema.NS);
        assertTrue(q.test(TestSchema.creation(a)));
        assertTrue(q.test(TestSchema.creation(p)));
        // Without a known class for SourceInstance, Size#'Small' has no Values to look in and
        // parsing fails; ASSUMING supplies Test_Element for the lookup.
        assertNull(QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE SourceInstance.Size = SourceInstance.Size#'Small'", TestSchema.NS));
        q = QueryParser.parse("SELECT * FROM CIM_InstCreation WHERE SourceInstance.Size = SourceInstance.Size#'Small' "
            + "ASSUMING SourceInstance ISA Test_Element", TestSchema.NS);
        assertTrue(q.test(TestSchema.creation(a)));
        // p is a Test_Part and does not satisfy the assumption, so the test is false.
        assertTrue(!q.test(TestSchema.creation(p)));
    }

    @Test
    public void scannerTokens() throws Exception {
        // Keywords match in any case, a one-character quoted literal becomes CHAR and a longer one
        // STRING, a backslash escapes a quote, the minus belongs to the integer literal, and 2.5e1
        // gives the real 25.0.
        QueryScanner s = new QueryScanner(new StringReader(
            "sElEcT __Class 'x' 'xy' \"q\\\"t\" -3 2.5e1 <> != :: # isa Foo_1"));
        int[] kinds = { QuerySymbols.SELECT, QuerySymbols.CLASS_PSEUDOPROP, QuerySymbols.CHAR, QuerySymbols.STRING,
            QuerySymbols.STRING, QuerySymbols.INTEGER, QuerySymbols.REAL, QuerySymbols.NE, QuerySymbols.NE,
            QuerySymbols.COLONCOLON, QuerySymbols.SHARP, QuerySymbols.ISA, QuerySymbols.IDENTIFIER, QuerySymbols.EOF };
        Object[] values = { null, null, Character.valueOf('x'), "xy", "q\"t", Long.valueOf(-3), Double.valueOf(25),
            null, null, null, null, null, "Foo_1", null };
        for (int i = 0; i < kinds.length; i++) {
            Symbol sym = s.next_token();
            assertEquals("token " + i, kinds[i], sym.sym);
            assertEquals("token " + i, values[i], sym.value);
        }
    }
}
