package kr.co.lanvomex.fieldsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchOpensTheAppInALockedDownWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        assertEquals("kr.co.lanvomex.fieldsupport", controller.get().getPackageName());
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" HyodongFieldAndroid/1.3"));
        assertNotNull(shadowOf(web).getJavascriptInterface("HyodongCallSounds"));
        assertNotNull(shadowOf(web).getJavascriptInterface("HyodongNativePush"));

        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, web.getPaddingTop());
        assertEquals(48, web.getPaddingBottom());

        shadowOf(web).pushEntryToHistory("https://app.example/#tasks");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://app.example/#tasks", shadowOf(web(restored)).getLastLoadedUrl());
    }
}
