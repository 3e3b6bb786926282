/*
 * Runs MainActivity under Robolectric and calls its WebViewClient callbacks, key handlers,
 * lifecycle steps and main-looper clock directly. The tests check the connecting screen, the error
 * panel and retry backoff, renderer replacement, the diagnostics dialog and the files written to
 * the app's files directory. Each test gets a freshly set-up activity from start(). The helpers
 * find views by fixed child positions in the root container: WebView at 0, status panel at 1,
 * diagnostics button at 2. Reordering the layout therefore breaks every test. Time moves only
 * through idle and later, and results from worker threads are polled with await.
 */
package com.ralsarix.electronicmenu.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the page the activity must load at start and on every retry. Tests compare it
     * exactly with the WebView's last loaded URL.
     */
    private static final String URL = "http://203.0.113.10/Console/#/anhui?type=1";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume and makes the activity visible, so the start
        // dialog and the first load have already happened when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsConnectingScreenAndStartDialog() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("安徽大屏", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals("正在连接大屏…", message().getText().toString());
        assertFalse(retryButton().isEnabled());
        assertEquals("查看诊断 v1.4.4", ((Button) root().getChildAt(2)).getText().toString());
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("安徽大屏 v1.4.4 · 轻量诊断版", shadowOf(start).getTitle());
        assertEquals("进入大屏", start.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("查看诊断", start.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button leads to diagnostics. idle runs queued main-thread work before the
        // newest dialog's title is read.
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("大屏诊断 v1.4.4", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void pageLoadInjectsStyleAndHidesStatus() {
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        assertTrue(settings.getUserAgentString().contains("X11; Linux x86_64"));
        // onPageStarted must evaluate a script carrying the 1920x1080 viewport. The empty
        // evaluation then overwrites the recorded last script, so the watermark check can only
        // pass on a script run by onPageFinished.
        client().onPageStarted(webView(), URL, null);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("width=1920,height=1080"));
        webView().evaluateJavascript("", null);
        client().onPageFinished(webView(), URL);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("anqing-watermark.png"));
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());
    }

    @Test
    public void watermarkIsServedFromAssets() throws IOException {
        WebResourceResponse response = client().shouldInterceptRequest(webView(),
                request("http://203.0.113.10/__cpt_assets/anqing-watermark.png", false));
        assertEquals("image/png", response.getMimeType());
        try (InputStream asset = activity.getAssets().open("anqing-watermark.png")) {
            assertArrayEquals(asset.readAllBytes(), response.getData().readAllBytes());
        }
        // Only the exact watermark path is answered from assets. Any other name under the same
        // prefix returns null, which lets WebView fetch it normally.
        assertNull(client().shouldInterceptRequest(webView(),
                request("http://203.0.113.10/__cpt_assets/other.png", false)));
    }

    @Test
    public void mainFrameErrorShowsFailureAndRetriesAfterDelay() {
        // One main-frame timeout gives the first backoff of 5 seconds, and the retry button is
        // enabled while the retry waits.
        fail();
        assertTrue(message().getText().toString().startsWith("大屏暂时无法连接\n连接超时\n将在5秒后重试"));
        assertTrue(retryButton().isEnabled());
        // At 4,999 ms the retry has not fired yet. One more millisecond reaches 5,000, and the
        // reload shows the connecting text again.
        later(4_999);
        assertTrue(retryButton().isEnabled());
        later(1);
        assertEquals("正在连接大屏…", message().getText().toString());
        // A second failure with no successful load in between doubles the delay to 10 seconds,
        // matching RetryPolicy for count 1.
        fail();
        assertTrue(message().getText().toString().contains("将在10秒后重试"));
    }

    @Test
    public void subResourceErrorsAndLowStatusesAreIgnoredButHttpErrorsFail() {
        // A sub-frame error and a 299 status leave the connecting text in place. A main-frame 404
        // switches to the HTTP failure text with the first 5-second delay.
        client().onReceivedError(webView(), request(URL, false), error());
        client().onReceivedHttpError(webView(), request(URL, true), response(299));
        assertEquals("正在连接大屏…", message().getText().toString());
        client().onReceivedHttpError(webView(), request(URL, true), response(404));
        assertTrue(message().getText().toString().startsWith("大屏服务返回HTTP 404\n将在5秒后重试"));
    }

    @Test
    public void finishAfterErrorKeepsPanelAndFinishedLoadResetsDelay() {
        fail();
        // A finish that follows an error does not count as success: the panel stays up and the
        // failure count is kept.
        client().onPageFinished(webView(), URL);
        assertEquals(View.VISIBLE, root().getChildAt(1).getVisibility());
        assertTrue(retryButton().isEnabled());
        // After the scheduled retry fires, a clean start and finish pair counts as success. The
        // next failure then waits 5 seconds again instead of 10.
        later(5_000);
        client().onPageStarted(webView(), URL, null);
        client().onPageFinished(webView(), URL);
        fail();
        assertTrue(message().getText().toString().contains("将在5秒后重试"));
    }

    @Test
    public void manualRetryLoadsAtOnceAndResetsDelay() {
        fail();
        fail();
        // After two failures the next automatic delay would be 20 seconds. A manual click loads at
        // once and resets the count, so the following failure waits 5 seconds.
        retryButton().performClick();
        assertEquals("正在连接大屏…", message().getText().toString());
        fail();
        assertTrue(message().getText().toString().contains("将在5秒后重试"));
    }

    @Test
    public void pauseStopsRetriesAndResumeRetriesAfterFiveSeconds() {
        fail();
        fail();
        // While the activity is paused, no retry runs even after a minute of looper time. Resume
        // schedules one at 5 seconds despite the two earlier failures.
        controller.pause();
        later(60_000);
        assertTrue(retryButton().isEnabled());
        controller.resume();
        later(5_000);
        assertEquals("正在连接大屏…", message().getText().toString());
    }

    @Test
    public void failuresAreLoggedWithoutQueryUpToTwentyLines() {
        // Twenty-five main-frame errors on URLs with a token query and a fragment. The log is
        // capped at 20 lines, and each logged URL drops the query and fragment but keeps scheme,
        // host and path.
        for (int i = 0; i < 25; i++) {
            client().onReceivedError(webView(), request("http://203.0.113.10/Console/?token=" + i + "#/x", true), error());
        }
        List<String> lines = read("load-events.txt");
        assertEquals(20, lines.size());
        String last = lines.get(19);
        assertTrue(last, last.contains("NETWORK code=-8 url=http://203.0.113.10/Console/ 连接超时 "));
        assertFalse(last.contains("token"));
        // The connectivity note depends on the emulated network, so either a connection
        // description or the no-active-network text is accepted.
        assertTrue(last.contains("连接=") || last.contains("无活动网络"));
    }

    @Test
    public void rendererLossReplacesWebViewAfterOneSecond() {
        WebView dead = webView();
        WebViewClient deadClient = client();
        // Returning true reports the renderer loss as handled. The dead view must be destroyed and
        // detached right away, and a RENDERER line written first in the event log.
        assertTrue(deadClient.onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        assertTrue(read("load-events.txt").get(0).contains("RENDERER crashed=true"));
        // The replacement is delayed: at 999 ms slot 0 holds no WebView, and at 1,000 ms a new
        // view is there and has loaded the URL.
        later(999);
        assertFalse(root().getChildAt(0) instanceof WebView);
        later(1);
        assertNotSame(dead, webView());
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        // Callbacks from the old client after replacement are ignored, so an error reported for
        // the destroyed view does not turn the new screen into a failure.
        deadClient.onReceivedError(dead, request(URL, true), error());
        assertEquals("正在连接大屏…", message().getText().toString());
    }

    @Test
    public void menuKeyButtonAndLongPressOpenOneDiagnosticsDialogAtATime() {
        // Counted first so the check is relative to the dialogs already shown, including the start
        // dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog diagnostics = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("大屏诊断 v1.4.4", shadowOf(diagnostics).getTitle());
        // While diagnostics is open, a click and a long press on the button add no second dialog.
        // After dismiss and idle, a long press opens a new one.
        root().getChildAt(2).performClick();
        root().getChildAt(2).performLongClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        diagnostics.dismiss();
        idle();
        root().getChildAt(2).performLongClick();
        assertNotSame(diagnostics, ShadowDialog.getLatestDialog());
    }

    @Test
    public void diagnosticsReportShowsExitRecordAndCrashCutTo12000() throws Exception {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // PSS 524,288 KB and RSS 1,048,576 KB must show as 512/1024MB, that is, divided by 1024.
        // REASON_LOW_MEMORY is code 3, which the report prints beside the reason text.
        ApplicationExitInfo exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setPss(524_288).setRss(1_048_576)
                .setProcessName(activity.getPackageName()).setDescription("lmk").build();
        shadowOf(manager).addApplicationExitInfo(exit);
        // 2,000 copies of the crash line far exceed the report limit, so the report must be cut to
        // exactly 12,000 characters.
        Files.write(new File(activity.getFilesDir(), "last-crash.txt").toPath(),
                Collections.nCopies(2_000, "java.lang.IllegalStateException: boom"));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        TextView text = (TextView) ((ScrollView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(0);
        // The report starts as placeholder text while it is built on a worker thread. Step 0 means
        // only real time passes between polls.
        assertTrue(await(() -> !text.getText().toString().startsWith("正在后台"), 0));
        String report = text.getText().toString();
        assertTrue(report.startsWith("版本：1.4.4-debug\n"));
        assertTrue(report.contains("原因：内存不足回收（3）\n进程：" + activity.getPackageName()
                + "\n退出时PSS/RSS：512/1024MB\n"));
        assertTrue(report.contains("最近Java崩溃：\njava.lang.IllegalStateException: boom\n"));
        assertEquals(12_000, report.length());
    }

    @Test
    public void memoryIsSampledFiveSecondsAfterResumeThenEveryMinuteUpToThirtyLines() throws Exception {
        // 29 existing lines plus one new sample reach the 30-line cap. The first sample is due 5
        // seconds after resume.
        Files.write(new File(activity.getFilesDir(), "memory-history.txt").toPath(),
                Collections.nCopies(29, "old"));
        later(5_000);
        assertTrue(await(() -> read("memory-history.txt").size() == 30, 0));
        String sample = read("memory-history.txt").get(29);
        assertTrue(sample, sample.matches(".* v1.4.4-debug PSS=\\d+MB Java=\\d+MB 可用=\\d+MB .*"
                + " Native=-?\\d+ Graphics=-?\\d+ Other=-?\\d+MB"));
        // Each poll step advances a second of looper time until the next minute's sample arrives.
        // That sample pushes the oldest line out, so this one moves from index 29 to 28.
        assertTrue(await(() -> read("memory-history.txt").indexOf(sample) == 28, 1_000));
    }

    @Test
    public void uncaughtExceptionIsWrittenAndHandedOnByHandlerInstalledOnce() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
            // The static flag is cleared by reflection because an activity created earlier in the
            // same JVM may already have installed the handler.
            Field installed = MainActivity.class.getDeclaredField("crashHandlerInstalled");
            installed.setAccessible(true);
            installed.set(null, false);
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // A second activity must leave the installed handler as it is rather than wrapping it
            // again.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            IllegalStateException crash = new IllegalStateException("boom");
            // Calling the handler directly must write last-crash.txt, whose second line is the
            // exception's toString, and pass the same throwable to the previous default handler.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            assertEquals("java.lang.IllegalStateException: boom", read("last-crash.txt").get(1));
        } finally {
            // The original default handler is restored so later tests in the JVM are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void backGoesBackInPageFocusRestoresFullScreenAndDestroyCleansUp() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Without page history, back is not turned into goBack. Once canGoBack is true, back is
        // consumed and navigates the page once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        View decor = activity.getWindow().getDecorView();
        // The fullscreen flags are cleared, then regaining focus must set them again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        WebView view = webView();
        // A failure schedules a 5-second retry. After destroy, the WebView must be destroyed and
        // the latest scheduled main-looper task must be less than 5 seconds away, which holds only
        // if that retry was removed.
        fail();
        controller.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < 5_000);
    }

    private ViewGroup root() {
        // The activity's own container is the single child of the content frame, and every view
        // helper starts from it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private TextView message() {
        return (TextView) ((ViewGroup) root().getChildAt(1)).getChildAt(0);
    }

    private Button retryButton() {
        return (Button) ((ViewGroup) root().getChildAt(1)).getChildAt(1);
    }

    /**
     * Fires a main-frame timeout on whichever WebView is current, so after a renderer swap it
     * targets the replacement.
     */
    private void fail() {
        client().onReceivedError(webView(), request(URL, true), error());
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        // Advances the paused main looper's clock by the given time and runs each task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> read(String name) {
        try {
            // A missing file reads as an empty list, so tests can check or poll before the first
            // write.
            return Files.readAllLines(new File(activity.getFilesDir(), name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException missing) {
            return Collections.emptyList();
        }
    }

    /** Diagnostics and memory samples are read on worker threads; waits for their result. */
    private static boolean await(BooleanSupplier done, long stepMillis) throws InterruptedException {
        // Polls up to 500 times with 10 ms real sleeps, about five seconds of real time. Each poll
        // also advances looper time by stepMillis, so work that workers post to the main thread
        // can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            later(stepMillis);
        }
        return done.getAsBoolean();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other fields are fixed.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // ERROR_TIMEOUT is -8, which is why the logged line reads code=-8.
            @Override public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            @Override public CharSequence getDescription() { return "连接超时"; }
        };
    }

    private static WebResourceResponse response(int status) {
        // Only the status code matters to the client's HTTP error handling under test.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }
}
