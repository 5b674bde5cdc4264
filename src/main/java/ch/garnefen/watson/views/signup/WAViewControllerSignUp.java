/*
 * Builds the whole layout in code at creation and then waits for the button. A press covers the
 * form with the progress view and passes the trimmed fields to the controller; the controller's
 * completion block brings the outcome back to onSignUpResult. That method lifts the progress view
 * again and either ends the screen or leaves the form as typed. _goBack is read once in onCreate
 * and is what onSignUpResult uses to choose how to end.
 */
package ch.garnefen.watson.views.signup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAButton;
import ch.garnefen.watson.views.customViews.WALogo;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;
import ch.garnefen.watson.views.signup.subViews.WAViewSignUpProgress;

/**
 * Sign-up form: e-mail, user name, password and its confirmation go to the controller's
 * signUpWithEmail, which makes a try-out user. The progress screen covers the form while the
 * request runs. On success a caller that asked with SIGNUP_RETURN gets RESULT_OK, otherwise the
 * thank-you screen opens; on failure the server's message is shown and the form stays.
 */
public class WAViewControllerSignUp extends DDViewController {

  /**
   * True only when the starting intent carries the boolean extra named by
   * WAViewControllerLoginPad.RETURN; it defaults to false.
   */
  private boolean _goBack;

  private EditText _inputMail;
  private EditText _inputUsername;
  private EditText _inputPassword;
  private EditText _inputPasswordConfirm;
  /**
   * Covers the form from the button press until the controller's answer arrives.
   */
  private WAViewSignUpProgress _signUpProgress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _goBack = getIntent().getBooleanExtra(WAViewControllerLoginPad.RETURN, false);

    RelativeLayout contentView = new RelativeLayout(this);
    contentView.setId(DDUtils.generateViewId());
    contentView.setBackgroundColor(Color.WHITE);

    ScrollView scrollView = new ScrollView(this);
    scrollView.setId(DDUtils.generateViewId());
    scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    contentView.addView(scrollView);

    // One centred column, 326 dp wide at most, as on the login screen.
    int padding = DDUtils.dpToPxRounded(33);
    LinearLayout holder = new LinearLayout(this);
    holder.setId(DDUtils.generateViewId());
    holder.setOrientation(LinearLayout.VERTICAL);
    holder.setGravity(Gravity.CENTER_HORIZONTAL);
    holder.setPadding(padding, DDUtils.dpToPxRounded(20), padding, DDUtils.dpToPxRounded(20));
    scrollView.addView(holder);

    int columnWidth = DDUtils.dpToPxRounded(326);

    WALogo logo = new WALogo(this, WASettings.WA_COLOR_CYAN, WASettings.WA_COLOR_CYAN);
    logo.setId(DDUtils.generateViewId());
    holder.addView(logo, new LinearLayout.LayoutParams(DDUtils.dpToPxRounded(150), LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView title = new TextView(this);
    title.setId(DDUtils.generateViewId());
    title.setTypeface(Skin.FontGudea());
    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
    title.setTextColor(WASettings.WA_COLOR_TEXT);
    title.setGravity(Gravity.CENTER_HORIZONTAL);
    title.setText(Translate.translate("register"));
    // Title, fields and button all share columnWidth, so the column is as wide as the widest of
    // them; only the logo is narrower, at 150 dp.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = DDUtils.dpToPxRounded(20);
    holder.addView(title, lp);

    // The fields appear in the order of these calls, since createInput appends each one to the
    // holder.
    _inputMail = createInput(holder, "e-mail address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, columnWidth);
    _inputUsername = createInput(holder, "username", InputType.TYPE_CLASS_TEXT, columnWidth);
    _inputPassword = createInput(holder, "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, columnWidth);
    _inputPasswordConfirm = createInput(holder, "password_confirm", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, columnWidth);

    WAButton btnSignUp = new WAButton(this);
    btnSignUp.setId(DDUtils.generateViewId());
    btnSignUp.setContentDescription("SignUp");
    btnSignUp.setTypeface(Skin.FontButtons());
    btnSignUp.setText(Translate.translate("register"));
    btnSignUp.setTextColor(WASettings.WA_DEFAULT_BUTTON);
    btnSignUp.setBackgroundColor(WASettings.WA_CYAN_BUTTON_BG);
    btnSignUp.setOutlineColor(WASettings.WA_CYAN_BUTTON_OUTLINE);
    btnSignUp.setStrokeWidth(DDUtils.dpToPxRounded(2));
    btnSignUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSignUp();
      }
    });
    // The button's height comes from DDUtils.getButtonHeight, not from its text.
    lp = new LinearLayout.LayoutParams(columnWidth, DDUtils.getButtonHeight());
    lp.topMargin = DDUtils.dpToPxRounded(20);
    holder.addView(btnSignUp, lp);

    // Added last so it lies above the form; it sets its own full-size layout params.
    _signUpProgress = new WAViewSignUpProgress(this);
    _signUpProgress.setId(DDUtils.generateViewId());
    contentView.addView(_signUpProgress);

    setContentView(contentView);
    createStatusBar();
  }

  /**
   * Adds one field to the end of the holder, 10 dp below the view before it, and returns it so the
   * caller can keep it for reading.
   */
  private EditText createInput(LinearLayout holder, String hintKey, int inputType, int width) {
    EditText input = new EditText(this, DDUtils.getBlackCursor(this));
    input.setId(DDUtils.generateViewId());
    input.setInputType(inputType);
    input.setTextColor(WASettings.WA_COLOR_TEXT);
    input.setTypeface(Skin.FontInputField());
    input.setHint(Translate.translate(hintKey));
    input.setHintTextColor(WASettings.WA_COLOR_TEXT);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = DDUtils.dpToPxRounded(10);
    holder.addView(input, lp);
    return input;
  }

  private void onSignUp() {
    // Opened before the request starts; onSignUpResult closes it whatever the outcome.
    _signUpProgress.open();
    // E-mail and user name are trimmed, but both passwords are passed exactly as typed, so leading
    // or trailing spaces count.
    getController().signUpWithEmail(_inputMail.getText().toString().trim(), _inputUsername.getText().toString().trim(),
        _inputPassword.getText().toString(), _inputPasswordConfirm.getText().toString(), new WAControllerCompletionBlock() {
          @Override
          public void run() {
            // The block passes itself on, so onSignUpResult can read the success and message
            // fields of this call.
            onSignUpResult(this);
          }
        });
  }

  private void onSignUpResult(WAControllerCompletionBlock block) {
    // Closed first, so an alert shown on failure is not hidden behind the progress view.
    _signUpProgress.close();
    // Boolean.TRUE.equals makes a null success count as failure, without unboxing a null.
    if (Boolean.TRUE.equals(block.success)) {
      if (_goBack) {
        // Only the result code carries meaning here; the intent holds no extras.
        setResult(RESULT_OK, new Intent());
      } else {
        // The thank-you screen is started before finish, so it takes this screen's place.
        startActivity(new Intent(this, WAViewControllerFireworks.class));
      }
      // The screen ends after both kinds of success.
      finish();
    } else {
      // On failure the screen stays open with every field still filled in, so the user can correct
      // the input and press the button again.
      DDUtils.makeAlert(this, block.message);
    }
  }
}
