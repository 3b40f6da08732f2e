// Stand-in for the Hikvision player SDK (not served): the player's status callbacks.
package com.hikvision.open.hikvideoplayer;

/**
 * Told of the status of live view and playback; a start that worked reports SUCCESS with -1.
 */
public interface HikVideoPlayerCallback {

    enum Status {
        SUCCESS,
        FAILED
    }

    void onPlayerStatus(Status status, int errorCode);

    /**
     * Told of the status of a voice intercom.
     */
    interface VoiceTalkCallback {

        void onTalkStatus(Status status, int errorCode);
    }
}
