/*
 * Stacks two magenta arrow views, each 15dp square. The second is placed below the first and then
 * shifted up by half its side, so the two overlap into a double arrow.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;

public class WADoubleArrow extends RelativeLayout {

	private WAArrow _firstArrow;
	private WAArrow _secondArrow;
	
	public WADoubleArrow(Context context){
		super(context);
		int arrowSide = DDUtils.dpToPxRounded(15);
		// This is half the side, so 15dp gives 7.5dp of overlap. Translation only moves the
		// drawing, so the layout still reserves 30dp of height.
		float myOffset = arrowSide / 2.0f;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(arrowSide,arrowSide);
		rlp.addRule(ALIGN_PARENT_LEFT);
		
		_firstArrow = new WAArrow(context);
		_firstArrow.setId(DDUtils.generateViewId());
		_firstArrow.setLayoutParams(rlp);
		_firstArrow.setColor(WASettings.WA_COLOR_MAGENTA);
		addView(_firstArrow);
		
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(arrowSide,arrowSide);
		rlp1.addRule(RelativeLayout.BELOW,_firstArrow.getId());
		
		_secondArrow = new WAArrow(context);
		_secondArrow.setId(DDUtils.generateViewId());
		_secondArrow.setLayoutParams(rlp1);
		_secondArrow.setColor(WASettings.WA_COLOR_MAGENTA);
		_secondArrow.setTranslationY(-myOffset);
		addView(_secondArrow);
		
	}
	
}
