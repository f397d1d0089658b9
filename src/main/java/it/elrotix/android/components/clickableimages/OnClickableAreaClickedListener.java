package it.elrotix.android.components.clickableimages;

/**
 * Clickable area click listener.
 *
 * @param <T> the type of the clickable area.
 */
public interface OnClickableAreaClickedListener<T>
{

	/**
	 * Receives the area the user touched.
	 */
	public void onClickableAreaTouched(final T area);
	
}
