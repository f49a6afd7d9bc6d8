package os.tools.browser;

import android.content.Context;
import android.content.DialogInterface;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * Warning shown before modifying read-only storage. Subclasses receive the button chosen as an
 * AlertResponse. The dialog is not cancellable, so a button is always chosen.
 */
public abstract class AutoRW_RO_Manager$Alert extends floatingDialog{
	public AutoRW_RO_Manager$Alert(Context context) {
		super(context);
		setTitle(R.string.danger);
		setMessage(R.string.aboutromodify);
		DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				    AutoRW_RO_Manager$Alert.this.onClick(AutoRW_RO_Manager$AlertResponse.BRICK);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					AutoRW_RO_Manager$Alert.this.onClick(AutoRW_RO_Manager$AlertResponse.SAFE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					AutoRW_RO_Manager$Alert.this.onClick(AutoRW_RO_Manager$AlertResponse.CANCEL);
					break;
				default:
					// Only these three buttons are set, so any other value is unexpected.
					throw new RuntimeException("Unexpected");
				}
			}
		};
		setPositiveButton(R.string.brick, listener);
		setNeutralButton(R.string.safeaction, listener);
		setNegativeButton(R.string.cancel, listener);
		setCancelable(false);
	}
	
	protected abstract void onClick(AutoRW_RO_Manager$AlertResponse response);
	
}
