/*
 * Watches touches passing through this layout for horizontal swipes and takes over the event
 * stream once one is found. onInterceptTouchEvent records the down point and checks each move
 * while no swipe has been seen. After it returns true, the following events go to onTouchEvent.
 * onTouchEvent hands each event to the listener with the current gesture and marks the gesture
 * CONSUMED once the listener accepts.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import ch.garnefen.watson.util.DDUtils;

public class WAGestureViewGroup extends RelativeLayout{

	public enum DETECTED_GESTURE{
		ACTION_DOWN,
		MENU_SWIPE_IN,
		MENU_SWIPE_OUT,
		CONSUMED
	}

	public interface OnGestureListener{
		public boolean onGesture(DETECTED_GESTURE gesture, MotionEvent nativeEvent);
	}

	private OnGestureListener onGestureListener;
	
	private DETECTED_GESTURE gesture;
	private float 			 downX = 0;
	private float 			 downY = 0;

	
	
	public WAGestureViewGroup(Context context){
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean returnValue = false;
		int action = MotionEventCompat.getActionMasked(event);
		
		float distanceX = 0;
		float distanceY = 0;
		float triggerDistance = 0;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			gesture = DETECTED_GESTURE.ACTION_DOWN;
			downX = event.getX();
			downY = event.getY();
			// falls through to the move check
		case MotionEvent.ACTION_MOVE:
			if(gesture == DETECTED_GESTURE.ACTION_DOWN){
				distanceX = event.getX() - downX;
				distanceY = event.getY() - downY;
				triggerDistance = DDUtils.dpToPx(70);
				
				if(Math.abs(distanceX) > Math.abs(distanceY)){
					// A swipe-in needs leftward travel beyond 70dp and a start within 20dp of the
					// right edge. At density 1 with a width of 400px, a down at 385 gives 405 >
					// 400, and a move to 300 gives −85 < −70.
					if(distanceX < -triggerDistance && (downX + DDUtils.dpToPx(20)) > getWidth()){
						gesture = DETECTED_GESTURE.MENU_SWIPE_IN;
						returnValue = true;
					}else if(distanceX > triggerDistance){
						gesture = DETECTED_GESTURE.MENU_SWIPE_OUT;
						returnValue = true;
					}
				}
			}
			
			break;
		default:
			break;
		}
		
		
		return returnValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean returnValue = false;
		
		if(onGestureListener != null){
			if(onGestureListener.onGesture(gesture, event) == true){
				// From here on the intercept check no longer matches, so no new swipe is detected
				// until the next down.
				gesture = DETECTED_GESTURE.CONSUMED;
				returnValue = true;				
			}
		}
		
		return returnValue;
	}



	public void setOnGestureListener(OnGestureListener onGestureListener){
		this.onGestureListener = onGestureListener;
	}

}
