/*
 * Fetches a fixed page from the stream's scheme, host and port, takes the text between the body
 * tags and parses it with TrackResult.parse. Failures yield TrackResult.empty and a negative
 * errorCode. onPostExecute reports the error before delivering the result.
 */
package com.obbevik.edsheeran;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Callbacks extends InfoTask<String, TrackResult> {

  public interface Listener {
    void onResult(TrackResult result);

    void onError(String uri, int code);
  }

  private final Listener listener;
  private String uri;
  private int errorCode;

  public Callbacks(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackResult doInBackground(String... params) {
    uri = params[0];
    Uri stream = Uri.parse(uri);
    try {
      // A URI without a port gives -1, which makes URL use the scheme's default port.
      URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          // Error codes: -3 for a non-200 response, -1 when parsing yields null, -2 for an IO
          // failure.
          errorCode = -3;
          return TrackResult.empty();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder page = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          // readLine drops line breaks, so the page text is joined without them before the tag
          // search.
          page.append(line);
        }
        reader.close();
        String body = page.toString();
        int start = body.toLowerCase().indexOf("<body>");
        if (start >= 0) {
          int end = body.toLowerCase().indexOf("</body>", start);
          // 6 is the length of <body>. Without a closing tag the rest of the page is kept; without
          // an opening tag the whole page is used.
          body = body.substring(start + 6, end >= 0 ? end : body.length());
        }
        TrackResult result = TrackResult.parse(body.trim());
        if (result == null) {
          errorCode = -1;
          return TrackResult.empty();
        }
        return result;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      errorCode = -2;
      return TrackResult.empty();
    }
  }

  @Override
  protected void onPostExecute(TrackResult result) {
    if (errorCode != 0) {
      listener.onError(uri, errorCode);
    }
    // onResult is called even after onError, so listeners always receive a result, which is empty
    // on failure.
    listener.onResult(result);
  }
}
