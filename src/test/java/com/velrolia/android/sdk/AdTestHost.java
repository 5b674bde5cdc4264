package com.velrolia.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.database.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ResourceTypes;
import org.robolectric.res.android.ResourceTypes.ResStringPool_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_attrExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_endElementExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_node;
import org.robolectric.res.android.ResourceTypes.Res_value;

/**
 * Does the host app's part for the ad SDK tests: a fresh process state per test (the SDK's singletons
 * outlive Robolectric's per-test Application), an Activity whose layout holds the ad, an observer
 * that keeps the events, and the main looper run until the ad has arrived.
 */
final class AdTestHost {
    static final String NETWORK = "1742";

    final Activity activity;
    final FrameLayout layout;
    final List<Bundle> events = new ArrayList<>();

    AdTestHost() throws Exception {
        for (Class<?> singleton : new Class<?>[] {CacheManager.class, DatabaseManager.class, HTTPConnection.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the normal permissions of the manifest, which an installer grants
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    /** An ad view as the app's ad cell makes it, in the layout (inline) or not (interstitial), executed. */
    AditionView execute(String contentUnit, boolean inline) throws Exception {
        AditionView view = create(contentUnit, inline);
        view.execute();
        return view;
    }

    AditionView create(String contentUnit, boolean inline) throws Exception {
        AditionView view = new AditionView(activity, contentUnit, NETWORK, inline);
        if (inline) {
            layout.addView(view);
        }
        view.addConnectionObserver((observable, data) -> events.add((Bundle) data));
        return view;
    }

    /** Runs the looper until the view has loaded its ad page, and returns the page's url. */
    static String awaitPage(AditionView view) throws InterruptedException {
        WebView webView = webView(view);
        for (int step = 0; step < 500; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(webView).getLastLoadedUrl() != null) {
                return shadowOf(webView).getLastLoadedUrl();
            }
            Thread.sleep(20);
        }
        fail("no ad page loaded");
        return null;
    }

    /** Does the web engine's part when the ad page has loaded. */
    static void finishPage(AditionView view) {
        WebView webView = webView(view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(AditionView view) {
        return (WebView) view.getChildAt(0);
    }

    static JavaScriptBridge bridge(AditionView view) {
        return (JavaScriptBridge) shadowOf(webView(view)).getJavascriptInterface("androidBridge");
    }

    /** The event payloads observed under the name, in order. */
    List<String> payloads(String eventName) {
        List<String> payloads = new ArrayList<>();
        for (Bundle event : events) {
            if (eventName.equals(event.getString("eventName"))) {
                payloads.add(event.getString("eventPayload"));
            }
        }
        return payloads;
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static String fetchText(String url) throws IOException {
        return new String(fetch(url), "UTF-8");
    }

    /**
     * The attributes of a layout's element as the inflater hands them to the view: compiled XML, where
     * aapt keeps attributes of a namespace that is no resource package as plain strings. Robolectric's
     * attribute set builder takes resource attributes alone.
     */
    static AttributeSet layoutAttributes(String tag, String namespace, String... namesAndValues) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        ResStringPool_header.Writer strings = new ResStringPool_header.Writer();
        ResXMLTree_attrExt.Writer start = new ResXMLTree_attrExt.Writer(buffer, strings, null, tag) {
            {
                for (int i = 0; i < namesAndValues.length; i += 2) {
                    int value = strings.string(namesAndValues[i + 1]);
                    attr(strings.string(namespace), strings.string(namesAndValues[i]), value,
                            new Res_value((byte) Res_value.TYPE_STRING, value), namesAndValues[i]);
                }
            }
        };
        ResXMLTree_endElementExt.Writer end = new ResXMLTree_endElementExt.Writer(buffer, strings, null, tag);
        ResXMLTree_header.write(buffer, strings, () -> {
            ResXMLTree_node.write(buffer, ResourceTypes.RES_XML_START_ELEMENT_TYPE, start::write);
            ResXMLTree_node.write(buffer, ResourceTypes.RES_XML_END_ELEMENT_TYPE, end::write);
        });
        XmlResourceParser parser = new XmlBlock(Arrays.copyOf(buffer.array(), buffer.position())).newParser();
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        return parser;
    }
}
