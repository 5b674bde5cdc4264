/*
 * Holds one page reference in a public, mutable field.
 */
package ch.garnefen.watson.views.gallery.imagePage;

public class WAViewControllerPageWrapper {
	public WAViewControllerPage pageController;
}
