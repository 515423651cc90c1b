/*
 * Runs the whole app once under Robolectric with native graphics and saves what it draws; nothing
 * is asserted. It starts the helper app and FTP servers, creates MainActivity, logs a user in and
 * waits for sync. It then plugs the machine in on the Run tab and switches to the settings tab.
 * After each stage, show prints the visible texts and writes a PNG.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher would (README: "Start") and saves what the screen shows under
 * target/screens, printing the texts on screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RufusHelper.appServer();
        RufusHelper.ftpServer();
        // setup takes the activity through create, start and resume, so its window has views to
        // draw.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("main", activity.getWindow().getDecorView());
        // A dialog shown at startup has its own window, so it is captured separately from the
        // activity's decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            show("dialog", dialog.getWindow().getDecorView());

        // a user of the app server stand-in logs in
        RufusHelper.logIn("rita@runners.example", "rufus-7-secret", false);
        RufusHelper.waitForSync(activity, 7);

        // the Run tab with the Rufus machine stand-in plugged in
        ((ViewPager) activity.findViewById(R.id.tabsViewpager)).setCurrentItem(1, false);
        RufusHelper.plugIn(activity, true);
        show("run", activity.getWindow().getDecorView());
        ((ViewPager) activity.findViewById(R.id.tabsViewpager)).setCurrentItem(3, false);
        RufusHelper.idle();
        show("settings", activity.getWindow().getDecorView());
    }

    /**
     * Uses the view's own size, or 480 by 800 when it has not been laid out yet and reports 0,
     * then measures and lays it out exactly at that size. It prints the texts before drawing and
     * writes target/screens/<name>.png, creating the folder if needed and overwriting any earlier
     * file.
     */
    static void show(String name, View view) throws IOException {
        System.out.println("== " + name);
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        printTexts(view);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView. A view that is not VISIBLE,
     * or has no visible rectangle on screen, is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
