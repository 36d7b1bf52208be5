/*
 * Hosts a full-screen WebView that first shows a built-in splash page, whose script polls a local
 * HTTP server on port 7171 and moves to it once the server answers 200. onCreate sets up the
 * WebView, wipes its cache when the stored version string differs, and loads the day or night
 * splash page according to the night mode. It then checks permissions and starts and binds
 * BooksService, scheduling a retry task 5 s later while permissions are missing. The ServiceHost
 * callbacks post their work to mainHandler so it runs on the main thread. Saving a file goes from
 * openSaveDialog to the document picker under request code 12, then to onActivityResult, which
 * opens the chosen document and hands the stream to StreamDownloadTask.
 */
package evp.android.books;

import app.tasks.DispatchTask;

import app.callbacks.BooleanSetter;
import app.callbacks.BooksInterface;
import app.callbacks.DownloadCompleteReceiver;
import app.callbacks.BooksServiceConnection;
import app.callbacks.DownloadStartListener;
import app.callbacks.EmojiInitTask;
import app.callbacks.FileChooserClient;
import app.callbacks.FullscreenTask;
import app.callbacks.PopupTouchListener;
import app.callbacks.StreamDownloadTask;
import app.callbacks.TaskRunnable;
import app.callbacks.UrlOverrideClient;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;

public class FullscreenActivity extends AppCompatActivity implements ServiceHost
{
	public static final String DAY_HTML = buildDayHtml("/");
	public static final String NIGHT_HTML = buildNightHtml("/");
	
	//===============================================================================
	public final Handler handler = new Handler();
	public final EmojiInitTask emojiTask = new EmojiInitTask(0);
	public final FullscreenTask reloadRunnable = new FullscreenTask(this, 1);
	/**
	 * onPostCreate schedules this runnable 100 ms after creation.
	 */
	public final FullscreenTask startupRunnable = new FullscreenTask(this, 2);
	public final PopupTouchListener touchListener = new PopupTouchListener(0, this);
	/**
	 * Handler() with no looper argument binds to the thread that builds the activity, which is the
	 * main thread, so every task posted through mainHandler runs where UI work is allowed.
	 */
	public final Handler mainHandler = new Handler();
	public final BooksServiceConnection serviceConnection = new BooksServiceConnection(this, 0);
	public final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(0, this);
	public URL targetUrl;
	public boolean active;
	//===============================================================================
	public View loadingView;
	public WebView webView;
	public Intent serviceIntent;
	public BooksInterface booksService;
	/**
	 * Pending WebView file-chooser callback. onActivityResult answers it under request code 100
	 * and then clears it.
	 */
	public ValueCallback filePathCallback;
	public AudioBridge themeBridge = null;
	public long downloadId = -1L;
	/**
	 * onDestroy calls stopService only when this is true. Unbinding depends on booksService
	 * instead.
	 */
	public boolean serviceStarted = false;
	//===============================================================================
	public String fileName;
	public final boolean refreshWidgetsLater;

	public FullscreenActivity()
	{
		refreshWidgetsLater = true;
	} //constructor

	public static String buildDayHtml(String path)
	{
		return "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<style>\n" + ".caption {\n"
				+ "	position: absolute;\n" + "	left: 0;\n" + "	bottom: 5%;\n" + "	width: 100%;\n" + "	text-align: center;\n"
				+ "	color: #000;\n" + "}\n" + ".caption span.border {\n" + "	color: #00364D;\n" + "	padding: 18px;\n"
				+ "	font-size: 10vw;\n" + "	letter-spacing: 3vw;\n" + "	text-shadow: white 1px 1px 0, white -1px -1px 0,\n"
				+ "		 white -1px 1px 0, white 1px -1px 0, #5dc8e5 0 0 2vw; /* Свечение голубого цвета */\n" + "}\n" + ".cs {\n"
				+ "  font-family: 'ucs', 'arial', sans-serif;\n" + "}\n" + ".fade-in-3 {\n" + "  animation: fadeIn3 ease 3s;\n"
				+ "  -webkit-animation: fadeIn3 ease 3s;\n" + "  -moz-animation: fadeIn3 ease 3s;\n" + "  -o-animation: fadeIn3 ease 3s;\n"
				+ "  -ms-animation: fadeIn3 ease 3s;\n" + "}\n" + "@keyframes fadeIn3 {\n" + "  0%    { opacity: 0; }\n"
				+ "  100%  { opacity: 1; }\n" + "}\n" + ".fade-in-6 {\n" + "  animation: fadeIn6 ease 6s;\n"
				+ "  -webkit-animation: fadeIn6 ease 6s;\n" + "  -moz-animation: fadeIn6 ease 6s;\n" + "  -o-animation: fadeIn6 ease 6s;\n"
				+ "  -ms-animation: fadeIn6 ease 6s;\n" + "}\n" + "@keyframes fadeIn6 {\n" + "  0%    { opacity: 0; }\n"
				+ "  50%    { opacity: 0; }\n" + "  100%  { opacity: 1; }\n" + "}\n" + "@font-face {\n"
				+ "  font-family: 'ucs';\n" + "  src: url('PonomarUnicode.ttf');\n" + "}\n" + ".marginTop {\n"
				+ "	margin-top: calc(max(0vh,100vh/2 - min(100vh - 10vw, 95vw)/2 - 10vw));\n" + "}\n" + "IMG.displayed {\n"
				+ "    width: calc(max(20vh,min(95vh - 10vw, 95vw)));\n" + "	height: calc(max(20vh,min(95vh - 10vw, 95vw)));\n"
				+ "    display: block;\n" + "    margin-left: auto;\n" + "    margin-right: auto }\n" + "body{\n"
				+ "	background-color: #FFFFFF; /* Цвет фона веб-страницы */\n" + "	height: 100vh;\n"
				+ "	overflow: hidden;\n" + "}\n"
				+ "</style>\n" + "<script>\n" + "    var targetUrl = \"http://localhost:7171"
				+ path + "\";\n" + "    function httpGetAsync(theUrl, callback, onFaileCallback) {\n"
				+ "      var xmlHttp = new XMLHttpRequest();\n" + "      xmlHttp.onreadystatechange = function() {\n"
				+ "        if (xmlHttp.readyState == 4) {\n" + "          if (xmlHttp.status == 200) {\n"
				+ "            callback(xmlHttp.responseText);\n"
				+ "          } else if (onFaileCallback) {\n" + "            onFaileCallback();\n"
				+ "          }\n" + "        }\n" + "      }\n" + "      xmlHttp.open(\"GET\", theUrl, true); // true for asynchronous\n"
				+ "      xmlHttp.send(null);\n" + "    }\n" + "    function relocate() {\n"
				+ "       location.href = targetUrl;\n" + "    }\n" + "    function directRun() {\n"
				+ "      httpGetAsync(targetUrl, relocate, run);\n" + "    }\n" + "    function run() {\n"
				+ "      setTimeout(directRun, 3000);\n" + "    }\n" + "    directRun();\n" + "    </script>\n" + "</head>\n" + "<body>\n"
				+ "	<div class=\"fade-in-3\">\n"
				+ "		<img alt=\"Изображение\" src=\"logo.png\" class=\"displayed marginTop\"/>\n" + "	</div>\n"
				+ "	<div class=\"caption fade-in-6\">\n" + "		<span class=\"border cs\">Книги</span>\n" + "	</div>\n" + "</body>\n"
				+ "</html>\n";
	}

	/**
	 * Uses the same script and layout as buildDayHtml. It differs in a darker caption colour, a
	 * text-shadow disabled by the CSS comment, logoNight.png as the logo, and marginTop also set
	 * on the wrapper div.
	 */
	public static String buildNightHtml(String path)
	{
		return "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<style>\n" + ".caption {\n"
				+ "	position: absolute;\n" + "	left: 0;\n" + "	bottom: 5%;\n" + "	width: 100%;\n" + "	text-align: center;\n"
				+ "	color: #000;\n" + "}\n" + ".caption span.border {\n" + "	color: #0e161b;\n" + "	padding: 18px;\n"
				+ "	font-size: 10vw;\n" + "	letter-spacing: 3vw;\n" + "	/*text-shadow: white 1px 1px 0, white -1px -1px 0,\n"
				+ "		 white -1px 1px 0, white 1px -1px 0, #5d5d5d 0 0 2vw; /* Свечение голубого цвета */\n" + "}\n"
				+ ".cs {\n" + "  font-family: 'ucs', 'arial', sans-serif;\n" + "}\n" + ".fade-in-3 {\n"
				+ "  animation: fadeIn3 ease 3s;\n" + "  -webkit-animation: fadeIn3 ease 3s;\n"
				+ "  -moz-animation: fadeIn3 ease 3s;\n" + "  -o-animation: fadeIn3 ease 3s;\n"
				+ "  -ms-animation: fadeIn3 ease 3s;\n" + "}\n" + "@keyframes fadeIn3 {\n"
				+ "  0%    { opacity: 0; }\n" + "  100%  { opacity: 1; }\n" + "}\n" + ".fade-in-6 {\n"
				+ "  animation: fadeIn6 ease 6s;\n" + "  -webkit-animation: fadeIn6 ease 6s;\n"
				+ "  -moz-animation: fadeIn6 ease 6s;\n" + "  -o-animation: fadeIn6 ease 6s;\n"
				+ "  -ms-animation: fadeIn6 ease 6s;\n" + "}\n" + "@keyframes fadeIn6 {\n" + "  0%    { opacity: 0; }\n"
				+ "  50%    { opacity: 0; }\n" + "  100%  { opacity: 1; }\n" + "}\n" + "@font-face {\n"
				+ "  font-family: 'ucs';\n" + "  src: url('PonomarUnicode.ttf');\n" + "}\n" + ".marginTop {\n"
				+ "	margin-top: calc(max(0vh,100vh/2 - min(100vh - 10vw, 95vw)/2 - 10vw));\n" + "}\n" + "IMG.displayed {\n"
				+ "    width: calc(max(20vh,min(95vh - 10vw, 95vw)));\n" + "	height: calc(max(20vh,min(95vh - 10vw, 95vw)));\n"
				+ "    display: block;\n" + "    margin-left: auto;\n" + "    margin-right: auto }\n" + "body{\n"
				+ "	background-color: white; /* Цвет фона веб-страницы */\n" + "	height: 100vh;\n"
				+ "	overflow: hidden;\n" + "}\n"
				+ "</style>\n" + "<script>\n" + "    var targetUrl = \"http://localhost:7171"
				+ path + "\";\n" + "    function httpGetAsync(theUrl, callback, onFaileCallback) {\n"
				+ "      var xmlHttp = new XMLHttpRequest();\n" + "      xmlHttp.onreadystatechange = function() {\n"
				+ "        if (xmlHttp.readyState == 4) {\n" + "          if (xmlHttp.status == 200) {\n"
				+ "            callback(xmlHttp.responseText);\n"
				+ "          } else if (onFaileCallback) {\n" + "            onFaileCallback();\n"
				+ "          }\n" + "        }\n" + "      }\n" + "      xmlHttp.open(\"GET\", theUrl, true); // true for asynchronous\n"
				+ "      xmlHttp.send(null);\n" + "    }\n" + "    function relocate() {\n"
				+ "       location.href = targetUrl;\n" + "    }\n" + "    function directRun() {\n"
				+ "      httpGetAsync(targetUrl, relocate, run);\n" + "    }\n" + "    function run() {\n"
				+ "      setTimeout(directRun, 3000);\n" + "    }\n" + "    directRun();\n" + "    </script>\n" + "</head>\n" + "<body>\n"
				+ "	<div height=\"80vh\" class=\"marginTop fade-in-3\">\n"
				+ "		<img alt=\"Изображение\" src=\"logoNight.png\" class=\"displayed marginTop\"/>\n" + "	</div>\n"
				+ "	<div class=\"caption fade-in-6\">\n" + "		<span class=\"border cs\">Книги</span>\n" + "	</div>\n" + "</body>\n"
				+ "</html>\n";
	}

	//===============================================================================
	@Override
	public final void showMessage(String text)
	{
		// Posting to mainHandler makes the message show on the main thread whichever thread calls
		// this. showError, setRunning and refresh follow the same pattern.
		TaskRunnable task = new TaskRunnable(0, text);
		mainHandler.post(task);
	} // showMessage
	//===============================================================================
	@Override
	public final void showError(String text)
	{
		mainHandler.post(new DispatchTask(this, text, 2, false));
	} // showError
	//===============================================================================
	@Override
	public final void setRunning(boolean value)
	{
		BooleanSetter task = new BooleanSetter(this, value, 0);
		mainHandler.post(task);
	} // setRunning
	//===============================================================================
	@Override
	public final void refresh()
	{
		mainHandler.post(new FullscreenTask(this, 0));
	} // refresh

	//===============================================================================
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 100 answers the WebView file chooser, and 12 is the save dialog started by
		// openSaveDialog. Any other code only shows a long toast.
		switch (requestCode)
		{
			case 100 : {
				// With no pending chooser callback there is nothing to answer, so it returns
				// without a toast.
				if (filePathCallback == null)
					return;
				filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				// Cleared so that the callback is answered only once. A later chooser needs a new
				// callback.
				filePathCallback = null;
				break;
			}
			case 12 : {
				// A null intent means the picker returned no document, for example when it was
				// cancelled. That case is reported with a long toast.
				if (intent != null)
				{
					// normalizeScheme lower-cases the URI scheme before the content resolver opens
					// it.
					Uri target = intent.getData().normalizeScheme();

					try
					{
						// Opens the chosen document for writing. The stream goes to
						// StreamDownloadTask and is not closed in this method.
						OutputStream out = webView.getContext().getContentResolver().openOutputStream(target);
						StreamDownloadTask downloadTask = new StreamDownloadTask(this, out, 0);
						downloadTask.execute();
					} catch (FileNotFoundException e)
					{
						// FileNotFoundException means the chosen URI could not be opened for
						// writing, and the user gets a short toast.
						Toast.makeText(this, "Не могу выполнить.", Toast.LENGTH_SHORT).show();
					}
				}
				else
					Toast.makeText(this, "Не могу ничего поделать.", Toast.LENGTH_LONG).show();
				break;
			}
			default : {
				Toast.makeText(this, "Не могу ничего поделать.", Toast.LENGTH_LONG).show();
			}

		} // switch
	} // onActivityResult
	//===============================================================================
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_fullscreen);
		active = true;
		loadingView = findViewById(R.id.loading);
		webView = (WebView) findViewById(R.id.fullscreen_content);
		// The bridge must exist before addJavascriptInterface registers it as ThemeHandler further
		// down.
		themeBridge = new AudioBridge(this);
		serviceIntent = new Intent(this, BooksService.class);
		findViewById(R.id.mainFrame).setOnTouchListener(touchListener);
		webView.setWebViewClient(new UrlOverrideClient(0));
		webView.setWebChromeClient(new FileChooserClient(this, 0));
		webView.setDownloadListener(new DownloadStartListener(this, 0));

		// clean up leftovers
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The default "null" never equals currentVersion, so a first launch also clears the cache.
		String savedVersion = settings.getString("version", "null");
		// Any change to this string triggers one cache and history wipe on the next launch.
		String currentVersion = "version.2.0.242";
		// Cache and history are wiped once each time currentVersion changes. Storing it afterwards
		// stops the wipe repeating on later launches.
		if (!currentVersion.equals(savedVersion))
		{
			webView.clearCache(true);
			webView.clearHistory();
			SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("version", currentVersion);
			editor.commit();
		}
		// JavaScript must be on, or the splash page's polling script never runs and the page never
		// leaves the splash.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		// Page scripts reach themeBridge's @JavascriptInterface methods as window.ThemeHandler.
		webView.addJavascriptInterface(themeBridge, "ThemeHandler");

		// MODE_NIGHT_YES selects the night page
		int nightMode = AppCompatDelegate.getDefaultNightMode();
		// Any other mode shows the day page.
		boolean isDay = (nightMode != AppCompatDelegate.MODE_NIGHT_YES);
		// The asset base URL makes the page's relative logo, night logo and font files load from
		// assets/data/.
		webView.loadDataWithBaseURL("file:///android_asset/data/", isDay ? DAY_HTML : NIGHT_HTML, "text/html", "UTF-8", null);

		// Called after the page is loaded, so the splash keeps polling while the service comes up.
		// Passing true lets missing permissions be requested.
		checkPermissionsAndStart(true);

		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	} //onCreate

	//===============================================================================
	@Override
	public final void onDestroy()
	{
		// refreshWidgetsLater is final and set to true in the constructor, so this branch always
		// runs. It is posted 10 s ahead, before teardown.
		if (refreshWidgetsLater)
		{
			Runnable task = new DelayedTask(1, this);
			mainHandler.postDelayed(task, 10000);
		}
		active = false;
		unregisterReceiver(downloadReceiver);
		// unbindService throws IllegalArgumentException for a connection that is not bound, so
		// onDestroy unbinds only when booksService has been set.
		if (booksService != null)
		{
			// Detach our existing connection.
			unbindService(serviceConnection);
			if (serviceStarted)
			{
				stopService(serviceIntent);
			}
		} //if
		// super.onDestroy runs last, after the receiver and the service binding have been
		// released.
		super.onDestroy();
	} // onDestroy

	//===============================================================================
	@Override
	public final void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Removing the callback first keeps at most one pending startupRunnable if onPostCreate
		// runs again. The runnable then fires 100 ms later.
		handler.removeCallbacks(startupRunnable);
		handler.postDelayed(startupRunnable, 100);
	} // onPostCreate
	//===============================================================================
	public final void checkPermissionsAndStart(boolean requestIfFail)
	{
		// granted stays true only if both checks pass. Each missing permission gets its own
		// request, with codes 1 and 2, so one call can ask for both.
		boolean granted = true;

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			granted = false;
			// With requestIfFail false, the check only reports the result and shows no permission
			// dialog.
			if (requestIfFail)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}

		if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
		{
			granted = false;
			if (requestIfFail)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.INTERNET }, 2);
		}

		// The service starts only when both permissions are already granted at this moment.
		if (granted)
		{
			// можно начинать
			startBooksService();
		}
		else
		{
			// The retry task is queued only while the activity is active, that is after onCreate
			// and before onDestroy sets active to false.
			if (active)
			{
				Runnable startAction = new FullscreenTask(this, 3);
				// postAtTime uses the uptime clock, so an uptime of 120000 ms schedules the task
				// at 125000 ms, 5 s ahead.
				long t = SystemClock.uptimeMillis() + 5000L;
				mainHandler.postAtTime(startAction, t);
			}
			// The long toast appears on every call where a permission is missing, whether or not a
			// retry was queued.
			Toast.makeText(this, "Не могу ничего поделать.", Toast.LENGTH_LONG).show();
		}
	} //checkPermissionsAndStart
	//===============================================================================
	public final void openSaveDialog()
	{
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Suffixes are tested in this order. For example, "list.csv" gives text/csv, while an
		// unlisted suffix such as "book.fb2" falls back to application/xml.
		if (fileName.endsWith(".epub"))
			intent.setType("application/epub+zip");
		else if (fileName.endsWith(".csv"))
			intent.setType("text/csv");
		else if (fileName.endsWith(".tsv"))
			intent.setType("text/tab-separated-values");
		else if (fileName.endsWith(".txt"))
			intent.setType("text/plain");
		else if (fileName.endsWith(".zip"))
			intent.setType("application/zip");
		else if (fileName.endsWith(".png"))
			intent.setType("image/png");
		else
			intent.setType("application/xml");

		// EXTRA_TITLE pre-fills the picker with the full file name, extension included.
		intent.putExtra(Intent.EXTRA_TITLE, fileName);

		// The chosen document comes back to onActivityResult under request code 12.
		startActivityForResult(intent, 12);
	} // openSaveDialog
	//===============================================================================
	public final void startBooksService()
	{
		// try to detect existance of our service
		boolean running = false;
		// Scans the running services for BooksService by class name, so startService is skipped
		// when one is already up.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE))
		{
			if (BooksService.class.getName().equals(info.service.getClassName()))
			{
				running = true;
				break;
			}
		}
		// startService is called only when no matching service was found.
		if (!running)
		{
			startService(serviceIntent);
		}
		// Binding always happens. BIND_AUTO_CREATE creates the service if it is not running, so
		// the bind works even when startService was skipped.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	//===============================================================================
} //FullscreenActivity
