/*
 * Base screen that shows HTML in a zoomable WebView. Subclasses call the four-argument onCreate
 * and then pass body fragments to setHTML, which wraps them in a page that links the Chat
 * stylesheet.
 */
package net.eldador.llama.cria.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import net.eldador.llama.cria.android.R;

public class ActivityWebScreen extends CriaActivity
{
	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState, boolean title, int subtitle, int menu)
	{
		super.onCreate(savedInstanceState, title, subtitle, menu);

		setContentView(R.layout.webscreen);

		webView = (WebView) findViewById(R.id.WebView);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
	}

	protected final void setHTML(String html)
	{
		// The asset base URL lets the relative link to Themes/Chat.css resolve from the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", "<html><head><link href=\"./Themes/Chat.css\" rel=\"stylesheet\" type=\"text/css\"/></head><body>" + html + "</body></html>", "text/html", null, "file:///android_asset/");
	}
}
