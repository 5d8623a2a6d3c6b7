/*
 * Shared constants: XML element and attribute names, operation and parameter names, and numeric
 * error codes. FromXml implements this interface so it can use the names unqualified. Where an
 * element name contains a dot, the constant name uses an underscore instead, so PROPERTY_ARRAY
 * holds "PROPERTY.ARRAY". FromXml compares these strings with equals, so the exact spelling and
 * letter case of each value must match the XML being read.
 */
package com.talranix.cxws.wbem;

/**
 * Names for many attributes, elements and simple text used
 * in the XML marshalling between CxInstances and DOM elements.
 */
public interface XmlConstants {
    /**
     * Element and attribute names. FromXml matches them case-sensitively, so changing a value
     * changes which elements are recognised.
     */
    public static final String ARRAYSIZE = "ARRAYSIZE";
    public static final String CLASS = "CLASS";
    public static final String CLASSNAME = "CLASSNAME";
    public static final String CLASSORIGIN = "CLASSORIGIN";
    public static final String HOST = "HOST";
    public static final String INSTANCE = "INSTANCE";
    public static final String INSTANCENAME = "INSTANCENAME";
    public static final String INSTANCEPATH = "INSTANCEPATH";
    public static final String ISARRAY = "ISARRAY";
    public static final String KEYBINDING = "KEYBINDING";
    public static final String KEYVALUE = "KEYVALUE";
    public static final String LOCALCLASSPATH = "LOCALCLASSPATH";
    public static final String LOCALINSTANCEPATH = "LOCALINSTANCEPATH";
    public static final String LOCALNAMESPACEPATH = "LOCALNAMESPACEPATH";
    public static final String METHOD = "METHOD";
    /**
     * This value is mixed-case, unlike the upper-case element names around it.
     */
    public static final String MODIFIEDINSTANCE = "ModifiedInstance";
    public static final String NAME = "NAME";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String NAMESPACEPATH = "NAMESPACEPATH";
    public static final String OBJECTPATH = "OBJECTPATH";
    public static final String OVERRIDABLE = "OVERRIDABLE";
    public static final String PARAMETER = "PARAMETER";
    public static final String PARAMETER_ARRAY = "PARAMETER.ARRAY";
    public static final String PARAMETER_REFARRAY = "PARAMETER.REFARRAY";
    public static final String PARAMETER_REFERENCE = "PARAMETER.REFERENCE";
    public static final String PROPAGATED = "PROPAGATED";
    public static final String PROPERTY = "PROPERTY";
    public static final String PROPERTY_ARRAY = "PROPERTY.ARRAY";
    public static final String PROPERTY_REFERENCE = "PROPERTY.REFERENCE";
    public static final String QUALIFIER = "QUALIFIER";
    public static final String QUALIFIER_DECLARATION = "QUALIFIER.DECLARATION";
    public static final String REFERENCECLASS = "REFERENCECLASS";
    public static final String SUPERCLASS = "SUPERCLASS";
    public static final String TOSUBCLASS = "TOSUBCLASS";
    public static final String TRANSLATABLE = "TRANSLATABLE";
    public static final String TYPE = "TYPE";
    public static final String VALUE = "VALUE";
    public static final String VALUETYPE = "VALUETYPE";
    public static final String VALUE_ARRAY = "VALUE.ARRAY";
    public static final String VALUE_REFARRAY = "VALUE.REFARRAY";
    public static final String VALUE_REFERENCE = "VALUE.REFERENCE";
    /**
     * This group names the outer document, message, request, response and error elements, and
     * their version attributes.
     */
    public static final String CIM = "CIM";
    public static final String CIMVERSION = "CIMVERSION";
    public static final String DTDVERSION = "DTDVERSION";
    public static final String PROTOCOLVERSION = "PROTOCOLVERSION";
    public static final String CODE = "CODE";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ERROR = "ERROR";
    public static final String EXPPARAMVALUE = "EXPPARAMVALUE";
    /**
     * These two values are mixed-case, unlike the element names around them.
     */
    public static final String EXPORT_INDICATION = "ExportIndication";
    public static final String EXPMETHODCALL = "EXPMETHODCALL";
    public static final String NEW_INDICATION = "NewIndication";
    public static final String ID = "ID";
    public static final String IMETHODCALL = "IMETHODCALL";
    public static final String IMETHODRESPONSE = "IMETHODRESPONSE";
    public static final String IPARAMVALUE = "IPARAMVALUE";
    public static final String IRETURNVALUE = "IRETURNVALUE";
    public static final String MESSAGE = "MESSAGE";
    public static final String METHODCALL = "METHODCALL";
    public static final String METHODRESPONSE = "METHODRESPONSE";
    public static final String PARAMTYPE = "PARAMTYPE";
    public static final String PARAMVALUE = "PARAMVALUE";
    public static final String RETURNVALUE = "RETURNVALUE";
    public static final String SIMPLEEXPREQ = "SIMPLEEXPREQ";
    public static final String SIMPLEREQ = "SIMPLEREQ";
    public static final String SIMPLERSP = "SIMPLERSP";
    /**
     * Operation names are mixed-case strings, so they must be compared exactly as written here.
     */
    public static final String GETCLASS = "GetClass";
    public static final String GETINSTANCE = "GetInstance";
    public static final String DELETECLASS = "DeleteClass";
    public static final String DELETEINSTANCE = "DeleteInstance";
    public static final String CREATECLASS = "CreateClass";
    public static final String CREATEINSTANCE = "CreateInstance";
    public static final String MODIFYCLASS = "ModifyClass";
    public static final String MODIFYINSTANCE = "ModifyInstance";
    public static final String ENUMERATECLASSES = "EnumerateClasses";
    public static final String ENUMERATECLASSNAMES = "EnumerateClassNames";
    public static final String ENUMERATEINSTANCES = "EnumerateInstances";
    public static final String ENUMERATEINSTANCENAMES = "EnumerateInstanceNames";
    public static final String EXECQUERY = "ExecQuery";
    public static final String ASSOCIATORS = "Associators";
    public static final String ASSOCIATORNAMES = "AssociatorNames";
    public static final String REFERENCES = "References";
    public static final String REFERENCENAMES = "ReferenceNames";
    public static final String GETPROPERTY = "GetProperty";
    public static final String SETPROPERTY = "SetProperty";
    public static final String GETQUALIFIER = "GetQualifier";
    public static final String SETQUALIFIER = "SetQualifier";
    public static final String DELETEQUALIFIER = "DeleteQualifier";
    public static final String ENUMERATEQUALIFIERS = "EnumerateQualifiers";
    /**
     * Parameter names for the operations above, also mixed-case and compared exactly.
     */
    public static final String ASSOCCLASS = "AssocClass";
    public static final String DEEPINHERITANCE = "DeepInheritance";
    public static final String INCLUDEQUALIFIERS = "IncludeQualifiers";
    public static final String INCLUDECLASSORIGIN = "IncludeClassOrigin";
    public static final String LOCALONLY = "LocalOnly";
    public static final String NEWVALUE = "NewValue";
    public static final String OBJECTNAME = "ObjectName";
    public static final String PROPERTYLIST = "PropertyList";
    public static final String PROPERTYNAME = "PropertyName";
    public static final String RESULTCLASS = "ResultClass";
    public static final String RESULTROLE = "ResultRole";
    public static final String ROLE = "Role";
    /**
     * Two more dotted element names, spelled with underscores in their constant names like the
     * VALUE forms above.
     */
    public static final String VALUE_NAMEDINSTANCE = "VALUE.NAMEDINSTANCE";
    public static final String VALUE_OBJECTWITHPATH = "VALUE.OBJECTWITHPATH";
    
    /**
     * Error codes run from 1 to 17 without gaps, one number per name; changing a value changes the
     * code that every user of the constant sends or expects.
     */
    public static final int ERR_FAILED = 1;
    public static final int ERR_ACCESS_DENIED = 2;
    public static final int ERR_INVALID_NAMESPACE = 3;
    public static final int ERR_INVALID_PARAMETER = 4;
    public static final int ERR_INVALID_CLASS = 5;
    public static final int ERR_NOT_FOUND = 6;
    public static final int ERR_NOT_SUPPORTED = 7;
    public static final int ERR_CLASS_HAS_CHILDREN = 8;
    public static final int ERR_CLASS_HAS_INSTANCES = 9;
    public static final int ERR_INVALID_SUPERCLASS = 10;
    public static final int ERR_ALREADY_EXISTS = 11;
    public static final int ERR_NO_SUCH_PROPERTY = 12;
    public static final int ERR_TYPE_MISMATCH = 13;
    public static final int ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
    public static final int ERR_INVALID_QUERY = 15;
    public static final int ERR_METHOD_NOT_AVAILABLE = 16;
    public static final int ERR_METHOD_NOT_FOUND = 17;
    
}
