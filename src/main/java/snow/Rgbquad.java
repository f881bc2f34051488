/*
 * One palette entry in blue, green, red, reserved byte order, matching the Windows RGBQUAD layout.
 */
package snow;

public class Rgbquad
{

	public Rgbquad()
	{
	}

	public byte rgbBlue;
	public byte rgbGreen;
	public byte rgbRed;
	public byte rgbReserved;
}
