/*
 * Layout that hosts the ad banner and counts taps per calendar day. Once the count passes the
 * threshold, it intercepts touches so they no longer reach the ad. The count, day and threshold
 * are static, so every instance and screen shares them. BaseActivity saves the count and day in
 * onPause, and the setters restore them. Each tap also logs a select-content analytics event
 * tagged with screenId.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class TouchAdLayout extends RelativeLayout {

    /**
     * Static fields outlive any single activity within the process, so taps from all screens add
     * up.
     */
    static int touchCount = 0;
    static int threshold = 10;
    static String lastTouchDate;
    private FirebaseAnalytics analytics;
    private String screenId;
    Context context;

    public TouchAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs,
                      int defStyle) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    protected void logSelectContent(final String id, final String name, final String type) {
        // Skips logging if no analytics instance was obtained.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public String getLastDate() {
        return lastTouchDate;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getTouchNum() {
        return touchCount;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is counted, so one tap is counted once no matter how many move events
        // follow.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            logSelectContent(screenId, screenId, "Ad");
            // yyyyMMdd day key. When it differs from the stored day, the count restarts at 0
            // before incrementing, so the first tap of a new day counts as 1. With a threshold of
            // 10, taps 1 to 10 reach the ad and the 11th is intercepted.
            String currentDateStr = (String) DateFormat.format("yyyyMMdd", new Date());
            if (!currentDateStr.equals(lastTouchDate)) {
                touchCount = 0;
                lastTouchDate = currentDateStr;
            }
            touchCount++;
        }
        // Touches are kept from the ad once today's count exceeds the threshold.
        return touchCount > threshold;
    }

    /**
     * These instance setters write static fields, so each change affects every TouchAdLayout.
     */
    public void setAdTouchLastDate(String lastTouchDate) {
        TouchAdLayout.lastTouchDate = lastTouchDate;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public void setThreshold(int threshold) {
        TouchAdLayout.threshold = threshold;
    }

    public void setTouchNum(int touchNum) {
        TouchAdLayout.touchCount = touchNum;
    }

}
