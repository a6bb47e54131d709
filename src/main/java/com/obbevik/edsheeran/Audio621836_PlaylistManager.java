/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Callers start it with LOAD, EXPAND or SAVE intents, and it reports outcomes
 * through in-process broadcasts. Every step goes through setStatus, which writes a LoadStatus into
 * both a field and SharedPreferences, so other components can poll progress through the static
 * readStatus helpers without holding the service. A successful load or expand replaces the static
 * currentPlaylist, which later EXPAND and SAVE intents work from. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 */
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

    /**
     * Every action name starts with this string, and getActionPrefix returns it to callers.
     */
    private final static String ACTION_PREFIX =
            "com.obbevik.edsheeran.Audio621836.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    /**
     * Broadcast names add "broadcast" to the action prefix, so BROADCAST_ERROR is ACTION_PREFIX +
     * "broadcast.ERROR".
     */
    public final static String BROADCAST_PREFIX =
            ACTION_PREFIX+"broadcast";
    public final static String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX+".PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR =
            BROADCAST_PREFIX+".ERROR";
    public final static String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX+".PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private final static String EXTRA_PREFIX =
            "com.obbevik.edsheeran.PlaylistManager";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
    /**
     * The four resource-id extras are read only by EXPAND and default to 0 when absent.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    /**
     * EXPAND honours this flag only when the EXTRA_FILENAME value is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, so intents built outside this class never set it and get the one-day default.
     * createLoadIntent sets it to 0 instead.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
    /**
     * Names the preferences file, which holds a single key, PREFS_STATUS, whose value is a
     * LoadStatus name.
     */
    private final static String PREFS_PREFIX =
            "com.obbevik.edsheeran.Audio621836.PlaylistManager";
    private static final  String PREFS_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. A LOAD intent with no max-age extra uses this value.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS =
            1000 /*millisecs*/ * 60 /*secs*/ * 60 /*mins*/ * 24 /*hrs*/; //1 day

    // Set by a CANCEL intent in onStartCommand
    private volatile boolean cancelled;

    /**
     * The broadcasts copy this field into EXTRA_STATUS. setStatus writes it together with the
     * persisted copy.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance within the process. Successful
     * LOAD and EXPAND replace it, and it can also be read and replaced from outside through the
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio621836_PlaylistManager() {
        super(Audio621836_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the staleness check in loadPlaylist, so any readable file is accepted
        // however old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and passes the age
     * check. Example: with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, so
     * the status becomes STALE. A timestamp in the future gives a negative age, which is also
     * STALE. If the file reports cancelled or failed without throwing, the status stays LOADING as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {

        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Skip if cancelled or failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        result = playlistFile.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component that has a
     * context. It returns UNKNOWN when the key has never been written. valueOf accepts only
     * LoadStatus names, and those are the only strings saveStatus stores.
     */
    static LoadStatus readStatus(ContextWrapper cw) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = LoadStatus.valueOf(prefs.getString(PREFS_STATUS,
                    LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True while a LOAD or EXPAND intent is between its first setStatus and its outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus theStatus = readStatus(cw);
        return theStatus == LoadStatus.LOADING || theStatus == LoadStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress. An expand that saves afterwards passes
     * through both states.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus theStatus = readStatus(cw);
        return theStatus == LoadStatus.SAVING || theStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == LoadStatus.EXPANDING;
    }

    /**
     * Shared across components, so another caller can replace the playlist that SAVE writes and
     * EXPAND expands.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so receivers must register with
        // the same manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, an in-progress file is not marked cancelled, so a running
        // save is left to finish. A running expander is cancelled in every case.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs to completion before the next queued one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any validation, so pollers see LOADING even for a request that
                // fails at once.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // An empty name is sent as the filename extra. A null name leaves the extra off,
                // because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAge);
                // Checked after the load, so a cancel that arrived during loading overrides
                // whatever status loadPlaylist set, and currentPlaylist is left unchanged.
                // playlistExpander can still hold the expander from an earlier EXPAND handled by
                // this instance.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the file reported failure without throwing.
                if (playlist == null) {
                    // create broadcast and tell user about the problem, if any
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(LoadStatus.EXPANDING);
                    Playlist expandedPlaylist = null;
                    // Taken as a local reference, so a setCurrentPlaylist call from another thread
                    // cannot change the source partway through the expansion.
                    Playlist playlistToExpand = currentPlaylist;
                    if (playlistToExpand == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null,null);
                        return;
                    }
                    String expandedPlaylistId = playlistToExpand.id;
                    // The caller must supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for 0 and that exception is not caught here.
                    int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String dataFileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the filename "" the flag is ignored. With a null filename and
                    // the flag true, the result is true, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(dataFileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // Checked before any resources are read, so a cancel that arrives early skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlistToExpand.id,
                                            playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] parts =
                                        resources.getStringArray(filesResourceId);
                                String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                String[] shortDescriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] types =
                                        resources.getStringArray(trackTypesResourceId);
                                // The original playlist's format and location fields are copied
                                // onto the expander before the expand call.
                                playlistExpander.originalFormat =
                                        playlistToExpand.format;
                                playlistExpander.originalSchemeAuthority =
                                        playlistToExpand.schemeAuthority;
                                playlistExpander.originalBasePathHierarchicalPart =
                                        playlistToExpand.basePathHierarchicalPart;
                                playlistExpander.originalHostAndPort =
                                        playlistToExpand.hostAndPort;
                                expandedPlaylist =
                                        playlistExpander.expand(parts,
                                                titles,
                                                shortDescriptions,
                                                types).build();
                            }
                        }
                    }

                    // A cancel raised during the expansion wins even if a playlist was built, so
                    // currentPlaylist keeps the unexpanded version.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,expandedPlaylistId);
                        return;
                    }

                    // Order: the EXPANDED status is set, AudioService is notified, currentPlaylist
                    // is replaced, and the broadcast is sent. An optional save follows, which
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // create broadcast and tell user about the
                            // expanding, if need be
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,dataFileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null,expandedPlaylistId);
                        return;
                    }
                } else if (ACTION_SAVE.equals(action)){
                    // Set again inside savePlaylist. A null current playlist or file name ends
                    // as ERROR_SAVING.
                    setStatus(LoadStatus.SAVING);
                    savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)){
                    // CANCEL is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so CANCEL takes effect while the worker is busy. The intent is
        // still passed to super, which queues it for onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Null or empty inputs are rejected before any file is touched. On success, the method returns
     * right after the SAVED broadcast. An IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist,String dataFileName) {
        if (playlist == null || dataFileName == null || "".equals(dataFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(dataFileName,null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replaces any file left over from a load, so later cancels from onStartCommand or
        // onDestroy target this save.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, dataFileName);

                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(dataFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(dataFileName,null);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller goes on to
     * broadcast. A receiver calling readStatus therefore sees it.
     */
    private void saveStatus(String prefsStatusName, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsStatusName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy equal.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS,newStatus);
    }

    /**
     * The status is always included. The filename and playlist id are added only when non-null, so
     * receivers must allow for either extra being missing.
     */
    private void broadcastError(String dataFileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (dataFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME,dataFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
