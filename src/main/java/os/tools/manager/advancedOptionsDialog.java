/*
 * Builds a list dialog of advanced actions and runs the one the user taps. The constructor fills
 * `items` with localized labels, and `onClick` matches the tapped label against those same strings
 * rather than against a fixed index, because a migration entry may or may not sit at index 4. The
 * remount label and `systemMountModeRW` are read from the state of /system when the dialog is
 * built. "Manage addons" opens a second dialog listing the widgets add-on plus every plugin except
 * `PluginFileroot`, and each entry opens either an uninstall screen or the market.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Vector;

import os.tools.batch.batchListActivity;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.plugins.DummyPlugin;
import os.tools.plugins.PluginFileroot;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.scheduler.schedulerActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.ConfirmDialog;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

/**
 * Dialog with advanced options
 *
 */
public class advancedOptionsDialog extends floatingDialog implements DialogInterface.OnClickListener {

	private String[] items;

	/**
	 * Main Activity reference
	 */
	SMFragment mActivity;

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which){
		// Guards against a `which` past the label list, such as a button index.
		if (which < items.length){
			// Dispatch works by text equality with labels built from the same `getString` calls in
			// the constructor, so if two labels matched, the earlier branch would win.
			if (items[which].equals(mActivity.getString(R.string.configuration))){
				mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(),Preferences.class),RQ_ACTIVITY_PREFERENCES);				
			}
			else if (items[which].equals(mActivity.getString(R.string.viewlogs))){
				batchListActivity.selectLog(mActivity.getBaseContext());
			}
			else if (items[which].equals(mActivity.getString(R.string.scheduler))){
				schedulerActivity.launch(mActivity.getBaseContext());
			} else if(items[which].equals(otherPackageMigration)) {
				configScriptDB.migrate(mActivity.getBaseContext());
			} else if(items[which].equals(mActivity.getString(R.string.manageaddons))){
				manageAddons();
			} else if(items[which].equals(remount)){
				// Remounting needs the browse-as-root preference; otherwise the user is told so
				// and sent to the preferences screen.
				if (Preferences.getBrowseAsRoot(mActivity)) {
					new ConfirmDialog(mActivity.getBaseContext(),R.string.remount,remount+"?"){
						protected void onOKAction(){
							// Passes the opposite of the mode seen at construction: if /system was
							// rw, it asks for ro. A mount change made after the dialog was built
							// is not seen here.
							if(!SystemTools.remountDevicesPath("/system", !systemMountModeRW)) Toast.makeText(mActivity.getBaseContext(), R.string.unableremount, Toast.LENGTH_SHORT).show();
							// The title refresh only applies when the hosting fragment is a
							// `scriptManagerActivity`.
							if(mActivity instanceof scriptManagerActivity) ((scriptManagerActivity) mActivity).updateTitle();
						}
					}.show();
				}else{
					Toast.makeText(mActivity.getBaseContext(), R.string.browseasrootrequired, Toast.LENGTH_SHORT).show();
					mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(),Preferences.class),RQ_ACTIVITY_PREFERENCES);
				}
			}


		}
	}

	/**
	 * Request code for calling Preferences
	 */
	static public final int RQ_ACTIVITY_PREFERENCES=3;
	String remount;
	boolean systemMountModeRW;
	private String otherPackageMigration;
	boolean widgetsInstalled;

	/**
	 * Create the dialog with options for managing by advanced users
	 * @param activity parent activity
	 */
	public advancedOptionsDialog(SMFragment activity){
		super(activity.getBaseContext());
		mActivity=activity;

		// A non-null result adds the migration entry, making 6 slots instead of 5.
		boolean otherPackageProAds=(scriptManagerActivity.getOtherPackageProAds(mActivity.getBaseContext())!=null);
		widgetsInstalled = scriptManagerActivity.isInstalled(mActivity.getBaseContext(),"os.tools.smwidgets");
		items=new String[otherPackageProAds?6:5];

		systemMountModeRW=SystemTools.isMountedRW("/system");
		// The label names the target mode, so a /system mounted rw gives the "ro" text.
		remount=activity.getString(R.string.remountsystem,systemMountModeRW?"ro":"rw");
		otherPackageMigration=activity.getString(R.string.migrateDB,scriptManagerActivity.getOtherPackageNemonic(activity.getBaseContext()));

		items[0]=activity.getString(R.string.configuration);
		items[1]=activity.getString(R.string.viewlogs);
		items[2]=activity.getString(R.string.scheduler);
		items[3]=remount;

		// For example, with the other package present, items[4] is the migration entry and
		// items[5] is manage addons; without it, items[4] is manage addons.
		int lastIndex=4;
		if(otherPackageProAds){
			items[lastIndex++]=this.otherPackageMigration;
		}

		items[lastIndex++]=activity.getString(R.string.manageaddons);

		this.setItemsLarge(items,this);
	}

	/**
	 * @param installUninstall true for uninstall, false for install
	 * @param pkg package name to uninstall or install
	 */
	final void launcInstallUninstall(boolean installUninstall, String pkg) {
		// True opens the system uninstall screen through ACTION_DELETE on a "package:" URI; false
		// opens the market page for the package.
		if (installUninstall) {
			Uri uPkg = Uri.parse("package:" + pkg);
			Intent uninstall = new Intent(Intent.ACTION_DELETE, uPkg);
			uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(uninstall);
		} else {
			SystemTools.launchMarket(mActivity.getBaseContext(), pkg);
		}
	}

	/**
	 * display a dialog with registered plugins
	 */
	private void manageAddons() {
		Vector<PluginInterface> plugins = PluginManager.getPlugins();
		final Vector<PluginInterface> vector = new Vector<PluginInterface>();
		// `PluginFileroot` instances are kept out of the add-on list.
		for (PluginInterface pi : plugins) {
			if (!(pi instanceof PluginFileroot))
				vector.add(pi);
		}
		// Index 0 is reserved for the widgets entry, so option i maps to `vector.get(i - 1)`.
		String[] options = new String[vector.size() + 1];
		// place the widgets plugin as first item
		options[0] = mActivity.getString(this.widgetsInstalled?R.string.uninstallsmwidgets:R.string.installsmwidgets);
		int i = 1;
		for (PluginInterface pi : vector) {
			// A `DummyPlugin` shows its own description as an install entry; any other plugin is
			// labeled as an uninstall entry.
			options[i++] = (pi instanceof DummyPlugin)?
					pi.getSortDescription(mActivity.getBaseContext()) :
					mActivity.getString(R.string.uninstall_p, pi.getSortDescription(mActivity.getBaseContext()));
		}
		floatingDialog dialog = new floatingDialog(mActivity.getBaseContext());
		dialog.setTitle(R.string.manageaddons);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (which == 0) {
					launcInstallUninstall(widgetsInstalled, "os.tools.smwidgets");
				} else {
					PluginInterface pi = vector.get(which - 1);
					// Non-dummy plugins are uninstalled, while dummy ones lead to a market install
					// of their package.
					launcInstallUninstall(!(pi instanceof DummyPlugin), pi
							.getPackageName());
				}

			}
		});
		dialog.show();
	}

}
