package com.quanerex.collectorpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=Launch): the stubs up with the shipped settings in
 * stubs/, then MainActivity as the launcher starts it. Prints the texts on the screen and saves
 * target/start.png. The plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {
    @Test public void start() throws Exception {
        Harness.up(new File("stubs"));
        Robolectric.buildActivity(MainActivity.class).setup();
        View screen = StartTest.planScreen().getWindow().getDecorView();
        System.out.println("\n=== Collector Pro X: the screen at start ===");
        for (String t : Harness.texts(screen)) if (!t.isEmpty()) System.out.println(t);
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== saved " + png.getAbsolutePath() + " ===\n");
    }
}
