/*
 * Custom view drawn over a camera preview that paints guidance graphics from state set through its
 * setters, each of which calls invalidate. onDraw draws a white centre cross in landscape, then
 * either a countdown circle or a tilt target computed from sensor readings, then two rows of
 * animated chevrons that show left and right progress. Sensor readings and targets are smoothed
 * across frames through the old* fields. While the chevrons are shown, the pulse keeps running
 * because an invalidate is reposted through handler every 25 ms; that callback is removed at the
 * start of each draw and when the view detaches.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class OverlayView extends View {

    static final String TAG = "OverlayView";

    Camera1Activity.CompassState compassState;
    public MRZScanner.DocumentType documentType = MRZScanner.DocumentType.ID;
    public boolean isPortraitMode = false;

    public int yellowColor = Color.argb(255, 233, 169, 69);
    public int greenColor = Color.argb(255, 0, 127, 128);

    /**
     * Dash pattern of 16 dp drawn and 7 dp gap, used for the dashed reference line in portrait
     * mode.
     */
    private float[] dashes = {getDensityIndependentPixels(16), getDensityIndependentPixels(7)};
    private DashPathEffect dashpath = new DashPathEffect(dashes, 0);
    /**
     * Offset in dp, from 0 to 49, that moves the portrait up-arrow through one cycle each second;
     * reset to 0 while the arrow is hidden.
     */
    private int arrowMover = 0;
    /**
     * When nonzero, replaces the view height when placing the cross and the tilt-target centre;
     * the countdown and the chevrons still use getHeight.
     */
    float height = 0;
    float sensorX;
    float sensorY;

    /**
     * Rounded progress values; on each side, chevrons numbered up to this value are drawn green.
     */
    private int maxLeft = 0;
    private int maxRight = 0;
    /**
     * Pulse scales for the left and right chevron rows, where 1 means no pulse.
     */
    private Float factorLeft;
    private Float factorRight;
    public static RectF rectF;

    public OverlayView(Context context) {
        super(context);
        factorRight = factorLeft = 1.0f;
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        factorRight = factorLeft = 1.0f;
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        factorRight = factorLeft = 1.0f;
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        factorRight = factorLeft = 1.0f;
    }

    private int getDensityIndependentPixels(int dpi) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, getResources()
                .getDisplayMetrics());
    }

    public void log() {
        String msg = "Width = " + getWidth() + " ; Height = " + getHeight();
    }

    final Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Cancels any pending redraw so at most one callback stays queued; the chevron branch
        // posts a fresh one.
        handler.removeCallbacks(runnable);

        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(getDensityIndependentPixels(2));

        float theHeight = getHeight();
        if (height != 0) {
            theHeight = height;
        }
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.RED);

        borderPaint.setAntiAlias(true);

        getDensityIndependentPixels(15);
        getDensityIndependentPixels(10);

        float theWidth = getWidth();

        float printHeight = theHeight;
        float printWidth = theWidth;

        float x = printWidth/2.0f;
        float y = printHeight/2.0f;

        int size = getDensityIndependentPixels(20);


        if ((!isPortraitMode) && showWhiteCross) {
            // Draw cross

            borderPaint.setStrokeWidth(getDensityIndependentPixels(3));

            borderPaint.setColor(Color.WHITE);

            canvas.drawLine(x,
                    y - size,
                    x,
                    y + size, borderPaint);
            canvas.drawLine(x - size,
                    y,
                    x + size,
                    y, borderPaint);
        }


        // The countdown takes precedence over the tilt target, and setCountDown also zeroes the
        // sensor values, so the target stays hidden until new readings arrive.
        if (countDown != 0) {
            y = getHeight() * 85 / 100;
            borderPaint.setStrokeWidth(getDensityIndependentPixels(2));
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, getDensityIndependentPixels(35), borderPaint);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.BLACK);
            canvas.drawCircle(x, y, getDensityIndependentPixels(31), borderPaint);
            borderPaint.setColor(Color.BLACK);
            borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            borderPaint.setTextSize(getDensityIndependentPixels(40));
            borderPaint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            borderPaint.getTextBounds("1", 0, 1, bounds);
            canvas.drawText(countDown + "", x, y + (bounds.height() / 2), borderPaint);
        }
        else if (sensorX != 0 && sensorY != 0) {
            // Averages the current reading with the two before it; setSensorInfo seeds the history
            // so the first frame averages three copies of one value.
            float tempSensorX = (sensorX + oldSensorX + oldOldSensorX) / 3.0f;
            float tempSensorY = (sensorY + oldSensorY + oldOldSensorY) / 3.0f;
            // Readings are divided by standard gravity, so a reading equal to gravity moves the
            // target half the view width or height from the centre. Example: x = 540 and an
            // averaged sensorX of 4.903 give 540 - 0.5 * 540 = 270, while positive Y readings move
            // the target down.
            float targetX = Math.round(x - (tempSensorX / 9.80665f * x));
            float targetY = Math.round((tempSensorY / 9.80665f * y) + y);
            // -1000 means no target has been drawn yet; after that, each target is the midpoint of
            // the new and the previous one.
            if (oldTargetX != -1000) {
                targetX = (oldTargetX + targetX) / 2.0f;
                targetY = (oldTargetY + targetY) / 2.0f;
            }
            if (!isPortraitMode){
                // Vertikale Linie
                borderPaint.setColor(yellowColor);

                canvas.drawLine(targetX,
                        targetY - size,
                        targetX,
                        targetY + size, borderPaint);

                // Horizontale Linie


                canvas.drawLine(targetX - size,
                        targetY,
                        targetX + size,
                        targetY, borderPaint);
            }
            else {
                float topY = y;
                // The dashed white reference line sits width / 16 above the centre, while the
                // yellow line follows targetY, shifted up by width * 0.125.
                topY = topY - getWidth() / 16.0f;
                borderPaint.setStrokeWidth(getDensityIndependentPixels(4));
                borderPaint.setColor(Color.WHITE);
                borderPaint.setStrokeCap(Paint.Cap.ROUND);
                borderPaint.setPathEffect(dashpath);
                canvas.drawLine(x - (getWidth() * 0.275f),
                        topY,
                        x + (getWidth() * 0.275f),
                        topY, borderPaint);


                borderPaint.setColor(yellowColor);
                float startX = x - (getWidth() * 0.275f);
                float startY = targetY - getWidth() * 0.125f;
                float stopX = x + (getWidth() * 0.275f);
                float stopY = targetY - getWidth() * 0.125f;
                // When the averaged Y reading is below -3, an upward arrow replaces the level
                // line, with its shaft starting 10 to 59 dp above the reference line.
                if (tempSensorY < -3.0f) {
                    arrowMover = (int)(((System.currentTimeMillis() % 1000) / 1000.0f) * 50.0f);
                    borderPaint.setPathEffect(null);
                    // Upward arrow: shaft and left head stroke here, right head stroke below
                    float shaftY = topY - getDensityIndependentPixels(10 + arrowMover);
                    float arrowLength = getDensityIndependentPixels(100);
                    float arrowWidth = getDensityIndependentPixels(30);
                    startX = x;
                    startY = shaftY - arrowLength;
                    canvas.drawLine(x, shaftY, x, startY, borderPaint);
                    stopY = shaftY - arrowLength / 2.0f;
                    canvas.drawLine(startX, startY, x - arrowWidth, stopY, borderPaint);
                    stopX = x + arrowWidth;
                }
                else {
                    arrowMover = 0;
                }
                // Draws the yellow level line or, when the arrow is shown, the arrow's right head
                // stroke from the tip to x + arrowWidth.
                canvas.drawLine(startX, startY, stopX, stopY, borderPaint);
            }
            // Shifts the history so the next frame's averages and midpoint use this frame's
            // readings and target.
            oldTargetX = targetX;
            oldTargetY = targetY;
            oldOldSensorX = oldSensorX;
            oldOldSensorY = oldSensorY;
            oldSensorX = sensorX;
            oldSensorY = sensorY;
        }


        if (compassState != null) {
            // equals is called on portraitMode, so it must be non-null whenever compassState is
            // set.
            if (IDme.sharedInstance().portraitMode.equals("all")) {
                borderPaint.setColor(yellowColor);

                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(getDensityIndependentPixels(4));
                borderPaint.setStrokeCap(Paint.Cap.ROUND);
                borderPaint.setStrokeJoin(Paint.Join.ROUND);
                // The chevrons are solid, even when the tilt hint above left the dash effect on.
                borderPaint.setPathEffect(null);
                factorLeft = 1.0f;
                factorRight = 1.0f;


                // The sine phase advances one radian every 166 ms, so a pulse lasts about 1043 ms
                // and each factor swings between about 0.933 and 1.067.
                double x2 = (System.currentTimeMillis() / 166.0);
                // The left row pulses while maxLeft < 4 and maxRight is either at most 1 or above
                // 89; the right row pulses while maxRight is 1 to 3, or while maxRight < 4 and
                // maxLeft > 89.
                if ((maxLeft < 4 && maxRight <= 1)) {
                    factorLeft = (1 + (float) (Math.sin(x2) / 15.0f));
                } else if (maxRight > 89 && maxLeft < 4) {
                    factorLeft = (1 + (float) (Math.sin(x2) / 15.0f));
                }
                if ((maxRight < 4 && maxRight > 0) || (maxLeft > 89 && maxRight < 4)) {
                    factorRight = (1 + (float) (Math.sin(x2) / 15.0f));
                }
                float m = getDensityIndependentPixels(10);
                // Spacing is 1/34 of the width, so the 13th chevron sits 14 * gridX ≈ 0.41 of the
                // width from the centre and both rows stay inside the view.
                float gridX = getWidth() / 34.0f;

                float startX = getWidth() / 2.0f;
                // Rows sit width * 0.85 below the vertical centre and move up to width * 0.6 if
                // that lands within 80 dp of the bottom. Example: 1080 × 1920 at density 3 gives
                // 960 + 918 = 1878, above 1920 - 240 = 1680, so startY becomes 960 + 648 = 1608.
                float startY = (float) (getHeight() / 2.0f + getWidth() * 0.850);

                if (startY > getHeight() - getDensityIndependentPixels(80)) {
                    startY = (float) (getHeight() / 2.0f + getWidth() * 0.6);
                }


                int z = 1;

                while (z <= 13) {

                    // Chevron z is green when z <= maxLeft, so maxLeft = 5 colours the five
                    // chevrons nearest the centre.
                    borderPaint.setColor(z > maxLeft ? Color.WHITE : greenColor);

                    float x2m = startX - (((z + 1) * gridX) * factorLeft);
                    float y2m = startY;

                    Path p = new Path();
                    p.reset();

                    // Each left chevron is a "<" with its tip at x2m and arm offsets of m scaled
                    // by factorLeft; the right-side path mirrors it as ">".
                    p.moveTo(x2m + factorLeft * m, y2m + factorLeft * m);

                    p.lineTo(x2m, y2m);

                    p.lineTo(x2m + factorLeft * m, y2m - factorLeft * m);

                    canvas.drawPath(p, borderPaint);


                    borderPaint.setColor(z > maxRight ? Color.WHITE : greenColor);


                    x2m = startX + (((z + 1) * gridX) * factorRight);
                    y2m = startY;

                    p = new Path();
                    p.reset();

                    p.moveTo(x2m - factorRight * m, y2m + factorRight * m);

                    p.lineTo(x2m, y2m);

                    p.lineTo(x2m - factorRight * m, y2m - factorRight * m);

                    canvas.drawPath(p, borderPaint);
                    z++;
                }
                // Reposting keeps the pulse redrawing every 25 ms; animation stops once this
                // branch is skipped.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 25);
            }
        }
        super.onDraw(canvas);

    }

    int countDown = 0;
    /**
     * Rounds the progress values to whole chevron counts and drops any pending redraw before
     * asking for a fresh one.
     */
    public void setCompassStateAndProgress(Camera1Activity.CompassState newCompassState, float left, float right) {
        compassState = newCompassState;
        maxLeft = Math.round(left);
        maxRight = Math.round(right);
        handler.removeCallbacksAndMessages(null);
        invalidate();
    }

    public void setCountDown(int countDown) {
        sensorX = 0;
        sensorY = 0;
        this.countDown = countDown;
        invalidate();
    }

    public void setDocumentType(MRZScanner.DocumentType documentType) {
        this.documentType = documentType;
        invalidate();
    }

    public void setHeight(float height) {
        this.height = height;
        invalidate();
    }


    /**
     * The first reading replaces the -1000 markers, so the three-sample average in onDraw is not
     * pulled toward -1000.
     */
    public void setSensorInfo(float sensorX, float sensorY) {
        this.sensorX = sensorX;
        this.sensorY = sensorY;
        if (oldSensorX == -1000) oldSensorX = this.sensorX;
        if (oldSensorY == -1000) oldSensorY = this.sensorY;
        if (oldOldSensorX == -1000) oldOldSensorX = this.sensorX;
        if (oldOldSensorY == -1000) oldOldSensorY = this.sensorY;
        invalidate();
    }

    float oldSensorX = -1000;
    float oldSensorY = -1000;
    float oldOldSensorX = -1000;
    float oldOldSensorY = -1000;
    float oldTargetX = -1000;
    float oldTargetY = -1000;

    /**
     * showNoWhiteCross clears this flag, and nothing in this class sets it back.
     */
    boolean showWhiteCross = true;

    public void showNoWhiteCross() {
        showWhiteCross = false;
        invalidate();
    }
}
