/*
 * After launch it reports three things read from the WebView's Robolectric shadow: the URL it last
 * loaded, the user agent in its settings, and the names of its JavaScript bridges.
 */
package kr.co.lanvomex.fieldsupport;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app on Robolectric, its host here: MainActivity is launched through onCreate,
 * onStart and onResume, and what it did is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.web(activity);
        // The shadow keeps each object passed to addJavascriptInterface in this field under its
        // bridge name, and the field is reached by reflection.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("bridges: " + bridges.keySet());
    }
}
