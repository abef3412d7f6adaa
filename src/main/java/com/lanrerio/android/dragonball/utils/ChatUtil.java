/*
 * String helpers for chat session ids and @-mentions. Session ids are classed by their first
 * letter, and mentions appear in message text as "@[" + id or name + "]". Display names are looked
 * up first in ContactManager and then in MultiChatManager, and the current user's id and alias
 * come from UserManager.
 */
package com.lanrerio.android.dragonball.utils;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.HashSet;
import java.util.Set;

/**
 * 多人聊天对应关系-工具
 */
public class ChatUtil {

    /**
     * 是否多人聊天
     */
    public static boolean isMultiChat(String oppositeId) {
        // Both "g" and "t" prefixes count as multi-person: "t7" and "g7" give true, while "u7" or
        // null give false; isTeam accepts only "t".
        return !TextUtils.isEmpty(oppositeId) && (oppositeId.startsWith("g") || oppositeId.startsWith("t"));
    }

    /**
     * 群组
     */
    public static boolean isTeam(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) return false;
        if (sessionId.startsWith("t") == true) {
            return true;
        }
        return false;
    }

    /**
     * 聊天内容中查找@关系
     *
     * @param content 聊天内容
     */
    public static String[] findAtContent(String content) {
        Set<String> result = new HashSet<String>();
        int begin = content.indexOf("@[");
        while (begin > -1) {
            int end = content.indexOf("]", begin);
            if (end < 0) {
                break;
            }
            // Takes the text between "@[" and the first following "]". For example, "hi @[a] @[b]
            // @[a]" yields a and b once each, in no set order because a HashSet collects them. An
            // "@[" without a closing "]" ends the scan, and content must be non-null.
            String text = content.substring(begin + 2, end);
            result.add(text);
            begin = content.indexOf("@[", end);
        }
        String[] resultKeys = new String[result.size()];
        result.toArray(resultKeys);
        return resultKeys;
    }

    /**
     * 将消息中的"@[用户ID]"替换为"@[别名]"
     */
    public static String replaceAtMeStr(String oldStr) {

        String atme = "@[" + UserManager.getInstance().getUserId() + "]";
        if (oldStr.contains(atme)) {
            // Every occurrence of the user's own mention tag is replaced, not only the first.
            return oldStr.replace(atme, "@[" + UserManager.getInstance().getContactInfo().aliasname + "]");
        }
        return oldStr;

    }

    /**
     * 检查消息中是否@了我
     */
    public static boolean checkAtMe(String oldStr) {

        String atme = "@[" + UserManager.getInstance().getUserId() + "]";
        return oldStr.contains(atme);
    }

    /**
     * 某人@了你
     */
    public static String replaceSbAtMeStr(String userId, String content) {

        ContactInfo contact = ContactManager.getInstance().getContactInfo(userId);
        String name = null;

        if (contact != null) {
            // Falls back to aliasname only when nickname is null, so an empty nickname is kept. If
            // neither lookup finds an entry, name stays null and is still passed to the format
            // string.
            name = contact.nickname;
            if (name == null) {
                name = contact.aliasname;
            }
        }

        if (name == null) {
            MultichatContact mptichatcontact = MultiChatManager.getInstance().getMultichatContact(userId);
            if (mptichatcontact != null) {
                name = mptichatcontact.aliasname;
            }
        }

        return DragonBallApplication.getInstance().getString(R.string.sb_at_me,name,content);
    }

    /**
     * 获取联系人昵称
     */
    public static String getContactName(String userid, String defaultStr){
        String result = null;

        // 是联系人，直接显示其备注
        ContactInfo contact = ContactManager.getInstance().getContactInfo(userid);
        if (contact != null) {
            // Unlike replaceSbAtMeStr, an empty nickname here falls through to aliasname. An empty
            // result at each stage moves on to the next source, ending at defaultStr.
            if (TextUtils.isEmpty(contact.nickname)) {
                result = contact.aliasname;
            } else {
                result = contact.nickname;
            }
        }

        if (TextUtils.isEmpty(result) == false) {
            return result;
        }

        // 如果是群消息发送者且不是朋友的，直接显示群昵称aliasname
        MultichatContact multichatcontact = MultiChatManager.getInstance().getMultichatContact(userid);
        if (multichatcontact != null) {
            result = multichatcontact.aliasname;
        }

        if (TextUtils.isEmpty(result) == false) {
            return result;
        }

        return defaultStr;

    }
}
