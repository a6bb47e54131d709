/*
 * Plays playlist tracks with one MediaPlayer as a started and bound service. onStartCommand maps
 * play, pause, stop, previous and next actions onto play, start and stop, and each change is
 * broadcast locally. A play request for a different playlist stores a pending id and index and
 * fires the caller's load intent; the loaded playlist later reaches takePlaylist through the
 * static instance. Tracks come from assets, from an offline copy in the audio_cache.dat cache, or
 * from the URI itself. They are prepared asynchronously before start moves the service to the
 * foreground.
 */
package com.obbevik.edsheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PLAY = "com.obbevik.edsheeran.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.obbevik.edsheeran.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.obbevik.edsheeran.audio.action.STOP";
  private static final String ACTION_PREV = "com.obbevik.edsheeran.audio.action.PREV";
  private static final String ACTION_NEXT = "com.obbevik.edsheeran.audio.action.NEXT";
  private static final String EXTRA_TRACK_INDEX = "com.obbevik.edsheeran.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.obbevik.edsheeran.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.obbevik.edsheeran.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obbevik.edsheeran.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = "com.obbevik.edsheeran.extra.STATE";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.obbevik.edsheeran.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_SEEK_POSITION = "com.obbevik.edsheeran.extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE = "com.obbevik.edsheeran.extra.ERROR_MESSAGE";
  private static final String BROADCAST_STATE_CHANGED = "com.obbevik.edsheeran.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obbevik.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.obbevik.edsheeran.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.obbevik.edsheeran.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.obbevik.edsheeran.broadcast.ERROR";
  private static final String CHANNEL_ID = "audio_playback";

  /**
   * Set in onCreate and cleared in onDestroy; onPlaylistLoaded drops the playlist when no service
   * exists.
   */
  private static AudioService instance;

  /**
   * The index used when a play request has no track index, or one outside the playlist.
   */
  public int startIndex;
  /**
   * True only while a requested playlist is awaited; takePlaylist clears it once playback starts.
   */
  private boolean autoStart;
  private String pendingPlaylistId;
  private int pendingIndex;
  private Playlist playlist;
  private AudioItem currentItem;
  private boolean prepared;
  private boolean streaming;
  private PlaybackState playbackState = PlaybackState.Stopped;
  private MediaPlayer player;
  private LocalBroadcastManager broadcastManager;

  static void onPlaylistLoaded(final Playlist playlist) {
    // Posting runs takePlaylist on the main thread, where onStartCommand also runs, so the pending
    // fields are not touched from two threads.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) {
          instance.takePlaylist(playlist);
        }
      }
    });
  }

  static void onPlaylistExpanded(Playlist playlist) {
    onPlaylistLoaded(playlist);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    player.release();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
      // A first or different playlist is requested through the caller's PendingIntent, and
      // playback waits for takePlaylist.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoStart = true;
        try {
          ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
          // A cancelled load intent means no playlist will arrive, so the pending start is
          // dropped.
          autoStart = false;
        }
      }
      else if (playlist != null) {
        if (!playlist.isValidIndex(index)) {
          index = startIndex;
        }
        // Resumes without re-preparing only when paused on the very track requested. Example:
        // paused on track 2, a play request for track 2 resumes, while one for track 3 calls
        // play(3).
        if (playbackState == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
          start();
        }
        else {
          play(index);
        }
      }
    }
    else if (ACTION_PAUSE.equals(action)) {
      if (playbackState == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
        // false keeps the notification visible while paused.
        stopForeground(false);
      }
    }
    else if (ACTION_STOP.equals(action)) {
      stop();
    }
    else if (ACTION_PREV.equals(action)) {
      if (playlist.previous()) {
        play(playlist.getCurrentIndex());
      }
    }
    else if (ACTION_NEXT.equals(action)) {
      if (playlist.advance(Playlist.AdvanceType.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  private void takePlaylist(Playlist loaded) {
    // Ignored unless a start is pending for this playlist id with a valid index, so a late or
    // unrelated playlist does not interrupt playback.
    if (autoStart && TextUtils.equals(pendingPlaylistId, loaded.id) && loaded.isValidIndex(pendingIndex)) {
      autoStart = false;
      playlist = loaded;
      play(pendingIndex);
    }
  }

  private void play(int index) {
    playlist.setCurrentIndex(index);
    currentItem = playlist.getCurrentItem();
    prepared = false;
    streaming = false;
    // reset returns the player to the idle state that setDataSource requires when the player was
    // used before.
    player.reset();
    setState(PlaybackState.Preparing);
    send(new Intent(BROADCAST_TRACK_CHANGED));
    send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    // The offline copy is used only when the entry is marked to keep offline and its file exists.
    String cachedPath = cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
    try {
      if (currentItem.isAsset()) {
        AssetFileDescriptor descriptor = getAssets().openFd(
            TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // MediaPlayer allows the caller to close the descriptor once setDataSource has returned.
        descriptor.close();
      }
      else if (currentItem.isRemote() && new File(cachedPath).exists()) {
        player.setDataSource(cachedPath);
      }
      else {
        // streaming is true only for remote items without a usable offline copy.
        streaming = currentItem.isRemote();
        player.setDataSource(this, Uri.parse(currentItem.uri));
      }
      // Preparation completes in onPrepared, which starts playback; failures arrive in onError.
      player.prepareAsync();
    } catch (IOException e) {
      fail();
    }
  }

  private void start() {
    player.start();
    setState(PlaybackState.Playing);
    // The notification relies on the channel that onCreate creates on Android 8 and later.
    startForeground(R.id.audio_playback_notification, buildNotification());
  }

  private void stop() {
    player.reset();
    prepared = false;
    streaming = false;
    setState(PlaybackState.Stopped);
    stopForeground(true);
  }

  private void fail() {
    stop();
    // Stops first, so the state is already Stopped when listeners receive the error message naming
    // the track.
    send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
        getString(R.string.error_playing_track, currentItem.title)));
  }

  private Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(currentItem.title)
        .setContentText(playlist.name)
        .setOngoing(true);
    if (playlist.ownerClass != null) {
      // Tapping the notification opens the playlist's owner activity with fromNotification set.
      Intent intent = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  private void setState(PlaybackState state) {
    playbackState = state;
    if (playlist != null) {
      // The state is mirrored into the playlist so that readers of the playlist see the same
      // value.
      playlist.playbackState = state;
    }
    send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
  }

  private void send(Intent intent) {
    broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    prepared = true;
    start();
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Advances automatically at the end of a track; when the playlist reports no next track,
    // playback stops and the service leaves the foreground.
    if (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
      play(playlist.getCurrentIndex());
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and advance.
    return true;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public PlaybackState getPlaybackState() {
    return playbackState;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return playbackState == PlaybackState.Paused;
  }

  public boolean isReady() {
    // Ready means Stopped, so this is true before the first track and after a stop or an error.
    return playbackState == PlaybackState.Stopped;
  }

  public boolean isStreaming() {
    return streaming;
  }

  public boolean hasTrack() {
    return prepared;
  }

  public String getTrackTitle() {
    return currentItem != null ? currentItem.title : null;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public int getPosition() {
    if (prepared) {
      return player.getCurrentPosition();
    }
    // Before preparation this returns 0 when a track has been chosen and -1 when none ever was.
    return currentItem != null ? 0 : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      // Listeners receive the requested position, not the one the player settles on.
      send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // While a track is active and the new playlist contains it, the playlist's current index moves
    // to that track, so previous and next continue from there.
    if (playbackState != PlaybackState.Stopped && playlist != null && playlist.indexOf(currentItem) >= 0) {
      playlist.setCurrentIndex(playlist.indexOf(currentItem));
    }
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getDefaultShuffleMode() {
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }
}
