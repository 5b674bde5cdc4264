/*
 * Builds a white screen for users without a session, entirely in code: a scroll view holding an
 * intro text, a feedback button, a bold centred title, two bulleted list items and a row with the
 * register and login buttons. Each child sits in one RelativeLayout and is placed by BELOW and
 * RIGHT_OF rules that point at the id of an earlier child, so every id must be set before a rule
 * refers to it, and the children chain from top to bottom in the order they are added. The three
 * buttons are public fields so the owning code can attach click handling, since the view itself
 * sets none.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

public class WAAnonymousDashboard extends RelativeLayout {

	public WAButton btnFallbackFeedback;
	public WAButton btnRegister;
	public WAButton btnLogin;
	
	public WAAnonymousDashboard(Context context) {
		super(context);
		
		setBackgroundColor(Color.WHITE);
		
		RelativeLayout.LayoutParams lp;
		
		// Spacing is in pixels, rounded from dp. On phones it is 12 dp at the top and sides with a
		// 20 dp gap; on a pad it grows to 56 dp, 44 dp and 86 dp. These side margins are shared by
		// every child below.
		int marginTop = DDUtils.dpToPxRounded(12.0f);
		int marginGap = DDUtils.dpToPxRounded(20.0f);
		int paddingLeft = DDUtils.dpToPxRounded(12.0f);
		
		if( DDUtils.isPad() ) {
			marginTop = DDUtils.dpToPxRounded(56.0f);
			paddingLeft = DDUtils.dpToPxRounded(44.0f);
			marginGap = DDUtils.dpToPxRounded(86.0f);
		}
		
		//--------------------------------------
        
        ScrollView scrollView = new ScrollView(context);
        scrollView.setId(R.id.fallback_scroll_view);
        // The scroll view fills the dashboard while the content inside it wraps its height, so
        // scrolling only starts once the content is taller than the screen.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_TOP);
        scrollView.setLayoutParams(lp);
        addView(scrollView);

        //Use a RelativeLayout for positioning in the scrollview.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A ScrollView takes a single child, so all content goes into this RelativeLayout and is
        // positioned against its siblings there.
        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setId(R.id.fallback_content);
        contentView.setLayoutParams(lp);
        scrollView.addView(contentView);
        
        //--------------------------------------
        
        //The text at the top.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.setMargins(paddingLeft, marginTop, paddingLeft, 0);
	    TextView txt1 = new TextView(context);
	    txt1.setId(R.id.fallback_txt);
	    txt1.setLayoutParams(lp);
	    txt1.setTypeface(Skin.FontGudea());
	    txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(18, 18));
	    txt1.setTextColor(Color.BLACK);
	    txt1.setText(DDUtils.cleanContent(Translate.translate("session_fallback_txt")));
	    contentView.addView(txt1);
	    
        //--------------------------------------
	    
	    //The FallbackFeedback button.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.getButtonHeight());
        // The feedback button sits 12 dp under the intro text and takes the fixed button height
        // from DDUtils rather than wrapping its text.
        lp.addRule(RelativeLayout.BELOW, txt1.getId());
        lp.setMargins(paddingLeft, DDUtils.dpToPxRounded(12.0f), paddingLeft, 0);
	    btnFallbackFeedback = new WAButton(context);
	    btnFallbackFeedback.setId(R.id.fallback_btnFallbackFeedback);
	    btnFallbackFeedback.setLayoutParams(lp);
	    btnFallbackFeedback.setTypeface(Skin.FontGudea());
	    btnFallbackFeedback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
	    btnFallbackFeedback.setText(Translate.translate("dashboard_button_user_input_tool"));
	    btnFallbackFeedback.setBackgroundColor(WASettings.WA_COLOR_MAGENTA);
	    btnFallbackFeedback.setTextColor(Color.WHITE);
	    contentView.addView(btnFallbackFeedback);

        //--------------------------------------
	    
        //A big text about the switch to the fallback.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, btnFallbackFeedback.getId());
        lp.setMargins(paddingLeft, marginGap, paddingLeft, 0);
	    TextView txtTitle = new TextView(context);
	    txtTitle.setId(R.id.fallback_txtTitle);
	    txtTitle.setLayoutParams(lp);
	    txtTitle.setGravity(Gravity.CENTER);
	    txtTitle.setTypeface(Skin.FontGudeaBold());
	    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
	    txtTitle.setTextColor(Color.BLACK);
	    txtTitle.setText(Translate.translate("session_fallback_txt_title"));
	    contentView.addView(txtTitle);
	    
        //--------------------------------------
        
        //First dot.
	    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // Each bullet is its own TextView showing a filled circle. Its list text is placed
	    // RIGHT_OF it and BELOW the same anchor, so both share a top edge and wrapped lines stay
	    // in the width beside the bullet.
	    lp.addRule(RelativeLayout.BELOW, txtTitle.getId());
	    lp.setMargins(paddingLeft, DDUtils.dpToPxRounded(10.0f), DDUtils.dpToPxRounded(5.0f), 0);
	    lp.rightMargin = DDUtils.dpToPxRounded(5.0f);
	    TextView _dot1 = new TextView(context);
		_dot1.setId(R.id.fallback_dot1);
		_dot1.setLayoutParams(lp);
		_dot1.setTypeface(Skin.FontGudea());
		_dot1.setTextColor(Color.BLACK);
		_dot1.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
		_dot1.setText("\u25CF");
		contentView.addView(_dot1);
	    
		//First list item of the old list.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT width combined with RIGHT_OF stretches the text from the bullet's right
        // edge to the content's right side, minus paddingLeft.
        lp.addRule(RelativeLayout.BELOW, txtTitle.getId());
	    lp.addRule(RelativeLayout.RIGHT_OF, _dot1.getId());
        lp.setMargins(0, DDUtils.dpToPxRounded(10.0f), paddingLeft, 0);
		TextView list1 = new TextView(context);
	    list1.setId(R.id.fallback_list1);
	    list1.setLayoutParams(lp);
	    list1.setTypeface(Skin.FontGudea());
	    list1.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
	    list1.setTextColor(Color.BLACK);
	    list1.setText(Translate.translate("session_fallback_list1"));
	    contentView.addView(list1);

        //--------------------------------------
        
        //Second dot.
	    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // The second pair anchors BELOW list1 rather than below the first bullet, because the list
	    // text can wrap onto several lines and so decides where the first item ends.
	    lp.addRule(RelativeLayout.BELOW, list1.getId());
	    lp.setMargins(paddingLeft, DDUtils.dpToPxRounded(12.0f), DDUtils.dpToPxRounded(5.0f), 0);
	    TextView _dot2 = new TextView(context);
		_dot2.setId(R.id.fallback_dot2);
		_dot2.setLayoutParams(lp);
		_dot2.setTypeface(Skin.FontGudea());
		_dot2.setTextColor(Color.BLACK);
		_dot2.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
		_dot2.setText("\u25CF");
		contentView.addView(_dot2);
	    
		//Second list item of the old list.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, list1.getId());
	    lp.addRule(RelativeLayout.RIGHT_OF, _dot2.getId());
        lp.setMargins(0, DDUtils.dpToPxRounded(12.0f), paddingLeft, 0);
		TextView list2 = new TextView(context);
	    list2.setId(R.id.fallback_list2);
	    list2.setLayoutParams(lp);
	    list2.setTypeface(Skin.FontGudea());
	    list2.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
	    list2.setTextColor(Color.BLACK);
	    list2.setText(Translate.translate("session_fallback_list2"));
	    contentView.addView(list2);
	    
        //--------------------------------------

        //Horizontal LinearLayout to have the buttons side by side.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The button row anchors below the last list item. Its 16 dp top padding and marginGap
        // bottom padding add space above the buttons and at the end of the scrollable content.
        lp.addRule(RelativeLayout.BELOW, list2.getId());
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(R.id.fallback_linear_layout);
        linearLayout.setLayoutParams(lp);
        linearLayout.setPadding(0, DDUtils.dpToPxRounded(16.0f), 0, marginGap);
        contentView.addView(linearLayout);

        //--------------------------------------

        //The register button.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.getButtonHeight(), 0.5f);
        llp.setMargins(paddingLeft, 0, Math.round(paddingLeft * 0.5f), 0);

	    btnRegister = new WAButton(context);
	    btnRegister.setId(R.id.fallback_btnRegister);
	    btnRegister.setLayoutParams(llp);
	    btnRegister.setTypeface(Skin.FontButtons());
	    btnRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
	    btnRegister.setText(Translate.translate("register"));
	    btnRegister.setTextColor(WASettings.WA_COLOR_GREEN);
		btnRegister.setBackgroundColor(Color.WHITE);
		// setOutlineColor creates the outline paint, so it has to come before setStrokeWidth,
		// which uses that paint directly.
		btnRegister.setOutlineColor(WASettings.WA_COLOR_GREEN);
		btnRegister.setStrokeWidth(DDUtils.dpToPxRounded(2));
	    linearLayout.addView(btnRegister);

        //--------------------------------------

	    //Login button.
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.getButtonHeight(), 0.5f);
        llp.setMargins(Math.round(paddingLeft * 0.5f), 0, paddingLeft, 0);

	    btnLogin = new WAButton(context);
	    btnLogin.setContentDescription("LoginFallbackGoToLoginForm");
	    btnLogin.setId(R.id.fallback_btnLogin);
	    btnLogin.setLayoutParams(llp);
	    btnLogin.setTypeface(Skin.FontButtons());
	    btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(16, 16));
	    btnLogin.setText(Translate.translate("login"));
	    btnLogin.setTextColor(WASettings.WA_COLOR_CYAN);
		btnLogin.setBackgroundColor(Color.WHITE);
		btnLogin.setOutlineColor(WASettings.WA_COLOR_CYAN);
		btnLogin.setStrokeWidth(DDUtils.dpToPxRounded(2));
	    linearLayout.addView(btnLogin);
	}
}
