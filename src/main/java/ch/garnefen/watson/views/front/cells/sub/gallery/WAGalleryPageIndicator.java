/*
 * Draws one dot per page and adds a highlighted dot over the one at the current index.
 * setTotalPagesWithIndex stores count and index and rebuilds every dot on each call, hiding the
 * view when there are more pages than maximum_dots. Only the single-argument constructor applies
 * tablet sizes; the XML constructors keep the 8 dp dots spaced every 16 dp.
 */
package ch.garnefen.watson.views.front.cells.sub.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.util.DDUtils;

public class WAGalleryPageIndicator extends RelativeLayout {
  private int total;
  private int index;
  private int maximum_dots =9;
  private int dot_size = 8;
  private int dot_padding = 16;
  
  public WAGalleryPageIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public WAGalleryPageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WAGalleryPageIndicator(Context context) {
    super(context);
    
    if(DDUtils.isPad()){
      //Adjusted for tablet layout
      maximum_dots = 9;
      dot_size = 10;
      dot_padding = 20;
    }

  }
  
  /**
   * INVISIBLE keeps the space, and the dots are still built. For example, total 10 exceeds 9, so
   * ten dots are added but not shown.
   */
  public void setTotalPagesWithIndex(int total, int index){
    this.total = total;
    this.index = index;
    
    if(this.total > maximum_dots){
      setVisibility(INVISIBLE);
    }else{
      setVisibility(VISIBLE);
    }
    
    loadView();
  }

  private void loadView(){
    this.removeAllViews();
    ImageView img;
    RelativeLayout.LayoutParams params;
    for(int i = 0; i < total; i++){
      img = new ImageView(getContext());
      params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(dot_size), DDUtils.dpToPxRounded(dot_size));
      // Dot i starts at dot_padding × i dp, for example dot 3 at 48 dp on phones, leaving 8 dp
      // between 8 dp dots.
      params.leftMargin = DDUtils.dpToPxRounded(dot_padding*i);
      img.setLayoutParams(params);
      img.setImageResource(R.drawable.slideshow_pagination_others);
      this.addView(img);
    }
    
    // Added after the plain dots so it draws over the one at the same offset.
    img = new ImageView(getContext());
    params = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(dot_size), DDUtils.dpToPxRounded(dot_size));
    params.leftMargin = DDUtils.dpToPxRounded(index*dot_padding);
    img.setLayoutParams(params);
    img.setImageResource(R.drawable.slideshow_pagination_current);
    this.addView(img);
  }
}
