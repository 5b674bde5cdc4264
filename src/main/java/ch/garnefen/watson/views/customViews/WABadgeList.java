/*
 * Lays out a horizontal row of WABadge views, rebuilt from scratch on each addBadges call.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import ch.garnefen.watson.model.vo.WAVoBadge;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.util.List;

public class WABadgeList extends LinearLayout {

	public WABadgeList(Context context) {
		super(context);

		//Add padding around the view, otherwise the shadow might be clipped and then drawn again 
		//around each cell.
		setPadding(WABadge.SHADOW_RADIUS, WABadge.SHADOW_RADIUS, WABadge.SHADOW_RADIUS, WABadge.SHADOW_RADIUS);
		setClipChildren(false);
        setClipToPadding(false);
	}

	public void addBadges(List<WAVoBadge> badges, View teaser, WACellTouchDelegate delegate) {
		// Old badges are removed first. As a result, null badges or a null teaser leave the row
		// empty, and entries without an imageUrl are skipped.
		removeAllViews();

		if( badges != null && teaser != null ) {
	        for (WAVoBadge voBadge : badges) {
	        	if( voBadge.imageUrl != null ) {
	    			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    			
	    			if( voBadge.hasBorder ) {
		    			// A bordered badge is pulled outward by 10 dp on the top, right and
		    			// bottom, and gets a left margin of 5 dp minus 10 dp, about -5 dp, so it
		    			// reaches past its slot. Each term is rounded to pixels on its own before
		    			// the subtraction.
		    			lp.setMargins(DDUtils.dpToPxRounded(5.0f) - DDUtils.dpToPxRounded(10.0f), -DDUtils.dpToPxRounded(10.0f), -DDUtils.dpToPxRounded(10.0f), -DDUtils.dpToPxRounded(10.0f));	    				
	    			} else {
		    			lp.setMargins(DDUtils.dpToPxRounded(5.0f), 0, 0, 0);
	    			}
	    			
					WABadge badgeView = new WABadge(getContext());
		            badgeView.setId(DDUtils.generateViewId());
		            badgeView.setLayoutParams(lp);
					badgeView.setData(voBadge, delegate);
		            addView(badgeView);
		        }
	        }
		}
	}
}
