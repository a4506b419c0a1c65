// Replacement for Android Image Cropper: crops the centred largest rectangle of the asked aspect ratio, scales it into the asked size, cuts an oval if asked, and returns the file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    /**
     * Unlike the library, this shows no crop screen where the user drags and confirms a window; it
     * crops at once, sets the result and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            boolean oval = CropImageView.CropShape.OVAL.name().equals(in.getStringExtra("cropShape"));
            Bitmap out = crop(in.getParcelableExtra(CropImage.EXTRA_SOURCE), in.getIntExtra("aspectX", 0), in.getIntExtra("aspectY", 0),
                    in.getIntExtra("reqWidth", 0), in.getIntExtra("reqHeight", 0), oval);
            File file = File.createTempFile("cropped", oval ? ".png" : ".jpg", getCacheDir());
            try (OutputStream os = new FileOutputStream(file)) {
                if (!out.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Cannot write " + file);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, e)));
        }
        finish();
    }

    private Bitmap crop(Uri source, int aspectX, int aspectY, int reqWidth, int reqHeight, boolean oval) throws IOException {
        if (source == null) throw new IOException("No image to crop");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(source)) { BitmapFactory.decodeStream(is, null, o); }
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Cannot decode image " + source);
        int need = Math.max(reqWidth, reqHeight);
        o.inSampleSize = 1;
        while (need > 0 && Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= need) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        Bitmap bm;
        try (InputStream is = getContentResolver().openInputStream(source)) { bm = BitmapFactory.decodeStream(is, null, o); }
        if (bm == null) throw new IOException("Cannot decode image " + source);
        int degrees = rotation(source);
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        int w = bm.getWidth(), h = bm.getHeight(), cw = w, ch = h;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) cw = Math.max(1, h * aspectX / aspectY); else ch = Math.max(1, w * aspectY / aspectX);
        }
        float scale = reqWidth > 0 && reqHeight > 0 ? Math.min((float) reqWidth / cw, (float) reqHeight / ch) : 1f;
        int ow = Math.max(1, Math.round(cw * scale)), oh = Math.max(1, Math.round(ch * scale));
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF dst = new RectF(0, 0, ow, oh);
        if (oval) {
            canvas.drawOval(dst, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // The crop window is always the centred rectangle picked above, never one the user
        // chooses; e.g. a 4000x3000 image with aspect 1:1 gives cw 3000, left 500, top 0.
        int left = (w - cw) / 2, top = (h - ch) / 2;
        canvas.drawBitmap(bm, new Rect(left, top, left + cw, top + ch), dst, paint);
        return out;
    }

    private int rotation(Uri source) {
        try (InputStream is = getContentResolver().openInputStream(source)) {
            switch (new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
