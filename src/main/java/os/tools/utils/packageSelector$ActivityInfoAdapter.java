package os.tools.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import os.tools.scriptmanager.R;

/**
 * Adapter over the ActivityInfo list. Each row shows the activity label and icon, loaded from the
 * PackageManager.
 */
class packageSelector$ActivityInfoAdapter extends ArrayAdapter {

    private PackageManager packageManager;
    final packageSelector selector;

    // objects is the List of ActivityInfo objects
    public packageSelector$ActivityInfoAdapter(packageSelector psel, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        selector = psel;
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        packageSelector$ActivityInfoAdapter$ViewHolder holder;
        // A row is inflated from ps_row only once. A recycled row reuses the holder stored in its
        // tag, so the tag must be set whenever a row is inflated.
        if (convertView == null) {
            // inflate the row layout
            LayoutInflater inflater = selector.mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.ps_row, parent, false);

            // initialize the view holder
            holder = new packageSelector$ActivityInfoAdapter$ViewHolder(this);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            // recycle the already inflated view
            holder = (packageSelector$ActivityInfoAdapter$ViewHolder) convertView.getTag();
        }

        // update the item view
        ActivityInfo item = (ActivityInfo) getItem(position);
        // The label and icon are reloaded on every bind, recycled rows included, so content from
        // an earlier position is always overwritten.
        holder.name.setText(item.loadLabel(packageManager));
        holder.icon.setImageDrawable(item.loadIcon(packageManager));
        return convertView;
    }

}
