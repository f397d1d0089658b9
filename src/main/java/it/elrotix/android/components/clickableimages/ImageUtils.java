package it.elrotix.android.components.clickableimages;

/**
 * Image handling utilities.
 */
public class ImageUtils {

	/**
	 * Gets the pixel position starting from the relative one and the dimension of the image to show the area on.
	 * 
	 * @param relativeX the X value
	 * @param relativeY the Y value
	 * @param width image's width
	 * @param height image's height
	 * @return the position in pixels
	 */
	public static PixelPosition getPixelPosition(final float relativeX, final float relativeY, final int width, final int height)
	{
		// Relative values are fractions of the size. For example, 0.5 of 301 px gives 150.5, which
		// rounds to 151.
		int x = Math.round(width*relativeX);
		int y = Math.round(height*relativeY);
		return new PixelPosition(x, y);
	}
	
}
