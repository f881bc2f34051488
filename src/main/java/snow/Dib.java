/*
 * Groups a bitmap header, its palette entries and its pixel bytes.
 */
package snow;

public class Dib
{

	public Dib()
	{
	}

	public Dib_Head header;
	public Rgbquad pRgb[];
	public byte dib_ptr[];
}
