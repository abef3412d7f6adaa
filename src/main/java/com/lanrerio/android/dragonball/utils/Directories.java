/*
 * Builds file-system paths for photos, audio, avatars, downloads and other media, and creates
 * those folders in init. Most folders sit under external storage; the avatar folder is in the
 * app's internal files directory. Photo and audio paths work in pairs: a create call picks a new
 * timestamped name and stores it in a static field, and the matching get call rebuilds the path
 * from that stored name. Downloaded and avatar files are named after the last segment of their URI
 * path.
 */
package com.lanrerio.android.dragonball.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.lanrerio.android.dragonball.DragonBallApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 目录
 */
public class Directories {
    private static final String PHOTO_DIR = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";

    private static String sPhotoFileName;
    private static String sAudioFileName;

    /**
     * All static directory constants are set when the class loads, before this body runs, so those
     * declared further down are ready here; mkdirs results are ignored.
     */
    public static void init(Context context) {
        File file = new File(PHOTO_DIR);
        file.mkdirs();

        file = new File(AVATAR_DIR);
        file.mkdirs();

        file = new File(TEMP_DIR);
        file.mkdirs();

        file = new File(IMAGE_DIR);
        file.mkdirs();

        file = new File(AUDIO_DIR);
        file.mkdirs();

        file = new File(MEDIA_DIR);
        file.mkdirs();

        file = new File(SAVE_DIR);
        file.mkdirs();
    }

    /**
     * 获取照片保存目录
     */
    public static String getPhotoDir() {
        return PHOTO_DIR;
    }

    /**
     * 获取照片绝对路径
     */
    public static String getPhotoPath() {
        // Uses the name chosen by the latest createPhotoPath call, so that call must come first.
        return PHOTO_DIR + sPhotoFileName;
    }

    /**
     * 创建照片绝对路径，并返回
     */
    public static String createPhotoPath() {
        sPhotoFileName = getPhotoFileName();
        return PHOTO_DIR + sPhotoFileName;
    }


    /**
     * 获取音频绝对路径
     */
    public static String getAudioPath() {
        // Uses the name chosen by the latest createAudioPath call, so that call must come first.
        return AUDIO_DIR + sAudioFileName;
    }

    /**
     * 创建音频绝对路径，并返回
     */
    public static String createAudioPath() {
        sAudioFileName = getAudioFileName();
        return AUDIO_DIR + sAudioFileName;
    }


    /**
     * 获取照片绝对路径，保存到指定的SAVE_DIR下面
     */
    public static String getSavePhotoPath() {
        // Makes a fresh timestamped name on each call and leaves the stored photo name unchanged.
        return SAVE_DIR + getPhotoFileName();
    }

    private static final String TEMP_DIR = Environment.getExternalStorageDirectory() + "/mygolf/temp/";

    /**
     * 获取照片临时保存目录
     */
    public static String getTempDir() {
        return TEMP_DIR;
    }

    /**
     * 获取照片文件名称
     */
    @SuppressLint("SimpleDateFormat")
    private static String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // Timestamps have one-second resolution, so two names created within the same second are
        // identical.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * 获取音频文件名称 临时文件
     */
    @SuppressLint("SimpleDateFormat")
    private static String getAudioFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'AUDIO'_yyyyMMdd_HHmmss");
        // Uses the same timestamp pattern as photos, but the name has no file extension.
        return dateFormat.format(date);
    }

    private static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + "/mygolf/img/";
    private static final String AUDIO_DIR = Environment.getExternalStorageDirectory() + "/mygolf/audio/";
    private static final String MEDIA_DIR = Environment.getExternalStorageDirectory() + "/mygolf/media/";

    /**
     * 下载文件保存目录
     */
    private static final String SAVE_DIR = Environment.getExternalStorageDirectory() + "/mygolf/download/";


    public static String getAvatarPath(String uriPath) {
        int lastIndex = uriPath.lastIndexOf("/");
        // Keeps the text after the last "/", e.g. "a/b/c.png" becomes AVATAR_DIR + "c.png"; a
        // string without "/" is used whole.
        return lastIndex == -1 ? AVATAR_DIR + uriPath : AVATAR_DIR + uriPath.substring(lastIndex + 1);
    }

    /**
     * Evaluated at class load, so the application instance must already exist when Directories is
     * first used.
     */
    private static final String AVATAR_DIR =
        DragonBallApplication.getInstance().getFilesDir() + "/avatar/";

    // type: 1 图片, 2 音频, 其他为媒体文件
    public static String getMediaPath(String uriPath, int type) {
        String parent = null;
        if (type == 1) {
            parent = IMAGE_DIR;
        } else if (type == 2) {
            parent = AUDIO_DIR;
        } else {
            parent = MEDIA_DIR;
        }
        // Applies the same last-segment rule as getAvatarPath inside the folder chosen by type.
        int lastIndex = uriPath.lastIndexOf("/");
        return lastIndex == -1 ? parent + uriPath : parent + uriPath.substring(lastIndex + 1);
    }

    public static void clearAvatarFile() {
        deleteDir(new File(AVATAR_DIR));
    }

    private static void deleteDir(File file) {
        // Children are removed first because File.delete fails on a non-empty directory. listFiles
        // returns null on an I/O error, and every delete result is ignored.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    deleteDir(files[ i ]);
                }
            }
        }
        file.delete();
    }

    public static boolean copyFile(String srcPath, String descPath) {
        boolean ret = false;

        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return ret;
        }

        File descFile = new File(descPath);
        // An existing destination is deleted first, so the copy starts from a new file.
        if (descFile.exists()) {
            descFile.delete();
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(srcPath));
            fos = new FileOutputStream(new File(descPath));
            byte[] buffer = new byte[ 1024 ];
            int c;
            // FileInputStream.read returns -1 at end of file, which ends the loop; an empty source
            // therefore produces an empty destination and a true result.
            while ((c = (fis.read(buffer))) > 0) {
                fos.write(buffer, 0, c);
            }
            fos.flush();
            // Set only after every chunk is written and flushed; any exception before this leaves
            // the result false.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
