/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.provider;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

/** A provider that runs extrinsic methods. */
public interface CIMMethodProvider {

    CIMValue invokeMethod(CIMObjectPath op, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException;
}
