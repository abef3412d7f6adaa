/*
 * Plays audio from either a file path or a raw app resource through one shared MediaPlayer, held
 * by a single instance created on demand. Each play call first runs stopPlayAudio, which releases
 * the previous player, puts the audio mode and speakerphone setting back, and undoes any volume
 * boost. For chat messages it also records the playing message id and drives an AnimationDrawable.
 * The previous message's animation is stopped on a switch, and the current one is reset when
 * playback ends, fails or cannot start. The player's completion and error callbacks lead back into
 * stopPlayAudio.
 */
package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.bean.ChatMessage;

import java.io.File;
import java.io.IOException;

/**
 * 音频播放
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String LOG_TAG = "AudioPlayer";

    private static AudioPlayer instance;

    private MediaPlayer mAudioPlayer;
    PowerManager.WakeLock mWakeLock;

    public static final int BUTTON_STATUS_PLAY = 0;
    public static final int BUTTON_STATUS_PAUSE = 1;

    private long msgId = 0;

    private AnimationDrawable animation = null;

    private AudioPlayer() {
    }

    /**
     * Created on first call and reused afterwards; its field initializers read the application
     * instance, so that must exist first.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * 返回当前音频是否正在播放
     */
    public boolean isPlaying(long msgId) {
        boolean ret = false;
        try {
            // True only when msgId matches the last message started, the player exists, and it
            // reports playing; an IllegalStateException from isPlaying leaves the result false.
            if (this.msgId == msgId) {
                if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return ret;

    }

    private Context context = DragonBallApplication.getInstance();
    private AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Speakerphone state captured at the start of each path-based play and applied again by reset.
     */
    private boolean currSpeakerphoneOn = false;

    /**
     * Volume level from before raiseVolume changed it; only meaningful while mCurrentVolumeChanged
     * is true.
     */
    int mCurrentVolume;
    boolean mCurrentVolumeChanged = false;

    private void raiseVolume() {
        AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int now = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer math sets the target at three quarters of max: with max 15 the target is 11, so
        // a level of 8 is raised to 11 and 8 is remembered, while 12 is left alone and nothing is
        // recorded.
        if (now < max * 3 / 4) {
            LogUtil.i(LOG_TAG, "raise volume from " + now + " to " + max * 3 / 4);
            mCurrentVolume = now;
            mCurrentVolumeChanged = true;
            aMgr.setStreamVolume(AudioManager.STREAM_MUSIC, max * 3 / 4, 0);
        }
    }

    private void recoverVolume() {
        // The flag is cleared before restoring, so a later stopPlayAudio does not set the volume
        // again.
        if (mCurrentVolumeChanged) {
            mCurrentVolumeChanged = false;
            LogUtil.i(LOG_TAG, "recover volume to " + mCurrentVolume);
            AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            aMgr.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        }
    }

    /**
     * 播放音频文件
     */
    public void startPlayAudioMessage(final ChatMessage msg, AnimationDrawable anim) {
        // With no local file nothing happens, not even the message id update; anim must be
        // non-null because it is started unconditionally below.
        if (!TextUtils.isEmpty(msg.mime.localPath)) {
            this.msgId = msg.id;

            // 上一个
            if (animation != null) {
                // Returns the previous message's animation to its first frame before switching to
                // the new one.
                animation.stop();
                animation.selectDrawable(0);
            }

            animation = anim;

            // 开始播放
            animation.start();

            playAudio(msg.mime.localPath);
            // playAudio leaves the player null when MediaPlayer.create fails, so the animation is
            // stopped at once instead of running with no sound.
            if (mAudioPlayer == null) {
                animation.stop();
                animation.selectDrawable(0);
                animation = null;
            }
        }
    }

    /**
     * 播放音频文件
     */
    public void playAudio(int rId) {
        stopPlayAudio();

        AssetFileDescriptor afd = context.getResources().openRawResourceFd(
                rId);
        if (afd == null) {
            return;
        }

        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            mAudioPlayer.setOnCompletionListener(this);
            mAudioPlayer.setOnErrorListener(this);
            // This path plays on the ring stream and lets the ringer mode decide whether it
            // sounds; it does not touch the music volume or speakerphone state.
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mAudioPlayer.prepare();

            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);

            int ringerMode = audioManager.getRingerMode();
            // In silent or vibrate mode the prepared player is released without starting, so the
            // sound is skipped.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT
                    || AudioManager.RINGER_MODE_VIBRATE == ringerMode) {
                mAudioPlayer.release();
            } else {
                mAudioPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so
                // closing it here is allowed even while playback runs.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void playAudio(String path) {
        stopPlayAudio();

        File file = new File(path);
        // create returns a prepared player, or null when the file cannot be opened or decoded.
        mAudioPlayer = MediaPlayer.create(context, Uri.fromFile(file));
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        if (mWakeLock != null && mAudioPlayer!=null) {
            // The timeout is the clip length plus five seconds, e.g. a 3000 ms clip holds the lock
            // for 8000 ms, keeping the screen on, possibly dimmed, for that time.
            mWakeLock.acquire(5000 + mAudioPlayer.getDuration());
        }

        if (mAudioPlayer != null) {
            // Only a completion listener is set on this path, so the end of playback runs
            // onCompletion.
            mAudioPlayer.setOnCompletionListener(this);

            // 保存当前状态,reset的时候要用到
            currSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            int currMode = mAudioManager.getMode();
            LogUtil.d(LOG_TAG, "currSpeakerphoneOn = " + currSpeakerphoneOn
                    + ", currMode = " + currMode);

            // 设置播放状态
            mAudioManager.setMode(AudioManager.MODE_NORMAL);

            try {
                // The volume is raised just before starting, and stopPlayAudio later restores it.
                raiseVolume();
                mAudioPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPlayAudio() {
        if (mAudioPlayer != null) {
            try {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.stop();
                }
                if (mAudioPlayer != null) {
                    mAudioPlayer.release();
                    mAudioPlayer = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Runs even when no player existed, so audio mode, speakerphone and volume are put back on
        // every play call and callback.
        reset();
        recoverVolume();
    }

    private void reset() {
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Reapplies the value captured by the last path-based play; before any such play it is
            // false.
            mAudioManager.setSpeakerphoneOn(currSpeakerphoneOn);
        }
    }

    /**
     * 播放结束
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (animation != null) {
                animation.stop();
                animation.selectDrawable(0);
                animation = null;
            }
            stopPlayAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            if (animation != null) {
                animation.stop();
                animation.selectDrawable(0);
                animation = null;
            }
            stopPlayAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false after the cleanup, reporting the error to MediaPlayer as not handled.
        return false;
    }
}
