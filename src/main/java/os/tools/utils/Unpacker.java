/*
 * Installs raw resources as files and makes them executable, and provides MD5 helpers. copyFile
 * first uses testEqualFiles to compare the resource's digest with the file on disk. When they
 * differ it rewrites the file with copyStream. In both cases it then calls testAndSetExecutable,
 * which runs the file and applies chmod 755 through Exec, falling back to root. The other methods
 * hash strings, streams and files, either directly or through cat, and turn the digest into hex
 * with SystemTools.getHex.
 */
package os.tools.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;

public class Unpacker 
{
	private static final String LOG_TAG=Unpacker.class.getName();

	/**
	 * Copies until read returns 0 or -1 and always closes the file stream; closing the input
	 * stream is left to the caller.
	 */
	public static void copyStream(InputStream is,File file) throws IOException
	{
		byte data[] = new byte[1024];
		int cnt;
		OutputStream fout = new FileOutputStream(file);
		try
		{
			while ((cnt = is.read(data)) > 0)
			{
				fout.write(data, 0, cnt);
			}
		}
		finally
		{
			fout.close();
		}
	}
	
	/**
	 * Returns null on success, or an error message when the copy fails. A file whose MD5 already
	 * matches the resource is not rewritten, but it still gets the executable check.
	 */
	public static String copyFile(Context context, String path, int id)
    {
		{
			if(testEqualFiles(context,path,id))
			{
				testAndSetExecutable(context,path);
				return null;
			}
		}
		
        File file = new File(path);
    	// The old file is deleted before copying, so a failed copy leaves a partial or missing
    	// file rather than the previous one.
    	if (file.exists()) file.delete();
        
        InputStream is = context.getResources().openRawResource(id);
        try
        {
        	copyStream(is, file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try 
            {
            	is.close();
            }
            catch (IOException ex2) 
            {
            }
            return "Couldn't install file - " + path + "!";
        }
        try 
        {
        	is.close();
        }
        catch (IOException e2) 
        {
        }
        testAndSetExecutable(context, path);
        return null;
    }

/**
 * Variant built on Runtime.exec. When launching the file throws, it runs chmod 755, either
 * directly from the cmds array or by writing cmd into an su shell. If that chmod itself throws, it
 * rethrows the launch error as a RuntimeException.
 */
private static void testAndSetExecutable_old(Context context,String path)
{
    String[] command=FilerootAux.getCommand(FilerootAux.chmod_IDX).split(" ");
    String[] cmds = new String[command.length+2];
    System.arraycopy(command,0,cmds,0,command.length);
	cmds[command.length] = "755";
	cmds[command.length+1] = path;
	String cmd ="exec "+FilerootAux.getCommand(FilerootAux.chmod_IDX)+" 755 "+path+"\n";
	boolean canRoot = false;
	Exception finalexception = null;
	int trys;
	for(trys=0;trys<10;++trys)
	{
	    try
	    {	
	    	SystemTools.ICS_Pause(1500);
		Process proc = Runtime.getRuntime().exec(path);
		proc.waitFor();
		break;
	    }
	    catch (Exception e)
	    {
		finalexception=e;
		SMsg.e(LOG_TAG,"Unable execute '"+path+"'");
		try
		{
		    try{Thread.sleep(500);} catch (InterruptedException e2){}
		    Process proc = canRoot ? Runtime.getRuntime().exec("su") : Runtime.getRuntime().exec(cmds);
		    if (canRoot)
		    {
			OutputStream os = proc.getOutputStream();
			os.write(cmd.getBytes());
		    }
		    proc.waitFor();
		}
		catch (Exception ee)
		{
		    throw new RuntimeException(finalexception);
		}
		e.printStackTrace();
		if(trys==9 && !canRoot)
		{
			SMsg.w(LOG_TAG,"Unable chmod with user, using root");
			Toast.makeText(context, "Unable chmod with user, using root", Toast.LENGTH_LONG).show();
	    	canRoot=true;
	    	trys=-1;
		}
	    }
	}	
	if(trys>=10)
	{
	    throw new RuntimeException("Ubable set execution permissions to "+path,finalexception);
	}
}
	/**
	 * Tests executability by running the file itself: exit code 0 ends the loop, and any other
	 * code triggers chmod 755 followed by another try.
	 */
	private static void testAndSetExecutable(Context context,String path)
	{
		String cmd = FilerootAux.getCommand(FilerootAux.chmod_IDX)+" 755 \'"+path+"\'";
		boolean canRoot = false;
		int trys;
		for (trys = 0; trys < 10; ++trys)
		{
			int cmdresult = Exec.runCmd(path,false);
			if(cmdresult == 0) break;
				SMsg.e(LOG_TAG, "Unable execute '" + path + "'");
				Exec.runCmd(cmd, canRoot);
			// After ten failed user attempts it switches to root and sets trys to -1, so the
			// increment restarts at 0 and root gets ten more tries; trys reaches 10 and the
			// exception is thrown only after all twenty fail.
			if (trys == 9 && !canRoot)
			{
				SMsg.w(LOG_TAG, "Unable chmod with user, using root");
				Toast.makeText(context, "Unable chmod with user, using root", Toast.LENGTH_LONG).show();
				canRoot = true;
				trys = -1;
			}
		}
		if (trys >= 10)
			throw new RuntimeException("Ubable set execution permissions to " + path);
	}

    /**
     * Reads the stream to its end in 10 KB chunks and closes it, so callers cannot reuse it;
     * returns the raw 16-byte digest.
     */
    private static byte[] computeMd5Sum(InputStream is) throws IOException
    {
    	MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No Md5 algorithm");
		}
    	md5.reset();
        byte data[] = new byte[10240];
        int cnt;
        while((cnt = is.read(data))>0)
         {
            md5.update(data, 0, cnt);
        }
        is.close();
        return md5.digest();
    }

    public static String getMd5(String data)
    {
    	MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No Md5 algorithm");
		}
    	md5.reset();
        // getBytes uses the platform default charset; the 16-byte digest becomes 32 uppercase hex
        // characters.
        byte[] bytes=data.getBytes();
        md5.update(bytes,0,bytes.length);
        return SystemTools.getHex(md5.digest());
    }

    
    public static String getMd5(InputStream is) throws IOException
    {
        return SystemTools.getHex(computeMd5Sum(is));
    }
    
    /**
     * Throws RuntimeException when the file is missing, and returns null when reading fails.
     */
    public static String getMd5File(File aFile)
    {
    	if(!aFile.exists()) throw new RuntimeException("File "+aFile.getAbsolutePath()+" not exists");
    	String md5sum=null;
        try
        {
        	md5sum=getMd5(new FileInputStream(aFile));
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        }
       return md5sum;
    }

    public static String getMd5File(Fileroot aFile) throws IOException
    {
    	if(!aFile.exists()) throw new IOException(aFile.getEncodedPath()+" not exists");
        InputStream inputStream= aFile.getInputStream();
        
        String md5sum= SystemTools.getHex(computeMd5Sum(inputStream));
        
        inputStream.close();
        return md5sum;
    }
    
    /**
     * True only when path exists and both digests match byte for byte; a missing file or a read
     * error gives false, which makes copyFile reinstall.
     */
    private static boolean testEqualFiles(Context context, String path, int id)
    {
    	InputStream is = context.getResources().openRawResource(id);
        File file = new File(path);
        if(file.exists())
        {
        	try
        	{
        		FileInputStream deviceFIle=new FileInputStream(file);
        		byte[] romFileSum=computeMd5Sum(is);
        		byte[] deviceFileSum=computeMd5Sum(deviceFIle);
        		if(romFileSum.length==deviceFileSum.length)
        		{
        			for(int i=0;i<romFileSum.length;++i)
        			{
        				if(romFileSum[i]!=deviceFileSum[i])
        					return false;
        			}
        			return true;
        		}
        		else
        			return false;
        		
        	}catch(IOException e)
        	{
        		e.printStackTrace();
        		return false;
        	}
        }
        else
        	return false;
    }

    /**
     * Reads the file through cat, so in root mode files the app cannot open itself can still be
     * hashed; a directory or a missing path throws IOException.
     */
    public static String getMd5File(String aFileName) throws IOException
    {
        Fileroot f=new FilerootAux(aFileName);
        String md5sum="";
        if(f.isDirectory()) throw new IOException("Is directory");
        else if(f.exists()) 
        	if(FilerootAux.getRootMode()) //case superuser
        	{
    			Process proc=Runtime.getRuntime().exec("su");
    			// The name is escaped and single-quoted for the shell, and exit ends su so its
    			// output reaches end of stream and the digest loop can stop.
    			proc.getOutputStream().write(("cat \'"+FilerootAux.validNameForShell(aFileName)+"\';exit\n").getBytes());
    			proc.getOutputStream().close();
       			md5sum= SystemTools.getHex(computeMd5Sum(proc.getInputStream()));
        	}
        	else //case normal
        	{
        		Process proc = Runtime.getRuntime().exec(new String[]{"cat", aFileName});
        		md5sum= SystemTools.getHex(computeMd5Sum(proc.getInputStream()));
            }
        else
        	throw new IOException("Not Exist");

        return md5sum;
    }
    
    /**
     * Creates each missing child one level under parent, in order. Returns false if parent is
     * absent or any mkdir fails, and children made so far stay in place. An empty array gives true
     * when parent exists.
     */
    public static boolean checkDirs(String parent, String[] dirs)
    {
        File parentfile = new File(parent);
        if (parentfile.exists())
        {
            for (String path: dirs)
            {
                File fpath = new File(parent + "/" + path);
                if (!fpath.exists() && !fpath.mkdir()) return false;
            }
            return true;
        }
        else
        	return false;
    }
}
