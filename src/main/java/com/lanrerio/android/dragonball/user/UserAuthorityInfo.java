/*
 * Persists a login record (phone, password, user id and user type) in SharedPreferences and reads
 * it back. The three strings go through saveValue and getValue, which store them under MD5-hashed
 * key names with AES-encrypted values. The user type is stored as a plain int ordinal under its
 * unhashed key name, and clearLocal removes all four entries in the same key forms. fromLocal
 * yields a record only when every string field is present and the type is not GUEST.
 */
package com.lanrerio.android.dragonball.user;

import android.content.SharedPreferences;

import com.lanrerio.android.dragonball.encrypt.AESUtil;
import com.lanrerio.android.dragonball.encrypt.MD5Util;

public class UserAuthorityInfo {

    private static final String KEY_PHONE = "phone";

    private static final String KEY_PASSWORD = "password";

    private static final String KEY_USER_TYPE = "user_type";

    private static final String KEY_UID = "uid";

    String phoneNumber;

    String password;

    /**
     * Defaults to GUEST, so a new instance counts as not authorized until the type is set.
     */
    UserType userType = UserType.GUEST;

    String userId;


    /**
     * 保存到SharedPreferences
     */
    public void saveToLocal(SharedPreferences sp) {
        saveValue(sp, KEY_PHONE, phoneNumber);
        saveValue(sp, KEY_PASSWORD, password);
        saveValue(sp, KEY_UID, userId);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as the enum ordinal, so reordering the UserType constants would change what
        // previously stored values mean when read back.
        editor.putInt(KEY_USER_TYPE, userType.ordinal());
        editor.apply();
    }

    private void saveValue(SharedPreferences sp, String key, String value) {
        String keyEncrypt = MD5Util.getMD5(key);
        try {
            // The hashed name is both the stored key and the first argument to AESUtil.encrypt,
            // and getValue passes the same hash to decrypt. If encryption throws, the failure is
            // only printed and no new value is written for that field.
            sp.edit().putString(keyEncrypt, AESUtil.encrypt(keyEncrypt, value)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从SharedPreferences 中读取
     * @return null 如果返回为空
     */
    public static UserAuthorityInfo fromLocal(SharedPreferences sp) {
        // Fields are checked in turn and the result becomes null at the first missing one, e.g. a
        // stored phone and password with no uid gives null.
        UserAuthorityInfo info = new UserAuthorityInfo();
        info.phoneNumber = getValue(sp, KEY_PHONE);
        if (info.phoneNumber == null) {
            info = null;
        } else {
            info.password = getValue(sp, KEY_PASSWORD);
            if (info.password == null) {
                info = null;
            } else {
                info.userId = getValue(sp, KEY_UID);
                if (info.userId == null) {
                    info = null;
                } else {
                    // A missing type defaults to ordinal 0, which is GUEST, so the result is null;
                    // a stored 1 maps to USER and the filled record is returned.
                    info.userType = UserType.values()[sp.getInt(KEY_USER_TYPE, 0)];
                    if (info.userType == UserType.GUEST) {
                        info = null;
                    }
                }
            }
        }
        return info;
    }

    private static String getValue(SharedPreferences sp, String key) {
        String key1 = MD5Util.getMD5(key);
        // An absent key yields "" from the default, which is mapped to null just like an empty
        // stored string.
        String value = sp.getString(key1, "");
        if ("".equals(value) || value == null) {
            value = null;
        } else {
            try {
                value = AESUtil.decrypt(key1, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static void clearLocal(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(MD5Util.getMD5(KEY_PHONE));
        editor.remove(MD5Util.getMD5(KEY_PASSWORD));
        editor.remove(MD5Util.getMD5(KEY_UID));
        // The user type was written under its plain name, so it is removed unhashed.
        editor.remove(KEY_USER_TYPE);
        editor.apply();
    }

}
