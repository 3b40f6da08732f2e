// Stand-in for the Weex host's page instance (the host is not served anywhere reachable).
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

/**
 * The page that components live in: it gives them its Context and receives the events they fire.
 */
public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Receives an event fired by the component with the given ref. The host overrides this to see it.
     */
    public void fireEvent(String elementRef, String type, Map<String, Object> data) {
    }
}
