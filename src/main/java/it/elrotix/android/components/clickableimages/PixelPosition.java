// Stand-in for the clickable-images PixelPosition (library source not in the project), written from its caller.
package it.elrotix.android.components.clickableimages;

/**
 * A position in pixels on an image.
 */
public class PixelPosition {

	public final int x;
	public final int y;

	public PixelPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

}
