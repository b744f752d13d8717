/*
 * Starts the app through AppHost and checks three things: the WebView loaded the bridge's app URL,
 * both plugins were registered, and a call from the page to MobileHelper gets a successful answer.
 */
package kz.lorvetix.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.transistorsoft.bgfetch.capacitor.BackgroundFetchPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belbevio.plugin.mobilehelper.MobileHelperPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndAnswersAWebCall() throws Exception {
        AppHost app = new AppHost();
        Bridge bridge = app.activity.getBridge();

        assertEquals(bridge.getAppUrl(), shadowOf(app.webView()).getLastLoadedUrl());
        assertTrue(bridge.getPlugin("MobileHelper").getInstance() instanceof MobileHelperPlugin);
        assertTrue(bridge.getPlugin("BackgroundFetch").getInstance() instanceof BackgroundFetchPlugin);

        JSONObject answer = app.call("MobileHelper", "getSDKVersion", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        // Thirty-five is the SDK level this Robolectric run emulates, the same value the fetch
        // test expects in its device block.
        assertEquals(35, answer.getJSONObject("data").getInt("SDK_INT"));
    }
}
