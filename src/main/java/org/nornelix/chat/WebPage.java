/*
 * Opens http and https links, either in a browser that offers Custom Tabs or in an in-app WebView
 * screen. The static open method checks the link, looks for a Custom Tabs provider, and launches
 * it with the link. If there is no provider, or the launch fails, it starts this activity with the
 * link as intent data. The activity checks the link again, then shows a bar with a close button,
 * the current page's origin, and a button that hands the page to an external browser. Back
 * navigation steps through the WebView history before closing.
 */
package org.nornelix.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class WebPage extends Activity {

  private static boolean web(final Uri link) {
    return link != null && link.getHost() != null && link.getUserInfo() == null &&
      ("http".equalsIgnoreCase(link.getScheme()) || "https".equalsIgnoreCase(link.getScheme()));
  }

  public static boolean open(final Context ui, final String url) {
    final var link = Uri.parse(url);
    if(ui != null && web(link)) {
      final var tabs = new Intent("android.support.customtabs.action.CustomTabsService");
      final var candidates = ui.getPackageManager().queryIntentServices(tabs, 0);
      final var normal = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
      final var browser = ui.getPackageManager().resolveActivity(normal, 0);
      String provider = null;
      // Pick a Custom Tabs provider, preferring the default browser
      for(final var option : candidates) {
        if(option.serviceInfo == null) continue;
        final var packageName = option.serviceInfo.packageName;
        // setPackage changes normal itself, so a provider counts only if it can also view this
        // exact link. The first such provider is kept, and the default browser replaces it. With
        // providers A and B and B as the default, provider becomes A and then B.
        if (normal.setPackage(packageName).resolveActivity(ui.getPackageManager()) != null) {
          if(provider == null) provider = packageName;
          if(browser != null && browser.activityInfo != null && packageName.equals(browser.activityInfo.packageName)) {
            provider = packageName;
            break;
          }
        }
      }
      if(provider != null) {
        final var metadata = new Bundle();
        // A null session binder marks the intent as a Custom Tabs launch that has no session.
        metadata.putBinder("android.support.customtabs.extra.SESSION", null);
        normal.putExtras(metadata);
        normal.setPackage(provider);
        normal.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        normal.putExtra("com.android.browser.application_id", ui.getPackageName());
        // A context that is not an activity cannot start an activity unless it asks for a new
        // task.
        if(!(ui instanceof Activity)) normal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ui.startActivity(normal); return true; } catch(final ActivityNotFoundException ignore) {}
      }
      // Reached when no provider matched or its launch threw.
      final var view = new Intent(ui, WebPage.class).setData(link);
      if(!(ui instanceof Activity)) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ui.startActivity(view); return true; } catch(final ActivityNotFoundException err) { return false; }
    }
    return false;
  }

  private WebView page;
  private TextView origin;

  @Override protected void onCreate(final Bundle state) {
    super.onCreate(state);
    final var link = getIntent().getData();
    // The intent data is checked again because this activity can be started with any data. A link
    // that fails the check closes the screen before any view is built.
    if(!web(link)) {
      finish();
      return;
    }
    final var layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final var bar = new LinearLayout(this);
    final var close = new Button(this);
    close.setText(android.R.string.cancel);
    close.setOnClickListener(view -> finish());
    bar.addView(close);
    origin = new TextView(this);
    origin.setSingleLine(true);
    bar.addView(origin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final var external = new Button(this);
    external.setText(getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh") ? "系统浏览器" : "Browser");
    external.setOnClickListener(view -> {
      // The WebView's current URL takes priority over the starting link, so the external browser
      // opens the page the user navigated to.
      var source = link;
      final var current = page.getUrl();
      if(current != null) source = Uri.parse(current);
      if(web(source)) try {
        startActivity(new Intent(Intent.ACTION_VIEW, source).addCategory(Intent.CATEGORY_BROWSABLE));
      } catch(final ActivityNotFoundException ignore) {}
    });
    bar.addView(external);
    layout.addView(bar);
    page = new WebView(this);
    final var settings = page.getSettings();
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptEnabled(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    page.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Returning true cancels non-web URLs, while web URLs keep loading inside the WebView.
        return !web(request.getUrl());
      }
      @Override public void onPageStarted(final WebView view, final String url, final Bitmap ignore) {
        final var started = Uri.parse(url);
        origin.setText(web(started) ? started.getScheme() + "://" + started.getAuthority() : "");
      }
    });
    layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);
    // From API 33 back gestures go through the dispatcher; older versions reach goBackOrClose
    // through onKeyUp.
    if(Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBackOrClose);
    page.loadUrl(link.toString());
  }

  private void goBackOrClose() {
    if(page != null && page.canGoBack()) page.goBack();
    else finish();
  }

  @Override public boolean onKeyUp(final int code, final KeyEvent event) {
    if(code == KeyEvent.KEYCODE_BACK) {
      goBackOrClose();
      return true;
    }
    return super.onKeyUp(code, event);
  }

  @Override protected void onDestroy() {
    if(page != null) {
      ((ViewGroup)page.getParent()).removeView(page);
      page.destroy();
    }
    super.onDestroy();
  }
}
