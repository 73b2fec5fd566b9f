package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view with a 200x100 drawable inside a 1000x1000 frame whose id is android:id/content. */
    private static AspectRatioImageView view(String adjust, String widthRatio, int horizontalPadding, int verticalPadding) {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout frame = new FrameLayout(app);
        frame.setId(android.R.id.content);
        frame.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@android:id/content").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.setPadding(horizontalPadding / 2, verticalPadding / 2, horizontalPadding / 2, verticalPadding / 2);
        frame.addView(view);
        return view;
    }

    private static void assertMeasures(int width, int height, AspectRatioImageView view, int specWidth, int specHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void measuresAsItsCommentsSay() {
        // Both sides: a 200x100 drawable in 400x400 scales by min(2, 4) = 2, plus padding.
        assertMeasures(400, 200, view("width|height", "1", 0, 0), 400, 400);
        assertMeasures(420, 210, view("width|height", "1", 20, 10), 420, 410);
        // Width: 400 wide gives 200 plus vertical padding, and keeps the incoming width.
        assertMeasures(400, 210, view("width", "1", 0, 10), 400, 1000);
        // Capped by the 1000 wide ancestor: ratio 0.5 and padding 20 bound the width at 480.
        assertMeasures(500, 240, view("width|height", "0.5", 20, 0), 1000, 1000);
        // Height: 100 high gives 200 wide.
        assertMeasures(200, 100, view("height", "1", 0, 0), 1000, 100);
        // No ancestor in a window has the id: the walk stops at the window's root, and the spec bounds it.
        AspectRatioImageView uncapped = view("width|height", "0.5", 0, 0);
        View frame = (View) uncapped.getParent();
        frame.setId(View.NO_ID);
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).addView(frame, new WindowManager.LayoutParams());
        assertMeasures(400, 200, uncapped, 400, 400);
    }
}
