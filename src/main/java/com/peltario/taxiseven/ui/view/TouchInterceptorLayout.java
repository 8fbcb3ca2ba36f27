/*
 * Offers each touch event to the children in index order and, when no visible child handles it,
 * passes it to the registered listener; the event is always reported as consumed.
 */
package com.peltario.taxiseven.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TouchInterceptorLayout extends RelativeLayout {

    public interface TouchInterceptorListener{
        void onTouchIntercepted(MotionEvent event);
    }

    private TouchInterceptorListener mListener;

    public TouchInterceptorLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setTouchInterceptorListener(TouchInterceptorListener listener){
        mListener = listener;
    }

    /**
     * Each child gets its own copy shifted by its left and top into its own coordinates, recycled
     * after use. Hidden children still receive the copy, but only a visible child's true result
     * ends the loop, and then later children and the listener see nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        for(int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);
            MotionEvent copiedEvent = MotionEvent.obtain(event);
            copiedEvent.offsetLocation(-child.getLeft(), -child.getTop());

            handled = handled || child.dispatchTouchEvent(copiedEvent) && child.getVisibility() == VISIBLE;
            copiedEvent.recycle();

            if(handled){
               return true;
            }
        }

        // インターセプト
        if(mListener != null){
            mListener.onTouchIntercepted(event);
        }

        return true;
    }
}
