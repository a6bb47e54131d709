/*
 * Runnable that removes dialog 3 and shows dialog 2 filled only from the AudioItem: title and
 * description come from the item, and artist, album, year and shoutcast are set empty.
 */
package com.obbevik.edsheeran;

final class Audio621836_ShowTrackInfoTask implements Runnable {

  private final Audio621836 parent;

  private final AudioItem item;
  
  Audio621836_ShowTrackInfoTask(Audio621836 parent, AudioItem item) {
    this.parent = parent;
    this.item = item;
  }

  @Override
  public final void run() {
    parent.removeDialog(3);
    parent.resetTrackInfoDialog();
    // Here the parent is notified before the fields are filled, whereas the track-info callback
    // notifies only after setting showingTrackInfo.
    parent.notifyShowingTrackInfo();
    parent.trackInfoTitle = item.title;
    parent.trackInfoArtist = "";
    parent.trackInfoAlbum = "";
    parent.trackInfoYear = "";
    parent.trackInfoShoutcast = "";
    parent.trackInfoDescription = item.description;
    // The fields must be set before this call so the rebuilt dialog shows them, and only then is
    // it displayed.
    parent.createTrackInfoDialog();
    parent.showingTrackInfo = true;
    parent.showDialog(2);
  }
}
