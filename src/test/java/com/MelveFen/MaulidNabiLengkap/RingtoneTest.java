package com.MelveFen.MaulidNabiLengkap;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void probe() throws Exception
    {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
        System.out.println("canWrite " + Settings.System.canWrite(app));
        System.out.println("perm " + app.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppHost host = new AppHost();
        Audio457297 activity = host.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("longclick " + list.getChildAt(1).performLongClick());
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("menu " + menu);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            System.out.println(" item " + menu.getListView().getAdapter().getItem(i));
        }
        shadowOf(menu).clickOnItem(2);
        host.settle();
        for (Intent i : got)
        {
            System.out.println(i + " " + i.getExtras());
        }
        System.out.println(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        System.out.println(java.util.Arrays.toString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).list()));
        System.out.println(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues());
    }
}
