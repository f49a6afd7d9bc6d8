/*
 * Abstract file model shared by several storage backends. Identity is the encoded path: equals,
 * hashCode, contains and isParent all compare it. The class provides mode-bit tests, MIME tracking
 * and a generic copy. copyTo picks the subclass's same-class copy when both ends have the same
 * runtime class, and otherwise streams files and recurses into directories. All instances share
 * one static cancel flag: copyTo and delete clear it, cancelIOEvents sets it, and the copy loops
 * check it between chunks.
 */
package os.tools.browser;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.tools.plugins.BaseBrowserInterface;
import os.tools.plugins.PluginInterface;
import os.tools.utils.MountInfo;
import os.tools.utils.SMsg;

public abstract class Fileroot implements Comparable{
	/**
	 * Starts true, so isCancelledIO reports cancelled until the first copyTo or delete clears it.
	 * All access goes through synchronized static methods.
	 */
	private static boolean CancelledIO=true;
	
	private String mime="UND";
	public static final String USER_CANCELLED = "User cancelled";
	/**
	 * Set on the copy target to the source size before the target's output stream is opened, so
	 * getOutputStream can read it through getExpectedSize. It is 0 until then.
	 */
	private long expectedSize;
	private Bitmap icon=null;

	private static final int IO_BUFFER_SIZE = 4096;
	
	/**
	 * Octal mode bits written in decimal. For mode 0755 (493 = 256+128+64+32+8+4+1), isS_IRUSR is
	 * true and isS_IWGRP is false, because 493 & 16 is 0.
	 */
	public static final int S_ISUID = 2048; //04000
	public static final int S_ISGID = 1024; //02000
	public static final int S_ISVTX = 512; //01000

	public static final int S_IRUSR = 256; //00400 owner has read permission
	public static final int S_IWUSR = 128; //00200 owner has write permission
	public static final int S_IXUSR = 64; //00100 owner has execute permission

	public static final int S_IRGRP = 32; //00040 group has read permission
	public static final int S_IWGRP = 16; //00020 group has write permission
	public static final int S_IXGRP = 8; //00010 group has execute permission

	public static final int S_IROTH = 4; //00004 others have read permission
	public static final int S_IWOTH = 2; //00002 others have write permission
	public static final int S_IXOTH = 1; //00001 others have execute permission

	private static boolean hasPerm(int permis, int pos){
		return (permis & pos)!=0;
	}
	public static boolean isS_ISUID(int permis){
		return hasPerm(permis, S_ISUID);
	}
	public static boolean isS_ISGID(int permis){
		return hasPerm(permis, S_ISGID);
	}
	public static boolean isS_ISVTX(int permis){
		return hasPerm(permis, S_ISVTX);
	}
	public static boolean isS_IRUSR(int permis){
		return hasPerm(permis, S_IRUSR);
	}
	public static boolean isS_IWUSR(int permis){
		return hasPerm(permis, S_IWUSR);
	}
	public static boolean isS_IXUSR(int permis){
		return hasPerm(permis, S_IXUSR);
	}
	public static boolean isS_IRGRP(int permis){
		return hasPerm(permis, S_IRGRP);
	}
	public static boolean isS_IWGRP(int permis){
		return hasPerm(permis, S_IWGRP);
	}
	public static boolean isS_IXGRP(int permis){
		return hasPerm(permis, S_IXGRP);
	}
	public static boolean isS_IROTH(int permis){
		return hasPerm(permis, S_IROTH);
	}
	public static boolean isS_IWOTH(int permis){
		return hasPerm(permis, S_IWOTH);
	}
	public static boolean isS_IXOTH(int permis){
		return hasPerm(permis, S_IXOTH);
	}

	
    
    public String getMime(){
    	return mime;
    }
    private void checkMime(){
    	// A zip MIME type on a name ending in ".apk", in any case, becomes "application/apk".
    	if(mime.equals("application/zip") && getName().toLowerCase().endsWith(".apk")){
    		mime="application/apk";
    	}
    }
    
    public void setMime(String value){
    	// Drops any parameters, so "text/plain; charset=utf-8" is stored as "text/plain".
    	mime = value.split(";")[0];
    	checkMime();
    }
    
    protected void clearMime(){
    	mime = "UND";
    }

    public Bitmap getIcon(){
    	return icon;
    }

    public void setIcon(Bitmap icon){
    	this.icon = icon;
    }
    
    public abstract String readText()  throws IOException;

    public abstract boolean exists();

    
    
	public abstract String getGid();

	public abstract Bitmap getRootFolderIcon();
    
    public abstract MountInfo getMountInfo();
    
    protected abstract boolean deleteReal();
    public final boolean delete(){
    	// Clears the shared cancel flag. copyUsingStreams deletes a failed target this way, so the
    	// flag is reset even after a user cancel.
    	setCancelIOEvents( false );
		return deleteReal();
	}

    public abstract long du();

    /**
     * Creates the directory named by this abstract pathname, including any
     * necessary but nonexistent parent directories.
     */
    public abstract void mkdirs() throws IOException;
    

    
    /**
     * Creates the directory named by this abstract pathname.
     */
    public abstract void mkdir() throws IOException ;

    public abstract void createWithText(String text)  throws IOException ;
    
    public abstract void reload();
    
    public abstract boolean isDirectory();

    public abstract boolean isLink();
    public abstract boolean isDeadlink();
    public abstract String getLink();
    
    public abstract Fileroot newChild(String name);
    public abstract Fileroot getParentFile();


    public abstract boolean linkTo(Fileroot source, boolean overwrite) throws FilerootException;

    public abstract Fileroot [] listFiles(boolean all) throws FilerootException;
    

    protected abstract boolean copyToSameClass(Fileroot target, boolean overwrite, os.tools.browser.ProgressStatus progressSt);
    public abstract OutputStream getOutputStream() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    
    public abstract String getEncodedPath();
    
    public abstract String getRealPath();
    public abstract String getParentTest();

    
    public abstract String getName();
    public abstract String getextension();

          
    public abstract String getPermisionsStr();

   
    public abstract int getPermisions();

    public abstract boolean canOthersW();
        
    public abstract boolean canOthersR();
    
    public abstract String getDate();
    public abstract long getSize();
    public abstract String getLsInfo();
    
    public String getFormatedSize(){
    	return FileUtils.byteCountToDisplaySize(getSize());
    }
    /**
     * Subclass who needs copy from its protocol need to overwrite this class
     *
     */
    public boolean isCopiable(Fileroot target, BaseBrowserInterface browser){
    	return true;
    }
    
    public abstract boolean isRoot();
    public abstract boolean isUp();
    public abstract Fileroot getUpDir();

    public abstract boolean forceReplaceToFile(Fileroot target) throws FilerootException; 
    
    
    public abstract boolean renameTo(Fileroot toFileroot) throws FilerootException;  

    public abstract String getUid();
    


	/**
	 * Only same-class directories can contain a file. The "/" suffix keeps "/a" from containing
	 * "/ab" (the root's path already ends in "/"), and a directory does not contain itself.
	 */
	public boolean contains(Fileroot file){	
		if(!this.isDirectory() || !file.getClass().equals(this.getClass())){
			return false;
		}else{
			return !file.equals(this) && file.getEncodedPath().startsWith(this.getEncodedPath()+(this.isRoot()?"":"/"));
		}
	}

	public abstract boolean chmod(int permisions);	

	/**
	 * Only the encoded path is compared, so two Fileroots of different subclasses with the same
	 * encoded path are equal. hashCode uses the same value.
	 */
	public final boolean equals(Object obj){
		if(!(obj instanceof Fileroot)){
			return false;
		}else{
			return this.getEncodedPath().equals(((Fileroot)obj).getEncodedPath());
		}
	}

	public final int hashCode(){
		return this.getEncodedPath().hashCode();
	}
	
	public final boolean copyTo(Fileroot target) throws FilerootException{
    	return copyTo(target, false);
    }

	public final boolean copyTo(Fileroot target, boolean overwrite) throws FilerootException{
		return copyTo(target, overwrite,null);
    }
	public final boolean copyTo(Fileroot target, boolean overwrite, ProgressStatus progressSt) throws FilerootException{
		// Each top-level copy starts uncancelled, so a cancel stops only the copy running at that
		// time.
		setCancelIOEvents( false );
		return copyToReal(target, overwrite, progressSt);
    }
	
	/**
	 * Opens the source first, then the target. If opening fails, the source is closed and the
	 * method throws with the error's message, or returns false when there is no message.
	 */
	private final boolean copyUsingStreams(Fileroot target, ProgressStatus progressSt) throws FilerootException {
		boolean transfered=false;
		InputStream copyIn=null;
		OutputStream copyOut;
		try {
			copyIn=getInputStream();
			target.expectedSize=getSize();
			copyOut=target.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			if(copyIn!=null)
				try {
					copyIn.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			if(e.getMessage()!=null){
				throw new FilerootException(e.getMessage());
			}else{
				return false;
			}
		}
		try {
			copy(copyIn, copyOut, progressSt);
			transfered=true;
		} catch (IOException e) {
			// A user cancel is not printed. transfered stays false either way.
			if(e.getMessage()!=null && e.getMessage().equals(USER_CANCELLED)){
				
			}else{
				e.printStackTrace();
			}
		}finally{
			try {
				copyIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				copyOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failure while closing the output counts as a failed transfer.
				transfered=false;
			}
		}
		// An incomplete copy leaves no partial target behind
		if(!transfered)
			target.delete();
		return transfered;
	}
	
	/**
	 * Reloads the target so its state is current. With overwrite it refuses directory targets, and
	 * without overwrite it refuses any existing target. In both cases it returns false without
	 * throwing.
	 */
	protected final boolean copyToDifferentClass(Fileroot target, boolean overwrite, ProgressStatus progressSt) throws FilerootException{
		boolean transfered=false;
		target.reload();
		if(overwrite){
			if(target.isDirectory()){
				SMsg.e(LOG_TAG, "Unable overwrite directories");
				return transfered;
			}
		}else{
			if(target.exists()){
				return transfered;
			}
		}
		if(this.isDirectory()){
			if(progressSt!=null)
				progressSt.setProcessingFile(getRealPath());
			transfered=copyDirectory(target, progressSt);
		}else{
			if(progressSt!=null)
				progressSt.setProcessingFile(getRealPath(), getSize());
			transfered=copyUsingStreams(target, progressSt);
		}
		return transfered;
	}

    private final boolean copyToReal(Fileroot target, boolean overwrite,  ProgressStatus progressSt) throws FilerootException{
    	if(isCancelledIO()){
			return false;
		}else{
			// Compares exact runtime classes, so a subclass of a subclass takes the
			// different-class path.
			if(target.getClass().toString().equals(this.getClass().toString()))
				return copyToSameClass(target, overwrite, progressSt);
			else
				return copyToDifferentClass(target, overwrite, progressSt);
		}
      }


	/**
	 * Creates the target directory, then copies each child through copyToReal with overwrite off,
	 * so each child is dispatched by its own class. It stops at the first failed child, and
	 * children copied before it stay.
	 */
	private boolean copyDirectory(Fileroot target, ProgressStatus progressSt) throws FilerootException {
		if(isCancelledIO()){
			return false;
		}else{
			boolean transfered;
			try {
				target.mkdir();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			transfered=true;
			Fileroot []list;
			try {
				list = this.listFiles(false);
			} catch (FilerootException e) {
				e.printStackTrace();
				return false;
			}
			for (int i = 0; i < list.length; i++)
				if ((transfered = list[i].copyToReal(target.newChild(list[i].getName()), false, progressSt)) == false)
					return transfered;
		}
		return true;
	}


	public abstract PluginInterface getPluginInstance();


	public abstract String getScheme();


	private static final String LOG_TAG=Fileroot.class.getName();


	/**
	 * Reads in 4096-byte chunks and reports the running total before writing each chunk. A
	 * 10000-byte file reports 4096, 8192 and 10000. The final cancel check also catches a cancel
	 * made during the last chunk.
	 */
	private static final void copy(InputStream in, OutputStream out, ProgressStatus progressSt) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        long readed=0;
        while ((read = in.read(b)) != -1) {
        	readed+=read;
        	if(progressSt!=null)
        		progressSt.setFileProgress(readed);
        	if(isCancelledIO()){
    			throw new IOException(USER_CANCELLED);
    		}
        	out.write(b, 0, read);
        }
    	if(isCancelledIO()){
			throw new IOException(USER_CANCELLED);
		}
    }

    /**
     * Sets the static flag, which stops every copy in progress, not only one on this instance.
     */
    public synchronized void cancelIOEvents(){
		setCancelIOEvents( true );
	}

	protected synchronized static boolean isCancelledIO(){
		return CancelledIO ;
	}

	private synchronized static final void setCancelIOEvents(boolean cancelled){
		CancelledIO = cancelled ;
	}

	/**
	 * It is ever available for any type of Fileroot
	 */
	public String toStringMio(){
		return super.toString();
	}
	public final boolean isParent(Fileroot supposedSon){
		// The directory's path plus "/" (root already ends in it) must equal the son's path up to
		// its last "/". "/a" is parent of "/a/b" but not of "/a/b/c", so only direct children
		// count.
		return (!this.isDirectory()?false:(this.getEncodedPath()+(this.isRoot()?"":"/")).equals(supposedSon.getEncodedPath().substring(0, supposedSon.getEncodedPath().lastIndexOf('/')+1)));
	}

	public abstract void undotPath();
	
	/**
	 * Returns if change of storage engine are supported
	 */
	public boolean  isNetworkFile(){
		// Defaults to true. Subclasses override it to report otherwise.
		return true;
	}
	
	
	
	public long getExpectedSize() {
		return expectedSize;
	}

	
	
}
