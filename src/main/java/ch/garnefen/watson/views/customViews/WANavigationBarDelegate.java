package ch.garnefen.watson.views.customViews;

/**
 * Callbacks from WANavigationBar, made only while the bar's weak reference still reaches the
 * delegate.
 */
public interface WANavigationBarDelegate {
	/**
	 * triggered when tag cloud button was clicked
	 */
	public void didTouchTagCloudButton();

	/**
	 * triggered when main watson logo was clicked
	 */
	public void didTouchWatsonLogo();

	/**
	 * triggered when secondary logo was clicked
	 */
	public void didTouchSecondaryLogo();

	/**
	 * triggered when back button was clicked
	 */
	public void didTouchBackButton();
}
