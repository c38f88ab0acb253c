/*
 * Unit tests that measure a lone AspectRatioImageView inside a FrameLayout that has the album_root
 * id and a 600x400 layout size, with fit, heightRatio and parentView set through a built attribute
 * set. Each test gives the view a GradientDrawable of fixed intrinsic size, measures it against
 * the given specs and checks the measured size.
 */
package com.draderen.dayaofflinealbums;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cover's sizing: the drawable's own aspect ratio within the spec and the ancestor's share. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view in a 600x400 ancestor, showing a drawable of the given intrinsic size. */
    private static AspectRatioImageView measured(final String fit, final String heightRatio,
            final int drawableWidth, final int drawableHeight, final int widthSpec, final int heightSpec) {
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id must match the parentView attribute so the view finds this ancestor.
        ancestor.setId(R.id.album_root);
        // Only its layout params give the ancestor its 600x400, because the ancestor itself is
        // never measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.fit, fit)
                        .addAttribute(R.attr.heightRatio, heightRatio)
                        .addAttribute(R.attr.parentView, "@id/album_root")
                        .build());
        final GradientDrawable drawable = new GradientDrawable();
        // setSize fixes the intrinsic size, which supplies the aspect ratio.
        drawable.setSize(drawableWidth, drawableHeight);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int atMost(final int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitting_both_ways_keeps_the_ratio_within_the_ancestors_share() {
        // Limits 600 wide (the ancestor) and 200 high (half of it): 400x100 scales by 1.5.
        final AspectRatioImageView view = measured("both", "0.5", 400, 100, atMost(1000), atMost(1000));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void an_unspecified_side_sets_no_limit() {
        // As in a vertical scrolling parent: only the width limits, so 400x100 scales by 2.5.
        final AspectRatioImageView view = measured("both", "1.0", 400, 100, atMost(1000),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The full AT_MOST width of 1000 is used, and the height follows as 1000 / 4 = 250.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void fitting_the_width_sets_the_height_from_it() {
        // The width is exactly 300, so the height is 300 × 200 / 400 = 150, well under its limit
        // of 1000.
        final AspectRatioImageView view = measured("width", "1.0", 400, 200,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitting_the_height_sets_the_width_from_it() {
        // The height is exactly 100, so the width is 100 × 400 / 200 = 200.
        final AspectRatioImageView view = measured("height", "1.0", 400, 200,
                atMost(1000), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
