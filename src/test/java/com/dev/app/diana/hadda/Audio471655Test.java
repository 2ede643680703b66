package com.dev.app.diana.hadda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class Audio471655Test {

    static RoboMenuItem item(int group, int id) {
        RoboMenuItem m = new RoboMenuItem(id);
        m.setGroupId(group);
        return m;
    }

    @Test
    public void explore() throws Exception {
        run(Audio471655.class);
    }

    static void run(Class<? extends android.app.Activity> cls) throws Exception {
        Host host = new Host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("CANWRITE " + Settings.System.canWrite(RuntimeEnvironment.getApplication()));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.app.Activity activity = Robolectric.buildActivity(cls).setup().get();
        host.pump(1500);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        System.out.println("TITLE " + activity.getTitle() + " rows " + adapter.getItemCount());
        for (int i = 0; i < adapter.getItemCount(); i++) System.out.println("ROW " + i + " " + ((AudioItem) adapter.getItem(i)).title);
        System.out.println("children " + recycler.getChildCount());
        recycler.getChildAt(0).performClick();
        host.pump(500);
        AudioService service = host.service(AudioService.class);
        System.out.println("STATE " + service.getState() + " title " + ((TextView) activity.findViewById(R.id.track_title)).getText() + " pause shown " + activity.findViewById(R.id.pause).isShown());
        activity.findViewById(R.id.next).performClick();
        host.pump(500);
        System.out.println("NEXT state " + service.getState() + " idx " + service.getPlaylist().getCurrentIndex() + " title " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        activity.findViewById(R.id.pause).performClick();
        host.pump(300);
        System.out.println("PAUSE state " + service.getState() + " play shown " + activity.findViewById(R.id.play).isShown());

        activity.onContextItemSelected(item(6, 3));
        host.pump(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("LIVE " + ((TextView) d.findViewById(R.id.shoutcast_text)).getText() + " | " + ((TextView) d.findViewById(R.id.title_text)).getText());
        d.dismiss();

        activity.onContextItemSelected(item(6, 0));
        host.pump(1500);
        d = ShadowDialog.getLatestDialog();
        System.out.println("INFOD " + d);
        System.out.println("INFO artist " + ((TextView) d.findViewById(R.id.artist_text)).getText() + " shown " + d.isShowing());
        d.dismiss();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        host.pump(200);
        System.out.println("SHUFFLE " + service.getPlaylist().playbackOrder + " " + service.getPlaybackOrder());
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.pump(200);
        System.out.println("REPEAT " + service.getRepeatMode());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share != null ? share.getStringExtra(Intent.EXTRA_TEXT) : null));

        activity.onContextItemSelected(item(2, 0));
        host.pump(1500);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " ext " + android.os.Environment.getExternalStorageState());
        System.out.println("NOTIF " + Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        activity.onContextItemSelected(item(12, 2));
        host.pump(2000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        System.out.println("DOWNLOAD " + cache.getItem("http://localhost:18765/audio/remote1.mp3").state + " cached " + cache.getItem("http://localhost:18765/audio/remote1.mp3").cached);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump(2000);
        System.out.println("REFRESH rows " + adapter.getItemCount() + " " + ((PlaylistAdapter) recycler.getAdapter()).getItemCount());
    }
}
