/*
 * Holds a playlist's metadata, its AudioItem list and a cursor, currentIndex, which is -1 for
 * none; next and previous move the cursor according to the repeat mode. Builder makes a playlist
 * from one set of resource arrays and names it after an Activity's title. PlaylistBuilder gathers
 * track arrays and can be cancelled before build. PlaylistFile saves a playlist as one JSON object
 * in app-private storage and restores it, tracking its progress in a volatile state field. The
 * PlaylistFile constructor then copies the loaded fields, and createItems is the step that turns
 * the parallel track arrays into items.
 */
package com.mivorio.dev230101.app214419;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio tracks with a cursor on the current one, and the modes that move it.
 */
public class Playlist {

    public enum Source {
        MANUAL
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the cursor moves on: the user asked, or the current track ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id = "";
    public String name = "";
    /**
     * Asset folder the item sources are relative to; "" for the assets' root.
     */
    public String folder = "";
    public String url = "";
    public String ownerClassName = "";
    public Source sourceType = Source.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long updatedTime;
    public int version;
    public String format = "";
    public String baseUrl = "";
    public String options = "";
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Playback position in milliseconds to resume the current track at.
     */
    public int resumePosition;

    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or at a valid index, but the copy
     * constructor and PlaylistFile.read take a stored value as it is, so it can point past the
     * items; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * A playlist as read from its file.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Reads file.playlist, so a read must have succeeded first, or the file must have been
        // built around a playlist, else this throws NullPointerException. The item list is
        // assigned, not copied, so both playlists share one list.
        Playlist saved = file.playlist;
        id = saved.id;
        name = saved.name;
        folder = saved.folder;
        url = saved.url;
        ownerClassName = saved.ownerClassName;
        sourceType = saved.sourceType;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        updatedTime = saved.updatedTime;
        version = saved.version;
        format = saved.format;
        baseUrl = saved.baseUrl;
        options = saved.options;
        items = saved.items;
        resumePosition = saved.resumePosition;
        currentIndex = saved.currentIndex;
    }

    /**
     * Called before playlists are compared field by field; the class needs no other set-up.
     */
    static void init() {
    }

    /**
     * Whether the soundboard's list comes from the playlist manager, as the app's settings say.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null list counts as empty, so size and every index check built on it still work when
        // items is set to null.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // With three tracks only 0, 1 and 2 pass; -1 and 3 are rejected, and every index is
        // rejected on an empty list.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key the cache keeps the item under: its source.
     */
    public String getItemId(int index) {
        AudioItem item = getItem(index);
        // Returns null for an index out of range or for an item whose source is null.
        return item != null ? item.source : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on a three-track list, clears the cursor to -1 instead
        // of clamping it to 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard matters: with no track selected, currentIndex is also -1, and without the
        // guard asking about -1 would report it as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, perhaps in another version: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // A null id on this side never matches, even another null id; names, items and versions
        // are not compared.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves the cursor on. A track that ended plays again under ONE_TRACK; past the last track the
     * cursor wraps round under ALL_TRACKS and otherwise stays. Returns false when there is no
     * track to move to.
     */
    public boolean next(AdvanceReason reason) {
        // Covers a null item list too, since size() reports zero for it.
        if (size() == 0) return false;
        // Under ONE_TRACK a track that ended keeps the cursor where it is, and the result is true
        // only when some track is current. A manual skip under ONE_TRACK falls through and moves
        // on as under OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex != -1;
        }
        // With three tracks, the cursor goes from -1 to 0 and from 1 to 2; from 2 it wraps to 0
        // only under ALL_TRACKS, otherwise it stays at 2 and false is returned. shuffleMode is not
        // consulted, so the order is always the list order.
        if (currentIndex + 1 < size()) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor back; before the first track it wraps round under ALL_TRACKS and otherwise
     * stays. Returns false when there is no track to move to.
     */
    public boolean previous() {
        if (size() == 0) return false;
        // From 0, or from -1 with no track selected, the cursor wraps to the last index under
        // ALL_TRACKS, so on three tracks it lands on 2; otherwise it stays put and false is
        // returned.
        if (currentIndex > 0) {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Adds one item per file; the other arrays may be shorter.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        // files sets the item count and must not be null. A null or shorter titles, descriptions
        // or types array gives "" for the missing texts and passes null to Type.fromName. For
        // example, with three files and two titles, the third item gets the title "".
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i],
                    titles != null && i < titles.length ? titles[i] : "",
                    descriptions != null && i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromName(types != null && i < types.length ? types[i] : null)));
        }
        return result;
    }

    /**
     * Builds a playlist in one go, here from the track resource arrays.
     */
    public static class Builder {

        public enum Origin {
            RESOURCES
        }

        /**
         * These fields are public and are set directly before build.
         */
        public String id = "";
        public Origin origin = Origin.RESOURCES;
        public Source sourceType = Source.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        /**
         * Empty until setTracks replaces it; a second setTracks call drops the earlier tracks,
         * whereas PlaylistBuilder.addTracks appends.
         */
        private List<AudioItem> items = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = createItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            // A new playlist keeps the default cursor of -1 and the default folder, url and resume
            // position.
            Playlist playlist = new Playlist();
            playlist.id = id;
            // An activity names the list after its title
            if (context instanceof Activity) playlist.name = String.valueOf(((Activity) context).getTitle());
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The list is handed over, not copied, so two build calls give playlists that share
            // one item list.
            playlist.items = items;
            // Stamped at build time, not when the tracks were set.
            playlist.updatedTime = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Expands a playlist from its track lists. Building from resources runs at once; a web or
     * archive build may be cancelled while it runs.
     */
    public static class PlaylistBuilder {

        public enum BuilderSource {
            RESOURCES,
            WEB,
            ARCHIVE
        }

        public int version;
        public String format = "";
        public String baseUrl = "";
        public String options = "";
        public BuilderSource buildSource = BuilderSource.RESOURCES;
        private final String id;
        private final String name;
        /**
         * Grows with each addTracks call and is never cleared.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel made on one thread is seen by a build running on another.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            // Cancellation is checked only on entry; a cancel that arrives after this check does
            // not stop the build that is already running.
            if (cancelled) return null;
            Playlist playlist = new Playlist();
            // sourceType and the shuffle and repeat modes keep their Playlist defaults.
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            playlist.format = format;
            playlist.baseUrl = baseUrl;
            playlist.options = options;
            // Copied, unlike in Builder, so later addTracks calls do not change a playlist that is
            // already built.
            playlist.items = new ArrayList<>(items);
            playlist.updatedTime = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {
            IDLE,
            READING,
            WRITING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so that another thread can set CANCELLED and have a running read see it. read
         * and write set READING or WRITING at the start and DONE at the end.
         */
        public volatile FileState state = FileState.IDLE;
        public long savedAtMillis;
        /**
         * Set by the one-argument constructor or by a successful read; write needs it to be
         * non-null, and read replaces it only once parsing succeeds.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one leaves the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // The state goes from READING to DONE or FAILED. A cancel seen during the byte loop
            // returns at once, which leaves CANCELLED and the old playlist in place.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Any IOException from opening or reading propagates with the state left at READING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel takes effect at the
                    // next chunk; try-with-resources still closes the stream on the early return.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, the same encoding write uses. Every key is required, and a
                // missing one makes getString, getLong or getInt throw JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                Playlist p = new Playlist();
                p.id = json.getString("id");
                p.name = json.getString("name");
                p.folder = json.getString("folder");
                p.url = json.getString("url");
                p.ownerClassName = json.getString("ownerClassName");
                // valueOf throws IllegalArgumentException on an unknown name, and the catch below
                // turns it into FAILED.
                p.sourceType = Source.valueOf(json.getString("sourceType"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.updatedTime = json.getLong("updatedTime");
                p.version = json.getInt("version");
                p.format = json.getString("format");
                p.baseUrl = json.getString("baseUrl");
                p.options = json.getString("options");
                p.resumePosition = json.getInt("resumePosition");
                // The stored cursor is taken as it is and is not checked against the item count.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // The constructor takes source, title, description and type, so artist, album
                    // and year are set afterwards.
                    AudioItem item = new AudioItem(o.getString("source"), o.getString("title"),
                            o.getString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    p.items.add(item);
                }
                // Assigned even when a cancel arrived during parsing; in that case only DONE is
                // withheld, and the state stays CANCELLED.
                playlist = p;
                if (!isCancelled()) state = FileState.DONE;
            }
            catch (JSONException | IllegalArgumentException e) {
                // The exception is swallowed, so a malformed file leaves the previous playlist in
                // place and the caller must check state to notice.
                state = FileState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Serialises everything first, then writes; JSON trouble becomes FAILED plus an
            // IOException that wraps the cause.
            state = FileState.WRITING;
            String text;
            try {
                // playlist must be set; a null one throws NullPointerException on the next access,
                // outside the catch.
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                // Each type is stored by enum name so that read can restore it with valueOf.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("source", item.source).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Stamped before the file is opened, so savedAtMillis changes even if the write
                // below fails.
                savedAtMillis = System.currentTimeMillis();
                // These are exactly the keys read requires. A field added here but not there, or
                // the other way round, makes one side fail, for example older files without the
                // new key going to FAILED.
                text = new JSONObject().put("savedAtMillis", savedAtMillis).put("id", p.id)
                        .put("name", p.name).put("folder", p.folder).put("url", p.url)
                        .put("ownerClassName", p.ownerClassName).put("sourceType", p.sourceType.name())
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("updatedTime", p.updatedTime).put("version", p.version).put("format", p.format)
                        .put("baseUrl", p.baseUrl).put("options", p.options)
                        .put("resumePosition", p.resumePosition).put("currentIndex", p.currentIndex)
                        .put("items", array).toString();
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any file of that name; an IOException here propagates with the
            // state left at WRITING.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            // Reached only after the stream has been written and closed.
            state = FileState.DONE;
        }
    }
}
