/*
 * An x and y integer coordinate pair, with no behavior.
 */
package snow;

public class IMG_POINT
{

	public IMG_POINT()
	{
	}

	public int x;
	public int y;
}
