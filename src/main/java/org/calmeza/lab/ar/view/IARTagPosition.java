package org.calmeza.lab.ar.view;

/**
 * A tag view that places itself on the tracked page.
 */
public interface IARTagPosition {

	/**
	 * Centres the view on (x, y), rotated by degree, when page is the tag's page; the border size
	 * is the page's size on screen.
	 */
	public void SetPosition(int x, int y, int degree, String page,
			int borderWidth, int borderHeight);

	public void SetVisible(int visibility);
}
