/*
 * Runs as a Robolectric test so that the component finds an Android environment, and drives the
 * component from a script file. Each call line becomes a reflective call to the public @JSMethod
 * of that name: its arguments are converted from the JSON array, and its JSCallback parameters
 * print the answer. Fired events print through the overridden fireEvent. After each call, the
 * runner waits for the answer when there is a callback, then idles the main looper so that posted
 * events print before the next line runs.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the Weex host for one component and runs the JS calls of the file named by the
 * system property "calls", one per line: a method's name, then its arguments as a JSON array. Then
 * it closes the page.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        WXSDKInstance instance = new WXSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireEvent(String elementRef, String type, Map<String, Object> data) {
                System.out.println("event " + type + " " + JSON.toJSONString(data));
            }
        };
        HikVideoPlayerWXComponent component = new HikVideoPlayerWXComponent(instance, null, new BasicComponentData("player"));
        // The view is made before any call, so that the TextureView exists and its listener is set
        // when playing starts.
        component.getHostView();
        // The property must be set: Paths.get throws NullPointerException on null.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The line is split into at most two parts at the first run of whitespace, so the JSON
            // array may contain spaces. A line holding only "pause" gets "[]" as its arguments.
            String[] call = line.trim().split("\\s+", 2);
            JSONArray args = JSON.parseArray(call.length > 1 ? call[1] : "[]");
            call(component, call[0], args);
        }
        // The page is closed.
        component.destroy();
    }

    private static void call(Object component, final String name, JSONArray args) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            // The first public match in getMethods order is taken; a method without @JSMethod is
            // never called, even when its name matches.
            if (!method.getName().equals(name) || method.getAnnotation(JSMethod.class) == null) {
                continue;
            }
            final CountDownLatch answered = new CountDownLatch(1);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are read by parameter index, so callback slots still use up an index.
                // For example, startPlayback(url, begin, end, callback) needs three entries, and a
                // shorter array throws IndexOutOfBoundsException.
                values[i] = types[i] == JSCallback.class ? new JSCallback() {
                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        System.out.println(name + " -> " + JSON.toJSONString(data));
                        answered.countDown();
                    }
                } : JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
            }
            method.invoke(component, values);
            if (types.length > 0 && types[types.length - 1] == JSCallback.class) {
                // The result of await is ignored, so a call that never answers only costs five
                // seconds.
                answered.await(5, TimeUnit.SECONDS);
                // A failed start posts its event just after it answers.
                Thread.sleep(100);
            }
            // This runs whatever the component posted to the main looper, so its events print
            // before the next call.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // A name with no matching @JSMethod ends the run with an exception.
        throw new NoSuchMethodException(name);
    }
}
