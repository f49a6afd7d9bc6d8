/*
 * Dialog builder that lists the font sizes offered for the console and reports the user's pick.
 * create() takes the size list from PaintRenderer.getAvailablesFonts, labels each entry with
 * composeFSInfo, preselects the entry matching the current size, and passes the chosen
 * fontSizeCols to the abstract onClick that subclasses implement.
 */
package os.tools.console;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

import os.tools.scriptmanager.R;

public abstract class FontSizeSelector extends AlertDialog.Builder {

	private int mFontSize;
	private Context mContext;

	public FontSizeSelector(Context context, int curFontSize) {
		super(context);
		mFontSize = curFontSize;
		mContext = context;
	}

	public AlertDialog create() {
               final Vector availablesFonts = PaintRenderer.getAvailablesFonts(mContext); // Seleccionamos entre fuentes disponibles


               String[] fontsType = new String[availablesFonts.size()];
               // Stays -1 when the current size is not in the list, so no entry appears checked.
               int curSelect = -1;
               for(int i=0;i<availablesFonts.size();i++) {
                       fontSizeCols anFSC = (fontSizeCols) availablesFonts.get(i);
                       if (mFontSize == anFSC.fontSize)
                               curSelect = i;
                       fontsType[i] = PaintRenderer.composeFSInfo(anFSC.fontSize,anFSC.nColsPor);
               }
               
               // Un items de forma dinamica
               setSingleChoiceItems(fontsType, curSelect, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int item) {
                                       // The item index is valid for availablesFonts because the
                                       // labels were built from it in the same order.
                                       FontSizeSelector.this.onClick( (fontSizeCols) availablesFonts.get(item) );
                               }
               });
		
		setNegativeButton(R.string.close, null);
		
		return super.create();
	}
	
	public void setDefaultSize(int fontSize) {
		mFontSize = fontSize;
	}

	public AlertDialog show() {
		return super.show();
	}
	
	abstract protected void onClick(fontSizeCols nFSzCols);
}
