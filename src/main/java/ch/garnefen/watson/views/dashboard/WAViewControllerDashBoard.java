package ch.garnefen.watson.views.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.views.menu.WAViewDashBoardMenu;

/**
 * "Mein watson" on phones: the dashboard that pads show as a menu panel, as a screen of its own.
 * The controller opens it only without an offline message (a message goes to
 * WAViewControllerNotLoggedIn); the message extra is handed to the dashboard all the same.
 */
public class WAViewControllerDashBoard extends DDViewController {

	public static final String OFFLINE_MESSAGE = "OFFLINE_MESSAGE";

	private WAViewDashBoardMenu _dashBoard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_dashBoard = new WAViewDashBoardMenu(this, getController(), null);
		_dashBoard.setId(DDUtils.generateViewId());
		_dashBoard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(_dashBoard);
		createStatusBar();

		_dashBoard.openDashboard(getIntent().getStringExtra(OFFLINE_MESSAGE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		_dashBoard.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_dashBoard.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_dashBoard.onActivityResult(requestCode, resultCode, data);
	}
}
