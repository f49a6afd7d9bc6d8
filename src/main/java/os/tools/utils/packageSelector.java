/*
 * Builds an alert dialog that lists every activity able to handle a given intent, each row showing
 * the activity's label and icon, and hands the chosen one to a subclass. The constructor queries
 * the package manager and keeps the non-null ActivityInfo entries. It fills an adapter and
 * registers itself as the dialog's click listener. A click index is mapped back through the
 * adapter to its ActivityInfo and passed to the abstract onClick. existApplications runs the same
 * query, so callers can check for handlers before building the dialog.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

abstract public class packageSelector extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    Activity mActivity;
    private final packageSelector.ActivityInfoAdapter adapter;

    public packageSelector(Activity act, Intent intent) {
        super(act);

        mActivity = act;

        PackageManager pm = mActivity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; existApplications
        // uses the same flag so both see the same set.
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ActivityInfo> infos = new ArrayList<ActivityInfo>();
        Iterator<ResolveInfo> it = appsList.iterator();
        while (it.hasNext()) {
            ResolveInfo ri = it.next();
            // Entries with a null activityInfo are skipped, because getView casts each item to
            // ActivityInfo and dereferences it.
            if (ri.activityInfo != null) {
                infos.add(ri.activityInfo);
            }
        }

        // R.id.name is passed to ArrayAdapter as the text view id, but getView is overridden and
        // binds both name and icon itself.
        adapter = new packageSelector.ActivityInfoAdapter(this, mActivity, R.id.name, infos);
        setAdapter(adapter, this);
    }

    public static boolean existApplications(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null or empty result gives false; unlike the constructor, entries are not filtered on
        // activityInfo here.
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
        // which is the tapped row's index, and the adapter keeps the list order, so getItem(which)
        // is exactly the activity shown in that row.
        ActivityInfo actInfo = (ActivityInfo) adapter.getItem(which);
        onClick(actInfo);
    }

    /**
     * Implemented by subclasses; called with the activity the user picked from the list.
     */
    abstract public void onClick(ActivityInfo actInfo);

	/**
	 * Array adapter over ActivityInfo objects that renders each one with the ps_row layout using
	 * the owning selector's activity inflater.
	 */
	static class ActivityInfoAdapter extends ArrayAdapter {

	    private PackageManager packageManager;
	    final packageSelector selector;

	    // objects is the List of ActivityInfo objects
	    public ActivityInfoAdapter(packageSelector psel, Context context, int textViewResourceId, List objects) {
	        super(context, textViewResourceId, objects);
	        selector = psel;
	        packageManager = context.getPackageManager();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        packageSelector.ActivityInfoAdapter.ViewHolder holder;
	        // Standard view-holder pattern: a new row is inflated once and its child lookups are
	        // cached in the tag; recycled rows reuse the cached holder.
	        if (convertView == null) {
	            // inflate the row layout
	            LayoutInflater inflater = selector.mActivity.getLayoutInflater();
	            convertView = inflater.inflate(R.layout.ps_row, parent, false);

	            // initialize the view holder
	            holder = new packageSelector.ActivityInfoAdapter.ViewHolder(this);
	            holder.name = (TextView) convertView.findViewById(R.id.name);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            convertView.setTag(holder);
	        } else {
	            // recycle the already inflated view
	            holder = (packageSelector.ActivityInfoAdapter.ViewHolder) convertView.getTag();
	        }

	        // update the item view
	        ActivityInfo item = (ActivityInfo) getItem(position);
	        // Label and icon are resolved through the package manager on every bind rather than
	        // stored.
	        holder.name.setText(item.loadLabel(packageManager));
	        holder.icon.setImageDrawable(item.loadIcon(packageManager));
	        return convertView;
	    }

		static class ViewHolder {

		    TextView name;
		    ImageView icon;
		    final packageSelector.ActivityInfoAdapter adapter;

		    ViewHolder(packageSelector.ActivityInfoAdapter pai) {
		        adapter = pai;
		    }

		}
	}
}
