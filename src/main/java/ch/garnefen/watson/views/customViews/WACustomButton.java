/*
 * A selectable row with an icon left of a title that swaps both image and title color with the
 * selected state. setImage and setTitleColor store one value per state, and each of them, like
 * every setSelected call, reruns render. render reads isSelected and applies the matching pair, so
 * setters and selection changes may come in any order.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;

public class WACustomButton extends RelativeLayout {
	
	/**
	 * Only 1 picks the selected slot in the setters; any other int writes the normal slot.
	 */
	public static int STATE_SELECTED = 1;
	public static int STATE_NORMAL = 0;

	private TextView _titleLabel;
	private ImageView _image;
	
	private int _colorSelected;
	private int _colorNormal;
	
	private int _imgSelected;
	private int _imgNormal;
	
	public Object data;
	
	public TextView getTitleLabel(){
		return _titleLabel;
	}

	
	public WACustomButton(Context context){
		super(context);
		
		int padding = DDUtils.dpToPxRounded(10);
		int imageSize = DDUtils.dpToPxRounded(21);

		
		// this
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// LinearLayout params, so the row expects a LinearLayout parent; the bottom margin spaces
		// stacked rows.
		lp.setMargins(0, 0, 0, padding);
		setLayoutParams(lp);


		// image
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(imageSize,imageSize);
		rlp.setMargins(padding,DDUtils.dpToPxRounded(3), 0, 0);
		
		_image = new ImageView(context);
		_image.setId(DDUtils.generateViewId());
		_image.setLayoutParams(rlp);
		addView(_image);
		
		
		//titleLabel
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rlp1.setMargins(padding, 0,padding, 0);
		// The rule needs the image's id, which is set above.
		rlp1.addRule(RelativeLayout.RIGHT_OF,_image.getId());
		rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
		
		_titleLabel = new TextView(context);
		_titleLabel.setId(DDUtils.generateViewId());
		_titleLabel.setLayoutParams(rlp1);
		_titleLabel.setTypeface(Skin.FontGudea());
		// Set in dip, so the title ignores the user's font-scale setting.
		_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		
		addView(_titleLabel);
	}
	
	
	public void setImage(int image, int state){
		if(state == WACustomButton.STATE_SELECTED)
			_imgSelected = image;
		else
			_imgNormal = image;
		
		render();
	}
	
	public void setTitleColor(int color, int state){
		if(state == WACustomButton.STATE_SELECTED)
			_colorSelected = color;
		else
			_colorNormal = color;
		
		render();
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		render();
	}
	
	/**
	 * Both image and color slots hold 0 until they are set.
	 */
	private void render(){
		if(isSelected())
			_image.setImageResource(_imgSelected);
		else
			_image.setImageResource(_imgNormal);
		
		if(isSelected())
			_titleLabel.setTextColor(_colorSelected);
		else
			_titleLabel.setTextColor(_colorNormal);
	}
	
}
