/*
 * A LinearLayoutCompat that paints one optional foreground drawable over its children. The
 * constructor reads the foreground, its gravity and the foregroundInsidePadding flag from XML.
 * onLayout and onSizeChanged only set foregroundBoundsChanged. draw() uses that flag to recompute
 * the drawable's bounds lazily, with Gravity.apply, and then paints it after the children.
 * Drawable state, hotspot and jump-to-state calls are passed on to the foreground, and
 * verifyDrawable plus the drawable callback let the foreground invalidate this view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    // Foreground drawable drawn above the children
    private Drawable foreground;
    // Area the foreground is laid out in
    private final Rect selfBounds = new Rect();
    // Resulting bounds of the foreground after applying its gravity
    private final Rect overlayBounds = new Rect();
    // Foreground gravity
    private int foregroundGravity = Gravity.FILL;
    // Whether the foreground fills the view including its padding
    protected boolean foregroundInsidePadding = true;
    // Set when the foreground bounds need to be recomputed
    boolean foregroundBoundsChanged = false;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Stored as read, so, unlike setForegroundGravity, no START or TOP default is added here;
        // the fallback is the field's FILL default.
        this.foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        // Gravity is read first, so the FILL check inside setForeground sees the XML value rather
        // than the default.
        if (drawable != null) {
            this.setForeground(drawable);
        }

        this.foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must be recycled once all attributes are read; nothing reads it
        // afterwards.
        array.recycle();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Bounds are recomputed only when a layout change or size change flagged them;
            // otherwise the bounds set on an earlier draw are reused.
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect container = this.selfBounds;
                Rect bounds = this.overlayBounds;
                // Width and height are in the view's own coordinates, matching the canvas that
                // draw receives.
                int width = this.getRight() - this.getLeft();
                int height = this.getBottom() - this.getTop();
                // When the flag is true the container is the whole view, padding included; when
                // false it is inset by the four paddings.
                if (this.foregroundInsidePadding) {
                    container.set(0, 0, width, height);
                } else {
                    container.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }

                // Example: a 200x100 view, an 86x54 drawable and TOP|CENTER_HORIZONTAL put the
                // left edge at (200-86)/2 = 57, giving bounds 57,0,143,54.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), container, bounds);
                drawable.setBounds(bounds);
            }

            // Drawn after super.draw, so the foreground sits above the background and every child.
            drawable.draw(canvas);
        }
    }

    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Keeps the foreground's hotspot at the same touch point as the view's own drawables.
            drawable.setHotspot(x, y);
        }

    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        // Only stateful drawables are given the view's current state; others ignore state, so the
        // call is skipped.
        if (drawable != null && drawable.isStateful()) {
            this.foreground.setState(this.getDrawableState());
        }

    }

    public Drawable getForeground() {
        return this.foreground;
    }

    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Lets the foreground skip its state-change animation together with the view's other
            // drawables.
            drawable.jumpToCurrentState();
        }

    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ed in so that a later layout with changed == false cannot clear a flag set by
        // onSizeChanged before the next draw.
        this.foregroundBoundsChanged |= changed;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    public void setForeground(Drawable drawable) {
        Drawable current = this.foreground;
        // Setting the same drawable again is a no-op, with no relayout or redraw.
        if (current != drawable) {
            if (current != null) {
                // Detaches the old drawable and cancels its scheduled callbacks, so it can no
                // longer invalidate this view.
                current.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }

            this.foreground = drawable;
            if (drawable != null) {
                // A layout normally skips draw() when it has nothing of its own to paint; this
                // turns drawing on while a foreground exists, and the else branch turns it off.
                this.setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }

                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                this.setWillNotDraw(true);
            }

            this.requestLayout();
            this.invalidate();
        }

    }

    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // A missing horizontal part becomes START and a missing vertical part becomes TOP; for
            // example, CENTER_VERTICAL alone is stored as CENTER_VERTICAL|START. The inequality
            // test above compares the value before these defaults are added.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.foregroundGravity = gravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                this.foreground.getPadding(new Rect());
            }

            this.requestLayout();
        }

    }

    protected boolean verifyDrawable(Drawable drawable) {
        // Accepting the foreground here lets its scheduled frames and invalidations reach this
        // view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
