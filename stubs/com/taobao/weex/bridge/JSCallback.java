// Stand-in for the Weex host's JS callback (the host is not served anywhere reachable).
package com.taobao.weex.bridge;

/**
 * Hands a result back to the page's JS; the callback stays usable for later invocations.
 */
public interface JSCallback {

    /**
     * This stub declares only invokeAndKeepAlive; Weex's JSCallback also has invoke(Object).
     */
    void invokeAndKeepAlive(Object data);
}
