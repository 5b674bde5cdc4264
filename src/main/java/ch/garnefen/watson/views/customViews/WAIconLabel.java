/*
 * A label that pairs an icon image with a text title, both added as children at construction.
 * setImage and setText push content into those child views at once, and then each calls
 * layoutSubviews. The color setters only record their values in fields before doing the same.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.util.DDUtils;

public class WAIconLabel extends RelativeLayout {

    TextView _titleLabel;
    ImageView _icon;
    /**
     * The colors start at 0 until a setter stores another value.
     */
    int _iconColor = 0;
    int _iconBackgroundColor = 0;
    int _titleColor;

    public WAIconLabel(Context context) {
        super(context);

        _icon = new ImageView(context);
        _icon.setId(DDUtils.generateViewId());
        addView(_icon);

        _titleLabel = new TextView(context);
        _titleLabel.setId(DDUtils.generateViewId());
        // A transparent label background lets the layout's own background show through.
        _titleLabel.setBackgroundColor(Color.TRANSPARENT);
        addView(_titleLabel);
    }

    /**
     * The bitmap is shown on the icon view as it is given.
     */
    public void setImage(Bitmap image) {
        _icon.setImageBitmap(image);
        layoutSubviews();
    }

    public void setText(String title) {
        _titleLabel.setText(title);
        layoutSubviews();
    }

    private void setFont(Typeface font) {
        _titleLabel.setTypeface(font);
    }


    private void setIconBackgroundColor(int color) {
        _iconBackgroundColor = color;
        layoutSubviews();
    }

    void setIconColor(int color) {
        _iconColor = color;
        layoutSubviews();
    }

    void setTitleColor(int color) {
        _titleColor = color;
        layoutSubviews();
    }

    void layoutSubviews() {
    }

    private void sizeToFit() {
    }
}
