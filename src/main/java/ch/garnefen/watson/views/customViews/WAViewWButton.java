/*
 * A round button face built from three stacked children that fill the layout: a spot image inset 2
 * dp, an icon inset 12 dp, and a centred single-line white label in 20 dp text. setBatch switches
 * between showing the icon and showing a short text in its place.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;

public class WAViewWButton extends RelativeLayout
{
    private TextView _label;
    private ImageView _icon;

    public WAViewWButton(Context context)
    {
        super(context);

        int smallPadding = DDUtils.dpToPxRounded(2f);
        int largePadding = DDUtils.dpToPxRounded(12f);

        // All three children match the parent and are centred, so they differ only by their margin
        // inset.
        RelativeLayout.LayoutParams paramsSpot = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsSpot.setMargins(smallPadding, smallPadding, smallPadding, smallPadding);
        paramsSpot.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView _spot = new ImageView(context);
        _spot.setId(DDUtils.generateViewId());
        _spot.setLayoutParams(paramsSpot);
        // With saving off, these children's state is not saved or restored along with the view
        // hierarchy.
        _spot.setSaveEnabled(false);
        _spot.setImageResource(R.drawable.spot);
        addView(_spot);

        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsIcon.setMargins(largePadding, largePadding, largePadding, largePadding);
        paramsIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
        _icon = new ImageView(context);
        _icon.setId(DDUtils.generateViewId());
        _icon.setLayoutParams(paramsIcon);
        _icon.setSaveEnabled(false);
        _icon.setImageResource(R.drawable.icon_w);
        addView(_icon);

        RelativeLayout.LayoutParams paramsLabel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _label = new TextView(context);
        _label.setId(DDUtils.generateViewId());
        _label.setLayoutParams(paramsLabel);
        _label.setSaveEnabled(false);
        _label.setGravity(Gravity.CENTER);
        _label.setTypeface(Skin.FontGudeaBold());
        _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        _label.setTextColor(Color.WHITE);
        _label.setLines(1);
        // Text too long for one line is cut and ends with an ellipsis.
        _label.setEllipsize(TextUtils.TruncateAt.END);
        addView(_label);
    }

    public void setBatch(String batch)
    {
        // With content, the text takes the icon's place; INVISIBLE hides the icon but keeps its
        // layout space. Otherwise the label is emptied and the icon shows again.
        if(DDUtils.hasContent(batch))
        {
            _icon.setVisibility(View.INVISIBLE);
            _label.setText(batch);
        }
        else
        {
            _icon.setVisibility(View.VISIBLE);
            _label.setText("");
        }
    }
}
