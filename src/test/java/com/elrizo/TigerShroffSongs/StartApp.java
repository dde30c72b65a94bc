/*
 * Launches the launcher player through Host with native graphics, prints its title and each row's
 * text1 and text2, draws the window's decor view into a bitmap and writes it as a PNG. Its single
 * assertion only requires at least one row, so the check is that the player shows a playlist on
 * start.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * Starts the app as Android would, with Host in Android's place: opens the launcher player, prints
 * its title and rows, and saves a picture of the screen as target/screen.png. Run it with
 * mvn -B -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // No playlist file is written first, so the rows come from the player's resource arrays.
        Audioplayer_1582973311_bfd337c64c player =
                new Host().launch(Audioplayer_1582973311_bfd337c64c.class).get();
        View screen = player.getWindow().getDecorView();
        System.out.println(player.getTitle());
        RecyclerView tracks = player.findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View row = tracks.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, as it does in a Maven build.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
        assertTrue(tracks.getChildCount() > 0);
    }
}
