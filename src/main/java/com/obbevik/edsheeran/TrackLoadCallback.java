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
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio621827 audio;
    final AudioItem item;

    TrackLoadCallback(Audio621827 audio621827, AudioItem audioitem)
    {
        audio = audio621827;
        item = audioitem;
    }
}
