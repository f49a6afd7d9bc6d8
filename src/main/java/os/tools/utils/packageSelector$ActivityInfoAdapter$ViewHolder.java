package os.tools.utils;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's name and icon views so their lookup runs once per row.
 */
class packageSelector$ActivityInfoAdapter$ViewHolder {

    TextView name;
    ImageView icon;
    final packageSelector$ActivityInfoAdapter adapter;

    packageSelector$ActivityInfoAdapter$ViewHolder(packageSelector$ActivityInfoAdapter pai) {
        adapter = pai;
    }

}
