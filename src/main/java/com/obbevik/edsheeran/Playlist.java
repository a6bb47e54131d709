/*
 * Holds an ordered list of audio items with a current position, and walks it forwards or backwards
 * under repeat and shuffle rules. PlaylistExpander collects items from resource arrays or by
 * reading M3U and PLS playlist files from the network or assets, and its build() turns them into a
 * Playlist. PlaylistFile writes a Playlist, its settings and its items as one JSON object into app
 * storage and reads it back into a new Playlist. The items list and its two index lists are filled
 * together by add(), so every index they hold points into items.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum StartMode { AUTOMATIC }

  public enum AdvanceType { MANUAL, AUTOMATIC }

  public String id;
  public String name;
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public StartMode startMode = StartMode.AUTOMATIC;
  public String ownerClass;
  public String description;
  public String artwork;
  public String author;
  public String genre;
  public String directory;
  public int entries;
  public String version;
  public String format;
  public String schemeAuthority;
  public String basePathHierarchicalPart;
  public String hostAndPort;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * Indexes into items: order is the shuffle-mode play order, permuted in place by shuffle();
   * sequence stays 0, 1, 2 and onward for sequential play.
   */
  private final List<Integer> order = new ArrayList<>();
  private final List<Integer> sequence = new ArrayList<>();
  private boolean shuffled;
  /**
   * Index of the current track, or -1 for none; setCurrentIndex checks no range, but
   * getCurrentItem then returns null.
   */
  private int currentIndex = -1;

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    // Any index outside 0 to size()-1, including -1, gives null instead of throwing.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentTrack(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  public String uriAt(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals counts two nulls as equal, so a null uri matches the first item that has
      // no uri.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  public boolean sameAs(Playlist other) {
    // Identity is the id alone: two null ids count as the same, and a null other never does.
    return other != null && TextUtils.equals(id, other.id);
  }

  public boolean matches(Object other) {
    // The size check covers what differsFrom cannot see, namely one play order being a prefix of
    // the other.
    return other instanceof Playlist && sameAs((Playlist) other) && !differsFrom((Playlist) other)
        && size() == ((Playlist) other).size();
  }

  public boolean differsFrom(Playlist other) {
    // Compares uris along each playlist's shuffle order, only up to the shorter length. Example:
    // orders [0,1] and [0,1,2] whose first two uris agree give false.
    int count = Math.min(order.size(), other.order.size());
    for (int k = 0; k < count; k++) {
      if (!TextUtils.equals(uriAt(order.get(k)), other.uriAt(other.order.get(k)))) {
        return true;
      }
    }
    return false;
  }

  public void shuffle() {
    Collections.shuffle(order);
    shuffled = true;
  }

  private List<Integer> playOrder() {
    // Shuffles lazily the first time shuffle mode is seen; both previous() and advance() walk
    // whichever list this returns.
    if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
      shuffle();
    }
    return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence;
  }

  public boolean previous() {
    List<Integer> walk = playOrder();
    // A currentIndex missing from the walk gives -2 here and is treated like the start. At the
    // start, the walk wraps to its last entry only under ALL_TRACKS; otherwise false is returned
    // and currentIndex is unchanged.
    int position = walk.indexOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS || walk.isEmpty()) {
        return false;
      }
      position = walk.size() - 1;
    }
    currentIndex = walk.get(position);
    return true;
  }

  public boolean advance(AdvanceType advanceType) {
    // An automatic advance under ONE_TRACK keeps the same track and reports true; a manual advance
    // moves on regardless.
    if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    List<Integer> walk = playOrder();
    // With currentIndex -1, indexOf gives -1, so the first call starts at the head of the walk.
    // Example: walk [2,0,1] at index 1 gives position 3, past the end, so it wraps to walk[0] = 2
    // under ALL_TRACKS and returns false otherwise.
    int position = walk.indexOf(currentIndex) + 1;
    if (position >= walk.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS || walk.isEmpty()) {
        return false;
      }
      position = 0;
    }
    currentIndex = walk.get(position);
    return true;
  }

  private void add(AudioItem item) {
    // The new item's index is the size before insertion; it is appended to both index lists so all
    // three lists stay the same length. An item added after shuffling lands at the end of order.
    order.add(items.size());
    sequence.add(items.size());
    items.add(item);
  }

  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    String[] files = resources.getStringArray(filesResId);
    // Pairs entries by position and ignores any beyond the shorter array; true on the first
    // playlist-type entry that has a non-empty file.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.TrackType.fromName(types[i]).isPlaylist() && files[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  public static void checkConsistency() {
  }

  /**
   * Gathers AudioItems and metadata before a Playlist exists. The state field is volatile, so
   * cancel() and the is* queries can run on another thread while expand() runs.
   */
  public static class PlaylistExpander {

    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    /**
     * PENDING until expand() starts, RUNNING during it, then DONE unless cancel() set CANCELLED
     * first.
     */
    private volatile State state = State.PENDING;
    private final List<AudioItem> items = new ArrayList<>();

    public String playlistId;
    public String playlistName;
    public StartMode startMode = StartMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClass;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String directory;
    public int entries;
    public String version;
    public String format;
    public String schemeAuthority;
    public String basePathHierarchicalPart;
    public String hostAndPort;
    /**
     * The original* values are fallbacks that build() uses only where expanding left the matching
     * field null.
     */
    public String originalFormat;
    public String originalSchemeAuthority;
    public String originalBasePathHierarchicalPart;
    public String originalHostAndPort;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      playlistId = id;
      playlistName = name;
    }

    public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesResId);
      String[] titles = resources.getStringArray(titlesResId);
      String[] descriptions = resources.getStringArray(descriptionsResId);
      String[] types = resources.getStringArray(typesResId);
      // One item per file entry, with title, description and type taken from the same position, so
      // the other arrays need at least files.length entries. Unlike expand(), playlist-type
      // entries are not read here.
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
      }
      return this;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = State.RUNNING;
      // Checking state on each pass lets cancel() stop between entries; an entry already being
      // read still finishes.
      for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
        AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
        if (type.isPlaylist()) {
          try {
            // A playlist that cannot be opened or read is skipped, and the loop continues with the
            // next entry.
            readPlaylist(files[i], descriptions[i]);
          } catch (IOException ignored) {
          }
        }
        else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      }
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return this;
    }

    /**
     * A location with a URI scheme is fetched over HTTP; anything else is opened from the assets,
     * under directory when one is set. Lines are then parsed as PLS or M3U.
     */
    private void readPlaylist(String file, String itemDescription) throws IOException {
      Uri uri = Uri.parse(file);
      boolean remote = uri.getScheme() != null;
      InputStream in;
      if (remote) {
        HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
        }
        in = connection.getInputStream();
        schemeAuthority = uri.getScheme() + "://" + uri.getEncodedAuthority();
        hostAndPort = uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
      }
      else {
        in = App.context.getAssets().open(TextUtils.isEmpty(directory) ? file : directory + "/" + file);
      }
      List<String> lines = new ArrayList<>();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          // Blank lines are dropped and the rest are trimmed, so the header test below sees the
          // first real line.
          if (line.trim().length() > 0) {
            lines.add(line.trim());
          }
        }
      } finally {
        reader.close();
      }
      int slash = file.lastIndexOf('/');
      // Everything up to and including the last slash is the base for relative entries; a name
      // without a slash gives an empty base, so its entries stay as written.
      basePathHierarchicalPart = slash >= 0 ? file.substring(0, slash + 1) : "";
      // Counting before and after parsing adds only this file's entries to entries, which
      // accumulates across all playlists read.
      int count = items.size();
      // A first line of [playlist], in any case, selects PLS; everything else, an empty file
      // included, is parsed as M3U.
      if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
        format = "pls";
        readPls(lines, itemDescription);
      }
      else {
        format = "m3u";
        readM3u(lines, itemDescription);
      }
      entries += items.size() - count;
    }

    private void readM3u(List<String> lines, String itemDescription) {
      String title = null;
      boolean live = false;
      for (String line : lines) {
        // An #EXTINF line sets the title and live flag for the next line that is not a comment
        // only; both are reset after each entry, and other # lines are ignored.
        if (line.startsWith("#EXTINF:")) {
          int comma = line.indexOf(',');
          // The duration is the text between the 8-character prefix and the first comma; -1 marks
          // a stream of unknown length. Example: #EXTINF:-1,Radio gives live true and the title
          // Radio.
          String length = comma >= 0 ? line.substring(8, comma) : line.substring(8);
          live = length.trim().startsWith("-1");
          title = comma >= 0 ? line.substring(comma + 1).trim() : null;
        }
        else if (!line.startsWith("#")) {
          addEntry(line, title, itemDescription, live);
          title = null;
          live = false;
        }
      }
    }

    private void readPls(List<String> lines, String itemDescription) {
      // FileN, TitleN and LengthN keys, compared in lower case, fill slot N-1 as [file, title,
      // length]; the list grows with empty slots, so keys may come in any order and a repeated key
      // overwrites the earlier value.
      List<String[]> entryList = new ArrayList<>();
      for (String line : lines) {
        int equals = line.indexOf('=');
        if (equals < 0) {
          continue;
        }
        String key = line.substring(0, equals).trim().toLowerCase();
        String value = line.substring(equals + 1).trim();
        if (key.equals("version")) {
          version = value;
          continue;
        }
        for (String field : new String[]{"file", "title", "length"}) {
          if (key.startsWith(field) && key.length() > field.length() && TextUtils.isDigitsOnly(key.substring(field.length()))) {
            int number = Integer.parseInt(key.substring(field.length()));
            while (entryList.size() < number) {
              entryList.add(new String[3]);
            }
            entryList.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = value;
          }
        }
      }
      for (String[] entry : entryList) {
        // Slots that never received a file, from numbering gaps or title-only numbers, are
        // dropped.
        if (entry[0] != null) {
          addEntry(entry[0], entry[1], itemDescription, entry[2] != null && entry[2].startsWith("-1"));
        }
      }
    }

    private void addEntry(String location, String title, String itemDescription, boolean live) {
      String resolved = location;
      if (Uri.parse(location).getScheme() == null) {
        if (schemeAuthority != null && location.startsWith("/")) {
          resolved = schemeAuthority + location;
        }
        else {
          resolved = basePathHierarchicalPart + location;
        }
      }
      if (TextUtils.isEmpty(title)) {
        // Without a title, the last path segment of the unresolved location is used.
        title = location.substring(location.lastIndexOf('/') + 1);
      }
      items.add(new AudioItem(resolved, title, itemDescription,
          live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.AUDIO));
    }

    public Playlist build() {
      // Items go through Playlist.add so both index lists line up with them, and shuffle mode is
      // shuffled right away. directory fills both folder and directory.
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.name = playlistName;
      playlist.folder = directory;
      playlist.startMode = startMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.ownerClass = ownerClass;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.author = author;
      playlist.genre = genre;
      playlist.directory = directory;
      playlist.entries = entries;
      playlist.version = version;
      playlist.format = format != null ? format : originalFormat;
      playlist.schemeAuthority = schemeAuthority != null ? schemeAuthority : originalSchemeAuthority;
      playlist.basePathHierarchicalPart = basePathHierarchicalPart != null
          ? basePathHierarchicalPart : originalBasePathHierarchicalPart;
      playlist.hostAndPort = hostAndPort != null ? hostAndPort : originalHostAndPort;
      for (AudioItem item : items) {
        playlist.add(item);
      }
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isDone() {
      return state == State.DONE;
    }

    public boolean isStarted() {
      return state != State.PENDING;
    }
  }

  /**
   * Stores one Playlist as a JSON object in the app files directory; load() must run before
   * toPlaylist(), which reads the JSON it keeps.
   */
  public static class PlaylistFile {

    public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    /**
     * Each operation sets LOADING or SAVING first and replaces it only if it is still unchanged at
     * the end, so a value written from elsewhere in the meantime is kept.
     */
    public volatile FileState state = FileState.IDLE;
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context context, String name) throws IOException {
      state = FileState.LOADING;
      File file = new File(context.getFilesDir(), name);
      if (!file.exists()) {
        throw new FileNotFoundException(file.getPath());
      }
      byte[] data = new byte[(int) file.length()];
      InputStream in = new FileInputStream(file);
      try {
        int offset = 0;
        // A single read may return fewer bytes than requested, so this loops until the buffer is
        // full or the stream ends.
        while (offset < data.length) {
          int read = in.read(data, offset, data.length - offset);
          if (read < 0) {
            break;
          }
          offset += read;
        }
      } finally {
        in.close();
      }
      try {
        json = new JSONObject(new String(data, "UTF-8"));
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = FileState.FAILED;
        return;
      }
      if (state == FileState.LOADING) {
        state = FileState.LOADED;
      }
    }

    /**
     * Missing settings fall back to OFF, SEQUENTIAL and AUTOMATIC, missing strings to null,
     * entries to 0 and currentIndex to -1. Items pass through add(), so no shuffle order is
     * restored, and currentIndex is set afterwards without a range check.
     */
    public Playlist toPlaylist(Context context) {
      Playlist result = new Playlist();
      result.id = json.optString("id", null);
      result.name = json.optString("name", null);
      result.folder = json.optString("folder", null);
      result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      result.startMode = StartMode.valueOf(json.optString("startMode", StartMode.AUTOMATIC.name()));
      result.ownerClass = json.optString("ownerClass", null);
      result.description = json.optString("description", null);
      result.artwork = json.optString("artwork", null);
      result.author = json.optString("author", null);
      result.genre = json.optString("genre", null);
      result.directory = json.optString("directory", null);
      result.entries = json.optInt("entries");
      result.version = json.optString("version", null);
      result.format = json.optString("format", null);
      result.schemeAuthority = json.optString("schemeAuthority", null);
      result.basePathHierarchicalPart = json.optString("basePathHierarchicalPart", null);
      result.hostAndPort = json.optString("hostAndPort", null);
      JSONArray array = json.optJSONArray("items");
      for (int i = 0; array != null && i < array.length(); i++) {
        JSONObject object = array.optJSONObject(i);
        AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
            object.optString("description", null), AudioItem.TrackType.valueOf(object.optString("type")));
        item.artist = object.optString("artist", null);
        item.album = object.optString("album", null);
        item.year = object.optString("year", null);
        result.add(item);
      }
      result.currentIndex = json.optInt("currentIndex", -1);
      return result;
    }

    /**
     * Stamps the current time, puts the settings, currentIndex and every item into one object,
     * then writes it as UTF-8, replacing any file of that name.
     */
    public void save(Context context, String name) throws IOException {
      state = FileState.SAVING;
      timestamp = System.currentTimeMillis();
      String text;
      try {
        JSONObject object = new JSONObject();
        object.put("timestamp", timestamp);
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // file and read back as null.
        object.put("id", playlist.id);
        object.put("name", playlist.name);
        object.put("folder", playlist.folder);
        object.put("repeatMode", playlist.repeatMode.name());
        object.put("shuffleMode", playlist.shuffleMode.name());
        object.put("startMode", playlist.startMode.name());
        object.put("ownerClass", playlist.ownerClass);
        object.put("description", playlist.description);
        object.put("artwork", playlist.artwork);
        object.put("author", playlist.author);
        object.put("genre", playlist.genre);
        object.put("directory", playlist.directory);
        object.put("entries", playlist.entries);
        object.put("version", playlist.version);
        object.put("format", playlist.format);
        object.put("schemeAuthority", playlist.schemeAuthority);
        object.put("basePathHierarchicalPart", playlist.basePathHierarchicalPart);
        object.put("hostAndPort", playlist.hostAndPort);
        object.put("currentIndex", playlist.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject entry = new JSONObject();
          entry.put("uri", item.uri);
          entry.put("title", item.title);
          entry.put("description", item.description);
          entry.put("artist", item.artist);
          entry.put("album", item.album);
          entry.put("year", item.year);
          entry.put("type", item.type.name());
          array.put(entry);
        }
        object.put("items", array);
        text = object.toString();
      } catch (JSONException e) {
        // A serialization failure is reported before the file is opened, so an existing file of
        // that name stays untouched.
        state = FileState.FAILED;
        throw new IOException(e);
      }
      OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      if (state == FileState.SAVING) {
        state = FileState.SAVED;
      }
    }

    public boolean isLoading() {
      return state == FileState.LOADING;
    }

    public boolean isSaving() {
      return state == FileState.SAVING;
    }

    public boolean isPending() {
      return state == FileState.IDLE;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == FileState.FAILED;
    }
  }
}
