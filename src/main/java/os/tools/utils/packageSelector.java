package os.tools.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import os.tools.scriptmanager.R;

/**
 * Dialog builder listing the activities that can handle an intent. Subclasses receive the tapped
 * entry through onClick(ActivityInfo).
 */
abstract public class packageSelector extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    Activity mActivity;
    private final packageSelector$ActivityInfoAdapter adapter;

    public packageSelector(Activity act, Intent intent) {
        super(act);

        mActivity = act;

        PackageManager pm = mActivity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. existApplications
        // uses the same query, so the two agree.
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ActivityInfo> infos = new ArrayList<ActivityInfo>();
        Iterator<ResolveInfo> it = appsList.iterator();
        while (it.hasNext()) {
            ResolveInfo ri = it.next();
            // Entries without an activityInfo are skipped, so adapter positions index into infos.
            if (ri.activityInfo != null) {
                infos.add(ri.activityInfo);
            }
        }

        adapter = new packageSelector$ActivityInfoAdapter(this, mActivity, R.id.name, infos);
        setAdapter(adapter, this);
    }

    /**
     * True when at least one activity matches, which lets callers avoid showing an empty list.
     */
    public static boolean existApplications(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appsList != null && appsList.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public AlertDialog create() {
        return super.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row position in the adapter.
        ActivityInfo actInfo = (ActivityInfo) adapter.getItem(which);
        onClick(actInfo);
    }

    abstract public void onClick(ActivityInfo actInfo);

}
