/*
 * Swallows every touch meant for its children while the block flag is on, which it is from
 * construction until setCantTouchThis(false). Touches that land inside one of the views registered
 * through setViewsAlwaysTouchable still pass through normally. For other touches, the end of the
 * gesture fires this layout's own click instead, so the whole area acts as a single clickable
 * surface.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class UntouchableLinearLayout extends LinearLayout {

	private boolean cantTouchThis = true;

	public UntouchableLinearLayout(Context context) {
		super(context);
	}

	public UntouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UntouchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ArrayList<View> mViewsAlwaysTouchable;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(cantTouchThis){
			if(mViewsAlwaysTouchable != null){
				for(View v:mViewsAlwaysTouchable) {
					// Raw coordinates are screen-relative, which matches the screen location that
					// isPointInsideView reads for each exempt view.
					if(isPointInsideView(event.getRawX(), event.getRawY(), v)){
						return super.dispatchTouchEvent(event);
					}
				}
			}
			// Only ACTION_UP triggers the click, so each completed gesture produces exactly one
			// callOnClick.
			if(event.getAction() == MotionEvent.ACTION_UP){
				callOnClick();
			}
			// Returning true consumes the event, so no child ever receives it.
			return true;
		}else{
			return super.dispatchTouchEvent(event);
		}
	}

	public void setCantTouchThis(boolean cantTouchThis) {
		this.cantTouchThis = cantTouchThis;
	}

	public void setViewsAlwaysTouchable(ArrayList<View> viewsAlwaysTouchable){
		mViewsAlwaysTouchable = viewsAlwaysTouchable;
	}

	/**
	 * The comparisons are strict, so a point exactly on an edge counts as outside the view.
	 */
	private static boolean isPointInsideView(float x, float y, View view){
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

// point is inside view bounds
		return x > viewX && x < (viewX + view.getWidth()) &&
				y > viewY && y < (viewY + view.getHeight());
	}
}
