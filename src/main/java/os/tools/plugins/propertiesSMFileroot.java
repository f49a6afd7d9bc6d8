/*
 * Builds a file-properties view that shows the file's permission string, size, date, owner and
 * group, plus twelve checkboxes for the mode bits. recPerms holds the mode last read from the
 * file, and actualPerms holds the mode built from the checkboxes. The caller's apply button is
 * enabled only while the two differ. Applying runs chmod, asking first about remounting when
 * AutoRW_RO_Manager says the file needs it. The md5 button shows a hash for a file, or the total
 * size for a directory, once.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.scriptmanager.R;
import os.tools.utils.Unpacker;

public class propertiesSMFileroot implements View.OnClickListener{
	private final View rootView;
	CheckBox ur;
	CheckBox gr;
	CheckBox or;
	CheckBox uw;
	CheckBox gw;
	CheckBox ow;
	CheckBox ux;
	CheckBox gx;
	CheckBox ox;
	CheckBox su;
	CheckBox sg;
	CheckBox ss;
	private TextView permissions;
	private TextView size;
	private TextView time;
	private TextView owner;
	private TextView group;
	private Button md5;
	private TextView md5Value;
	Button apply;
	Context parent;
	private final Fileroot file;
	int recPerms,actualPerms;
	/**
	 * If chmod fails, both fields are left as they were, so apply stays enabled for a retry. On
	 * success the file is reloaded and both fields are reset to its new mode. loadData then
	 * redraws the view and disables apply.
	 */
	final void setPermisions(){
		if(!file.chmod(actualPerms))
			Toast.makeText(parent, parent.getString(R.string.unablechangepermissions,file.getName()),Toast.LENGTH_SHORT).show();
		else{
			file.reload();
			actualPerms=file.getPermisions();
			recPerms=actualPerms;
			loadData();
		}
	}
	/**
	 * Private; callers use getNewPropertiesSMFileroot, which returns only the inflated view. The
	 * instance lives on through the listeners attached to it.
	 */
	private propertiesSMFileroot(final Context context,Fileroot file,
			Button apply) {
		this.apply=apply;
		parent=context;
		this.file=file;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.propertiessmfileroot, null);
		ur=(CheckBox) rootView.findViewById(R.id.ur);
		gr=(CheckBox) rootView.findViewById(R.id.gr);
		or=(CheckBox) rootView.findViewById(R.id.or);
		uw=(CheckBox) rootView.findViewById(R.id.uw);
		gw=(CheckBox) rootView.findViewById(R.id.gw);
		ow=(CheckBox) rootView.findViewById(R.id.ow);
		ux=(CheckBox) rootView.findViewById(R.id.ux);
		gx=(CheckBox) rootView.findViewById(R.id.gx);
		ox=(CheckBox) rootView.findViewById(R.id.ox);
		su=(CheckBox) rootView.findViewById(R.id.su);
		sg=(CheckBox) rootView.findViewById(R.id.sg);
		ss=(CheckBox) rootView.findViewById(R.id.ss);
		permissions=(TextView) rootView.findViewById(R.id.permissions);
		size=(TextView) rootView.findViewById(R.id.size);
		time=(TextView) rootView.findViewById(R.id.time);
		owner=(TextView) rootView.findViewById(R.id.owner);
		group=(TextView) rootView.findViewById(R.id.group);
		md5=(Button) rootView.findViewById(R.id.computemd5);
		md5Value=(TextView) rootView.findViewById(R.id.md5value);
		// Both fields start equal, so apply starts disabled.
		actualPerms=recPerms=file.getPermisions();
		loadData();
		setActions();
	}
	public static View getNewPropertiesSMFileroot(Context context, Fileroot file,
			Button apply){
		return new propertiesSMFileroot(context, file, apply).rootView;
	}
	private void loadData(){
		permissions.setText(parent.getString(R.string.attribs)+": "+file.getPermisionsStr());
		size.setText(parent.getString(R.string.attrsize)+": "+file.getFormatedSize());
		time.setText(parent.getString(R.string.attrdate)+": "+file.getDate());
		owner.setText(parent.getString(R.string.attrowner)+": "+file.getUid());
		group.setText(parent.getString(R.string.attrgroup)+": "+file.getGid());
		// When this runs again after setPermisions, each setChecked fires the listener and
		// recomputes actualPerms from partly updated boxes. Once all twelve are set, the result
		// matches recPerms. For mode 0644, only ur, uw, gr and or end up checked.
		ur.setChecked(Fileroot.isS_IRUSR(recPerms));
		gr.setChecked(Fileroot.isS_IRGRP(recPerms));
		or.setChecked(Fileroot.isS_IROTH(recPerms));
		uw.setChecked(Fileroot.isS_IWUSR(recPerms));
		gw.setChecked(Fileroot.isS_IWGRP(recPerms));
		ow.setChecked(Fileroot.isS_IWOTH(recPerms));
		ux.setChecked(Fileroot.isS_IXUSR(recPerms));
		gx.setChecked(Fileroot.isS_IXGRP(recPerms));
		ox.setChecked(Fileroot.isS_IXOTH(recPerms));
		su.setChecked(Fileroot.isS_ISUID(recPerms));
		sg.setChecked(Fileroot.isS_ISGID(recPerms));
		ss.setChecked(Fileroot.isS_ISVTX(recPerms));
		// Set last, so it overrides whatever the listener calls above left enabled.
		apply.setEnabled(false);
		// The same button is labelled for size on a directory and for MD5 on a file, matching
		// computeMd5's two branches.
		md5.setText(file.isDirectory()?R.string.size:R.string.zt_md5);
	}
	private void setActions(){
		CompoundButton.OnCheckedChangeListener ocl=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// rebuild the POSIX mode bits from the checkboxes
				actualPerms=0;
				if(ur.isChecked())
					actualPerms|=Fileroot.S_IRUSR;
				if(gr.isChecked())
					actualPerms|=Fileroot.S_IRGRP;
				if(or.isChecked())
					actualPerms|=Fileroot.S_IROTH;
				if(uw.isChecked())
					actualPerms|=Fileroot.S_IWUSR;
				if(gw.isChecked())
					actualPerms|=Fileroot.S_IWGRP;
				if(ow.isChecked())
					actualPerms|=Fileroot.S_IWOTH;
				if(ux.isChecked())
					actualPerms|=Fileroot.S_IXUSR;
				if(gx.isChecked())
					actualPerms|=Fileroot.S_IXGRP;
				if(ox.isChecked())
					actualPerms|=Fileroot.S_IXOTH;
				if(su.isChecked())
					actualPerms|=Fileroot.S_ISUID;
				if(sg.isChecked())
					actualPerms|=Fileroot.S_ISGID;
				if(ss.isChecked())
					actualPerms|=Fileroot.S_ISVTX;
				// Compares against the loaded mode, not the last state. Checking ox on 0644 gives
				// 0645 and enables apply; unchecking it gives 0644 again and disables apply.
				apply.setEnabled(actualPerms==recPerms?false:true);
			}
		};
		ur.setOnCheckedChangeListener(ocl);
		gr.setOnCheckedChangeListener(ocl);
		or.setOnCheckedChangeListener(ocl);
		uw.setOnCheckedChangeListener(ocl);
		gw.setOnCheckedChangeListener(ocl);
		ow.setOnCheckedChangeListener(ocl);
		ux.setOnCheckedChangeListener(ocl);
		gx.setOnCheckedChangeListener(ocl);
		ox.setOnCheckedChangeListener(ocl);
		su.setOnCheckedChangeListener(ocl);
		sg.setOnCheckedChangeListener(ocl);
		ss.setOnCheckedChangeListener(ocl);
		apply.setOnClickListener(this);
		md5.setOnClickListener(this);
	}
	/**
	 * Runs on the click's thread, so hashing a large file or summing a big directory blocks until
	 * it finishes.
	 */
	private void computeMd5(){
		String md5;
		if(this.file.isDirectory()){
			long size=file.du();
			md5="SIZE:\n"+FileUtils.byteCountToDisplaySize(size);
		}else{
			try {
				md5 = Unpacker.getMd5File(file);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure, the exception message is shown in place of the hash, still under the
				// MD5 heading.
				md5=e.getMessage();
			}
			md5="MD5:\n"+md5;
		}
		md5Value.setText(md5);
		// The button is hidden, so each view computes the value at most once.
		this.md5.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		// apply belongs to the caller and is not part of the inflated layout, so the clicked view
		// is matched by id.
		final int id=v.getId();
		if(id==apply.getId()){
			// Only the file is given to the manager; both other arguments are null.
			final AutoRW_RO_Manager manager=new AutoRW_RO_Manager(null, null, file);
			if(manager.needsRemounting()){
				(new AutoRW_RO_Manager.Alert(parent) {
					@Override
					protected void onClick(AutoRW_RO_Manager.AlertResponse action) {
						switch (action) {
							case BRICK:
								// The mount call with true runs before chmod, and the one with
								// false runs after it. parent must be an Activity for these casts
								// to succeed.
								manager.mount(true, (Activity) parent);
								setPermisions();
								manager.mount(false, (Activity) parent);
								break;
							case SAFE:
								setPermisions();
								break;
							// Any other response closes the alert without changing permissions,
							// leaving apply enabled.
							default:
								break;
						}
					}
				}).show();
			}else
				setPermisions();
		}else if(id==md5.getId()){
			computeMd5();
		}
	}
}
