package ch.garnefen.watson.views.dashboard;

import android.os.Bundle;
import android.widget.FrameLayout;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.views.welcome.WAFragmentNotLoggedIn;

/**
 * Phone screen for an action that needs a login: the not-logged-in image with its tap areas.
 * Continue closes this screen; register and sign in open those screens.
 */
public class WAViewControllerNotLoggedIn extends DDViewController {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Nothing is restored: the screen has no state, and a new fragment with its callback is
		// added each time.
		super.onCreate(null);

		FrameLayout contentView = new FrameLayout(this);
		contentView.setId(DDUtils.generateViewId());
		setContentView(contentView);
		createStatusBar();

		WAFragmentNotLoggedIn fragment = new WAFragmentNotLoggedIn();
		fragment.setClosedCallback(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		getFragmentManager().beginTransaction().add(contentView.getId(), fragment).commit();
	}
}
