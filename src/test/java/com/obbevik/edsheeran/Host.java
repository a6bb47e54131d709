/*
 * Plays the Android system for Robolectric tests of the app. It registers media info so the shadow
 * player can prepare the shipped WAV assets, creates bound services whose binders bindService then
 * returns, and launches and closes screens. Services the app starts queue up in Robolectric, and
 * run() drains that queue, sending each intent to a bound instance, to a fresh IntentService
 * instance, or into others. Bind the services before launching a screen, and call destroy at the
 * end of each test.
 */
package com.obbevik.edsheeran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Does Android's part for the app under test: starts, binds and feeds its services. */
final class Host {
  /**
   * Package prefix with its trailing dot, joined to class simple names and to action suffixes such
   * as audio.action.START.
   */
  static final String X = "com.obbevik.edsheeran.";

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Started intents whose class is neither bound here nor an IntentService, kept for tests to
   * inspect because nothing runs them.
   */
  final List<Intent> others = new ArrayList<>();
  /**
   * Bound service controllers keyed by class name, so run() can send started intents to the same
   * instance a screen bound.
   */
  private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
  /**
   * Kept so drain can tell bind intents apart from real starts.
   */
  private final List<Intent> bindIntents = new ArrayList<>();
  private final List<ActivityController<? extends AndromoActivity>> screens = new ArrayList<>();
  /**
   * Start id shared by all bound services and raised before each startCommand, so the first one is
   * 1.
   */
  private int startId;

  Host() {
    // Runs AsyncTask background work at once on the calling thread, so the looper idles in run()
    // see its results without waiting.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** Media info for the shipped tracks, as a device reads it from the 8 kHz, 8-bit WAV files. */
  Host withMediaInfo() throws IOException {
    for (String name : app.getAssets().list("")) {
      if (name.endsWith(".wav")) {
        // Every .wav asset at the root gets media info with no preparation delay.
        mediaInfo(name, 0);
      }
    }
    return this;
  }

  /** A preparation delay of -1 leaves the track preparing for good. */
  void mediaInfo(String asset, int preparationDelay) throws IOException {
    // Keys data sources by asset offset alone, so this descriptor and any the app opens later for
    // the same asset map to the same media info.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor descriptor = app.getAssets().openFd(asset);
    // Duration in ms is the length less the 44-byte WAV header, divided by 8 bytes per
    // millisecond; an 8044-byte asset gives 1000 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
        descriptor.getStartOffset(), descriptor.getLength()),
        new ShadowMediaPlayer.MediaInfo((int) ((descriptor.getLength() - 44) / 8), preparationDelay));
    descriptor.close();
  }

  /** Creates the service that the screens' bind intents reach; its started intents go to this instance. */
  <T extends Service> T bindable(Class<T> cls, String bindAction) {
    Intent bind = new Intent(bindAction, null, app, cls);
    ServiceController<T> controller = Robolectric.buildService(cls, bind).create();
    bound.put(cls.getName(), controller);
    bindIntents.add(bind);
    // bindService with an intent equal to this one answers with the binder of the instance already
    // created, not a second instance.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls),
        controller.get().onBind(bind));
    return controller.get();
  }

  /** The services both screens bind. */
  Host withServices() {
    bindable(AudioService.class, X + "audio.action.START");
    bindable(AudioCacheService.class, null);
    return this;
  }

  <T extends Service> T service(Class<T> cls) {
    // Only for classes passed to bindable; for any other class the lookup is null and get()
    // throws.
    return cls.cast(bound.get(cls.getName()).get());
  }

  /** Audio621827's shipped tracks as the screen builds them from its arrays. */
  static Playlist shippedPlaylist(Context context, String id, Playlist.ShuffleMode shuffleMode) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.playlistId = id;
    expander.shuffleMode = shuffleMode;
    expander.ownerClass = X + "Audio621827";
    return expander.withResources(context, R.array.Audio621827_track_files, R.array.Audio621827_track_titles,
        R.array.Audio621827_track_descriptions, R.array.Audio621827_track_types).build();
  }

  /** Collects the local broadcasts prefix + name that the app sends from now on. */
  static List<Intent> record(Context context, String prefix, String... names) {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String name : names) {
      filter.addAction(prefix + name);
    }
    // A filter matches only if it lists all of the intent's categories, so adding DEFAULT also
    // lets through broadcasts that carry that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so entries appear only after that
        // looper idles.
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** The last part of each broadcast's action. */
  static List<String> names(List<Intent> broadcasts) {
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Keeps what follows the last dot: com.x.broadcast.PLAYLIST_LOADED gives PLAYLIST_LOADED,
      // and an action with no dot is kept whole.
      names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    return names;
  }

  /** Starts a screen, by its class's simple name, as the launcher does. */
  AndromoActivity launch(String screen) throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, Class.forName(X + screen));
    ActivityController<? extends AndromoActivity> controller =
        Robolectric.buildActivity(Class.forName(X + screen).asSubclass(AndromoActivity.class), launcher).setup();
    screens.add(controller);
    run();
    return controller.get();
  }

  /** Leaves the screen opened last, as the Back key does. */
  void leave() throws Exception {
    // Needs at least one open screen; teardown may start services, which run() then serves.
    screens.remove(screens.size() - 1).pause().stop().destroy();
    run();
  }

  /** Closes what the test opened, so no screen or service of it answers the next test's broadcasts. */
  void destroy() {
    for (ActivityController<? extends AndromoActivity> controller : screens) {
      controller.pause().stop().destroy();
    }
    for (ServiceController<? extends Service> controller : bound.values()) {
      controller.destroy();
    }
  }

  /** Hands each started intent to its service as Android would: onStartCommand at once, the work after. */
  @SuppressWarnings("unchecked")
  void run() throws Exception {
    // Posted main-thread work runs first because it may start services.
    shadowOf(Looper.getMainLooper()).idle();
    // Repeats until a pass starts nothing new, since the services it handles may start others.
    for (List<Intent> started = drain(); !started.isEmpty(); started = drain()) {
      for (Intent intent : started) {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = bound.get(cls.getName());
        if (controller != null) {
          controller.withIntent(intent).startCommand(0, ++startId);
        } else if (!IntentService.class.isAssignableFrom(cls)) {
          others.add(intent);
        } else if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
          Robolectric.buildService((Class<IntentService>) cls, intent).create().startCommand(0, 1);
        }
      }
      for (Intent intent : started) {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
          // Every IntentService intent, CANCEL included, gets its own instance, which handles it
          // and is then destroyed.
          Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Robolectric lists a bound intent with the started ones; Android does not start the service for it. */
  private boolean isBind(Intent intent) {
    for (Intent bind : bindIntents) {
      // filterEquals compares action, data, type, component and categories, not extras.
      if (bind.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }

  private List<Intent> drain() {
    List<Intent> started = new ArrayList<>();
    // Pops each intent from Robolectric's queue, so every start is served only once.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (!isBind(intent)) {
        started.add(intent);
      }
    }
    return started;
  }
}
