/*
 * Drives MainActivity under Robolectric by answering, through the callback of the last evaluated
 * script, each script that a download sets off. The cases cover the launch state, a full save into
 * a registered content stream, and a cancelled picker. Refusals are checked for an http page, a
 * foreign blob, an error state, an oversized file and a short chunk, each by the toast it leaves.
 */
package ru.quabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The test plays the page: it answers each script that PortalExport runs, as a WebView would.
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  /**
   * Captures the start and end offsets of the chunk that a script reads, and offer keeps answering
   * while the last script still contains such a range.
   */
  private static final Pattern RANGE = Pattern.compile("var i=(\\d+);i<(\\d+)");
  private static final Uri DOCUMENT = Uri.parse("content://documents/picked");
  private MainActivity activity;
  private WebView view;
  private ShadowWebView page;
  private final ByteArrayOutputStream document = new ByteArrayOutputStream();

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(view);
    // Bytes written to the picked document collect in this buffer, so tests can compare them with
    // the source file.
    shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, document);
  }

  @Test
  public void launchShowsThePortal() {
    assertEquals("QUABEVEL", activity.getTitle().toString());
    assertEquals("https://quabevel.ru/", page.getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void savesTheBlobIntoThePickedDocument() throws Exception {
    byte[] file = new byte[70_000];
    // A fixed seed makes every run write the same bytes.
    new Random(7).nextBytes(file);
    Intent create = offer(file, "audio/webm;codecs=opus");
    // The codec parameter is dropped from the picker type, and the title gets the matching
    // extension.
    assertEquals("audio/webm", create.getType());
    assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith(".webm"));
    pick(create, Activity.RESULT_OK);
    // The write can finish after the result arrives, so the loop sleeps and drains the main looper
    // until a toast shows, for at most 500 rounds of 10 ms.
    for (int wait = 0; ShadowToast.getTextOfLatestToast() == null && wait < 500; wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(file, document.toByteArray());
  }

  @Test
  public void refusesUntrustedPagesForeignBlobsAndFailedReads() {
    // An http page fails the host check, so no script is evaluated and no toast is shown.
    view.loadUrl("http://quabevel.ru/");
    download("blob:http://quabevel.ru/1");
    assertNull(page.getLastEvaluatedJavascript());
    assertEquals(0, ShadowToast.shownToastCount());
    view.loadUrl(MainActivity.PORTAL);

    download("blob:https://elsewhere.example/2");
    assertEquals("Источник файла не подтверждён", ShadowToast.getTextOfLatestToast());

    download("blob:https://quabevel.ru/3");
    // Each flow answers the first script with undefined and the next with a state object, and an
    // error state ends with the retry toast.
    answer(null);
    answer("{\"state\":\"error\"}");
    assertEquals(
        "Не удалось подготовить файл. Повторите сохранение на странице",
        ShadowToast.getTextOfLatestToast());

    download("blob:https://quabevel.ru/4");
    answer(null);
    // A size of 10,000,001 is above 10,000,000 and is refused with the size toast.
    answer("{\"state\":\"ready\",\"size\":10000001,\"type\":\"\"}");
    assertEquals("Пустой файл или размер больше 10 МБ", ShadowToast.getTextOfLatestToast());

    download("blob:https://quabevel.ru/5");
    answer(null);
    answer("{\"state\":\"ready\",\"size\":4,\"type\":\"\"}");
    // Three bytes arrive where four were announced, so the save stops.
    answer(Base64.encodeToString(new byte[3], Base64.NO_WRAP));
    assertEquals(
        "Сохранение прервано. Исходный файл остаётся на странице",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void closedPickerWritesNothing() {
    pick(offer(new byte[] {1, 2, 3}, "text/plain"), Activity.RESULT_CANCELED);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, document.size());
    assertEquals(0, ShadowToast.shownToastCount());
  }

  // Offers the file as a blob of the portal and returns the picker request that follows.
  private Intent offer(byte[] file, String type) {
    download("blob:https://quabevel.ru/file");
    answer(null);
    answer("{\"state\":\"ready\",\"size\":" + file.length + ",\"type\":\"" + type + "\"}");
    Matcher range;
    // Each script that names a range gets that slice of the file as Base64, and the first script
    // without a range ends reading, by which time the picker should have been started.
    while ((range = RANGE.matcher(page.getLastEvaluatedJavascript())).find()) {
      byte[] part = Arrays.copyOfRange(
          file, Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2)));
      answer(Base64.encodeToString(part, Base64.NO_WRAP));
    }
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  private void pick(Intent create, int result) {
    shadowOf(activity).receiveResult(create, result, new Intent().setData(DOCUMENT));
  }

  private void download(String url) {
    // Only the URL is used by the listener in MainActivity, so the other arguments are left empty.
    page.getDownloadListener().onDownloadStart(url, "", "", "", 0);
  }

  // A script's return value arrives as JSON text: a string quoted, undefined as null.
  private void answer(String returned) {
    page.getLastEvaluatedJavascriptCallback()
        .onReceiveValue(returned == null ? "null" : JSONObject.quote(returned));
  }
}
