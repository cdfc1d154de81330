/*
 * Checks that RecordTable parses zero-terminated fields and rows, tracks the lowest and highest
 * keys, writes back only the last 22 rows, and stays unloaded when a key is not numeric.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RecordTableTest
{
	// fields name, label, revision, description, then rows (key, a, b), each ending in a zero byte
	private static byte[] table(int firstKey, int lastKey) throws Exception
	{
		// The revision 7 is written as text, just like the row keys.
		StringBuffer text = new StringBuffer("scores\0Top scores\0" + 7 + "\0weekly\0");
		
		for (int key = firstKey; key <= lastKey; key++)
		{
			text.append(key + "\0player" + key + "\0" + key * 10 + "\0");
		}
		
		return text.toString().getBytes("UTF-8");
	}
	
	@Test
	public void parsesAndWritesBackTheLast22Rows() throws Exception
	{
		RecordTable records = new RecordTable();
		// Keys -3 through 21 give 25 rows; toBytes must equal a table of keys 0 through 21, the
		// last 22 rows.
		records.parse(table(-3, 21), 0);
		assertEquals("scores", records.name);
		assertEquals("Top scores", records.label);
		assertEquals(7, records.revision);
		assertEquals("weekly", records.description);
		assertEquals(25, records.rows.size());
		assertEquals(-3, records.minKey);
		assertEquals(21, records.maxKey);
		assertArrayEquals(table(0, 21), records.toBytes());
		// A second parse must reset the key range rather than widen it.
		records.parse(table(5, 6), 0);
		assertEquals(5, records.minKey);
		assertEquals(6, records.maxKey);
	}
	
	@Test
	public void nonNumericRowKeyThrowsAndLeavesTableUnloaded() throws Exception
	{
		RecordTable records = new RecordTable();
		
		try
		{
			// "\000" followed by "1" gives a NUL and a revision of 1, and the first row key "one"
			// must throw NumberFormatException.
			records.parse("scores\0Top\0001\0d\0one\0a\0b\0".getBytes("UTF-8"), 0);
			fail("parsed a non-numeric key");
		}
		catch (NumberFormatException e)
		{
			assertFalse(records.loaded);
		}
	}
}
