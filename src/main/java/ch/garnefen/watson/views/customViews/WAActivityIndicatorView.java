package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

/**
 * A horizontal row with an optional spinner and a one-line translated "Loading . . ." label, 10 dp
 * to its right.
 */
public class WAActivityIndicatorView extends LinearLayout {
	
	private ProgressBar _indicatorView;
	private TextView _label;
	
	/**
	 * Constructor reserved for Android and used to create the view programaticly.
	 * 
	 * @param context
	 * @param hidden The progress indicator is removed from the view if hidden is true
	 * @param inverse The inverse variation of the progress indicator is used if inverse is true
	 */
	public WAActivityIndicatorView(Context context, boolean hidden, boolean inverse) {
		super(context);
		initView(hidden, inverse);
	}
    
	/**
	 * Constructor reserved for Android and used to create the view programaticly. Hidden is false and 
	 * inverse is false.
	 * 
	 * @param context
	 */
    public WAActivityIndicatorView(Context context) {
		super(context);
		initView(false, false);
	}

    /**
     * Constructor reserved for Android and used to create the view out of the layout xml. Hidden is 
     * false and inverse is false.
     * 
     * @param context
     * @param attrs
     */
    public WAActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	initView(false, false);
    }

    /**
     * Constructor reserved for Android and used to create the view out of the layout xml. Hidden is 
     * false and inverse is false.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WAActivityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	initView(false, false);
    }
    
    /**
     * Initialize the view.
     * 
     * @param hidden The progress indicator is removed from the view if hidden is true
     * @param inverse The inverse variation of the progress indicator is used if inverse is true
     */
    private void initView(boolean hidden, boolean inverse) {
        setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp;

        //Add the indicatorView if not hidden.
        if( !hidden ) {
	        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        
	        // The inverse style pairs with the white label text below, and the default style pairs
	        // with the dark text.
	        if( inverse ) {
	        	_indicatorView = new ProgressBar(
	        		getContext(), 
	        		null, 
	        		android.R.attr.progressBarStyleInverse
	        	);        	
	        } else {
	        	_indicatorView = new ProgressBar(
	        		getContext(), 
	        		null, 
	        		android.R.attr.progressBarStyle
	        	);
	        }
	        
	        _indicatorView.setId(DDUtils.generateViewId());
	        _indicatorView.setLayoutParams(lp);
	        // Saving is off, so these children with generated ids are neither saved nor restored
	        // with the view hierarchy.
	        _indicatorView.setSaveEnabled(false);
	        addView(_indicatorView);
        }        
    
        //--------------------------------------
        
        //Add the lable.
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        lp.leftMargin = DDUtils.dpToPxRounded(10.0f);
        
        _label = new TextView(getContext());
        _label.setId(DDUtils.generateViewId());
        _label.setSaveEnabled(false);
        _label.setLayoutParams(lp);
        _label.setTypeface(Skin.FontGudea());
        _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
        _label.setLines(1);
        _label.setGravity(Gravity.CENTER_VERTICAL);
        
        if( inverse ) {
        	_label.setTextColor(0xFFFFFFFF);
        } else {
        	_label.setTextColor(0xFF2F343C);
        }
        
        // Only "Loading" goes through translation, and the dotted suffix is appended unchanged in
        // every language.
        _label.setText(Translate.translate("Loading") + " . . .");
        
        addView(_label); 
    }
    
    /**
     * Overwrite setVisibility so we can set it on the progress indicator aswell, if avaliable.
     * 
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility) {
    	// The indicator follows the layout's visibility, but anything other than VISIBLE makes it
    	// GONE, even INVISIBLE, so it gives up its space. When built hidden, there is no indicator
    	// and only the layout changes.
    	super.setVisibility(visibility);
    	
    	if( _indicatorView != null ) {
	    	if( visibility == View.VISIBLE ) {
	    		_indicatorView.setVisibility(View.VISIBLE);
	    	} else {
	    		_indicatorView.setVisibility(View.GONE);
	    	}
    	}
    }
}
