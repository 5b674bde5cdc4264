/*
 * Draws one poll result row: a coloured dotted line along the top, then a circular spot whose size
 * grows with the percentage, a score label centred on the spot, and a text label to its right. The
 * constructor builds the fixed views, and setContent resizes the spot and applies colours and
 * text.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;

public class WAPollAnalysisItem extends RelativeLayout {

	private WADottedLine _line;
	private WASpot _spot;
	private TextView _labelText;
	private TextView _labelScore;

	private int maxRadius;
	private int marginV;

	public WAPollAnalysisItem(Context context) {
		super(context);

		int marginH = DDUtils.dpToPxRounded(15);
		marginV = DDUtils.dpToPxRounded(10);
		maxRadius = DDUtils.dpToPxRounded(40);

		// LinearLayout params, so the parent must be a LinearLayout; the bottom margin spaces rows
		// apart.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, marginV);
		setLayoutParams(params);

		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DDUtils.dpToPxRounded(2.0f));
		_line = new WADottedLine(context);
		_line.setId(DDUtils.generateViewId());
		_line.setLayoutParams(lineParams);
		addView(_line);

		// A square slot of 2 × maxRadius. _labelScore gets this same params object, so setContent
		// resizes both views together.
		RelativeLayout.LayoutParams spotParams = new RelativeLayout.LayoutParams(
				maxRadius * 2, // width
				maxRadius * 2); // height
		spotParams.setMargins(0, marginV, 0, 0);
		_spot = new WASpot(context);
		_spot.setId(DDUtils.generateViewId());
		_spot.setLayoutParams(spotParams);
		_spot.setId(DDUtils.generateViewId());
		addView(_spot);

		_labelScore = new TextView(context);
		_labelScore.setId(DDUtils.generateViewId());
		_labelScore.setLayoutParams(spotParams);
		_labelScore.setGravity(Gravity.CENTER);
		addView(_labelScore);

		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The text is placed right of the spot, whose slot width stays constant, so labels in all
		// rows line up.
		textParams.addRule(RelativeLayout.RIGHT_OF, _spot.getId());
		textParams.setMargins(marginH, marginV, 0, 0);
		_labelText = new TextView(context);
		_labelText.setId(DDUtils.generateViewId());
		_labelText.setLayoutParams(textParams);
		_labelText.setTypeface(Skin.FontGudea());
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		addView(_labelText);
	}

	public void setContent(float percent, String label, int spotColor, int scoreColor, String text) {

		// Clamps the percent to 0..100 and maps it to a scale of 0.5..1, so even 0% draws a
		// half-size spot. For example, 40 gives 0.5 + 0.4 × 0.5 = 0.7.
		float p = 0.5f + (Math.max(Math.min(percent, 100), 0) / 100) * 0.5f;
		// With maxRadius of 40 px and p of 0.7, the diameter is round(56) = 56 and leftMargin is
		// 40 − 28 = 12. Margins of 12 + 56 + 12 fill the 80 px slot, which keeps the spot centred.
		int leftMargin = maxRadius - Math.round(maxRadius * p);

		_line.setLineColor(spotColor);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _spot.getLayoutParams();
		params.width = Math.round(maxRadius * 2 * p);
		params.height = Math.round(maxRadius * 2 * p);
		params.setMargins(leftMargin, marginV, leftMargin, 0);

		_spot.setSpotColor(spotColor);
		_spot.setPercent(p);
		_spot.requestLayout();

		_labelScore.setText(label);
		_labelScore.setTextColor(scoreColor);

		_labelText.setTextColor(spotColor);
		_labelText.setText(text);
	}
}
