/*
 * Handles a tap on a share target. It highlights the row, points the activity's shareIntent at the
 * tapped app's component and sends the current album GIF. Files over the size limit go to a
 * ScaleGifTask with a ShareIntentAction instead of being attached here. The share dialog is
 * dismissed in both cases.
 */
package com.application.fotodanz;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.application.common.AppConfig;

import java.io.File;

final class ShareTargetClickListener implements AdapterView.OnItemClickListener {

    private final Dialog	dialog;

    private final ShareTargetAdapter	adapter;

    final AlbumActivity	activity;

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        v.setBackgroundColor(-12882696);
        ResolveInfo info = (ResolveInfo) adapter.getItem(position);
        ActivityInfo activityInfo = info.activityInfo;
        ComponentName name = new ComponentName(
                activityInfo.applicationInfo.packageName, activityInfo.name);

        // With the component set below, the intent starts exactly that activity, in a new task.
        activity.shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.shareIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.shareIntent.setComponent(name);

        String	fileName = AppConfig.rootDir +
                            AlbumActivity.sharedFileNames.get(AlbumActivity.currentIndex);

        // File.length gives 0 for a missing file, so such a file takes the direct branch.
        int	filesize = (int) (new File(fileName)).length();

        // Limits are in bytes: 4194304 (4 MiB) by default and 2097152 (2 MiB) for packages whose
        // name contains "tumblr". For example, a 3,000,000-byte GIF is attached directly for most
        // targets but goes to scaling for such a package.
        int	maxSize = 4194304;
        String	packageName = name.getPackageName();
        if (packageName.contains("tumblr")) {
            maxSize = 2097152;
        }

        if (filesize > maxSize)
        {
            new ScaleGifTask(activity, maxSize,
                    new ShareIntentAction(activity)).execute();
        } else {
            // Only the unscaled path attaches the stream here; the scaling branch leaves
            // shareIntent without EXTRA_STREAM.
            activity.shareIntent.putExtra(
                                            Intent.EXTRA_STREAM,
                                            Uri.fromFile(new File(fileName)));

            activity.startActivity(activity.shareIntent);
        }

        dialog.dismiss();
        return;
    }

    ShareTargetClickListener(AlbumActivity activity,
                             ShareTargetAdapter adapter, Dialog dialog) {

        this.activity = activity;
        this.adapter = adapter;
        this.dialog = dialog;
    }
}
