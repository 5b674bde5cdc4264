/*
 * Shows a teaser that reacts to a tap in one of two ways: it opens a slipper with the element's
 * HTML when DDUtils.isPad returns true, and otherwise asks the delegate to go to the teaser's
 * story. The cell wraps a full-size inner teaser and intercepts all its touches, so every tap
 * reaches this cell's click listener instead. setData hands the element's teaser to the inner view
 * and keeps the touch delegate weakly. setVoClusterCell forwards the size to the teaser.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellFlipper extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {
	private Activity _activity;
	private WAController _controller;
	/**
	 * The weak reference keeps the cell from holding the delegate alive; goToStory does nothing
	 * once the delegate has been collected.
	 */
	private WeakReference<WACellTouchDelegate> weakDelegate;

	private WAVoElementFlipper _vo;
	private WAFrontSubCellTeaser _teaser;
	
	public WAFrontSubCellFlipper(Activity activity) {
		super(activity);
		_activity = activity;
		
		if (activity instanceof DDViewController) {
			_controller = ((DDViewController)activity).getController();
		}
		
		setBackgroundColor(Color.WHITE);
		
		_teaser = new WAFrontSubCellTeaser(activity);
		_teaser.setId(DDUtils.generateViewId());
		// The teaser is made non-clickable so that only this cell's listener handles taps.
		_teaser.setClickable(false);
		addView(_teaser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		setOnClickListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// take all touch events away from the teaser, so this cell handles the click itself.
		return true;
	}
	
	private boolean canDisplaySlipper() {
		return !DDUtils.isPad();
	}
	
	private void onFlip() {
		if (getContext() != null) {
			if (!canDisplaySlipper()) {
				goToStory();
			} else {
				_controller.openSlipperWithHtml(_activity, _vo.flipperHtml);
			}
		}
	}
	
	private void goToStory() {
		if(weakDelegate != null) {
			WACellTouchDelegate delegate = weakDelegate.get();
			if (delegate != null) {
				// The story comes from the inner teaser's element, not from the flipper element
				// itself.
				delegate.gotoStory(_teaser.getVo());
			}
		}
	}

	//#########################################
	//########## OnClickListener -> START ##############
	//#########################################
	@Override
	public void onClick(View view) {
		onFlip();
	}
	//#########################################
	//########## OnClickListener -> END ################
	//#########################################
	
	//#########################################
	//########## WAICell -> START #############
	//#########################################
	@Override
	public void setData(Object data, WACellTouchDelegate delegate) {
		// Passing the same element again skips rebinding the teaser, but the delegate is still
		// replaced below.
		if (data instanceof WAVoElementFlipper && data != _vo) {
			_vo = (WAVoElementFlipper)data;
			_teaser.setData(_vo.teaser, delegate);
		}
		
		weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
	}

	@Override
	public void unsetData() {
	}

	@Override
	public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
		_teaser.setVoClusterCell(cell, width, height);
	}
	//#########################################
	//########## WAICell -> END ###############
	//#########################################
}
