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

public class d_2 extends LinearLayoutCompat {
    // Foreground drawable drawn above the children
    private Drawable q;
    // Area the foreground is laid out in
    private final Rect r = new Rect();
    // Resulting bounds of the foreground after applying its gravity
    private final Rect s = new Rect();
    // Foreground gravity
    private int t = 119;
    // Whether the foreground fills the view including its padding
    protected boolean u = true;
    // Set when the foreground bounds need to be recomputed
    boolean v_2 = false;

    public d_2(Context context) {
        this(context, (AttributeSet)null);
    }

    public d_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public d_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.t = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.t);
        Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            this.setForeground(drawable);
        }

        this.u = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        array.recycle();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        Drawable drawable = this.q;
        if (drawable != null) {
            if (this.v_2) {
                this.v_2 = false;
                Rect container = this.r;
                Rect bounds = this.s;
                int width = this.getRight() - this.getLeft();
                int height = this.getBottom() - this.getTop();
                if (this.u) {
                    container.set(0, 0, width, height);
                } else {
                    container.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }

                Gravity.apply(this.t, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), container, bounds);
                drawable.setBounds(bounds);
            }

            drawable.draw(canvas);
        }
    }

    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.q;
        if (drawable != null) {
            drawable.setHotspot(x, y);
        }

    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.q;
        if (drawable != null && drawable.isStateful()) {
            this.q.setState(this.getDrawableState());
        }

    }

    public Drawable getForeground() {
        return this.q;
    }

    public int getForegroundGravity() {
        return this.t;
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.q;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }

    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.v_2 |= changed;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.v_2 = true;
    }

    public void setForeground(Drawable drawable) {
        Drawable current = this.q;
        if (current != drawable) {
            if (current != null) {
                current.setCallback(null);
                this.unscheduleDrawable(this.q);
            }

            this.q = drawable;
            if (drawable != null) {
                this.setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }

                if (this.t == 119) {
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
        if (this.t != gravity) {
            int withHorizontal = gravity;
            if ((gravity & 8388615) == 0) {
                withHorizontal = gravity | 8388611;
            }

            gravity = withHorizontal;
            if ((withHorizontal & 112) == 0) {
                gravity = withHorizontal | 48;
            }

            this.t = gravity;
            if (this.t == 119 && this.q != null) {
                Rect padding = new Rect();
                this.q.getPadding(padding);
            }

            this.requestLayout();
        }

    }

    protected boolean verifyDrawable(Drawable drawable) {
        return super.verifyDrawable(drawable) || drawable == this.q;
    }
}
