package ch.rtm.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's cordova.js: opens the host's bridge as the page does, runs plugin actions
 * through it and reads the messages the host sends back to JS.
 */
public class CordovaJs {
    private final CordovaWebView webView;
    private final CordovaBridge bridge;
    private final int secret;
    private final StringBuilder received = new StringBuilder();
    private int nextCallbackId;

    public CordovaJs(MainActivity activity) throws Exception {
        // These fields are not public in Cordova, so they are read by reflection.
        webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(webView.getEngine());
        // The bridge answers gap_init only for an origin it allows, so the page's own launch URL
        // is passed.
        String launchUrl = (String) field(CordovaActivity.class, "launchUrl").get(activity);
        // Bridge mode 0 queues the host's messages until JS polls them
        secret = Integer.parseInt(bridge.promptOnJsPrompt(launchUrl, "", "gap_init:0"));
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Runs an action as cordova.exec does; returns the callback id its answers carry. */
    public String exec(String service, String action, Object... args) throws Exception {
        // Callback ids are the service name plus a counter, unique within this instance.
        String callbackId = service + (nextCallbackId++);
        // The host may send queued messages back with the exec answer. They are kept so that
        // messages() returns them too, and null means none.
        append(bridge.jsExec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** The host's messages to JS since the last call, in the bridge's encoding. */
    public String messages() throws Exception {
        append(bridge.jsRetrieveJsMessages(secret, false));
        String messages = received.toString();
        // Cleared, so each call returns only what came since the last one.
        received.setLength(0);
        return messages;
    }

    private void append(String encoded) {
        if (encoded != null) {
            received.append(encoded);
        }
    }

    /**
     * The browser's part of a page load, for every test (robolectric.properties): each URL starts
     * and finishes loading at once. Without it the host's 20 s load timer later shows an
     * "Application Error" dialog, in whichever test runs then.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        @RealObject
        WebView webView;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            WebViewClient client = getWebViewClient();
            // With no client set, there is no one to tell of the load.
            if (client != null) {
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
        }
    }
}
