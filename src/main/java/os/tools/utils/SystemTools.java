/*
 * Provides device helpers that mostly shell out or read system files. getInfo and getMountInfo run
 * df through MyLsCommand and parse its tab-separated rows into mountInfoLocal records, which
 * isMountedRW and remountDevicesPath then use. getChilds walks /proc to find child processes. The
 * remaining methods launch store or email intents, hex-encode bytes, pause on one Android release,
 * and download a URL into a Fileroot by way of a temp file.
 */
package os.tools.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.FilerootException;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.MarketConfig;

public class SystemTools 
{
	/**
	 * Indexed by a 4-bit value from 0 to 15 to give one uppercase hex digit in getHex.
	 */
	private static final String HEXES = "0123456789ABCDEF";

	private static final String LOG_TAG= SystemTools.class.getName();

	/**
	 * Fixed recipient list placed in EXTRA_EMAIL by SendMail.
	 */
	private static String[] _recipients = {"contact@example.com"};

	public enum kindMarket 
	{
		GOOGLE,ANDROIDPIT;
	}

	/*
	 * Parsed from the tab separated df output:
	 * device, -, used, mount point, options, filesystem type
	 */
	static class mountInfoLocal implements MountInfo
	{
		/**
		 * The cast sends raw Comparable calls to the MountInfo overload below, so comparing with
		 * anything that is not a MountInfo throws ClassCastException.
		 */
		public int compareTo(Object another)
		{
			return this.compareTo((MountInfo)another);
		}

		String typefs="ERROR",mpoint="ERROR",device="ERROR";
		boolean rw=true;
		int used=0;
		
		public mountInfoLocal()
		{
		}
		
		public String getMpoint()
		{
			return mpoint;
		}


		/**
		 * The argument is the receiver of compareTo, so the order is descending by mount point:
		 * sorting "/mnt" and "/mnt/sdcard" puts "/mnt/sdcard" first, and a longer path sorts ahead
		 * of its prefix.
		 */
		public int compareTo(MountInfo another)
		{
			return another.getMpoint().compareTo(mpoint);
		}
		
		public String toString()
		{
			return device+" "+mpoint+" "+typefs+" rw="+rw+" used="+used;
		}
		
		/**
		 * Empty for a writable vfat mount; a read-only ext4 mount gives "RO ext4".
		 */
		public String getInfo()
		{
			return ((rw?"":"RO ") +(typefs.equals("vfat")?"":typefs)).trim();
		}
		public String getDevice()
		{
			return device;
		}
		
		/**
		 * The parsed used column times ten, so 45 becomes 450; stays 0 when that column did not
		 * parse.
		 */
		public int getUsedPerThousand()
		{
			return used*10;
		}
		
	}

	/**
	 * Runs df on one path and expects exactly two lines, a header and one row. On failure, device,
	 * mount point and type all hold the marker ERROR2 or ERROR3, while rw stays true and used
	 * stays 0.
	 */
	private static mountInfoLocal getInfo(String path)
	{
		ArrayList<String> out=new ArrayList<String>();
		mountInfoLocal mountinfo=new mountInfoLocal();
		if(!MyLsCommand.df(out,new String[]{path}))
		{
			mountinfo.device=mountinfo.mpoint=mountinfo.typefs="ERROR2";
			SMsg.e(LOG_TAG,"Error reading dir info");
		}
		else if(out.size()!=2)
		{
			mountinfo.device=mountinfo.mpoint=mountinfo.typefs="ERROR3";
			SMsg.e(LOG_TAG,"Error reading dir info unexpected output");
		}
		else
		{
			// Expects at least six tab-separated fields; column 1 is never read.
			String[] items=out.get(1).split("\t");
			mountinfo.device=items[0];
			try 
			{
				mountinfo.used=Integer.parseInt(items[2]);
			}
			catch(Exception e) {e.printStackTrace();}
			mountinfo.mpoint=items[3];
			// Counts as writable only when the options field begins with rw.
			mountinfo.rw=items[4].startsWith("rw");
			mountinfo.typefs=items[5];
		}
		return mountinfo;
	}	

	public static boolean isMountedRW(String filePath)
	{
		return getInfo(filePath).rw;
	}

	public static MountInfo getMountInfo(String filePath)
	{
		return getInfo(filePath);
	}

	/**
	 * Lists every mount from df -a, skipping the header so row i lands in slot i-1. Returns null
	 * when fewer than two lines come back; a df failure is only logged, and whatever output it
	 * produced is still parsed.
	 */
	public static MountInfo[] getMountInfo()
	{
		mountInfoLocal[] ret=null;
		ArrayList<String> out=new ArrayList<String>();
		if(!MyLsCommand.df(out,new String[]{"-a"}))
		{
			SMsg.e(LOG_TAG,"Error reading dir info");
		}
		if(out.size()<2)
		{
			ret=null;
			SMsg.e(LOG_TAG,"Error reading dir info unexpected output");
		}
		else
		{
			ret= new mountInfoLocal[out.size()-1];
			for(int i=1;i<out.size();++i)
			{
				String[] items=out.get(i).split("\t");
				mountInfoLocal mountinfo=new mountInfoLocal();
				mountinfo.device=items[0];
				try 
				{
					mountinfo.used=Integer.parseInt(items[2]);
				}
				catch(Exception e) {e.printStackTrace();}
				mountinfo.mpoint=items[3];
				mountinfo.rw=items[4].startsWith("rw");
				mountinfo.typefs=items[5];
				ret[i-1]=mountinfo;
			}			
		}
		return ret;
	}

	/* command for this rutine
	 * either mount -r -o remount /dev/block/mtdblock0 /system
	 * either mount -w -o remount /dev/block/mtdblock0 /system
	 */

	public static boolean remountDevicesPath(String path,boolean writable)
	{
		// Remounts the whole filesystem that holds path, using the device and mount point df
		// reports for it; true only when the command exits with 0.
		MountInfo mi=getInfo(path);
		return (0==FilerootAux.run("mount "+(writable?"-w":"-r")+" -o remount "+mi.getDevice()+" "+mi.getMpoint()));
	}

	/**
	 * Returns, as strings, the names of /proc entries that have a stat file whose fourth
	 * space-separated field equals ppid; entries that fail to read or parse are skipped silently.
	 */
	static public Vector /*<String>*/ getChilds(int ppid)
	{
		String pid [] = new File("/proc/").list ();
		Vector ret = new Vector();

		for (int i = 0; i < pid.length; i++)
		{
			File file = new File ("/proc/" + pid[i] + "/stat");
			if (file.exists ())
			{
				try
				{
					//In these procedures we'll get dificulties is the namecmd of the process 
					//containes blank whitespaces
					InputStream is = new FileInputStream (file);
					DataInputStream myInput = new DataInputStream (is);

					String strLine = myInput.readLine(); 
					/*The actual format of stat file is:
                pid = %d          : it's arguments[0]
                exename = %s      : it's arguments[1]
                state = %c        : it's arguments[2]
                ppid = %d         : it's arguments[3]
				 */
					String arguments[] = strLine.split(" ",5);
					// Limit 5 keeps everything after the fourth field in one piece; for ppid 1, a
					// line starting "42 (sh) S 1" adds "42".
					if( arguments[3].equals("" + ppid) )
					{
						ret.add(pid[i]);
					}
					myInput.close();
					is.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		return ret;
	}

	public static void launchMarket(Context context,String packageid)
	{
		String market;
		// The URI prefix is chosen from MarketConfig.market, and any other value fails at once.
		switch(MarketConfig.market)
		{
		case GOOGLE:market= "market://details?id=";break;
		case ANDROIDPIT:market="appcenter://package/";break;
		default:throw new RuntimeException("Unexpected");
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(market + packageid));
		try
		{
			context.startActivity(intent);
		}catch (ActivityNotFoundException anf)
		{
			// When no installed app handles the store scheme, falls back to the web details page
			// for the same package id.
			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://market.android.com/details?id="+packageid)));
		}
	}

	public static String getHex(byte[] raw)
	{
		if (raw == null) return null;

		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for(byte b : raw)
		{
			// Masking before the shift avoids sign extension of negative bytes: byte -1 (0xFF)
			// gives indices 15 and 15, so "FF". An empty array yields "".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		}
		return hex.toString();
	}

	public static final void ICS_Pause(int sleepTime)
	{
		// Sleeps only on ICE_CREAM_SANDWICH_MR1 and returns at once on every other release; an
		// interrupt ends the sleep early and is swallowed.
		if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			try
			{
				Thread.sleep(sleepTime);
			}catch(InterruptedException e) {}
		}				
	}

	public static final void SendMail(Context context,String Subject,String Text,String Attachment)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, _recipients);
		// A null text, subject or attachment is simply left out of the intent; the attachment goes
		// in as a file URI built from its path.
		if(Text!=null)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Text);
		if(Subject!=null)
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
		emailIntent.setType("message/rfc822");
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Attachment!=null)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,Uri.fromFile(new File(Attachment)));
		}
		context.startActivity(Intent.createChooser(emailIntent, "Send via email using"));
	}

	/**
	 * Fails if dest already exists. Downloads into a temp file, deletes it on a read error, then
	 * renames it to dest. A failed rename becomes a RuntimeException.
	 */
	public static Fileroot downloadAndSave(Context context,URL url,Fileroot dest) throws IOException
	{
		if(dest.exists()) throw new IOException(context.getString(R.string.palreadyexists,dest.getName()));
		String fileName;
		try {
			// Each failure before the copy starts is reported as a localized IOException that
			// names dest.
			fileName = File.createTempFile("smdown", "null").getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException(context.getString(R.string.unablecreatefile,dest.getName()));
		}
		FileOutputStream fo;
		InputStream  fi=null;
		try {
			fo=new FileOutputStream(fileName);		
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException(context.getString(R.string.unablecreatefile,dest.getName()));
		}
		try {
			fi=url.openConnection().getInputStream();
			// Copies in 1 KB chunks until read returns -1.
			byte[] buf=new byte[1024];
			int len=-1;
			while((len=fi.read(buf))!=-1)
			{
				fo.write(buf,0,len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {if(fo!=null)fo.close();}catch(Exception e2){}
			try {if(fi!=null)fi.close();}catch(Exception e3){}
			try {new File(fileName).delete(); } catch(Exception e4){}
			throw new IOException(context.getString(R.string.unabledownload,url));
		}
		// Once the copy is complete, close errors are only logged and the download still counts as
		// a success.
		try {if(fo!=null)fo.close();}catch(IOException e){e.printStackTrace();}
		try {if(fi!=null)fi.close();}catch(IOException e){e.printStackTrace();}
		// The object returned is the one built on the temp path, after renameTo has been called to
		// move it to dest.
		FilerootAux original=new FilerootAux(fileName);
		try {
			original.renameTo(dest);
		} catch (FilerootException e) {
			throw new RuntimeException("Unexpected");
		}
		return original;
	}
}
