/*
 * Hosts the app's screen in a WebView and connects it to a background BooksService. onCreate picks
 * a day or night theme by the hour and device size, then loads a local splash page. That page
 * polls a local HTTP server and moves to it once the server answers. The activity checks
 * permissions and then starts and binds the service. Service callbacks (showMessage, showError,
 * setRunning, refresh) are posted to the main-thread handler. Files the page downloads go through
 * a system save dialog and are streamed into the chosen document in onActivityResult.
 */
package evp.android.books;

import app.callbacks.BooksInterface;
import app.callbacks.BooksServiceConnection;
import app.callbacks.BooleanSetter;
import app.callbacks.DownloadCompleteReceiver;
import app.callbacks.DownloadStartListener;
import app.callbacks.FileChooserClient;
import app.callbacks.InsetsChangeListener;
import app.callbacks.PrintTask;
import app.callbacks.StreamDownloadTask;
import app.callbacks.UrlOverrideClient;
import app.callbacks.WidgetUpdater;

import app.util.DelayedTask;

import app.webbridge.AudioBridge;
import app.webbridge.ServiceHost;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class MainWebviewActivity extends AppCompatActivity implements ServiceHost {
  public static final int NO_FLAGS = 0;
  /**
   * Final and set to true in the constructor, so onDestroy's delayed widget refresh is always
   * scheduled.
   */
  public final boolean refreshWidgetsLater;
  /**
   * Incremented in onCreate alongside the delayed task posted there.
   */
  public int pendingColorResets = 0;
  public boolean active;
  public WebView webView;
  public AudioBridge themeHandler = null;
  public Intent serviceIntent;
  /**
   * Created during construction, so it is tied to the main looper. Every ServiceHost callback
   * posts through it, so the UI work runs on the main thread whichever thread the service calls
   * from.
   */
  public final Handler handler = new Handler();
  /**
   * Set by the web chrome client when the page opens a file chooser. It is consumed and cleared
   * under request code 100 in onActivityResult.
   */
  public ValueCallback filePathCallback;
  public final BooksServiceConnection serviceConnection = new BooksServiceConnection(this, 1);
  public BooksInterface booksService;
  public long downloadId = -1L;
  /**
   * Must be non-null before createDocument runs, since its suffix picks the MIME type and it
   * becomes the suggested title.
   */
  public String fileName;
  public boolean serviceBound = false;
  public URL targetUrl;
  public final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(1, this);

  public MainWebviewActivity() {
    refreshWidgetsLater = true;
  }

  /**
   * Uses the device's local clock. Hours 6 through 17 count as day, so 05:59 and 18:00 are both
   * night. onCreate calls this more than once, so a call just at the boundary could disagree with
   * another.
   */
  public static boolean isDaytime() {
    Date date = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    final int hours = cal.get(Calendar.HOUR_OF_DAY);
    final int dayStart = 6;
    final int dayEnds = 18;
    return (hours >= dayStart) && (hours < dayEnds);
  }

  @Override public final void showMessage(String msg) {
    // Each ServiceHost callback wraps its argument in a runnable and posts it instead of touching
    // views directly, because the caller may not be on the main thread.
    handler.post(new PrintTask(this, msg, 1));
  }

  @Override public final void showError(String error) {
    handler.post(new PrintTask(this, error, 0));
  }

  @Override public final void setRunning(boolean status) {
    handler.post(new BooleanSetter(this, status, 1));
  }

  @Override
  public final void refresh() {
    handler.post(new WidgetUpdater(this, 2));
  }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 100 answers the WebView file chooser. Code 12 answers the save dialog opened by
    // createDocument.
    if (requestCode == 100) {
      if (filePathCallback == null) {
        return;
      }
      // parseResult turns the chooser result into the URI array the page expects. The callback is
      // then cleared so a later chooser request can install a fresh one.
      filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      filePathCallback = null;
    } else if (requestCode == 12 && data != null) {
      // Opens the document the user created and hands its stream to StreamDownloadTask, which
      // writes the download into it.
      Uri uri = data.getData().normalizeScheme();
      OutputStream os = null;
      try {
        os = webView.getContext().getContentResolver().openOutputStream(uri);
        new StreamDownloadTask(this, os, 1).execute();
      } catch (FileNotFoundException e) {
        Toast.makeText(this,
            "\u041d\u0435 \u043c\u043e\u0433\u0443 \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c.",
            Toast.LENGTH_SHORT).show();
      }
    } else {
      // Reached for any other request code, and also for code 12 when no data came back.
      Toast.makeText(this,
          "\u041d\u0435 \u043c\u043e\u0433\u0443 \u043d\u0438\u0447\u0435\u0433\u043e \u043f\u043e\u0434\u0435\u043b\u0430\u0442\u044c.",
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView so the inflated views pick it
    // up. Tablet or phone and day or night choose one of four styles.
    setTheme(isDaytime() ? (isTablet() ? R.style.Theme_WebClient : R.style.Theme_WebClientPhone)
        : (isTablet() ? R.style.Theme_WebClient_Night : R.style.Theme_WebClient_Night_Phone));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mainwebview);
    applyBarColors(isDaytime());
    active = true;
    webView = (WebView) findViewById(R.id.webview);
    themeHandler = new AudioBridge(this);
    serviceIntent = new Intent(this, BooksService.class);
    webView.setWebViewClient(new UrlOverrideClient(1));
    webView.setWebChromeClient(new FileChooserClient(this, 1));
    webView.setDownloadListener(new DownloadStartListener(this, 1));
    // The insets listener is only attached on Android 11+ (API R), where getWindowInsetsController
    // exists, and only on tablets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isTablet()) {
      webView.getWindowInsetsController()
          .addOnControllableInsetsChangedListener(new InsetsChangeListener(this));
    }
    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    // The stored version string acts as a one-time marker. On first run after it changes, the
    // WebView cache and history are wiped, then the new string is written with commit so the wipe
    // does not repeat on the next launch.
    if (!"version.2.1.106".equals(settings.getString("version", "null"))) {
      webView.clearCache(true);
      webView.clearHistory();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("version", "version.2.1.106");
      editor.commit();
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAllowContentAccess(true);
    webView.getSettings().setAllowFileAccess(true);
    // Exposes the AudioBridge instance to page scripts as window.ThemeHandler; it needs JavaScript
    // enabled, as set just above.
    webView.addJavascriptInterface(themeHandler, "ThemeHandler");
    final boolean isDay = isDaytime();
    webView.loadDataWithBaseURL("file:///android_asset/data/",
        isDay ? "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n.caption {\n\tposition: absolute;\n\tleft: 0;\n\tbottom: 5%;\n\twidth: 100%;\n\ttext-align: center;\n\tcolor: #000;\n}\n.caption span.border {\n\tcolor: #00364D;\n\tpadding: 18px;\n\tfont-size: 10vw;\n\tletter-spacing: 3vw;\n\ttext-shadow: white 1px 1px 0, white -1px -1px 0,\n\t\t white -1px 1px 0, white 1px -1px 0, #5dc8e5 0 0 2vw; /* \u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435 \u0433\u043e\u043b\u0443\u0431\u043e\u0433\u043e \u0446\u0432\u0435\u0442\u0430 */\n}\n.cs {\n  font-family: 'ucs', 'arial', sans-serif;\n}\n.fade-in-3 {\n  animation: fadeIn3 ease 3s;\n  -webkit-animation: fadeIn3 ease 3s;\n  -moz-animation: fadeIn3 ease 3s;\n  -o-animation: fadeIn3 ease 3s;\n  -ms-animation: fadeIn3 ease 3s;\n}\n@keyframes fadeIn3 {\n  0%    { opacity: 0; }\n  100%  { opacity: 1; }\n}\n.fade-in-6 {\n  animation: fadeIn6 ease 6s;\n  -webkit-animation: fadeIn6 ease 6s;\n  -moz-animation: fadeIn6 ease 6s;\n  -o-animation: fadeIn6 ease 6s;\n  -ms-animation: fadeIn6 ease 6s;\n}\n@keyframes fadeIn6 {\n  0%    { opacity: 0; }\n  50%    { opacity: 0; }\n  100%  { opacity: 1; }\n}\n@font-face {\n  font-family: 'ucs';\n  src: url('PonomarUnicode.ttf');\n}\n.marginTop {\n\tmargin-top: calc(max(0vh,100vh/2 - min(100vh - 10vw, 95vw)/2 - 10vw));\n}\nIMG.displayed {\n    width: calc(max(20vh,min(95vh - 10vw, 95vw)));\n\theight: calc(max(20vh,min(95vh - 10vw, 95vw)));\n    display: block;\n    margin-left: auto;\n    margin-right: auto }\nbody{\n\tbackground-color: #FFFFFF; /* \u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430 \u0432\u0435\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b */\n\theight: 100vh;\n\toverflow: hidden;\n}\n</style>\n<script>\n    var targetUrl = \"http://localhost:7171/\";\n    function httpGetAsync(theUrl, callback, onFaileCallback) {\n      var xmlHttp = new XMLHttpRequest();\n      xmlHttp.onreadystatechange = function() {\n        if (xmlHttp.readyState == 4) {\n          if (xmlHttp.status == 200) {\n            callback(xmlHttp.responseText);\n          } else if (onFaileCallback) {\n            onFaileCallback();\n          }\n        }\n      }\n      xmlHttp.open(\"GET\", theUrl, true); // true for asynchronous\n      xmlHttp.send(null);\n    }\n    function relocate() {\n       location.href = targetUrl;\n    }\n    function directRun() {\n      httpGetAsync(targetUrl, relocate, run);\n    }\n    function run() {\n      setTimeout(directRun, 3000);\n    }\n    directRun();\n    </script>\n</head>\n<body>\n\t<div class=\"fade-in-3\">\n\t\t<img alt=\"\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435\" src=\"logo.png\" class=\"displayed marginTop\"/>\n\t</div>\n\t<div class=\"caption fade-in-6\">\n\t\t<span class=\"border cs\">\u041a\u043d\u0438\u0433\u0438</span>\n\t</div>\n</body>\n</html>\n"
            : "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n.caption {\n\tposition: absolute;\n\tleft: 0;\n\tbottom: 5%;\n\twidth: 100%;\n\ttext-align: center;\n\tcolor: #000;\n}\n.caption span.border {\n\tcolor: #0e161b;\n\tpadding: 18px;\n\tfont-size: 10vw;\n\tletter-spacing: 3vw;\n\t/*text-shadow: white 1px 1px 0, white -1px -1px 0,\n\t\t white -1px 1px 0, white 1px -1px 0, #5d5d5d 0 0 2vw; /* \u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435 \u0433\u043e\u043b\u0443\u0431\u043e\u0433\u043e \u0446\u0432\u0435\u0442\u0430 */\n}\n.cs {\n  font-family: 'ucs', 'arial', sans-serif;\n}\n.fade-in-3 {\n  animation: fadeIn3 ease 3s;\n  -webkit-animation: fadeIn3 ease 3s;\n  -moz-animation: fadeIn3 ease 3s;\n  -o-animation: fadeIn3 ease 3s;\n  -ms-animation: fadeIn3 ease 3s;\n}\n@keyframes fadeIn3 {\n  0%    { opacity: 0; }\n  100%  { opacity: 1; }\n}\n.fade-in-6 {\n  animation: fadeIn6 ease 6s;\n  -webkit-animation: fadeIn6 ease 6s;\n  -moz-animation: fadeIn6 ease 6s;\n  -o-animation: fadeIn6 ease 6s;\n  -ms-animation: fadeIn6 ease 6s;\n}\n@keyframes fadeIn6 {\n  0%    { opacity: 0; }\n  50%    { opacity: 0; }\n  100%  { opacity: 1; }\n}\n@font-face {\n  font-family: 'ucs';\n  src: url('PonomarUnicode.ttf');\n}\n.marginTop {\n\tmargin-top: calc(max(0vh,100vh/2 - min(100vh - 10vw, 95vw)/2 - 10vw));\n}\nIMG.displayed {\n    width: calc(max(20vh,min(95vh - 10vw, 95vw)));\n\theight: calc(max(20vh,min(95vh - 10vw, 95vw)));\n    display: block;\n    margin-left: auto;\n    margin-right: auto }\nbody{\n\tbackground-color: white; /* \u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430 \u0432\u0435\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b */\n\theight: 100vh;\n\toverflow: hidden;\n}\n</style>\n<script>\n    var targetUrl = \"http://localhost:7171/\";\n    function httpGetAsync(theUrl, callback, onFaileCallback) {\n      var xmlHttp = new XMLHttpRequest();\n      xmlHttp.onreadystatechange = function() {\n        if (xmlHttp.readyState == 4) {\n          if (xmlHttp.status == 200) {\n            callback(xmlHttp.responseText);\n          } else if (onFaileCallback) {\n            onFaileCallback();\n          }\n        }\n      }\n      xmlHttp.open(\"GET\", theUrl, true); // true for asynchronous\n      xmlHttp.send(null);\n    }\n    function relocate() {\n       location.href = targetUrl;\n    }\n    function directRun() {\n      httpGetAsync(targetUrl, relocate, run);\n    }\n    function run() {\n      setTimeout(directRun, 3000);\n    }\n    directRun();\n    </script>\n</head>\n<body>\n\t<div height=\"80vh\" class=\"marginTop fade-in-3\">\n\t\t<img alt=\"\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435\" src=\"logoNight.png\" class=\"displayed marginTop\"/>\n\t</div>\n\t<div class=\"caption fade-in-6\">\n\t\t<span class=\"border cs\">\u041a\u043d\u0438\u0433\u0438</span>\n\t</div>\n</body>\n</html>\n",
        "text/html", "UTF-8", null);
    // Permission checks end by binding the service when everything is granted, so the service is
    // only started here when the permissions are already held.
    checkPermissions(true);
    // Lets downloadReceiver hear DownloadManager completions while the activity lives; onDestroy
    // unregisters it.
    registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    pendingColorResets++;
    handler.postDelayed(new DelayedTask(2, this), 3000L);
  }

  @Override
  public final void onDestroy() {
    // refreshWidgetsLater is set to true in the constructor, so a WidgetUpdater is always posted
    // 10 s after destruction.
    if (refreshWidgetsLater) {
      handler.postDelayed(new WidgetUpdater(this, 0), 10000L);
    }
    active = false;
    unregisterReceiver(downloadReceiver);
    // booksService is only non-null once the connection has delivered the service, so unbinding is
    // skipped if binding never completed. The service is stopped as well only when serviceBound is
    // set.
    if (null != booksService) {
      unbindService(serviceConnection);
      if (serviceBound) {
        stopService(serviceIntent);
      }
    }
    super.onDestroy();
  }

  /**
   * In every branch the navigation bar gets the same color as the status bar: dark blue by day, a
   * darker navy by night.
   */
  public final void applyBarColors(boolean isDay) {
    final int dayBarColor = 0xFF00364D;
    final int nightBarColor = 0xFF0D233A;
    int statusBarColor = isDay ? dayBarColor : nightBarColor;
    int navBarColor = (isDay ? (isTablet() ? statusBarColor : dayBarColor)
        : (isTablet() ? statusBarColor : nightBarColor));
    getWindow().setStatusBarColor(statusBarColor);
    getWindow().setNavigationBarColor(navBarColor);
  }


  /**
   * With doRequests false this only checks permissions. Either way it binds the service only if
   * every checked permission is granted.
   */
  public final void checkPermissions(boolean doRequests) {
    boolean isOk = true;
    // WRITE_EXTERNAL_STORAGE is only checked below Android 13 (API TIRAMISU). On newer versions
    // this block is skipped and cannot clear isOk.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      isOk = false;
      if (doRequests) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              1);
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
              1);
        }
      }
    }
    // INTERNET is checked on every API level and requested with code 2, separate from the storage
    // request's code 1.
    if (checkSelfPermission(Manifest.permission.INTERNET)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      isOk = false;
      if (doRequests) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.INTERNET)) {
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.INTERNET},
              2);
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] {android.Manifest.permission.INTERNET},
              2);
        }
      }
    }
    if (isOk) {
      bindBooksService();
    } else {
      if (active) {
        // uptimeMillis plus 5000 makes this fire about 5 s from now, and only while the activity
        // has not been destroyed.
        handler.postAtTime(new WidgetUpdater(this, 1), SystemClock.uptimeMillis() + 5000);
      }
      Toast.makeText(this,
          "\u041d\u0435 \u043c\u043e\u0433\u0443 \u043d\u0438\u0447\u0435\u0433\u043e \u043f\u043e\u0434\u0435\u043b\u0430\u0442\u044c.",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns the smallest width the display offers when isVertical is true, and the largest
   * otherwise. getDisplayMaxWidth returns the opposite one.
   */
  public final int getDisplayWidth(boolean isVertical) {
    final android.view.Display display = getWindowManager().getDefaultDisplay();
    final Point smallest = new Point();
    final Point largest = new Point();
    display.getCurrentSizeRange(smallest, largest);
    return isVertical ? smallest.x : largest.x;
  }

  public final int getDisplayMaxWidth(boolean isVertical) {
    final android.view.Display display = getWindowManager().getDefaultDisplay();
    final Point smallest = new Point();
    final Point largest = new Point();
    display.getCurrentSizeRange(smallest, largest);
    return isVertical ? largest.x : smallest.x;
  }

  /**
   * Estimates the screen diagonal in inches from the display's width range and DPI. For example,
   * widths 1080 and 2340 at 400 dpi on both axes give 2.7 and 5.85 inches, a diagonal of about
   * 6.44, which counts as a phone.
   */
  public final boolean isTablet() {
    DisplayMetrics metrics = new DisplayMetrics();
    android.view.Display display = getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    final int width = getWindow().getDecorView().getWidth();
    final int height = getWindow().getDecorView().getBottom();
    // Equal sizes, including both zero, count as vertical. The flag only swaps which width is
    // divided by xdpi and which by ydpi, so it changes the result only when the two DPIs differ.
    final boolean isVertical = width >= height;
    final float widthInInches = getDisplayMaxWidth(isVertical) / metrics.xdpi;
    final float heightInInches = getDisplayWidth(isVertical) / metrics.ydpi;

    final float minTabletWidth = (float) 6.5; //approximate max phone diagonal in inches;
    final boolean isTablet =
        Math.sqrt(heightInInches * heightInInches + widthInInches * widthInInches) >= minTabletWidth;
    return isTablet;
  }

  public final void createDocument() {
    // The save dialog's MIME type comes from a case-sensitive suffix check, so a name like
    // BOOK.EPUB falls through to application/xml. Code 12 routes the chosen URI back to
    // onActivityResult.
    Intent downloadTarget = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    downloadTarget.addCategory(Intent.CATEGORY_OPENABLE);
    if (fileName.endsWith(".epub")) {
      downloadTarget.setType("application/epub+zip");
    } else if (fileName.endsWith(".csv")) {
      downloadTarget.setType("text/csv");
    } else if (fileName.endsWith(".tsv")) {
      downloadTarget.setType("text/tab-separated-values");
    } else if (fileName.endsWith(".txt")) {
      downloadTarget.setType("text/plain");
    } else if (fileName.endsWith(".zip")) {
      downloadTarget.setType("application/zip");
    } else if (fileName.endsWith(".png")) {
      downloadTarget.setType("image/png");
    } else {
      downloadTarget.setType("application/xml");
    }
    downloadTarget.putExtra(Intent.EXTRA_TITLE, fileName);

    startActivityForResult(downloadTarget, 12);
  }

  /**
   * Only asks about services running with this exact class name.
   */
  public final void bindBooksService() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
        Integer.MAX_VALUE)) {
      if (BooksService.class.getName().equals(service.service.getClassName())) {
        // Already running: it only binds, so the service's lifetime is not tied to this binding.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
    }
    // Starting before binding keeps the service alive as a started service after unbinding, until
    // onDestroy calls stopService.
    startService(serviceIntent);
    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
  }
}
