/*
 * Measures AspectRatioImageView with attributes built through Robolectric. The checks are that its
 * height follows the image's 200x100 ratio, or a ratio taken from an ancestor named by
 * ratioAnchor. Every case gets an exact width of 700 and a height limit of 1000.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view that adjusts its height to a 200x100 image, measured in a 700 wide space. */
    private AspectRatioImageView measure(AttributeSet attributes, FrameLayout parent) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        parent.addView(view);
        // The exact width leaves only the height to be derived, and the 1000 limit lies above
        // every expected height, so no result is clipped.
        view.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheImageRatio() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = measure(attributes, new FrameLayout(activity));
        // With adjust set to width, the height follows the image: 700 * 100 / 200 = 350.
        assertEquals(700, view.getMeasuredWidth());
        assertEquals(350, view.getMeasuredHeight());
    }

    @Test
    public void keepsTheRatioOfItsAnchor() {
        FrameLayout anchor = new FrameLayout(activity);
        // The anchor is the view's direct parent and carries the id that ratioAnchor names, so the
        // view finds it among its ancestors.
        anchor.setId(R.id.entries);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.ratioAnchor, "@id/entries").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = measure(attributes, anchor);
        // The result is 250 rather than the image-based 350, so the anchor's 1000x800 size and the
        // 0.5 ratio were used.
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void anAnchorNotAmongItsAncestorsIsIgnored() {
        FrameLayout parent = new FrameLayout(activity);
        // Neither this parent nor the activity's own views carry R.id.entries, so the anchor is
        // not found and the image ratio gives 350 again.
        activity.setContentView(parent);
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.ratioAnchor, "@id/entries").addAttribute(R.attr.widthRatio, "0.5").build();
        assertEquals(350, measure(attributes, parent).getMeasuredHeight());
    }
}
