/*
 * Shows a thank-you screen after subscription: a translated title, body text and footer stacked in
 * a centred column, followed by a button. Every text passes through DDUtils.convertHTMLString
 * before display. The layout is built entirely in code inside a scroll view. Column width, font
 * sizes and the title's top offset depend on whether DDUtils.isPad() is true and on the
 * orientation at creation. Tapping the button hands control to the app controller's openFront.
 */
package ch.garnefen.watson.views.signup;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAButton;

public class WAViewControllerFireworks extends DDViewController implements View.OnClickListener {
  // instance variables - references
  protected SmartImageLoader smartImageLoader;
  // instance variables - views
  ScrollView _scrollView;
  RelativeLayout _contentHolder;
  TextView _txtTitle;
  TextView _txtText;
  TextView _txtFooter;
  WAButton _btnRegister;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    smartImageLoader = SmartImageLoader.getSharedInstance(this);

    RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    _scrollView = new ScrollView(this);
    _scrollView.setId(DDUtils.generateViewId());
    _scrollView.setLayoutParams(scrollLp);
    _scrollView.setBackgroundColor(Color.WHITE);
    // The scroll view is the content root, so the column can scroll when it is taller than the
    // screen, for example on a phone in landscape.
    setContentView(_scrollView);

    // Orientation is read once here, so the offsets below reflect the orientation at the moment
    // this screen was created.
    Boolean isLandscape=getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE;

    // content holder
    RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    _contentHolder = new RelativeLayout(this);
    _contentHolder.setId(DDUtils.generateViewId());
    _contentHolder.setLayoutParams(contentLp);
    // The 20dp bottom padding keeps the button off the bottom edge when the view is scrolled to
    // the end.
    _contentHolder.setPadding(0, 0, 0, DDUtils.dpToPxRounded(20));
    _scrollView.addView(_contentHolder);

    // Column width is 400dp on a pad and 280dp otherwise. The text, footer and button use the same
    // width, so their edges line up under the centred title.
    RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(DDUtils.isPad() ? 400 : 280), RelativeLayout.LayoutParams.WRAP_CONTENT);
    titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // This offset pushes the column down the screen. For example, a phone in portrait gives 165dp
    // and a phone in landscape only 10dp, since less height is available. A pad gives 200dp in
    // portrait and 165dp in landscape.
    titleLp.topMargin = DDUtils.dpToPxRounded(DDUtils.isPad() ? (isLandscape ? 165 : 200) : (isLandscape ? 10 : 165));
    _txtTitle = new TextView(this);
    _txtTitle.setId(DDUtils.generateViewId());
    _txtTitle.setLayoutParams(titleLp);
    _txtTitle.setTypeface(Skin.FontGudea());
    _txtTitle.setTextColor(WASettings.WA_COLOR_GREY_5);
    _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DDUtils.isPad() ? 24 : 20);
    // The translation key is looked up first and the result is then converted, so markup in the
    // translated string is applied to the displayed text.
    _txtTitle.setText(DDUtils.convertHTMLString(Translate.translate("subscription_thanks_title")));
    _contentHolder.addView(_txtTitle);

    // text
    RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(DDUtils.isPad() ? 400 : 280), RelativeLayout.LayoutParams.WRAP_CONTENT);
    textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The BELOW chain (text under the title, footer under the text, button under the footer)
    // depends on each previous view's generated id being set before its rule is added.
    textLp.addRule(RelativeLayout.BELOW, _txtTitle.getId());
    _txtText = new TextView(this);
    _txtText.setId(DDUtils.generateViewId());
    _txtText.setLayoutParams(textLp);
    _txtText.setTypeface(Skin.FontGudea());
    _txtText.setTextColor(WASettings.WA_COLOR_GREY_5);
    _txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DDUtils.isPad() ? 20 : 16);
    _txtText.setText(DDUtils.convertHTMLString(Translate.translate("subscription_thanks_text")));
    _contentHolder.addView(_txtText);

    // footer
    RelativeLayout.LayoutParams footerLp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(DDUtils.isPad() ? 400 : 280), RelativeLayout.LayoutParams.WRAP_CONTENT);
    footerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    footerLp.addRule(RelativeLayout.BELOW, _txtText.getId());
    _txtFooter = new TextView(this);
    _txtFooter.setId(DDUtils.generateViewId());
    _txtFooter.setLayoutParams(footerLp);
    _txtFooter.setTypeface(Skin.FontGudea());
    _txtFooter.setTextColor(WASettings.WA_COLOR_GREY_5);
    _txtFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DDUtils.isPad() ? 20 : 16);
    _txtFooter.setText(DDUtils.convertHTMLString(Translate.translate("subscription_thanks_footer")));
    _contentHolder.addView(_txtFooter);

    // register button
    RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(DDUtils.isPad() ? 400 : 280), DDUtils.dpToPxRounded(40));
    buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The 50dp margin separates the button from the footer text above it.
    buttonLp.topMargin = DDUtils.dpToPxRounded(50);
    buttonLp.addRule(RelativeLayout.BELOW, _txtFooter.getId());
    _btnRegister = new WAButton(this);
    _btnRegister.setId(DDUtils.generateViewId());
    _btnRegister.setLayoutParams(buttonLp);
    _btnRegister.setTypeface(Skin.FontButtons());
    _btnRegister.setText(Translate.translate("go"));
    _btnRegister.setTextColor(Color.WHITE);
    _btnRegister.setOutlineColor(WASettings.WA_COLOR_CYAN);
    _btnRegister.setStrokeWidth(DDUtils.dpToPxRounded(2));
    _btnRegister.setBackgroundColor(WASettings.WA_COLOR_CYAN);
    // This activity is the click listener, so the tap is handled in onClick below.
    _btnRegister.setOnClickListener(this);
    _contentHolder.addView(_btnRegister);

    // This is called after the whole view tree has been built and set as content.
    createStatusBar();
  }

  @Override
  public void onClick(View v) {
    // Any click on the registered view (only the button here) passes this controller to openFront
    // on the shared controller.
    getController().openFront(this, true);
  }

}
