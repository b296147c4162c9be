/*
 * ImageView that, once setSwipeHandler is called, watches for horizontal flings and sends the
 * handler a Message with arg1 1 for right-to-left or 2 for left-to-right. onFling records a match
 * in flinged, and onTouchEvent then consumes that event instead of passing it to ImageView. Until
 * setSwipeHandler runs, gd is null and touches go to ImageView unchanged.
 */
package com.selvilia.oteklibrary2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

public class GestureImageView extends ImageView{
	GestureDetector gd=null;
    Context context;
    
	public GestureImageView(Context context) {
		super(context);
		this.context = context;
	}
	public GestureImageView(Context context, AttributeSet attrs) {
		super(context,attrs); 
		this.context = context;
	}

    /**
     * Set inside gd.onTouchEvent during the same call, then cleared by onTouchEvent.
     */
    private boolean flinged;
    private Handler swipeHandler = null;
    private float m_screenDensity = 1.0f;

    // Swipe thresholds; distances are scaled by the screen density.
    private static final int SWIPE_MIN_DISTANCE = 70;
    private static final int SWIPE_MAX_Y_OFFSET = 60;
    /**
     * Velocity is not scaled. Example at density 2: the finger must travel more than 140 px
     * sideways, drift less than 120 px vertically, and move faster than 100 px/s.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        	flinged = false;

            // event1 is the down and event2 the up, so a positive X difference means a
            // right-to-left movement.
            if(event1.getX()-event2.getX() > (SWIPE_MIN_DISTANCE * m_screenDensity)
                    && Math.abs(event1.getY()-event2.getY()) < (SWIPE_MAX_Y_OFFSET * m_screenDensity) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
            	if (swipeHandler != null)
            	{
    				Message m = new Message();
                	m.arg1 = 1;
    				swipeHandler.sendMessage(m);
            		
            	}
            	flinged = true;

                return (true);
            }
            else if (event2.getX()-event1.getX() > (SWIPE_MIN_DISTANCE * m_screenDensity)
                    && Math.abs(event1.getY()-event2.getY()) < (SWIPE_MAX_Y_OFFSET * m_screenDensity) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
            	if (swipeHandler != null)
            	{
    				Message m = new Message();
                	m.arg1 = 2;
    				swipeHandler.sendMessage(m);
            		
            	}
            	flinged = true;

                return (true);
            }
            return (false);
        }
        @Override
        public boolean onDown(MotionEvent event1) {
            return (true);
        }
    };

    
    public void setSwipeHandler(Handler handler, float screenDensity)
    {
	    // Making the view long-clickable makes ImageView consume the down event, so the later move
	    // and up events, and with them the fling, reach this view.
	    this.setLongClickable(true);      
		swipeHandler = handler;
        
        // Create the gesture detector
    	gd = new GestureDetector(context, sogl);
    	
    	// The caller's density scales the distance thresholds in onFling.
    	m_screenDensity = screenDensity;
    }
    
    public void setSwipeHandler(Handler handler)
    {
	    this.setLongClickable(true);      
		swipeHandler = handler;
        
        // Create the gesture detector
    	gd = new GestureDetector(context, sogl);
    	
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	    // Takes the density from the default display instead of from the caller.
	    m_screenDensity = dm.density;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(gd != null)
        {
        	gd.onTouchEvent(event);
            // Reset here so the next gesture starts unflagged.
            if (flinged) {
                flinged = false;
                return true;
            }
            else { 
            	return super.onTouchEvent(event);
            }
        }
        else return super.onTouchEvent(event);
    }
}
