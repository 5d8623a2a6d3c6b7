// Stand-in for jet.connect.DbValue of the JReport report host (proprietary, no package): the
// base type of the values the host passes to formula methods. Only toString() is used.
package jet.connect;

public class DbValue
{
	public String toString()
	{
		return "";
	}
}
