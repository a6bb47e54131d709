/*
 * Shows one playlist of tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a player service and an audio cache service through bound connections and start intents.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it, so every service field is checked for null before use. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by a playlist manager service
 * that answers by broadcast. Shuffle and repeat modes are stored in shared preferences and copied
 * into both this screen's list and the service's list. Per-row context menu actions set system
 * sounds after permission steps, share text, show a track info dialog, and download, cancel or
 * delete cached copies.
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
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
 * Audio player screen that lists the tracks of a playlist and controls the
 * {@link AudioService} that plays them.
 */
public class Audio621836 extends AndromoActivity implements View.OnClickListener,
		TrackAdapter.OnTrackSelectedListener, TrackAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Checks whether the parent activity is reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background color last reported by onToolbarSwatchReady; it is painted onto the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Text last passed to setTrackTitle, kept even when the title view could not be found. It is
	 * saved across recreation, and several branches compare it with the no-track string to decide
	 * whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Set in the player connection callback and cleared only in onDestroy. Broadcasts, clicks and
	 * the cache task can run before the binding completes, so every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService from onStart and becomes true again on connection. It
	 * keeps onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean cacheServiceBound;
	/**
	 * Non-null only between the cache connection callback and onStop; the context menu actions
	 * fall back to start intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started once per cache connection and cancelled in onStop, which also drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position; it stays null until that dialog has been
	 * created once.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved on recreation and reapplied after layout,
	 * and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings feed the sections of dialog 2; a null or empty string hides its
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up while progress dialog 3 is showing, or null when no
	 * lookup is running. It is saved as a parcelable so a recreated activity knows a lookup was
	 * under way and asks for a fresh playlist.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; it is cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	InfoTask infoTask;
	/**
	 * A uri compared with item uris in isNewLastBad; stream info for a live item is fetched only
	 * when its uri differs from this value. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays call for expansion through the playlist manager. It chooses
	 * between building the list in onCreate and asking the manager, and decides whether onRestart
	 * reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both a playlist and the service are available. Every
	 * path that acts on it sets it back to false, so the request fires at most once.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set when the activity hands back a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose expanded action view serves as progress indicator. It is null before
	 * the menu exists and when the menu drops the refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when a progress start was asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * starts the progress then. It survives recreation through the saved state.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while track info dialog 2 is up. A recreated activity that finds it set asks for the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's list. It may be replaced by the service's own instance when both are equal, so
	 * the row of the current track carries over.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingLoad;

	/**
	 * Looked up again on every updatePlayerUi and nulled in onStop, so a recreated layout is
	 * always found fresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no theme chosen yet; onCreate then takes the default. The index names the app in
	 * share text when no track text is available.
	 */
	int themeIndex = -1;

	/**
	 * Together with pendingItemIndex it remembers which sound type waits for permission (1
	 * ringtone, 2 notification, 3 alarm) and for which row. -1 in both means nothing pending, and
	 * every dialog exit, permission result and finished attempt resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Player mode read from the podcast preferences when the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One toast is created lazily and reused, so a new mode message replaces the text of the one
	 * already showing.
	 */
	private Toast toast = null;

	/**
	 * Tints for the controls, starting from a fixed ARGB value until applyThemeColors replaces
	 * them. Primary marks active state, secondary marks inactive shuffle and repeat.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between the connect callback and a disconnect or onStop. bindRequested
	 * records that bindService was called, so onStart and playTrack don't bind twice and onStop
	 * unbinds even when the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the context menu entries and the share action. Each starts true and none is
	 * reassigned in this class, so an entry shows or works depending only on its other conditions.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility the blinker applies next to the current time text; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index passed as the intent extra "AutoPlayTrack", or -1 for none. It is played once the
	 * service and list are both ready, then set back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio player service. Once connected, the player state
	 * is copied into the UI and the playlist is shared with the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// binder.service.get() can still yield null, so the code below checks audioService
			// before calling it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();

			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// A non-empty service list equal to ours replaces our instance, so the row and state
			// the service is on show here. An empty or missing service list gets ours instead. A
			// non-empty list that differs is left alone, so another screen's playback keeps
			// running. Each hand-over resets startIndex and turns auto start off.
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null && svcList.size() != 0) {
					if (playlist.sameAs(svcList)) {
						playlist = svcList;	// Keep current position in playlist.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A track requested by the launching intent takes priority over autoPlayFirst;
				// both are cleared so the request plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;
			// The shared cache file is opened first, then this screen's own cache file is merged
			// into it, and only after that does the sync task walk the playlist against the merged
			// data.
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio621836_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Any pending load belongs to the lost connection, so it is dropped together with the
			// bound flag.
			pendingLoad = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Ticks before the time view has been looked up do nothing. Each later tick shows or
			// hides the view and flips the flag, so the time text blinks.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and current time, then posts itself again one
	 * second later while the service is playing. It stops on its own once playback stops or the
	 * service or seek bar is gone, and shows 0:00 when the position is -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			final int curTime = audioService.getPosition();
			if (curTime != -1) {
				seekBar.setProgress(curTime);
				setCurrentTimeText(TimeFormat.format(curTime));
			}
			else {
				seekBar.setProgress(curTime);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Receiver for broadcasts sent by {@link AudioService}. Only updates the UI
	 * while the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen isn't redrawn with the
			// state of a list it doesn't show.
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.obbevik.edsheeran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obbevik.edsheeran.extra.STATE");
				intent.getIntExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing counts as playing for the buttons, shows the new title and starts
					// the seek bar and time text from zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title unless it already shows the no-track text, which
						// is kept.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// The list is redrawn on every state change so the row indicators follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obbevik.edsheeran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.obbevik.edsheeran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.obbevik.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.obbevik.edsheeran.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Otherwise, when the service is stopped
				// and the title shows something other than no-track, the new text is replaced by
				// an empty one.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false)
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.obbevik.edsheeran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obbevik.edsheeran.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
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

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces the current one, a
	 * missing saved list starts an expansion, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or one
				// equal to the old list, and only then is the new list pushed to the service.
				final boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				// The modes are read before playlist is replaced, since getRepeatMode and
				// getShuffleMode can fall back to the current playlist; the new list then keeps
				// them.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedList = Audio621836_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// After a load the list, now carrying the saved modes and the service's
					// position, is written back through the manager.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// Blinking resumes if the service holds this list and is paused, as in the
					// connection callback.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is built by expanding the resource arrays,
				// which ends in PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedList = Audio621836_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress stops whether or not the manager produced a list.
				stopRefreshProgress();
			}
			else if ("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obbevik.edsheeran.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that matches no LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache status of the playlist items in line with the files on storage
	 * and with the state of the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Runs on a background thread; the loops test isCancelled after each row, so
			// cancelling in onStop ends the pass early.
			Playlist list = playlist;
			boolean changed = false;
			if (list != null && audioCacheService != null) {
				// storageReady gates the checks of cached files, and networkReady gates starting
				// queued downloads.
				boolean storageReady = NetworkUtil.isCacheAllowed();
				boolean networkReady = NetworkUtil.isAutoDownloadAllowed();
				if (audioService != null) {
					// The service's current item is looked up only when its list equals ours;
					// otherwise AudioItem.empty() is used for the comparison.
					boolean isCurrentList = playlist.sameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A keep-offline entry whose file can't be reached gets overwrite
								// turned off. A downloaded entry gets overwrite turned on while
								// its file exists, and drops to NONE when the file or storage is
								// gone.
								if (cacheItem.keepOffline) {
									if (!(storageReady && isCachedFileExisting(cacheItem.filePath))) {
										audioCacheService.setItemOverwrite(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (storageReady && isCachedFileExisting(cacheItem.filePath)) {
										audioCacheService.setItemOverwrite(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								// status was read before the changes above. Queued entries for
								// remote, non-live items start downloading when auto download is
								// allowed. Entries marked playing or streaming that aren't the
								// service's current item become STOPPED.
								CacheItem.CacheItemStatus status = cacheItem.status;
								if (networkReady && status == CacheItem.CacheItemStatus.QUEUED) {
									if (listItem.isRemote() && !listItem.type.isLive()) {
										audioCacheService.startDownload(listItem.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!isCurrentList || !isCurrentItem)) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The row the service is on takes STREAMING, PLAYING or PAUSED from
							// the live player state. When the player is neither playing nor paused
							// the row is skipped and keeps its status.
							if (isCurrentList && isCurrentItem) {
								CacheItem.CacheItemStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheItemStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, and a row counts as changed
					// only when one of them touched it.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.keepOffline) {
									if (storageReady && isCachedFileExisting(cacheItem.filePath)) {
										continue;
									}
									audioCacheService.setItemOverwrite(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFileExisting(cacheItem.filePath)) {
										audioCacheService.setItemOverwrite(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// true makes onPostExecute redraw the list.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the adapter can be notified here.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only media and every other state give false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none. That hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Title followed by the non-empty ones of artist, album and year in parentheses, joined by ",
	 * "; url-based items also get their uri after a space. Title "Song" with artist "A" and album
	 * "B" gives "Song (A, B)". Without a title the uri alone is used, and the result is wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemText = title + " (";
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum)
							itemText += ", " + album;
						if (hasYear)
							itemText += ", " + year;
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear)
							itemText += ", " + year;
					} else if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				else
					itemText = title;

				if (item.isUrlBased()) {
					itemText += itemText.length() > 0 ? " " : "";
					itemText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					itemText = item.uri;
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * -1 means no color was given: primary is then read from the toolbar theme and keeps its old
	 * value if that attribute is missing. Secondary starts as primary and is then derived from the
	 * toolbar theme. Primary tints play, pause, previous, next, the title and both times;
	 * secondary tints shuffle and repeat, which the indicator methods later re-tint by mode.
	 */
	private void applyThemeColors(int primaryThemeColor) {
		if (primaryThemeColor == -1) {
			int attrId = ThemeUtil.resolveResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				android.content.res.Resources.Theme toolbarTheme = ThemeUtil.obtainTheme(this, attrId);
				primaryColor = ThemeUtil.primaryColor(toolbarTheme);
			}
		}
		else
			primaryColor = primaryThemeColor;

		secondaryColor = primaryColor;
		int attrId = ThemeUtil.resolveResId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			android.content.res.Resources.Theme toolbarTheme = ThemeUtil.obtainTheme(this, attrId);
			secondaryColor = ThemeUtil.secondaryColor(toolbarTheme, primaryColor);
		}

		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null)
			playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null)
			pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null)
			prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null)
			nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
			shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
			repeatBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621836_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker is asked with the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621836_activity_title);

		// Controls are inflated from the stub; with NO_ID the inflated root keeps the id from its
		// own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need this activity as click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only a missing theme index is replaced by the default.
		themeIndex = (themeIndex == -1) ? AppTheme.getDefault(this) : themeIndex;

		boolean waitingForInfo = false;
		// Restores the dialog, status and refresh state; a saved pending item means an info lookup
		// was running.
		if (savedInstanceState != null) {
			// Use the retained activity state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				waitingForInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent starter = getIntent();
		if (starter != null) {
			// A row to play once the service connects, or -1.
			autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
			starter.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent and its
		// broadcast later fills the list. On a fresh start the flags are computed here, and
		// progress starts only for an expansion.
		if (Audio621836_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio621836_track_types,
						R.array.Audio621836_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio621836_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio621836_track_types,
					R.array.Audio621836_track_files);
			if (playlistExpandable) {
				// A saved list up to one day old is accepted (86,400,000 ms). A restored info
				// dialog or pending lookup passes 0 instead.
				long maxAge = 1000 * 60 * 60 * 24;	// 1 day in milliseconds.
				if (showingTrackInfo || waitingForInfo)
					maxAge = 0;
				needRefreshAction = true;
				loadPlaylist(maxAge);
			}
			else {
				// A list that needs no expansion is built at once from the four resource arrays
				// with the saved modes and this class's name as owner, and shown right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio621836/playlist_2";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
						R.array.Audio621836_track_files,
						R.array.Audio621836_track_titles,
						R.array.Audio621836_track_descriptions,
						R.array.Audio621836_track_types);
				tracksBuilder.startMode = Playlist.StartMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClass = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		}

		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Themes from the toolbar attributes until onToolbarSwatchReady reports a color.
		applyThemeColors(-1);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service still holds this screen's list; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();	// Playlist might have changed!
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as an action with its icon; when sharing is off it is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists. A progress start requested before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshProgress();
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
		// Radio items mirror the stored modes: any shuffle mode other than SEQUENTIAL checks "on",
		// and repeat maps OFF, ONE_TRACK and ALL_TRACKS to their items.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled so its callback doesn't show a dialog on a destroyed
		// activity. Unbinding happens in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (blinker != null)
			blinker.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// Always answers with the no-current-track message.
				Toast.makeText(Audio621836.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent svcStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcStop);
				}
				handled = true;
				break;

			case R.id.share:
				// Share text comes from the service's title and url when it has a track, else from
				// the list's current item, else from the app name.
				String itemText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						itemText = getString(R.string.listening_to, title);
					}
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isUrlBased()) {
						if (itemText.length() > 0)
							itemText += " ";
						itemText += curItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					itemText = buildNowPlayingText(audioItem);
				}
				if (itemText.length() == 0) {
					itemText = getString(R.string.listening_to, AppTheme.getName(this, themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Menu choices pass no message, so they change the mode without a toast.
				updateShuffleIndicator(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				updateShuffleIndicator(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a playlist.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					updateRepeatIndicator(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					updateRepeatIndicator(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					updateRepeatIndicator(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is stored before the expansion replaces the list, so
				// restoreListPosition can return to it.
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed to setSoundWithPermission; a grant sets
		// the stored row as that type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared whatever the outcome, including codes handled by the
		// superclass.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used to open the write-settings screen. Its result code isn't used;
		// canWriteSettings is asked again, and the pending sound is retried only when both pending
		// fields are still set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Try to set the ringtone again.
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
					setSoundWithPermission(permissionRequestCode, pendingItemIndex);
			}
			else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request first so the dialog, the permission callback and onActivityResult can
	 * continue it. Without storage permission it shows a rationale or asks straight away; with it
	 * the sound is set at once and the pending state cleared.
	 */
	private void setSoundWithPermission(int permissionId, int index) {
		permissionRequestCode = permissionId;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the storage permission with the stored code; cancel, any other
				// button or dismissing the dialog drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio621836.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				String dialogMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(dialogMessage, listener, cancelListener);
			}
			else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(Audio621836.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionId);
			}
		} else {
			// Permission has already been granted.
			if (permissionId == 1)
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			else if (permissionId == 2)
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			else if (permissionId == 3)
				setRingtone(index, RingtoneManager.TYPE_ALARM);
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request, then explains and opens the system screen that allows this app to change
	 * settings. The answer comes back through onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int permissionId, int index) {
		permissionRequestCode = permissionId;
		pendingItemIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Uri packageUri = Uri.parse("package:com.obbevik.edsheeran");
						Intent modifyIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
						startActivityForResult(modifyIntent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		String dialogMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(dialogMessage, listener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void showToast(String msg) {
		// Null or empty messages are skipped.
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int viewId = v.getId();
		// Play hands this list to the service and starts it at the list's current row, or 0
		// without a list. Starting the service, rather than only binding, lets playback continue
		// after onStop unbinds.
		if (viewId == R.id.play) {
			if (audioService != null) {
				AudioService svc = audioService;
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent svcStart = new Intent(svc.getPlayAction(), null, this, svc.getClass());
				svcStart.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				svcStart.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
				startService(svcStart);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				AudioService svc = audioService;
				Intent svcPause = new Intent(svc.getPauseAction(), null, this, svc.getClass());
				startService(svcPause);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				AudioService svc = audioService;
				Intent stopIntent = new Intent(svc.getStopAction(), null, this, svc.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev || viewId == R.id.next) {
			// The service steps tracks when it plays this list. Otherwise the list's own position
			// moves and the list is redrawn, and without a list a toast appears.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService svc = audioService;
				Intent intent;
				if (viewId == R.id.prev)
					intent = new Intent(svc.getPrevAction(), null, this, svc.getClass());
				else
					intent = new Intent(svc.getNextAction(), null, this, svc.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				if (viewId == R.id.prev)
					playlist.previous();
				else
					playlist.advance(Playlist.AdvanceType.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(Audio621836.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new state in
			// a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				updateShuffleIndicator(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				updateShuffleIndicator(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					updateRepeatIndicator(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					updateRepeatIndicator(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					updateRepeatIndicator(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only redraws: SHUFFLE keeps the current drawable with the primary tint; SEQUENTIAL and any
	 * other mode reset the drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int colorFilter;
			switch (playlistMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = secondaryColor;
					break;
				case SHUFFLE:
					colorFilter = primaryColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only redraws: ONE_TRACK gets its own icon, OFF the plain icon with the secondary tint, and
	 * ALL_TRACKS the plain icon ending up with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int colorFilter;
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = secondaryColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = primaryColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
					colorFilter = primaryColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this activity's and the service's playlist, shows it
	 * and stores it in the preferences.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode, String msg) {
		// Turning shuffle on reorders this screen's list right away.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcList;
		if (audioService != null)
			svcList = audioService.getPlaylist();
		else
			svcList = null;
		// The service's list gets the mode, and is shuffled on its own only when there is no list
		// here or differsFrom reports it differs from ours.
		if (svcList != null) {
			svcList.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? svcList.differsFrom(playlist) : true))
				svcList.shuffle();
		}

		updateShuffleIndicator(playlistMode);

		// commit writes synchronously under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Applies a repeat mode to the service and the playlist, shows it and stores it
	 * in the preferences.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode, String msg) {
		// The service, the list and the preferences under REPEAT_MODE all get the new mode, so
		// getRepeatMode returns it later.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Redraws both indicators from the stored modes without changing any list.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The adapter is created on the first call and only given the new list afterwards, then the
	 * saved scroll position is restored. With a list and a service, a pending auto-play request is
	 * carried out.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio621836));
		}
		else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		AudioService svc = audioService;
		if (autoPlayTrack >= 0) {
			boolean isPlaying = playlist.sameAs(svc.getPlaylist());
			// Plays only when the service is ready, or paused on another list, so a paused track
			// of this list isn't restarted.
			if (svc.isReady() || (svc.isPaused() && (isPlaying == false)))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		}
		else {
			if (!autoPlayFirst)
				return;

			boolean isPlaying = playlist.sameAs(svc.getPlaylist());
			if (svc.isReady() || (svc.isPaused() && (isPlaying == false)))
				playTrack(0);
		}

		autoPlayFirst = false;
	}

	/**
	 * Hands a freshly loaded playlist to the player service, keeping the track that the
	 * service is currently on.
	 */
	private void syncWithServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.checkConsistency();
				// When the service's list differs from the old list but equals the new one, its
				// current track is located in the new list: by the service list's index if it
				// still points at that item, else by item, else by uri. A list equal to neither
				// stops here without a hand-over.
				if (!svcList.matches((Object) playlist)) {
					if (!svcList.sameAs(newList)) {
						return;
					}
					int index = svcList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The state is copied so the new list's rows show what the service is doing.
				newList.playbackState = audioService.getPlaybackState();
			}
			// With no service list at all the new list is handed over directly.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileExisting(String fileName) {
		// A file counts only while the cache service is bound and the path is non-empty and
		// exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index and the group carries the action, as set in
		// populateContextMenu.
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		// Groups 1 to 4 and 6 are added by populateContextMenu; groups 11 to 19 are handled here
		// too.
		switch (group) {
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The item waits in pendingItem; showing progress dialog 3 runs
						// onPrepareDialog, which starts the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				// Each sound type needs write-settings access first and storage permission second;
				// the type number travels through both steps as request code.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								// An empty share text falls back to the app name.
								nowPlayingText = getString(R.string.listening_to, AppTheme.getName(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11: {
				// Download to the cache, then play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						// The play intent is wrapped in a PendingIntent for the cache service to
						// fire once the download completes. It carries the row, the list id, the
						// manager's action prefix, the title and a second PendingIntent that
						// reloads the saved list. Separate codes from RequestCodes.next keep the
						// two PendingIntents from being merged.
						int requestCode = RequestCodes.next();
						Playlist curList = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.obbevik.edsheeran.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
						if (curList != null)
							playIntent.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_ID", curList.id);

						playIntent.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_MANAGER_PREFIX",
								Audio621836_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.obbevik.edsheeran.extra.TITLE", title);

						Intent loadIntent = Audio621836_PlaylistManager.createLoadIntent(this, "Audio621836_playlist.json");
						playIntent.putExtra("com.obbevik.edsheeran.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is sent as a start intent with the autoplay flag.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.obbevik.edsheeran.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(Audio621836.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
					}
				}
				break;
			}

			case 12: {
				// Download to the cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only remote, non-live items can be downloaded; the bound service is used
					// when available, otherwise a start intent.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.obbevik.edsheeran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.startDownload(audioItem.uri);
					}
				}
				break;
			}

			case 13: {
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}

			case 14:
			case 15:
				// Groups 14 and 15 both play the row.
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause, only when the item is the current track of the playing list.
				if (audioService != null && playlist != null
						&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
					AudioService svc = audioService;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent svcPause = new Intent(svc.getPauseAction(), null, this, svc.getClass());
					startService(svcPause);
				}
				break;

			case 17:
				// Stop, only when the item is the current track of the playing list.
				if (audioService != null && playlist != null
						&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
					AudioService svc = audioService;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent svcStop = new Intent(svc.getStopAction(), null, this, svc.getClass());
					startService(svcStop);
				}
				break;

			case 18:
				// Rewind to the start of the track.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing row the player seeks to 0 and the cache entry's size is set
					// to 0; any other row only has its cache entry changed. The list is redrawn
					// only when something changed.
					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.uriAt(index), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.uriAt(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: {
				// Remove from the cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deleting goes through the bound service when present, else through a
						// DELETE start intent.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.obbevik.edsheeran.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared by everything that opens this name, apart from getPreferences,
		// which holds this activity's scroll and track position.
		String preferencesKey = "com.obbevik.edsheeran.AudioActivity";
		return this.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences win. Since loadSavedRepeatMode returns OFF when nothing is stored,
		// the list and service fallbacks run only when no preferences object is returned.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getDefaultRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preferences, then the list, then the service default, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getDefaultShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives OFF; valueOf throws if the stored name matches no constant.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives SEQUENTIAL; valueOf throws if the stored name matches no
			// constant.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only while the service holds this screen's list.
			boolean uiEnabled = (audioService != null && isPlayingCurrentPlaylist());
			if (uiEnabled) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Only update the title text if it's not already showing something.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					// A position or duration of -1 is shown as 0:00.
					final int currentTime = audioService.getPosition();
					String currentTimeText = "0:00";
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormat.format(currentTime);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(currentTimeText);

					final int totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					if (totalTime != -1) {
						totalTimeText = TimeFormat.format(totalTime);
					}
					setTotalTimeText(totalTimeText);

					// While playing, the progress updater keeps the seek bar moving.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				// Dragging seeks only while the service plays this list, but the time text follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Without a service playing this list, everything shows the idle state and the
				// rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Maps the three RingtoneManager types to names for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// Before API 23 writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings = Settings.System.canWrite(this);

		return canWriteSettings;
	}

	/**
	 * Checks in order: storage mounted, a list present, a valid row, not a live stream, and phone
	 * service for ringtones, each failure with its own toast. The work is done by
	 * SetRingtoneService, which gets the item, the list's folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			Playlist curList = playlist;

			if (curList != null) {
				AudioItem item = null;
				if (curList.isValidIndex(index))
					item = curList.getItem(index);

				if (item != null) {
					if (item.type.isLive()) {
						String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, errorText, Toast.LENGTH_LONG)
								.show();
						return;
					}

					if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent startIntent = new Intent(this, SetRingtoneService.class);
					startIntent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_ITEM", item);
					startIntent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_FOLDER", curList.folder);
					startIntent.putExtra("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_TYPE", type);

					startService(startIntent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		}
		else {
			String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void playTrack(int index) {
		// The list's index moves even when the service is missing and nothing starts.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// Tell the service to play the given track index.
			intent.putExtra("com.obbevik.edsheeran.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping the view makes updatePlayerUi look it up again and refresh the title.
			trackTitleView = null;

			// Binding with the play intent makes the connection callback refresh the UI; an
			// existing binding refreshes it right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Fills the track info fields from an item and its stream metadata, if any.
	 */
	private void applyTrackInfo(AudioItem item, TrackResult metadata) {
		// Empty metadata is recognized by identity with TrackResult.empty(). With metadata,
		// title "Radio" and stream title "Song" give "Radio", two line separators, then "Song".
		if (metadata != null && metadata != TrackResult.empty()) {
			// The status text has five lines: online state, current and total listeners, peak,
			// maximum and bitrate, separated by the system line separator.
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getDescription().length() > 0) ?
					(item.title + crlf + crlf + metadata.getDescription()) :
					item.title;
			String statusMsg = getString(metadata.onlineFlag != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ crlf;
			statusMsg += getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.totalListeners) + crlf;
			statusMsg += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;
			statusMsg += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;
			statusMsg += getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = statusMsg;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void resetTrackInfoDialog() {
		// Drops the lookup state once a lookup has ended.
		infoTask = null;
		pendingItem = null;
	}

	void createTrackInfoDialog() {
		// A newly created info dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	void notifyShowingTrackInfo() {
		// removeDialog discards the built dialog 2, so the next showDialog creates it again.
		if (showingTrackInfo)
			removeDialog(2);
	}

	/**
	 * Clears the lookup state at once, then on the UI thread removes progress dialog 3, fills the
	 * fields and shows dialog 2 from the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewLastBad(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section shows heading, divider and text when its string is non-empty, and hides all
		// three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView track = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (track != null) {
					String info = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					track.setText(info);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, after the dialog has
						// laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Starting dialog 3 starts the lookup. A live item gets stream metadata unless its uri
			// equals lastBadHtml, in which case empty metadata is shown at once. An asset is read
			// through its file descriptor, and any other item by uri.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewLastBad(item.uri)) {
						pendingItem = item;
						Callbacks streamTask = new Callbacks(new Audio621836_ResultListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackResult.empty());
					return;
				}

				pendingItem = item;
				Audio621836_TrackInfoCallback tagListener = new Audio621836_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// Folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
						// folder gives "a.mp3".
						String pathName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
						return;
					}
					catch (IOException ex) {
						// An asset that can't be opened ends the lookup, and a posted task shows
						// the info without tag data.
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio621836_ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				TrackInfoTask fileTask = new TrackInfoTask(tagListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item, the progress dialog is removed and an error toast is shown.
			if (handler != null) {
				handler.post(new Audio621836_TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Asks the manager for the saved list file no older than maxAgeMillis; the answer is a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	protected void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.obbevik.edsheeran.Audio621836.PlaylistManager.action.LOAD", null, this,
				Audio621836_PlaylistManager.class);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.FILENAME", "Audio621836_playlist.json");
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the UI state.
		AudioItem item = pendingItem;
		// The pending item is stored only when present, so a restore reads null otherwise.
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view, and saved only when it is
		// showing.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Needed to restore the progress indicator if the refresh was running.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean isNewLastBad(String filename) {
		// A null uri gives false.
		return filename != null && filename.equals(lastBadHtml) == false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stores the scroll position and current track.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded status expands again and a saved status reloads with a one-day
		// max age.
		if (playlistExpandable) {
			AdHelper.refresh();
			LoadStatus status = Audio621836_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED)
				expandPlaylist();
			else if (status == LoadStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	protected void expandPlaylist() {
		// The service expands the playlist files and saves the result, then broadcasts
		// an intent used to update the view.
		Intent intent = new Intent("com.obbevik.edsheeran.Audio621836.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio621836_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio621836/playlist_2";
		builder.startMode = Playlist.StartMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The partial list carries only the id and the modes. It is handed over through
		// setCurrentPlaylist, and the manager fills in the tracks from the resource arrays.
		Playlist partialList = builder.build();
		Audio621836_PlaylistManager.setCurrentPlaylist(partialList);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621836_track_files);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621836_track_titles);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621836_track_descriptions);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621836_track_types);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.FILENAME", "Audio621836_playlist.json");
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Progress starts after the request is sent and stops on the PLAYLIST_EXPANDED or ERROR
		// broadcast.
		startService(intent);

		startRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.obbevik.edsheeran.Audio621836.PlaylistManager.action.SAVE", null, this,
				Audio621836_PlaylistManager.class);
		intent.putExtra("com.obbevik.edsheeran.PlaylistManager.extra.FILENAME", "Audio621836_playlist.json");
		// The list travels through the manager's static setCurrentPlaylist, not in the intent.
		Audio621836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, plus the list's playback
			// state and current row.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (firstPosition != RecyclerView.NO_POSITION) ?
					firstPosition : 0;
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state == null)
				return;

			SharedPreferences.Editor editor = state.edit();
			if (editor == null)
				return;

			editor.putInt("listIndex", listIndex);
			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	private void restoreListPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state == null)
			return;

		// Row 0 when nothing has been stored.
		int listIndex = state.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(Audio621836.this);

		// Bind to the AudioService instance that's running the audio player.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.obbevik.edsheeran.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.obbevik.edsheeran.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up the receivers for the AudioService, SetRingtoneService and
		// Audio621836_PlaylistManager broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.broadcast.STATE_CHANGED");
			filter.addAction("com.obbevik.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obbevik.edsheeran.broadcast.POSITION_CHANGED");
			filter.addAction("com.obbevik.edsheeran.broadcast.TRACK_CHANGED");
			filter.addAction("com.obbevik.edsheeran.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obbevik.edsheeran.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obbevik.edsheeran.Audio621836.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the connection arrives too, which shows the idle state until the callback
		// refreshes it.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The list is saved only when no load or expansion is running.
			if (Audio621836_PlaylistManager.isLoadingOrExpanding(this) == false)
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even if only the request was made, then resets both flags so onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are found again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color was found, so only the foreground is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		// Stopping only matters when the time view exists; it is then forced visible so it doesn't
		// stay hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service and a list exist and the service's list equals this screen's
	 * list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				(playlist.sameAs(audioService.getPlaylist()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is
		// the indeterminate lookup progress; cancelling it cancels a running lookup and removes
		// the dialog.
		switch (id) {
			case 2:
				int resId = R.layout.audio_track_info;
				trackInfoView = LayoutInflater.from(this).inflate(resId, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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

	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			// Expanding the refresh action view shows the progress indicator.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
			progressRunning = true;	// Started once the menu item exists.
	}

	private void stopRefreshProgress() {
		// Collapses the indicator when the item exists and always clears the pending flag.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressRunning = false;
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row without a position, are ignored.
		if (position < 0)
			return;
		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int viewPosition) {
		// Each entry has the row as item id and the action as group, which onContextItemSelected
		// reads back. The ringtone entry also needs phone service, and nothing is added for an
		// invalid row.
		if (playlist != null && playlist.isValidIndex(viewPosition)) {
			AudioItem item = playlist.getItem(viewPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, viewPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
