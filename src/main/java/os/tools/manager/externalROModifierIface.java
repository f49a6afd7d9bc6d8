package os.tools.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.FilerootException;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;
import os.tools.utils.ConfirmDialog;
import os.tools.utils.Unpacker;
import os.tools.utils.packageSelector;

public abstract class externalROModifierIface extends SMFragment
{	
	/**
	 * Results with this request code are routed to the restore check instead of to subclasses.
	 */
	private static final int RQ_ACTIVITY_COPYRESTORE = 1000;
	/**
	 * This class provides methods to call external apps to modify 
	 * read only files. When the files cannot be read and written 
	 * directly, the apps work on copies, and the changed copies are 
	 * written back after user confirmation.
	 * 
	 * */
	
	class externalROModifier
	{
		externalROModifierIface mParent;
		
		class fileAction
		{	
			final externalROModifier modifier;
			String origMd5;		// is used to check about changes
			Fileroot selectedArchive;
			Fileroot destArchive;
			
			fileAction(externalROModifier _modifier)
			{
				modifier = _modifier;
				origMd5 = null;
				selectedArchive = null;
				destArchive = null;
			}
		}
		
		Vector restorableFiles = null;// fileAction vector of the files that are not directly accessible
		Vector toRestore = null;
		int toRestoreAskIndex = 0;
		Vector accesableFiles = null;
		private boolean mustCheckRestore;
		
		
		externalROModifier(externalROModifierIface parent)
		{
			mParent = parent;
			mustCheckRestore = false;
		}
		
		final void reallyLaunch(final Vector vector, boolean _mustCheckRestore, final onReadableFile onReadableFile)
		{
			if (_mustCheckRestore)
			{
				Toast.makeText(mParent, R.string.norwaccesusecopy, Toast.LENGTH_LONG).show();
				if ((restorableFiles == null)||(restorableFiles.size() <= 0)||(accesableFiles == null))
				{ 
					Toast.makeText(mParent, mParent.getString(R.string.programerror) + ":2", Toast.LENGTH_LONG).show();
					return;
				}
				final onReadableFile oRF = new onReadableFile()
				{
					@Override
					public void onReadableFileDone(Vector accessibles) 
					{
						if ((accessibles == null)||(accessibles.size() < 0)) return; 
						if (restorableFiles.size() != accessibles.size())
						{
							throw new RuntimeException("unexpected");
						}
						// copyTo must return the copies in the same order as requested; each copy
						// is matched to its fileAction by index and name.
						for(int i = 0; i < restorableFiles.size();i++)
						{
							if ( ((fileAction)restorableFiles.get(i)).selectedArchive.getName().equals( ((Fileroot)accessibles.get(i)).getName())==false )
							{
								throw new RuntimeException("Unexpected");
							}
							if ( ((fileAction)restorableFiles.get(i)).destArchive != null ) throw new RuntimeException("Unexpected");
							((fileAction)restorableFiles.get(i)).destArchive = (Fileroot)accessibles.get(i);
							// The hash is taken at copy time; restore() compares it with the hash
							// after editing to tell whether the copy changed.
							if ( ((fileAction)restorableFiles.get(i)).origMd5 != null ) throw new RuntimeException("Unexpected");
							((fileAction)restorableFiles.get(i)).origMd5 = Unpacker.getMd5File(new File( ((Fileroot)accessibles.get(i)).getRealPath()));
						}
						// The list passed on holds the directly accessible files first, followed
						// by the copies.
						accesableFiles.addAll(accessibles);

						onReadableFile.onReadableFileDone(accesableFiles);
					}
				};
				// Get a copy of readable files
				Vector pathsV = new Vector();
				for(int i = 0; i < restorableFiles.size();i++)
				{
					// Copies go into one flat cache directory keyed by file name, so two
					// selections with the same name would overwrite each other's copy.
					for(int j = i + 1; j < restorableFiles.size();j++) // comprueba que no haya nombres iguales
					{
						if (((fileAction)restorableFiles.get(i)).selectedArchive.getName().equals(((fileAction)restorableFiles.get(j)).selectedArchive.getName()))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getBaseContext());
							builder.setTitle(R.string.error);
							builder.setMessage(mParent.getString(R.string.unableprocessfileswithssamename, ((fileAction)restorableFiles.get(i)).selectedArchive.getEncodedPath(),((fileAction)restorableFiles.get(j)).selectedArchive.getEncodedPath()));
							builder.show();
							return;
						}
					}
					pathsV.add(((fileAction)restorableFiles.get(i)).selectedArchive);
				}
				getCachedFileCopy(pathsV, oRF);
			}
			else
			{	// We don't need to restore nothing
				onReadableFile.onReadableFileDone(vector);
			}
			// restore() runs its change check only when copies were made in this launch.
			mustCheckRestore = _mustCheckRestore;
		}
		
		final void launchEditor(Fileroot dest, int rq)
		{
			Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
			String defaultText = Preferences.getDefaultEditor(mParent.getBaseContext());
			boolean defaultTextAvailable = false;
			if (defaultText.length() > 0)
			{
				mIntent.setPackage(defaultText);
				// This placeholder URI only probes whether the preferred package handles
				// text/plain VIEW intents; launchBase later sets the real data URI.
				mIntent.setDataAndType(Uri.parse("file://blabla.txt"), "text/plain");
				defaultTextAvailable = packageSelector.existApplications(mParent.getBaseContext(), mIntent);
				if (!defaultTextAvailable) Toast.makeText(mParent, R.string.defaulteditorremoved, Toast.LENGTH_LONG).show();
			}
			// If the preferred editor is missing or not set, an intent with no package is used, so
			// the chooser lists every matching app.
			if (!defaultTextAvailable) mIntent = new Intent(android.content.Intent.ACTION_VIEW);
			mIntent.setType("text/plain");
			launchBase(dest, mIntent, rq);
		}
		
		final void launchBase(Fileroot dest, final Intent initialIntent, final int rq)
		{
			onReadableFile onReadableFile = new onReadableFile()
			{
				@Override
				public void onReadableFileDone(Vector files) 
				{
					if ((files == null)||(files.size() < 0)) return;
					if ((files.size() > 1))
					{
						throw new RuntimeException("unexpected");
					}
					Fileroot absArchive = (Fileroot)files.get(0);

					// A copy was made: its hash is recorded now, before the external app can
					// change it.
					if (restorableFiles.size() > 0)
					{
						if (restorableFiles.size() > 1)
						{
							throw new RuntimeException("unexpected"); // Con esta vista se selecciona un archivo por vez
						}
						// When the result is received, this file will be restored
						
						fileAction fileAction = (fileAction)restorableFiles.get(0);
						if (absArchive.getName().equals(fileAction.selectedArchive.getName()) == false)
						{
							throw new RuntimeException("Unexpected");
						}
						
						fileAction.origMd5 = Unpacker.getMd5File(new File(absArchive.getRealPath()));	
						if (fileAction.origMd5 == null)
						{
							new Exception(mParent.getString(R.string.programerror) + ":1").printStackTrace();
							Toast.makeText(mParent, mParent.getString(R.string.programerror) + ":1", Toast.LENGTH_LONG).show();
							return;
						}
						fileAction.destArchive = absArchive;
					}
					Intent toSend = new Intent(initialIntent);
					// Points at the copy when one was made, otherwise at the original file.
					toSend.setDataAndType(Uri.parse(absArchive.getEncodedPath()), initialIntent.getType());
					super_startActivityForResult(Intent.createChooser(toSend, mParent.getString(R.string.openwith)), rq);
				}
			};
			
			// Get a copy of readable files
			Vector ppv = new Vector();
			ppv.add(dest);
			launchBase(ppv, onReadableFile );
		}
		
		/** 
		Checks the access to the given files. If any of them cannot be read and written directly, the user is asked whether
		to open them directly or to work on copies; modified copies will be copied back after user confirmation.
		
		@param srcs
		Fileroot vector with the files to process.
		@param onReadableFile
		Called with the files that can be read.
		*/
		final void launchBase(final Vector srcs, final onReadableFile onReadableFile)
		{
			// For files under this app's private data directory, the "others" permission bits are
			// checked instead of File.canRead/canWrite, because the external app runs as a
			// different user.
			String basePackagePath = "/data/data/" + mParent.getBaseContext().getPackageName();
			// A modifier handles only one launchBase run: both lists must still be null here, so
			// callers create a fresh externalROModifier for each launch.
			if (restorableFiles != null)  // aseguramos callback por si llamada fuese sincrona
			{
				throw new RuntimeException();
			}
			if (accesableFiles != null)  // El sistema con una llamada dentro de otra se va despiste
			{
				throw new RuntimeException();
			}
			restorableFiles = new Vector();
			accesableFiles = new Vector();
			toRestore = null;
			toRestoreAskIndex = -1;

			boolean allRead = true;
			boolean allWrite = true;
			
			// Split readable files from restorable ones, by the origin and the path
			for(int i = 0; i < srcs.size();i++)
			{
				String path = ((Fileroot)srcs.get(i)).getRealPath();
				boolean canRead = false;
				boolean canWrite = false;

				if ((path.startsWith(basePackagePath))&&(srcs.get(i) instanceof FilerootAux))
				{
					FilerootAux fat = (FilerootAux)srcs.get(i);
					canRead = fat.canOthersR();
					canWrite = fat.canOthersW();
				}
				else if (srcs.get(i) instanceof FilerootAux)
				{
					File f = new File(path);
					canRead = f.canRead();
					canWrite = f.canWrite();
				}
				else 
				{
					canRead = false;
					canWrite = false;
				}
				if (canRead == false) allRead = false;
				if (canWrite == false) allWrite = false;
				if ((canRead)&&(canWrite))
				{
					accesableFiles.add(srcs.get(i));
					continue;
				}
				else
				{
					fileAction a = new fileAction(this);
					a.selectedArchive = (Fileroot)srcs.get(i);
					restorableFiles.add(a);
				}
			}
			// Ask to user
			if ((allRead == false) || (allWrite == false))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getBaseContext());
				builder.setTitle(R.string.action);
				if (allRead)
				{
					builder.setMessage(R.string.onlyreadpermision);
				}
				else
				{
					builder.setMessage(R.string.norwaccesaskusecopy);
				} 
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() 
				{
				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE: 	// Open directly
							// Open directly: restorable entries are moved into the accessible list
							// and cleared, so reallyLaunch(false) makes no copies and no restore
							// check follows.
							for(fileAction a : (Vector<fileAction>)restorableFiles)
							{
								accesableFiles.add(a.destArchive);
							}
							restorableFiles.clear();
							reallyLaunch(srcs,false, onReadableFile);
							break;
						case DialogInterface.BUTTON_NEUTRAL: // Create copy
							reallyLaunch(srcs,true, onReadableFile);
							break;
						}
					}
				};
				builder.setPositiveButton(R.string.opendirectly, ocl);
				builder.setNeutralButton(R.string.createcopy, ocl);
				builder.show();
			}
			else  // Todo accesible, no need to process
			{ 
				reallyLaunch(srcs,false,onReadableFile);
			}
		}
		
		
		
		final void restore()
		{
			if (mustCheckRestore)  // Por defecto: No copiar
			{
				Context c = mParent.getBaseContext();
				toRestoreAskIndex = 0;
				toRestore = new Vector();
				// A copy whose hash differs from the one taken at copy time is queued for
				// write-back; an unchanged copy is deleted. If either hash is null, the entry is
				// skipped with a toast and its copy is left in place.
				for(fileAction fA : (Vector<fileAction>)(restorableFiles))
				{
					Fileroot destFile = fA.destArchive;
					String destMd5 = fA.origMd5;
					Fileroot originFile = fA.selectedArchive;
					String md5SumDest = Unpacker.getMd5File(new File(destFile.getRealPath()));
					if ((md5SumDest == null)||(destMd5 == null))
					{
						Toast.makeText(c, c.getString(R.string.programerror) + ": " + md5SumDest + "  " + destMd5, Toast.LENGTH_LONG).show();
						continue;
					}
					if (md5SumDest.equalsIgnoreCase(destMd5) == false)
					{
						toRestore.add(fA);
					}
					else
					{
						destFile.delete(); // It is not necessary to restore
					}
				}
				if (toRestore.size() > 0)
				{
					continueRestoring(0);
				}
				else
				{
					// A null toRestore means there is nothing to ask about.
					toRestore = null;
				}
			}
		}
		private int nLaunchs = 0;
		
		/*
		 * Continue restoring and is paused if a dialog must be shown
		 * */
		protected void continueRestoring(final int index)
		{
			// Until the fragment is resumed again its state may be saved (support-v4 r7 has no
			// isStateSaved), and a dialog shown now would be lost. The call is
			// retried every 100 ms on the UI thread; nLaunchs is reset after a retry succeeds, and
			// the 52nd consecutive deferral (about 5 s) throws.
			if (!mParent.isResumed())
			{
				if (nLaunchs > 50) throw new RuntimeException("Recursive relaunch " + nLaunchs);
				nLaunchs++;
				// End this event (not prepare the dialog now because state is saved and the result has loss...)
				new Thread()
				{
					public void run()
					{
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e) 
						{
							
						}
						mParent.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								continueRestoring(index);
							}
						});
					}
				}.start();
				return;
			}
			else
			{
				nLaunchs = 0;
			}
			// One dialog per queued file. onPrepareDialog reads toRestoreAskIndex, and the dialog
			// handlers keep it in step with index.
			if (index < toRestore.size())
			{
				super_showDialog(DLG_ASK_RESTORE);
			}
			else
			{
				// Every entry still in toRestore has been confirmed by the user; if writing them
				// back needs a remount, the remount dialog is asked first.
				if (mParent.externarModifier.toRestore.size() > 0)
				{
					Vector filenames = new Vector();
					for(int i = 0; i < mParent.externarModifier.toRestore.size(); i++)
					{
						filenames.add(((fileAction)mParent.externarModifier.toRestore.get(i)).selectedArchive);
					}
					AutoRW_RO_Manager manager = new AutoRW_RO_Manager(filenames, null, null);
					boolean remount = manager.needsRemounting();
					if (remount)
					{
						super_showDialog(DLG_ASK_REMOUNT);
					}
					else
					{
						restoreToRestore();
						mParent.externarModifier = null;
					}
				}
			}
		}
		final void restoreToRestore()
		{
			// Here "restore" is the edited copy (destArchive) and "copy" is the original
			// (selectedArchive). The edited copy is written over the original and is then deleted;
			// when the write fails the copy is kept, so the edits are not lost.
			for(fileAction fA : (Vector<fileAction>)(externalROModifier.this.mParent.externarModifier.toRestore ))
			{
				Fileroot restore = fA.destArchive;
				Fileroot copy = fA.selectedArchive;
				try 
				{
					if (restore.forceReplaceToFile(copy) == false)
					{
						Toast.makeText(mParent.getBaseContext(), R.string.errorwhilecopying, Toast.LENGTH_SHORT).show();
					} 
					else
					{
						restore.delete();
					}
				} 
				catch (FilerootException e) 
				{
					Toast.makeText(mParent.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}	
	}
	
	public Object onRetainNonConfigurationInstanceChild()
	{
		return null;
	}
	/**
	 * Keeps the pending modifier alive across configuration changes, together with the subclass's
	 * own retained object.
	 */
	protected final Object onRetainNonConfigurationInstance() {
		retain value = new retain(this);
		value.externarModifier = externarModifier;
		value.ChildData = this.onRetainNonConfigurationInstanceChild();
		return value;
	};
	protected final Object getLastNonConfigurationInstance() {
		// Subclasses only get back their own ChildData; the retain wrapper stays internal.
		retain value = (retain)super.getLastNonConfigurationInstance();
		return (value != null) ? value.ChildData : null ;
	};
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
	}
	
	public final void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Puts back a modifier that was waiting for an activity result or a dialog when the
		// fragment was recreated.
		retain data = (retain)super.getLastNonConfigurationInstance();
		if (data != null)
		{
			externarModifier = data.externarModifier;
		}
		else
		{
			externarModifier = null;
		}
		
		onCreateViewSMFragment2(inflater, container, savedInstanceState);
	}
	
	
	class retain
	{
		final externalROModifierIface mParent;
		externalROModifier externarModifier;
		Object ChildData;

		retain(externalROModifierIface parent)
		{
			mParent = parent;
			externarModifier = null;
		}
	}
	
	externalROModifier externarModifier=null;
	
	public interface onReadableFile
	{
		/**
		 * Called when the files are ready to read, with the accessible
		 * files (copies where a copy was needed)
		 * 
		 * @param files
		 *            Fileroot vector with the accessible files.
		 */
		public void onReadableFileDone(Vector files);
	}
	protected abstract void copyTo(final Vector sfiles, FilerootAux dest, onReadableFile onReadableFileDone);
	
	final void getCachedFileCopy(Vector files, final onReadableFile onReadableFile)
	{
		File extDir = android.os.Environment.getExternalStorageDirectory();
		if (extDir == null) throw new RuntimeException("getExternalStorageDirectory()");
		
		File sdCard = new File(extDir.getAbsolutePath());
		if (!sdCard.isDirectory())
		{
			sdCard.mkdirs();
		}
		
		// Copies go into the app's cache folder on external storage so the external app can read
		// and write them.
		FilerootAux outputDir = new FilerootAux(sdCard.getAbsolutePath() + "/Android/data/" + getBaseContext().getPackageName() + "/cache"); 
				
		if (outputDir.isDirectory() == false)
		{
			try
			{
				outputDir.mkdirs();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		// Delete previous copies with the same names from the cache
		for(Fileroot fn : (Vector<Fileroot>)(files))
		{
			FilerootAux deleteM = outputDir.newChild(fn.getName());
			if (deleteM.exists()) deleteM.delete();
		}

		
		
		copyTo(files, outputDir, onReadableFile);		
	}
	
	private final void onActivityResultCopyRestore()
	{
		if (externarModifier == null)
		{
			Toast.makeText(this, getString(R.string.programerror) + ":12", Toast.LENGTH_LONG).show();
			return;
		}
		externarModifier.restore();
	}
	
	
	public final void startActivityForResult(Intent intent, int rq)
	{
		// Request code 1000 is reserved for this class; subclasses must use other codes.
		if (rq == RQ_ACTIVITY_COPYRESTORE)
		{
			throw new RuntimeException("Same RQ SManager");
		}
		// Leaving is disallowed until onResume runs again after the launched activity returns.
		setAllowLeave(false);	
		super.startActivityForResult(intent, rq);
	}
	
	final void super_startActivityForResult(Intent intent, int rq)
	{
		setAllowLeave(false);
		super.startActivityForResult(intent, rq);
	}
	
	private void super_showDialog(int id)
	{
		super.showDialog(id);
	}
	
	public void onResume()
	{
		super.onResume();
		setAllowLeave(true);
	}
	
	public void startActivity(Intent intent)
	{
		setAllowLeave(false);
		super.startActivity(intent);
	}
	public void startActivityCheckRedables(Intent intent)
	{
		setAllowLeave(false);
		super.startActivityForResult(intent, RQ_ACTIVITY_COPYRESTORE);
	}

	
	final void launchExternalEditor(Fileroot archive)
	{
		externarModifier = new  externalROModifier(this);
		externarModifier.launchEditor(archive, RQ_ACTIVITY_COPYRESTORE);
	}
	
	protected final void launchExternalActivity(Fileroot dest,  final String mime)
	{
		externarModifier = new externalROModifier(this);
		Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
		mIntent.setType(mime);
		externarModifier.launchBase(dest, mIntent, RQ_ACTIVITY_COPYRESTORE);
	}
	
	
	protected void onActivityResultParent(int requestCode, int resultCode,  final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public final void onActivityResult(int requestCode, int resultCode, final Intent data) 
	{
		switch (requestCode)
		{
		case RQ_ACTIVITY_COPYRESTORE:
			onActivityResultCopyRestore();
			break;
		default:
			onActivityResultParent(requestCode, resultCode, data);
		}
	}
	
	public void getReadableFile(Fileroot archive, final onReadableFile onReadableFile)
	{
		Vector ppv = new Vector();
		ppv.add(archive);
		getReadableFiles(ppv, onReadableFile);
	}
	
	/**
	This method must get all elements without elements with the same name on its subfolders. 
	*/
	public void getReadableFiles(Vector archives, final onReadableFile onReadableFile)
	{
		externarModifier = new externalROModifier(this);
		externarModifier.launchBase(archives, onReadableFile);
	}
	
	private static final int DLG_ASK_RESTORE = 1000;
	private static final int DLG_ASK_REMOUNT = 1001;
	
	public void showDialog(int id)
	{
		// Dialog ids from 1000 to 2000 are reserved for this class
		if ((id >= DLG_ASK_RESTORE)&&(id <= DLG_ASK_RESTORE + 1000))
			throw new RuntimeException("Reserved value");
		super.showDialog(id);
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) 
	{ 
		switch (id)
		{
		case DLG_ASK_RESTORE:
		{
			ConfirmDialog cd = (ConfirmDialog) dialog;
			externalROModifier.fileAction fA = (externalROModifier.fileAction)(externarModifier.toRestore.get(externarModifier.toRestoreAskIndex));
			Fileroot origin = fA.selectedArchive;
			cd.setTitle(origin.getName());
			break;
		}
		default :
			super.onPrepareDialog(id, dialog);
			break;
		}
	};
	
	protected Dialog onCreateDialog(int id)
	{
		Dialog rv = null;
		AutoRW_RO_Manager.Alert alert;
		switch(id)
		{
		case DLG_ASK_RESTORE:
		{
			{
				// Nothing to ask about: no dialog is created.
				if ((externarModifier.toRestore == null)||(externarModifier.toRestore.size() <= 0)) break;
				rv = new ConfirmDialog(getBaseContext(), R.string.filemodified, R.string.askupdate)
				{
					protected void onOKAction()
					{
						// Keep this file in the restore list and process next
						externarModifier.toRestoreAskIndex++;
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				};
				((ConfirmDialog)rv).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Declined: the entry is removed, so the same index now points at the next
						// file.
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
				rv.setOnCancelListener(new Dialog.OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog) 
					{
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
			}
			break;
		}
		case DLG_ASK_REMOUNT:
			alert = new AutoRW_RO_Manager.Alert(getBaseContext()) 
			{
				protected void onClick(AutoRW_RO_Manager.AlertResponse response)
				{
					switch (response)
					{
					// Nothing is written back.
					case CANCEL:
						externarModifier = null;
						break;
					// Files are written back without remounting.
					case SAFE:
						externarModifier.restoreToRestore();
						externarModifier = null;
						break;
					case BRICK:
						{
							// Writing happens between mount(true) and mount(false) on the original
							// files' locations.
							Vector filenames = new Vector();
							for(int i = 0; i < externarModifier.toRestore.size(); i++)
							{
								filenames.add(((externalROModifier.fileAction)externarModifier.toRestore.get(i)).selectedArchive);
							}
							AutoRW_RO_Manager manager = new AutoRW_RO_Manager(filenames, null, null);
							manager.mount(true, externalROModifierIface.this.getActivity());
							externarModifier.restoreToRestore();
							externarModifier = null;
							manager.mount(false, externalROModifierIface.this.getActivity());
						}
						break;
					}
				}
			};
			rv = alert;
			break;
		default:
			rv= super.onCreateDialog(id);
		}
		return rv;
	}
	
}
