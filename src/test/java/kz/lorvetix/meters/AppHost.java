package kz.lorvetix.meters;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and calls plugin methods as the web app does: a message to
 * the "androidBridge" interface, answered through window.Capacitor.fromNative.
 */
final class AppHost {
    /**
     * The bridge answers a call by evaluating this prefix followed by the JSON result and a
     * closing ")".
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private int callbacks = 0;

    AppHost() {
        // The host's part: a current WebView package, as a device has one
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Set before the activity is built, because setup() creates the bridge and its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        Log.i("AppHost", "bridge up at " + bridge.getAppUrl() + "; loaded: "
                + bridge.getPlugin("MobileHelper").getInstance() + ", " + bridge.getPlugin("BackgroundFetch").getInstance());
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a call and returns its callback id. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids start at 1 and are unique per host, so answers can be matched to calls.
        String callbackId = Integer.toString(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** Waits for the answer to a call, as the web page gets it. */
    JSONObject answer(String callbackId) throws Exception {
        // Waits up to 10 s, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper. The sleep below leaves room for plugin
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is read. Answers carrying another callback id are
            // passed over.
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                // Strips the prefix and the trailing ")" to leave the JSON object.
                JSONObject result = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (result.getString("callbackId").equals(callbackId)) {
                    return result;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }
}
