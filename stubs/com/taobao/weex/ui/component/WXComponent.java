// Stand-in for the Weex host's component base class (the host is not served anywhere reachable).
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

/**
 * A native component of a page, shown by the host view that its subclass makes.
 */
public abstract class WXComponent<T extends View> {

    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    /**
     * The host view, made once with the instance's Context.
     */
    public T getHostView() {
        // This stub makes the view on the first call; in Weex, getHostView only returns the view
        // made earlier by createView.
        if (mHost == null) {
            mHost = initComponentHostView(mInstance.getContext());
        }
        return mHost;
    }

    /**
     * Called by the host when the component's page is closed or the component is removed.
     */
    public void destroy() {
    }

    /**
     * Hands the event, with this component's ref, to its instance.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mData.getRef(), type, params);
    }
}
