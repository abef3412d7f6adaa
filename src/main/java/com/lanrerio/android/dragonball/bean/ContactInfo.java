/*
 * Holds a user's profile and moves it between three stores: the contact table through
 * getContentValues and fromCursor, a JSON copy in SharedPreferences under user_info through
 * saveToLocal, fromLocal and clearLocal, and the list adapter interface through getName,
 * getPhotoPath and getId. The coach flag is Y or N here but 1 or 0 in the table. isSame compares
 * the stored fields, treating null and empty strings as equal.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 个人基本信息
 */
public class ContactInfo implements SimpleContactListAdapter.SimpleContactSelectorAdapter, Serializable{
    private static final long serialVersionUID = 1L;
    public static final String YES = "Y";//是
    public static final String NO = "N";//否
    public static final String SEX_MALE = "M";//男
    public static final String SEX_FEMALE = "F";//女
    private static final String KEY_USER_INFO = "user_info";
    public String userid;
    public String aliasname;//昵称
    public String star;//星座
    public String ballage;//从事高尔夫年限
    public String distance;//好友的距离
    public String relation;//本地编号（隐藏）
    public String nickname;//真实姓名
    public String sex;//性别(M 男, F 女)
    public String occupation;//职业
    public String balllevel;//球队级别
    public String sign;//签名
    public String born;//出生年月
    public String coach;//是否为教练
    public String extrelation;//是否为好友
    public String photo;//头像
    /**
     * Not written to the table or compared by isSame; like star, ballage, occupation and distance,
     * it survives only in the JSON copy.
     */
    public String sortLetters; //显示数据拼音的首字母
    /**
     * 转为ContentValues对象
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("alias_name", aliasname);
        values.put("contact_uid", userid);
        // When null, optional fields are left out of the values rather than written as null; alias
        // name, user id and photo are always put.
        if (nickname != null)
            values.put("nick_name", nickname);
        values.put("photo", photo);
        if (sign != null)
            values.put("signature", sign);
        if (relation != null)
            values.put("contact_relation", relation);
        if (extrelation != null)
            values.put("ext_relation", extrelation);
        if (balllevel != null)
            values.put("handicap", balllevel);
        if (born != null)
            values.put("age", born);
        // Any coach value other than Y, null included, is stored as class 0.
        if (YES.equals(coach))
            values.put("class", 1);
        else
            values.put("class", 0);
        if (sex != null)
            values.put("sex", sex);

        return values;
    }

    public void saveToLocal(SharedPreferences sp) {
        Gson gson = new Gson();
        // Gson serializes every non-static, non-transient field, so the saved JSON carries all
        // profile fields.
        String json = gson.toJson(this);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_USER_INFO, json);
        // apply writes to disk in the background and does not report failure.
        editor.apply();
    }

    public boolean isSame(ContactInfo another) {
        // this.userid must not be null or this throws; the other fields go through isSameString,
        // so null and empty count as equal.
        return this.userid.equals(another.userid)
                && isSameString(this.relation, another.relation)
                && isSameString(this.aliasname, another.aliasname)
                && isSameString(this.born, another.born)
                && isSameString(this.balllevel, another.balllevel)
                && isSameString(this.sign, another.sign)
                && isSameString(this.photo, another.photo)
                && isSameString(this.sex, another.sex)
                && isSameString(this.nickname, another.nickname)
                && isSameString(this.extrelation, another.extrelation)
                && isSameString(this.coach, another.coach);
    }

    private boolean isSameString(String str1, String str2) {
        if (TextUtils.isEmpty(str1)) {
            return TextUtils.isEmpty(str2);
        } else {
            return str1.equals(str2);
        }
    }

    public static ContactInfo fromLocal(SharedPreferences sp) {
        ContactInfo info = null;
        String jsonStr = sp.getString(KEY_USER_INFO, null);
        // Returns null when nothing has been saved or after clearLocal.
        if (jsonStr != null) {
            Gson gson = new Gson();
            info = gson.fromJson(jsonStr, ContactInfo.class);
        }
        return info;
    }

    public static ContactInfo fromCursor(Cursor cursor) {
        ContactInfo contactInfo = new ContactInfo();
        // Columns: 1 user id, 2 relation, 3 alias name, 4 signature, 5 photo, 6 nick name, 7 ext
        // relation, 8 handicap, 9 age, 10 class, 11 sex.
        contactInfo.photo = cursor.getString(5);
        contactInfo.relation = cursor.getString(2);
        contactInfo.aliasname = cursor.getString(3);
        contactInfo.userid = cursor.getString(1);
        contactInfo.sign = cursor.getString(4);
        contactInfo.nickname = cursor.getString(6);
        contactInfo.extrelation = cursor.getString(7);
        contactInfo.balllevel = cursor.getString(8);
        contactInfo.born = cursor.getString(9);
        int clss = cursor.getInt(10);
        if (clss == 1){
            contactInfo.coach = "Y";
        }else {
            contactInfo.coach = "N";
        }
        contactInfo.sex = cursor.getString(11);
        return contactInfo;
    }

    public static void clearLocal(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KEY_USER_INFO);
        editor.apply();
    }

    /**
     * 获取图片路径
     * **/
    @Override
    public String getPhotoPath() {
        return photo;
    }

    /**
     * 获取显示的昵称
     * **/
    @Override
    public String getName() {
        // Falls back to the alias name when the real name is null or empty.
        return TextUtils.isEmpty(nickname) ? aliasname :nickname;
    }

    /**
     * 获取对应昵称下的id
     * **/
    @Override
    public String getId() {
        return userid;
    }
}
