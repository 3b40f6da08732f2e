/*
 * Exposes a native video player to Weex/uni-app pages as a component that draws into a TextureView
 * and answers JS calls for live view, playback by time range, seeking, pausing, sound, snapshots,
 * recording and voice intercom. Each JS method calls the one shared player and reports back
 * through a kept-alive callback with the payload {value, error}, where error holds the caught
 * exception message. Most calls run on a new background thread, while the snapshot and recording
 * calls run on the caller's thread. Player and intercom status changes come back through the
 * callback interfaces and are fired as "player" and "intercomClient" events on the main thread.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.open.hikvideoplayer.HikVideoPlayer;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the Weex component, the player's status and intercom listener, and the surface listener
 * of its own host view, so one object links the page, the player and the drawing surface.
 */
public class HikVideoPlayerWXComponent extends WXComponent<TextureView> implements HikVideoPlayerCallback, HikVideoPlayerCallback.VoiceTalkCallback, TextureView.SurfaceTextureListener {

    /**
     * Bound to the main looper so that status callbacks, which may arrive on any thread, fire
     * their page events on the UI thread.
     */
    private Handler mHandler;
    /**
     * One player per component, created in the constructor and shared by every JS method and
     * background thread here; destroy stops it.
     */
    private HikVideoPlayer mPlayer;

    public HikVideoPlayerWXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mHandler = new Handler(Looper.getMainLooper());
        // The player exists before the host view does, so its surface is supplied later, either by
        // the start calls or by onSurfaceTextureAvailable.
        mPlayer = HikVideoPlayerFactory.provideHikVideoPlayer();
    }

    /**
     * 必须添加 (使用HikVideoPlayer)
     */
    @Override
    protected TextureView initComponentHostView(Context context) {
        // Returned as the host view; getHostView() in the start calls reads its current
        // SurfaceTexture.
        TextureView textureView = new TextureView(context);
        // The component registers as the listener, so a surface that becomes available later still
        // reaches the player.
        textureView.setSurfaceTextureListener(HikVideoPlayerWXComponent.this);
        return textureView;
    }

    @JSMethod
    public void startRealPlay(final String url, final JSCallback jsCallback) {
        //传递surface
        mPlayer.setSurfaceTexture(getHostView().getSurfaceTexture());
        // Playing runs on a new thread so the JS caller is not blocked. The surface is handed over
        // on the calling thread before that thread starts, and again once it becomes available.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result stays false unless the player call returns normally, so an exception
                // is reported as value false with the message in error.
                boolean result = false;
                String message = "";
                try {
                    result = mPlayer.startRealPlay(url,HikVideoPlayerWXComponent.this);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                // invokeAndKeepAlive lets the page's callback be invoked again later instead of
                // being dropped after one use.
                jsCallback.invokeAndKeepAlive(data);
                if (!result) {
                    // A failed start is also pushed as a FAILED "player" event carrying the
                    // player's last error code, so event listeners learn of it as well as the
                    // callback.
                    onPlayerStatus(HikVideoPlayerCallback.Status.FAILED, mPlayer.getLastError());
                }
            }
        }).start();

    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into ISO-8601 form with milliseconds and an offset; on
     * a parse failure or null input it logs the error and returns the empty string, which is then
     * passed to the player as is.
     */
    private String getTimeStr(String timeStr) {
        String offsetTimeStr = "";
        try {
            //beginTime===> 标准时间类型
            SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The ".000+08:00" tail is quoted literal text in the pattern, so every result ends
            // with zero milliseconds and that fixed offset whatever the device's time zone; both
            // formatters parse and format in the default zone, so the clock fields come out
            // unchanged.
            SimpleDateFormat offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + ".000+08:00");
            Date date = plainFormat.parse(timeStr);
            offsetTimeStr = offsetFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offsetTimeStr;
    }

    @JSMethod
    public void startPlayback(final String url, final String beginTime, final String endTime, final JSCallback jsCallback) {
        //传递surface
        mPlayer.setSurfaceTexture(getHostView().getSurfaceTexture());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    // Begin and end times go through getTimeStr, so the page passes plain
                    // "yyyy-MM-dd HH:mm:ss" strings and the player gets the offset form.
                    result = mPlayer.startPlayback(url, getTimeStr(beginTime), getTimeStr(endTime), HikVideoPlayerWXComponent.this);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
                if (!result) {
                    // As with live view, a false result also fires a FAILED "player" event.
                    onPlayerStatus(HikVideoPlayerCallback.Status.FAILED, mPlayer.getLastError());
                }
            }
        }).start();
    }

    /**
     * Seeks within a running playback to an absolute time given in the same plain format as
     * startPlayback; a failure is reported only through the callback, with no status event.
     */
    @JSMethod
    public void seekToTime(final String time, final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    // The component is passed again as listener so later status changes of the
                    // seek reach onPlayerStatus.
                    result = mPlayer.seekAbsPlayback(getTimeStr(time), HikVideoPlayerWXComponent.this);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @JSMethod
    public void stopPlay(final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    // Stops whichever live view or playback is running; recording and intercom are
                    // stopped separately, except in destroy.
                    result = mPlayer.stopPlay();
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @JSMethod
    public void pause(final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    result = mPlayer.pause();
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @JSMethod
    public void resume(final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    result = mPlayer.resume();
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @JSMethod
    public void enableSound(final boolean enable, final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    // Turns audio output of the current stream on or off; the callback carries the
                    // player's boolean answer.
                    result = mPlayer.enableSound(enable);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    /**
     * Passes the decoding choice straight to the player with no callback; an exception is only
     * logged.
     */
    @JSMethod
    public void setHardDecodePlay(final boolean enable) {
        try {
            mPlayer.setHardDecodePlay(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like setHardDecodePlay, this returns nothing to the page and only logs an exception.
     */
    @JSMethod
    public void setSmartDetect(final boolean enable) {
        try {
            mPlayer.setSmartDetect(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void getOSDTime(final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "";
                String osdTime = "";
                try {
                    // The player's on-screen time is read as epoch milliseconds and formatted in
                    // the device's default time zone as "yyyy-MM-dd HH:mm:ss".
                    long time = mPlayer.getOSDTime();
                    Date date = new Date(time);
                    SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    osdTime = format.format(date);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", osdTime);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    /**
     * Runs on the JS caller's thread; param must hold String entries "filePath" (a directory) and
     * "fileName".
     */
    @JSMethod
    public void capturePicture(HashMap param, final JSCallback jsCallback) {
        String filePath = "";
        String fileName = "";
        try {
            // A value that is not a String throws ClassCastException here, which is logged, and
            // the paths stay as they were.
            filePath = (String) param.get("filePath");
            fileName = (String) param.get("fileName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean result = false;
        String message = "";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // Creates the directory and any missing parents before the player writes the image
                // into it.
                file.mkdirs();
            }
            // Directory and name are joined with a plain "/" separator, so a directory "/a/b" and
            // name "c.jpg" give "/a/b/c.jpg".
            filePath = filePath + "/" + fileName;
            result = mPlayer.capturePicture(filePath);
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }

        JSONObject data = new JSONObject();
        data.put("value", result);
        data.put("error", message);
        jsCallback.invokeAndKeepAlive(data);
    }

    /**
     * Takes the same param keys and builds the output path the same way as capturePicture, then
     * starts writing the stream into that file.
     */
    @JSMethod
    public void startRecord(HashMap param, final JSCallback jsCallback) {
        String filePath = "";
        String fileName = "";
        try {
            filePath = (String) param.get("filePath");
            fileName = (String) param.get("fileName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean result = false;
        String message = "";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath = filePath + "/" + fileName;
            result = mPlayer.startRecord(filePath);
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }

        JSONObject data = new JSONObject();
        data.put("value", result);
        data.put("error", message);
        jsCallback.invokeAndKeepAlive(data);
    }

    /**
     * Runs on the caller's thread; the callback carries the player's answer for ending the
     * recording started by startRecord.
     */
    @JSMethod
    public void stopRecord(final JSCallback jsCallback) {
        boolean result = false;
        String message = "";
        try {
            result = mPlayer.stopRecord();
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }

        JSONObject data = new JSONObject();
        data.put("value", result);
        data.put("error", message);
        jsCallback.invokeAndKeepAlive(data);
    }


    /**
     * The url is used for talk, not for video; its status changes arrive through onTalkStatus as
     * "intercomClient" events.
     */
    @JSMethod
    public void startVoiceIntercom(final String url, final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    result = mPlayer.startVoiceTalk(url, HikVideoPlayerWXComponent.this);
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @JSMethod
    public void stopVoiceIntercom(final JSCallback jsCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String message = "";
                try {
                    result = mPlayer.stopVoiceTalk();
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                JSONObject data = new JSONObject();
                data.put("value", result);
                data.put("error", message);
                jsCallback.invokeAndKeepAlive(data);
            }
        }).start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Fires when the TextureView gets its surface, which may come after a start call already
        // read a null SurfaceTexture from the host view.
        mPlayer.setSurfaceTexture(surfaceTexture);
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture, as nothing here keeps it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    /**
     * The page is closed or the component removed: recording, intercom and playing end with it.
     */
    @Override
    public void destroy() {
        // All three stop calls share one try, so an exception from an earlier call skips the ones
        // after it; super.destroy runs either way.
        try {
            mPlayer.stopRecord();
            mPlayer.stopVoiceTalk();
            mPlayer.stopPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.destroy();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * 对讲状态通知
     */
    @Override
    public void onTalkStatus(HikVideoPlayerCallback.Status status, int errorCode) {
        String err = "";
        try {
            // -1 is kept as the literal "-1"; other codes become hex after a fixed "0x0" prefix,
            // for example 255 gives "0x0ff", and as %x prints an int's two's-complement form, -2
            // gives "0x0fffffffe".
            err = errorCode == -1 ? "-1" : String.format("0x0%x", errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The event payload has the form {detail: {playStatus, errorCode}}, with playStatus
        // holding the enum constant's name.
        final Map result = new HashMap();
        Map detail = new HashMap();
        detail.put("playStatus", status.name());
        detail.put("errorCode", err);

        result.put("detail", detail);
        // fireEvent is posted to the main thread because this callback may come from a player
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    fireEvent("intercomClient",result);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 播放状态通知,包括预览和回放都支持
     */
    @Override
    public void onPlayerStatus(Status status, int errorCode) {
        String err = "";
        try {
            err = errorCode == -1 ? "-1" : String.format("0x0%x", errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Map result = new HashMap();
        Map detail = new HashMap();
        detail.put("playStatus", status.name());
        detail.put("errorCode", err);
        result.put("detail", detail);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    fireEvent("player",result);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 字符串转换成十六进制字符串
     */
    public static String str2HexStr(String str) {
        // Uses the platform's default charset; BigInteger(1, bs) reads the bytes as one positive
        // number, so "AB" (bytes 0x41 0x42) gives "4142", but a leading byte below 0x10 loses its
        // zero, as byte 0x0a alone gives "a".
        byte[] bs = str.getBytes();
        return new BigInteger(1, bs).toString(16);
    }
}
