/*
 * Runs a batch copy, move, link or delete over a vector of Fileroot entries on a worker thread,
 * while a horizontal progress dialog shows per-file and per-byte progress. A caller picks the
 * action with one of the set methods and then calls show. In root mode, show may first raise a
 * read-only remount alert; otherwise it shows the progress dialog. start needs the dialog built by
 * onCreate to exist. The worker drives a small state machine for each file and asks the user when
 * a name clashes. At the end it reports failures, rereads the destination or hands copied files to
 * the restore callback. The outer object, the worker and the dialog share the selection,
 * destination and failure list, guarded by the outer instance's monitor.
 */
package os.tools.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Vector;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.FilerootException;
import os.tools.browser.ProgressStatus;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;
import os.tools.utils.InputDialog;

/**
 * Also receives ProgressStatus callbacks from Fileroot.copyTo, because this object is passed to
 * it, and forwards them to the progress dialog.
 */
public class modifyFiles implements ProgressStatus{
    private static final String LOG_TAG = modifyFiles.class.getName();
    scriptManagerActivity parent;
    /**
     * NONE stays until a set method runs. COPY_RESTORE copies like COPY but also collects each
     * copied destination for the onReadableFile callback.
     */
    enum Action{NONE,COPY,MOVE,DELETE,LINK,COPY_RESTORE};
    /**
     * Queue consumed from the front by the worker. While it is non-null, setAction refuses a new
     * operation. cancel empties it, and it is nulled when the operation finishes or the remount
     * alert is cancelled.
     */
    Vector selectedFiles;
    Fileroot destDir;
    /**
     * Selection size captured in setAction and used as the progress bar maximum; processFile
     * advances the bar by one for each entry it handles.
     */
    private int maxFiles;
    boolean removeConfig=false;
    /**
     * The one progress dialog, reused by onCreate until the worker's final UI step nulls it;
     * isModifing tests it.
     */
    ProgressDialogCopy dialog=null;
    int Id;
    Action action=Action.NONE;
    boolean tesst=false;
    MyProgressThread progressThread;
    externalROModifierIface.onReadableFile onReadableFile;
    
    /**
     * Non-null only in root mode when the affected directories need remounting; the worker mounts
     * them writable before the loop and back afterwards.
     */
    AutoRW_RO_Manager restorableRODirs;
    private int IdAlertRO;
    
    /**
     * Must run before show, start or the worker, which all use parent and the two dialog ids.
     */
    public void setParent(scriptManagerActivity aParent,int Id,int IdAlertRO) {
        parent = aParent;
        this.Id = Id;
        this.IdAlertRO = IdAlertRO;
    }
    /**
     * Returns the existing dialog when there is one. Otherwise dialog is null here, so the
     * constructor gets no previous dialog and starts from its default title and message.
     */
    public Dialog onCreate() {
        if(dialog!=null)
            return dialog;
        return dialog = new ProgressDialogCopy(this,dialog);
    }

    /**
     * BRICK keeps restorableRODirs, so the worker remounts. SAFE drops it, so the operation runs
     * without remounting. CANCEL abandons the operation by clearing the selection and callback, so
     * a later set call is accepted.
     */
    public Dialog onCreateRoAlert() {
        return new AutoRW_RO_Manager.Alert(parent.getBaseContext()){
            protected void onClick(AutoRW_RO_Manager.AlertResponse response) {
                
                switch(response){
                case BRICK:
                    parent.showDialog(Id);
                    break;
                case SAFE:
                    restorableRODirs = null;
                    parent.showDialog(Id);
                    break;
                case CANCEL:
                    selectedFiles = null;
                    restorableRODirs = null;
                    onReadableFile   = null;
                    break;
                }      
            }};

    }

    /**
     * Rejects a new action while a previous selection or remount state is still pending, and
     * rejects null input. removeConfig is reset so that only setDelete can enable it.
     */
    private void setAction(Vector selectedFiles,Fileroot destDir,Action action) {
        if(this.selectedFiles!=null)
            throw new RuntimeException("Unexpected");
        if(restorableRODirs!=null)
            throw new RuntimeException("Unexpected");
        if(selectedFiles==null)
            throw new RuntimeException("Unexpected");
        if(destDir==null)
            throw new RuntimeException("Unexpected");
        this.selectedFiles = selectedFiles;
        this.destDir = destDir;
        maxFiles     = selectedFiles.size();
        this.action  = action;
        this.removeConfig = false;
    }
    public void setCopy(Vector selectedFiles,Fileroot destDir) {
        setAction(selectedFiles,destDir,Action.COPY);
    }
    /**
     * The callback is stored before setAction, so it is set even when setAction then throws.
     */
    public void setCopyRestore(Vector selectedFiles,Fileroot destDir,externalROModifierIface.onReadableFile onReadableFile){
        if(onReadableFile==null)
            throw new RuntimeException("null param");
        this.onReadableFile = onReadableFile;
        setAction(selectedFiles,destDir,Action.COPY_RESTORE);
    }
    public void setMove(Vector selectedFiles,Fileroot destDir) {
        setAction(selectedFiles,destDir,Action.MOVE);
    }
    public void setLink(Vector selectedFiles,Fileroot destDir) {
            setAction(selectedFiles,destDir,Action.LINK);
    }    
    public void setDelete(final Vector selectedFiles,Fileroot destDir,final boolean removeConfig) {
        setAction(selectedFiles,destDir,Action.DELETE);
        // Set after setAction because setAction resets it to false.
        this.removeConfig = removeConfig;
    }
    
    /**
     * In root mode this builds a remount manager from the entries that will disappear (old) and
     * the directory that will be written (new). DELETE passes only the selection, COPY and LINK
     * only the destination, and MOVE both. It is discarded when nothing needs remounting. Outside
     * root mode it stays null, as setAction required.
     */
    public void show() {
        if(FilerootAux.getRootMode()){
            switch (action){
            case COPY:
            case LINK:
                restorableRODirs = new AutoRW_RO_Manager((Vector)null/*oldFiles*/,destDir/*newFiles*/,null);
                break;
            case MOVE:
                restorableRODirs = new AutoRW_RO_Manager(selectedFiles/*oldFiles*/,destDir/*newFiles*/,null);
                break;
            case DELETE:
                restorableRODirs = new AutoRW_RO_Manager(selectedFiles/*oldFiles*/,(Fileroot)null/*newFiles*/,null);
                break;
            case COPY_RESTORE:
                restorableRODirs = new AutoRW_RO_Manager((Vector)null/*oldFiles*/,destDir/*newFiles*/,null);
                // A restore copy must target a directory that is already writable; otherwise this
                // throws.
                if(restorableRODirs.needsRemounting())
                    throw new RuntimeException("Unexpected");
                break;
            default:
                throw new RuntimeException("Unexpected "+action);
            }
            if(!restorableRODirs.needsRemounting())
                restorableRODirs = null;
        }
        if(restorableRODirs!=null)
            parent.showDialog(IdAlertRO);
        else
            parent.showDialog(Id);
    }
    /**
     * Starts a worker only when none is running. The previous thread is passed so that one left in
     * an unfinished state resumes from its status, names and failure list.
     */
    public void start() {
        if(progressThread==null ||
           !progressThread.isAlive()){
            dialog.setMaxFiles(maxFiles);
            progressThread = new MyProgressThread( this , progressThread );
            progressThread.start();
        }
     }

    /**
     * Called on the worker thread during copyTo; the dialog posts the view changes itself.
     */
    @Override
    public void setProcessingFile(String file) {
        dialog.setProcessingFile(file);
    }

    @Override
    public void setProcessingFile(String file, long fSize) {
        dialog.setProcessingFile(file, fSize);
    }

    @Override
    public void setFileProgress(long copiedSize) {
        dialog.setFileProgress(copiedSize);
    }

    /**
     * True from the first onCreate until the worker's final UI runnable nulls the dialog.
     */
    public boolean isModifing() {
        return dialog != null;
    }
    
    /**
     * GET_FILE takes the next entry, TEST_DEST checks for a name clash, EXEC_COMMAND and
     * EXEC_COMMAND_OVERWRITE perform the action, ASK_NEWNAME blocks for the user, DOFINISH posts
     * the summary and FINISHED ends the loop.
     */
    enum TStatus{GET_FILE,FINISHED,TEST_DEST,EXEC_COMMAND,EXEC_COMMAND_OVERWRITE,ASK_NEWNAME,DOFINISH};
    class MyProgressThread extends Thread {

        String destName;
        Fileroot org;
        Fileroot dest;
        TStatus status=TStatus.GET_FILE;
        /**
         * Real paths of entries that could not be processed, listed in the final error dialog.
         */
        Vector failActionFiles;
        /**
         * Used only by COPY_RESTORE: destinations that were copied successfully.
         */
        Vector destFiles;
        boolean canceled=false;
        public MyProgressThread( modifyFiles files, MyProgressThread prevThread) {
            setName("MyProgressThread");
            // State is taken over only from a thread that has not reached FINISHED; otherwise the
            // run starts afresh with an empty failure list.
            if(prevThread!=null && prevThread.status!=TStatus.FINISHED){
                this.status        = prevThread.status;
                this.destName      = prevThread.destName;
                this.org           = prevThread.org;
                this.dest          = prevThread.dest;
                this.failActionFiles = prevThread.failActionFiles;
            }
            else
                failActionFiles = new Vector();
        }

        /**
         * Under the outer monitor this asks the current destination, or the destination directory
         * when no file is active, to cancel its I/O. It then empties the queue, so the next
         * GET_FILE goes straight to DOFINISH.
         */
        public void cancel() {
            synchronized(modifyFiles.this){
                if(dest!=null)
                    dest.cancelIOEvents();
                else
                    destDir.cancelIOEvents();
                selectedFiles.clear();
                canceled = true;
            }
            // A worker waiting for the name-conflict answer is woken: the dialog posted for it
            // cannot run while the UI thread joins the worker.
            synchronized(this){
                notify();
            }
        }

        public void run() {
            boolean overwrite=false;
            int title = 0;
            
            // Initialization
            switch(action){
            // Creates the result vector and then falls through to COPY to share the copying title.
            case COPY_RESTORE:
                if(destFiles!=null)
                    throw new RuntimeException("unexpected");
                destFiles = new Vector();
            case COPY:
                title  = R.string.copying;
                break;
            case LINK:
                title  = R.string.linking;
                break;
            case MOVE:
                title  = R.string.moving;
                break;
            case DELETE:
                title  = R.string.deleting;
                break;
            default:
                throw new RuntimeException("No action");
            }
            dialog.setTitle(title);
            
            // The remount happens before any file is touched and is undone after the loop ends.
            if(restorableRODirs!=null)
                restorableRODirs.mount(true,parent.getActivity());
            while(status != TStatus.FINISHED){
                switch(status){
                case GET_FILE:{
                    synchronized(modifyFiles.this){
                      // An entry equal to the destination directory is skipped and recorded as a
                      // failure, except when deleting. A missing entry leaves status at GET_FILE
                      // with an error toast.
                      if(selectedFiles.size()>0){
                          Fileroot file = (Fileroot)selectedFiles.remove(0);
                          if(action==Action.DELETE ||
                             !file.equals(destDir)){
                             org = file;
                             if(org.exists()){
                                 if(action==Action.DELETE){
                                     dest = null;
                                     destName = null;
                                     status = TStatus.EXEC_COMMAND;
                                 }
                                 else{
                                     destName  = org.getName();
                                     status    = TStatus.TEST_DEST;
                                 }
                             }
                             else{
                                 status = TStatus.GET_FILE;
                                 toast(parent.getString(R.string.programerror)+":4O", Toast.LENGTH_LONG);
                             }
                          
                             // Runs for every dequeued entry except one equal to the destination,
                             // including missing ones, so the bar still advances for them.
                             dialog.processFile(org);
                          }
                          else{
                              toast(parent.getString(R.string.aresamefile,file.getRealPath(),destDir.getRealPath()),Toast.LENGTH_LONG);
                              failActionFiles.add(file.getRealPath());
                          }
                        }
                      else
                          status = TStatus.DOFINISH;
                    }
                    }
                    break;
                case TEST_DEST:
                    synchronized(modifyFiles.this){
                        // For example, copying a.txt into a directory that already holds a.txt
                        // finds the child existing and asks for another name.
                        dest   = destDir.newChild(destName);
                        if(dest.exists()){
                            status  = TStatus.ASK_NEWNAME;
                        }
                        else
                            status  = TStatus.EXEC_COMMAND;
                    }
                    break;
                case EXEC_COMMAND_OVERWRITE:
                case EXEC_COMMAND:
                    // When this flag is set, each entry only waits five seconds and no action
                    // runs.
                    if(tesst){
                        try {sleep(5000);} catch (InterruptedException e) {}
                        status = TStatus.GET_FILE;
                        continue;
                    }
                    // Test what to do
                    switch(action){
                    case COPY:
                        // A copy refused by isCopiable is recorded as a failure, and the worker
                        // moves on without calling copyTo.
                        if(!dest.isCopiable(org,parent)){
                            status = TStatus.GET_FILE ;
                            failActionFiles.add(org.getRealPath());
                            continue;
                        }
                        break;
                    case LINK:
                    case MOVE:
                    case COPY_RESTORE:
                        break;
                    case DELETE:
                        // When the deleted entry is the destination directory itself, destDir
                        // moves to its parent, so the final readDirectory lists a directory that
                        // still exists. Configuration entries are removed on the UI thread.
                        if(org.delete()){
                            if(org.equals(destDir))
                                destDir= org.getParentFile();
                            if(removeConfig){
                                final String realPath = org.getRealPath();
                                parent.runOnUiThread(new Runnable() {
                                    public void run() {
                                        configScriptDB.delete(parent.getBaseContext(), realPath);                                    
                                    }
                                });
                            }
                        }
                        else
                            failActionFiles.add(org.getRealPath());
                        // The listing is notified whether or not the delete succeeded, and the
                        // worker continues without reaching the shared notify below.
                        parent.notifyUpdatedFile(org);
                        status = TStatus.GET_FILE;
                        continue;
                    default:
                        throw new RuntimeException("No action");
                    }
                    // For example, choosing Overwrite for a clash with the source itself lands
                    // here with equal paths, so the name is asked again instead of copying a file
                    // onto itself.
                    if(org.getEncodedPath().equals(dest.getEncodedPath())){
                        status = TStatus.ASK_NEWNAME;
                        toast(parent.getString(R.string.aresamefile,org.getRealPath(),dest.getRealPath()), Toast.LENGTH_LONG);
                        continue;
                    }
                    // Execute command
                    overwrite = status == TStatus.EXEC_COMMAND_OVERWRITE;
                    try{
                        switch(action){
                        case COPY:
                        case COPY_RESTORE:
                            if(org.copyTo(dest,overwrite,modifyFiles.this)){
                                if(action==Action.COPY_RESTORE)
                                    destFiles.add(dest);
                            }
                            else
                                failActionFiles.add(org.getRealPath());
                            break;
                        case LINK:
                            if(!org.linkTo(dest,overwrite))
                                failActionFiles.add(org.getRealPath());
                            break;
                        case MOVE:{
                            // The source is notified before the rename and the destination after
                            // it, once the switch ends.
                            parent.notifyUpdatedFile(org);
                            if(org.renameTo(dest)){
                                final boolean directory = org.isDirectory();
                                final String realPath = org.getRealPath();
                                final String newRealPath = dest.getRealPath();
                                // Saved script configuration follows the file on the UI thread: by
                                // path for a file, and with renameDirectory for a directory.
                                parent.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(!directory)
                                            configScriptDB.rename(parent.getBaseContext(), realPath, newRealPath);
                                        else
                                            configScriptDB.renameDirectory(parent.getBaseContext(), realPath, newRealPath);
                                    }
                                });
                            }
                            else
                                failActionFiles.add(org.getRealPath());
                            break;
                        }
                        default:
                            throw new RuntimeException("Unexpected");
                        }
                    }catch (final FilerootException e) {
                        e.printStackTrace();
                        final Fileroot failed = org;
                        parent.runOnUiThread(new Runnable() {
                            public void run() {
                                e.printStackTrace();
                                Toast.makeText(parent.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                failActionFiles.add(failed.getRealPath());
                            }
                        });
                    }

                    // Every executed action except delete reaches here, whether it succeeded or
                    // not, and the destination entry is refreshed.
                    status = TStatus.GET_FILE;
                    parent.notifyUpdatedFile(dest);
                    break;
                // The dialog runs on the UI thread while the worker waits on its own monitor until
                // dismissal notifies it. A dismissal that changes no status, such as Overwrite on
                // a directory, leaves ASK_NEWNAME in place, so the question is asked again. A
                // cancel notifies it too, and the question is then not shown.
                case ASK_NEWNAME:
                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            if(canceled)
                                return;
                            InputDialog dialog=new InputDialog(parent,R.string.destinationfileexists,R.string.enternewname,destName){
                                protected boolean OnOKAction(String value) {
                                    boolean done=false;
                                    // An empty name keeps the dialog open by returning false; a
                                    // new name is tested again for a clash.
                                    if(value!=null && value.length()>0){
                                        destName = value;
                                        status  = TStatus.TEST_DEST;
                                        done = true;
                                    }
                                    else
                                        Toast.makeText(parent.getBaseContext(), R.string.fillallfields, Toast.LENGTH_SHORT).show();
                                    return done;
                                }};
                            View.OnClickListener l = new View.OnClickListener(){
                                public void onClick(View v) {
                                    switch (v.getId()){
                                    // Overwrite is refused for a directory, so the status stays
                                    // ASK_NEWNAME.
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        if(dest.isDirectory())
                                            Toast.makeText(parent.getBaseContext(), R.string.unableoverwritedirectories, Toast.LENGTH_SHORT).show();
                                        else
                                            status = TStatus.EXEC_COMMAND_OVERWRITE;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel skips only this entry; the rest of the queue
                                        // continues.
                                        status = TStatus.GET_FILE;
                                        break;
                                    default:
                                        throw new RuntimeException("Unexpected");
                                    }
                                }};
                            dialog.setNegativeButton(R.string.cancel,  l);
                            dialog.setNeutralButton(R.string.overwrite, l);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    synchronized(MyProgressThread.this){
                                        MyProgressThread.this.notify();
                                    }
                                }});
                            dialog.show();
                        }});
                    synchronized(this){
                        // canceled is checked before waiting, so a cancel that has already
                        // notified does not leave the worker blocked.
                        try {if(!canceled) wait();} catch (InterruptedException e) {}
                    }
                    // After a cancel the emptied queue makes GET_FILE finish the run.
                    if(canceled)
                        status = TStatus.GET_FILE;
                    break;
                case FINISHED:
                    break;
                    
                case DOFINISH:{
                    // destFiles is captured in a final local because the UI runnable later nulls
                    // the field.
                    final Vector destFilesFin = destFiles;
                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            // On the UI thread the runnable clears the selection so the next set
                            // call is accepted, then removes the progress dialog.
                            selectedFiles = null;
                            parent.removeDialog(Id);
                            dialog  = null;
                            switch(action){
                            case COPY:
                            case LINK:
                            case MOVE:
                            case DELETE:
                                if(failActionFiles.size()>0){
                                    Iterator iterator = failActionFiles.iterator();
                                    // Each failed path is appended after a newline; two failures
                                    // /a and /b give "\n/a\n/b" below the heading.
                                    String list="";
                                    while(iterator.hasNext())
                                        list += "\n"+iterator.next();
                                    AlertDialog.Builder bu = new AlertDialog.Builder(parent.getBaseContext());
                                    bu.setTitle(R.string.error);
                                    bu.setMessage(parent.getString(R.string.unableprocess)+list);
                                    bu.setPositiveButton(R.string.ok, null);
                                    bu.show();
                                }
                                else if(!canceled)
                                    Toast.makeText(parent.getBaseContext(), R.string.done, Toast.LENGTH_SHORT).show();
                                
                                if(canceled)
                                    Toast.makeText(parent.getBaseContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
                                
                                // Rereads the destination, or its parent when the destination
                                // itself was deleted.
                                parent.readDirectory(destDir,true);
                                break;
                            case COPY_RESTORE:
                                Vector destFilesFin2 = destFilesFin;
                                if(failActionFiles.size()>0){
                                    Iterator iterator = failActionFiles.iterator();
                                    String list="";
                                    while(iterator.hasNext())
                                        list += "\n"+iterator.next();
                                    AlertDialog.Builder bu = new AlertDialog.Builder(parent.getBaseContext());
                                    bu.setTitle(R.string.error);
                                    bu.setMessage(parent.getString(R.string.unableprocess)+list);
                                    bu.setPositiveButton(R.string.ok, null);
                                    bu.show();
                                }
                                if(canceled){
                                    Toast.makeText(parent.getBaseContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
                                    // A cancelled restore passes null to the callback instead of a
                                    // partial list.
                                    destFilesFin2 = null;
                                }
                                onReadableFile.onReadableFileDone(destFilesFin2);
                                break;
                            default:
                                throw new RuntimeException("Unexpected");
                            }
                                onReadableFile = null;
                                destFiles      = null;
                            }});
                }
                    // FINISHED is set right after posting, so the loop may end before the posted
                    // summary runs.
                    status = TStatus.FINISHED;
                    break;
                default:
                    throw new RuntimeException("Unexpected");
                }

            }
            // Restores the read-only mount after every entry has been processed or skipped.
            if(restorableRODirs!=null)
                restorableRODirs.mount(false,parent.getActivity());
            restorableRODirs=null;
            }
        /**
         * Toasts must be shown on the UI thread, so the message is posted there.
         */
        private void toast(final String msg,final int duration) {
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(parent.getBaseContext(), msg, duration).show();
                }
            });
            
        }
        private void toast(int msg,int duration) {
            toast(parent.getString(msg), duration);
        }
    }
    
    /**
     * The bar counts entries. The title shows the action, the current file's percentage and the
     * transfer rate. The message shows the entry name with its size, or the path of the file
     * inside it.
     */
    class ProgressDialogCopy extends ProgressDialog{
        final String directoryText;
        final String sizeText;
        Fileroot processingFile;
        /**
         * fileSize is -1 or 0 when unknown, which suppresses the percentage. prevTime and prevSize
         * are the baseline for the rate, and prevAncho is the last rate in bytes per second.
         */
        long fileSize	= 0;
        long prevTime	= 0;
        long prevSize	= 0;
        private String BaseTitle;
        private String message;
        private String title;
        private int    prevAncho;

        public ProgressDialogCopy(modifyFiles files, ProgressDialogCopy prevDialog) {
            super(files.parent.getBaseContext());
            directoryText    	= files.parent.getText(R.string.directory).toString();
            sizeText            = files.parent.getText(R.string.size).toString();
            setProgressStyle(STYLE_HORIZONTAL);
            // Title, message and rate state are carried over from a previous dialog when one is
            // given.
            if(prevDialog!=null){
                setTitle(prevDialog.title);
                setMessage(prevDialog.message);
                BaseTitle = prevDialog.BaseTitle;
                fileSize  = prevDialog.fileSize;
                processingFile  = prevDialog.processingFile;
                prevTime  = prevDialog.prevTime;
                prevSize  = prevDialog.prevSize;
            }
            else{
                setTitle("Action");
                setMessage("Loading...");
            }
            // The button handler runs on the UI thread: it cancels the worker and joins it,
            // retrying the join if interrupted, until the thread has ended.
            setButton(DialogInterface.BUTTON_NEGATIVE,
                      files.parent.getText(R.string.cancel),
                      new Dialog.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              progressThread.cancel();
                              while(progressThread.isAlive()){
                                  try {
                                      progressThread.join();
                                  } catch (InterruptedException e) {
                                  }
                              }
                          }
                      });
            // Back and outside touches cannot dismiss the dialog, so only the Cancel button stops
            // the work.
            setCancelable(false);
        }

        /**
         * The maximum is the selection size, and progress restarts at zero for each run.
         */
        public void setMaxFiles(int maxFiles) {
            setMax(maxFiles);
            setProgress(0);
        }
        public void setTitle(final int resId) {
            // Called from the worker thread: the view is changed on the UI thread.
            parent.runOnUiThread(new Runnable(){
                public void run() {
                    ProgressDialogCopy.super.setTitle(resId);
                }});
            // Kept as the prefix that setFileProgress extends with percent and rate.
            BaseTitle = getContext().getString(resId);
        }
        /**
         * The title text is kept in a field so a later dialog built from this one can restore it.
         */
        public void setTitle(CharSequence title) {
                    super.setTitle(title);
                    this.title = title.toString();
        }
        /**
         * Kept for the same reason as the title.
         */
        public void setMessage(CharSequence message) {
            super.setMessage(message);
            this.message = message.toString();
        }
        /**
         * With fileSize 200 MB and 50 MB copied the title reads "Copying 25 %". The rate is
         * refreshed only after more than five seconds, using whole seconds: 30 MB more over 6000
         * ms gives 5 MB/s. The rate is appended only while copiedSize keeps growing.
         */
        final void setFileProgress(long copiedSize) {
            if(fileSize>0){
                String title=BaseTitle+" "+
                  ((int)(copiedSize*100/fileSize))
                  +" %";
                if(copiedSize>prevSize){
                    long newTime = System.currentTimeMillis();
                    long diff    = newTime-prevTime;
                    // Transfer rate is refreshed at most every 5 seconds
                    if(diff>5000){
                        long diffSegs = diff/1000;
                        long diffSize = copiedSize-prevSize;
                        prevAncho     = (int)(diffSize/diffSegs);
                        prevTime      = newTime;
                        prevSize      = copiedSize;
                    }
                    if(prevAncho>0)
                        title+=" "+FileUtils.byteCountToDisplaySize(prevAncho)+"/s";
                }
                final String msg = title;
                parent.runOnUiThread(new Runnable(){
                    public void run() {
                        setTitle(msg);
                    }});
            }
         }
        final void setProcessingFile(String file) {
            // A size of -1 marks it unknown, so setFileProgress shows nothing for this file.
            setProcessingFile(file,-1);
        }
        /**
         * Resets the rate baseline for the new file. The message is the top-level entry's name
         * followed by the path below it: with entry /sdcard/dir and file /sdcard/dir/sub/x it
         * shows "sub/x". Math.min keeps the substring start within range, leaving an empty path
         * when the file path is shorter.
         */
        final void setProcessingFile(final String file,long fSize) {
            fileSize  = fSize;
            prevTime  = System.currentTimeMillis();
            prevSize  = 0;
            parent.runOnUiThread(new Runnable(){
                public void run() {
                    String msg=processingFile.getName()+"\n";
                    msg+=file.substring(Math.min(processingFile.getRealPath().length()+1,file.length()));
                    setMessage(msg);
                }});
        }

        /**
         * Records the top-level entry used by setProcessingFile, shows its size or the directory
         * label, and advances the bar by one.
         */
        void processFile(final Fileroot file) {
            this.processingFile = file;
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    String msg=file.getName()+"\n";
                    msg += file.isDirectory()?directoryText:
                                                    sizeText+": "+
                                                     file.getFormatedSize();
                    setMessage(msg);
                    incrementProgressBy(1);
                }
            });
            // Yielding lets the UI thread apply the posted update before the worker starts on the
            // file.
            Thread.yield();
        }
    }

}
