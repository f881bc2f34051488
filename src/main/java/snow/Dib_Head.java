package snow;

/**
 * The bitmap info header of a Dib: size, planes, bit count, compression and resolution, with
 * every field starting at zero.
 */
public class Dib_Head
{

	public Dib_Head()
	{
	}

	public int biSize;
	public int biWidth;
	public int biHeight;
	public short biPlanes;
	public short biBitCount;
	public int biCompression;
	public int biSizeImage;
	public int biXPelsPerMeter;
	public int biYPelsPerMeter;
	public int biClrUsed;
	public int biClrImportant;
}
