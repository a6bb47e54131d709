/*
 * Deletes the file at the first given path in doInBackground and passes File.delete's result to
 * the callback; a missing file gives false.
 */
package com.obbevik.edsheeran;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onComplete(boolean result);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onComplete(result);
  }
}
