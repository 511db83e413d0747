/*
 * Shows the portal in a WebView with JavaScript on and sends every download to PortalExport.
 * PortalExport gets a check that the page now shown is https on the portal's host. Activity
 * results reach PortalExport first, and it is cancelled before the activity is destroyed.
 */
package ru.quabevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  static final String PORTAL = "https://quabevel.ru/";
  private PortalExport export;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    // A plain client keeps the portal's own links inside the app.
    view.setWebViewClient(new WebViewClient());
    export = new PortalExport(this, view, () -> {
      // A null URL becomes the text "null", which parses with no scheme, so the check returns
      // false instead of throwing.
      Uri page = Uri.parse(String.valueOf(view.getUrl()));
      return "https".equals(page.getScheme()) && Uri.parse(PORTAL).getHost().equals(page.getHost());
    });
    view.setDownloadListener((url, agent, disposition, type, length) -> export.saveBlob(url));
    setContentView(view);
    view.loadUrl(PORTAL);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // PortalExport reports whether the result was its own, and any other result goes to the
    // default handling.
    if (!export.onResult(request, result, data)) super.onActivityResult(request, result, data);
  }

  @Override
  protected void onDestroy() {
    export.cancel();
    super.onDestroy();
  }
}
