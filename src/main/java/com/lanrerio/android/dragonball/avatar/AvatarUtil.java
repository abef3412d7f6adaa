/*
 * Lets the user pick an avatar and crops it to a square image. setAvatar shows a two-item menu
 * that starts either the camera, which saves to the Directories photo path, or a content picker,
 * each with the caller's request code. openPhotoZoom then starts a 1:1 crop on the picked Uri, or
 * on the camera photo when given null. The crop writes its result to a fixed cache file on
 * external storage, which getCropedBitmap decodes and then deletes.
 */
package com.lanrerio.android.dragonball.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.ImageUtil;
import com.lanrerio.android.dragonball.utils.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AvatarUtil {
    public static final int AVATAR_WIDTH = 400;
    public static final int AVATAR_HEIGHT = 400;
    /**
     * Pixel size requested for the cropped output, sent as outputX and outputY.
     */
    public static final int AVATAR_REAL_WIDTH = 1000;
    public static final int AVATAR_REAL_HEIGHT = 1000;
    private static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";
    private static final String CROP_TYPE = "image/*";
    /**
     * Names the same file as CACHE_FILE_URI: the crop writes through the Uri, and getCropedBitmap
     * reads through the Uri but deletes through this path, so both must name one file.
     */
    private static final String CROP_CACHE_FILE_PATH = Environment.getExternalStorageDirectory()
            + File.separator + CROP_CACHE_FILE_NAME;

    private static final Uri CACHE_FILE_URI = Uri.fromFile(Environment.getExternalStorageDirectory())
            .buildUpon().appendPath(CROP_CACHE_FILE_NAME).build();

    private static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();

    public static void openCamera(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // EXTRA_OUTPUT makes the camera save the full image to the photo path instead of returning
        // a small bitmap in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Directories.createPhotoPath())));
        SystemUtil.startActivityForResultSafely(activity, intent, requestCode,
                activity.getString(R.string.no_available_app));
    }

    public static void openGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(CROP_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        SystemUtil.startActivityForResultSafely(activity, intent, requestCode,
                activity.getString(R.string.settings_photo_picker_not_found));
    }

    public static void openPhotoZoom(Activity activity, int requestCode, Uri url) {
        // A null Uri means the photo came from the camera: the photo directory is scanned so the
        // media store indexes it, and the crop is skipped without a message when no photo file
        // exists.
        if (url == null) {
            MediaScannerConnection.scanFile(activity, new String[]{Directories.getPhotoDir()},
                    null, null);
            File photoImage = new File(Directories.getPhotoPath());
            if (!photoImage.exists()) {
                return;
            }
            url = Uri.fromFile(photoImage);
        }

        url = ImageUtil.converToContentUri(activity, url);
        Intent intent = buildCropIntent("com.android.camera.action.CROP", url);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            new AlertDialog.Builder(activity).setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.settings_photo_picker_not_found).setPositiveButton(
                    android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Returns null when the cache file cannot be opened or decoded. The file is deleted after any
     * successful open, even if decoding failed, so a second call without a new crop returns null.
     */
    public static Bitmap getCropedBitmap() {
        Bitmap tempPhoto = null;
        InputStream in = null;
        try {
            in = DragonBallApplication.getInstance()
                    .getContentResolver().openInputStream(CACHE_FILE_URI);
            tempPhoto = BitmapFactory.decodeStream(in);
            File cache = new File(CROP_CACHE_FILE_PATH);
            cache.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tempPhoto;
    }

    /**
     * Requests a 1:1 crop scaled to 1000 by 1000. return-data is false so the image is not sent
     * back inside the result Intent, and EXTRA_OUTPUT points at the cache file that
     * getCropedBitmap reads.
     */
    private static Intent buildCropIntent(String action, Uri uri) {
        Intent intent = new Intent(action)
                .setType(CROP_TYPE)
                .putExtra("crop", "true")
                .putExtra("scale", true)
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", AVATAR_REAL_WIDTH)
                .putExtra("outputY", AVATAR_REAL_HEIGHT)
                .putExtra("return-data", false)
                .putExtra("outputFormat", OUTPUT_FORMAT)
                .putExtra("noFaceDetection", true)
                .putExtra("scaleUpIfNeeded", true)
                .putExtra(MediaStore.EXTRA_OUTPUT, CACHE_FILE_URI);
        if (uri != null)
            intent.setData(uri);

        return intent;
    }


    /**
     * Menu position 0 opens the camera and position 1 the gallery, matching the first two labels
     * of the profile_avatar array, which must therefore have at least two entries.
     */
    public static void setAvatar(final Activity context, final int cameraRequestCode, final int galleryRequestCode) {
        MenuDialogFragment mdf = new MenuDialogFragment(0);
        mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {
            @Override
            public void onSingleChoiceClick(int id, Object obj, int position) {
                switch (position) {
                    case 0:
                        openCamera(context, cameraRequestCode);
                        break;
                    case 1:
                        openGallery(context, galleryRequestCode);
                        break;
                    default:
                        break;
                }
            }
        });
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        final Bundle bundle = new Bundle();

        String[] items = context.getResources().getStringArray(R.array.profile_avatar);
        String[] items1 = {items[0], items[1]};
        ArrayList<String> menuItem = new ArrayList<String>();
        for (int i = 0; i < items1.length; i++) {
            menuItem.add(items1[i]);
        }
        bundle.putStringArrayList("menu_item", menuItem);
        mdf.setArguments(bundle);
        FragmentTransaction ft = context.getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }
}
