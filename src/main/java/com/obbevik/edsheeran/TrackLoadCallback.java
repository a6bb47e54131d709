package com.obbevik.edsheeran;

final class TrackLoadCallback
    implements com.obbevik.edsheeran.Callbacks.Listener
{

    @Override
    public final void onResult(TrackResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only codes -3 and -1 keep the uri in lastBadHtml. All other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = uri;
    }

    final Audio621827 audio;
    final AudioItem item;

    TrackLoadCallback(Audio621827 audio621827, AudioItem audioitem)
    {
        audio = audio621827;
        item = audioitem;
    }
}
