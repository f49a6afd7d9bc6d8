/*
 * Text-input dialog built in code rather than from a layout. It stacks a label, an EditText, an
 * optional QR-scan button, an OK/Cancel row and a hidden neutral row. The subclass's OnOKAction
 * receives the typed text and returns true to let the dialog close. The OK button and the
 * keyboard's Done action both call it. Cancel and neutral always dismiss.
 */
package os.tools.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;

public abstract class InputDialog extends Dialog {


	EditText input;
	Button bOk,bCancel,bNeutral;
  
	/**
	 * View id used to find the neutral row again when setNeutralButton reveals it.
	 */
	private static final int ID_BL2=9998;
	/**
	 * Request code passed to the fragment with the scan intent, so the fragment can recognise the
	 * scan result.
	 */
	public static final int RQ_BARCODE=9999;

	public InputDialog(final SMFragment fragment,int title, int hint){
		this(fragment,title,hint,null,false);
	}
	
	public InputDialog(final SMFragment fragment,int title, int hint,boolean barCode){
		this(fragment,title,hint,null,barCode);
	}
	
	public InputDialog(final SMFragment fragment,int title, int hint,String text){
		this(fragment,title,hint,text,false);
	}
	
	/**
	 * The base context of the fragment is used both as the dialog's context and for every view
	 * built here; text, when non-null, pre-fills the input.
	 */
	public InputDialog(final SMFragment fragment,int title,int hint,String text,boolean barCode){
		super(fragment.getBaseContext());
		
		final Context context=fragment.getBaseContext();
		
		setTitle(title);

		TextView label=new TextView(context);
		label.setText(hint);

		LinearLayout myLinearLayout = new LinearLayout(context);
		myLinearLayout.setOrientation(LinearLayout.VERTICAL);
		myLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT));

		myLinearLayout.addView(label);

		input = new EditText(context);
		if (text!=null){
			input.setText(text);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret=false;
				
				// Done is handled the same way as OK: the dialog closes only if OnOKAction accepts
				// the text. The event counts as consumed either way, and other IME actions are
				// left to the default handling.
				if (actionId==EditorInfo.IME_ACTION_DONE){
					if (OnOKAction(input.getText().toString())){
						dismiss();
					}
					ret=true;
				}
				
				return ret;
			}
		});
		
		
	    
		myLinearLayout.addView(input);

        if (barCode){
		   Button bqr=new Button(context);
		   bqr.setText(R.string.qrcode);
		   bqr.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			        intent.setPackage("com.google.zxing.client.android");
			        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			        try {
			        	// Launched through the fragment, so the scan result is delivered to the
			        	// fragment. When the scanner app is not installed, a toast is shown and
			        	// its store page is opened instead.
			        	fragment.startActivityForResult(intent, RQ_BARCODE);
			        }catch(ActivityNotFoundException e){
			                Toast.makeText(context, "com.google.zxing.client.android must be installed", Toast.LENGTH_LONG).show();
			              	SystemTools.launchMarket(context,"com.google.zxing.client.android");
			        }
				}
			});
		   
		   myLinearLayout.addView(bqr);
        }
		
		LinearLayout h1=new LinearLayout(context);
		h1.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 1 under MATCH_PARENT lets the button row share the vertical layout's space; the
		// minimum widths are in pixels.
		h1.setLayoutParams(new LinearLayout.LayoutParams(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT,1));
		
		h1.setGravity(Gravity.CENTER_HORIZONTAL);
        bOk=new Button(context);
        bCancel=new Button(context);
        bOk.setId(DialogInterface.BUTTON_POSITIVE);
        bCancel.setId(DialogInterface.BUTTON_NEGATIVE);
        bOk.setMinWidth(150);
        bCancel.setMinWidth(150);
        h1.addView(bOk);
        h1.addView(bCancel);
        myLinearLayout.addView(h1);
        
        
        LinearLayout h2=new LinearLayout(context);
        h2.setId(ID_BL2);
        h2.setOrientation(LinearLayout.HORIZONTAL);
        h2.setLayoutParams(new LinearLayout.LayoutParams(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT,1));
		h2.setGravity(Gravity.CENTER_HORIZONTAL);
		bNeutral=new Button(context);
		bNeutral.setId(DialogInterface.BUTTON_NEUTRAL);
        bNeutral.setMinWidth(150);
        h2.addView(bNeutral);
        // Kept GONE until setNeutralButton is called, so a dialog without a neutral button shows
        // no empty row.
        h2.setVisibility(View.GONE);
        myLinearLayout.addView(h2);        
		
		setContentView(myLinearLayout);

		// The positive listener dismisses only when OnOKAction returns true, so a rejected value
		// keeps the dialog open for correction.
		this.setButton(DialogInterface.BUTTON_POSITIVE,R.string.ok,new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (OnOKAction(input.getText().toString())){
					InputDialog.this.dismiss();
				}
			}        	

		}
		);
		this.setButton(DialogInterface.BUTTON_NEGATIVE,R.string.cancel,null);

	}

	/**
	 * Maps a DialogInterface button constant to its Button; every call here passes one of the
	 * three constants.
	 */
	private void setButton(int typeId,int textId,final View.OnClickListener listener){
		Button b=null;
		switch(typeId){
		case DialogInterface.BUTTON_NEGATIVE:
			b=bCancel;
			break;
		case DialogInterface.BUTTON_POSITIVE:
			b=bOk;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			b=bNeutral;
			break;
			
		}
		b.setText(textId);
		// Negative and neutral buttons always dismiss after their optional listener runs. The
		// positive button gets the listener as given, so it dismisses only if that listener does.
		if ((typeId==DialogInterface.BUTTON_NEGATIVE)||(typeId==DialogInterface.BUTTON_NEUTRAL)){
			b.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (listener!=null)listener.onClick(v);
					InputDialog.this.dismiss();
				}
			});
		}else{
			b.setOnClickListener(listener);
		}
	}
	
	public void setHint(int textId){
		input.setHint(textId);
	}
	
	public void setText(String text){
		input.setText(text);
	}
	
	public String getText(){
		return input.getText().toString();
	}
		
	public void setNegativeButton(int textId,View.OnClickListener listener){

		setButton(DialogInterface.BUTTON_NEGATIVE,textId,listener);
	
	}
	

	public void setNeutralButton(int textId,View.OnClickListener listener){

		setButton(DialogInterface.BUTTON_NEUTRAL,textId,listener);
		// Reveals the row hidden in the constructor, so the neutral button shows only after it has
		// been configured.
		findViewById(ID_BL2).setVisibility(View.VISIBLE);			
	
	}


  
	
	/**
	 * Returns true to close the dialog; false keeps it open with the text unchanged.
	 */
	protected abstract boolean OnOKAction(String data);
	
}
