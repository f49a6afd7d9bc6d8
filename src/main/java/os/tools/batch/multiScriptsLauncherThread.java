package os.tools.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.androidShellPty;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;
import os.tools.widget.SMWidgetDB;
import os.tools.widget.SMWidgetProvider;

/**
 * Hilo encargado de ejecutar scripts
 */
class multiScriptsLauncherThread extends Thread {
	private static final byte LOG_VERSION = 2;
	protected final boolean mWaitMounted;
	Context mContext;
	protected final long mType;
	private boolean mShowLogActivity;
	protected final int mFilterFlags;
	private String[] mEnv;
	protected final int mStartId;
	protected final long mWidgetId;
	protected final long mScriptId;
	Handler mHandler;

	public long getType(){
		return mType;
	}
	
	public int getStartId(){
		return mStartId;
	}
	
	public multiScriptsLauncherThread(Context context, int filterFlags, boolean waitMounted, String[] env,
									  long type, boolean showLogActivity, 
									  int startId, long widgetId, long scriptId, Handler handler){
		mContext = context;
		mWaitMounted = waitMounted;
		mType = type;
		mShowLogActivity = showLogActivity;
		mFilterFlags = filterFlags;
		mEnv = env;
		mStartId = startId;
		mWidgetId = widgetId;
		mScriptId = scriptId;
		mHandler = handler;
	}
	
	@Override
	public void run(){
		/* Si waitMounted = true esperara hasta que este montado, sino dara un mensaje */
		while(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if(mWaitMounted)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, R.string.runningumounted, Toast.LENGTH_LONG).show();
					}});
				break;
			}
		}
		
		/* Depende del tipo obtenemos los scripts */
		ArrayList<configScript> aScripts;
		if(mType == batchListActivity.TYPE_WIDGET){  /* Eventos de widgets, lanzar un solo script */
       		aScripts = new ArrayList<configScript>();
       		SMWidgetDB.configScriptWidget conf = SMWidgetDB.getWidget(mContext, mWidgetId);
       		if(conf != null) aScripts.add(conf.script);
		}else if(mType == batchListActivity.TYPE_WIDGET_SCRIPTID){  /* Ejecutar scripts de shortcut */
       		aScripts = new ArrayList<configScript>();
       		configScript conf = configScriptDB.getRecord(mContext, mScriptId);
       		if(conf != null) aScripts.add(conf);
		}else if(mType < 0) aScripts = configScriptDB.getAllScripts(mContext, mFilterFlags, false);
		else aScripts = schedulerDB.getSchedule(mContext, mType).getScripts(mContext);//La planificacion ya conoce que filtro usa
		
		/* Abrir archivo log  */
		long lPath = mType == batchListActivity.TYPE_WIDGET_SCRIPTID ? mScriptId : mWidgetId;
		File path = batchListActivity.getLogFile(mContext, mType, mWidgetId);
		String groupName = batchListActivity.getLogName(mContext, mType, lPath);
		/* Solo hay un archivo para ejecucion manual */
		if(-1L == mType && path.exists() && !path.isDirectory())
			path.delete();
        /* File para los logs (si es null no se guarda nada) */
        RandomAccessFile logFile = null;
        if(path != null){
        	File pathDir = path.getParentFile();
        	if(!pathDir.isDirectory()) pathDir.mkdirs();
        	if(path.getParentFile().isDirectory()){
        		if(path.exists()) path.delete();
        		try {//Creamos el archivo
					logFile = new RandomAccessFile(path, "rw");
					logFile.write(LOG_VERSION);
					logFile.writeLong(mType);//Guardamos el tipo de ejecucion
					logFile.writeLong(System.currentTimeMillis());//La fecha de ejecucion
					logFile.writeUTF(groupName);
				} catch (IOException e) {
					if (logFile != null) try { logFile.close(); } catch (IOException e2) {}
					logFile = null;
				}
        	}
        }
		
        // Ejecutamos cada script y escribimos en el log
        androidShellPty script = null;
		for(configScript dEstado : aScripts) {
			long outPos = 0;
			//Escribimos el nombre del comando
			if(logFile != null){
				try {
					logFile.writeUTF(dEstado.getAlias());
					logFile.writeUTF(dEstado.getCmdLine());
					logFile.writeUTF(dEstado.getRealpath());
					//Guardamos la posicion donde se guardara el codigo de salida (importante!)
					outPos = logFile.getFilePointer();
					//Reservamos espacio sin valor (basura) para el codigo de error y el tamaño de la salida
					logFile.writeInt(0);
					logFile.writeLong(0);
				} catch (IOException e) {
					try { logFile.close(); } catch (IOException e2) {}
					logFile = null; e.printStackTrace();
				}
			}
			// the header goes first: the shell writes its output to the log as soon as it starts
			script = dEstado.runAsync(mContext, 0, 0, true, mEnv, logFile);
			
			// Añadimos este thread a ejecutandose, para mostrar la salida en streamingLog
			androidShellPty.dataEjecutando dE = androidShellPty.addInBG(script, groupName);			
			
			// Una vez ejecutado, pude ser otros threads en ejecucion
			int eCode = script.getRetCode();
			long cOutSize = androidShellPty.removeAndGetOutputSize(dE);
			
			// Escribimos la salida en la posicion correcta
			if(logFile != null)
				try {
					//Nos movemos a la posicion para escribir el codigo y salida
					logFile.seek(outPos);
					//Escribimos el codigo de error
					logFile.writeInt(eCode);
					logFile.writeLong(cOutSize);
					//Restauramos la posicion
					logFile.seek(logFile.length());
				} catch (IOException e) {
					try { logFile.close(); } catch (IOException e2) {}
					logFile = null; e.printStackTrace();
				}
		}

		if(logFile != null)
			try {
				logFile.close();
			} catch (IOException e) { e.printStackTrace(); }
			
		if(mShowLogActivity) {
			/* Mostramos siempre el resultado en batchListActivity si no se especifica lo contrario */
			batchListActivity.launch(mContext, mType, mWidgetId, true);
		}else if(mType == batchListActivity.TYPE_WIDGET){
        	/* Devemos actualizarlo con el resultado de ejecuctar */
        	if (script != null) {
				configScript conf = aScripts.get(0);
				int eCode = script.getRetCode();
				if (conf == null) throw new RuntimeException("unexpected null script");
				SMWidgetProvider.notifyResult(mContext, mWidgetId, "" + eCode);
			} else SMWidgetProvider.notifyResult(mContext, mWidgetId, null);
        }else if(mType == batchListActivity.TYPE_WIDGET_SCRIPTID){
        	Intent i = new Intent();
        	i.setAction(onBroadcastReceiver.ACTION_WIDGET_EXECUTED);
    		i.putExtra("widgetId", mWidgetId);
    		
        	/* Devemos actualizarlo con el resultado de ejecuctar */
    		configScript conf = null;
    		final String msg;
        	if (script != null) {
				conf = aScripts.get(0);
				int eCode = script.getRetCode();
				if (conf == null) throw new RuntimeException("unexpected null script");
				msg = "" + eCode;
			} else msg = null;
        	
        	/* En el caso en donde el lanzador sea el shortcut tenemos un widgetId < 0, 
        	 * es sintoma de que se disparo un script desde el shortcut y podemos notificar 
        	 * con un toast en vez de con un broadcast */
        	if (mWidgetId >= 0) {
        		if(msg != null )
        			i.putExtra("result", msg);
        		mContext.sendBroadcast(i);
        	} else {
        		final String m = msg == null ?
        				mContext.getString(R.string.widgetscriptofwidget, mScriptId) :
        				mContext.getString(R.string.widgetscriptend, conf.getAlias(), msg);
        		mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, m, Toast.LENGTH_LONG).show(); 
					}});
        	}
        }
	}

}
