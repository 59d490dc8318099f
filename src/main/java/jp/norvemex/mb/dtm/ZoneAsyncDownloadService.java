/*
 * Downloads the URL given as the intent's data into the file path named in an extra, on the
 * IntentService worker thread. Only responses whose content type begins with "image/" are saved.
 * The body is streamed to the path plus ".tmp", then copied over the final path through file
 * channels, and the temporary file is deleted. The finally block broadcasts
 * INTENT_FILE_DID_DOWNLOAD carrying the download key. The response-code extra is present only when
 * the content type matched and no exception followed, so receivers can tell success from failure
 * by it.
 */
package jp.norvemex.mb.dtm;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

/**
 * ファイルのダウンロードを実行するサービス。
 */
public class ZoneAsyncDownloadService extends IntentService {
  public ZoneAsyncDownloadService() {
    super("jp.norvemex.mb.dtm.ZoneAsyncDownloadService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    InputStream input = null;
    OutputStream output = null;
    HttpURLConnection conn = null;
    final String filePath = intent.getStringExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService"
        + ".EXTRA_OUTPUT_FILE_PATH");
    // Writing first to this sibling file means the final path is only touched once the whole body
    // has arrived; a failure mid-stream leaves the previous file at filePath.
    final String tmpFilePath = filePath + ".tmp";
    final String key = intent.getStringExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService"
        + ".EXTRA_DOWNLOAD_KEY");

    URL url = null;
    try {
      url = new URL(intent.getData().toString());
    } catch (MalformedURLException e) {
    }
    final Intent notifyIntent = new Intent("jp.norvemex.mb.dtm.ZoneAsyncDownloadService"
        + ".INTENT_FILE_DID_DOWNLOAD");
    notifyIntent.putExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService.EXTRA_DOWNLOAD_KEY", key);
    try {
      AppLogger.debug("DOWNLOAD", "key=" + key + " url=" + url.toString());
      conn = (HttpURLConnection) Util.openConnectionWithUserAgent(getApplicationContext(), url);
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(Util.getConnectTimeoutMillis(getApplicationContext()));
      conn.connect();
      final int responseCode = conn.getResponseCode();
      String contentType = conn.getContentType();
      // A missing or non-image type returns before any file is opened; the finally block still
      // broadcasts, but without the response code.
      if (contentType == null || !contentType.startsWith("image/")) {
        AppLogger.warn("response is not image! url: " + url.toString() + ", contentType: "
            + contentType);
        return;
      }
      notifyIntent.putExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService.EXTRA_RESPONSE_CODE",
          responseCode);
      input = conn.getInputStream();
      BufferedInputStream in = new BufferedInputStream(input, 1024);
      output = new FileOutputStream(tmpFilePath);
      byte[] buf = new byte[1024];
      int readSize;
      // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer a read
      // never returns 0.
      while ((readSize = in.read(buf)) > 0) {
        output.write(buf, 0, readSize);
      }
      // Nulled after closing so the outer finally does not close it a second time.
      output.close();
      output = null;

      File from = new File(tmpFilePath);
      File to = new File(filePath);
      FileChannel fromChannel = null;
      FileChannel toChannel = null;
      try {
        fromChannel = new FileInputStream(from).getChannel();
        toChannel = new FileOutputStream(to).getChannel();
        // Copies from position 0 for the temporary file's size; opening a FileOutputStream on the
        // final path truncates it first.
        fromChannel.transferTo(0, fromChannel.size(), toChannel);
      } finally {
        if (fromChannel != null) {
          try {
            fromChannel.close();
          } catch (IOException e) {
          }
        }
        if (toChannel != null) {
          // Unlike a failure on fromChannel, an IOException here propagates to the outer catch and
          // marks the download as failed.
          toChannel.close();
        }
      }
      // Reached only after the copy completes; on failure the .tmp file stays on disk.
      from.delete();
    } catch (Exception e) {
      AppLogger.warn("download failed! url: " + url + ", error: " + e);
      // Removing the code is how a failure reaches the receivers.
      notifyIntent.removeExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService.EXTRA_RESPONSE_CODE");
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
      sendBroadcast(notifyIntent);
    }
  }
}
