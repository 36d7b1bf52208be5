/*
 * Reuses BooksAppWidget's WebView rendering with its own layout and image view, and with a page
 * query that selects the kafizma app and states night or day explicitly.
 */
package evp.android.memorial;

import evp.android.books.FullscreenActivity;

/**
 * Implementation of App Widget functionality.
 */
public class KafizmaAppWidget extends BooksAppWidget {

	@Override
	public final int getImageViewId() {
		return R.id.appwidget_imageView1;
	}

	@Override
	public final String getPageHtml(boolean isDay) {
		if (isDay) {
			return FullscreenActivity.buildDayHtml("/?app=kafizma&night=false&readonly=true");
		} else {
			return FullscreenActivity.buildNightHtml("/?app=kafizma&night=true&readonly=true");
		}
	}

	@Override
	public final int getLayoutId() {
		return R.layout.kafizma_app_widget;
	}
}
