/*
 * Confirmation dialog with OK and Cancel buttons built on floatingDialog. The public constructors
 * resolve resource ids to strings and all delegate to one private constructor. Those given a text
 * argument place it in a TextView below the message. OK calls the subclass's onOKAction, and
 * Cancel has no listener of its own.
 */
package os.tools.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import os.tools.scriptmanager.R;

public abstract class ConfirmDialog extends floatingDialog{
	
	public ConfirmDialog(Context context,int titleResId,int messageResId,String text){
		this(context,titleResId,context.getResources().getString(messageResId),text,true);
	}
	
	public ConfirmDialog(Context context,int titleResId,int messageResId,int textResId){
		this(context,titleResId,context.getResources().getString(messageResId),context.getString(textResId),true);
	}
	
	public ConfirmDialog(Context context,int titleResId,String message,int textResId){
		this(context,titleResId,message,context.getString(textResId),true);
	}
	
	
	public ConfirmDialog(Context context,int titleResId,int messageResId){
		this(context,titleResId,context.getResources().getString(messageResId),null,false);
	}
	
	public ConfirmDialog(Context context,int titleResId,String message){
		this(context,titleResId,message,null,false);
	}
	
	
    
	/**
	 * showText, rather than a null check on text, decides whether the extra TextView is added; the
	 * two message-only constructors pass false.
	 */
	private ConfirmDialog(Context context,int titleResId,String message,String text,boolean showText){
		super(context);
		this.setTitle(titleResId);
		this.setMessage(message);
		
		if (showText){
			TextView textView=new TextView(context);
			textView.setText(text);
			this.setView(textView);
		}
		
		this.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onOKAction();
			}
		});
		
		
		
		this.setNegativeButton(R.string.cancel, null);
	
	}
	
	
	/**
	 * Runs only when the positive button is clicked; Cancel never reaches it.
	 */
	protected abstract void onOKAction();
	
}
