/*
 * Builds the layout from XML-style attributes, lays it out at 200x100 with 10 px padding, draws it
 * onto a bitmap and checks where the foreground ended up.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {

    @Test
    public void layoutAttributesPlaceTheForegroundAtItsGravityWhenDrawn() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/idmemaskid")
                .addAttribute(android.R.attr.foregroundGravity, "top|center_horizontal")
                .addAttribute(R.attr.foregroundInsidePadding, "true")
                .build();
        // The two-argument constructor passes defStyleAttr 0, so only these attributes and the
        // library's defaults apply.
        ForegroundLinearLayout layout = new ForegroundLinearLayout(app, attrs);
        assertNotNull(layout.getForeground());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, layout.getForegroundGravity());

        // Because foregroundInsidePadding is true, this padding does not shrink the foreground's
        // container.
        layout.setPadding(10, 10, 10, 10);
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);
        // Layout flagged the bounds as changed, so this draw computes them: the centred 86 px
        // drawable in a 200 px width gives a left edge of (200-86)/2 = 57 and a right edge of 143,
        // with top 0 and height 54.
        layout.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // The 86x54 placeholder sits at the top centre of the whole view, over the padding.
        assertEquals(new Rect(57, 0, 143, 54), layout.getForeground().getBounds());
    }
}
