/*
 * Writes CIM instances as XML elements inside one INSTANCEMINE root. initialize prints the prolog,
 * the stylesheet reference and fixed header elements and opens the root, each dumpInstance call
 * appends one INSTANCE or ASSOCIATION element, and closedown closes the root, so the calls must
 * come in that order. Each element carries the nearest CIM_ ancestor class, the real class, the
 * alias, an optional caption and the properties that pass the same baseline filter as the MOF
 * output. Values become KEY or VALUE elements, with a REF type and a target alias for references
 * and a VALUEMAP attribute decoded from the Values and ValueMap qualifiers.
 */
package com.talranix.wbemext.apps.mofDumper;

import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;

public class InstanceDumperXml implements InstanceDumper
{
    PrintStream out;
    /**
     * Compared by equality against the instance's qualifier list to decide whether an instance is
     * written as an association.
     */
    private Object associationQualifier = new CIMQualifier("association");


    public void initialize(PrintStream out)
    {
        this.out = out;
        out.println("<?xml version=\"1.0\"?>");
        out.println("<?xml-stylesheet type=\"text/xsl\" href=\"instancemine.xslt\"?>" );
        out.println("<INSTANCEMINE>");
        out.println(" <HOSTURL>0.0.0.0</HOSTURL>");
        out.println(" <NS></NS>");
        out.println(" <DATE></DATE>");
        out.println(" <TIME></TIME>");
        out.println(" <PLUGTESTVERSION></PLUGTESTVERSION>");
    }

    public void closedown()
    {
        out.println("</INSTANCEMINE>");
    }

    public void dumpInstance(DumpService dumper, String namespaceName,
                             String name, CIMInstance ci, CIMInstance baseline)
    {
       
        String realClass = ci.getClassName();
        String cimClass = realClass;
        String caption = getCaption(ci);
        // Walk up the hierarchy to the nearest CIM_ class
         while (!cimClass.startsWith("CIM_")) {
            String parentClass = dumper.getParentClassName(cimClass);
            // An empty parent name ends the walk, so a class with no CIM_ ancestor reports the
            // topmost class reached.
            if (parentClass.equals(""))
                break;
            cimClass = parentClass;
        }
        
        Vector properties = ci.getProperties();
        Vector newProperties = new Vector();
        boolean hasExtraProperties = false;
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty property = (CIMProperty)properties.elementAt(i);
            CIMQualifier keyQualifier = property.getQualifier("Key");
            boolean propertyIsAKey = keyQualifier != null &&
                keyQualifier.getValue() != null &&
                keyQualifier.getValue().equals(CIMValue.TRUE);
            // Same filter as the MOF dumper: keys are always kept, and a non-key property is
            // dropped only when it and its baseline counterpart both have null values.
            if (!propertyIsAKey) {
                CIMProperty baselineProperty = baseline.getProperty(property.getName());
                if (((baselineProperty == null) ? (property == null) :
                     (baselineProperty.getValue() == null && property != null && property.getValue() == null)))
                    continue;
            }
            // Becomes true once any non-key property is kept; it matters only for associations,
            // which then get EXTRA="TRUE".
            hasExtraProperties = hasExtraProperties ||  !propertyIsAKey;
            newProperties.add(property);
        }
        
        boolean isAssociation = ci.getQualifiers().contains(associationQualifier);
        String tag = isAssociation ? "ASSOCIATION" : "INSTANCE";
        String extra = isAssociation && hasExtraProperties ? " EXTRA=\"TRUE\"" : "";
        out.println("<" + tag);
        out.println("  CLASS=" + qq(cimClass));
        out.println("  REALCLASS=" + qq(realClass));
        out.println("  ALIAS=" + qq(name));
        out.println("  " + extra);
        if (caption != null)
            out.println("  CAPTION=" + qq(enc(caption)));
        out.println("  >");



        // Only non-associations get a PATH element, holding the escaped object path.
        if (!isAssociation)
            out.println("    <PATH>" + enc(ci.getObjectPath().toString()) + "</PATH>");
        for (int i = 0; i < newProperties.size(); i++) {
            CIMProperty property = (CIMProperty)newProperties.elementAt(i);
            CIMValue cimValue = property.getValue();
            CIMDataType dataType = property.getType();
            String propertyName = property.getName();
            // Defaults to the empty string, so a property without a value still produces an
            // element with empty content.
            Object value = "";
            if (cimValue != null && cimValue.getValue() != null)
                value = cimValue.getValue();
            // Array elements are dumped one by one inside a PARAM.ARRAY wrapper, without a NAME
            // attribute; a missing value or a null vector gives an empty wrapper.
            if (dataType.isArrayType()) {
                out.println("    <PARAM.ARRAY NAME=" + qq(propertyName) + " TYPE=" + qq(dataType.toString()) + ">");
                if (cimValue != null) {
                    Vector values = (Vector)cimValue.getValue();
                    if (values != null) {
                        for (int j = 0; j < values.size(); j++)
                            dumpValue(property, values.elementAt(j), "", dumper);
                    }
                }

                out.println("    </PARAM.ARRAY>");
            }
            else
                dumpValue(property, value, " NAME=" + qq(propertyName), dumper);
        }

        out.println("</" + tag + " >");
    }

    private void dumpValue(CIMProperty property, Object value, String nameXml, DumpService dumper) {
        CIMDataType dataType = property.getType(); 

        CIMQualifier keyQualifier = property.getQualifier("Key");
        boolean propertyIsAKey = keyQualifier != null &&
            keyQualifier.getValue() != null &&
            keyQualifier.getValue().equals(CIMValue.TRUE);

        
        String tag = propertyIsAKey ? "KEY" : "VALUE";
        String propertyType = dataType.toString();
        // The VALUEMAP is looked up from the property's whole value, not from the value argument.
        String mappedValue = getValueMap(property);
        String valueMap = mappedValue == null ? "" : " VALUEMAP=" + qq(enc(mappedValue));
        String alias = "";

        // A reference whose value is not a CIMObjectPath, such as the empty default string, still
        // gets TYPE REF but no ALIAS.
        if (dataType.isReferenceType()) {
            // For a reference with a value, the value is a CIMObjectPath. Its ALIAS comes from the
            // dumper, and TYPE is forced to REF.
            if (value instanceof CIMObjectPath) {
                CIMObjectPath refOp = (CIMObjectPath) value;
                String refName = dumper.getInstanceName(refOp);
                alias = " ALIAS=" + qq(refName);
            }
            propertyType = "REF";
        }
        out.println("    <" + tag + nameXml + " TYPE=" + qq(propertyType) + alias + valueMap + ">" + enc(value.toString()) + "</" + tag + ">");
    }

    /**
     * Adds quotes only; callers pass text through enc first when it may hold markup characters.
     */
    private static String qq(String str) {
        return "\"" + str + "\"";
    }
    
    private static final Pattern patternXmlChar = Pattern.compile("[<>\"'&]");
    private static final Pattern patternAmpersand = Pattern.compile("&");
    private static final Pattern patternLt = Pattern.compile("<");
    private static final Pattern patternGt = Pattern.compile(">");
    private static final Pattern patternQuot = Pattern.compile("\"");
    private static final Pattern patternApostrophe = Pattern.compile("'");

    /**
     * The ampersand must be escaped first, otherwise the entities added by later steps would be
     * escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". A string with none of these
     * characters is returned unchanged.
     */
    private static String enc(String str) {
        if (patternXmlChar.matcher(str).find()) {
            str = patternAmpersand.matcher(str).replaceAll("&amp;");
            str = patternLt.matcher(str).replaceAll("&lt;");
            str = patternGt.matcher(str).replaceAll("&gt;");

            str = patternQuot.matcher(str).replaceAll("&quot;");
            str = patternApostrophe.matcher(str).replaceAll("&apos;");
        }
        return str;
    }


    /**
     * Caption wins over ElementName, and each counts only when its inner value is non-null. A null
     * result means neither had a value, so no CAPTION attribute is written.
     */
    private String getCaption(CIMInstance ci) {
        String caption = getPropertyValue(ci, "Caption");
        if (caption != null)
            return caption;
        String elementName = getPropertyValue(ci, "ElementName");
        if (elementName != null)
            return elementName;
        return null;
    }

    private String getPropertyValue(CIMInstance ci, String propertyName) {
        CIMProperty caption = ci.getProperty(propertyName);
        // Returns a string only when the property, its CIMValue and the inner value all exist.
        if (caption != null && caption.getValue() != null && caption.getValue().getValue() != null)
            return caption.getValue().getValue().toString();
        return null;
    }


    public void annotate(String annotation)
    {
        out.println("<!-- " + annotation + " -->");
    }
    private String getValueMap(CIMProperty p)
    {

        Object propertyValue = null;
        CIMValue cimValue = p.getValue();
        if (cimValue == null)
            return null;
        Object value = cimValue.getValue();
        CIMQualifier qualifierValues = p.getQualifier("Values");
        CIMQualifier qualifierValueMap = p.getQualifier("ValueMap");
        // Both qualifiers and a non-null value are needed; otherwise no VALUEMAP attribute is
        // written.
        if ((qualifierValues != null) && (qualifierValueMap != null)
            && (value != null)) {
            Vector values = (Vector) qualifierValues.getValue().getValue();
            Vector valueMap = (Vector) qualifierValueMap.getValue().getValue();
            // Long.decode accepts a sign and the 0x, # and leading-0 octal forms, so "010" is
            // matched as 8. Text that does not decode is matched as a string instead.
            try {
                propertyValue = Long.decode(value.toString());
            }
            catch (Exception c) {
                propertyValue = value.toString();
            }
            Object mapString = getMapObject(propertyValue, valueMap, values);
            if (mapString != null) {
                return mapString.toString();
            }
        }
        return null;
    }
    /**
     * Walks the ValueMap entries in order and returns the Values entry at the index of the first
     * match, so the two vectors are treated as parallel. A lone ".." marks a fallback that is
     * returned only when nothing matches; if there are several, the last one is used. Numeric
     * values match exact numbers or ranges "a..b" with either end open. For example, with ValueMap
     * {"0", "2..5", ".."} the value 3 skips "0", matches "2..5" at index 1 and returns Values[1].
     * String values compare ignoring case and never match ranges.
     */
    private Object getMapObject(Object propertyValue, Vector map, Vector values)
    {
        int size = map.size();
        int index = -1;
        for (int i = 0; i < size; ++i) {
            String mapValue = ((String)map.elementAt(i)).trim();
            if (mapValue.equals(".."))
                index = i;
            else if (propertyValue instanceof Long) {
                Long longPropertyValue = (Long) propertyValue;
                int idx = mapValue.indexOf("..");
                if (idx > -1) {
                    long min = Long.MIN_VALUE;
                    long max = Long.MAX_VALUE;
                    // An open lower end such as "..5" keeps Long.MIN_VALUE, and an open upper end
                    // such as "10.." keeps Long.MAX_VALUE. A bound that does not decode throws
                    // NumberFormatException out of this method.
                    if (idx > 0) {
                        String tmp = mapValue.substring(0, idx);
                        min = Long.decode(tmp).longValue();
                    }
                    if (idx < (mapValue.length() - 2)) {
                        String tmp = mapValue.substring(idx + 2);
                        max = Long.decode(tmp).longValue();
                    }
                    long longValue = longPropertyValue.longValue();
                    if ((longValue >= min) && (longValue <= max)) {
                        return values.elementAt(i);
                    }
                }
                else {
                    try {
                        Long value = Long.decode(mapValue);
                        if (value.compareTo(longPropertyValue) == 0) {
                            return values.elementAt(i);
                        }
                    }
                    catch (NumberFormatException e) {
                        // A non-numeric entry cannot match a numeric value.
                    }
                }
            }
            else {
                String stringPropertyValue = propertyValue.toString();
                if (mapValue.equalsIgnoreCase(stringPropertyValue)) {
                    return values.elementAt(i);

                }
            }
        }
        if (index > -1) {
            return values.elementAt(index);
        }
        else return null;
    }
}
