package com.MelveFen.MaulidNabiLengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private Audio457297 screen;

    private void launch()
    {
        for (String action : new String[]{ "START", "PLAY" })
        {
            Intent intent = new Intent("com.MelveFen.MaulidNabiLengkap.audio.action." + action, null, app, AudioService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), host.service(AudioService.class).onBind(intent));
        }
        // TEMP until AppHost skips bind records: drop action-less ones.
        screen = org.robolectric.Robolectric.buildActivity(Audio457297.class).create().start().postCreate(null).resume().visible().get();
        java.util.List<Intent> keep = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            if (i.getAction() != null) keep.add(i);
        }
        for (Intent i : keep) app.startService(i);
        host.settle();
    }

    private void click(View view)
    {
        view.performClick();
        host.settle();
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index)
    {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTracksAndTapPlaysRow()
    {
        launch();
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertFalse(view(R.id.seekbar).isEnabled());
        click(row(1));
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().currentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        ImageView state = (ImageView) row(1).findViewById(R.id.row_state);
        assertEquals(R.drawable.play, shadowOf(state.getDrawable()).getCreatedFromResId());
    }
}
