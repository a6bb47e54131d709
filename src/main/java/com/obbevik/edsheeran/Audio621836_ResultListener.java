/*
 * Receives the outcome of a track lookup for one AudioItem, passes a result with the item to the
 * parent's showTrackInfo, and records the uri in the parent only for the listed error codes.
 */
package com.obbevik.edsheeran;

final class Audio621836_ResultListener implements Callbacks.Listener {

  private final Audio621836 parent;
  private final AudioItem item;

  Audio621836_ResultListener(Audio621836 parent, AudioItem item) {
    this.parent = parent;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result) {
    parent.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String uri, int errorCode) {
    // Only codes -3 and -1 keep the uri. All other errors are dropped.
    if (errorCode == -3
        || errorCode == -1) {
      parent.lastBadHtml = uri;
    }
  }
}
