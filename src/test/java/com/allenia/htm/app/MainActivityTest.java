/*
 * Checks that the main activity's Capacitor bridge loads its local URL, and that the bridge's
 * local server answers a request for that URL's root with the bundled HTML page. The page must
 * carry a script injected directly after the opening head tag.
 */
package com.allenia.htm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bridgeServesTheWebAppWithCapacitorInjected() throws IOException {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getLocalUrl(), url);

        // The WebView asks for the page at the root path of the URL that it loads.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.parse(url + "/") : Map.of());
        // The proxy answers getUrl with the root URL plus a trailing slash; every other method,
        // such as getRequestHeaders, gets an empty map.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(request);
        String page = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("text/html", response.getMimeType());
        assertTrue(page, page.contains("<h1>一和健康</h1>"));
        // The injected script must come right after the head tag, on the next line.
        assertTrue(page, page.contains("<head>\n<script type=\"text/javascript\">"));
    }
}
