package os.tools.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import os.tools.scriptmanager.R;

/**
 * Dialog rows of checkbox plus icon, one per flag. Checkbox changes go straight to the selector
 * through onFlagChanged, matched by label text.
 */
class scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter extends ArrayAdapter implements
		android.widget.CompoundButton.OnCheckedChangeListener {

	final scriptFlagSelector$scriptFlagSelectorDialog dialog;
	/**
	 * Read once at construction, so a preference change while the dialog is open is not seen.
	 */
	boolean wakeEnable;

	@Override
	public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		Context context = getContext();
		
		// The flag is identified by its displayed label, matched exactly here but ignoring case in
		// getView. An unknown label throws.
		String item = compoundbutton.getText().toString();
		int flagChanged = 0;
		if(item.equals(context.getString(R.string.runAtBoot))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runatboot : R.drawable.runatboot_disabled);
			flagChanged = 8;
		}
		else if(item.equals(context.getString(R.string.runAtNetwork))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runnetwork : R.drawable.runnetwork_disabled);
			flagChanged = 2;
		}
		else if(item.equals(context.getString(R.string.runWakelock))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runwakelock : R.drawable.runwakelock_disabled);
			flagChanged = 32;
		}
		else if(item.equals(context.getString(R.string.favorite))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runfavorite : R.drawable.runfavorite_disabled);
			flagChanged = 4;
		}
		else if(item.equals(context.getString(R.string.runAsRoot))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runasroot : R.drawable.runasroot_disabled);
			flagChanged = 1;
		}
		else if(item.equals(context.getString(R.string.runNotify))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.runnotify : R.drawable.runnotify_disabled);
			flagChanged = 64;
			// Only rows currently attached are scanned. A scrolled-off dontNotifyOK row gets its
			// enabled state from the selector flags when getView rebinds it.
			ListView listview = this.dialog.getItems();
			for ( int i=0; i<listview.getChildCount(); i++) {
				View v = listview.getChildAt(i);
				scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter$ViewHolder viewholder = (scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter$ViewHolder)v.getTag();
				if(viewholder.item.getText().toString().equals(context.getString(R.string.runDontNotifyOK))) {
					viewholder.item.setEnabled(flag);
					break;
				}
			}
		
		}
		else if(item.equals(context.getString(R.string.runDontNotifyOK))) {
			((ImageView)compoundbutton.getTag())
		    .setBackgroundResource(flag ? R.drawable.rundontnotifyok : R.drawable.rundontnotifyok_disabled);
			flagChanged = 128;
		}
		else {
			// Programming error.
			throw new RuntimeException("Unexpected");
		}
		// Sends the single bit value. The selector's own listener is not notified by this path.
		this.dialog.selector.onFlagChanged(flagChanged, flag);
	}
	
	public scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter(scriptFlagSelector$scriptFlagSelectorDialog dialog,
								Context context, int i, String[]arr) {
		super(context, i, arr);
		this.dialog = dialog;
		this.wakeEnable = Preferences.getWakeLockEnabled(context);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter$ViewHolder viewholder = null;
		Context context = getContext();
		if(view == null) {
			viewholder = new scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter$ViewHolder(this);
			LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutinflater.inflate(R.layout.iconcheck_row, viewgroup, false);
			viewholder.item = (CheckBox)view.findViewById(R.id.item);
			viewholder.icon = (ImageView)view.findViewById(R.id.icon);
			viewholder.item.setOnCheckedChangeListener(this);
			// The checkbox carries its icon so onCheckedChanged can reach it without the holder.
			viewholder.item.setTag(viewholder.icon);
			view.setTag(viewholder);
		} else {
			viewholder = (scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter$ViewHolder)view.getTag();
		}
		
		int imgResource;
		boolean flag = false;
		String item = (String)getItem(i);
		// The label must be set before setChecked below, because the change listener reads it. A
		// recycled row would otherwise write the flag of its previous item.
		viewholder.item.setText(item);
		// Reset because recycled rows may have been disabled for wake lock or dontNotifyOK.
		viewholder.item.setEnabled(true);
		boolean prevChecked = viewholder.item.isChecked();
		
		if(item.equalsIgnoreCase(context.getString(R.string.runAtBoot))) {
			flag = this.dialog.selector.flags.getRunAtBoot();
			imgResource = flag ? R.drawable.runatboot : R.drawable.runatboot_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.runAtNetwork))) {
			flag = this.dialog.selector.flags.getRunAtNetwork();
			imgResource = flag ? R.drawable.runnetwork : R.drawable.runnetwork_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.runWakelock))) {
			viewholder.item.setEnabled(wakeEnable);
			flag = this.dialog.selector.flags.getRunWakeLock();
			imgResource = flag ? R.drawable.runwakelock : R.drawable.runwakelock_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.favorite))) {
			flag = this.dialog.selector.flags.getFavorite();
			imgResource = flag ? R.drawable.runfavorite : R.drawable.runfavorite_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.runAsRoot))) {
			flag = this.dialog.selector.flags.getRunAsRoot();
			imgResource = flag ? R.drawable.runasroot : R.drawable.runasroot_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.runNotify))) {
			flag = this.dialog.selector.flags.getNotify();
			imgResource = flag ? R.drawable.runnotify : R.drawable.runnotify_disabled;
		}
		else if(item.equalsIgnoreCase(context.getString(R.string.runDontNotifyOK))) {
			viewholder.item.setEnabled(this.dialog.selector.flags.getNotify());
			flag = this.dialog.selector.flags.getDontNotifyOK();
			imgResource = flag ? R.drawable.rundontnotifyok : R.drawable.rundontnotifyok_disabled;
		}
		else {
			// Programming error.
			throw new RuntimeException("Unexpected");
		}
		
		// A state change fires onCheckedChanged, which writes the same value back into the
		// selector.
		if(prevChecked != flag)
			viewholder.item.setChecked(flag);
		viewholder.icon.setBackgroundResource(imgResource);
		return view;

	}
}
