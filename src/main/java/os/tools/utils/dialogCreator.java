/*
 * Turns one text command into Android UI feedback and sends the user's answer back as a
 * newline-terminated line on the output stream given to the constructor. processData splits off
 * the command word, parseArgs tokenizes the rest, and a builder method either shows a toast or
 * returns an unshown dialog. Every returned dialog shares one yesNoValidateDialogButton for its
 * buttons and its cancel. That handler reads state the builders leave in the fields (input,
 * isOptions, composedResponese) to choose the reply, writes it, and then finishes the Context,
 * which must therefore be an Activity. Errors are written to the stream as well, so the reader
 * also gets a line for a failed command.
 */
package os.tools.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

import os.tools.scriptmanager.R;

class dialogCreator {

	Context mContext;
	/**
	 * Non-null only after an input dialog has been built; while it is set, the positive button
	 * sends its text.
	 */
	EditText input ;
	/**
	 * One listener instance serves every button and every cancel of the dialogs made here, so its
	 * reply depends on the fields set by the last builder called.
	 */
	dialogCreator.yesNoValidateDialogButton dialogButton = new dialogCreator.yesNoValidateDialogButton();
	FileOutputStream mGuiOut;
	AlertDialog dialog;
	public dialogCreator(Context con, FileOutputStream guiout){
		mContext = con;
		input=null;
		mGuiOut = guiout;

	}
	/**
	 * Holds the reply for list dialogs as 1-based item numbers; the list listeners rebuild it on
	 * each click and the positive button sends it.
	 */
	String composedResponese="";
	/**
	 * Set by the list builder and never cleared, it makes the positive button send
	 * composedResponese instead of "y" when no input field exists.
	 */
	boolean isOptions=false;
	
	/**
	 * Returns the dialog for the caller to show, or null for toasts and errors; an unknown command
	 * word produces an error line.
	 */
	public Dialog processData(String commandString){
		
		Dialog toReturn=null;
		// The limit of 2 keeps everything after the first space as one argument string for
		// parseArgs, quotes and spaces included. A command with no space gets an empty one.
		String[]command=commandString.split(" |$", 2);
		if(command[0].equals("showToastLong"))
			processToast(true, command[1]);
		else if(command[0].equals("showToastShort"))
			processToast(false, command[1]);
		else if(command[0].equals("showYesNoDialog"))
			toReturn = processYesNoDialog(command[1]);
		else if(command[0].equals("showSpinnerDialog"))
			toReturn = processshowSpinnerDialogBase(command[1], false);
		else if(command[0].equals("showSpinnerMultiselectDialog"))
			toReturn = processshowSpinnerDialogBase(command[1], true);
		else if(command[0].equals("showInputDialog"))
			toReturn = processInputDialog(command[1], false);
		else if(command[0].equals("showInputPasswordDialog"))
			toReturn = processInputDialog(command[1], true);
		else
			returnError("unrecognized command "+command[0]);
		// Cancelling a dialog then writes an empty line and finishes the Activity, the same way
		// the buttons do.
		if(toReturn!=null)
			toReturn.setOnCancelListener(dialogButton);
		return toReturn;
		
	}
	/**
	 * Each unquoted run of non-blank characters becomes one token, numbers, paths and punctuation
	 * included, and double- or single-quoted text, spaces included, becomes one token.
	 */
	private String[] parseArgs(String args){
		Vector<String> retVal= new Vector<String>();
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(args));
		tokenizer.resetSyntax();
		// Characters 33 to 255 form words and 0 to 32, space included, separate them; the two
		// quote characters set next override their word status, so a "b c" 'd' gives the tokens a,
		// b c and d.
		tokenizer.wordChars(33, 255);
		tokenizer.whitespaceChars(0, ' ');
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		try {
			while(tokenizer.nextToken()!=StreamTokenizer.TT_EOF)
				retVal.add(tokenizer.sval);
		} catch (IOException e) {
			// The tokens read before the failure are still returned.
			e.printStackTrace();
		}
		
		
		String[] toReturn= new String[retVal.size()];
		for(int i =0;i<retVal.size();i++)
			toReturn[i]=retVal.get(i);
		return toReturn;
		
	}
	private Dialog processshowSpinnerDialogBase(String args, boolean Multi){
		Dialog toReturn=null;
		
		// Must be set before any click so that the shared button handler sends composedResponese.
		isOptions=true;
		
		String[] command_args=parseArgs(args);
		
		// The first token is the title, so at least one item must follow it: "Pick a b" gives the
		// title Pick and the items a and b.
		if(command_args.length<=1){
			returnError("processshowSpinnerDialogBase too few arguments");
			return null;
		}
		
		//create alert dialog object
		String title = command_args[0];
		String[] listItems = new String[command_args.length-1];
		System.arraycopy(command_args, 1, listItems, 0, command_args.length-1);
		
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(mContext);
		dbuilder.setTitle(title);
		dbuilder.setPositiveButton(R.string.ok, dialogButton);
		dbuilder.setNeutralButton(R.string.cancel, dialogButton);
		// Cleared so that a positive click made before any choice sends an empty line.
		composedResponese="";

		if(Multi){
		dbuilder.setMultiChoiceItems(listItems, null,new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,boolean isChecked) {
				// Rebuilt from every checked row rather than toggled from which, so the numbers
				// stay in item order: checking the third row and then the first gives " 1 3", with
				// a leading space.
				ListView choicelist = ((AlertDialog)dialog).getListView();
				composedResponese="";
				for(int i=0; i<choicelist.getCount(); i++)
					if (choicelist.isItemChecked(i))
						composedResponese+=" "+(i+1) ;
			}});
		}else{
			dbuilder.setSingleChoiceItems(listItems, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Single choice keeps only the last pick, 1-based, so the second row gives
					// "2".
					composedResponese=""+(which+1);
				}
			});
		}
		toReturn = dbuilder.create();
		return toReturn;
		
	}
	private void returnError(String message){
		Toast.makeText(mContext,
				message,Toast.LENGTH_LONG).show();
		try {
			// The error also goes out as a reply line, newline-terminated like the others.
			mGuiOut.write((message+"\n").getBytes());
		} catch (IOException e4) {
			e4.printStackTrace();
		}

	}
	private Dialog processYesNoDialog(String args){
		int i=0;
		
		String[] command_args=parseArgs(args);
		if(command_args.length<=0){
			returnError("processYesNoDialog too few arguments");
			return null;
		}
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(mContext);
		if(command_args.length > 1){
			// With one argument it is the message only. With two or more, the first is the title
			// and the second the message, and the rest are ignored.
			dbuilder.setTitle(command_args[i++]);
		}
		dbuilder.setMessage(command_args[i++]);
		dbuilder.setPositiveButton(R.string.yes, dialogButton);
		dbuilder.setNegativeButton(R.string.no,dialogButton);
		return dbuilder.create();
	}
	class yesNoValidateDialogButton implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener{
		
		public void onClick(DialogInterface dialog, int which){

			// Sent only for a which value other than the three buttons.
			String toSend="please report";
			switch (which){
			case Dialog.BUTTON_POSITIVE:
				// An input field takes precedence, then list mode, then a plain "y".
				if(input!=null)
					toSend=input.getText().toString();
				else if (isOptions)
					toSend=composedResponese;
				else
					toSend="y";
				break;
			case Dialog.BUTTON_NEGATIVE:
				toSend="n";
				break;
			case Dialog.BUTTON_NEUTRAL:
				// The neutral button, used as Cancel on list dialogs, sends an empty line.
				toSend="";
				break;
			}//switch
			try {
				// The finally block finishes the Activity even when the write fails, so every
				// click ends the screen.
				mGuiOut.write((toSend+"\n").getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				((Activity)mContext).finish();
			}
		}//onclick
		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				// Cancel sends the same empty line as the neutral button.
				mGuiOut.write( "\n".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				((Activity)mContext).finish();
			}
		}
	}
	private Dialog processInputDialog(String args, boolean password){
		Dialog toReturn=null;
		int i=0;
		
		String[] command_args=parseArgs(args);
		if(command_args.length<=0){
			returnError("processInputBoxDialog too few arguments");
		} else {
			AlertDialog.Builder dbuilder = new AlertDialog.Builder(mContext);
			// With one token it is the message; otherwise the tokens are title, message, and then
			// an optional hint and starting text, so "T M H X" fills all four and further tokens
			// are ignored.
			if(command_args.length > 1)
				dbuilder.setTitle(command_args[i++]);
			dbuilder.setMessage(command_args[i++]);
			dbuilder.setPositiveButton(R.string.ok, dialogButton);
			// Kept in the shared field so the positive handler reads this text.
			input = new EditText(mContext);
			int inputtype=InputType.TYPE_CLASS_TEXT;
			// The password variation is ORed onto the text class to get a masked field.
			if(password)
				inputtype |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			if(command_args.length > 2) {
				input.setHint(command_args[i++]);
			}
			if(command_args.length > 3) {
				input.setText(command_args[i++]);
			}
			input.setInputType(inputtype);
			
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
			            // The soft keyboard's Done key acts like the positive button; dialog is
			            // read when the key is pressed, after the create call below has stored it.
			            dialogButton.onClick(dialog, Dialog.BUTTON_POSITIVE);
			            dialog.dismiss();
			            handled = true;
			        }
			        return handled;
			    }
			});
			dbuilder.setView(input);
			dialog=dbuilder.create();
			toReturn = dialog;
		}
		return toReturn;
	}
	/**
	 * Toasts write no reply line to the stream.
	 */
	private void processToast(boolean isLong, String message) {
		int toastlength=Toast.LENGTH_SHORT;
		if(isLong)
			toastlength=Toast.LENGTH_LONG;
		Toast.makeText(mContext, message, toastlength).show();
		
	}

}
