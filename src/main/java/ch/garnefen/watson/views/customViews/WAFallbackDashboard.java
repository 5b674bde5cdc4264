/*
 * Shows a cyan header above one of two bodies: an anonymous dashboard with feedback, register and
 * login buttons, or a not-logged-in fragment. Every constructor runs init, which builds the header
 * and shows the anonymous body. setNotLoggedInScreen then swaps bodies, and each switch clears all
 * children and re-adds the header. Both holder views are created once and reused. The fragment is
 * committed through the current activity's fragment manager, into a holder under the header on
 * tablets or into this view itself otherwise, and gets the close callback set before the switch.
 */
package ch.garnefen.watson.views.customViews;

import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.welcome.WAFragmentNotLoggedIn;

public class WAFallbackDashboard extends RelativeLayout{

	private TextView            _header;
	private ViewGroup           _contentHolder;

	private WAAnonymousDashboard _anonymousDashboard;

	private Runnable _notLoggedInClosedCallback;


	public WAFallbackDashboard(Context context){
		super(context);
		init();
	}

	public WAFallbackDashboard(Context context, AttributeSet attr){
		super(context,attr);
		init();
	}

	public WAFallbackDashboard(Context context, AttributeSet attr, int someInt){
		super(context,attr,someInt);
		init();
	}



	private void init(){
		// On phones, the fragment transaction uses this generated id to target this view as its
		// container.
		setId(DDUtils.generateViewId());

		//header
		LayoutParams lp =  new LayoutParams(LayoutParams.MATCH_PARENT,DDUtils.dpToPxRounded(60));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		_header = new TextView(getContext());
		// A fixed resource id, which the BELOW rules of both bodies point at.
		_header.setId(R.id.fallback_header);
		_header.setLayoutParams(lp);
		_header.setGravity(Gravity.CENTER);
		_header.setTypeface(Skin.FontGudeaBold());
		_header.setTextSize(TypedValue.COMPLEX_UNIT_SP,DDUtils.getFontSize(20,20));
		_header.setTextColor(0xFFFFFFFF);
		_header.setBackgroundColor(WASettings.WA_COLOR_CYAN);
		_header.setText(DDUtils.cleanContent(Translate.translate("session_fallback_header")));
		
		showAnonymousDashboard();
	}

	private void showAnonymousDashboard(){
		// Removing everything first leaves the header and the chosen body as the only children,
		// whichever screen was shown before.
		removeAllViews();
		addView(_header);
		// The dashboard is built on first use only, and later calls re-add the same instance, so
		// listeners set on its buttons survive switching.
		if(_anonymousDashboard == null){
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, _header.getId());
			_anonymousDashboard = new WAAnonymousDashboard(getContext());
			_anonymousDashboard.setId(DDUtils.generateViewId());
			_anonymousDashboard.setLayoutParams(rlp);
		} 

		addView(_anonymousDashboard);
	}

	public void setNotLoggedInScreen(boolean displayNotLoggedInScreen){
		if(displayNotLoggedInScreen == true){
			showRegisterInfoDashboard();
		}else{
			showAnonymousDashboard();
		}
	}


	/**
	 * On phones no header or holder is added, so the fragment fills this view alone.
	 */
	private void showRegisterInfoDashboard(){
		removeAllViews();

		if(DDUtils.isPad() == true){
			addView(_header);
			if(_contentHolder == null){
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				rlp.addRule(RelativeLayout.BELOW, _header.getId());
				_contentHolder = new FrameLayout(getContext());
				_contentHolder.setId(DDUtils.generateViewId());
				_contentHolder.setLayoutParams(rlp);
				_contentHolder.setBackgroundColor(WASettings.WA_COLOR_MAGENTA_2);
			}
			addView(_contentHolder);
		}

		// Needs a current activity. Every call adds a new fragment instance, replacing any earlier
		// one in the same container in the fragment manager.
		FragmentTransaction transaction = WAController.get_CurrentActivity().getFragmentManager().beginTransaction();
		WAFragmentNotLoggedIn notLoggedInFragment = new WAFragmentNotLoggedIn();
		// The callback is read here, so setNotLoggedInClosedCallback must run before this screen
		// is shown for the new fragment to get it.
		notLoggedInFragment.setClosedCallback(_notLoggedInClosedCallback);
		transaction.replace(DDUtils.isPad() ? _contentHolder.getId(): getId(), notLoggedInFragment);
		transaction.commit();

	}


	//Listeners
	public void setNotLoggedInClosedCallback(Runnable closedCallback){
		_notLoggedInClosedCallback = closedCallback;
	}

	/**
	 * The three listener setters wire the anonymous dashboard's buttons. init already creates that
	 * dashboard, so the calls may come at any time after construction.
	 */
	public void setUserInputOnClickListener(View.OnClickListener onClickListener){
		if(_anonymousDashboard != null){
			_anonymousDashboard.btnFallbackFeedback.setOnClickListener(onClickListener);
		}
	}

	public void setRegisterOnClickListener(View.OnClickListener onClickListener){
		if(_anonymousDashboard != null){
			_anonymousDashboard.btnRegister.setOnClickListener(onClickListener);
		}
	}

	public void setLoginOnClickListener(View.OnClickListener onClickListener){
		if(_anonymousDashboard != null){
			_anonymousDashboard.btnLogin.setOnClickListener(onClickListener);
		}
	}


}
