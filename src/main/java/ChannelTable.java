/*
 * Holds pushed channel bytes in a static table by channel id; store replaces any earlier value for
 * that id.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ChannelTable
{
	public static Vector cachedList;
	static Hashtable channels = new Hashtable();

	public static void store(String cid, byte[] value)
	{
		channels.put(cid, value);
	}
}
