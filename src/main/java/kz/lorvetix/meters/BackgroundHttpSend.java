/*
 * Wraps a single JSON POST as a Capacitor PluginCall so the library's HTTP helper can run it
 * outside the bridge. The constructor builds the request options, and sendPost runs the request on
 * a thread of its own. All the resolve and reject overrides just log, so the caller learns only
 * that the request ended, never how.
 */
package kz.lorvetix.meters;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundHttpSend {

    static private final String TAG = "BackgroundHttpSend";
    protected PluginCall call;
    /**
     * Stays null; the call's results go only to the overridden methods below, which cover the
     * resolve(JSObject) and reject(String, Exception) calls that sendPost makes.
     */
    protected MessageHandler msgHndl = null;

    public BackgroundHttpSend(String url, JSObject data) throws JSONException {

        String json = "{\"Content-Type\": \"application/json; charset=utf8\", \"User-Agent\": \"Mozilla/5.0\"}";
        JSONObject headers = new JSONObject(json);

        JSObject obj = new JSObject();
        obj.put("url", url);
        obj.put("responseType", "text");
        obj.put("method", "POST");
        // Timeouts are in milliseconds: 1000 to connect and 30000 to read.
        obj.put("connectTimeout", 1000);
        obj.put("readTimeout",30000);
        obj.put("headers", headers);
        // The payload is sent as the request body together with the JSON content-type header
        // above.
        obj.put("data",data);

        call = new PluginCall(msgHndl, TAG,TAG,"POST", obj) {
            @Override
            public void successCallback(PluginResult pluginResult) {
                Log.d(TAG, "successCallback: " + pluginResult);
            }

            @Override
            public void errorCallback(String msg) {
                Log.d(TAG, "errorCallback: " + msg);
            }

            @Override
            public void resolve(JSObject jsObject) {
                Log.d(TAG, "resolve: " + jsObject.toString());
            }

            @Override
            public void resolve() {
                Log.d(TAG, "resolve! ");
            }

            @Override
            public void reject(String msg, String code, Exception e) {
                Log.d(TAG, "errorCallback: " + msg);
            }

            @Override
            public void reject(String msg, Exception e) {
                Log.d(TAG, "errorCallback: " + msg);
            }

            @Override
            public void reject(String msg, String code) {
                Log.d(TAG, "errorCallback: " + msg);
            }

            @Override
            public void reject(String msg) {
                Log.d(TAG, "errorCallback: " + msg);
            }
        };

    }

    /**
     * Sends on a new plain thread and returns at once; the outcome shows up only in the log.
     * done runs on that thread once the POST has ended, however it ended.
     */
    public void sendPost(Runnable done) {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // Any thrown exception, network or parsing, goes to the catch, so both
                    // outcomes end up in the log.
                    JSObject response = HttpRequestHandler.request(call, "POST", null);
                    call.resolve(response);
                }catch (Exception e){
                    System.out.println(e.toString());
                    call.reject(e.getClass().getSimpleName(),e);
                } finally {
                    done.run();
                }
            }
        };

        // Each call starts a fresh thread; there is no pool, and nothing waits for the thread to
        // end.
        Thread thread = new Thread(runnable);
        thread.start();

    }

}
