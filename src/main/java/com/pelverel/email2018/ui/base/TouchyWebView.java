/*
 * WebView that decides, per touch and per overscroll, whether parent views may intercept its
 * gestures. It counts active pointers from down and up events. With two pointers it always keeps
 * the gesture. Otherwise it keeps the gesture while its content can scroll, and releases it when
 * the content fits or a scroll hits an edge.
 */
package com.pelverel.email2018.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    /**
     * Incremented on each down and decremented on each up. Cancel resets it to 0.
     */
    private int pointerCount = 0;

    public TouchyWebView(Context context) {
        super(context);
    }


    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                pointerCount++;
                break;

        }

        Log.d("DevLog", "onTouchEvent computeVerticalScrollRange : " + computeVerticalScrollRange());
        Log.d("DevLog", "onTouchEvent getMeasuredHeight : " + getMeasuredHeight());
        Log.d("DevLog", "onTouchEvent getScrollY : " + getScrollY());
        Log.d("DevLog", "onTouchEvent computeHorizontalScrollRange : " + computeHorizontalScrollRange());
        Log.d("DevLog", "onTouchEvent getMeasuredWidth : " + getMeasuredWidth());
        Log.d("DevLog", "onTouchEvent getScrollX: " + getScrollX());

        // Two fingers keep the gesture in the web view, so parents cannot take a pinch.
        if (pointerCount == 2) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            // If the content fits in both directions, parents may intercept. For example, content
            // 2000 high in an 800 high view is scrollable, so the web view keeps the gesture.
            if (computeVerticalScrollRange() <= getMeasuredHeight() && computeHorizontalScrollRange() <= getMeasuredWidth()) {
                requestDisallowInterceptTouchEvent(false);
            } else {
                requestDisallowInterceptTouchEvent(true);
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        Log.d("DevLog", "onOverScrolled computeVerticalScrollRange : " + computeVerticalScrollRange());
        Log.d("DevLog", "onOverScrolled getMeasuredHeight : " + getMeasuredHeight());
        Log.d("DevLog", "onOverScrolled scrollY : " + scrollY);
        Log.d("DevLog", "onOverScrolled computeHorizontalScrollRange : " + computeHorizontalScrollRange());
        Log.d("DevLog", "onOverScrolled getMeasuredWidth : " + getMeasuredWidth());
        Log.d("DevLog", "onOverScrolled scrollX : " + scrollX);
        Log.d("DevLog", "onOverScrolled clampedX : " + clampedX);
        Log.d("DevLog", "onOverScrolled clampedY : " + clampedY);

        if (pointerCount == 2) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            // Keeps the gesture only while both offsets are nonzero and the content extends past
            // both the bottom and right edges. A scrollY of 0 fails this test.
            if (computeVerticalScrollRange() > getMeasuredHeight() + scrollY &&
                    computeHorizontalScrollRange() > getMeasuredWidth() + scrollX &&
                    scrollX != 0 && scrollY != 0) {
                requestDisallowInterceptTouchEvent(true);
            } else if (clampedX || clampedY) {
                requestDisallowInterceptTouchEvent(false);
            }
        }
    }
}
