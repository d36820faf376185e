/*
 * Checks with Robolectric how AspectRatioImageView sizes itself from a 200x100 drawable. The
 * adjust attribute picks which side is derived from the other, and widthRatio caps the width
 * against an ancestor carrying the parentId id. Each case builds a fresh view through view and
 * measures it with the given specs.
 */
package com.syvivel.oiiadekberjilbab;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with the given adjust flags and ancestor cap, showing a 200x100 drawable. */
    private AspectRatioImageView view(String adjust, String widthRatio)
    {
        // Every view names android.R.id.content as its parentId, but only the second test gives it
        // an ancestor with that id; in the first test the view is never attached to a parent.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust)
            .addAttribute(R.attr.parentId, "@android:id/content")
            .addAttribute(R.attr.widthRatio, widthRatio)
            .build());
        // The 200x100 drawable gives a 2:1 ratio, so each expected height is half the width.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height)
    {
        // Both sides are AT_MOST, so the view may take up to the given size but is not forced to
        // fill it.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizeFollowsTheDrawablesAspectRatio()
    {
        AspectRatioImageView both = view("width|height", "1");
        // Adjusting both sides within 300x300 keeps the full 300 width and derives 300 * 100 / 200
        // = 150 for the height.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", "1");
        width.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(120, width.getMeasuredWidth());
        assertEquals(60, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", "1");
        // With an EXACTLY height of 50 and only the width adjusted, the width comes out as 50 *
        // 200 / 100 = 100, well under the 500 allowed.
        height.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSize()
    {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor gets a 400-pixel layout width, and the middle layout sits between it and
        // the view, so the cap has to look past the direct parent to find the named ancestor.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView capped = view("width|height", "0.5");
        middle.addView(capped);

        // The spec allows 300, but widthRatio 0.5 of the ancestor's 400 gives the expected 200,
        // and the 2:1 drawable then gives a height of 100.
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }
}
