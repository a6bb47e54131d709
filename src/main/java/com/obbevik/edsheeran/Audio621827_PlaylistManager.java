/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a LoadStatus both to a field and
 * to SharedPreferences, so other components can query progress through readStatus and the is*
 * helpers without a reference to the service. A load reads a Playlist.PlaylistFile, rejects it if
 * too old, and stores the result in the static loadedPlaylist. Expand and save then work on that
 * static playlist, so they need a prior load or a setLoadedPlaylist call. A cancel request arrives
 * on the main thread through onStartCommand and flags the current file or expander, and the worker
 * checks for this after the work finishes.
 */
package com.obbevik.edsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621827_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.CANCEL";
  static final String EXTRA_FILENAME = "com.obbevik.edsheeran.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.obbevik.edsheeran.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.obbevik.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obbevik.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.obbevik.edsheeran.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.ERROR";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
   * setStatus keeps it equal to the stored preference.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  /**
   * The worker thread replaces these on each load, expand or save, while onStartCommand and
   * onDestroy read them on the main thread to cancel the current operation.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  /**
   * Static, so the playlist outlives this service instance and is what later expand and save
   * requests operate on.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;

  public static String getActionPrefix() {
    // Cuts ACTION_LOAD after the first "." following "PlaylistManager", giving
    // "com.obbevik.edsheeran.Audio621827.PlaylistManager.". The EXTRA_ constants do not share
    // this prefix.
    return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf(".", ACTION_LOAD.indexOf("PlaylistManager")) + 1);
  }

  public Audio621827_PlaylistManager() {
    super("Audio621827_PlaylistManager");
  }

  static void setLoadedPlaylist(Playlist value) {
    loadedPlaylist = value;
  }

  /**
   * EXPANDING also counts as loading and as saving, because an expand request may end by saving
   * the result.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
  }

  static boolean isLoading(final ContextWrapper contextWrapper) {
    final LoadStatus loadStatus = readStatus(contextWrapper);
    return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final LoadStatus loadStatus = readStatus(contextWrapper);
    return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Must use the same preferences name as saveStatus. A missing key yields UNKNOWN, and valueOf
   * only works because setStatus stores enum names.
   */
  static LoadStatus readStatus(ContextWrapper contextWrapper) {
    LoadStatus result = LoadStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.obbevik.edsheeran.Audio621827.PlaylistManager", 0);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String s = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
        result = LoadStatus.valueOf(s);
      }
    }
    return result;
  }

  /**
   * Creates an intent that loads the given playlist file regardless of its age.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio621827_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 turns off the age check, because loadPlaylist only compares ages when the limit
    // is greater than 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper depends on this being set before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Cancel a busy file operation unless it is saving.
    if (status != LoadStatus.SAVING &&
        playlistStore != null && (playlistStore.isLoading() || playlistStore.isPending())) {
      playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    // Cancel the expander if it is running or done.
    if (playlistExpander != null) {
      if (playlistExpander.isRunning()) {
        playlistExpander.cancel();
      } else if (playlistExpander.isDone()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        setStatus(LoadStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent, the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, which
        // is one day.
        final long maxAgeMillisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        // A null or empty filename skips loading and reports ERROR_LOADING with an error
        // broadcast.
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation or failure is checked before the result, so any of these signals reports
          // CANCELLED_LOADING even if a playlist was returned.
          if (cancelled || 
              (playlistStore != null && playlistStore.hasFailed()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(loadedPlaylist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // A null result leaves the reason in status (for example STALE, NOT_FOUND or
            // ERROR_LOADING), and receivers get it through EXTRA_STATUS.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(LoadStatus.EXPANDING);
        String playlistId = null;
        // Works only on the playlist kept from an earlier load or expand; with none, the request
        // ends in ERROR_EXPANDING.
        Playlist playlistToExpand = loadedPlaylist;
        if (playlistToExpand != null) {
          Playlist sourcePlaylist = playlistToExpand;
          playlistId = sourcePlaylist.id;
          // Each id selects a string array resource that is passed to the expander; the four
          // arrays are read together.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename prevents saving. A null filename passes this test, but savePlaylist
          // then rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          playlistToExpand = null;
          if (cancelled) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the source's id and name and copies its directory,
              // entries, description and version, so build() returns a new playlist extended with
              // the resource arrays.
              playlistExpander = new Playlist.PlaylistExpander(
                  sourcePlaylist.id, sourcePlaylist.name);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.directory = sourcePlaylist.directory;
                playlistExpander.entries = sourcePlaylist.entries;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.version = sourcePlaylist.version;
                playlistToExpand = playlistExpander
                    .expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expanding, because a cancel can reach the expander from onStartCommand
          // while expand() is running.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (playlistToExpand != null) {
            // EXPANDED is set before AudioService is notified and the broadcast is sent. When
            // saving follows, the status then moves on to SAVING and then to SAVED or
            // ERROR_SAVING.
            setStatus(LoadStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlistToExpand);
            if (playlistToExpand != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(playlistToExpand);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlistToExpand, filename);
            }
          } else {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(LoadStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the shared loadedPlaylist; if there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while a
    // queued load or expand is still running on the worker thread.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still handed to super, so it reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    // Replaces any earlier store, so cancellation and onDestroy act on the file being loaded now.
    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null) {
      try {
        // Age is measured from the time before load starts. With a limit of 86,400,000 ms, a
        // timestamp 90,000,000 ms before start gives an age above the limit, so the file is STALE;
        // a timestamp after start gives a negative age and is also STALE.
        final long start = System.currentTimeMillis();
        playlistStore.load(this, filename);

        // Read only if opening neither failed nor was cancelled.
        if (!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
          long age = start - playlistStore.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(LoadStatus.STALE);
            return null;
          }
          Playlist loadedPlaylist = playlistStore
              .toPlaylist(this);
          setStatus(LoadStatus.FRESH);
          // AudioService learns of the playlist here, before onHandleIntent checks for
          // cancellation and before it is stored as loadedPlaylist.
          AudioService.onPlaylistLoaded(loadedPlaylist);
          return loadedPlaylist;
        }
      } catch (FileNotFoundException e) {
        setStatus(LoadStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    // Also reached when the store failed or was cancelled without throwing; status is then left as
    // set by earlier steps.
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Every path that does not return after a successful save falls through to ERROR_SAVING and an
    // error broadcast with the given filename, which may be null.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(LoadStatus.SAVING);
      // Stored in playlistStore while status is SAVING, so onDestroy will not cancel this write.
      playlistStore = new Playlist.PlaylistFile(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(LoadStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and the preference together, so the worker thread, the main thread and other
   * components through readStatus all see the same state.
   */
  private void setStatus(LoadStatus value) {
    status = value;
    saveStatus(PREF_STATUS, value);
  }

  private void saveStatus(String key, LoadStatus value) {
    SharedPreferences prefs = getSharedPreferences(
        "com.obbevik.edsheeran.Audio621827.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status can be read as soon as setStatus returns;
        // this runs on the worker thread.
        editor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status always goes in the broadcast so receivers can tell which step failed;
    // filename and playlist id are added only when non-null.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);

  }
}
