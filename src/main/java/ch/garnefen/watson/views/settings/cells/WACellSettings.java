/*
 * Builds one settings list row for a WAVoTag. The row is a white 40dp bar with the tag title on
 * the left and a switch on the right, and the tag description in smaller text below the bar.
 * setData binds a tag and fills the views from it. Toggling the switch runs flip, which writes the
 * checked state back into the bound tag's subscribed field. Calling setData again rebinds the row
 * to another tag.
 */
package ch.garnefen.watson.views.settings.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoTag;
import ch.garnefen.watson.util.DDUtils;

public class WACellSettings extends RelativeLayout {
  // instance variables - references
  private WAVoTag _voTag;
  // instance variables - views
  private RelativeLayout _bg;
  private Switch _switch;
  private TextView _txtTitle;
  private TextView _txtText;

  public WACellSettings(Context context) {
    super(context);
    AbsListView.LayoutParams listViewLayout = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    // AbsListView.LayoutParams are used because the row is sized for an AbsListView parent: full
    // width, with height taken from the content (the 40dp bar plus the description).
    setLayoutParams(listViewLayout);

    // our container
    RelativeLayout.LayoutParams bgLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(40));
    _bg = new RelativeLayout(context);
    // _bg needs an id because _txtText is placed BELOW it further down.
    _bg.setId(DDUtils.generateViewId());
    _bg.setLayoutParams(bgLp);
    _bg.setPadding(0, DDUtils.dpToPxRounded(3), 0, DDUtils.dpToPxRounded(3));
    _bg.setBackgroundColor(Color.WHITE);
    this.addView(_bg);

    // switch
    RelativeLayout.LayoutParams switchLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    switchLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    switchLp.addRule(RelativeLayout.CENTER_VERTICAL);

    _switch = new Switch(context);
    // The switch id must be set before the title's LEFT_OF rule references it.
    _switch.setId(DDUtils.generateViewId());
    _switch.setLayoutParams(switchLp);
    _switch.setPadding(0, 0, DDUtils.dpToPxRounded(10), 0);
    // This listener also fires when setData calls setChecked, so binding a tag writes to it as
    // well.
    _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        flip();
      }
    });
    _bg.addView(_switch);

    // title
    RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    titleLp.addRule(RelativeLayout.CENTER_VERTICAL);
    // The title fills the space from the left edge up to the switch, and the 15dp left padding
    // indents it.
    titleLp.addRule(RelativeLayout.LEFT_OF, _switch.getId());

    _txtTitle = new TextView(context);
    _txtTitle.setId(DDUtils.generateViewId());
    _txtTitle.setLayoutParams(titleLp);
    _txtTitle.setBackgroundColor(Color.TRANSPARENT);
    _txtTitle.setPadding(DDUtils.dpToPxRounded(15), 0, 0, 0);
    _txtTitle.setTypeface(Skin.FontGudea());
    _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    _bg.addView(_txtTitle);

    // text
    RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // The description is a child of this row, not of _bg, so it sits under the white bar rather
    // than inside its fixed 40dp height.
    textLp.addRule(RelativeLayout.BELOW, _bg.getId());

    _txtText = new TextView(context);
    _txtText.setId(DDUtils.generateViewId());
    _txtText.setLayoutParams(textLp);
    _txtText.setPadding(DDUtils.dpToPxRounded(15), DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(15), DDUtils.dpToPxRounded(10));
    _txtText.setBackgroundColor(Color.TRANSPARENT);
    _txtText.setTypeface(Skin.FontGudea());
    _txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    this.addView(_txtText);
  }

  private void flip() {
    // This needs a tag bound by setData first; before that, _voTag is null.
    _voTag.subscribed = _switch.isChecked();
  }

  public void setData(WAVoTag data) {
    // A null argument is ignored, which leaves the previous tag and texts in place.
    if(null != data) {
      _voTag = data;
      _txtTitle.setText(_voTag.tag);
      // When the tag has no description, the text view is cleared.
      if(DDUtils.hasContent(_voTag.tagDescription)) {
        _txtText.setText(_voTag.tagDescription);
      } else {
        _txtText.setText("");
      }
      // _voTag is assigned above before this call, so the flip it triggers writes the same value
      // into the new tag rather than into the previously bound one.
      _switch.setChecked(_voTag.subscribed);
    }
  }
}
