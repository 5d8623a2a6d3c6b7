package com.talranix.wbemext.apps.mofDumper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;

public class InstanceDumperMof implements InstanceDumper
{
    PrintStream     out;
    boolean pragmatizeNamespace = Boolean.getBoolean("pragmatizeNamespace");

    public void initialize(PrintStream out)
    {
        this.out = out;
    }

    public void closedown()
    {
    }

    @SuppressWarnings("unchecked")
    public void dumpInstance(DumpService dumper, String namespaceName,
                             String name, CIMInstance ci, CIMInstance baseline)
    {
        try {
            // The instance is serialized in memory only to measure it. The byte count goes out as
            // a comment before the block, and an IOException is printed without stopping the dump.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bout);
            
            oos.writeObject(ci);
            oos.close();
        
            annotate(bout.size() + " bytes");
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Vector properties = ci.getProperties();
        Vector mofLines = new Vector();
        
        StringBuffer mof = new StringBuffer("instance of " +
                                            ci.getClassName() + " as " + name);
        mofLines.addElement(mof.toString());
        mof.setLength(0);
        mof.append("{");

        for (int i = 0; i < properties.size(); i++) {
            CIMProperty property = (CIMProperty)properties.elementAt(i);
            CIMQualifier keyQualifier = property.getQualifier("Key");
            boolean propertyIsAKey = keyQualifier != null &&
                keyQualifier.getValue() != null &&
                keyQualifier.getValue().equals(CIMValue.TRUE);
            // Key properties are always written. A non-key property is skipped only when the
            // baseline has it and both the baseline value and the current value are null; a
            // property absent from the baseline is kept. baseline must be non-null once a non-key
            // property is reached.
            if (!propertyIsAKey) {
            CIMProperty baselineProperty = baseline.getProperty(property.getName());
            if (((baselineProperty == null) ? (property == null) :
                 (baselineProperty.getValue() == null && property != null && property.getValue() == null)))
                continue;
            }
            
            // Each property flushes the previous line, so the "{" line is added before the first
            // property, and the last property line is flushed after the loop.
            mofLines.addElement(mof.toString());
            mof.setLength(0);
            mof.append("    ");

            String propertyName = property.getName();
            if (property.getValue() == null)
                mof.append(propertyName + " = null;");
            else {
                CIMDataType dataType = property.getType();
                CIMValue value = property.getValue();
                if (dataType.isReferenceType()) {
                    CIMObjectPath refOp = (CIMObjectPath) value.getValue();
                    String refName = dumper.getInstanceName(refOp);

                    mof.append(propertyName + " = " + refName +  ";\t// " + refOp);
                }
                else if (dataType.getType() == CIMDataType.DATETIME) {
                    if (value.getValue() != null)
                        mof.append(propertyName + " = \"" + value + "\";");
                    else
                        mof.append(propertyName + " = " + value + ";");
                }
                else if (dataType.isArrayType()) {
                    // An empty array is still written, but commented out, as "// Name = { };".
                    if (value.isEmpty() || value.size() == 0)
                        mof.append("// " + propertyName + " = { };");
                    else
                        mof.append(propertyName + " = { " + value + " };");
                }
                else {
                    mof.append(propertyName + " = " + property.getValue() + ";");
                }
            }
            if (propertyIsAKey)
                mof.append("\t// key");
        }
        mofLines.addElement(mof.toString());
        mofLines.addElement("};");
        mofLines.addElement("");
        if (pragmatizeNamespace && namespaceName != null)
            out.println("#pragma namespace(\"" + namespaceName + "\")");
        for (int i = 0; i < mofLines.size(); i++)
            out.println(mofLines.get(i));
    }

    public void annotate(String annotation)
    {
        // Without the MULTILINE flag "^" matches only at the start of the input, so only the first
        // line gets the "// " prefix.
        String comment = annotation.replaceAll("^", "// ");
        out.println(comment);
    }
}
