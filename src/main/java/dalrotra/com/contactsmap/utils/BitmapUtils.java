/*
 * Helpers for profile pictures: load a bitmap from a file, crop it to a circle and write it out as
 * PNG. The crop always gives a new square bitmap and leaves the input unchanged.
 */
package dalrotra.com.contactsmap.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap getBitmapFromLocalPath(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Crops the bitmap to the largest circle centred in it; the corners become transparent.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was already drawn, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A negative offset centres the longer side. For example, a 200×100 bitmap gives a size of
        // 100 and is drawn at x −50, y 0, so the middle 100 pixels are kept.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Writes the bitmap as a PNG to the given path and returns that path.
     */
    public static String saveToSDCard(String path, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality value 100 has no effect. The stream is closed even
            // when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return path;
    }
}
