/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts that carry a status name, filename or
 * playlist id. Each job records its progress through setStatus in a private SharedPreferences
 * entry, so other components can poll getStatus and the is... helpers without binding to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save jobs read, so a load or setCurrentPlaylist must come first. Cancel intents are handled
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading and around expanding.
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

public class Audio621814_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it with a new PlaylistFile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, so it must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared by all instances and kept after the service stops; it stays null until a load, an
     * expand or setCurrentPlaylist stores a playlist.
     */
    private static Playlist currentPlaylist;

    private static final String NAME = "com.obbevik.edsheeran.Audio621814.PlaylistManager";
    private static final String PREFIX = NAME + ".";
    private static final String PREF_STATUS = "STATUS";
    private static final String FILENAME = "com.obbevik.edsheeran.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.obbevik.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID = "com.obbevik.edsheeran.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.obbevik.edsheeran.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING = "com.obbevik.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.obbevik.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public Audio621814_PlaylistManager() {
        super("Audio621814_PlaylistManager");
    }
 
    /**
     * Updates both the field and the persisted copy, so worker broadcasts and static getStatus
     * callers report the same value.
     */
    private void setStatus(LoadStatus LoadStatus) {
        this.status = LoadStatus;
        putStatus(PREF_STATUS, LoadStatus);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
     * default applies only to load intents without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621814_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent; 
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        LoadStatus LoadStatus = getStatus(context);
        if (LoadStatus == LoadStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        LoadStatus LoadStatus = getStatus(context);
        if (LoadStatus == LoadStatus.LOADING || LoadStatus == LoadStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        LoadStatus LoadStatus = getStatus(context);
        if (LoadStatus == LoadStatus.SAVING || LoadStatus == LoadStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * Reads the persisted value, so the result reflects the last job of any instance, or UNKNOWN
     * when nothing has been stored yet. valueOf needs the stored text to be an enum name, which
     * putStatus provides by writing name().
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                loadStatus = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return loadStatus;
    }
    
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void putStatus(String key, LoadStatus LoadStatus) {
        SharedPreferences preferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, LoadStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted: the loader is marked cancelled only when the
        // status is not SAVING. The expander is cancelled whenever it is running or pending.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding answers true for the whole load.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over the result: a cancel that arrived during
                    // loading reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returns null; the status sent is then STALE,
                        // NOT_FOUND, ERROR_LOADING, or the last status set if the loader failed
                        // without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Keeps isExpanding and both combined checks true until a final status is set
                // below.
                setStatus(LoadStatus.EXPANDING);             
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured so that each error broadcast below names the source playlist.
                    String playlistId = playlist.id;
                    // All four ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so callers must
                    // send valid array ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String saveAsFilename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null FILENAME passes this check, so a save can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveAsFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel or onDestroy on the main thread
                            // can reach it during expansion.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Copies the metadata the constructor does not take, so the
                                // expanded playlist keeps the source's description, artwork,
                                // author and genre.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order here: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);    
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);             
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded yet
                // it is null and the save ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the cancel takes effect
            // while the worker is still busy; the intent is still passed on and reaches
            // onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(Playlist playlist, String saveAsFilename) {
       // A null playlist or a null or empty filename ends as ERROR_SAVING, with the filename
       // included in the broadcast only when it is non-null.
       if (playlist == null || saveAsFilename == null || "".equals(saveAsFilename)) {
           setStatus(LoadStatus.ERROR_SAVING);
           broadcastError(saveAsFilename, null);
       } else {
           setStatus(LoadStatus.SAVING);             
           // Replacing loader lets onDestroy and a cancel see the save in progress.
           loader = new Playlist.PlaylistFile(playlist);
           if (loader != null) {
               try {
                   loader.save(this, saveAsFilename);
                   setStatus(LoadStatus.SAVED);
                   broadcastSaved(saveAsFilename);
               } catch (IOException e) {
                   e.printStackTrace();
                   setStatus(LoadStatus.ERROR_SAVING);
                   broadcastError(saveAsFilename, null);
               }
           }
       } 
    }
    
    /**
     * Extras are added only when non-null, so receivers must treat FILENAME and PLAYLIST_ID as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (loader != null) {
            LoadStatus loadStatus;
            try {
                // Taken before load, so age is measured from when loading began. Example: with a
                // max of 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
                // limit and STALE is set; a timestamp later than now gives a negative age and also
                // counts as STALE.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without setting a new status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = LoadStatus.ERROR_LOADING;
            }
            // Reached only after an exception, since the normal paths return inside the try.
            setStatus(loadStatus);
        }
        return playlist;
    }
}
