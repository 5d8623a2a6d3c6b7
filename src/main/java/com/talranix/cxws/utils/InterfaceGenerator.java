/*
 * Generates Java source for a CIM class's provider interface. writeInterfaceFiles opens the target
 * file and hands it to write. write emits the imports, an interface header extending the
 * superclass's interface (or Provider), and then the class's own members in separate passes:
 * string constants, property handles, ValueMap constants and method signatures. The static helpers
 * turn CIM names and types into Java identifiers and types. interfaceName serves both for this
 * class and for the superclass it extends.
 */
package com.talranix.cxws.utils;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes the provider interface of a CIM class as Java source, in the form of the
 * *ProviderInterface files: name constants, the class and property handles, ValueMap constants, the
 * method signatures, and _super for the superclass's interface. The file
 * &lt;Name&gt;ProviderInterface.java goes to the working directory; Name is the class name without
 * its schema prefix (CIM_SoftwareIdentity gives SoftwareIdentityProviderInterface).
 */
public class InterfaceGenerator {
    private static TalraNixLogger logger = TalraNixLogger.getLogger(InterfaceGenerator.class.getName());

    public static void writeInterfaceFiles(CxClass cc) throws Exception {
        File f = new File(interfaceName(cc) + ".java");
        // An existing file of that name is overwritten; the stream is closed even if write fails.
        PrintStream s = new PrintStream(new FileOutputStream(f));
        try {
            write(cc, s);
        } finally {
            s.close();
        }
        logger.infoMessage("Wrote " + f.getAbsolutePath());
    }

    static String interfaceName(CxClass cc) {
        String name = cc.getName();
        int underscore = name.indexOf('_');
        // Only the text up to the first underscore is dropped: A_B_C gives B_CProviderInterface,
        // and a name without an underscore is kept whole.
        return (underscore >= 0 ? name.substring(underscore + 1) : name) + "ProviderInterface";
    }

    static void write(CxClass cc, PrintStream s) {
        CxClass sup = cc.getSuperclass();
        CxQualifierDefinition values = cc.getNamespace().getQualifierDefinition("Values");
        CxQualifierDefinition valueMap = cc.getNamespace().getQualifierDefinition("ValueMap");

        s.println("import com.talranix.cxws.CxClass;");
        s.println("import com.talranix.cxws.CxInstance;");
        s.println("import com.talranix.cxws.CxNamespace;");
        s.println("import com.talranix.cxws.CxOutParameter;");
        s.println("import com.talranix.cxws.CxProperty;");
        s.println("import com.talranix.cxws.Provider;");
        s.println();
        s.println("import javax.wbem.cim.UnsignedInt16;");
        s.println("import javax.wbem.cim.UnsignedInt32;");
        s.println("import javax.wbem.cim.UnsignedInt64;");
        s.println("import javax.wbem.cim.UnsignedInt8;");
        s.println();
        s.println("public interface " + interfaceName(cc) + " extends "
                  + (sup == null ? "Provider" : interfaceName(sup)));
        s.println("    {");
        s.println("    String " + constantName(cc.getName()) + " = \"" + cc.getName() + "\";");
        s.println("    String _NAMESPACE = \"" + cc.getNamespace().getName() + "\";");
        s.println("    String _CLASS = \"" + cc.getName() + "\";");
        for (Iterator it = cc.getProperties(); it.hasNext(); ) {
            CxProperty p = (CxProperty) it.next();
            // Only properties and methods whose domain is this class are written; inherited ones
            // reach the generated interface through the superinterface it extends.
            if (p.getDomain() == cc) {
                s.println("    String " + constantName(p.getName()) + " = \"" + p.getName() + "\";");
            }
        }
        s.println();
        // These lines become fields of the generated interface, so the namespace, class and
        // property lookups run when that interface is initialized.
        s.println("    CxNamespace _namespace = CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);");
        s.println();
        s.println("    CxClass _class = _namespace.getExpectedClass(_CLASS);");
        s.println();
        for (Iterator it = cc.getProperties(); it.hasNext(); ) {
            CxProperty p = (CxProperty) it.next();
            if (p.getDomain() == cc) {
                s.println("    CxProperty " + fieldName(p.getName()) + " = _class.getExpectedProperty("
                          + constantName(p.getName()) + ");");
            }
        }
        for (Iterator it = cc.getProperties(); it.hasNext(); ) {
            CxProperty p = (CxProperty) it.next();
            if (p.getDomain() == cc) {
                valueConstants(p, values, valueMap, s);
            }
        }
        for (Iterator it = cc.getMethods(); it.hasNext(); ) {
            CxMethod m = (CxMethod) it.next();
            if (m.getDomain() == cc) {
                s.println();
                StringBuffer sb = new StringBuffer("    " + javaType(m.getReturnType()) + " " + m.getName()
                                                   + "(CxInstance self");
                CxParameter[] params = m.getParameters();
                for (int i = 0; i < params.length; i++) {
                    sb.append(", ");
                    // Out parameters are typed CxOutParameter whatever their CIM type; every
                    // method also takes the instance as self.
                    sb.append(params[i].isOutParameter() ? "CxOutParameter" : javaType(params[i].getType()));
                    sb.append(' ').append(fieldName(params[i].getName()));
                }
                s.println(sb.append(") throws Exception;"));
            }
        }
        if (sup != null) {
            s.println();
            // Exposes the superclass's class handle under a fixed name.
            s.println("    CxClass _super = " + interfaceName(sup) + "._class;");
        }
        s.println("    }");
    }

    /** PROPERTY_VALUE constants of the property's type for each integer ValueMap entry. */
    private static void valueConstants(CxProperty p, CxQualifierDefinition values,
                                       CxQualifierDefinition valueMap, PrintStream s) {
        Object[] names = values.isPresent(p) ? (Object[]) values.get(p) : null;
        Object[] codes = valueMap.isPresent(p) ? (Object[]) valueMap.get(p) : null;
        // Constants need both qualifiers on the property; pairs beyond the shorter array are
        // ignored.
        if (names == null || codes == null) {
            return;
        }
        String type = javaType(p.getType().getScalarType());
        Set seen = new HashSet();
        for (int i = 0; i < names.length && i < codes.length; i++) {
            String code = String.valueOf(codes[i]);
            try {
                // A code that Long.parseLong rejects gets no constant.
                Long.parseLong(code);
            } catch (NumberFormatException e) {
                continue;
            }
            String constant = constantName(p.getName()) + "_" + valueName(String.valueOf(names[i]));
            // When two names normalize to the same constant, only the first is written: for a
            // property Status, Not Applicable and not-applicable both give STATUS_NOT_APPLICABLE.
            if (seen.add(constant)) {
                String arg = code;
                // The literal must fit the constructor argument. A plain int literal would not
                // convert to a byte or short parameter in a method call, so those get casts; code
                // 5 of a sint8 property gives new Byte((byte) 5). UnsignedInt64 and String get the
                // code as a string literal.
                if (type.equals("UnsignedInt64") || type.equals("String")) {
                    arg = "\"" + code + "\"";
                } else if (type.equals("Byte")) {
                    arg = "(byte) " + code;
                } else if (type.equals("UnsignedInt8") || type.equals("Short")) {
                    arg = "(short) " + code;
                }
                s.println("    " + type + " " + constant + " = new " + type + "(" + arg + ");");
            }
        }
    }

    private static String javaType(CxType t) {
        // Every array becomes Object[] whatever its element type; any scalar name not listed
        // below, such as string, becomes String.
        if (t.isArrayType()) {
            return "Object[]";
        }
        if (t.isReferenceType() || t.isEmbeddedType()) {
            return "CxInstance";
        }
        String n = t.getName();
        if (n.equals("uint8")) return "UnsignedInt8";
        if (n.equals("uint16")) return "UnsignedInt16";
        if (n.equals("uint32")) return "UnsignedInt32";
        if (n.equals("uint64")) return "UnsignedInt64";
        if (n.equals("sint8")) return "Byte";
        if (n.equals("sint16")) return "Short";
        if (n.equals("sint32")) return "Integer";
        if (n.equals("sint64")) return "Long";
        if (n.equals("real32")) return "Float";
        if (n.equals("real64")) return "Double";
        if (n.equals("boolean")) return "Boolean";
        if (n.equals("char16")) return "Character";
        return "String";
    }

    /** InstanceID gives INSTANCE_ID, CIMXMLProtocolVersion gives CIMXML_PROTOCOL_VERSION. */
    static String constantName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes before an upper-case letter that follows a lower-case one, or
            // that starts a word after an acronym. ElementName gives ELEMENT_NAME, and in
            // CIMXMLProtocol the P gets one because L precedes it and r follows.
            if (i > 0 && Character.isUpperCase(c)
                && (Character.isLowerCase(name.charAt(i - 1))
                    || (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))
                        && Character.isUpperCase(name.charAt(i - 1))))) {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** InstanceID gives instanceID, CIMXMLProtocolVersion gives cimxmlProtocolVersion. */
    static String fieldName(String name) {
        int n = 0;
        while (n < name.length() && Character.isUpperCase(name.charAt(n))) {
            n++;
        }
        // The last capital of a leading run begins the next word, so it stays upper case. A name
        // that is all capitals, such as ID, is lower-cased whole to id, and one starting in lower
        // case is unchanged.
        if (n > 1 && n < name.length()) {
            n--;
        }
        return name.substring(0, Math.max(n, 1)).toLowerCase() + name.substring(Math.max(n, 1));
    }

    /** "CIM 2.8" gives CIM_2_8. */
    private static String valueName(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toUpperCase(c));
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                sb.append('_');
            }
        }
        // Trailing separators are trimmed; a value with no letters or digits gives an empty name.
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
}
