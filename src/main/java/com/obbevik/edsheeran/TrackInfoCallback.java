package com.obbevik.edsheeran;

final class TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null trackinfo blanks artist, album and year instead of leaving earlier values. Title
        // and description always come from the item, and shoutcast is always cleared before
        // showDialog(DIALOG_TRACK_INFO_ID).
        audio.removeDialog(Audio621827.DIALOG_GET_TRACK_INFO_ID);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoState();
        audio.showDialog(Audio621827.DIALOG_TRACK_INFO_ID);
    }

    final Audio621827 audio;
    final AudioItem item;

    TrackInfoCallback(Audio621827 audio621827, AudioItem audioitem)
    {
        audio = audio621827;
        item = audioitem;
    }
}
