// Stand-in for the Hikvision player SDK (not served): hands out players.
package com.hikvision.open.hikvideoplayer;

public class HikVideoPlayerFactory {

    public static HikVideoPlayer provideHikVideoPlayer() {
        return new StandInHikVideoPlayer();
    }
}
