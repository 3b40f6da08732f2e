// Stand-in for the Hikvision player SDK (not served): the player's interface.
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;

/**
 * One player. Every method that answers false sets getLastError().
 */
public interface HikVideoPlayer {

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    boolean startRealPlay(String url, HikVideoPlayerCallback callback);

    /**
     * Times are "yyyy-MM-dd'T'HH:mm:ss.SSSXXX".
     */
    boolean startPlayback(String url, String beginTime, String endTime, HikVideoPlayerCallback callback);

    boolean seekAbsPlayback(String time, HikVideoPlayerCallback callback);

    boolean stopPlay();

    boolean pause();

    boolean resume();

    boolean enableSound(boolean enable);

    void setHardDecodePlay(boolean enable);

    void setSmartDetect(boolean enable);

    /**
     * Epoch milliseconds of the shown frame; throws when nothing plays.
     */
    long getOSDTime();

    boolean capturePicture(String path);

    boolean startRecord(String path);

    boolean stopRecord();

    boolean startVoiceTalk(String url, HikVideoPlayerCallback.VoiceTalkCallback callback);

    boolean stopVoiceTalk();

    int getLastError();
}
