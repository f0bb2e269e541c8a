/*
 * Plays the app's start inside Robolectric rather than asserting anything. It builds the first
 * intent, a launcher tap or, when the image property is given, a share of that file, creates the
 * activity for it, and then keeps creating each activity the current one explicitly starts until
 * no such intent remains. Finally it runs pending main-thread work, draws the last activity's
 * window into a bitmap and writes it as target/screen.png.
 */
package com.belnebex.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;
import com.belnebex.wallpaper.v2.IntentReceivingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, the host's part only: runs the app in Robolectric as a launcher tap does, or, given
 * -Dimage=FILE, as a share of that picture; follows the activities it starts and writes a PNG of
 * the screen that opens to target/screen.png. Run it with: mvn test -Dtest=AppStart [-Dimage=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty default selects the launcher path.
        String image = System.getProperty("image", "");
        Intent intent;
        if (image.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), WallpaperToolLaunchActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()))
                    .setClass(RuntimeEnvironment.getApplication(), IntentReceivingActivity.class);
        }
        Activity activity = launch(intent);
        // The loop stops at the first intent without a component, such as an implicit picker
        // intent, because launch needs a class name to build.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && next.getComponent() != null;
                next = shadowOf(activity).getNextStartedActivity()) {
            activity = launch(next);
        }
        // Runs posted work, such as image loading and layout, before the screen is drawn.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The decor view takes its size from the qualifiers: 360 by 640 dp at xhdpi's factor of 2
        // gives a 720 by 1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; its screen is in " + png.getPath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the intent's component; asSubclass throws if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible, as a real
        // launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
