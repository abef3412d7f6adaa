/*
 * Small helpers that name an object's class and start activities without letting launch failures
 * reach the caller.
 */
package com.lanrerio.android.dragonball.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class SystemUtil {
    /**
     * Returns the literal string "null" for a null argument instead of throwing.
     * getFullClassNameForObject does the same but returns the fully qualified name.
     */
    public static String getClassNameForObject(Object obj) {

        if (obj == null) {
            return "null";
        }

        Class<?> c = obj.getClass();
        return c.getSimpleName();
    }

    public static String getFullClassNameForObject(Object obj) {

        if (obj == null) {
            return "null";
        }

        Class<?> c = obj.getClass();
        return c.getName();
    }

    /**
     * An ActivityNotFoundException shows the given toast text, or prints the stack trace when the
     * text is null or empty. Any other exception is printed. No exception propagates to the
     * caller.
     */
    public static void startActivitySafely(Context context, Intent intent, String toast) {

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if (TextUtils.isEmpty(toast)) {
                ex.printStackTrace();
            } else {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles failures the same way as startActivitySafely, with the result delivered to the
     * activity's onActivityResult under requestcode.
     */
    public static void startActivityForResultSafely(Activity activity, Intent intent,int requestcode, String toast) {

        try {
            activity.startActivityForResult(intent,requestcode);
        } catch (ActivityNotFoundException ex) {
            if (TextUtils.isEmpty(toast)) {
                ex.printStackTrace();
            } else {
                Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
