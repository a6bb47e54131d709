/*
 * Base for background tasks that publish no progress, only a result.
 */
package com.obbevik.edsheeran;

import android.os.AsyncTask;

public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
