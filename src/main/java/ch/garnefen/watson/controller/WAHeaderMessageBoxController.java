/*
 * Keeps a first-in, first-out queue of header message box views and shows only the head of the
 * queue, on top of the current activity's content view. _currentlyDisplaysBox keeps a second box
 * from being shown while one is on screen. Display is attempted when a box is added and again by a
 * timer every ten seconds. A box leaves when it is swiped up, or after its display time if it
 * hides itself, and then the next box is shown. All timer work is posted to the UI thread.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoHeaderMessageBox;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.OnSwipeTouchListener;
import ch.garnefen.watson.views.customViews.WAHeaderMessageBox;
import ch.garnefen.watson.views.inAppBrowser.WAViewControllerInAppBrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WAHeaderMessageBoxController {

	private WAController _controller;
	private List<WAHeaderMessageBox> _messageBoxes;

	private boolean _currentlyDisplaysBox;
	private WAHeaderMessageBox _currentTimerOn;
	private Timer _currentTimer;

	public WAHeaderMessageBoxController(WAController controller) {
		_controller = controller;
		_messageBoxes = new ArrayList<WAHeaderMessageBox>();

		_currentlyDisplaysBox = false;

		// periodically invoke update method to check
		// if a new notification-view must be displayed
		Timer timerPeriodic = new Timer();
		// The first check runs after 10 s and then every 10 s, which retries boxes that could not
		// be shown earlier.
		timerPeriodic.schedule(new TimerTask() {
			@Override
			public void run() {

				DDUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateDisplay();
					}
				});
			}
		}, 10000, 10000);
	}

	public void addMessageBox(WAVoHeaderMessageBox data) {
		WAHeaderMessageBox uiNewBox = new WAHeaderMessageBox(_controller, this);
		uiNewBox.setId(DDUtils.generateViewId());
		uiNewBox.setData(data);
		// Appending at the end keeps the queue first-in, first-out, and index 0 is always the box
		// to show or showing.
		_messageBoxes.add(_messageBoxes.size(), uiNewBox);
		updateDisplay();
	}

	private void updateDisplay() {
		if(_currentlyDisplaysBox == false) {
			displayNextBox();
		}
	}

	private void displayNextBox() {
		// While the in-app browser is the current activity nothing is shown, and the box stays
		// queued for the periodic retry.
		if (_messageBoxes.size() > 0 && !(WAController.get_CurrentActivity() instanceof WAViewControllerInAppBrowser)) {
			final WAHeaderMessageBox uiNewBox = _messageBoxes.get(0);
			final Activity currentActivity = WAController.get_CurrentActivity();
			final ViewGroup currentView = (ViewGroup) currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			
			// If no content view is found the flag stays false, so a later update tries again.
			if (currentView != null) {
				currentView.addView(uiNewBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				uiNewBox.startAnimation(AnimationUtils.loadAnimation(currentActivity, R.anim.slide_in_from_top));
				uiNewBox.bringToFront();
				uiNewBox.setOnTouchListener(new OnSwipeTouchListener(currentActivity) {
					@Override
					public void onSwipeTop() {
						closeMessageBox(uiNewBox, true);
					}

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch goes only to the gesture detector, which turns an upward
						// swipe into onSwipeTop.
						return gestureDetector.onTouchEvent(event);
					}
				});
				// Cancelling the earlier timer keeps it from acting while the new box is on
				// screen.
				if(_currentTimer != null)
					_currentTimer.cancel();
				if (uiNewBox.getData().hidesAutomatically) {
					// hideMessageBox closes only if the queue head is still this box. A box
					// already closed by a swipe clears _currentTimerOn, so its timer then does
					// nothing.
					_currentTimerOn = uiNewBox;
					_currentTimer = new Timer();
					_currentTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							DDUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideMessageBox();
								}
							});
						}
					}, uiNewBox.displayTimeInMillis());
				}
				_currentlyDisplaysBox = true;
			}
		}
	}
	private void hideMessageBox() {
		if (_messageBoxes.isEmpty() == false && _messageBoxes.get(0) == _currentTimerOn) {
			closeMessageBox(_messageBoxes.get(0), true);
		}
	}

	public void closeMessageBox(final WAHeaderMessageBox uiBox, boolean showNextBox) {
		// The box must be attached to a parent, since the parent is used without a null check.
		final ViewGroup parent = (ViewGroup) uiBox.getParent();

	    parent.removeView(uiBox);
	    _messageBoxes.remove(uiBox);
	    _currentTimerOn = null;
		_currentlyDisplaysBox = false;

		if (showNextBox) {
			displayNextBox();
		}
	}
}
