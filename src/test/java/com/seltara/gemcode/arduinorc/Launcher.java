/*
 * Runs the main activity under Robolectric with native graphics and selects the tab whose index
 * comes from the tab system property. It then prints every tab's title, marking the one selected,
 * and draws the window's decor view into a PNG file.
 */
package com.seltara.gemcode.arduinorc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as its host would, shows the tab given by -Dtab (0 to 3) and draws the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Integer.getInteger reads the tab system property and falls back to 0 when it is unset or
        // not a number.
        tabs.getTabAt(Integer.getInteger("tab", 0)).select();
        // Lets the page change posted by the selection run before the titles are printed and the
        // screen is drawn.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (shown)" : ""));

        View decor = activity.getWindow().getDecorView();
        // visible() during setup gives the decor view a laid-out size, so the bitmap's width and
        // height are not zero.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }
}
