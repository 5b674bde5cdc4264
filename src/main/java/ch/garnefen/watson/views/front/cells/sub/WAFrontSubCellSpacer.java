/*
 * An empty placeholder cell whose only job is to take up space: setData ignores its data, and
 * setVoClusterCell sets the size. setVoClusterCell writes straight into the existing layout
 * params, so the view must already have params, for example from being added to a parent.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementSpacer;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellSpacer extends RelativeLayout implements WAFrontCell.WAICell
{
	public WAFrontSubCellSpacer(Activity activity)
	{
		// The cast selects the Context overload, so this constructor delegates to it instead of
		// calling itself.
		this((Context)activity);
	}

	public WAFrontSubCellSpacer(Context context)
	{
		super(context);
	}

	@Override
	public void setData(Object data, WACellTouchDelegate delegate)
	{
		if (data != null && data instanceof WAVoElementSpacer) {
			//not needed to implement
		}
	}

	@Override
	public void unsetData()
	{
	}

	@Override
	public void setVoClusterCell(WAVoClusterCell voCell, int width, int height)
	{
		// These values replace whatever the params held before, including MATCH_PARENT or
		// WRAP_CONTENT.
		getLayoutParams().width = width;
		getLayoutParams().height = height;
		invalidate();
	}
}
