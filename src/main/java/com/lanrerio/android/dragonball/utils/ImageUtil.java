package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;

public class ImageUtil {

    /**
     * Maps a file uri to the media store's content uri of that image. Other uris, and files the
     * media store does not know, come back unchanged.
     */
    public static Uri converToContentUri(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{uri.getPath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    /**
     * Returns a new copy of src with corners rounded by avatar_coner_size.
     */
    public static Bitmap getNewRoundedCornerBitmap(Bitmap src, boolean recycleSource) {
        float radius = DragonBallApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.avatar_coner_size);
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
                radius, radius, paint);
        if (recycleSource) {
            src.recycle();
        }
        return output;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the file, halving its size until it has at most maxPixels pixels. Null if the file
     * cannot be decoded.
     */
    public static Bitmap loadBitmapWithSizeLimitation(int maxPixels, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
