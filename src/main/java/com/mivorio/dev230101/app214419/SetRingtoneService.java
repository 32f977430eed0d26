/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It copies the
 * track out through copyToSoundsFolder, replaces the file's media store row, sets the default
 * sound, and ends by sending one local broadcast. The broadcast starts as BROADCAST_RINGTONE_SET
 * and is switched to BROADCAST_ERROR with the exception's message when any step throws IOException
 * or SecurityException, so a receiver gets exactly one of the two for each request that reaches
 * the end.
 */
package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} subclass that makes a track the default ringtone, notification sound
 * or alarm: it copies the track's audio to the public folder for that type of sound, adds it to
 * the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The {@link AudioItem} to set; input parameter.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app214419.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's assets folder, which asset sources are relative to; input parameter, may be
     * null or empty.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app214419.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; input parameter.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app214419.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast: The sound was set.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app214419.SetRingtoneService.RINGTONE_SET";
    /**
     * Broadcast: The sound could not be set.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214419.SetRingtoneService.ERROR";
    /**
     * Reason of the failure; output parameter of BROADCAST_ERROR.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214419.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must be present; a null one throws NullPointerException in copyToSoundsFolder,
        // outside the catch, and then no broadcast is sent.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to TYPE_RINGTONE when the extra is absent.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Built before the work so that the catch only has to change its action. Receivers'
        // IntentFilters must list CATEGORY_DEFAULT to match, since every category on an intent has
        // to be in the filter.
        Intent bIntent = new Intent(BROADCAST_RINGTONE_SET);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String path = copyToSoundsFolder(item, folder, ringtoneType).getAbsolutePath();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For a known type exactly one of the three flags is true; an unknown type value sets
            // none of them, yet its file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A row for the same file, left by an earlier request, is replaced.
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // Matched on the exact file path, so a copy of the same name made for another sound
            // type, which lives in another folder, keeps its row.
            getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = getContentResolver().insert(collection, values);
            // The resolver returns null when the provider takes no row, and throwing here lets the
            // error broadcast report that.
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }

            // Throws SecurityException while the app may not write system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        }
        catch (IOException | SecurityException e) {
            e.printStackTrace();
            bIntent.setAction(BROADCAST_ERROR);
            // getMessage may be null, and then the extra carries null.
            bIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Sent on both paths; only receivers registered with LocalBroadcastManager in this process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

    /**
     * Copies the track, an asset under folder or a file, into the public folder the system keeps
     * for the type of sound, under the track's file name, replacing any file of that name.
     */
    private File copyToSoundsFolder(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; any other value, TYPE_RINGTONE
        // included, falls to the ringtones folder.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that cannot be made shows up as
        // FileNotFoundException from the FileOutputStream below.
        dir.mkdirs();
        // Only the last path segment of the source is kept, so sounds/bell.mp3 becomes bell.mp3 in
        // the target folder; two tracks with the same file name overwrite each other.
        File file = new File(dir, new File(item.source).getName());

        InputStream in;
        // Assets are opened through the AssetManager with the folder applied by getAssetPath; any
        // other source is read as a file path.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        }
        else {
            in = new FileInputStream(item.source);
        }
        // in is declared as the first resource, so if creating the output file throws, the
        // already-open input is still closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
