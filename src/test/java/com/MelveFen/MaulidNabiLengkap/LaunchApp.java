/*
 * A launcher rather than a check: it starts the screen, prints the action-bar title, the text of
 * each laid-out list row and of the music controls, then draws the decor view into an ARGB bitmap
 * and writes it as a PNG under target. Native graphics mode makes the canvas draw produce real
 * pixels.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app, prints what the screen shows and writes target/screen.png.
 * Not a test; run it with mvn -B test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        Audio457297 activity = new AppHost().launch();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        // Only the list's laid-out children are printed, so rows off screen are skipped.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's size after launch; Bitmap.createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // Creates the target directory when it is missing, so the stream can open.
        file.getParentFile().mkdirs();

        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Collects text depth-first: a TextView yields its text plus a space without visiting anything
     * inside it, a ViewGroup yields its children's text in order, and any other view yields "".
     */
    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();

        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
