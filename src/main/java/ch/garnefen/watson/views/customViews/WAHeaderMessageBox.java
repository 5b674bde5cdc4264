/*
 * A message banner with text and an optional OK button, styled from a value object. setData clears
 * clickability and stores the object. It then applies the object's background color with its
 * alpha, its text color and its message, and lays out the children again. The button is hidden for
 * messages that hide themselves. displayTimeInMillis gives how long a message should stay, and
 * tapping the button asks the message-box controller to close this box.
 */
package ch.garnefen.watson.views.customViews;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAHeaderMessageBoxController;
import ch.garnefen.watson.model.vo.WAVoHeaderMessageBox;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

public class WAHeaderMessageBox extends RelativeLayout {

    private WAVoHeaderMessageBox _vo;
    private WAHeaderMessageBoxController _messageBoxController;
    private TextView _closeButton;
    private TextView _message;

    public WAHeaderMessageBox(WAController controller,
                              WAHeaderMessageBoxController messageBoxController) {
        // The context comes from the controller's current activity, not from an argument.
        super(WAController.get_CurrentActivity());
        _messageBoxController = messageBoxController;

        // This is in raw pixels, not dp, and is used for the message's bottom padding and the
        // outer padding set at the end.
        int padding = 25;

        _message = new TextView(getContext());
        _message.setId(DDUtils.generateViewId());
        _message.setPadding(0, 0, 0, padding);
        _message.setId(DDUtils.generateViewId());
        // With no unit given, TextView takes the size as sp.
        _message.setTextSize(16);


        addView(_message);

        _closeButton = new TextView(getContext());
        _closeButton.setId(DDUtils.generateViewId());
        _closeButton.setText("  " + Translate.translate("ok").toUpperCase()
                + "  ");
        _closeButton.setTextSize(20);

        // Background
        shapeRadius = 8;
        // Eight values, an x and a y radius for each of the four corners, all 8px.
        float shapeRadii[] = {shapeRadius, shapeRadius, shapeRadius,
                shapeRadius, shapeRadius, shapeRadius, shapeRadius,
                shapeRadius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(
                shapeRadii, null, null));
        _closeButton.setBackgroundDrawable(shapeDrawable);
        ((ShapeDrawable) _closeButton.getBackground()).getPaint().setColor(
                0x36FFFFFF);
        _closeButton.setPadding(30, 3, 30, 3);
        _closeButton.setMinHeight(0);
        _closeButton.setMinWidth(0);

        _closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeMessageBox();
            }
        });

        addView(_closeButton);

        // _vo is still null here, so this call changes nothing; the real layout happens in
        // setData.
        layoutSubviews();
        setPadding(padding, padding, padding, padding);
    }

    private void layoutSubviews() {
        if (_vo != null) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            _message.setLayoutParams(rlp);

            _closeButton
                    .setVisibility(_vo.hidesAutomatically ? View.INVISIBLE
                            : View.VISIBLE);

            // The button gets its centered position below the message only when it is shown.
            if (!_vo.hidesAutomatically) {
                rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rlp.addRule(RelativeLayout.BELOW, _message.getId());

                _closeButton.setLayoutParams(rlp);
            }
        }

    }

    private float shapeRadius;

    // Duration

    private static int timePerCharacter = 34;
    /**
     * The display time is 1000ms plus 34ms per character, so a 50-character message stays 1000 +
     * 1700 = 2700ms. setData must run first, because the length is read from _vo.
     */
    private static int timeToRealize = 1000;

    private int numberOfCharacters() {
        return _vo.message.length();
    }

    public int displayTimeInMillis() {
        return timeToRealize
                + (timePerCharacter * numberOfCharacters());
    }

    // Content

    private void cleanup() {
        setClickable(false);
    }

    public void setData(WAVoHeaderMessageBox data) {
        cleanup();
        _vo = data;

        // backgroundAlpha is scaled from 0..1 to 0..255 and rounded, so 0.5 gives 128; the color's
        // own alpha is dropped.
        setBackgroundColor(Color.argb(Math.round(data.backgroundAlpha * 255),
                Color.red(data.backgroundColor), Color
                        .green(data.backgroundColor), Color
                        .blue(data.backgroundColor)));

        _message.setBackgroundColor(Color.TRANSPARENT);
        _message.setTextColor(data.textColor);
        _message.setText(data.message);
        _closeButton.setTextColor(data.textColor);
        layoutSubviews();
        requestLayout();

    }

    public WAVoHeaderMessageBox getData() {
        return _vo;
    }
    // View events

    private void closeMessageBox() {
        // Closes that come from the button pass true as the second argument.
        _messageBoxController.closeMessageBox(this, true);
    }

}
