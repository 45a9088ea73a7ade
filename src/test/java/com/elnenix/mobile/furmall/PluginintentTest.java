/*
 * Boots MainActivity under Robolectric and drives the Pluginintent plugin as page JavaScript
 * would, by feeding Cordova prompt-bridge strings to the web view's chrome client. Tests then
 * check the reply string, toasts, whether the activity is finishing, and files written under
 * /sdcard/DCIM.
 */
package com.elnenix.mobile.furmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app and plays the page's JavaScript through Cordova's prompt bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginintentTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * JUnit builds a new instance per test, so every test gets a freshly set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(100);

    private String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        // The single-slot array lets the lambda hand back whatever string the chrome client
        // confirms the prompt with.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        webView.getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
        return answer[0];
    }

    private String exec(String action, String args) {
        // Cordova answers gap_init with a secret that every gap call must echo, and it is fetched
        // anew for each call.
        String secret = prompt("", "gap_init:0");
        // The args JSON travels as the prompt message, and the callback id Pluginintent1 reappears
        // in the reply after S or F for success or failure and a two-digit code.
        return prompt(args, "gap:[" + secret + ",\"Pluginintent\",\"" + action + "\",\"Pluginintent1\"]");
    }

    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 free of line breaks so it can sit inside a JSON string
        // unescaped.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void startLoadsTheLaunchPage() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentAnswersThePage() {
        assertTrue(exec("intent", "[]").endsWith(" S01 Pluginintent1 sjs调用android代码成功！！"));
    }

    @Test
    public void toastShowsItsText() {
        exec("toast", "[\"hello\"]");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishesTheActivity() {
        exec("exit", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadImgSavesThePicture() {
        File saved = new File("/sdcard/DCIM/camera/furmall-test.png");
        // Removing any earlier copy ensures the size checks read the file this run writes.
        saved.delete();
        exec("loadImg", "[\"furmall-test.png,data:image/png;base64," + png(3, 2) + "\"]");
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals("图片保存成功，在内存卡/DCIM/camera文件夹下！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresReachThePage() {
        assertTrue(exec("toast", "[]").contains(" F08 Pluginintent1 "));
        assertTrue(exec("open", "[]").contains(" F07 Pluginintent1 "));
        new File("/sdcard/DCIM/x.png").delete();
        // A name climbing out of the camera folder must neither write the file nor show any toast.
        exec("loadImg", "[\"../x.png,x," + png(1, 1) + "\"]");
        assertFalse(new File("/sdcard/DCIM/x.png").exists());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(exec("loadImg", "[\"x.png\"]").contains(" F09 Pluginintent1 "));
        String missing = exec("loadImg", "[\"missing/x.png,x," + png(1, 1) + "\"]");
        assertTrue(missing, missing.contains(" F09 Pluginintent1 s/sdcard/DCIM/camera/missing/x.png"));
    }
}
