/*
 * Launches the main screen with a launcher intent naming Audio500007, prints the toolbar title,
 * each laid-out row's state, name and description and the player's title and times, then draws the
 * decor view into a bitmap saved as PNG.
 */
package com.cydevia.lagucoldplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher intent, as the phone would, prints what the screen shows and
 * writes it to target/screen.png. Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.cydevia.lagucoldplay", Audio500007.class.getName());
        AppCompatActivity activity = host.launch(launcher).get();

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1 and read from the views laid out in the list.
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.track_state) + " " + text(row, R.id.track_name)
                    + " - " + text(row, R.id.track_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title) + " "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total));

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out; NATIVE graphics mode lets draw put real pixels into
        // the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory of the test run.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view absent from the layout prints as empty text instead of failing.
        return view != null ? view.getText().toString() : "";
    }
}
