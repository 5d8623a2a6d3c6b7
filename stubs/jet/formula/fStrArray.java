// Stand-in for jet.formula.fStrArray of the JReport report host (proprietary, no package): the
// string array argument of a formula method, elements in the public field value.
package jet.formula;

import jet.connect.DbValue;

public class fStrArray
{
	public DbValue[] value;
}
