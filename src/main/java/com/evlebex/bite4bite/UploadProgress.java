/*
 * Draws an upload bar: a plain background, a blue bar sized by the upload percent, or a full green
 * or red bar once an upload completes or fails. The percent and both outcome flags are static, so
 * every instance draws the same state. The setters redraw through the instance stored in
 * Globals.uploadProgress. After an outcome is set, a delayed runnable clears both flags and
 * redraws, returning the bar to its idle background.
 */
package com.evlebex.bite4bite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class UploadProgress extends View {
    private final int interval = 1500; // 1.5 Seconds
    private Handler handler = new Handler();
    private Runnable runnable;

    public UploadProgress(Context context) {
        super(context);
        init(context);
        // Clears both outcome flags so the next draw falls through to the percent branch; since
        // the complete and failure setters zero the percent, that draw shows only the background.
        runnable = new Runnable() {
            public void run() {
                m_complete = false;
                m_error = false;
                try
                {
                    invalidate();
                } catch (Exception e)
                {
                    Log.i("b4berr", e.getMessage());
                }
            }
        };
    }
    public UploadProgress(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
        runnable = new Runnable() {
            public void run() {
                m_complete = false;
                m_error = false;
                try {
                    invalidate();
                } catch (Exception e) {
                    Log.i("b4berr", e.getMessage());
                }
            }
        };
    }

    private void init(Context context)
    {
        // Each construction replaces the shared reference, so setPercentUploaded redraws the
        // newest instance, not necessarily this one.
        Globals.uploadProgress = this;
    }

    static float m_percent = 0;
    static boolean m_complete = false;
    static boolean m_error = false;

    public void setPercentUploaded(float prog)
    {
        // Expected range is 0 to 100; the redraw goes through runOnUiThread, so this setter need
        // not be called on the UI thread.
        m_percent = prog;
        try
        {
            Globals.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Globals.uploadProgress.invalidate();

                }
            });
        } catch (Exception e)
        {

        }
    }

    private void setTimer()
    {
        try
        {
            // The runnable fires once, interval milliseconds from now on the uptime clock, while
            // this invalidate shows the outcome color at once.
            handler.postAtTime(runnable, SystemClock.uptimeMillis()+interval);
            invalidate();
        } catch (Exception e)
        {

        }
    }

    public void setUploadComplete()
    {
        m_complete = true;
        m_percent = 0;
        setTimer();
    }

    public void setUploadFailure()
    {
        m_error = true;
        m_percent = 0;
        setTimer();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int bgcolor = Color.parseColor("#C2C2C4");
        canvas.drawColor(bgcolor);

        int width = getWidth();
        Paint prog = new Paint();

        // Outcome flags outrank the percent, and complete outranks error when both are set.
        if (m_complete)
        {
            int color = Color.parseColor("#00ff00");
            prog.setColor(color);
            canvas.drawRect(0, 0, getWidth(), getHeight(), prog);
        } else if (m_error)
        {
            int color = Color.parseColor("#ff0000");
            prog.setColor(color);
            canvas.drawRect(0, 0, getWidth(), getHeight(), prog);
        } else if (m_percent > 0) {
            int color = Color.parseColor("#0000ff");
            prog.setColor(color);
            // The right edge scales the width by the percent: a 400 px view at 25 gives a 100 px
            // bar.
            canvas.drawRect(0, 0, width*m_percent / 100, getHeight(), prog);
        }
    }
}
