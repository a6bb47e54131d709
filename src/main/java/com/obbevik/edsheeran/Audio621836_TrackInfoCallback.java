/*
 * Fills the parent's track-info fields from a lookup result and then shows dialog 2 in place of
 * dialog 3. Title and description always come from the AudioItem, while artist, album and year
 * come from the TrackInfo.
 */
package com.obbevik.edsheeran;

final class Audio621836_TrackInfoCallback implements TrackInfoListener {

  private final Audio621836 parent;
  private final AudioItem item;

  Audio621836_TrackInfoCallback(Audio621836 parent, AudioItem item) {
    this.parent = parent;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    parent.removeDialog(3);
    parent.resetTrackInfoDialog();
    parent.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year as empty strings, giving the same dialog
    // contents as the item-only task.
    if (ti != null) {
      parent.trackInfoArtist = ti.artist;
      parent.trackInfoAlbum = ti.album;
      parent.trackInfoYear = ti.year;
    } else {
      parent.trackInfoArtist = "";
      parent.trackInfoAlbum = "";
      parent.trackInfoYear = "";
    }
    parent.trackInfoShoutcast = "";
    parent.trackInfoDescription = item.description;
    parent.createTrackInfoDialog();
    // The flag is set and the parent is notified before the dialog is shown, so any listener sees
    // the showing state first.
    parent.showingTrackInfo = true;
    parent.notifyShowingTrackInfo();
    parent.showDialog(2);
  }
}
