/*
 * Runnable that closes the get-track-info dialog on the given screen and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.obbevik.edsheeran;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio621827.DIALOG_GET_TRACK_INFO_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio621827 audio;

    TrackInfoErrorRunnable(Audio621827 audio621827)
    {
        audio = audio621827;
    }
}
