/*
 * Runnable that closes the get-track-info dialog and shows the track-info dialog with only the
 * item's title and description.
 */
package com.obbevik.edsheeran;

final class ResetTrackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio621827.DIALOG_GET_TRACK_INFO_ID);
        audio.clearTrackInfo();
        // Unlike TrackInfoCallback, refreshTrackInfoState runs before the fields are filled, and
        // artist, album and year are always blanked.
        audio.refreshTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio621827.DIALOG_TRACK_INFO_ID);
    }

    final Audio621827 audio;
    final AudioItem item;

    ResetTrackRunnable(Audio621827 audio621827, AudioItem audioitem)
    {
        audio = audio621827;
        item = audioitem;
    }
}
