/*
 * Shows a tag button above a vertical stack of story rows and pins the stack to the bottom of the
 * cell. setData reuses the rows already in the stack, removes extra ones and remembers the last
 * story it bound. onLayout hides rows, starting from the bottom, until the rest fits inside the
 * cell. A click on the tag opens that tag's front, and any other click opens the remembered story
 * through the weakly held delegate.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaser;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaserStory;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

public class WAFrontSubCellMultiTeaser extends RelativeLayout implements WAFrontCell.WAICell, android.view.View.OnClickListener
{
	private LinearLayout linearLayout;
	private Button tag;

	private WAVoElementMultiTeaser _vo;
	private WAVoElementMultiTeaserStory _newestStory;

	private Activity activity;

	/**
	 * Held weakly, so getDelegate may return null; both click paths check for that before calling
	 * the delegate.
	 */
	private WeakReference<WACellTouchDelegate> weakDelegate;

	public WAFrontSubCellMultiTeaser(Activity activity) {
		super(activity);

		this.activity = activity;
		int paddingH = DDUtils.dpToPxRounded(15);
		int paddingV = DDUtils.dpToPxRounded(10);

		setOnClickListener(this);
		this.setClipChildren(false);
		this.setClipToPadding(false);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(paddingH, 0, paddingH, 0);

		linearLayout = new LinearLayout(activity);
		linearLayout.setId(DDUtils.generateViewId());
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		this.addView(linearLayout);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DDUtils.dpToPxRounded(40));
		llp.setMargins(0, paddingV, 0,paddingV);
		tag = new Button(activity);
		tag.setId(DDUtils.generateViewId());
		tag.setLayoutParams(llp);
		tag.setBackgroundColor(Color.rgb(0, 0 , 0));
		tag.setTypeface(Skin.FontGudeaBold());
		tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.f);
		tag.setGravity(Gravity.CENTER);
		tag.setPadding(DDUtils.dpToPxRounded(10), 0, DDUtils.dpToPxRounded(10), 0);
		tag.setOnClickListener(this);
		// This replaces the 22dp size set a few lines above, giving 15dp on pads and 12dp on other
		// devices.
		if (DDUtils.isPad()) {
			tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		} else {
			tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
		}
		linearLayout.addView(tag);
	}

	public void setData(Object data, WACellTouchDelegate delegate)
	{
		// If the same instance is passed again, the rows are not rebuilt, but the delegate below
		// is still replaced.
		if (data != null && data instanceof WAVoElementMultiTeaser && data != _vo) {
			_vo = (WAVoElementMultiTeaser) data;

			this.setBackgroundColor(_vo.backgroundColor);

			// Child 0 is always the tag button, so the story rows number childCount - 1. For
			// example, 4 children (3 rows) and 2 stories give 1 row to remove; a negative result
			// removes nothing, and the loop below adds the missing rows.
			int deleteCount = (linearLayout.getChildCount() - 1) - _vo.stories.size();

			for (int i=0; i<deleteCount; i++) {
				// Removing index 1 each time drops the topmost story rows and keeps the tag at
				// index 0.
				linearLayout.removeViewAt(1);
			}

			tag.setText(_vo.tag.toUpperCase());
			tag.setTextColor(_vo.tagFontColor);

			int i = 1;
			for (WAVoElementMultiTeaserStory story : _vo.stories) {
				// Every child after index 0 is expected to be a story row; past the end getChildAt
				// returns null, and a new row is created and appended.
				WaFrontSubCellMultiTeaserCell multiTeaserCell = (WaFrontSubCellMultiTeaserCell)linearLayout.getChildAt(i);

				if (multiTeaserCell == null) {

					multiTeaserCell = new WaFrontSubCellMultiTeaserCell(activity);
					multiTeaserCell.setId(DDUtils.generateViewId());

					linearLayout.addView(multiTeaserCell);
				}

				multiTeaserCell.setData(story, delegate);

				// After the loop this holds the last story in the list, which is the one opened on
				// clicks outside the tag; an empty list leaves the earlier value in place.
				_newestStory = story;
				i++;
			}
		}

		weakDelegate =  new WeakReference<WACellTouchDelegate>(delegate);
	}

	public void unsetData() {

	}

	public void setVoClusterCell(WAVoClusterCell voCell, int width, int height){
	}


	/**
	 * Rows are checked from the bottom up, and each one is hidden while the stack is at least as
	 * tall as the cell. For example, with a 300px cell, a 420px stack and bottom rows of 80px: 420
	 * hides one row (shift 80), 340 hides the next (shift 160), and 260 keeps the rest visible.
	 * The stack is then moved down 160px, so the hidden rows drop below the cell and the visible
	 * top sits at 40px.
	 */
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int parentHeight = getMeasuredHeight();
		int height = linearLayout.getMeasuredHeight();
		int shift = 0;
		for (int i = linearLayout.getChildCount()-1; i >= 0; i--) {
			View view = linearLayout.getChildAt(i);
			if (view != null) {
				if (height - shift >= parentHeight) {
					int viewHeight = view.getMeasuredHeight();
					shift += viewHeight;
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		linearLayout.setTranslationY(shift);
	}

	private void gotoStory()
	{
		WACellTouchDelegate delegate = getDelegate();
		if (delegate != null && _newestStory != null) {
			delegate.gotoStoryById(_newestStory.storyId, _newestStory.link);
		}
	}

	private WACellTouchDelegate getDelegate()
	{
		return weakDelegate != null ? weakDelegate.get() : null;
	}

	private void gotoTag() {
		WACellTouchDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.openTagFrontByTagNameCell(_vo.tag);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag has its own listener; clicks on the cell itself come here with a different view.
		if (v == tag) {
			gotoTag();
		} else {
			gotoStory();
		}
	}
}
