/*
 * WebView that, once setSwipeHandler is called, sends a handler a Message for each fling that
 * meets the thresholds: arg1 1 for right-to-left, 2 for left-to-right, and, only after
 * setVerticalSwipe(true), 3 for upward and 4 for downward. onFling records a match in flinged, and
 * onTouchEvent then consumes that event rather than letting WebView scroll or click. Without a
 * handler set, gd stays null and every touch goes to WebView.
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
import android.webkit.WebView;

public class GestureWebView extends WebView{
	GestureDetector gd=null;
	/**
	 * Off by default, so vertical flings are left to WebView.
	 */
	private boolean bSupportVerticalSwipe = false;
    Context context;
    
	public GestureWebView(Context context) {
		super(context);
		this.context = context;
	}
	public GestureWebView(Context context, AttributeSet attrs) {
		super(context,attrs); 
		this.context = context;
	}

    private boolean flinged;
    
    // Swipe thresholds; distances are scaled by the screen density.
    private static final int SWIPE_MIN_DISTANCE = 70;
    private static final int SWIPE_MIN_V_DISTANCE = 70;
    private static final int SWIPE_MAX_X_OFFSET = 60;
    private static final int SWIPE_MAX_Y_OFFSET = 60;
    /**
     * Velocity is not scaled. Example at density 1.5: the main-axis travel must exceed 105 px,
     * cross-axis drift must stay under 90 px, and speed must exceed 100 px/s on that axis.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    /**
     * Can be switched at any time; onFling reads the flag on each fling.
     */
    public void setVerticalSwipe(boolean bSupport)
    {
    	bSupportVerticalSwipe = bSupport;
    }
    
    private Handler swipeHandler = null;
    private float m_screenDensity = 1.0f;

    GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        	// Cleared first, so a fling that fails every test leaves touches to WebView.
        	flinged = false;

            // A positive X difference from the down (event1) to the up (event2) means the finger
            // moved right to left.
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
            // Vertical checks use velocityY and a cross-axis limit on X, mirroring the horizontal
            // ones.
            if (bSupportVerticalSwipe)
            {
		        // A positive Y difference means the finger moved up, which sends arg1 3.
		        if((event1.getY()-event2.getY()) > (SWIPE_MIN_V_DISTANCE * m_screenDensity)
		                && Math.abs(event1.getX()-event2.getX()) < (SWIPE_MAX_X_OFFSET * m_screenDensity) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
		        {
		        	if (swipeHandler != null)
		        	{
		    			Message m = new Message();
		            	m.arg1 = 3;
		    			swipeHandler.sendMessage(m);
		        		
		        	}
		        	flinged = true;
		
		            return (true);
		        }
		        // Finger moved down, which sends arg1 4.
		        if((event2.getY()-event1.getY()) > (SWIPE_MIN_V_DISTANCE * m_screenDensity)
		                && Math.abs(event1.getX()-event2.getX()) < (SWIPE_MAX_X_OFFSET * m_screenDensity) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
		        {
		        	if (swipeHandler != null)
		        	{
		    			Message m = new Message();
		            	m.arg1 = 4;
		    			swipeHandler.sendMessage(m);
		        		
		        	}
		        	flinged = true;
		
		            return (true);
		        }
            }
            // Not a swipe by these rules, so flinged stays false.
            return (false);
        }
        @Override
        public boolean onDown(MotionEvent event1) {
            return (true);
        }
    };

    public void setSwipeHandler(Handler handler, float screenDensity)
    {
		swipeHandler = handler;
        
        // Create the gesture detector
    	gd = new GestureDetector(context, sogl);
    	
    	// The caller's density scales the distance thresholds.
    	m_screenDensity = screenDensity;
    }
    
    public void setSwipeHandler(Handler handler)
    {
		swipeHandler = handler;
        
        // Create the gesture detector
    	gd = new GestureDetector(context, sogl);
    	
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	    // Density is read from the default display metrics.
	    m_screenDensity = dm.density;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(gd != null)
        {
        	// Feeds each event to the detector first; onFling runs inside this call and sets
        	// flinged.
        	gd.onTouchEvent(event);
            if (flinged) {
                // Reset so the next gesture starts unflagged.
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
