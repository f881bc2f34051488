/*
 * A rectangle given by its left, top, right and bottom integer edges.
 */
package snow;

public class IMG_RECT
{

	public IMG_RECT()
	{
	}

	public int left;
	public int top;
	public int right;
	public int bottom;
}
