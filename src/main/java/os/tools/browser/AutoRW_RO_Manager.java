/*
 * Works out which read-only mount points hold the files an operation touches, remounts them
 * read-write for the operation and read-only afterwards, and keeps a log file of the mount points
 * it remounted so an unfinished restore can be found later and offered to the user. The
 * constructor scans the mount table and fills the list of mount points to remount. mount(true,
 * ...) then remounts them and writes the log, and mount(false, ...) restores them and deletes the
 * log. The log file and the restored flag are static and shared by every instance.
 * checkUncompleteRemount must run before mount, because mount throws while the log file is null.
 */
package os.tools.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.IOException;
import java.util.Vector;

import os.tools.scriptmanager.R;
import os.tools.utils.MountInfo;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public class AutoRW_RO_Manager {

	private static final String LOG_TAG=AutoRW_RO_Manager.class.getName();
	
	/**
	 * Created on the first checkUncompleteRemount call. Each line of its text is one mount point
	 * left read-write.
	 */
	static FilerootAux logFile=null;
	/**
	 * Once true, later checkUncompleteRemount calls return at once without checking the log again.
	 */
	private static boolean restoredOK=false;
	synchronized static void setRestoredOK(boolean value){
		restoredOK=value;
	}
	/**
	 * Remounts each logged mount point read-only and deletes the log only if every one succeeds.
	 * On any failure it asks the user again.
	 */
	synchronized static void restoreLogFile(Context context){
		boolean allOK=true;
		try{
			String []putToRO=logFile.readText().split("\n");
			for (int i = 0; i < putToRO.length; i++) {
				if(!SystemTools.remountDevicesPath(putToRO[i], false)){
					allOK=false;
				}
			}
			if(allOK)
				logFile.delete();
		}catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.unablecompleteaction,Toast.LENGTH_SHORT ).show();
			allOK=false;
		}
		setRestoredOK(allOK);
		// restoredOK is now false, so checkUncompleteRemount reloads the log and shows the dialog
		// again. The user is asked until the restore succeeds or they discard the log.
		if(!allOK)
			checkUncompleteRemount(context);
	}
	
		
	public synchronized static void checkUncompleteRemount(final Context context){	
		if(logFile==null){
			FilerootAux.initFilerrot(context);
			logFile=new FilerootAux("/dev/.SMmountlog");
		}else if(restoredOK){
			return;
		}
		// Reload so that exists() reflects the file as it is now, not a cached state.
		logFile.reload();
		if(logFile.exists()){
			floatingDialog dialog = new floatingDialog(context);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.uncompleteremount);
			DialogInterface.OnClickListener liscener = new DialogInterface.OnClickListener() {
			     public final void onClick(DialogInterface dialog, int button) {
			      switch (button) {
			        case DialogInterface.BUTTON_POSITIVE:
			        	restoreLogFile(context);
			        	break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        	// The negative choice discards the log without remounting anything.
			        	logFile.delete();
			        	setRestoredOK(true);
			        	break;
			      }
			     }
			    };
			    dialog.setPositiveButton(android.R.string.yes, liscener);
				dialog.setNegativeButton(R.string.notrecomended, liscener);
				dialog.setCancelable(false);
				dialog.show();
		}else{
			setRestoredOK(true);
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so the mount table is read even when
	 * root mode is off.
	 */
	private final MountInfo []mountInfos=SystemTools.getMountInfo();
	private final Vector<String>restorableRODirs=new Vector<String>();
	
	/**
	 * Marks each not-yet-completed entry of dirs that lies under this mount and returns true if it
	 * marked any. completed must have at least dirs.size() entries, indexed in iteration order.
	 */
	private boolean checkAddingToRW_RO_Dirs(MountInfo mountInf,String dirPath, boolean isRO,Vector<? extends Fileroot> dirs, boolean []completed){
		boolean addToRO=false;
		if(dirs!=null){
			int contDir=0;
			for (Fileroot currentFile : dirs) {
				if(completed[contDir] || !checkFileDirIncludedOn(mountInf, dirPath, currentFile)){
					contDir++;
					continue;
				}
				completed[contDir]=true;
				contDir++;
				addToRO=true;
			}
		}
		return addToRO;
	}
	
	
	/**
	 * Only FilerootAux files can match. The resolved path matches if it starts with dirPath, which
	 * ends in "/", or equals the mount point. For mount "/system", "/system/app/x" and "/system"
	 * match but "/systemx" does not. Root "/" matches every absolute path.
	 */
	private boolean checkFileDirIncludedOn(MountInfo mountInf,String dirPath, Fileroot currentFile){
		boolean contained=false;
		if((currentFile instanceof FilerootAux) ){
			String currentFilePath=((FilerootAux)currentFile).getResolvedRealpath();
			if(currentFilePath.startsWith(dirPath) || currentFilePath.equals(mountInf.getMpoint())){
				contained=true;
			}
		}
		return contained;
	}
	
	private boolean checkAddingToRW_RO_Dir(MountInfo mountInf,String dirPath, boolean isRO, Fileroot dir){
		return dir!=null?checkFileDirIncludedOn(mountInf, dirPath, dir):false;
	}
	
	/**
	 * Outside root mode nothing is recorded, so needsRemounting returns false.
	 */
	public AutoRW_RO_Manager(Vector<? extends Fileroot> dirsToCopy, Fileroot dirSource,Fileroot dirTarget){
		if(!FilerootAux.getRootMode())
			return;
		int numberDirs=dirsToCopy!=null?dirsToCopy.size():0;
		boolean [] completedDirToCopy=new boolean[numberDirs];
		for (int i = 0; i < completedDirToCopy.length; i++) {
			completedDirToCopy[i]=false;
		}
		boolean completedSourceDir=false;
		boolean completedTargetDir=false;
		String mountInfoPath;
		// The scan runs from last to first, and each file is claimed by the first mount in this
		// order that contains it. With mounts "/" then "/system", "/system/app" is claimed by
		// "/system", and "/" then skips it.
		for (int i=mountInfos.length-1; i>=0; i--) {
			mountInfoPath=mountInfos[i].getMpoint();
			boolean isRO=mountInfos[i].getInfo().startsWith("RO ");
			mountInfoPath=mountInfoPath.equals("/")?mountInfoPath:mountInfoPath+"/";
			boolean adding=checkAddingToRW_RO_Dirs(mountInfos[i],mountInfoPath, isRO, dirsToCopy, completedDirToCopy);
			if(!completedSourceDir && checkAddingToRW_RO_Dir(mountInfos[i],mountInfoPath, isRO, dirSource)){
				completedSourceDir=true;
				adding=true;
			}
			if(!completedTargetDir && checkAddingToRW_RO_Dir(mountInfos[i],mountInfoPath, isRO, dirTarget)){
				completedTargetDir=true;
				adding=true;
			}
			// Read-write mounts still claim their files, so outer mounts skip those files, but
			// only read-only mounts are recorded.
			if(adding && isRO)
				restorableRODirs.add(mountInfos[i].getMpoint());
		}
	}
	
	private AutoRW_RO_Manager(){}
	
	public void mount (boolean remount, Activity activity){
		// Starting at try 0 allows up to three attempts (0, 1 and 2).
		mount(remount, activity, 0);
	}
	private void mount (boolean remount, final Activity activity, final int tries){
		for(int i=tries; i<=2; i++){
			if(logFile==null)//Can't checked if is allright
				throw new RuntimeException("Unexpected");
			boolean allRemounted=true;
			String remountedDevices="";
			for (String currentPoint : restorableRODirs) {
				if(SystemTools.remountDevicesPath(currentPoint, remount)){
					remountedDevices+=currentPoint+"\n";
				}else{
					//Can't do more. Only the system can do.
					allRemounted=false;
				}
			}
			// A true remount makes mounts read-write. Each attempt overwrites the log with the
			// mount points remounted in that attempt.
			if(remount){
				try {
					logFile.createWithText(remountedDevices);
				} catch (IOException  e) {
					throw new RuntimeException("Creating", e);
				}
			}else{
				// When restoring, the log is kept unless every mount succeeded, so
				// checkUncompleteRemount will find it.
				if(allRemounted)
					logFile.delete();
			}
			if(allRemounted)
				return;
			try{
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// After every attempt fails, the flag is cleared so checkUncompleteRemount does not return
		// early. The dialog is posted to the UI thread because this method sleeps and may run off
		// it.
		setRestoredOK(false);
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				checkUncompleteRemount(activity);					
			}
		});
	}
	
	public boolean needsRemounting(){
		return restorableRODirs.size()>0;
	}

	/**
	 * Maps the three buttons of a non-cancelable dialog to AlertResponse values passed to the
	 * subclass's onClick.
	 */
	public abstract static class Alert extends floatingDialog{
		public Alert(Context context) {
			super(context);
			setTitle(R.string.danger);
			setMessage(R.string.aboutromodify);
			DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					    AutoRW_RO_Manager.Alert.this.onClick(AutoRW_RO_Manager.AlertResponse.BRICK);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						AutoRW_RO_Manager.Alert.this.onClick(AutoRW_RO_Manager.AlertResponse.SAFE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						AutoRW_RO_Manager.Alert.this.onClick(AutoRW_RO_Manager.AlertResponse.CANCEL);
						break;
					default:
						throw new RuntimeException("Unexpected");
					}
				}
			};
			setPositiveButton(R.string.brick, listener);
			setNeutralButton(R.string.safeaction, listener);
			setNegativeButton(R.string.cancel, listener);
			setCancelable(false);
		}
	
		protected abstract void onClick(AutoRW_RO_Manager.AlertResponse response);
	
	}

	public enum AlertResponse{
		BRICK,
		SAFE,
		CANCEL;
	}
}
