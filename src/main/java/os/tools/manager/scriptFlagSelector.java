/*
 * Shows the seven script flags as a row of icon options and keeps them in step with one
 * configScriptFlags value. A click on an option flips its bit through a setter, which redraws that
 * option's icon, and then the whole int is passed to the onNewFlagsListener. The help option opens
 * a legend dialog that lists the same flags as checkboxes. Each checkbox change goes back through
 * onFlagChanged and the same setters, and the listener hears those changes only when OK is
 * pressed. setFlags loads a value from outside and redraws every option.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import os.tools.filterscript.configScriptFlags;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

public final class scriptFlagSelector extends LinearLayout implements View.OnClickListener {

	/**
	 * Number of option views; init fills exactly this many slots, and the loops over options
	 * expect every slot to hold a view.
	 */
	private static final int NCHECKS = 7;
	/**
	 * Indexes into options. Each must match the slot that init fills from the view id of the same
	 * name, or setText and setNotify would act on the wrong option.
	 */
	private static final int Vrunfavorite = 0;
	private static final int Vrunasroot = 1;
	private static final int Vrunatboot = 2;
	private static final int Vrunnetwork = 3;
	private static final int VrunWakeLock = 4;
	private static final int Vrunnotify = 5;
	private static final int VrundontNotifyOK = 6;


	/**
	 * Null until setOnNewFlagsListener is called; both places that use it check for null first.
	 */
	onNewFlagsListener listener;
	/**
	 * Holds the current bits; icons and dialog rows are drawn from it, never read back from the
	 * views.
	 */
	configScriptFlags flags;
	scriptOption options[];

	public scriptFlagSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public scriptFlagSelector(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates the seven options into this layout and sends their clicks and the help view's
	 * clicks to onClick. With the hide-options preference on, the labels are hidden and only the
	 * icons remain; otherwise each option gets its label. setFlags(0) must come after inflation,
	 * since the setters look up the option views. It clears every bit, draws each icon in its
	 * disabled form and hides the don't-notify-OK option.
	 */
	private void init(Context context) {
		flags = new configScriptFlags(0);
		options = new scriptOption[NCHECKS];
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.scriptoptions, this);
		options[0] = (scriptOption) view.findViewById(R.id.Vrunfavorite);
		options[1] = (scriptOption) view.findViewById(R.id.Vrunasroot);
		options[2] = (scriptOption) view.findViewById(R.id.Vrunatboot);
		options[3] = (scriptOption) view.findViewById(R.id.Vrunnetwork);
		options[4] = (scriptOption) view.findViewById(R.id.VrunWakeLock);
		options[5] = (scriptOption) view.findViewById(R.id.Vrunnotify);
		options[6] = (scriptOption) view.findViewById(R.id.VrundontNotifyOK);
		for(int i=0; i<options.length; i++)
			options[i].setOnClickListener(this);
		view.findViewById(R.id.help).setOnClickListener(this);
		
		if(Preferences.getHideScriptOptions(context)) {
			for(int i=0; i<options.length; i++)
				options[i].setTextVisibility(View.GONE);
		}
		else {
			options[Vrunfavorite].setText(R.string.sortfavorite);
	        options[Vrunasroot].setText(R.string.sortrunasroot);
	        options[Vrunatboot].setText(R.string.sortrunatboot);
	        options[Vrunnetwork].setText(R.string.sortrunontnet);
	        options[VrunWakeLock].setText(R.string.sortrunwakelock);
	        options[Vrunnotify].setText(R.string.sortrunnotify);
	        options[VrundontNotifyOK].setText(R.string.sortrundontnotifyok);
		}
		this.setFlags(0);
		
		listener = null;	
	}
	
	@Override
	public final void onClick(View view) {
		switch(view.getId()) {
		case R.id.Vrunnetwork:
			setRunAtNetwork(!flags.getRunAtNetwork());
			break;
		case R.id.Vrunatboot:
			setRunAtBoot(!flags.getRunAtBoot());
			break;
		case R.id.Vrunasroot:
			setRunAsRoot(!flags.getRunAsRoot());
			break;
		case R.id.VrunWakeLock:
			if(Preferences.getWakeLockEnabled(getContext()))
				setRunWakeLock(!flags.getRunWakeLock());
			else
				Toast.makeText(getContext(), R.string.pleaseenablewakelock, Toast.LENGTH_LONG).show();
			break;
		case R.id.Vrunfavorite:
			setFavorite(!flags.getFavorite());
			break;
		
		case R.id.Vrunnotify:
			setNotify(!flags.getNotify());
			break;
		case R.id.VrundontNotifyOK:
			setDontNotifyOK(!flags.getDontNotifyOK());
			break;
			
		case R.id.help:
			this.helpOptions();
			break;
		}
		
		if(listener != null)
			listener.onNewFlags(flags.getFlags());
	}
	
	/**
	 * Each setter stores one bit and then redraws that option's icon from the stored value, so the
	 * icon shows what flags actually holds.
	 */
	protected final void setRunAsRoot(boolean value) {
		flags.setRunAsRoot(value);
		scriptOption option = (scriptOption)findViewById(R.id.Vrunasroot);
		option.setImageResource(flags.getRunAsRoot() ? R.drawable.runasroot : R.drawable.runasroot_disabled);
	}
	
	protected final void setFavorite(boolean value) {
		flags.setFavorite(value);
		scriptOption option = (scriptOption)findViewById(R.id.Vrunfavorite);
		option.setImageResource(flags.getFavorite() ? R.drawable.runfavorite : R.drawable.runfavorite_disabled);
	}
	
	protected final void setRunAtBoot(boolean value) {
		flags.setRunAtBoot(value);
		scriptOption option = (scriptOption)findViewById(R.id.Vrunatboot);
		option.setImageResource(flags.getRunAtBoot() ? R.drawable.runatboot : R.drawable.runatboot_disabled);
	}
	
	protected final void setRunAtNetwork(boolean value) {
		flags.setRunAtNetwork(value);
		scriptOption option = (scriptOption)findViewById(R.id.Vrunnetwork);
		option.setImageResource(flags.getRunAtNetwork() ? R.drawable.runnetwork : R.drawable.runnetwork_disabled);
	}
	
	/**
	 * With the wake lock preference off, the bit is left as it was whatever value is passed. The
	 * icon is still redrawn from the stored bit, so a wake lock bit loaded by setFlags still shows
	 * while the preference is off.
	 */
	protected final void setRunWakeLock(boolean value) {
		if(Preferences.getWakeLockEnabled(getContext()))
			flags.setRunWakeLock(value);
		scriptOption option = (scriptOption)findViewById(R.id.VrunWakeLock);
		option.setImageResource(flags.getRunWakeLock() ? R.drawable.runwakelock : R.drawable.runwakelock_disabled);
	}
	
	/**
	 * Shows the don't-notify-OK option only while notify is on; hiding it does not clear its own
	 * bit.
	 */
	protected final void setNotify(boolean value) {
		flags.setNotify(value);
		options[VrundontNotifyOK].setVisibility(flags.getNotify() ? VISIBLE : GONE);
		options[Vrunnotify].setImageResource(flags.getNotify() ? R.drawable.runnotify : R.drawable.runnotify_disabled);
	}
	
	protected final void setDontNotifyOK(boolean value) {
		flags.setDontNotifyOK(value);
		options[VrundontNotifyOK].setImageResource(flags.getDontNotifyOK() ? R.drawable.rundontnotifyok : R.drawable.rundontnotifyok_disabled);
	}
	
	private void helpOptions() {
		new scriptFlagSelector.scriptFlagSelectorDialog(this, getContext()).show();
	}
	
	/**
	 * Replaces the whole value, then calls every setter with its own bit so that each icon and the
	 * don't-notify-OK visibility match it; the listener is not told. Example: setFlags(64|128)
	 * keeps notify and don't-notify-OK on, shows that option, and draws the other five icons
	 * disabled.
	 */
	public final void setFlags(int flags) {
		this.flags.set(flags);
		setRunAsRoot(this.flags.getRunAsRoot());
		setRunAtBoot(this.flags.getRunAtBoot());
		setRunAtNetwork(this.flags.getRunAtNetwork());
		setRunWakeLock(this.flags.getRunWakeLock());
		setFavorite(this.flags.getFavorite());
		setNotify(this.flags.getNotify());
		setDontNotifyOK(this.flags.getDontNotifyOK());
	}

	// flag is a single bit of the script flags value
	public final void onFlagChanged(int flag, boolean checked) {
		// Maps a bit to its setter: 1 root, 2 network, 4 favorite, 8 boot, 32 wake lock, 64
		// notify, 128 don't-notify-OK. Any other value, such as 16 or 0, does nothing. Unlike
		// onClick it does not tell the listener, which is why the dialog's OK button does.
		// Example: onFlagChanged(64, false) clears notify and hides the don't-notify-OK option.
		switch(flag) {
		case 1:
			setRunAsRoot(checked);
			break;
		case 8:
			setRunAtBoot(checked);
			break;
		case 2:
			setRunAtNetwork(checked);
			break;
		case 32:
			setRunWakeLock(checked);
			break;
		case 4:
			setFavorite(checked);
			break;
		case 64:
			setNotify(checked);
			break;
		case 128:
			setDontNotifyOK(checked);
			break;
		}
	}
	
	public final int getFlags() {
		return flags.getFlags();
	}

	public final void setOnNewFlagsListener( onNewFlagsListener l) {
		listener = l;
	}

	/** Told the whole flags value after each change made on the selector. */
	public interface onNewFlagsListener {
		void onNewFlags(int flags);
	}

	/**
	 * Legend dialog whose checkable rows are labelled from the scriptmoreptions string array. It
	 * holds the selector so that the rows can read and change its flags directly.
	 */
	static class scriptFlagSelectorDialog extends floatingDialog {

		final scriptFlagSelector selector;

		scriptFlagSelectorDialog(scriptFlagSelector selector, Context context) {
			super(context);
			this.selector = selector;
			this.setTitle(R.string.legend);
		
			Context dcontext = getContext();
			LayoutInflater layoutinflater = (LayoutInflater)dcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			this.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The rows changed the selector's flags one by one; its listener hears them now.
					if(scriptFlagSelectorDialog.this.selector.listener != null)
						scriptFlagSelectorDialog.this.selector.listener.onNewFlags(scriptFlagSelectorDialog.this.selector.getFlags());
				}
			});
			this.setAdapter(new scriptFlagSelector.scriptFlagSelectorDialog.iconTextAdapter(this, dcontext, R.id.item, dcontext.getResources().getStringArray(R.array.scriptmoreptions)), null);
		}

		/**
		 * Builds one checkbox-and-icon row per label and finds a row's flag by comparing its label
		 * with the flag name strings. Each entry in the array must equal one of those strings, or
		 * getView and onCheckedChanged throw.
		 */
		static class iconTextAdapter extends ArrayAdapter implements
				android.widget.CompoundButton.OnCheckedChangeListener {

			final scriptFlagSelector.scriptFlagSelectorDialog dialog;
			/**
			 * Wake lock preference, read once when the adapter is built; a change made while the
			 * dialog is open is not seen.
			 */
			boolean wakeEnable;

			@Override
			public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
			{
				Context context = getContext();
		
				// getView sets the checkbox text before it calls setChecked, so the text names the
				// row whose box changed; the icon is reached through the checkbox tag.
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
					// Makes the don't-notify-OK box enabled only while notify is checked, but only
					// among rows currently attached to the list; a row bound later takes its state
					// from the selector in getView.
					ListView listview = this.dialog.getItems();
					for ( int i=0; i<listview.getChildCount(); i++) {
						View v = listview.getChildAt(i);
						ViewHolder viewholder = (ViewHolder)v.getTag();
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
				this.dialog.selector.onFlagChanged(flagChanged, flag);
			}
	
			public iconTextAdapter(scriptFlagSelector.scriptFlagSelectorDialog dialog,
										Context context, int i, String[]arr) {
				super(context, i, arr);
				this.dialog = dialog;
				this.wakeEnable = Preferences.getWakeLockEnabled(context);
			}

			@Override
			public View getView(int i, View view, ViewGroup viewgroup) {
				ViewHolder viewholder = null;
				Context context = getContext();
				// Recycles row views. A new row stores its ViewHolder as the view tag and its icon
				// as the checkbox tag, which onCheckedChanged reads.
				if(view == null) {
					viewholder = new ViewHolder();
					LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutinflater.inflate(R.layout.iconcheck_row, viewgroup, false);
					viewholder.item = (CheckBox)view.findViewById(R.id.item);
					viewholder.icon = (ImageView)view.findViewById(R.id.icon);
					viewholder.item.setOnCheckedChangeListener(this);
					viewholder.item.setTag(viewholder.icon);
					view.setTag(viewholder);
				} else {
					viewholder = (ViewHolder)view.getTag();
				}
		
				int imgResource;
				boolean flag = false;
				String item = (String)getItem(i);
				viewholder.item.setText(item);
				// Reset because a recycled row may have been disabled while it was the wake lock
				// or don't-notify-OK row.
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
					// The wake lock row can only be changed while the preference is on.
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
					// Enabled only while notify is on, matching the hidden option on the selector.
					viewholder.item.setEnabled(this.dialog.selector.flags.getNotify());
					flag = this.dialog.selector.flags.getDontNotifyOK();
					imgResource = flag ? R.drawable.rundontnotifyok : R.drawable.rundontnotifyok_disabled;
				}
				else {
					// Programming error.
					throw new RuntimeException("Unexpected");
				}
		
				// The text is already set, so if this fires onCheckedChanged it resolves this row
				// and writes back the value just read from the selector, which leaves the flags
				// unchanged.
				if(prevChecked != flag)
					viewholder.item.setChecked(flag);
				viewholder.icon.setBackgroundResource(imgResource);
				return view;

			}

			/** The checkbox and icon of one row. */
			class ViewHolder {
				CheckBox item;
				ImageView icon;
			}
		}
	}
}
