/*
 * Shows a track list, drives playback through a bound audio service, and keeps a bound cache
 * service and a playlist manager service in step with that list. The playlist is built at once
 * from resource arrays or, when those arrays need expansion, loaded or expanded by the manager.
 * The manager's local broadcasts replace the playlist, merge in the service's current track and
 * refresh the list. Playback state returns through a second receiver that updates the seek bar,
 * title and buttons. Bindings and receivers are made in onStart and released in onStop, and every
 * service use checks for null because connections arrive later.
 */
package com.obbevik.edsheeran;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click, track selection and context-menu listener; updateRecycler passes this
 * activity three times to the TrackAdapter constructor, and the adapter calls back with indexes
 * into playlist.
 */
public class Audio621827 extends AndromoActivity
    implements View.OnClickListener, TrackAdapter.OnTrackSelectedListener, TrackAdapter.ContextMenuListener {

  /**
   * A single toast is reused by showToast, so repeated shuffle or repeat taps replace the text
   * shown instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Replaced by applyThemeColors, which runs at the end of onCreate and again from
   * onToolbarSwatchReady; it tints play, pause, previous, next, the time and title texts, and the
   * shuffle and repeat indicators when their mode is on.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators in their off state; applyThemeColors sets it to the
   * accent color, then to the toolbar theme's secondary color when such a theme exists.
   */
  private int shuffleColor = -536870913;
  /**
   * Background color of the music controls, taken from onToolbarSwatchReady only when it passes a
   * primary color other than -1.
   */
  private int toolbarColor;

  /**
   * True from the moment bindService is called for the audio service until onStop unbinds;
   * together with serviceBound it stops onStart from binding twice and lets onStop unbind a
   * connection that has not reported back yet.
   */
  private boolean bindRequested = false;

  /**
   * These four flags gate the matching context menu entries both when populateContextMenu builds
   * the menu and when onContextItemSelected handles a choice.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true the share entry is forced into the toolbar with its own icon; when false
   * onCreateOptionsMenu removes it.
   */
  private boolean showShareAction = true;
  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand; it
   * decides whether onStop saves the playlist and onRestart reloads it, and it survives recreation
   * through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh entry in the options menu; set together with playlistExpandable and saved
   * across recreation.
   */
  private boolean refreshNeeded;
  /**
   * Remembers that the refresh spinner was asked for while refreshMenuItem was still null;
   * onCreateOptionsMenu honours it once the menu exists.
   */
  private boolean startProgressWhenReady;

  /**
   * Visibility the next blink tick applies to the current time text; flipped on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Set when the activity hands over a non-configuration instance during a configuration change
   * and cleared again on every pause.
   */
  private boolean retainingConfig;
  /**
   * True while the track info dialog is meant to be open; saved across recreation so
   * onPrepareDialog refills the dialog, and cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * When true, the next service connection or recycler update starts track 0; onCreate clears it
   * and each of those paths clears it again after use.
   */
  private boolean refreshPending;

  /**
   * -1 until onCreate resolves the app's default theme; the theme's name fills share text when
   * nothing better is known.
   */
  int defaultTheme = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once, by
   * onServiceConnected or updateRecycler, and then reset to -1 so a later connection does not
   * replay it.
   */
  private int autoPlayTrack = -1;
  /**
   * Request code (ringtone 1, notification 2, alarm 3) kept while a permission dialog or the
   * system settings screen is open; -1 means nothing is waiting.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the track index of the pending sound request, as setRingtoneWithPermission and
   * requestWriteSettingsPermission store it, not a RingtoneManager type; -1 when nothing is
   * waiting.
   */
  private int pendingRingtoneType = -1;
  /**
   * Compared with a live item's URI by isNewHtml: when they are equal the info fetch is skipped
   * and an empty result is shown. Saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * Last text given to setTrackTitle, including the no_track text; saved across recreation and
   * compared with no_track to decide whether a title may be overwritten or blanked.
   */
  private String statusText;

  /**
   * Text fields of the track info dialog, filled by showTrackInfo and read by onPrepareDialog;
   * each is saved and restored so a recreated activity shows the same dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog is open
   * and reapplied after the dialog lays out; showTrackInfo and updateTrackInfo reset it to 0.
   */
  int trackInfoScrollY;

  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Kept as fields so saveListPosition and restoreListPosition can read and set the first visible
   * row.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * The refresh entry of the options menu, or null when the menu has not been built or has no
   * refresh entry; showRefreshAction and hideRefreshAction act on it only when it is set.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks for null
   * because the connection arrives asynchronously after onStart.
   */
  private AudioService audioService;
  /**
   * Bound cache service, or null; when null, download and delete actions fall back to intents sent
   * to the cache service, while cancel download then does nothing.
   */
  private AudioCacheService cacheService;
  /**
   * The list's playlist. When it is sameAs the service's playlist on connection, this field is
   * switched to the service's instance, so the activity and the service then hold one object.
   */
  private Playlist playlist;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Track whose info is being fetched; set before the progress dialog is shown, saved as a
   * parcelable so the fetch restarts after recreation, and cleared when the result arrives or the
   * fetch fails or is cancelled.
   */
  AudioItem pendingItem;

  /**
   * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  InfoTask infoTask;
  /**
   * Cache reconciliation started on each cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheApi cacheState;

  private static boolean firstLaunch = true;

  /**
   * Shared by every instance; isParentReachable asks it about the material parent.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog; removeDialog forces a fresh inflation on the next show.
   */
  private View trackInfoView;

  /**
   * Read from the podcast preferences on every start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private boolean serviceBound = false;
  /**
   * Holds bindService's result for the cache service, so it stays false when binding failed;
   * cleared on disconnect and in onStop.
   */
  private boolean cacheBound;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio621827_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the possible parent activities come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtained first because onStart registers the three receivers with this manager and onStop
    // unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio621827_activity_title);

    // The controls layout is inflated into the stub; with NO_ID as inflated id the inflated root
    // keeps the id from its own layout. If nothing is inflated the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility; the
    // other control buttons are only wired to onClick. Each lookup tolerates a layout without that
    // button.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relaying out the list itself when only item contents
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTheme == -1) {
      defaultTheme = AppTheme.getDefault(this);
    }

    // A fetch left pending by a recreated activity forces the playlist to be reloaded with no
    // cache age allowed, as in the load below.
    boolean fetchInfo = false;
    if (savedInstanceState != null) {
      // Restores the keys written by onSaveInstanceState; a restored status text is shown at once
      // so the title does not start out blank.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        fetchInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack selects a track to start once the service connects; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // Unless the playlist manager is already loading, decide how the playlist is obtained: an
    // expandable playlist is loaded from the saved JSON by the manager, any other is built here
    // from the resource arrays and shown at once.
    if (!Audio621827_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio621827_track_types,
              R.array.Audio621827_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Cache age limit in milliseconds: 86400000 is 24 hours; 0 is used when the info dialog is
        // showing or a fetch is pending, so a fresh copy is required.
        long maxAge = (showingTrackInfo || fetchInfo) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      }
      else {
        // Builds the playlist from the files, titles, descriptions and types arrays, starting
        // automatically with the stored shuffle and repeat modes and owned by this class's name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio621827/playlist_1";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                R.array.Audio621827_track_files, R.array.Audio621827_track_titles,
                R.array.Audio621827_track_descriptions, R.array.Audio621827_track_types);
        resourceExpander.startMode = Playlist.StartMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClass = getClass().getName();
        playlist = resourceExpander.build();
        updateRecycler();
      }
    }
    else {
      // While a load is running, the flags are recomputed only on a fresh start, since a recreated
      // activity already restored them; the refresh spinner is requested if the manager is
      // expanding.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621827_track_types,
                R.array.Audio621827_track_files);
      }
      if (Audio621827_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadInto(this, layout);

    // Display rotation at creation, kept in the rotation field.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    @SuppressWarnings("deprecation") Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the ad again into the same container once the delayed ad load fires.
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadInto(this, layout);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves list scroll and playback position on every pause so restoreListPosition can bring the
    // list back.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Only an expandable playlist is saved, and not while the manager is already saving one.
    if (playlistExpandable) {
      if (!Audio621827_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds even when the connection never arrived, because bindRequested records the pending
    // bind.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these view references makes setTrackTitle and updateSeekBar look the views up
    // again, and the null titleView also lets updateSeekBar rewrite the title after a restart.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept for a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys match those read in onCreate; the scroll offset is taken from the live dialog only
    // while it is shown, otherwise onCreate falls back to 0.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For an expandable playlist the manager's stored status picks the reload path: EXPANDED
    // expands again, SAVED reloads the JSON with the 24-hour age limit, and any other status
    // leaves the playlist as it is.
    if (playlistExpandable) {
      AdHelper.refresh();
      LoadStatus status = Audio621827_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == LoadStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();

    // Player type is re-read on every start so a preference change takes effect after returning to
    // this screen.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds the audio service with its START action and player type 0; bindRequested is set first
    // so a second onStart before the callback does not bind again.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.obbevik.edsheeran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receives playback state, now-playing text, position, track change and error broadcasts from
    // the audio service; see AudioServiceReceiver.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.broadcast.STATE_CHANGED");
      filter.addAction("com.obbevik.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obbevik.edsheeran.broadcast.POSITION_CHANGED");
      filter.addAction("com.obbevik.edsheeran.broadcast.TRACK_CHANGED");
      filter.addAction("com.obbevik.edsheeran.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Results from SetRingtoneService, success or error.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obbevik.edsheeran.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager results: loaded, not loaded, saved, expanded and error; see
    // PlaylistManagerReceiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The service is usually not connected yet here, so this shows the idle state;
    // onServiceConnected calls updateSeekBar again once it is.
    updateSeekBar();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Refills the info dialog from the trackInfo fields each time it is shown. For artist, album,
    // year, listener statistics and description, an empty value hides the heading, divider line
    // and text together, and a non-empty one shows all three.
    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing title is replaced by the track_has_no_title text.
          String title = TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle;
          textView.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (!TextUtils.isEmpty(trackInfoArtist)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (!TextUtils.isEmpty(trackInfoAlbum)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (!TextUtils.isEmpty(trackInfoYear)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (!TextUtils.isEmpty(trackInfoShoutcast)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (!TextUtils.isEmpty(trackInfoDescription)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new description text is laid out and the
            // saved offset can be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GET_TRACK_INFO_ID) {
      // The progress dialog starts the fetch for pendingItem. Live items go to the Callbacks task
      // unless their URI equals lastBadHtml; other items are read through an asset file descriptor
      // or fetched by URI.
      if (pendingItem != null) {
        AudioItem item = pendingItem;

        if (item.type.isLive()) {
          // Is this the same as before?
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TrackLoadCallback callback = new TrackLoadCallback(this, item);
            Callbacks task = new Callbacks(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            // A live URI equal to lastBadHtml is not fetched again; the dialog shows the item with
            // no statistics.
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else {
          pendingItem = item;

          TrackInfoCallback callback = new TrackInfoCallback(this, item);
          if (item.isAsset()) {
            // Assets
            AssetInfoTask task = new AssetInfoTask(callback);
            infoTask = task;
            try {
              String assetName = item.uri;
              // Assets live under the playlist folder when one is set: folder music and uri a.mp3
              // open music/a.mp3.
              if (playlist.folder != null && !"".equals(playlist.folder)) {
                assetName = playlist.folder + "/" + assetName;
              }
              AssetFileDescriptor fd = getAssets().openFd(assetName);
              task.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              // If the asset cannot be opened the fetch state is cleared and ResetTrackRunnable is
              // posted to the UI thread.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;

              if (uiHandler != null) {
                uiHandler.post(new ResetTrackRunnable(this, item));
              }
            }
          }
          else {
            TrackInfoTask task = new TrackInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // Without a pending item there is nothing to fetch, so an error runnable is posted
        // instead.
        if (uiHandler != null) {
          uiHandler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // Cancels an unfinished fetch and stops the blinker before the activity goes away;
    // audioService is dropped here rather than in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkRunnable != null) {
      blinkRunnable.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When shown, the share entry is forced into the toolbar with the share icon.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry exists only for a playlist that can be refreshed; keeping it in
    // refreshMenuItem lets showRefreshAction and hideRefreshAction expand or collapse it, and a
    // spinner asked for earlier is started now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes, which getShuffleMode and
    // getRepeatMode read from the stored preferences first.
    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null) {
      SubMenu shuffleMenu = shuffleParent.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleItem = shuffleMenu.findItem(
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null) {
      SubMenu repeatMenu = repeatParent.getSubMenu();
      if (repeatMenu != null) {
        // OFF keeps this default repeat_mode_off entry.
        int repeatResId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case OFF: break;
          case ONE_TRACK:
            repeatResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatResId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(repeatResId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();
    switch (id) {
      // Stop is sent as a startService intent carrying the service's own stop action and class.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share: {
        // Share text prefers the service's current track: its title, unless empty or the no_track
        // text, wrapped in listening_to, plus the URI for URL-based items. Without a track it uses
        // the playlist's current item, and with nothing at all the app theme's name.
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isUrlBased()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppTheme.getName(this, defaultTheme));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent);
        handled = true;
      } break;
      case R.id.refresh:
        // Refresh saves the list position first so the list returns to it when the expanded
        // playlist is shown.
        saveListPosition();

        expandPlaylist();

        getAudioEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.goto_current_track:
        // This entry always shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_off:
        // Repeat changes count as handled only when a playlist exists; shuffle changes are applied
        // even without one and leave handled false, so the superclass also receives the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // populateContextMenu encodes the track index as the item id and the action as the group id: 6
    // info, 1 ringtone, 2 notification, 3 alarm, 4 share; the other group numbers below are
    // handled here too. An id of -1 goes straight to the superclass.
    int trackIndex = item.getItemId();
    int group = item.getGroupId();
    if (trackIndex != -1) {
      switch (group) {
        case 6: // Track Info
          // Stores the item and opens the progress dialog, whose onPrepareDialog starts the fetch.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_GET_TRACK_INFO_ID);
            }
          }
          break;
        case 1:   // Set Ringtone
          // Sound changes need system-settings write access first, which is always granted below
          // Android M, and then storage permission; requestWriteSettingsPermission sends the user
          // to the system settings screen.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(RINGTONE_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
            }
          }
          break;
        case 2:   // Notification Sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
            }
          }
          break;
        case 3:   // Alarm Sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, trackIndex);
            }
          }
          break;
        case 4: {  // Share
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String listeningTo = buildNowPlayingText(audioItem);
                if (listeningTo.length() == 0) {
                  listeningTo = getString(R.string.listening_to, AppTheme.getName(this, defaultTheme));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
        } break;
        // Groups 14 and 15 both play the track.
        case 14: // Play
        case 15:
          playTrack(trackIndex);

          getAudioEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: { // Pause
          // Pause, stop and reset act only when the service holds this same playlist and the track
          // is its current one; startIndex is reset and autostart turned off first.
          if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.sameAs(audioServicePlaylist) && playlist.isCurrentTrack(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        } break;
        case 17: { // Stop
          if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.sameAs(audioServicePlaylist) && playlist.isCurrentTrack(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        } break;
        case 18: { // Reset
          if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean doNotify = false;

            // For the current track, reset rewinds playback and zeroes the cached size; for any
            // other track only the cached size is zeroed, and only with the cache service bound.
            // The list is redrawn when something changed.
            if (playlist.sameAs(audioServicePlaylist) && playlist.isCurrentTrack(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);

              audioService.seekTo(0);

              if (cacheService != null) {
                String fromUri = playlist.uriAt(trackIndex);
                cacheService.setItemSize(fromUri, 0);
              }
              doNotify = true;
            }
            else if (cacheService != null) {
              String fromUri = playlist.uriAt(trackIndex);
              cacheService.setItemSize(fromUri, 0);
              doNotify = true;
            }
            if (doNotify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        } break;
        case 11: { // Download and play
          // Download and play, for remote non-live items: builds a PLAY intent for this track and
          // playlist, wraps it and a playlist reload intent in PendingIntents, and hands the PLAY
          // one to the cache service as its autoplay intent.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.type.isLive()) {
                // A fresh request code per PendingIntent keeps them distinct, because
                // PendingIntents whose intents differ only in extras would otherwise be reused.
                int requestCode = RequestCodes.next();
                Playlist playlistClone = playlist;
                String title = audioItem.title;

                Intent autoPlay = new Intent("com.obbevik.edsheeran.audio.action.PLAY", null, this, AudioService.class);
                autoPlay.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX", trackIndex);
                autoPlay.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
                if (playlistClone != null) {
                  autoPlay.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_ID", playlistClone.id);
                }
                autoPlay.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio621827_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  autoPlay.putExtra("com.obbevik.edsheeran.extra.TITLE", title);
                }

                Intent loadIntent = Audio621827_PlaylistManager.createLoadIntent(this, "Audio621827_playlist.json");
                PendingIntent reloadPlaylist = PendingIntent.getService(this, RequestCodes.next(),
                        loadIntent, 0);
                autoPlay.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_LOAD_INTENT", reloadPlaylist);

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                if (pendingIntent != null) {
                  // With the cache service bound the download is asked for directly; otherwise the
                  // same request travels as a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                  // AUTOPLAY_INTENT extras.
                  if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                  }
                  else {
                    Intent intent = new Intent(
                            "com.obbevik.edsheeran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY", true);
                    intent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }

                  getAudioEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        } break;
        case 12: { // Download Only
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.type.isLive()) {
                Intent intent = null;

                // Download only: a direct startDownload call when the cache service is bound, else
                // a DOWNLOAD intent with AUTOPLAY false. Live streams and local items are skipped.
                if (cacheService == null) {
                  intent = new Intent(
                          "com.obbevik.edsheeran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                          AudioCacheService.class
                  );
                  intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY", false);
                }
                else {
                  cacheService.startDownload(audioItem.uri);
                  intent = null;
                }

                if (intent != null) {
                  startService(intent);
                }
              }
            }
          }
        } break;
        case 19: { // Delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              Intent intent = null;

              // Delete works for any item: a direct call when the cache service is bound, else a
              // DELETE intent.
              if (cacheService == null) {
                intent = new Intent(
                        "com.obbevik.edsheeran.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class
                );
                intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
              }
              else {
                cacheService.deleteCachedFile(audioItem.uri);
                intent = null;
              }

              if (intent != null) {
                startService(intent);
              }
            }
          }
        } break;
        case 13: // Cancel Download
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    // Every handled group reports true, even when its guards prevented any action.
    return true;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 without a playlist. Nothing happens until the service is connected.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go through the service only when it holds this playlist; otherwise
        // they just move the local playlist's cursor and redraw the list.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          // turn shuffle on
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          // turn shuffle off
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onTrackSelected(int index) {
    // Negative indexes from the adapter are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);

    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void populateContextMenu(ContextMenu menu, int trackIndex) {
    // Builds the long-press menu for a valid index: header from the item title, an info entry when
    // the item exists, and sound and share entries allowed by their flags; the ringtone entry also
    // requires a phone radio.
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Moves the playlist's cursor first so the list can mark the track even when playback cannot
   * start. Playback starts only if the adapter returns an item and the service is connected; the
   * PLAY intent is then also used to bind if the activity is not bound, otherwise the seek bar is
   * refreshed at once.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)((TrackAdapter)adapter).getItem(trackIndex) : null;
    if (audioItem == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoStart(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX", trackIndex);
    startService(intent);

    // Forces updateSeekBar to rewrite the title for the new track.
    titleView = null;

    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateSeekBar();
    }
  }

  /**
   * Connects the activity to the audio service and reconciles the two playlists on each
   * connection.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).service.get();
      serviceBound = true;

      updateSeekBar();

      // A paused service holding this playlist stops the blinker, which the idle display may have
      // started.
      if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkRunnable != null) {
          blinkRunnable.stop();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist; a service holding the same playlist keeps its own
        // instance, which the activity and adapter adopt so they share its cursor and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.sameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
          if (trackAdapter != null) {
            trackAdapter.setPlaylist(servicePlaylist);
          }
        }

        // A launch-requested track wins over a pending refresh; both are consumed here so each
        // runs once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // The indicators follow the modes getShuffleMode and getRepeatMode report.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy or the next
      // connection.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The shared audio_cache.dat is opened before this screen's own cache file is merged into
      // it, then a background pass reconciles cache entries with the playlist.
      cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
      cacheBound = true;
      cacheService.openCache("audio_cache.dat");
      cacheService.mergeCache("Audio621827_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio621827.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // cacheService itself is not cleared here; onStop clears it.
      cacheState = null;
    }
  };

  /**
   * Each run flips the current time text between visible and invisible while the blinker runs it.
   */
  private Blinker blinkRunnable = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time once per second: it reposts itself after 1000 ms only while the
   * service is playing, so it stops after a pause or stop until updateSeekBar starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else {
            // A position of -1 is passed on as is; ProgressBar clamps it to its minimum, and the
            // time shows 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * These setters look their view up lazily and ignore a layout without it.
   */
  private void setCurrentTimeText(String currentTimeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  private void setTotalTimeText(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when the view is missing, so the saved state and the no_track
    // checks see it.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Builds share text: title plus artist, album and year in parentheses joined by commas, then the
   * URI for URL-based items. Example: title Song, artist A, no album, year 2001, URL-based uri u
   * gives Song (A, 2001) u, wrapped by the listening_to string. With no title the URI alone is
   * used; with no item an empty text is wrapped.
   */
  private String buildNowPlayingText(AudioItem item) {
    String listeningTo = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        listeningTo = item.title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          listeningTo += " (";
          if (hasArtist) {
            listeningTo += artist;
            if (hasAlbum) {
              listeningTo += ", " + album;
            }
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasAlbum) {
            listeningTo += album;
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasYear) {
            listeningTo += year;
          }
          listeningTo += ")";
        }

        if (item.isUrlBased()) {
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          }
          listeningTo += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        listeningTo = item.uri;
      }
    }
    listeningTo = getString(R.string.listening_to, listeningTo);
    return listeningTo;
  }

  /**
   * Drops the fetch state without touching the dialogs.
   */
  void clearTrackInfo() {
    infoTask = null;
    pendingItem = null;
  }

  void updateTrackInfo() {
    // Only the saved scroll offset is reset, so the next info dialog opens at the top.
    trackInfoScrollY = 0;
  }

  /**
   * Removing the dialog makes the next showDialog rebuild it from scratch.
   */
  void refreshTrackInfoState() {
    if (showingTrackInfo) {
      removeDialog(DIALOG_TRACK_INFO_ID);
    }
  }

  /**
   * Clears the fetch state at once, then on the UI thread closes the progress dialog and fills the
   * info fields. A non-empty result appends its description to the title after two line separators
   * and lists online status, current and total listeners, peak, maximum and bitrate, one per line;
   * an empty or null result leaves only the title and item description. Artist, album and year are
   * always blank here.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result) {
    infoTask = null;
    pendingItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO_ID);

          String shoutcastInfo = "";
          // Compared by reference with the shared empty result.
          if (result != null && result != TrackResult.empty()) {
            String crlf = System.getProperty("line.separator");

            if (result.getDescription().length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + result.getDescription();
            }
            else {
              trackInfoTitle = item.title;
            }

            int resId = result.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastInfo = getString(resId) + crlf;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.totalListeners) + crlf;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf;
            shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + crlf;
            shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resId);
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Validates before handing the work to SetRingtoneService: external storage must be mounted, the
   * index valid, the item not a live stream, and a ringtone needs a phone radio; each failure
   * shows its own toast.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            String alertText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, alertText, Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Handles playback broadcasts, but only while the service holds this activity's playlist; all
   * others are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.obbevik.edsheeran.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.obbevik.edsheeran.extra.STATE");
        intent.getIntExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
        // STATE carries the name of a PlaybackState constant.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
        switch (newState) {
          // Preparing shows the title, the pause button and a zeroed blinking time; Playing
          // reloads the seek bar and blinks; Paused shows play and stops blinking; Stopped zeroes
          // the bar, shows play, blinks, and blanks the title unless it is the no_track text.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }

            updatePlayPauseButtons(true);
            startBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateSeekBar();

            updatePlayPauseButtons(true);
            startBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkRunnable != null) {
              blinkRunnable.stop();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            startBlinking();

            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              // no track title yet
            }
            else {
              setTrackTitle("");
            }
            break;
        }

        // The list is redrawn after any state change so the rows follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.obbevik.edsheeran.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates apply only while the seek bar reference is set, which updateSeekBar
          // or a Stopped state does.
          int seekPosition = intent.getIntExtra("com.obbevik.edsheeran.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      }
      else if ("com.obbevik.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.obbevik.edsheeran.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; when the service is stopped and a real title is shown, the
        // title is blanked instead of replaced.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        }
        else if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      }
      else if ("com.obbevik.edsheeran.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.obbevik.edsheeran.broadcast.ERROR".equals(action)) {
        // Errors replace the track title.
        String error = intent.getStringExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.obbevik.edsheeran.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
   * missing saved playlist triggers expansion, and an expansion error hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field changes: the service follows the new playlist only if
        // it had none or held the old one.
        boolean playlistMatches = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().sameAs(playlist));

        // The modes in effect now are written onto the new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio621827_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylistChanges(playlist);
          updateRecycler();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved straight back; the expanded one below is not, since
          // expandPlaylist asked the manager to save after expanding.
          savePlaylist();

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkRunnable != null) {
              blinkRunnable.stop();
            }
          }
        }
      }
      else if ("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was loaded, so it is built by expansion.
        expandPlaylist();
      }
      else if ("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatches = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().sameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio621827_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylistChanges(playlist);
          updateRecycler();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Expansion finished, so the refresh spinner stops even when no playlist came back.
        hideRefreshAction();
      }
      else if ("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.obbevik.edsheeran.Audio621827.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.obbevik.edsheeran.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING is acted on.
          LoadStatus loadStatus = LoadStatus.valueOf(status);
          switch (loadStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  // Carries the current track position over to a newly loaded playlist and hands it to the audio service
  private void mergePlaylistChanges(Playlist newPlaylist) {
    // If the service playlist neither matches the current one nor is sameAs the new one, nothing
    // is handed over. Otherwise the track kept is the service's current index when that slot holds
    // the service's current item, else the new playlist's position of that item, searched by item
    // and then by URI; an index outside the new playlist leaves its cursor alone.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.sameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: service index 3 holds an item other than the service's current one, which
          // sits at 5 in the new list, so the new cursor moves to 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist records the service's playback state, which saveListPosition later
        // stores.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's, reshuffling for SHUFFLE; the
   * service's copy is reshuffled only without a local playlist or when differsFrom reports no
   * difference. The mode is then stored by name with a synchronous commit and announced.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, @SuppressWarnings("SameParameterValue") String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needsShuffle = playlist == null || !servicePlaylist.differsFrom(playlist);
        if (needsShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREF, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE only recolors with the accent; the other modes also reset the icon and use the off
   * tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode directly and the local playlist field is set too; the indicator and
   * stored preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, @SuppressWarnings("SameParameterValue") String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain icon with the accent
   * and off tint respectively. For ALL_TRACKS the accent filter, applied last, is the one in
   * effect.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtil.resolveColor(this, R.attr.colorPrimary);
          button.setColorFilter(colorPrimary);
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE; a missing manager
   * counts as having one.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasCellRadio = true;
    if (telephonyManager != null) {
      hasCellRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasCellRadio;
  }

  /**
   * Writes the first fully visible row, 0 when none is, and with a playlist its playback state
   * name and current index, to this activity's private preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == RecyclerView.NO_POSITION) {
        firstItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Holds the shuffle and repeat modes, separate from the getPreferences file used for list
   * position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
            "com.obbevik.edsheeran.AudioActivity",
            MODE_PRIVATE);
  }

  /**
   * The stored string must be a RepeatMode constant name, which setRepeatMode writes; a missing
   * entry means OFF.
   */
  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
            prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
            prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    return mode;
  }

  /**
   * The stored preference wins; the playlist's or service's mode, then SEQUENTIAL, are used only
   * when getPrefs returns null. Since the read has a default, a missing entry yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getDefaultShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode, ending with OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatPref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getDefaultRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Returns audio_event.
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Empty messages are dropped; otherwise the shared toast gets the new text and is shown again.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * True only when the service is connected and holds a playlist that is sameAs this activity's.
   */
  private boolean isPlaylistActive() {
    boolean active = audioService != null && playlist != null &&
            playlist.sameAs(audioService.getPlaylist());
    return active;
  }

  /**
   * The argument means playing: true shows pause and hides play, false the reverse. It is forced
   * to false unless this playlist is the service's, so playback of another playlist never shows
   * pause here.
   */
  private void updatePlayPauseButtons(boolean playVisible) {
    playVisible = playVisible && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playVisible) {
        playButton.setVisibility(ViewGroup.GONE);
      }
      else {
        playButton.setVisibility(ViewGroup.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playVisible) {
        pauseButton.setVisibility(ViewGroup.VISIBLE);
      }
      else {
        pauseButton.setVisibility(ViewGroup.GONE);
      }
    }
  }

  /**
   * False for null, so a live item without a URI is never fetched.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Write-settings access is checked only from Android M; earlier versions always allow it.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Records the request, then checks storage permission: after an earlier refusal a rationale
   * dialog asks first and requests on OK, otherwise the system prompt appears at once, and the
   * answer returns in onRequestPermissionsResult with the same request code. With permission
   * already granted the sound is set now and the pending values cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // show UI with rationale and ask for permission
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio621827.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                  }
                }
        );
      }
      else {
        // no explanation needed; request the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // we already have permission, so carry on
      switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_REQUEST_CODE:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_REQUEST_CODE:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Keeps the request pending, explains why, and on OK opens the system screen for changing system
   * settings; onActivityResult resumes with the stored values when access was granted.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.obbevik.edsheeran"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            }
    );
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings screen is handled here; coming back without access drops the pending
    // request.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both buttons share one listener that switches on which button was pressed; back or touching
   * outside goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener doNotAskAgainListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(doNotAskAgainListener)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code selects the sound type and pendingRingtoneType supplies the track index;
    // the pending values are cleared whatever the outcome.
    switch (requestCode) {
      case RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * -1 means derive the accent from the toolbar theme's primary color; without a toolbar theme the
   * accent keeps its current value. The indicator tint is the accent, or the toolbar theme's
   * secondary color with the accent as fallback. Both colors are then applied to the controls in
   * the music bar.
   */
  private void applyThemeColors(int overrideAccentColor) {
    if (overrideAccentColor == -1) {
      int toolbarThemeResId = ThemeUtil.resolveResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        overrideAccentColor = ThemeUtil.primaryColor(ThemeUtil.obtainTheme(this, toolbarThemeResId));
        accentColor = overrideAccentColor;
      }
    }
    else {
      accentColor = overrideAccentColor;
    }
    shuffleColor = accentColor;

    int toolbarThemeResId = ThemeUtil.resolveResId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      shuffleColor = ThemeUtil.secondaryColor(ThemeUtil.obtainTheme(this, toolbarThemeResId), accentColor);
    }
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView view = (TextView)findViewById(R.id.track_title);
    if (view != null) {
      view.setTextColor(accentColor);
    }
    view = (TextView)findViewById(R.id.time_current);
    if (view != null) {
      view.setTextColor(accentColor);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    view = (TextView)findViewById(R.id.time_total);
    if (view != null) {
      view.setTextColor(accentColor);
    }
  }

  /**
   * Colors the control bar background with the swatch's primary color when one is given, then
   * reapplies the accent; an accent of -1 makes applyThemeColors derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColorId, int accentColor) {
    if (primaryColorId != -1) {
      toolbarColor = primaryColorId;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * The info dialog's content view is inflated here and kept in trackInfoView for onPrepareDialog;
   * OK and cancel both mark it closed. The progress dialog's cancel stops a running fetch and
   * removes the dialog so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO_ID:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder =  new AlertDialog.Builder(this);
      dialog = builder
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  showingTrackInfo = false;
                                }
                              })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                        }
                      })
                      .create();
      break;
    case DIALOG_GET_TRACK_INFO_ID:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GET_TRACK_INFO_ID);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, accepting a cached copy no older
   * than maxCacheAge milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxCacheAge) {
    Intent intent = new Intent(
            "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.LOAD", null, this,
            Audio621827_PlaylistManager.class
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.FILENAME",
            "Audio621827_playlist.json"
    );
    intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(
            "com.obbevik.edsheeran.Audio621827.PlaylistManager.action.SAVE", null, this,
            Audio621827_PlaylistManager.class
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.FILENAME",
            "Audio621827_playlist.json"
    );
    // The playlist is placed in the manager's static slot before the service is started.
    Audio621827_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds a playlist shell with the fixed id, automatic start and current modes, places it in the
   * manager's static slot, and passes the resource array ids with a save-after-expanding flag; the
   * result arrives as PLAYLIST_EXPANDED while the refresh spinner runs.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.obbevik.edsheeran.Audio621827.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio621827_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    // Set up the playlist to be expanded
    expander.playlistId = "Audio621827/playlist_1";
    expander.startMode = Playlist.StartMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio621827_PlaylistManager.setLoadedPlaylist(expander.build());

    // Tell the playlist manager where to find the files, track titles,
    // and track descriptions used to build the playlist
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio621827_track_files
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio621827_track_titles
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio621827_track_descriptions
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio621827_track_types
    );
    intent.putExtra(
            "com.obbevik.edsheeran.PlaylistManager.extra.FILENAME",
            "Audio621827_playlist.json"
    );
    intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back to
   * the saved row. A pending auto-play track or refresh starts playing only when the service is
   * ready, or paused while holding another playlist; either way the request is consumed.
   */
  private void updateRecycler() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621827));
    }
    else {
      TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
      if (trackAdapter != null) {
        trackAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistChanged = !playlist.sameAs(audioService.getPlaylist());
        if ((audioService.isPaused() && playlistChanged) ||
                audioService.isReady()) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        refreshPending = false;
      }
      else if (refreshPending) {
        boolean playlistChanged = !playlist.sameAs(audioService.getPlaylist());
        if ((audioService.isPaused() && playlistChanged) ||
                audioService.isReady()) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Scrolls to the first row saved by saveListPosition, defaulting to 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Expands the refresh entry's action view; before the menu exists it records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Re-finds the seek bar on every call. With this playlist active it enables seeking, sets the
   * maximum to the duration, shows position and total as times, rewrites the title when it is
   * unset or no_track, and starts the one-second updates while playing. Otherwise everything
   * returns to 0:00 and no_track, the time blinks and the list is redrawn.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();
          String timeText = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormat.format(position);
          }
          else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(timeText);

          int duration = audioService.getDuration();
          if (duration != -1) {
            timeText = TimeFormat.format(duration);
          }
          else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this playlist is active; the time text follows
            // the drag either way.
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        startBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Created with the activity on the main thread, so posted runnables run on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Blinking needs the time view to have been looked up already; the view is made visible so
   * blinking starts from a shown state.
   */
  private void startBlinking() {
    if (blinkRunnable != null && currentTimeView != null) {
      blinkRunnable.start();
      currentTimeView.setVisibility(TextView.VISIBLE);
    }
  }

  private int rotation = -1;
  /**
   * Request code of the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Ids of the managed track info dialog and of the progress dialog shown while info is fetched.
   */
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_GET_TRACK_INFO_ID = 3;
  /**
   * Used both as permission request codes and as selectors of the sound type.
   */
  private static final int RINGTONE_REQUEST_CODE = 1;
  private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
  private static final int ALARM_SOUND_REQUEST_CODE = 3;

  /**
   * Preference keys in the getPrefs file; values are enum constant names.
   */
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

  /**
   * Background pass that brings cache entries in line with the files on disk and the service's
   * playback, returning whether any entry changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio621827 activity;
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // With no playlist or no bound cache service nothing is changed.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }
      else {
        // When caching is not allowed every file counts as missing, so kept entries lose their
        // overwrite flag and downloaded ones drop to NONE.
        boolean cacheAllowed = NetworkUtil.isCacheAllowed();
        boolean autoDownloadAllowed = NetworkUtil.isAutoDownloadAllowed();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // The item the service is playing, or AudioItem.empty() when the service holds another
          // playlist.
          AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(audioItem);

              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A kept-offline entry whose file is gone loses its overwrite flag; a downloaded
                // entry is marked overwritable when its file exists and reset to NONE when it does
                // not.
                if (cacheItem.keepOffline) {
                  boolean fileExists = cacheAllowed &&
                          activity.cacheService != null &&
                          cacheItem.filePath != null &&
                          cacheItem.filePath.length() > 0 &&
                          new File(
                                  activity.cacheService.getFilePath(uri)
                          ).exists();
                  if (!fileExists) {
                    activity.cacheService.setItemOverwrite(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  boolean fileExists = cacheAllowed &&
                          activity.cacheService != null &&
                          cacheItem.filePath != null &&
                          cacheItem.filePath.length() > 0 &&
                          new File(
                                  activity.cacheService.getFilePath(uri)
                          ).exists();
                  if (fileExists) {
                    activity.cacheService.setItemOverwrite(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheItemStatus status = cacheItem.status;
                // Queued remote, non-live items start downloading when auto download is allowed; a
                // PLAYING or STREAMING entry that is not the service's current item becomes
                // STOPPED.
                if (autoDownloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (item.isRemote()) {
                    if (!item.type.isLive()) {
                      activity.cacheService.startDownload(item.uri);
                    }
                  }
                }
                else if (status == CacheItem.CacheItemStatus.PLAYING ||
                        status == CacheItem.CacheItemStatus.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current item gets STREAMING or PLAYING while playing and PAUSED
              // while paused.
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No audio service: reconcile cached items with the files on disk
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.keepOffline) {
                  boolean fileExists = cacheAllowed &&
                          activity.cacheService != null &&
                          cacheItem.filePath != null &&
                          cacheItem.filePath.length() > 0 &&
                          new File(
                                  activity.cacheService.getFilePath(uri)
                          ).exists();
                  if (!fileExists) {
                    activity.cacheService.setItemOverwrite(uri, false);
                    changed = true;
                  }
                  else {
                    // A kept-offline item whose file is present needs no further work.
                    continue;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  boolean fileExists = cacheAllowed &&
                          activity.cacheService != null &&
                          cacheItem.filePath != null &&
                          cacheItem.filePath.length() > 0 &&
                          new File(
                                  activity.cacheService.getFilePath(uri)
                          ).exists();
                  if (fileExists) {
                    activity.cacheService.setItemOverwrite(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only after a pass that changed something and was not cancelled.
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
