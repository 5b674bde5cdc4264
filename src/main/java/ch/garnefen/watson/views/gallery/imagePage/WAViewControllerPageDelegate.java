/*
 * Callbacks a gallery page sends its owner for navigation, captions, footer text and reloads.
 */
package ch.garnefen.watson.views.gallery.imagePage;

public interface WAViewControllerPageDelegate {
	public void openGallery();
	public void redrawFooterText();
	public void toggleImageCaption(WAViewControllerPage viewPage);
	public void onReload(int imageIndex);
}
