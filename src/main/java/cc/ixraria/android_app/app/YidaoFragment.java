/*
 * Hosts a WebView built in code that loads one remote page. JavaScript, DOM storage and the app
 * cache are enabled, and the cache lives in the directory CacheDirs gives for web content. Before
 * loading, it checks whether any installed activity can VIEW the page URL and passes that answer
 * and the intent to YidaoWebViewClient. The share strings are read in onCreateView, so share()
 * sends null text until the view has been created.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.util.ShareHelper;
import cc.ixraria.android_app.app.util.ApiHelper;

public class YidaoFragment extends SuperFragment {
	WebView webView;
	String shareTitle;
	String shareContent;
	String shareSms;


	public static YidaoFragment newInstance() {
		return new YidaoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new YidaoWebView(this, getActivity());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

		// App cache is stored in the cache directory given by CacheDirs.
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(CacheDirs.getWebDir(getActivity()).getPath());

		PackageManager pm = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.rewrite("https://appservice.example/yidao/android.html")));
		// True when at least one activity resolves the intent.
		boolean canGoAnyway = pm.queryIntentActivities(intent, 0).size() > 0;

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new YidaoWebViewClient(this, canGoAnyway, intent));
		webView.loadUrl(ApiHelper.rewrite("https://appservice.example/yidao/android.html"));

		// Read here rather than in share(), so the values exist only after onCreateView has run.
		shareTitle = getString(R.string.yidao_share_title);
		shareContent = getString(R.string.yidao_share_content);
		shareSms = getString(R.string.yidao_share_sms);

		// The WebView itself is the fragment's root view, so container only gets it when the
		// fragment manager attaches it.
		return webView;
	}

	public void share() {
		ShareHelper.share(getActivity(), shareTitle, shareContent, shareSms, "http://appservice.example/yidao/activity.html", R.mipmap.yidao_share);
	}
}
