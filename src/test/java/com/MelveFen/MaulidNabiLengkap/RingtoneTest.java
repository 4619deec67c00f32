/*
 * Tests setting a track as ringtone, notification sound or alarm sound from a row's long-press
 * menu. Results are seen three ways: RINGTONE_SET and ERROR local broadcasts collected in results,
 * rows inserted into a fake "media" provider collected in rows, and toasts for refusals. assertSet
 * takes the oldest result and checks that the default sound for its type is the broadcast URI,
 * that the row has the copied file's path and the type flag, and that the copy matches the source
 * under src/main/assets/audio byte for byte.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String S = "com.MelveFen.MaulidNabiLengkap.SetRingtoneService.";
    /**
     * Relative to the working directory the tests run from.
     */
    private static final File AUDIO = new File("src/main/assets/audio");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received; assertSet removes from the front.
     */
    private final List<Intent> results = new ArrayList<>();
    private final List<ContentValues> rows = new ArrayList<>();
    private final AppHost host = new AppHost();

    @Before
    public void setUp()
    {
        // Grants write access to external storage and reports it as mounted, so the copy can reach
        // the public folders.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // The broadcasts carry the DEFAULT category, which the filter must list for them to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
        // Stands in for the device's media store: keeps the inserted rows.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider()
        {
            public Uri insert(Uri uri, ContentValues values)
            {
                rows.add(values);
                // The id is the row count after adding, so the first insert gets id 1 and
                // assertSet subtracts 1 to index rows.
                return ContentUris.withAppendedId(uri, rows.size());
            }

            public boolean onCreate()
            {
                return true;
            }

            public Cursor query(Uri u, String[] p, String s, String[] a, String o)
            {
                // Only inserts are recorded; queries, type lookups, deletes and updates return
                // null or 0.
                return null;
            }

            public String getType(Uri u)
            {
                return null;
            }

            public int delete(Uri u, String s, String[] a)
            {
                return 0;
            }

            public int update(Uri u, ContentValues v, String s, String[] a)
            {
                return 0;
            }
        });
    }

    /** Long-presses a row of the list: its context menu. */
    private AlertDialog menu(Audio457297 activity, int row)
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long-press menu is the most recent alert dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the menu entry "Set as [sound]". */
    private void pick(AlertDialog menu, String sound)
    {
        shadowOf(menu.getListView()).clickFirstItemContainingText("Set as " + sound);
        host.settle();
    }

    /** Launches the screen on a saved playlist of the given tracks. */
    private Audio457297 launch(String[] urls, String... types) throws Exception
    {
        // The screen reads the saved playlist when it launches, so it shows the given tracks.
        host.savePlaylist(urls, types);
        return host.launch();
    }

    private void assertSet(int type, String folder, String column, String name) throws Exception
    {
        // Results are consumed in order, so consecutive assertSet calls must follow the order of
        // the picks.
        Uri uri = results.remove(0).getParcelableExtra(S + "URI");
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);

        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(file.getPath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean(column));
        // The copied file must match the bundled asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(AUDIO, name).toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception
    {
        // With no saved file, rows 0 to 2 are the expanded tones tone_a, tone_b and tone_c.
        Audio457297 activity = host.launch();

        pick(menu(activity, 0), "ringtone");
        pick(menu(activity, 1), "notification sound");
        pick(menu(activity, 2), "alarm sound");

        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", "is_ringtone", "tone_a.wav");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "is_notification", "tone_b.wav");
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", "is_alarm", "tone_c.wav");
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() throws Exception
    {
        // Row 0 is a live stream and row 1 an asset.
        Audio457297 activity = launch(new String[]{ "http://host/live", "tone_a.wav" }, "live", "asset");

        pick(menu(activity, 0), "alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // The menu opened while the phone was there.
        AlertDialog menu = menu(activity, 1);
        // The phone type is removed after the menu opened, yet picking still gives the refusal, so
        // the phone check happens when the entry is picked.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "ringtone");
        assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(menu(activity, 1), "notification sound");
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Without WRITE_SETTINGS, accepts the rationale for a notification sound. */
    private int askForWriteSettings(Audio457297 activity)
    {
        // MODE_ERRORED denies WRITE_SETTINGS, so the pick shows a rationale; accepting it starts
        // an activity for a result, and its request code is returned.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(menu(activity, 1), "notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    private void writeSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void writeSettingsRefusedClearsTheRequestAndGrantedResumesIt() throws Exception
    {
        Audio457297 activity = host.launch();
        int code = askForWriteSettings(activity);

        // Refused: the request is dropped, so a later answer finds nothing to resume.
        shadowOf(activity).callOnActivityResult(code, 0, null);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).callOnActivityResult(code, 0, null);
        host.settle();
        assertEquals(0, results.size());

        // This time the permission is allowed before the answer, so the waiting request resumes
        // and sets row 1's tone_b as notification sound.
        code = askForWriteSettings(activity);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).callOnActivityResult(code, 0, null);
        host.settle();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "is_notification", "tone_b.wav");
    }

    @Test
    public void copiesUrlTracksAndReportsUnreadableAudio() throws Exception
    {
        // File.toURI ends an existing directory's URI with a slash, so names can be appended
        // directly.
        String folder = AUDIO.toURI().toString();
        Audio457297 activity = launch(new String[]{ folder + "tone_c.wav", folder + "gone.wav" }, "url", "url");

        pick(menu(activity, 0), "alarm sound");
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", "is_alarm", "tone_c.wav");

        // The missing file gives an ERROR broadcast whose message names it; it sits at index 0
        // because assertSet already removed the first result.
        pick(menu(activity, 1), "alarm sound");
        assertEquals(S + "ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(S + "ERROR_MESSAGE").contains("gone.wav"));
    }
}
