/*
 * Exports a file from the page shown in a WebView to a place the user picks. saveBlob injects a
 * script that fetches a same-origin blob into a window slot, and poll checks that slot every 100
 * ms. readChunk then copies the bytes over in base64 pieces, and chooseDestination opens the
 * system save dialog. Its result reaches onResult, which writes the bytes on a background thread.
 * A generation counter and the busy flag tie callbacks to one export, and cancel or fail bumps the
 * counter so stale callbacks stop.
 */
package ru.quabevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class PortalExport {
  /**
   * Asked before each step; a false answer ends the running export.
   */
  interface TrustedPage {
    boolean getAsBoolean();
  }

  /**
   * Request code that onResult matches to recognise its own dialog result.
   */
  private static final int SAVE_FILE = 122;
  private static final int CHUNK = 32 * 1024;
  /**
   * Upper bound in bytes, checked both inside the page script and against the size the page
   * reports.
   */
  private static final int LIMIT = 10_000_000;
  private final Activity activity;
  private final WebView view;
  private final TrustedPage trusted;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Name of the window property holding the page buffer; null when no buffer exists.
   */
  private String slot;
  /**
   * Bytes kept in memory until the save dialog returns.
   */
  private byte[] pending;
  /**
   * Incremented by each export and each cancel, so a callback carrying an older value is ignored.
   */
  private int generation;
  private boolean busy;

  PortalExport(Activity activity, WebView view, TrustedPage trusted) {
    this.activity = activity;
    this.view = view;
    this.trusted = trusted;
  }

  /**
   * Invalidates in-flight callbacks, drops delayed polls and frees the page buffer, so it may be
   * called at any stage of an export.
   */
  void cancel() {
    generation++;
    handler.removeCallbacksAndMessages(null);
    clearPageBuffer();
    pending = null;
    busy = false;
  }

  private void clearPageBuffer() {
    if (slot != null) {
      view.evaluateJavascript("delete window[" + JSONObject.quote(slot) + "]", null);
    }
    slot = null;
  }

  /**
   * True only while this request is the latest, the page is still trusted and the activity is
   * alive.
   */
  private boolean active(int request) {
    return request == generation
        && trusted.getAsBoolean()
        && !activity.isDestroyed()
        && !activity.isFinishing();
  }

  void saveBlob(String url) {
    // Ignored while another export is running or the page is untrusted.
    if (!trusted.getAsBoolean() || busy) return;
    // Only blob URLs whose origin is https plus the current page host are accepted.
    String origin = "https://" + Uri.parse(view.getUrl()).getHost();
    if (!url.startsWith("blob:" + origin + "/")) {
      fail("Источник файла не подтверждён");
      return;
    }
    busy = true;
    int request = ++generation;
    // The page fetches the blob into a randomly named window slot, which is then polled.
    slot = "__quabevelExport_" + UUID.randomUUID().toString().replace("-", "");
    String key = JSONObject.quote(slot);
    String script = "(function(){var k=" + key + ";window[k]={state:'waiting'};fetch("
        + JSONObject.quote(url)
        + ").then(function(r){return r.blob()}).then(async function(b){"
        + "if(!window[k])return;if(b.size>"
        + LIMIT
        + ")throw Error('size');var bytes=new Uint8Array(await b.arrayBuffer());"
        + "if(window[k])window[k]={state:'ready',bytes:bytes,type:b.type};"
        + "}).catch(function(){if(window[k])window[k]={state:'error'}});})()";
    // Polling begins as soon as the injected script returns, while the fetch may still be running.
    view.evaluateJavascript(script, ignored -> poll(request, key, 0));
  }

  /**
   * evaluateJavascript returns its result as JSON text, so a JS string arrives quoted; this
   * unwraps it and gives null for unparsable input.
   */
  private Object decoded(String value) {
    try {
      return new JSONTokener(value).nextValue();
    } catch (Exception e) {
      return null;
    }
  }

  private void poll(int request, String key, int attempt) {
    if (!active(request)) {
      cancel();
      return;
    }
    String script = "(function(){var a=window["
        + key
        + "];return a?JSON.stringify({state:a.state,size:a.bytes?a.bytes.length:0,type:a.type||''}):null})()";
    // active is checked again because a cancel may have happened while the script ran.
    view.evaluateJavascript(script, result -> {
      if (!active(request)) return;
      try {
        Object value = decoded(result);
        // A null or non-string result becomes an empty packet, whose empty state counts as still
        // waiting.
        JSONObject packet = new JSONObject(value instanceof String ? (String) value : "{}");
        String state = packet.optString("state");
        if ("ready".equals(state)) {
          int size = packet.getInt("size");
          if (size <= 0 || size > LIMIT) {
            fail("Пустой файл или размер больше 10 МБ");
            return;
          }
          readChunk(request, key, size, packet.optString("type"), new ByteArrayOutputStream(size));
        } else if (!"error".equals(state) && attempt < 100) {
          handler.postDelayed(() -> poll(request, key, attempt + 1), 100);
        } else {
          fail("Не удалось подготовить файл. Повторите сохранение на странице");
        }
      } catch (Exception e) {
        fail("Не удалось прочитать файл страницы");
      }
    });
  }

  // Copies the page buffer over in base64-encoded pieces of at most CHUNK bytes.
  private void readChunk(int request, String key, int size, String type, ByteArrayOutputStream out) {
    if (!active(request)) {
      cancel();
      return;
    }
    int read = out.size();
    // Example: size 70000 with CHUNK 32768 gives the ranges 0–32768, 32768–65536 and 65536–70000.
    int cut = Math.min(size, read + CHUNK);
    String script = "(function(){var a=window["
        + key
        + "];if(!a||!a.bytes)return null;var s='';for(var i="
        + read
        + ";i<"
        + cut
        + ";i++)s+=String.fromCharCode(a.bytes[i]);return btoa(s)})()";
    view.evaluateJavascript(script, result -> {
      if (!active(request)) return;
      try {
        Object value = decoded(result);
        if (!(value instanceof String)) throw new IllegalStateException();
        byte[] part = Base64.decode((String) value, Base64.DEFAULT);
        // A piece of the wrong length, such as when the slot vanished, aborts the export.
        if (part.length != cut - read) throw new IllegalStateException();
        out.write(part, 0, part.length);
        if (cut < size) {
          // The next chunk is requested only after this one is stored, so pieces arrive one at a
          // time and in order.
          readChunk(request, key, size, type, out);
        } else {
          // The page buffer is freed before the dialog opens; pending then holds the only copy.
          pending = out.toByteArray();
          clearPageBuffer();
          chooseDestination(type);
        }
      } catch (Exception e) {
        fail("Сохранение прервано. Исходный файл остаётся на странице");
      }
    });
  }

  private void chooseDestination(String type) {
    // Parameters after a semicolon are dropped, so "text/plain;charset=utf-8" maps to .txt;
    // unlisted types get .bin and a generic MIME type.
    String mime = type.split(";", 2)[0];
    String extension =
        mime.equals("application/json") ? ".json"
            : mime.equals("text/plain") ? ".txt"
            : mime.equals("audio/webm") ? ".webm"
            : mime.equals("audio/mp4") ? ".m4a"
            : ".bin";
    try {
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      create.addCategory(Intent.CATEGORY_OPENABLE);
      create.setType(extension.equals(".bin") ? "application/octet-stream" : mime);
      create.putExtra(Intent.EXTRA_TITLE, "quabevel-export-" + System.currentTimeMillis() + extension);
      activity.startActivityForResult(create, SAVE_FILE);
    } catch (Exception e) {
      fail("На устройстве недоступен выбор места сохранения");
    }
  }

  /**
   * Returns true for the save request code even when nothing is written, so the caller treats it
   * as handled.
   */
  boolean onResult(int request, int result, Intent data) {
    if (request != SAVE_FILE) return false;
    byte[] bytes = pending;
    // pending and busy are cleared before writing, so a new export can start while this write
    // runs.
    Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
    pending = null;
    busy = false;
    // A cancelled dialog, missing data or a non-content URI drops the bytes without a message.
    if (bytes == null || uri == null || !"content".equals(uri.getScheme())) return true;
    new Thread(
            () -> {
              String message;
              // Mode "wt" truncates an existing document before writing.
              try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (stream == null) throw new IllegalStateException();
                stream.write(bytes);
                message = "Файл сохранён";
              } catch (Exception e) {
                message = "Не удалось записать файл. Повторите экспорт";
              }
              String shown = message;
              // The toast is shown on the UI thread and skipped if the activity was destroyed in
              // the meantime.
              activity.runOnUiThread(
                  () -> {
                    if (!activity.isDestroyed()) {
                      Toast.makeText(activity, shown, Toast.LENGTH_LONG).show();
                    }
                  });
            },
            "quabevel-export")
        .start();
    return true;
  }

  /**
   * Each error path ends the export through cancel before showing its message.
   */
  private void fail(String message) {
    cancel();
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
