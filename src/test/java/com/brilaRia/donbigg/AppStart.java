package com.brilaRia.donbigg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: launches each launcher activity of the
 * manifest and prints what its screen lists. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void launchEachLauncherActivity() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            TrackListActivity activity = (TrackListActivity) Robolectric.buildActivity(cls).setup().get();
            host.await(() -> activity.getListAdapter() != null);
            ListAdapter list = activity.getListAdapter();
            System.out.println(cls.getSimpleName() + " lists " + list.getCount() + " tracks:");
            for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItem(i));
        }
    }
}
