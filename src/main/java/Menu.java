/**
 * Copies a flat byte array row by row into an h-by-w grid; when data holds fewer than w*h bytes,
 * load returns false and keeps the old grid.
 */
public final class Menu
{
	public String name;
	public byte[] attributes;
	private byte[][] cells;

	public final boolean load(byte[] data, int w, int h)
	{
		if (data.length < w * h)
		{
			return false;
		}
		
		cells = new byte[h][w];
		
		for (int y = 0; y < h; y++)
		{
			System.arraycopy(data, y * w, cells[y], 0, w);
		}
		
		return true;
	}
}
