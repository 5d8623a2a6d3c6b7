// Stand-in for jet.connect.DbChar of the JReport report host (proprietary, no package): a string
// value passed to and returned from formula methods, text in the public field value.
package jet.connect;

public class DbChar extends DbValue
{
	public String value;

	public DbChar(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
