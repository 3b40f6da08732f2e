// Stand-in for the Weex host's component data (the host is not served anywhere reachable).
package com.taobao.weex.ui.action;

/**
 * The component's data as the host hands it.
 */
public class BasicComponentData {

    private final String mRef;

    public BasicComponentData(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
