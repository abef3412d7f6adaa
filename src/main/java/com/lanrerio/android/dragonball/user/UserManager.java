/*
 * Holds the signed-in user's state as one process-wide instance: credentials and user type, the
 * contact profile, and an ordered avatar list. All three are mirrored into the "account"
 * SharedPreferences so that the constructor can restore a session. Login, registration, password
 * change, avatar upload and reorder, profile update and photo fetch each start an async task
 * tagged with a request code and a request object. The ConnectionListener callbacks onSuccess,
 * onError and onException receive both back and dispatch on the code. A login, whether restored or
 * new, runs onLogIn to start contact, XMPP and group-chat services; logout clears every stored
 * piece and disconnects XMPP.
 */
package com.lanrerio.android.dragonball.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.AvatarInfo;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GetPhotoRequest;
import com.lanrerio.android.dragonball.bean.net.GetPhotoResponse;
import com.lanrerio.android.dragonball.bean.net.LogInRequest;
import com.lanrerio.android.dragonball.bean.net.LogInResponse;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.bean.net.OrderFileRequest;
import com.lanrerio.android.dragonball.bean.net.ProfileResponse;
import com.lanrerio.android.dragonball.bean.net.RegisteRequest;
import com.lanrerio.android.dragonball.bean.net.SetProfileRequest;
import com.lanrerio.android.dragonball.contact.ContactService;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.thread.UpdateDataAsyncTask;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.lanrerio.android.dragonball.xmpp.XmppService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager implements ConnectionListener {
    /**
     * SharedPreferences file that stores the auth info, the contact info and the avatar JSON
     * array; logout removes all three from it.
     */
    private static final String SP_NAME = "account";
    /**
     * The keys below name the fields of each avatar entry in the stored JSON array: order,
     * server-relative path and an optional local Uri string.
     */
    private static final String KEY_AVATAR_LIST = "avatar_list";
    private static final String KEY_PATH = "path";
    private static final String KEY_LOCAL = "local";
    private static final String KEY_ORDER = "order";

    // Upload requests use this offset plus the add/set avatar request code
    private static final int REQUEST_CODE_UPLOAD_AVATAR = 100;
    /**
     * Codes below the upload offset go through the switch statements in the callbacks. Uploads
     * arrive as the offset plus a code, e.g. 100 + 2 = 102 for adding an avatar and 103 for
     * replacing one, and are recognised by being at least 100.
     */
    private static final int REQUEST_CODE_LOGIN = 0;
    private static final int REQUEST_CODE_REGISTE = 1;
    private static final int REQUEST_CODE_ADD_AVATAR = 2;
    private static final int REQUEST_CODE_SET_AVATAR = 3;

    private static final int REQUEST_CODE_SET_PROFILE = 4;
    private static final int REQUEST_CODE_ORDER_AVATAR = 5;
    private static final int REQUEST_CODE_GET_PHOTO = 6;
    private static final int REQUEST_CODE_SET_PWD = 7;

    /**
     * Used as a prefix joined to the userId in the global preferences, e.g. "init_contact" + "42",
     * so the contact cache is initialised once per user id.
     */
    private static final String KEY_INIT_CONTACT = "init_contact";

    public static final String HTTP_HOST = "http";

    public static final String FILE_HOST = "file";

    /**
     * Request object carried through an async task and back to the callbacks. Adding fills
     * tempAvatar and listener, setting also fills index, and reordering fills avatarList and
     * listener.
     */
    private class AvatarHolder {
        Bitmap tempAvatar;
        UploadAvatarListener listener;
        int index;
        List<AvatarInfo> avatarList;
    }

    /**
     * Notified for login, registration and password-change outcomes; reason is 0 for a server
     * error or the exception code passed to onException.
     */
    public interface LogInListener {
        void onLogInFailed(int reason, String msg);

        void onLogInSuccess();
    }

    public interface UploadAvatarListener {
        void onUploadAvatarFinish(boolean isSuccess, int reason, String msg);
    }

    public interface SetProfileListener {
        void onSetProfileFinish(boolean isSuccess, int reason, String msg);
    }

    /**
     * One-shot action stored by startLogIn, run by onSuccessAction and dropped by cancelLogIn.
     */
    public interface LoginAction {
        void onLoginSuccessAction();
    }

    /**
     * Created lazily by getInstance.
     */
    private static UserManager instance = null;

    /**
     * Weak references, so a pending request does not keep a listener alive; the list is emptied
     * after each login success, error or exception.
     */
    private ArrayList<WeakReference<LogInListener>> loginListenerList;
    private ArrayList<WeakReference<UserChangedListener>> userChangedListenerList;

    /**
     * Kept sorted by AvatarInfo's natural ordering; element 0 is the image fillAvatar shows. It is
     * usually replaced as a whole, but addAvatar appends and logout clears it in place.
     */
    private List<AvatarInfo> avatarList;

    /**
     * Replaced rather than edited on login and logout; isLogIn and isValidated read its userType.
     */
    private UserAuthorityInfo userAuthorityInfo = new UserAuthorityInfo();

    private ContactInfo contactInfo;

    /**
     * Profile sent by setProfile and waiting for the server; it becomes contactInfo only on
     * success.
     */
    private ContactInfo tempContactInfo;

    private LoginAction action;

    /**
     * A session is restored only when both auth info and contact info are found locally; only then
     * are onLogIn and the avatar load run. Auth info without contact info restores the credentials
     * but starts no services.
     */
    private UserManager() {
        loginListenerList = new ArrayList<WeakReference<LogInListener>>();
        avatarList = new ArrayList<AvatarInfo>();
        userChangedListenerList = new ArrayList<WeakReference<UserChangedListener>>();
        SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        UserAuthorityInfo info = UserAuthorityInfo.fromLocal(sp);
        if (info != null) {
            userAuthorityInfo = info;
            ContactInfo cInfo = ContactInfo.fromLocal(sp);
            if (cInfo != null) {
                contactInfo = cInfo;
                onLogIn();
                initAvatarList();
            }
        }

    }

    /**
     * Rebuilds the avatar list from the stored JSON array; a parse error leaves the current list
     * unchanged.
     */
    private void initAvatarList() {
        SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_AVATAR_LIST, null);
        if (jsonStr != null) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                int len = array.length();
                ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>();
                for (int i = 0; i < len; i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        AvatarInfo info = new AvatarInfo();
                        info.order = item.optInt(KEY_ORDER);
                        info.path = item.optString(KEY_PATH);
                        // local is set only when the key exists, so entries saved without a Uri
                        // keep null and fillAvatar falls back to the network image.
                        if (item.has(KEY_LOCAL)) {
                            info.local = Uri.parse(item.optString(KEY_LOCAL));
                        }
                        // Entries with an empty path are dropped, since the path names both the
                        // local file and the download source.
                        if (!TextUtils.isEmpty(info.path)) {
                            tempList.add(info);
                        }
                    }
                }
                // Sorted before publishing, so element 0 is the lowest order.
                Collections.sort(tempList);
                avatarList = tempList;

                checkAvatarList(tempList);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads on a background thread every avatar whose file is missing, writing to path +
     * ".tmp" and renaming only on success so an unfinished download never sits under the final
     * name. It sets local on the same AvatarInfo objects the list holds, so a later fillAvatar
     * picks up the local file.
     */
    private void checkAvatarList(final List<AvatarInfo> array) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < array.size(); i++) {
                    AvatarInfo info = array.get(i);
                    String path = Directories.getAvatarPath(info.path);
                    File file = new File(path);
                    // Files that already exist are skipped, and their local field is left as it
                    // was.
                    if (!file.exists()) {
                        boolean success = ConnectionProxy.httpGetFile("http://203.0.113.10/golf/" + info.path, path + ".tmp",
                                null, true);
                        if (success) {
                            File tFile = new File(path + ".tmp");
                            tFile.renameTo(file);
                            info.local = Uri.fromFile(file);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Appends without sorting, and appends one entry to the stored array instead of rewriting it;
     * a missing stored string starts a new array.
     */
    public void addAvatar(AvatarInfo info) {
        avatarList.add(info);
        try {
            SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String jsonStr = sp.getString(KEY_AVATAR_LIST, null);
            JSONArray array = null;
            if (jsonStr == null) {
                array = new JSONArray();
            } else {
                array = new JSONArray(jsonStr);
            }
            JSONObject object = new JSONObject();
            object.put(KEY_ORDER, info.order);
            object.put(KEY_PATH, info.path);
            if (info.local != null) {
                object.put(KEY_LOCAL, info.local.toString());
            }
            array.put(object);
            sp.edit().putString(KEY_AVATAR_LIST, array.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the stored array in the given order, then sorts the caller's list in place, keeps a
     * copy as the current list and starts downloads for missing files.
     */
    private void setAvatarList(List<AvatarInfo> avatarList) {
        try {
            SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            JSONArray array = new JSONArray();
            int sz = avatarList.size();
            for (int i = 0; i < sz; i++) {
                JSONObject object = new JSONObject();
                AvatarInfo info = avatarList.get(i);
                object.put(KEY_PATH, info.path);
                object.put(KEY_ORDER, info.order);
                if (info.local != null) {
                    object.put(KEY_LOCAL, info.local.toString());
                }
                array.put(object);
            }
            sp.edit().putString(KEY_AVATAR_LIST, array.toString()).apply();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Collections.sort(avatarList);
        this.avatarList = new ArrayList<AvatarInfo>(avatarList);
        checkAvatarList(avatarList);
    }

    /**
     * Created on first call; construction reads SharedPreferences and, for a restored session,
     * starts services.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Any user type other than GUEST counts as logged in.
     */
    public boolean isLogIn() {
        return userAuthorityInfo.userType != UserType.GUEST;
    }

    /**
     * True when the current userType equals any element, e.g. [USER] while USER gives true; a null
     * or empty array gives false.
     */
    public boolean isValidated(UserType[] typeArray) {
        boolean result = false;
        if (typeArray != null) {
            for (int i = 0; i < typeArray.length; i++) {
                synchronized (userAuthorityInfo) {
                    if (userAuthorityInfo.userType == typeArray[i]) {
                        result = true;
                        break;
                    }
                }

            }
        }

        return result;
    }

    /**
     * The UserAuthorityInfo holding phone and password is the request object; on success
     * handleUserAuthorityInfo fills in userId and type and makes it current. A null listener
     * yields a reference whose get() is null, which the notify loops skip.
     */
    void login(String phoneNumber, String pwd, LogInListener listener) {
        loginListenerList.add(new WeakReference<LogInListener>(listener));
        AbsConnectionAdapter<LogInResponse> adapter = new JsonConnectionAdapter<LogInResponse>(new LogInRequest(phoneNumber, pwd),
                LogInResponse.class);
        UserAuthorityInfo info = new UserAuthorityInfo();
        info.phoneNumber = phoneNumber;
        info.password = pwd;
        new NetAsyncTask(REQUEST_CODE_LOGIN, info, "http://203.0.113.10/golf/interface/loginInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shares login's success path, because REGISTE and LOGIN fall into the same case in onSuccess.
     */
    void registe(String phoneNumber, String pwd, String code, LogInListener listener) {
        loginListenerList.add(new WeakReference<LogInListener>(listener));
        AbsConnectionAdapter<LogInResponse> adapter = new JsonConnectionAdapter<LogInResponse>(new RegisteRequest(phoneNumber, pwd, code),
                LogInResponse.class);
        UserAuthorityInfo info = new UserAuthorityInfo();
        info.phoneNumber = phoneNumber;
        info.password = pwd;
        new NetAsyncTask(REQUEST_CODE_REGISTE, info, "http://203.0.113.10/golf/interface/registerInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success onSuccess starts a new login with the phone and password from the request object.
     * The listener added here stays in the list until that login ends, so it hears that login's
     * result.
     */
    void setPassword(String phoneNumber, String pwd, String code, LogInListener listener) {
        loginListenerList.add(new WeakReference<LogInListener>(listener));
        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(new RegisteRequest(phoneNumber, pwd, code),
                DBHttpResponse.class);
        UserAuthorityInfo info = new UserAuthorityInfo();
        info.phoneNumber = phoneNumber;
        info.password = pwd;
        new NetAsyncTask(REQUEST_CODE_SET_PWD, info, "http://203.0.113.10/golf/interface/updatepwdInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops pending listeners and the stored action only; tasks already running still finish, and
     * a successful one still applies the login.
     */
    void cancelLogIn() {
        loginListenerList.clear();
        action = null;
    }

    /**
     * The action is not cleared here, so each call runs it again.
     */
    void onSuccessAction() {
        if (action != null) {
            action.onLoginSuccessAction();
        }
    }

    /**
     * Launched from the application context, which needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    public void startLogIn(LoginAction action) {
        this.action = action;
        Context context = DragonBallApplication.getInstance();
        Intent i = new Intent(context, LogInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public String getUserId() {
        return userAuthorityInfo.userId;
    }

    public String getPassword() {
        return userAuthorityInfo.password;
    }

    public String getPhoneNumber() {
        return userAuthorityInfo.phoneNumber;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Shows element 0 of the list: the local Uri if set, otherwise the remote path through
     * ImageLoader, or the default drawable when the list is empty. An entry with neither leaves
     * the view unchanged.
     */
    public void fillAvatar(ImageView iv) {
        if (avatarList.size() == 0) {
            iv.setImageResource(R.drawable.default_avatar);
        } else {
            AvatarInfo info = avatarList.get(0);
            if (info.local != null) {
                // Clearing first makes ImageView reload when the same Uri now points to a
                // rewritten file, since setImageURI skips a Uri equal to the current one.
                iv.setImageURI(null);
                iv.setImageURI(info.local);
            } else if (!TextUtils.isEmpty(info.path)) {
                ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + info.path, iv);
            }

        }
    }

    boolean isAvatarNull() {
        return avatarList.size() == 0;
    }

    /**
     * Returns a copy of the list, but the AvatarInfo objects in it are the ones held here.
     */
    public List<AvatarInfo> getAvatarList() {
        return new ArrayList<AvatarInfo>(avatarList);
    }

    /**
     * Listeners are told before the reset, so they receive the outgoing userId with false. The
     * per-user contact-init flag in the global preferences is kept, so the same user logging in
     * again skips that initialisation.
     */
    public void logout() {
        notifyUserChanged(false);
        userAuthorityInfo = new UserAuthorityInfo();
        contactInfo = null;
        avatarList.clear();
        SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        UserAuthorityInfo.clearLocal(sp);
        ContactInfo.clearLocal(sp);
        sp.edit().remove(KEY_AVATAR_LIST).apply();
        Directories.clearAvatarFile();

        Intent i = new Intent(DragonBallApplication.getInstance(), XmppService.class);
        i.setAction("action_disconnection");
        DragonBallApplication.getInstance().startService(i);
    }

    /**
     * Scales to 1000x1000 whatever the source aspect ratio. On success saveAvatar writes the
     * bitmap to disk and addAvatar(AvatarInfo) appends the result.
     */
    public void addAvatar(Bitmap bm, UploadAvatarListener listener) {
        Bitmap tempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000, false);
        MultipartBitmapRequest request = new MultipartBitmapRequest();
        request.setData("userid", userAuthorityInfo.userId);
        request.setData("type", "H");
        request.setData("params", "");
        request.setData("uploadFile", tempAvatar);
        AvatarHolder holder = new AvatarHolder();
        holder.tempAvatar = tempAvatar;
        holder.listener = listener;
        new UpdateDataAsyncTask(REQUEST_CODE_UPLOAD_AVATAR + REQUEST_CODE_ADD_AVATAR, holder,
                "http://203.0.113.10/golf/interface/uploadOneFileInterface", request, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success the entry at index is replaced and the whole list is reordered on the server
     * before the listener hears the result.
     */
    public void setAvatar(Bitmap bm, int index, UploadAvatarListener listener) {
        Bitmap tempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000, false);
        MultipartBitmapRequest request = new MultipartBitmapRequest();
        request.setData("userid", userAuthorityInfo.userId);
        request.setData("type", "H");
        request.setData("params", "");
        request.setData("uploadFile", tempAvatar);
        AvatarHolder holder = new AvatarHolder();
        holder.tempAvatar = tempAvatar;
        holder.listener = listener;
        holder.index = index;
        new UpdateDataAsyncTask(REQUEST_CODE_UPLOAD_AVATAR + REQUEST_CODE_SET_AVATAR, holder,
                "http://203.0.113.10/golf/interface/uploadOneFileInterface", request, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the whole list; the current list and stored copy change only when the server accepts
     * it, through setAvatarList in onSuccess.
     */
    public void orderAvatar(List<AvatarInfo> avatarList, UploadAvatarListener listener) {
        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(new OrderFileRequest(
                OrderFileRequest.FileType.AVATAR, avatarList), DBHttpResponse.class);
        AvatarHolder holder = new AvatarHolder();
        holder.avatarList = avatarList;
        holder.listener = listener;
        new NetAsyncTask(REQUEST_CODE_ORDER_AVATAR, holder, "http://203.0.113.10/golf/interface/orderFileInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the local file at once, before the server answers, and renumbers the rest from 1;
     * e.g. deleting index 0 of three leaves orders 1 and 2. The renumbering changes AvatarInfo
     * objects shared with the current list, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    public void deleteAvatar(int index, UploadAvatarListener listener) {
        List<AvatarInfo> tempList = new ArrayList<AvatarInfo>(avatarList);
        AvatarInfo selectedAvatarInfo = tempList.get(index);
        tempList.remove(selectedAvatarInfo);
        if (!TextUtils.isEmpty(selectedAvatarInfo.path)) {
            File file = new File(Directories.getAvatarPath(selectedAvatarInfo.path));
            if (file.exists()) {
                file.delete();
            }
        }
        int sz = tempList.size();
        for (int i = 0; i < sz; i++) {
            AvatarInfo info = tempList.get(i);
            info.order = i + 1;
        }
        orderAvatar(tempList, listener);
    }

    /**
     * The listener travels as the request object. A second call before the first finishes
     * overwrites tempContactInfo, so whichever call succeeds commits the latest profile.
     */
    public void setProfile(ContactInfo cInfo, SetProfileListener listener) {
        ProfileResponse pResponse = ProfileResponse.fromContactInfo(cInfo);
        tempContactInfo = cInfo;
        AbsConnectionAdapter<ProfileResponse> adapter = new JsonConnectionAdapter<ProfileResponse>(new SetProfileRequest(pResponse),
                ProfileResponse.class);
        new NetAsyncTask(REQUEST_CODE_SET_PROFILE, listener, "http://203.0.113.10/golf/interface/setPersonalProfile", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the profile screen when a non-guest has no profile, e.g. after a login whose response
     * held none.
     */
    public void checkProfile() {
        if (userAuthorityInfo.userType != UserType.GUEST && contactInfo == null) {
            Context context = DragonBallApplication.getInstance();
            Intent i = new Intent(context, SetProfileActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObj, Object responseObj) {
        // The upload branch returns for the add and set codes; any other upload code falls through
        // to the switch below.
        if (requestCode >= REQUEST_CODE_UPLOAD_AVATAR) {
            AvatarHolder holder = (AvatarHolder) requestObj;
            // Saves the uploaded bitmap under the path the server returned before either case
            // runs.
            AvatarInfo info = saveAvatar(holder.tempAvatar, (MultipartBitmapResponse) responseObj);
            requestCode -= REQUEST_CODE_UPLOAD_AVATAR;
            switch (requestCode) {
            case REQUEST_CODE_ADD_AVATAR:
                addAvatar(info);
                holder.listener.onUploadAvatarFinish(true, 0, null);
                return;
            case REQUEST_CODE_SET_AVATAR:
                // Replaces the entry at holder.index, deletes the old file and renumbers; e.g.
                // setting index 1 of three gives the new entry order 2. The listener is told only
                // when the reorder request succeeds or fails.
                List<AvatarInfo> tempList = new ArrayList<AvatarInfo>(avatarList);
                AvatarInfo selectedAvatarInfo = tempList.get(holder.index);
                tempList.set(holder.index, info);
                if (!TextUtils.isEmpty(selectedAvatarInfo.path)) {
                    File file = new File(Directories.getAvatarPath(selectedAvatarInfo.path));
                    if (file.exists()) {
                        file.delete();
                    }
                }
                int sz = tempList.size();
                for (int i = 0; i < sz; i++) {
                    AvatarInfo avatarInfo = tempList.get(i);
                    avatarInfo.order = i + 1;
                }
                orderAvatar(tempList, holder.listener);
                return;
            default:
                break;

            }
        }

        // Regular request codes; GET_PHOTO carries no listener, so it updates state silently.
        switch (requestCode) {
        case REQUEST_CODE_LOGIN:
        case REQUEST_CODE_REGISTE:
            LogInResponse liResponse = (LogInResponse) responseObj;
            handleUserAuthorityInfo(requestObj, liResponse);
            break;
        case REQUEST_CODE_ORDER_AVATAR:
            AvatarHolder holder = (AvatarHolder) requestObj;
            setAvatarList(holder.avatarList);
            holder.listener.onUploadAvatarFinish(true, 0, null);
            break;
        // Commits the pending profile and persists it before telling the listener.
        case REQUEST_CODE_SET_PROFILE:
            contactInfo = tempContactInfo;
            tempContactInfo = null;
            SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            contactInfo.saveToLocal(sp);
            SetProfileListener listener = (SetProfileListener) requestObj;
            listener.onSetProfileFinish(true, 0, null);
            break;
        // The server's photo list replaces the single seeded avatar built in
        // handleUserAuthorityInfo; null rows keep that avatar.
        case REQUEST_CODE_GET_PHOTO:
            List<AvatarInfo> plist = ((GetPhotoResponse) responseObj).rows;
            if (plist != null) {
                setAvatarList(plist);
            }
            break;
        // A new login with the stored credentials, whose outcome reaches the listeners registered
        // by setPassword.
        case REQUEST_CODE_SET_PWD:
            UserAuthorityInfo info = (UserAuthorityInfo) requestObj;
            login(info.phoneNumber, info.password, null);
            break;
        default:
            break;
        }
    }

    @Override
    public void onError(int requestCode, Object requestObj, DBHttpResponse response) {
        // Upload failures report reason 0 with the server message; GET_PHOTO errors fall to the
        // default case and change nothing.
        if (requestCode >= REQUEST_CODE_UPLOAD_AVATAR) {
            AvatarHolder holder = (AvatarHolder) requestObj;
            holder.listener.onUploadAvatarFinish(false, 0, response.msg);
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_LOGIN:
        case REQUEST_CODE_REGISTE:
        case REQUEST_CODE_SET_PWD:
            // Every live login listener is told, then the list is emptied so a later request
            // starts fresh.
            for (int i = 0; i < loginListenerList.size(); i++) {
                WeakReference<LogInListener> ref = loginListenerList.get(i);
                if (ref.get() != null) {
                    ref.get().onLogInFailed(0, response.msg);
                }
            }
            loginListenerList.clear();
            break;
        case REQUEST_CODE_SET_PROFILE:
            SetProfileListener listener = (SetProfileListener) requestObj;
            listener.onSetProfileFinish(false, 0, response.msg);
            break;
        case REQUEST_CODE_ORDER_AVATAR:
            AvatarHolder holder = (AvatarHolder) requestObj;
            holder.listener.onUploadAvatarFinish(false, 0, response.msg);
            break;
        default:
            break;
        }
    }

    @Override
    public void onException(int requestCode, Object requestObj, int e) {
        // Mirrors onError, but passes the exception code as reason and a null message.
        if (requestCode >= REQUEST_CODE_UPLOAD_AVATAR) {
            AvatarHolder holder = (AvatarHolder) requestObj;
            holder.listener.onUploadAvatarFinish(false, e, null);
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_LOGIN:
        case REQUEST_CODE_REGISTE:
        case REQUEST_CODE_SET_PWD:
            for (int i = 0; i < loginListenerList.size(); i++) {
                WeakReference<LogInListener> ref = loginListenerList.get(i);
                if (ref.get() != null) {
                    ref.get().onLogInFailed(e, null);
                }
            }
            loginListenerList.clear();
            break;
        case REQUEST_CODE_SET_PROFILE:
            SetProfileListener listener = (SetProfileListener) requestObj;
            listener.onSetProfileFinish(false, e, null);
            break;
        case REQUEST_CODE_ORDER_AVATAR:
            AvatarHolder holder = (AvatarHolder) requestObj;
            holder.listener.onUploadAvatarFinish(false, e, null);
            break;
        default:
            break;
        }
    }

    /**
     * Replays the current state at once with true when logged in, so a new listener need not query
     * it; null is ignored.
     */
    public void registeUserChangeListener(UserChangedListener listener) {
        if (listener != null) {
            userChangedListenerList.add(new WeakReference<UserChangedListener>(listener));
            if (isLogIn()) {
                listener.onUserChanged(userAuthorityInfo.userId, true);
            }
        }
    }

    /**
     * Removes only the first matching entry and prunes nothing else; a null argument matches, and
     * so removes, the first cleared reference.
     */
    public void unregisteUserChangeListener(UserChangedListener listener) {
        int sz = userChangedListenerList.size();
        for (int i = 0; i < sz; i++) {
            UserChangedListener l = userChangedListenerList.get(i).get();
            if (listener == l) {
                userChangedListenerList.remove(i);
                break;
            }
        }

    }

    /**
     * Iterates backwards so remove(i) does not shift entries still to be visited; cleared
     * references are pruned on the way.
     */
    private void notifyUserChanged(boolean loginIn) {
        int sz = userChangedListenerList.size();
        for (int i = sz - 1; i > -1; i--) {
            UserChangedListener l = userChangedListenerList.get(i).get();
            if (l == null) {
                userChangedListenerList.remove(i);
            } else {
                l.onUserChanged(userAuthorityInfo.userId, loginIn);
            }
        }
    }

    /**
     * Order matters: persist the credentials, swap them in, notify user listeners, start services,
     * tell login listeners, then store the profile and seed the avatar list. The seeded avatar is
     * set after login listeners are told.
     */
    private void handleUserAuthorityInfo(Object requestObj, LogInResponse liResponse) {
        UserAuthorityInfo info = (UserAuthorityInfo) requestObj;
        info.userId = liResponse.userId;
        info.userType = UserType.USER;
        contactInfo = liResponse.profile;
        SharedPreferences sp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        info.saveToLocal(sp);
        synchronized (userAuthorityInfo) {
            userAuthorityInfo = info;
        }
        notifyUserChanged(true);
        onLogIn();
        for (int i = 0; i < loginListenerList.size(); i++) {
            WeakReference<LogInListener> ref = loginListenerList.get(i);
            if (ref.get() != null) {
                ref.get().onLogInSuccess();
            }
        }
        loginListenerList.clear();
        // With no profile in the response contactInfo stays null and the avatar list is not
        // seeded; checkProfile then opens the profile screen.
        if (contactInfo != null) {
            contactInfo.saveToLocal(sp);
            if (!TextUtils.isEmpty(contactInfo.photo)) {
                // Seeds a one-entry list from the profile photo so an avatar shows at once, then
                // asks for the full photo wall, which replaces it in onSuccess.
                ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>();
                AvatarInfo item = new AvatarInfo();
                item.order = 1;
                item.path = contactInfo.photo;
                tempList.add(item);
                avatarList = tempList;
                checkAvatarList(tempList);
                AbsConnectionAdapter<GetPhotoResponse> photoAdapter = new JsonConnectionAdapter<GetPhotoResponse>(new GetPhotoRequest(
                        userAuthorityInfo.userId, GetPhotoRequest.PhotoType.PHOTOWALL), GetPhotoResponse.class);
                new NetAsyncTask(REQUEST_CODE_GET_PHOTO, null, "http://203.0.113.10/golf/interface/getFilePathInterface", photoAdapter,
                        this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the file named by the server path. local is set
     * unless an exception occurs first, e.g. the file cannot be opened, in which case fillAvatar
     * falls back to the network path.
     */
    private AvatarInfo saveAvatar(Bitmap tempAvatar, MultipartBitmapResponse response) {
        File file = new File(Directories.getAvatarPath(response.path));
        FileOutputStream fOutStream = null;
        AvatarInfo result = new AvatarInfo();
        result.path = response.path;
        try {
            // Creates the avatar directory, since logout removes the avatar files.
            file.getParentFile().mkdirs();
            fOutStream = new FileOutputStream(file);
            // 把位图输出到指定的文件中
            if (tempAvatar.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream)) {
                fOutStream.flush();
            }
            result.local = Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOutStream != null) {
                try {
                    fOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Runs on restore and on every login. Contact cache initialisation happens once per userId,
     * guarded by the global flag; the XMPP connection, cache load, cache update and group chat
     * start every time.
     */
    private void onLogIn() {
        SharedPreferences sp = SharedPreferencesManager.getInstance().getGlobalSharedPreference();
        if (!sp.getBoolean(KEY_INIT_CONTACT + userAuthorityInfo.userId, false)) {
            Intent i1 = new Intent(DragonBallApplication.getInstance(), ContactService.class);
            i1.setAction("action_init_contact_cache");
            DragonBallApplication.getInstance().startService(i1);
            sp.edit().putBoolean(KEY_INIT_CONTACT + userAuthorityInfo.userId, true).apply();
        }

        Intent i2 = new Intent(DragonBallApplication.getInstance(), XmppService.class);
        i2.setAction("action_create_connection");
        DragonBallApplication.getInstance().startService(i2);
        Intent i3 = new Intent(DragonBallApplication.getInstance(), ContactService.class);
        i3.setAction("action_load_contact_cache");
        DragonBallApplication.getInstance().startService(i3);
        Intent i4 = new Intent(DragonBallApplication.getInstance(), ContactService.class);
        i4.setAction("action_update_contact_cahce");
        DragonBallApplication.getInstance().startService(i4);
        Intent i5 = new Intent(DragonBallApplication.getInstance(), GolfService.class);
        i5.setAction("init_multichat");
        DragonBallApplication.getInstance().startService(i5);
    }

}
