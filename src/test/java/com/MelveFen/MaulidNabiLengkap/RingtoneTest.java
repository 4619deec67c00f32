package com.MelveFen.MaulidNabiLengkap;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String S = "com.MelveFen.MaulidNabiLengkap.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp()
    {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
        host = new AppHost();
    }

    /** Long-presses a row of the list: its context menu. */
    private AlertDialog menu(Audio457297 activity, int row)
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pick(AlertDialog menu, int title)
    {
        ListAdapter items = menu.getListView().getAdapter();

        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItem(i).toString().equals(app.getString(title)))
            {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    /** Launches the screen on a saved playlist of the given tracks. */
    private Audio457297 launch(String[] urls, String... types) throws Exception
    {
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio457297_playlist.json", 0));
        new Playlist.PlaylistFile(new Playlist.Builder("Audio457297/playlist_884405_729434_457297", "audio")
                .setTracks(urls, urls, urls, types).build()).write(out);
        out.close();
        return host.launch();
    }

    private void assertSet(int type, String folder, String name, byte[] audio) throws Exception
    {
        Intent result = results.remove(0);
        Uri uri = result.getParcelableExtra(S + "URI");
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        List<?> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues row = ((org.robolectric.shadows.ShadowContentResolver.InsertStatement) rows.get(rows.size() - 1)).getContentValues();

        assertEquals(S + "RINGTONE_SET", result.getAction());
        assertEquals(type, result.getIntExtra(S + "RINGTONE_TYPE", -1));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(file.getPath(), row.getAsString("_data"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(String name) throws Exception
    {
        InputStream in = app.getAssets().open("audio/" + name);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception
    {
        Audio457297 activity = host.launch();

        pick(menu(activity, 0), R.string.audio_context_menu_ringtone);
        pick(menu(activity, 1), R.string.audio_context_menu_notification_sound);
        pick(menu(activity, 2), R.string.audio_context_menu_alarm_sound);

        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav", asset("tone_a.wav"));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav", asset("tone_b.wav"));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_c.wav", asset("tone_c.wav"));
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() throws Exception
    {
        Audio457297 activity = launch(new String[]{ "http://127.0.0.1:9/live", "tone_a.wav" }, "live", "asset");

        pick(menu(activity, 0), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        AlertDialog menu = menu(activity, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(menu(activity, 1), R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.size());
    }

    @Test
    public void writeSettingsRefusedClearsTheRequestAndGrantedResumesIt() throws Exception
    {
        Audio457297 activity = host.launch();
        ShadowActivity screen = shadowOf(activity);

        for (int round = 0; round < 2; round++)
        {
            allowWriteSettings(AppOpsManager.MODE_ERRORED);
            pick(menu(activity, 1), R.string.audio_context_menu_notification_sound);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

            if (round == 0)
            {
                // Refused: the request is dropped, so a later answer finds nothing to resume.
                screen.callOnActivityResult(settings.requestCode, 0, null);
                allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            }
            else
            {
                allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            }
            screen.callOnActivityResult(settings.requestCode, 0, null);
            host.settle();
            assertEquals(round, results.size());
        }
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav", asset("tone_b.wav"));
    }

    private void allowWriteSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void copiesUrlTracksAndReportsUnreadableAudio() throws Exception
    {
        final byte[] audio = asset("tone_c.wav");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                exchange.sendResponseHeaders(200, audio.length);
                exchange.getResponseBody().write(audio);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/web.wav";
        Audio457297 activity = launch(new String[]{ url, "missing.wav" }, "url", "asset");

        pick(menu(activity, 0), R.string.audio_context_menu_alarm_sound);
        server.stop(0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "web.wav", audio);

        pick(menu(activity, 1), R.string.audio_context_menu_alarm_sound);
        assertEquals(S + "ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(S + "ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(Arrays.asList("web.wav"), Arrays.asList(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list()));
    }
}
