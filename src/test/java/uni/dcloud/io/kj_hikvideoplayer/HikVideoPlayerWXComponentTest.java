/*
 * Exercises the component under Robolectric through a WXSDKInstance whose fireEvent queues each
 * event's type and "detail", and through a JSCallback that queues every answer. Tests call the
 * component's JS methods directly, then take answers from the queue with a five-second wait and
 * take events through event(), which idles the main looper so that events posted there are
 * delivered. The player behind the component is StandInHikVideoPlayer from HikVideoPlayerFactory,
 * and the tests read its private state by reflection through the component's mPlayer. setUp sets
 * the default zone to GMT+08:00, and tearDown restores the zone that was saved when the test
 * object was built.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives the component as the Weex host does: JS calls on the main thread, events on its looper. */
@RunWith(RobolectricTestRunner.class)
public class HikVideoPlayerWXComponentTest {

    /**
     * StandInHikVideoPlayer accepts only an rtsp scheme, so the http URL used below fails with
     * ERROR_URL.
     */
    private static final String URL = "rtsp://localhost:554/stream";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Blocking queues let a test wait, with a timeout, for answers and events added from any
     * thread.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    /**
     * Each answer must be a JSONObject; any other type throws ClassCastException inside the
     * callback.
     */
    private final JSCallback callback = data -> answers.add((JSONObject) data);
    /**
     * This is read when the test object is built, before setUp changes the default, so tearDown
     * puts back the zone that other tests expect.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private HikVideoPlayerWXComponent component;

    @Before
    public void setUp() {
        // getTimeStr writes the clock fields with a +08:00 offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        WXSDKInstance instance = new WXSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireEvent(String elementRef, String type, Map<String, Object> data) {
                // Only the type and the "detail" entry are kept, so every event the component
                // fires must carry its payload under "detail" in a non-null map.
                events.add(new Object[] {type, data.get("detail")});
            }
        };
        // No parent container is needed; "player1" is only the ref handed back with each event.
        component = new HikVideoPlayerWXComponent(instance, null, new BasicComponentData("player1"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    private JSONObject answer() throws InterruptedException {
        // A null from poll after five seconds means the component never answered, which fails the
        // test here instead of as a NullPointerException later.
        JSONObject data = answers.poll(5, TimeUnit.SECONDS);
        assertTrue("no answer", data != null);
        return data;
    }

    private boolean value() throws InterruptedException {
        // fastjson's getBooleanValue gives false for a missing key, so an answer without "value"
        // reads as a failure.
        return answer().getBooleanValue("value");
    }

    /** The next event's detail; it must be of the given type. */
    private Map<?, ?> event(String type) throws InterruptedException {
        // This runs up to 500 rounds of idling the main looper plus a 10 ms poll, so it waits
        // about five seconds at least. Only the first event is looked at, and an event of another
        // type fails the test rather than being skipped.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                assertEquals(type, event[0]);
                return (Map<?, ?>) event[1];
            }
        }
        throw new AssertionError("no " + type + " event");
    }

    /**
     * This builds the map that capturePicture and startRecord take: the folder goes in filePath
     * and the name in fileName.
     */
    private HashMap<String, String> file(String filePath, String fileName) {
        HashMap<String, String> param = new HashMap<>();
        param.put("filePath", filePath);
        param.put("fileName", fileName);
        return param;
    }

    private void playback(String begin) throws InterruptedException {
        // Only the begin time varies. Both times must reach the player in its
        // "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" form, which StandInHikVideoPlayer parses; it refuses any
        // other form with ERROR_TIME.
        component.startPlayback(URL, begin, "2026-03-04 06:00:00", callback);
        assertTrue(value());
    }

    private String osdTime() throws InterruptedException {
        component.getOSDTime(callback);
        return answer().getString("value");
    }

    @Test
    public void hostViewIsATextureViewListenedToByTheComponent() throws Exception {
        TextureView view = component.getHostView();
        // The component itself must be the view's listener; that is how a surface made later
        // reaches the player.
        assertSame(component, view.getSurfaceTextureListener());
        // Played before the surface is there: it reaches the player once available.
        component.startRealPlay(URL, callback);
        assertTrue(value());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 16, 9);
        // assertSame proves that the very texture given to the listener was passed to the player's
        // setSurfaceTexture.
        assertSame(texture, field(field(component, "mPlayer"), "mSurfaceTexture"));
    }

    @Test
    public void liveViewAnswersAndFiresSuccessOrTheFailedError() throws Exception {
        component.startRealPlay(URL, callback);
        JSONObject data = answer();
        assertTrue(data.getBooleanValue("value"));
        assertEquals("", data.getString("error"));
        Map<?, ?> detail = event("player");
        assertEquals("SUCCESS", detail.get("playStatus"));
        // A good start reports -1, which the event carries as plain "-1", not in hex.
        assertEquals("-1", detail.get("errorCode"));

        // The player refuses the http scheme and calls no callback, so the FAILED event with
        // ERROR_URL 0x11, written "0x011", has to come from the component itself.
        component.startRealPlay("http://localhost/stream", callback);
        assertFalse(value());
        detail = event("player");
        assertEquals("FAILED", detail.get("playStatus"));
        assertEquals("0x011", detail.get("errorCode"));
    }

    @Test
    public void playbackReachesThePlayerAtTheGivenTimeAndFailsOnABadOne() throws Exception {
        playback("2026-03-04 05:06:07");
        assertEquals("SUCCESS", event("player").get("playStatus"));
        component.pause(callback);
        assertTrue(value());
        // Pause stores the position shown at that moment: the begin time plus the few milliseconds
        // since start, e.g. 05:06:07.004, which prints as the begin second. With the default zone
        // at GMT+08:00, the +08:00 offset written on the way in gives back the same clock fields.
        assertEquals("2026-03-04 05:06:07", osdTime());

        // The player's parse fails on this begin time, so the event carries ERROR_TIME 0x12 as
        // "0x012".
        component.startPlayback(URL, "yesterday", "2026-03-04 06:00:00", callback);
        assertFalse(value());
        Map<?, ?> detail = event("player");
        assertEquals("FAILED", detail.get("playStatus"));
        assertEquals("0x012", detail.get("errorCode"));
    }

    @Test
    public void seekMovesTheOsdTime() throws Exception {
        playback("2026-03-04 05:06:07");
        // Seeking resets the position and the instant it counts from, so the pause right after
        // freezes just past 05:30:00.
        component.seekToTime("2026-03-04 05:30:00", callback);
        assertTrue(value());
        component.pause(callback);
        assertTrue(value());
        assertEquals("2026-03-04 05:30:00", osdTime());
    }

    @Test
    public void stopAnswersWhetherSomethingPlayed() throws Exception {
        component.startRealPlay(URL, callback);
        assertTrue(value());
        component.stopPlay(callback);
        assertTrue(value());
        // Nothing plays after the first stop, so the player refuses the second one with
        // ERROR_STATE and the answer is false.
        component.stopPlay(callback);
        assertFalse(value());

        // Closing the page stops playing and talking.
        component.startRealPlay(URL, callback);
        assertTrue(value());
        component.startVoiceIntercom(URL, callback);
        assertTrue(value());
        // The player answers false to stopPlay and stopVoiceTalk only when nothing is running, so
        // the two false answers below show that destroy ended both playing and talking.
        component.destroy();
        component.stopPlay(callback);
        assertFalse(value());
        component.stopVoiceIntercom(callback);
        assertFalse(value());
    }

    @Test
    public void osdTimeStandsStillWhilePaused() throws Exception {
        playback("2026-03-04 05:06:07");
        component.pause(callback);
        assertTrue(value());
        String paused = osdTime();
        // 1100 ms is more than one whole second, so a running clock would show a new printed
        // second, e.g. moving from 05:06:07.004 to 05:06:08.104.
        Thread.sleep(1100);
        assertEquals(paused, osdTime());
        // Resume restarts the clock from the paused position, so after another 1100 ms the printed
        // second is at least one later.
        component.resume(callback);
        assertTrue(value());
        Thread.sleep(1100);
        assertFalse(paused.equals(osdTime()));
    }

    @Test
    public void soundIsEnabledWhilePlaying() throws Exception {
        component.startRealPlay(URL, callback);
        assertTrue(value());
        // The player refuses enableSound unless something is playing, so live view is started
        // first.
        component.enableSound(true, callback);
        assertTrue(value());
    }

    @Test
    public void decodeSettingsReachThePlayer() throws Exception {
        // These setters take no callback; the empty answer queue checked below shows they sent no
        // answer.
        component.setHardDecodePlay(true);
        component.setSmartDetect(true);
        Object player = field(component, "mPlayer");
        assertEquals(true, field(player, "mHardDecode"));
        assertEquals(true, field(player, "mSmartDetect"));
        assertTrue(answers.isEmpty());
    }

    /**
     * getDeclaredField searches only the exact runtime class, not its superclasses, so each name
     * must be declared there; otherwise NoSuchFieldException fails the test.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void osdTimeReadsNowWhileLiveAndIsEmptyWithAnErrorOtherwise() throws Exception {
        // With nothing playing, the player's getOSDTime throws IllegalStateException, which the
        // component is expected to turn into an empty value and a non-empty error.
        component.getOSDTime(callback);
        JSONObject data = answer();
        assertEquals("", data.getString("value"));
        assertFalse(data.getString("error").isEmpty());

        component.startRealPlay(URL, callback);
        assertTrue(value());
        // This is rounded down to the whole second because the OSD string has second precision. At
        // 12:00:00.750, before becomes 12:00:00.000, and an OSD read in that same second parses to
        // exactly that.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // parse reads the string in the default zone that setUp set.
        long osd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(osdTime()).getTime();
        assertTrue(osd >= before && osd <= System.currentTimeMillis());
    }

    @Test
    public void snapshotMakesTheFolderAndWritesThePicture() throws Exception {
        component.startRealPlay(URL, callback);
        assertTrue(value());
        // Neither level of this folder exists, and FileOutputStream creates no folders, so the
        // component has to make them before the player writes.
        File shots = new File(folder.getRoot(), "shots/today");
        component.capturePicture(file(shots.getPath(), "live.jpg"), callback);
        assertTrue(value());
        // A non-empty file shows that the player's JPEG was actually written to the named path.
        assertTrue(new File(shots, "live.jpg").length() > 0);
    }

    @Test
    public void recordingMakesTheFileUntilStopped() throws Exception {
        component.startRealPlay(URL, callback);
        assertTrue(value());
        File records = new File(folder.getRoot(), "records/today");
        component.startRecord(file(records.getPath(), "live.mp4"), callback);
        assertTrue(value());
        // The player opens the file at startRecord but writes nothing to it, so the test checks
        // only that it exists, not its size.
        assertTrue(new File(records, "live.mp4").isFile());
        component.stopRecord(callback);
        assertTrue(value());
    }

    @Test
    public void voiceIntercomFiresAnIntercomEvent() throws Exception {
        component.startVoiceIntercom(URL, callback);
        assertTrue(value());
        // Talk status arrives as an "intercomClient" event, separate from "player" events.
        assertEquals("SUCCESS", event("intercomClient").get("playStatus"));
        component.stopVoiceIntercom(callback);
        assertTrue(value());
    }

    @Test
    public void statusEventsWriteOtherCodesInHex() throws Exception {
        // The callbacks are called directly, as the player would call them. Codes other than -1
        // are written as three zero-padded hex digits: 0x2a gives "0x02a" and 0x17 gives "0x017".
        component.onPlayerStatus(HikVideoPlayerCallback.Status.FAILED, 0x2a);
        assertEquals("0x02a", event("player").get("errorCode"));
        component.onTalkStatus(HikVideoPlayerCallback.Status.FAILED, 0x17);
        assertEquals("0x017", event("intercomClient").get("errorCode"));
    }

    @Test
    public void wrongStateAnswersFalse() throws Exception {
        // Nothing plays or records yet, so the player refuses both calls with ERROR_STATE.
        component.pause(callback);
        assertFalse(value());
        component.stopRecord(callback);
        assertFalse(value());
    }

    @Test
    public void str2HexStrDropsLeadingZeros() {
        // "A" and "B" are 0x41 and 0x42, giving "4142". "\n" is 0x0a, which prints as "a" because
        // the leading zero is dropped.
        assertEquals("4142", HikVideoPlayerWXComponent.str2HexStr("AB"));
        assertEquals("a", HikVideoPlayerWXComponent.str2HexStr("\n"));
    }
}
