package com.obbevik.edsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621836_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX_173 =
            "com.obbevik.edsheeran.Audio621836.PlaylistManager.";
    public final static String ACTION_LOAD_173 = ACTION_PREFIX_173+"action.LOAD";
    public final static String ACTION_CANCEL_173 = ACTION_PREFIX_173+"action.CANCEL";
    public final static String ACTION_EXPAND_173 = ACTION_PREFIX_173+"action.EXPAND";
    public final static String ACTION_SAVE_173 = ACTION_PREFIX_173+"action.SAVE";
    public final static String BROADCAST_PREFIX_173 =
            ACTION_PREFIX_173+"broadcast";
    public final static String BROADCAST_PLAYLIST_LOADED_173 =
            BROADCAST_PREFIX_173+".PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED_173 =
            BROADCAST_PREFIX_173+".PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR_173 =
            BROADCAST_PREFIX_173+".ERROR";
    public final static String BROADCAST_PLAYLIST_SAVED_173 =
            BROADCAST_PREFIX_173+".PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED_173 =
            BROADCAST_PREFIX_173+".PLAYLIST_EXPANDED";
    /**
     * Extras use their own prefix, different from the action prefix, so always use these constants
     * rather than rebuilding keys.
     */
    private final static String EXTRA_PREFIX_173 =
            "com.obbevik.edsheeran.PlaylistManager";
    public final static String EXTRA_FILENAME_173 = EXTRA_PREFIX_173+".extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID_173 = EXTRA_PREFIX_173+".extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS_173 = EXTRA_PREFIX_173+".extra.STATUS";
    public final static String EXTRA_FILES_RES_ID_173 = EXTRA_PREFIX_173+".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID_173 =
            EXTRA_PREFIX_173+".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID_173 =
            EXTRA_PREFIX_173+".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID_173 =
            EXTRA_PREFIX_173+".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING_173 =
            EXTRA_PREFIX_173+".extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, so intents built outside this class never set it and get the one-day default.
     * createLoadIntent_173 sets it to 0 instead.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS_173 =
            EXTRA_PREFIX_173+".extra.MAX_AGE_MILLISECS";
    private final static String PREFS_PREFIX_173 =
            "com.obbevik.edsheeran.Audio621836.PlaylistManager";
    private static final  String PREFS_STATUS_173 = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in int arithmetic before widening to long. It
     * applies only when a LOAD intent carries no max-age extra.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS_173 =
            1000 /*millisecs*/ * 60 /*secs*/ * 60 /*mins*/ * 24 /*hrs*/; //1 day

    // Set by a CANCEL intent in onStartCommand
    private volatile boolean cancelled_173;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile LoadStatus status_173 = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with callers through the static
     * accessors. Not synchronized.
     */
    private static Playlist currentPlaylist_173 = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager_173;

    private volatile Playlist.PlaylistFile playlistFile_173;

    private volatile Playlist.PlaylistExpander playlistExpander_173;

    public Audio621836_PlaylistManager() {
        // The name is given to IntentService's worker thread. Intents are handled one at a time on
        // it.
        super(Audio621836_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix_173() {
        return ACTION_PREFIX_173;
    }

    static Intent createLoadIntent_173(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_173, null, context,
                Audio621836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_173, filename);
        // 0 disables the staleness check in loadPlaylist_173, so any readable file is accepted
        // however old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_173, 0L);
        return intent;
    }

    private Playlist loadPlaylist_173(String filename,
                                      long maxAgeMillisecs) {

        Playlist result = null;
        playlistFile_173 = new Playlist.PlaylistFile();
        if (playlistFile_173 != null) {
            try {
                // Taken before load() so that time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile_173.load(this, filename);
                // Skip if cancelled or failed
                if (!playlistFile_173.isCancelled() && !playlistFile_173.hasFailed()) {
                    long age = now - playlistFile_173.timestamp;
                    // With maxAge one day, a timestamp 25 hours old gives age 90,000,000 >
                    // 86,400,000, which makes it STALE. A negative age means a timestamp in the
                    // future, which is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus_173(LoadStatus.STALE);
                    } else {
                        result = playlistFile_173.toPlaylist(this);
                        setStatus_173(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus_173(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus_173(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static LoadStatus readStatus_173(ContextWrapper cw) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PREFIX_173,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_173)) {
            // valueOf throws if the stored name is not a LoadStatus constant, so renaming a
            // constant breaks statuses already persisted.
            result = LoadStatus.valueOf(prefs.getString(PREFS_STATUS_173,
                    LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These read the persisted status, so they work without a running service instance.
     */
    static boolean isLoadingOrExpanding_173(ContextWrapper cw) {
        LoadStatus theStatus = readStatus_173(cw);
        return theStatus == LoadStatus.LOADING || theStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding_173(ContextWrapper cw) {
        LoadStatus theStatus = readStatus_173(cw);
        return theStatus == LoadStatus.SAVING || theStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding_173(ContextWrapper cw) {
        return readStatus_173(cw) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist_173() {
        return currentPlaylist_173;
    }

    static void setCurrentPlaylist_173(Playlist newPlaylist) {
        currentPlaylist_173 = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager_173 = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file in SAVING status is left alone so a save under way is not marked cancelled by
        // teardown.
        if (status_173 != LoadStatus.SAVING) {
            if (playlistFile_173 != null) {
                if (playlistFile_173.isLoading() || playlistFile_173.isSaving()) {
                    playlistFile_173.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander_173 != null) {
            if (playlistExpander_173.isStarted() || playlistExpander_173.isRunning()) {
                playlistExpander_173.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_173.equals(action)) {
                setStatus_173(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME_173);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_173,
                        DEFAULT_MAX_AGE_MILLISECS_173);
                // An empty or missing name fails at once without touching the file. A null name is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus_173(LoadStatus.ERROR_LOADING);
                    broadcastError_173(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist_173(filename,maxAge);
                // Checked after loading, so a cancel that arrives during the load is still
                // reported as CANCELLED_LOADING.
                if (cancelled_173 ||
                        (playlistFile_173 != null && playlistFile_173.isCancelled()) ||
                        (playlistExpander_173 != null && playlistExpander_173.isCancelled())) {
                    setStatus_173(LoadStatus.CANCELLED_LOADING);
                    broadcastError_173(filename,null);
                    return;
                }
                if (playlist == null) {
                    // create broadcast and tell user about the problem, if any
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_173);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the file reported failure.
                    notLoadedIntent.putExtra(EXTRA_STATUS_173, status_173.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME_173, filename);
                    broadcastManager_173.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_173);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist_173 see
                        // the new playlist.
                        currentPlaylist_173 = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME_173, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID_173, playlist.id);
                        broadcastManager_173.sendBroadcast(loadedIntent);
                    }
                }
            } else {
                if (ACTION_EXPAND_173.equals(action)) {
                    setStatus_173(LoadStatus.EXPANDING);
                    Playlist expandedPlaylist = null;
                    Playlist playlistToExpand = currentPlaylist_173;
                    if (playlistToExpand == null) {
                        setStatus_173(LoadStatus.ERROR_EXPANDING);
                        broadcastError_173(null,null);
                        return;
                    }
                    String expandedPlaylistId = playlistToExpand.id;
                    // A missing extra yields 0, which is never a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID_173,0);
                    int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID_173,0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_173,0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_173,0);
                    String dataFileName =
                            intent.getStringExtra(EXTRA_FILENAME_173);
                    boolean saveAfterExpanding =
                            !("".equals(dataFileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_173,false);

                    if (cancelled_173) {
                        setStatus_173(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError_173(null,playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander_173 =
                                    new Playlist.PlaylistExpander(playlistToExpand.id,
                                            playlistToExpand.name);
                            if (playlistExpander_173 != null) {
                                String[] parts =
                                        resources.getStringArray(filesResourceId);
                                String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                String[] shortDescriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] types =
                                        resources.getStringArray(trackTypesResourceId);
                                // Only these four fields, plus id and name, are taken from the
                                // source playlist.
                                playlistExpander_173.originalFormat =
                                        playlistToExpand.format;
                                playlistExpander_173.originalSchemeAuthority =
                                        playlistToExpand.schemeAuthority;
                                playlistExpander_173.originalBasePathHierarchicalPart =
                                        playlistToExpand.basePathHierarchicalPart;
                                playlistExpander_173.originalHostAndPort =
                                        playlistToExpand.hostAndPort;
                                expandedPlaylist =
                                        playlistExpander_173.expand(parts,
                                                titles,
                                                shortDescriptions,
                                                types).build();
                            }
                        }
                    }

                    if (playlistExpander_173 != null && playlistExpander_173.isCancelled()) {
                        setStatus_173(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError_173(null,expandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus_173(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // create broadcast and tell user about the
                            // expanding, if need be
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_173);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist before the broadcast and before any
                            // save. The save below writes the expanded list.
                            currentPlaylist_173 = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID_173, expandedPlaylist.id);
                            broadcastManager_173.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist_173(expandedPlaylist,dataFileName);
                        }
                    } else {
                        setStatus_173(LoadStatus.ERROR_EXPANDING);
                        broadcastError_173(null,expandedPlaylistId);
                        return;
                    }
                } else if (ACTION_SAVE_173.equals(action)){
                    // Set again inside savePlaylist_173. A null current playlist or file name ends
                    // as ERROR_SAVING.
                    setStatus_173(LoadStatus.SAVING);
                    savePlaylist_173(currentPlaylist_173,intent.getStringExtra(EXTRA_FILENAME_173));
                } else if (ACTION_CANCEL_173.equals(action)){
                    // CANCEL is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only see
            // it after the running job finished. The flags are volatile for that reason.
            if (ACTION_CANCEL_173.equals(action)) {
                cancelled_173 = true;
                if (playlistFile_173 != null) {
                    playlistFile_173.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander_173 != null) {
                    playlistExpander_173.cancel();
                }
                // Leads to onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        // Still passes CANCEL to IntentService, which queues it. onHandleIntent then ignores it.
        return super.onStartCommand(intent,flags,startId);
    }

    private void savePlaylist_173(Playlist playlist,String dataFileName) {
        if (playlist == null || dataFileName == null || "".equals(dataFileName)) {
            setStatus_173(LoadStatus.ERROR_SAVING);
            broadcastError_173(dataFileName,null);
            return;
        }
        setStatus_173(LoadStatus.SAVING);
        // Replaces the loader instance, so a later CANCEL marks this save's file instead.
        playlistFile_173 = new Playlist.PlaylistFile(playlist);
        if (playlistFile_173 != null) {
            try {
                playlistFile_173.save(this, dataFileName);

                setStatus_173(LoadStatus.SAVED);
                broadcastPlaylistSaved_173(dataFileName);
                // Return on success, so the error lines below run only after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus_173(LoadStatus.ERROR_SAVING);
        broadcastError_173(dataFileName,null);
    }

    private void broadcastPlaylistSaved_173(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED_173);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME_173, filename);
        broadcastManager_173.sendBroadcast(broadcast);
    }

    private void saveStatus_173(String prefsStatusName, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX_173, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsStatusName, status.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void setStatus_173(LoadStatus newStatus) {
        status_173 = newStatus;
        saveStatus_173(PREFS_STATUS_173,newStatus);
    }

    private void broadcastError_173(String dataFileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_173);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included. File name and playlist id are added only when non-null,
        // so receivers must treat them as optional.
        broadcast.putExtra(EXTRA_STATUS_173,status_173.name());
        if (dataFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME_173,dataFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID_173,playlistId);
        }
        broadcastManager_173.sendBroadcast(broadcast);
    }
}
