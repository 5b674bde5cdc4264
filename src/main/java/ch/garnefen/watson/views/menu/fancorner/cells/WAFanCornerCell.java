/*
 * Builds a list cell for the fan corner menu that shows an icon, a label and an accessory arrow,
 * plus an email input row with a subscribe button that stays hidden until the cell is expanded.
 * The constructor creates every child view once, with separate colors and sizes on pad. setItem
 * binds a WAVoFanCorner: it tints the icons, then shows or hides the input row, resizes the cell
 * between the collapsed and expanded heights and rotates the arrow. For newsletter items, setEmail
 * is called after setItem to store the completion block that the button click fills with the typed
 * text and runs.
 */
package ch.garnefen.watson.views.menu.fancorner.cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoFanCorner;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAButton;
import ch.garnefen.watson.views.menu.WAViewFanCorner;

import java.util.regex.Pattern;

public class WAFanCornerCell extends RelativeLayout {
	public static int WA_FANCORNER_CELL_HEIGHT = 50;
	/**
	 * Heights are in dp and converted in setItem; the expanded 150 leaves room for the 99 dp input
	 * row that starts 50 dp from the top (50 + 99 = 149).
	 */
	public static int WA_FANCORNER_CELL_HEIGHT_EXPANDED = 150;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
    private TextView textLabel;
    private RelativeLayout _emailInputView;
    private WAButton _subscriptionButton;
    private EditText _inputView;
    /**
     * Last item passed to setItem; setEmail does nothing while it is null.
     */
    protected WAVoFanCorner _item;
    /**
     * Set only by setEmail; the button's click handler writes the input text into it before
     * running it.
     */
    private WAViewFanCorner.WAFanCornerCompletionBlock _completionBlock;
    private ImageView imageView;
    private ImageView accessoryView;

	public WAFanCornerCell(Context context) {
		super(context);
		// State saving is turned off here and on every child, so the content comes only from
		// setItem and setEmail.
		this.setSaveEnabled(false);
		this.setBackgroundColor(0xFF222222);
		if (DDUtils.isPad()) {
			this.setBackgroundColor(0xFFF0F1F2);
		}

        // Icon
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(25), DDUtils.dpToPxRounded(25));
        params.topMargin = DDUtils.dpToPxRounded(12.f);
        params.leftMargin = DDUtils.dpToPxRounded(12.f);
        imageView = new ImageView(context);
        imageView.setId(DDUtils.generateViewId());
        imageView.setLayoutParams(params);
        imageView.setSaveEnabled(false);
        this.addView(imageView);

        // Label
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 50 dp side margins keep the label clear of the icon and the accessory, each 12 + 25
        // = 37 dp from its edge.
        params.rightMargin = DDUtils.dpToPxRounded(50);
        params.leftMargin = DDUtils.dpToPxRounded(50);
        params.topMargin = DDUtils.dpToPxRounded(12);
        textLabel = new TextView(context);
        textLabel.setId(DDUtils.generateViewId());
        textLabel.setLayoutParams(params);
        textLabel.setSaveEnabled(false);
        textLabel.setTextColor(0xFFFCFCFC);
        if (DDUtils.isPad()) {
        	textLabel.setTextColor(0xFF222222);
        }
        textLabel.setTypeface(Skin.FontGudea());
        textLabel.setTextSize(18);
        this.addView(textLabel);
        
        // Accessory Icon
        params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(25), DDUtils.dpToPxRounded(25));
        params.topMargin = DDUtils.dpToPxRounded(12.f);
        params.rightMargin = DDUtils.dpToPxRounded(12.f);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        accessoryView = new ImageView(context);
        accessoryView.setId(DDUtils.generateViewId());
        accessoryView.setLayoutParams(params);
        accessoryView.setSaveEnabled(false);
        this.addView(accessoryView);

        // Input
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(99));
        // The row starts at 50 dp, which is the collapsed height, so it lies outside the cell
        // until setItem grows it; it is also INVISIBLE until then.
        params.topMargin = DDUtils.dpToPxRounded(50);
        _emailInputView = new RelativeLayout(context);
        _emailInputView.setId(DDUtils.generateViewId());
        _emailInputView.setLayoutParams(params);
        _emailInputView.setSaveEnabled(false);
        _emailInputView.setBackgroundColor(0xFF444444);
        if (DDUtils.isPad()) {
        	_emailInputView.setBackgroundColor(0xFFF0F1F2);
        }
        _emailInputView.setVisibility(View.INVISIBLE);
        this.addView(_emailInputView);
        
        params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(230), DDUtils.dpToPxRounded(38));
        params.leftMargin = DDUtils.dpToPxRounded(50);
        if (DDUtils.isPad()) {
        	params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(38));
        	params.rightMargin = DDUtils.dpToPxRounded(12);
        	params.leftMargin = DDUtils.dpToPxRounded(12);
        }
        params.topMargin = DDUtils.dpToPxRounded(7);
        // Aligned to the input row's top, so the 7 dp top margin puts the field 50 + 7 = 57 dp
        // from the cell's top.
        params.addRule(RelativeLayout.ALIGN_LEFT, _emailInputView.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, _emailInputView.getId());
        
        // The second argument is passed to EditText as its AttributeSet.
        _inputView = new EditText(context, DDUtils.getWhiteCursor(context));
        _inputView.setId(DDUtils.generateViewId());
        _inputView.setLayoutParams(params);
        _inputView.setSaveEnabled(false);
        _inputView.setTextColor(0xFFFFFFFF);
        if (DDUtils.isPad()) {
        	_inputView.setTextColor(0xFF9E9E9E);
        }
        _inputView.setVisibility(View.INVISIBLE);
        _inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        _inputView.setMaxLines(1);
        this.addView(_inputView);
        
        // Button
        params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(150), DDUtils.dpToPxRounded(40));
        if (DDUtils.isPad()) {
        	params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(38));
        	params.rightMargin = DDUtils.dpToPxRounded(12);
        	params.rightMargin = DDUtils.dpToPxRounded(12);
        }
        params.addRule(RelativeLayout.ALIGN_LEFT, _inputView.getId());
        // Placed 7 dp below the field: 57 + 38 + 7 = 102 dp, and its 40 dp height ends at 142,
        // inside the 150 dp expanded height.
        params.addRule(RelativeLayout.BELOW, _inputView.getId());
        params.topMargin = DDUtils.dpToPxRounded(7);
        
        _subscriptionButton = new WAButton(context);
        _subscriptionButton.setId(DDUtils.generateViewId());
        _subscriptionButton.setLayoutParams(params);
        _subscriptionButton.setSaveEnabled(false);
        _subscriptionButton.setTypeface(Skin.FontButtons());
        _subscriptionButton.setText(Translate.translate("subscribe"));
        _subscriptionButton.setTextColor(WASettings.WA_COLOR_CYAN);
        _subscriptionButton.setOutlineColor(WASettings.WA_COLOR_CYAN);
        _subscriptionButton.setBackgroundColor(0xFF444444);
        if (DDUtils.isPad()) {
        	_subscriptionButton.setBackgroundColor(WASettings.WA_COLOR_CYAN);
        	_subscriptionButton.setTextColor(0xFFFFFFFF);
        	_subscriptionButton.setOutlineColor(WASettings.WA_COLOR_CYAN);
        }
        _subscriptionButton.setStrokeWidth(DDUtils.dpToPxRounded(2));
        _subscriptionButton.setVisibility(View.INVISIBLE);
        _subscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs _completionBlock to be set, which happens only through setEmail for
				// newsletter items.
				_completionBlock.email = _inputView.getText().toString();
				_completionBlock.run();
			}
        });
        this.addView(_subscriptionButton);
	}
	
	public void setItem(WAVoFanCorner item) {
		_item = item;
		textLabel.setText(_item.label);

		// Icon
		Drawable icon = this.getResources().getDrawable(_item.iconResource);
		assert icon != null;
		// mutate() gives this cell its own drawable state, so the color filter does not tint other
		// drawables loaded from the same resource.
		icon = icon.mutate();
		if (DDUtils.isPad()) {
			icon.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
		} else {
			icon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
		}
		imageView.setImageDrawable(icon);
		
		// Accessory icon
		if (_item.accessoryResource > 0) {
			icon = this.getResources().getDrawable(_item.accessoryResource);
			assert icon != null;
			icon = icon.mutate();
			if (!DDUtils.isPad()) {
				icon.setColorFilter(0xFF888888, PorterDuff.Mode.SRC_ATOP);
				accessoryView.setImageDrawable(icon);
			}
		} else {
			accessoryView.setImageDrawable(null);
		}
		
		// Display input view
		if (_item.expanded) {
			_emailInputView.setVisibility(View.VISIBLE);
			_inputView.setVisibility(View.VISIBLE);
			_subscriptionButton.setVisibility(View.VISIBLE);
			// The rotation runs on every bind, even when the expanded state has not changed.
			animateAccessory(true);
			// getLayoutParams() must already return RelativeLayout.LayoutParams, or this line
			// throws; the cell must have its layout params before setItem is called.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
			params.height = DDUtils.dpToPxRounded(WA_FANCORNER_CELL_HEIGHT_EXPANDED);
			this.setLayoutParams(params);
		} else {
			_emailInputView.setVisibility(View.INVISIBLE);
			_inputView.setVisibility(View.INVISIBLE);
			_subscriptionButton.setVisibility(View.INVISIBLE);
			animateAccessory(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
			params.height = DDUtils.dpToPxRounded(WA_FANCORNER_CELL_HEIGHT);
			this.setLayoutParams(params);
		}
	}
	
	/**
	 * Animate the cell's accessory arrow from 0° to 180° or vice-versa
	 * 
	 * @param up true to rotate from 0° to 180°, false to rotate back
	 */
	private void animateAccessory(Boolean up) {

    	AnimationSet animSet = new AnimationSet(true);
    	animSet.setInterpolator(new DecelerateInterpolator());
    	// setFillAfter keeps the arrow at its end angle once the 250 ms rotation ends; without it
    	// the arrow would return to its start angle.
    	animSet.setFillAfter(true);
    	animSet.setFillEnabled(true);
    	
        // The pivot is the view's center (0.5, 0.5 relative to itself), so the arrow turns in
        // place.
        RotateAnimation animRotate = new RotateAnimation(
            	up ? 0.0f : 180.0f, 
    			up ? 180.0f : 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f
        );
        	
        animRotate.setDuration(250);
        animRotate.setFillAfter(true);
        
        animSet.addAnimation(animRotate);

    	accessoryView.startAnimation(animSet);
    }
    
    /**
     * Sets the given [email] to the input field (if we have one)
     * @param email The email address or empty string
     */
    public void setEmail(String email, WAViewFanCorner.WAFanCornerCompletionBlock block) {
    	// Only a bound newsletter item stores the block, so the click handler can only use a block
    	// set for such an item.
    	if (_item == null) {
    		return;
    	}
    	if (_item.action != WAVoFanCorner.WAFanCornerAction.WAFanCornerActionGetNewsletter) {
    		return;
    	}
    	_completionBlock = block;
    	// The block gets the input field itself, along with the email that the click handler adds
    	// later.
    	_completionBlock.editText = _inputView;
    	
    	// email must not be null, since it goes to Pattern.matcher; an empty or invalid value such
    	// as "abc" fails the pattern and clears the field.
    	if (this.isEmail(email)) {
    		_inputView.setText(email);
    	} else {
    		_inputView.setText("");
    	}
    }
    
    public boolean isEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
}
