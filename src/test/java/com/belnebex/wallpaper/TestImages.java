/*
 * Creates picture files in the app's files directory for the tests to open. It also makes a
 * content URI whose reading fails, and provides colour checks for the pixels the tests sample.
 * writePicture returns a file URI, and writing the same name again overwrites the earlier file.
 */
package com.belnebex.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the picture files that the tests open: the left half red, the right half blue. */
public final class TestImages {
    private TestImages() {
    }

    public static Uri writePicture(Context context, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // For a 200-wide picture, x 100 to 200 is blue, so red covers columns 0 to 99.
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back are pure red and blue; the quality value
            // is ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A picture's address that the app may not read, as when a picker grants no access. */
    public static Uri deniedPicture(Context context) {
        Uri uri = Uri.parse("content://com.example.photos/denied.png");
        // Any attempt to open this URI's stream through the context's resolver throws
        // SecurityException.
        Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            throw new SecurityException("No permission to read " + uri);
        });
        return uri;
    }

    public static boolean isRed(int color) {
        // Loose thresholds accept a pixel slightly changed by scaling or format conversion, while
        // a red-blue blend or the green border fails.
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    public static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60 && Color.green(color) < 60;
    }
}
