/*
 * Runs SetRingtoneService once per test with the intent the screen would send, then checks what it
 * leaves behind. A success means the tone is copied into the public folder for the requested type,
 * the file's old media-store row is deleted, one new row is inserted with only that type's flag
 * set, the system default points at the new row, and exactly one local broadcast is sent. The
 * sources cover an asset named under a folder, an asset path with no folder, an absolute file, and
 * a missing asset that must end in an error broadcast. setUp reads the expected bytes from the
 * app's assets and registers a receiver that collects every broadcast.
 */
package com.mivorio.dev230101.app214419;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test expects exactly one broadcast here.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private byte[] tone;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory. These bytes are what every copied tone
        // must equal.
        tone = Files.readAllBytes(Paths.get("src/main/assets/sounds/low_tone.wav"));
        // The app targets API 28 and so writes the media store's _data itself, as legacy storage
        // lets it. Robolectric's media store refuses that as for a scoped storage app: it is left
        // out, and the resolver records the insert.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Success and error are both collected, so a test sees whichever the service sends.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Delivers the intent the screen starts, and answers the one broadcast it gives.
     */
    private Intent setSound(String source, String folder, int ringtoneType) {
        // The folder extra may be null. Both assets in these tests resolve to sounds/low_tone.wav:
        // one as "low_tone.wav" with folder "sounds", the other as "sounds/low_tone.wav" with no
        // folder.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(source, "Low tone", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
        // create, handleIntent and destroy run the whole job on the test thread before the
        // broadcast count is checked.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * The tone stands in the type's public folder, the media store got it with the type's flag
     * alone, in place of any earlier row, and the type's default is the media store entry.
     */
    private void assertSet(int ringtoneType, String directory, String flag) throws Exception {
        // setSound already asserted that only one broadcast came.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        // The copy keeps the source's file name under the type's public directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "low_tone.wav");
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // An earlier row for the file goes first.
        assertArrayEquals(new String[] {file.getAbsolutePath()}, resolver.getDeleteStatements().get(0).getSelectionArgs());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // With the media provider unregistered, the resolver only records inserts; exactly one is
        // expected.
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (String column : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Each of the three flags must be true for the requested type and false for the other
            // two. The column name serves as the assertion message.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        // The expected default is the insert's URI with row id 1 appended, which is what the test
        // takes the single recorded insert to yield.
        assertEquals(ContentUris.withAppendedId(inserts.get(0).getUri(), 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType));
    }

    @Test
    public void ringtoneFromAnAssetUnderTheFolder() throws Exception {
        setSound("low_tone.wav", "sounds", RingtoneManager.TYPE_RINGTONE);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundFromAnAssetWithoutFolder() throws Exception {
        setSound("sounds/low_tone.wav", null, RingtoneManager.TYPE_NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmFromAFile() throws Exception {
        // The source is an absolute path in the app's files directory, while the folder extra is
        // still set.
        File source = new File(context.getFilesDir(), "low_tone.wav");
        Files.write(source.toPath(), tone);
        setSound(source.getAbsolutePath(), "sounds", RingtoneManager.TYPE_ALARM);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void missingTrackBroadcastsErrorAndSetsNothing() {
        // The asset doesn't exist, so the one broadcast must be an error carrying a message, and
        // the notification default stays null.
        Intent broadcast = setSound("no_such_tone.wav", "sounds", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcast.getAction());
        assertNotNull(broadcast.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
