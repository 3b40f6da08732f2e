// Stand-in for the Hikvision player SDK (not served). It keeps the player's state and answers from
// its input, but decodes no video and opens no connection: pictures are blank, records are empty.
package com.hikvision.open.hikvideoplayer;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;

class StandInHikVideoPlayer implements HikVideoPlayer {

    static final int ERROR_URL = 0x11;
    static final int ERROR_TIME = 0x12;
    static final int ERROR_STATE = 0x13;
    static final int ERROR_FILE = 0x14;

    private SurfaceTexture mSurfaceTexture;
    private boolean mPlaying;
    private boolean mLive;
    private boolean mPaused;
    // Playback: the shown time, as of mPositionSince (System.currentTimeMillis()).
    private long mPosition;
    private long mPositionSince;
    private boolean mSound;
    private boolean mHardDecode;
    private boolean mSmartDetect;
    private OutputStream mRecord;
    private boolean mTalking;
    private int mLastError;

    @Override
    public synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public synchronized boolean startRealPlay(String url, HikVideoPlayerCallback callback) {
        if (!accepted(url)) {
            return false;
        }
        play(true, 0);
        callback.onPlayerStatus(HikVideoPlayerCallback.Status.SUCCESS, -1);
        return true;
    }

    @Override
    public synchronized boolean startPlayback(String url, String beginTime, String endTime, HikVideoPlayerCallback callback) {
        if (!accepted(url)) {
            return false;
        }
        Long begin = parse(beginTime);
        if (begin == null || parse(endTime) == null) {
            return false;
        }
        play(false, begin);
        callback.onPlayerStatus(HikVideoPlayerCallback.Status.SUCCESS, -1);
        return true;
    }

    @Override
    public synchronized boolean seekAbsPlayback(String time, HikVideoPlayerCallback callback) {
        if (!mPlaying || mLive) {
            return refuse(ERROR_STATE);
        }
        Long position = parse(time);
        if (position == null) {
            return false;
        }
        mPosition = position;
        mPositionSince = System.currentTimeMillis();
        return true;
    }

    @Override
    public synchronized boolean stopPlay() {
        if (!mPlaying) {
            return refuse(ERROR_STATE);
        }
        if (mRecord != null) {
            stopRecord();
        }
        mPlaying = false;
        return true;
    }

    @Override
    public synchronized boolean pause() {
        if (!mPlaying || mLive || mPaused) {
            return refuse(ERROR_STATE);
        }
        mPosition = getOSDTime();
        mPaused = true;
        return true;
    }

    @Override
    public synchronized boolean resume() {
        if (!mPaused) {
            return refuse(ERROR_STATE);
        }
        mPositionSince = System.currentTimeMillis();
        mPaused = false;
        return true;
    }

    @Override
    public synchronized boolean enableSound(boolean enable) {
        if (!mPlaying) {
            return refuse(ERROR_STATE);
        }
        mSound = enable;
        return true;
    }

    @Override
    public synchronized void setHardDecodePlay(boolean enable) {
        mHardDecode = enable;
    }

    @Override
    public synchronized void setSmartDetect(boolean enable) {
        mSmartDetect = enable;
    }

    @Override
    public synchronized long getOSDTime() {
        if (!mPlaying) {
            throw new IllegalStateException("nothing is playing");
        }
        if (mLive) {
            return System.currentTimeMillis();
        }
        // Playback time runs on the wall clock from the begin or seek time, and endTime is only
        // parsed, never used. For example, 5 s after a seek it is seek time + 5000 ms. The real
        // player instead reads this time from the frames it decodes from the stream.
        return mPaused ? mPosition : mPosition + System.currentTimeMillis() - mPositionSince;
    }

    @Override
    public synchronized boolean capturePicture(String path) {
        if (!mPlaying) {
            return refuse(ERROR_STATE);
        }
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, out) || refuse(ERROR_FILE);
        } catch (IOException e) {
            return refuse(ERROR_FILE);
        }
    }

    @Override
    public synchronized boolean startRecord(String path) {
        if (!mPlaying || mRecord != null) {
            return refuse(ERROR_STATE);
        }
        try {
            mRecord = new FileOutputStream(path);
            return true;
        } catch (IOException e) {
            return refuse(ERROR_FILE);
        }
    }

    @Override
    public synchronized boolean stopRecord() {
        if (mRecord == null) {
            return refuse(ERROR_STATE);
        }
        try {
            mRecord.close();
            return true;
        } catch (IOException e) {
            return refuse(ERROR_FILE);
        } finally {
            mRecord = null;
        }
    }

    @Override
    public synchronized boolean startVoiceTalk(String url, HikVideoPlayerCallback.VoiceTalkCallback callback) {
        if (!accepted(url)) {
            return false;
        }
        if (mTalking) {
            return refuse(ERROR_STATE);
        }
        mTalking = true;
        callback.onTalkStatus(HikVideoPlayerCallback.Status.SUCCESS, -1);
        return true;
    }

    @Override
    public synchronized boolean stopVoiceTalk() {
        if (!mTalking) {
            return refuse(ERROR_STATE);
        }
        mTalking = false;
        return true;
    }

    @Override
    public synchronized int getLastError() {
        return mLastError;
    }

    private void play(boolean live, long position) {
        mPlaying = true;
        mLive = live;
        mPaused = false;
        mPosition = position;
        mPositionSince = System.currentTimeMillis();
    }

    /** A stream url is an rtsp URI. */
    private boolean accepted(String url) {
        try {
            return "rtsp".equalsIgnoreCase(new URI(url).getScheme()) || refuse(ERROR_URL);
        } catch (Exception e) {
            return refuse(ERROR_URL);
        }
    }

    /** Epoch milliseconds of a time, or null (with ERROR_TIME) when it doesn't parse. */
    private Long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(time).getTime();
        } catch (Exception e) {
            refuse(ERROR_TIME);
            return null;
        }
    }

    private boolean refuse(int error) {
        mLastError = error;
        return false;
    }
}
