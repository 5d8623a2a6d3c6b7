/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** A qualifier declaration (named in the CIMOMHandle signatures only). */
public class CIMQualifierType extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private CIMValue defaultValue;

    public CIMQualifierType(String name) {
        super(name);
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public CIMValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(CIMValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String toString() {
        return "Qualifier " + name + " : " + type + (defaultValue == null ? "" : " = " + defaultValue.toMOF()) + ";";
    }
}
