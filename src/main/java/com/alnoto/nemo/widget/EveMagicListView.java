/*
 * Gives a ListView an optional GestureDetector that sees every touch event first, both when
 * deciding to intercept and when handling, and claims the event whenever the detector reports it
 * consumed.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class EveMagicListView extends ListView {

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;

    public EveMagicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    

    /**
     * Each call builds a new detector around the given listener; until this is called, touch
     * handling is plain ListView.
     */
    public void setOnGestureListener(GestureDetector.OnGestureListener gestureListener) {
        gestureDetector = new GestureDetector(gestureListener);
    }    
        
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {      
        // A gesture recognised by the detector is taken from the child views and handled by the
        // list itself.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {     
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {   
        if (gestureDetector != null&& gestureDetector.onTouchEvent(ev)) {   
            return true;
        }
        return super.onTouchEvent(ev);
    }

    
}
