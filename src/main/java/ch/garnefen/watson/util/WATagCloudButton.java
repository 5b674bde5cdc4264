/*
 * Builds one tag-cloud entry: a RelativeLayout holding a grey WAButton with the tag text and click
 * handler, plus an optional " | " separator to its right. The text size passed to the constructor
 * is kept so the separator can match it.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.views.customViews.WAButton;

public class WATagCloudButton extends RelativeLayout {

    private Activity activity;
    private WAButton button;
    private float textSize;
    private boolean hasSeparator;

    public WATagCloudButton(Activity context, String text, float textSize, View.OnClickListener handler) {
        super(context);

        this.textSize = textSize;
        this.activity = context;

        button = new WAButton(context);
        button.setId(DDUtils.generateViewId());
        // Both the View and the TextView minimums are cleared, so the button shrinks to its text
        // instead of keeping the default button size.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setText(text);
        button.setOnClickListener(handler);
        button.setTypeface(Skin.FontOpenSans());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Vertical padding is a fifth of the text size on each side; e.g. textSize 15 gives 3 dp
        // top and bottom, converted to rounded pixels.
        button.setPadding(0, DDUtils.dpToPxRounded(textSize * 0.2f), 0, DDUtils.dpToPxRounded(0.2f * textSize));
        button.setTextColor(WASettings.WA_COLOR_GREY);
        addView(button);

    }

    /**
     * Für die Tags wird eine andere Textfarbe benötigt,
     * darum soll in diesem Fall ein
     * weisser Text eingefügt werden können
     *
     * @param color Textfarbe des Buttons
     */

    public void setTextColor(int color) {
        // Only the button changes color; an added separator stays grey.
        button.setTextColor(color);
    }

    public void addSeparator() {
        // Because of hasSeparator, repeated calls add just one separator.
        if (!hasSeparator) {

            // für den seperator
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // RIGHT_OF needs the button's generated id, which the constructor sets.
            lineLayoutParams.addRule(RelativeLayout.RIGHT_OF, button.getId());
            lineLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            lineLayoutParams.setMargins(0, 0, 0, 0);

            // seperator view rechts neben dem button
            TextView separator = new TextView(activity);
            separator.setId(DDUtils.generateViewId());
            separator.setTextColor(WASettings.WA_COLOR_GREY);
            separator.setTypeface(Skin.FontGudea());
            // The separator uses the same dip size as the button, so the bar lines up with the tag
            // text.
            separator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            separator.setText(" | ");


            separator.setLayoutParams(lineLayoutParams);
            separator.setPadding(0, 0, 0, 0);
            addView(separator);
            this.hasSeparator = true;
        }
    }
}
