package os.tools.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import os.tools.filterscript.configScriptFlags;
import os.tools.scriptmanager.R;

/**
 * Row of seven scriptOption toggles bound to one configScriptFlags value. A click flips one flag
 * and redraws its icon, then the whole flags int goes to the listener.
 */
public final class scriptFlagSelector extends LinearLayout implements View.OnClickListener {

	/**
	 * Indices into options. They must match the order the views are stored in init.
	 */
	private static final int NCHECKS = 7;
	private static final int Vrunfavorite = 0;
	private static final int Vrunasroot = 1;
	private static final int Vrunatboot = 2;
	private static final int Vrunnetwork = 3;
	private static final int VrunWakeLock = 4;
	private static final int Vrunnotify = 5;
	private static final int VrundontNotifyOK = 6;


	scriptFlagSelector$onNewFlagsListener listener;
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

	private void init(Context context) {
		flags = new configScriptFlags(0);
		options = new scriptOption[NCHECKS];
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.scriptoptions, this);
		// Slot order here must agree with the V* constants, since the text setters and setNotify
		// index by them.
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
		
		// Only the labels are hidden. Icons and click handling stay active.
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
		// Draws every icon from a zero value, which also hides the dontNotifyOK option because
		// notify starts off.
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
			// With wake locks off in preferences, the flag is left unchanged and only a toast is
			// shown.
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
		
		// Runs after every click, including help and a refused wake-lock toggle, so the listener
		// can receive unchanged flags.
		if(listener != null)
			listener.onNewFlags(flags.getFlags());
	}
	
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
	
	protected final void setRunWakeLock(boolean value) {
		// With wake locks disabled in preferences the value is ignored. The icon then shows
		// whatever bit is already stored.
		if(Preferences.getWakeLockEnabled(getContext()))
			flags.setRunWakeLock(value);
		scriptOption option = (scriptOption)findViewById(R.id.VrunWakeLock);
		option.setImageResource(flags.getRunWakeLock() ? R.drawable.runwakelock : R.drawable.runwakelock_disabled);
	}
	
	protected final void setNotify(boolean value) {
		flags.setNotify(value);
		// The dontNotifyOK option is visible only while notify is on. Its own bit is kept as is
		// while hidden.
		options[VrundontNotifyOK].setVisibility(flags.getNotify() ? VISIBLE : GONE);
		options[Vrunnotify].setImageResource(flags.getNotify() ? R.drawable.runnotify : R.drawable.runnotify_disabled);
	}
	
	protected final void setDontNotifyOK(boolean value) {
		flags.setDontNotifyOK(value);
		options[VrundontNotifyOK].setImageResource(flags.getDontNotifyOK() ? R.drawable.rundontnotifyok : R.drawable.rundontnotifyok_disabled);
	}
	
	private void helpOptions() {
		new scriptFlagSelector$scriptFlagSelectorDialog(this, getContext()).show();
	}
	
	public final void setFlags(int flags) {
		// The raw int is stored first and each setter then redraws from it. A wake-lock bit in the
		// input survives here even when the preference is off.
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
		// Bits: 1 root, 2 network, 4 favorite, 8 boot, 32 wake lock, 64 notify, 128 dontNotifyOK.
		// Any other value, such as 16, is ignored. The listener is not called from here.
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

	public final void setOnNewFlagsListener( scriptFlagSelector$onNewFlagsListener l) {
		listener = l;
	}


}
