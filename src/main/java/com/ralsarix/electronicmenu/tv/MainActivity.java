/*
 * Shows one web page from BuildConfig.MENU_URL in a full-screen WebView, with an overlay that
 * reports load failures and retries on a timer. When the renderer process dies, the WebView is
 * torn down and rebuilt after a delay, and the page is loaded again. Diagnostics are gathered
 * along the way: a Java crash file, a short event log, a rolling memory history and the system's
 * exit records, all read into a dialog on a worker thread. WebView callbacks compare their view
 * against the current webView field, so events from a replaced view are ignored. The loadFailed,
 * recovering and foreground flags decide whether the retry runnable acts when it fires.
 */
package com.ralsarix.electronicmenu.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Single activity that owns all state; onResume and onPause start and stop the retry and
 * memory-sampling timers, and onDestroy stops everything.
 */
public final class MainActivity extends Activity {
    /**
     * Replaces the WebView's default user agent on every request, so the server sees a desktop
     * browser string with an extra suffix.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36 " +
            "CPT-TCL-98V50EPro/1.4.3";
    /**
     * Appended after the base rules in applyCompatibility. The !important rules stop the ticker
     * animation, keep only the first ticker set, and show just the first four spans and first
     * three icons (nth-of-type(n+5) hides spans 5 and up). The watermark URL is answered from
     * bundled assets by shouldInterceptRequest, so its host and path must stay matched there.
     */
    private static final String PERFORMANCE_CSS =
            ".ticker-window{overflow:hidden!important;}" +
            ".ticker-track{animation:none!important;transform:none!important;will-change:auto!important;width:100%!important;}" +
            ".ticker-set{width:100%!important;min-width:0!important;justify-content:space-evenly!important;}" +
            ".ticker-set~.ticker-set{display:none!important;}" +
            ".ticker-set span{font-size:32px!important;line-height:1.3!important;padding:0 10px!important;}" +
            ".ticker-set span:nth-of-type(n+5),.ticker-set i:nth-of-type(n+4){display:none!important;}" +
            ".brand-block h1{font-family:sans-serif!important;font-weight:900!important;letter-spacing:8px!important;color:#d9f6ff!important;" +
            "background:linear-gradient(180deg,#ffffff 0%,#e9fbff 36%,#71caff 52%,#e0f8ff 73%,#63b8ef 100%);" +
            "-webkit-background-clip:text;background-clip:text;-webkit-text-fill-color:transparent;" +
            "-webkit-text-stroke:.5px rgba(185,235,255,.7);transform:skewX(-6deg);" +
            "text-shadow:1px 2px 0 rgba(18,70,110,.45);animation:none!important;}" +
            ".screen-canvas::before{animation:none!important;}" +
            "@keyframes cptTicker{from{transform:translate3d(0,0,0)}to{transform:translate3d(-50%,0,0)}}" +
            ".weekly-grid,.weekly-empty{position:relative!important;isolation:isolate;}" +
            ".weekly-grid::before,.weekly-empty::before{content:\"\";position:absolute;left:50%;top:50%;" +
            "width:580px;height:580px;max-width:80%;transform:translate(-50%,-50%);border-radius:50%;" +
            "pointer-events:none;z-index:0;background:url(http://203.0.113.10/__cpt_assets/" +
            "anqing-watermark.png) center/contain no-repeat;opacity:.13;border:1px solid rgba(70,210,255,.45);" +
            "box-shadow:0 0 36px rgba(0,180,255,.18),0 0 0 14px rgba(0,160,255,.035);}" +
            ".weekly-grid>*,.weekly-empty>*{position:relative;z-index:1;}";
    /**
     * Gap between destroying a crashed WebView and building its replacement.
     */
    private static final long RENDERER_RESTART_DELAY_MS = 1000L;
    /**
     * Static, so the crash handler is installed once per process even when the activity is
     * recreated.
     */
    private static boolean crashHandlerInstalled;
    private WebView webView;
    private LinearLayout loadStatus;
    private TextView loadMessage;
    private Button retryButton;
    /**
     * Set by showLoadFailure and cleared when a load starts; onPageFinished checks it so an error
     * page does not hide the failure overlay.
     */
    private boolean loadFailed;
    /**
     * True from renderer teardown until the replacement view exists; while set, loadScreen and
     * retryRunnable do nothing.
     */
    private boolean recovering;
    /**
     * True between onResume and onPause; retries and memory samples are scheduled only while it is
     * set.
     */
    private boolean foreground;
    /**
     * Index passed to RetryPolicy, incremented on each failure and reset to zero on a finished
     * load or a manual retry.
     */
    private int retryAttempt;
    /**
     * Updated by the layout listener of the current WebView and reset to zero on each rebuild, so
     * diagnostics show 0×0 until the first layout.
     */
    private int renderWidth;
    private int renderHeight;
    /**
     * Blocks a second diagnostics dialog until the open one is dismissed.
     */
    private boolean diagnosticBusy;
    /**
     * Single thread, so diagnostics reads run one after another.
     */
    private final ExecutorService diagnosticWorker = Executors.newSingleThreadExecutor();
    /**
     * Baseline for the run-time minutes in the report.
     */
    private final long startedAt = SystemClock.elapsedRealtime();
    private final ExecutorService memoryWorker = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending sample.
     */
    private final Runnable memorySampleRunnable = this::queueMemorySample;
    private int rendererRecoveries;
    private boolean pageLoaded;
    /**
     * Main-looper handler; worker threads post all their UI updates through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-checks state when it fires, because by then a page may be loading, the activity may be
     * paused or the view may be mid-recovery.
     */
    private final Runnable retryRunnable = () -> {
        if (foreground && loadFailed && !recovering && webView != null) loadScreen();
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The handler overwrites last-crash.txt with a timestamp and stack trace, ignores write
        // failures, then passes the error to the previous handler so the normal crash handling
        // still runs.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            File crashFile = new File(getApplicationContext().getFilesDir(), "last-crash.txt");
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try (PrintWriter writer = new PrintWriter(crashFile)) {
                    writer.println(new Date());
                    error.printStackTrace(writer);
                } catch (Exception ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
        // Must be requested before setContentView, which createWebView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // createWebView creates loadStatus, loadMessage and retryButton, which loadScreen uses, so
        // it has to run first.
        createWebView();
        enterFullscreen();
        loadScreen();
        // Startup dialog that offers the diagnostics view or a return to full screen; the page is
        // already loading behind it.
        new AlertDialog.Builder(this)
                .setTitle("安徽大屏 v1.4.4 · 轻量诊断版")
                .setMessage("点击“查看诊断”读取上次退出原因，或点击“进入大屏”继续展示。")
                .setPositiveButton("查看诊断", (dialog, which) -> showDiagnostics())
                .setNegativeButton("进入大屏", (dialog, which) -> enterFullscreen())
                .show();
    }

    private void createWebView() {
        // Reset so the report never shows the size of a destroyed view.
        renderWidth = renderHeight = 0;
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(3, 16, 38));
        FrameLayout root = new FrameLayout(this);
        // Captured so the listener can tell when this view has been replaced and stop writing
        // sizes.
        final WebView sizedView = webView;
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sizedView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                            oldRight, oldBottom) -> {
            if (sizedView != webView) return;
            // For example, left 0 and right 3840 give a width of 3840 pixels.
            renderWidth = right - left;
            renderHeight = bottom - top;
        });
        // Added last and brought to front, so it sits above both the WebView and the status
        // overlay.
        Button diagnosticButton = new Button(this);
        loadStatus = new LinearLayout(this);
        loadStatus.setOrientation(LinearLayout.VERTICAL);
        loadStatus.setPadding(24, 20, 24, 20);
        loadStatus.setBackgroundColor(Color.rgb(3, 16, 38));
        loadMessage = new TextView(this);
        loadMessage.setTextColor(Color.WHITE);
        loadMessage.setTextSize(22);
        loadStatus.addView(loadMessage);
        retryButton = new Button(this);
        retryButton.setText("立即重试");
        retryButton.setOnClickListener(v -> {
            // A manual retry restarts the backoff, so the next failure uses the first delay again.
            retryAttempt = 0;
            loadScreen();
        });
        loadStatus.addView(retryButton);
        FrameLayout.LayoutParams statusParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.CENTER;
        root.addView(loadStatus, statusParams);
        // Stays hidden until loadScreen shows it.
        loadStatus.setVisibility(View.GONE);
        diagnosticButton.setText("查看诊断 v1.4.4");
        diagnosticButton.setTextSize(20);
        diagnosticButton.setTextColor(Color.WHITE);
        diagnosticButton.setBackgroundColor(Color.rgb(0, 86, 140));
        diagnosticButton.setElevation(20);
        // The button is 240×64 dp with an 18 dp margin; at density 2.0 that is 480×128 pixels.
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams((int) (240 * density), (int) (64 * density));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = (int) (18 * density);
        params.rightMargin = (int) (18 * density);
        root.addView(diagnosticButton, params);
        diagnosticButton.bringToFront();
        diagnosticButton.setOnClickListener(v -> showDiagnostics());
        diagnosticButton.setOnLongClickListener(v -> {
            showDiagnostics();
            return true;
        });
        // Each call builds a new root with its own overlay and button and replaces the whole
        // previous content.
        setContentView(root);
        // configureWebView reads the webView field, so it must follow the assignment above.
        configureWebView();
    }

    private void showDiagnostics() {
        if (diagnosticBusy || isFinishing() || isDestroyed()) return;
        diagnosticBusy = true;
        TextView message = new TextView(this);
        message.setText("正在后台读取诊断，请稍候……");
        message.setTextSize(20);
        message.setPadding(24, 20, 24, 20);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(message);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("大屏诊断 v1.4.4")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .create();
        // Runs for both the Close button and a back dismissal, which frees the guard.
        dialog.setOnDismissListener(d -> diagnosticBusy = false);
        dialog.show();
        // File and system reads run on the worker. The result is posted to the main thread and
        // shown only if the dialog is still open and the activity is not destroyed.
        diagnosticWorker.execute(() -> {
            try {
                String report = readDiagnostics();
                handler.post(() -> {
                    if (!isDestroyed() && dialog.isShowing()) message.setText(report);
                });
            } catch (RuntimeException error) {
                handler.post(() -> {
                    if (!isDestroyed() && dialog.isShowing()) {
                        message.setText("读取失败：" + error.getClass().getSimpleName());
                    }
                });
            }
        });
    }

    /**
     * Builds a plain-text report: build and device info, render size, run time, recovery count and
     * network, then the event log and memory history files, the WebView package (API 26+), up to
     * five exit records (API 30+) and the Java crash file. A missing or unreadable file adds a
     * placeholder line instead.
     */
    private String readDiagnostics() {
        StringBuilder report = new StringBuilder();
        report.append("版本：").append("1.4.4-debug").append("\n");
        report.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        report.append("Android：").append(Build.VERSION.RELEASE).append("\n");
        report.append("绘制尺寸：").append(renderWidth).append("×").append(renderHeight).append("\n");
        // Integer division gives whole minutes; 125000 ms becomes 2.
        report.append("本次运行：").append((SystemClock.elapsedRealtime() - startedAt) / 60000).append("分钟\n");
        report.append("绘制模式：原生4K；诊断只读取已有采样\n");
        report.append("渲染恢复次数：").append(rendererRecoveries).append("\n");
        report.append("当前网络：").append(networkState()).append("\n");
        report.append("最近加载/渲染事件：\n");
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), "load-events.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) report.append(line).append('\n');
        } catch (Exception ignored) {
            report.append("暂无事件\n");
        }
        report.append("内存趋势（主进程PSS，不含全部GPU/子进程）：\n");
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), "memory-history.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) report.append(line).append('\n');
        } catch (Exception ignored) {
            report.append("等待首条采样\n");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            report.append("WebView：").append(info == null ? "未知" :
                    info.packageName + " " + info.versionName).append("\n");
        }
        report.append("\n最近退出记录（含升级或主动退出，需核对时间）：\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Pid 0 asks for every process of this package, at most five entries.
                List<ApplicationExitInfo> exits =
                        manager.getHistoricalProcessExitReasons(getPackageName(), 0, 5);
                if (exits.isEmpty()) report.append("系统暂无记录\n");
                for (ApplicationExitInfo entry : exits) {
                    report.append(new Date(entry.getTimestamp())).append("\n");
                    report.append("原因：").append(exitReason(entry.getReason()))
                            .append("（").append(entry.getReason()).append("）\n");
                    report.append("进程：").append(entry.getProcessName()).append("\n");
                    // PSS and RSS come in kilobytes, so dividing by 1024 gives MB; 524288 becomes
                    // 512.
                    report.append("退出时PSS/RSS：")
                            .append(entry.getPss() / 1024).append("/")
                            .append(entry.getRss() / 1024).append("MB\n");
                    report.append("进程重要性：").append(entry.getImportance()).append("\n");
                    report.append("说明：").append(entry.getDescription()).append("\n\n");
                }
            } catch (Exception error) {
                report.append("读取失败：").append(error.getClass().getSimpleName()).append("\n");
            }
        }
        report.append("\n最近Java崩溃：\n");
        File crash = new File(getFilesDir(), "last-crash.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(crash))) {
            // Crash lines stop once the report reaches 24000 characters.
            String line; while ((line = reader.readLine()) != null && report.length() < 24_000) {
                report.append(line).append('\n');
            }
        } catch (Exception ignored) {
            report.append("暂无Java崩溃日志；不代表没有原生崩溃或系统终止。\n");
        }
        // The final text is cut to 12000 characters, so a long crash trace loses its tail.
        return report.substring(0, Math.min(report.length(), 12_000));
    }

    /**
     * Maps exit codes to labels; any other code falls to the default, and the caller prints the
     * raw number beside it.
     */
    private String exitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "应用无响应ANR";
            case ApplicationExitInfo.REASON_CRASH: return "Java崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "原生崩溃";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "内存不足回收";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "用户或系统主动停止";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户停止";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖进程退出";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "系统资源使用过高";
            case ApplicationExitInfo.REASON_SIGNALED: return "系统信号终止";
            default: return "其他退出原因";
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Wide viewport, overview mode, no zoom and 100 percent text zoom leave layout to the
        // 1920×1080 viewport injected by applyCompatibility.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setUserAgentString(DESKTOP_USER_AGENT);
        // Initial scale of 100 percent.
        webView.setInitialScale(100);
        // Bound renderer priority, waived while the view is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // Only the watermark host and path are served from the bundled asset. If the asset
                // cannot be opened, null lets the WebView fetch the URL itself; every other
                // request takes the default path.
                if (request != null && "203.0.113.10".equals(request.getUrl().getHost()) &&
                        "/__cpt_assets/anqing-watermark.png".equals(request.getUrl().getPath())) {
                    try {
                        return new WebResourceResponse("image/png", null,
                                getAssets().open("anqing-watermark.png"));
                    } catch (IOException ignored) {
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Ignores a view that has already been replaced by recovery.
                if (view != webView) return;
                // A new page start clears the failure state and any pending retry. Compatibility
                // code is injected here and again on finish; the script returns early without a
                // document element and reuses its meta and style elements, so repeated runs add no
                // duplicates.
                loadFailed = false;
                handler.removeCallbacks(retryRunnable);
                applyCompatibility(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures count; a failed image or script does not trigger the
                // overlay. A null error is logged with code 0.
                if (view != webView || request == null || !request.isForMainFrame()) return;
                String description = error == null
                        ? "未知网络错误" : String.valueOf(error.getDescription());
                logEvent("NETWORK code=" + (error == null ? 0 : error.getErrorCode()) +
                        " url=" + safeUrl(request.getUrl()) + " " + description + " " + networkState());
                showLoadFailure("大屏暂时无法连接\n" + description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // Main-frame responses with status 400 or higher are treated like connection
                // failures.
                if (view == webView && request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    logEvent("HTTP " + errorResponse.getStatusCode() + " url=" + safeUrl(request.getUrl()));
                    showLoadFailure("大屏服务返回HTTP " + errorResponse.getStatusCode());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Also called after a failed load; the loadFailed check keeps the failure overlay
                // and its retry timer in place.
                if (view != webView || loadFailed) return;
                applyCompatibility(view);
                pageLoaded = true;
                retryAttempt = 0;
                loadStatus.setVisibility(View.GONE);
                handler.removeCallbacks(retryRunnable);
                enterFullscreen();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                logEvent("RENDERER crashed=" + detail.didCrash() +
                        " priority=" + detail.rendererPriorityAtExit());
                recoverRenderer(view);
                return true;
            }
        });
    }

    /**
     * Ignores repeat calls, stale views and a finishing activity. It removes and destroys the
     * failed view and nulls the field so loadScreen and onKeyDown skip it. After
     * RENDERER_RESTART_DELAY_MS it rebuilds the UI, clears recovering and loads the page again.
     */
    private void recoverRenderer(WebView failedView) {
        if (recovering || failedView == null || failedView != webView
                || isFinishing() || isDestroyed()) return;
        recovering = true;
        handler.removeCallbacks(retryRunnable);
        rendererRecoveries++;
        pageLoaded = false;
        if (failedView != null) {
            ViewParent parent = failedView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(failedView);
            failedView.destroy();
        }
        webView = null;
        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            createWebView();
            recovering = false;
            enterFullscreen();
            loadScreen();
        }, RENDERER_RESTART_DELAY_MS);
    }

    /**
     * Runs in the page: it pins devicePixelRatio to 1, sets a 1920×1080 non-scalable viewport,
     * fills the runtime style element, then dispatches resize so page scripts recompute layout.
     * JSONObject.quote turns the CSS into an escaped JavaScript string literal.
     */
    private void applyCompatibility(WebView view) {
        view.evaluateJavascript(
                "(function(){" +
                "if(!document.documentElement)return;" +
                // Report a device pixel ratio of 1 to the page.
                "try{Object.defineProperty(window,'devicePixelRatio',{get:function(){return 1;},configurable:true});}catch(e){}" +
                // Force a fixed 1920x1080 viewport and inject the runtime style sheet.
                "var head=document.head||document.documentElement;" +
                "var m=document.querySelector('meta[name=viewport]');" +
                "if(!m){m=document.createElement('meta');m.name='viewport';head.appendChild(m);}" +
                "m.content='width=1920,height=1080,initial-scale=1,maximum-scale=1,user-scalable=no';" +
                "var s=document.getElementById('cpt-tcl-runtime-style');" +
                "if(!s){s=document.createElement('style');s.id='cpt-tcl-runtime-style';head.appendChild(s);}" +
                "s.textContent=" + JSONObject.quote(
                        "html,body,#app{width:100%!important;height:100%!important;margin:0!important;" +
                        "overflow:hidden!important;-webkit-text-size-adjust:100%!important;" +
                        "text-size-adjust:100%!important;}" + PERFORMANCE_CSS
                ) + ";" +
                "window.dispatchEvent(new Event('resize'));" +
                "})()", null);
    }

    /**
     * Skipped while there is no view, during recovery or while the activity ends. The overlay
     * shows a connecting message, with the retry button disabled until a failure enables it.
     */
    private void loadScreen() {
        if (webView == null || recovering || isFinishing() || isDestroyed()) return;
        handler.removeCallbacks(retryRunnable);
        loadFailed = false;
        pageLoaded = false;
        loadStatus.setVisibility(View.VISIBLE);
        loadMessage.setText("正在连接大屏…");
        retryButton.setEnabled(false);
        webView.loadUrl(BuildConfig.MENU_URL);
    }

    private void showLoadFailure(String message) {
        loadFailed = true;
        // Uses the delay for the current attempt, then advances the counter; a 15000 ms delay is
        // shown as 15 seconds.
        long delay = RetryPolicy.delayMillis(retryAttempt++);
        loadMessage.setText(message + "\n将在" + (delay / 1000) + "秒后重试，也可点击立即重试。");
        loadStatus.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
        handler.removeCallbacks(retryRunnable);
        // Scheduled only in the foreground; otherwise onResume schedules the retry later.
        if (foreground) handler.postDelayed(retryRunnable, delay);
    }

    private String safeUrl(Uri url) {
        // Keeps only scheme, host and path, so query strings and fragments never reach the event
        // log.
        return url == null ? "未知" : url.getScheme() + "://" + url.getHost() + url.getPath();
    }

    /**
     * Ethernet is checked before WiFi; no active network or no capabilities gives the no-network
     * text.
     */
    private String networkState() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities == null) return "无活动网络";
        String type = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "有线" :
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WiFi" : "其他";
        return "连接=" + type + "（内网可达性需实际请求确认）";
    }

    /**
     * Keeps a rolling log of at most 20 lines: it reads up to 30 existing lines, drops the oldest
     * until 19 remain, appends one and rewrites the whole file. Write failures are ignored.
     */
    private void logEvent(String event) {
        File file = new File(getFilesDir(), "load-events.txt");
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line; while ((line = reader.readLine()) != null && lines.size() < 30) lines.add(line);
        } catch (Exception ignored) {
        }
        while (lines.size() >= 20) lines.remove(0);
        lines.add(new Date() + " v1.4.4-debug " + event);
        try (PrintWriter writer = new PrintWriter(file)) {
            for (String line : lines) writer.println(line);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first memory sample comes 5 seconds after resume, and a failed load is retried after
        // 5 seconds instead of its remaining backoff.
        foreground = true;
        handler.removeCallbacks(memorySampleRunnable);
        handler.postDelayed(memorySampleRunnable, 5000L);
        if (loadFailed) handler.postDelayed(retryRunnable, 5000L);
        enterFullscreen();
    }

    @Override
    protected void onPause() {
        // Cancels both timers before pausing so nothing fires in the background.
        foreground = false;
        handler.removeCallbacks(memorySampleRunnable);
        handler.removeCallbacks(retryRunnable);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterFullscreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens diagnostics once per press, because a held key repeats with a count
        // above zero; the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getRepeatCount() == 0) showDiagnostics();
            return true;
        }
        // Back walks the page history first; with no history the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Immersive sticky flags hide the status and navigation bars. They are reapplied after loads,
     * focus changes and dialogs, because the system can clear them.
     */
    private void enterFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onDestroy() {
        // Stops both workers, then clears every pending retry, sample, recovery and posted result
        // before destroying the view.
        diagnosticWorker.shutdownNow();
        memoryWorker.shutdownNow();
        pageLoaded = false;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on memoryWorker. It appends one line per sample and keeps the file at 30 lines by
     * trimming to 29 before adding.
     */
    private void sampleMemory() {
        if (!foreground || isFinishing() || isDestroyed()) return;
        Debug.MemoryInfo debugMemory = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemory);
        ActivityManager.MemoryInfo systemMemory = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(systemMemory);
        File historyFile = new File(getFilesDir(), "memory-history.txt");
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(historyFile))) {
            String line; while ((line = reader.readLine()) != null) lines.add(line);
        } catch (Exception ignored) {
        }
        while (lines.size() >= 30) lines.remove(0);
        // getTotalPss is in kilobytes, while availMem and threshold are in bytes, so the divisors
        // differ.
        long pssMb = debugMemory.getTotalPss() / 1024;
        long javaUsedMb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
        long availableMb = systemMemory.availMem / (1024 * 1024);
        long thresholdMb = systemMemory.threshold / (1024 * 1024);
        lines.add(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) +
                " v1.4.4-debug PSS=" + pssMb + "MB Java=" + javaUsedMb +
                "MB 可用=" + availableMb + "MB 阈值=" + thresholdMb +
                "MB low=" + systemMemory.lowMemory + " 恢复=" + rendererRecoveries);
        // Adds native, graphics and other-private figures to the line just added; -1 marks a stat
        // that could not be read.
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) +
                " Native=" + memoryStatMb(debugMemory, "summary.native-heap") +
                " Graphics=" + memoryStatMb(debugMemory, "summary.graphics") +
                " Other=" + memoryStatMb(debugMemory, "summary.private-other") + "MB");
        try (PrintWriter writer = new PrintWriter(historyFile)) {
            for (String line : lines) writer.println(line);
        } catch (Exception ignored) {
        }
    }

    /**
     * getMemoryStat gives kilobytes as text; "204800" becomes 200. A missing or non-numeric value
     * returns -1.
     */
    private long memoryStatMb(Debug.MemoryInfo memory, String name) {
        try {
            return Long.parseLong(memory.getMemoryStat(name)) / 1024;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private void queueMemorySample() {
        // Memory sampling runs off the main thread and reschedules itself while in the foreground.
        if (memoryWorker.isShutdown() || !foreground) return;
        // Each sample runs on the worker. The next one is queued from the main thread 60 seconds
        // after the previous sample ends, and only while still in the foreground.
        memoryWorker.execute(() -> {
            try {
                sampleMemory();
            } catch (RuntimeException ignored) {
                // Sampling failures are ignored.
            }
            handler.post(() -> {
                if (foreground && !isDestroyed()) {
                    handler.postDelayed(memorySampleRunnable, 60000L);
                }
            });
        });
    }
}
