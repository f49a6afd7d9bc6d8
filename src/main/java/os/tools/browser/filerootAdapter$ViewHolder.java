package os.tools.browser;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views are looked up once and stored as the row tag, so recycled rows skip findViewById.
 */
class filerootAdapter$ViewHolder {
	final filerootAdapter adapter;
	TextView archive;
	TextView lsinfo;
	ImageView icon;
	
	filerootAdapter$ViewHolder(filerootAdapter adapter) {
		this.adapter = adapter;
	}
}
