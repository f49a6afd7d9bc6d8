/*
 * Shows a 100x100 progress spinner in a popup positioned over a view. The spinner's visibility
 * records whether a show is pending, so calling dismiss before the posted show runs cancels it.
 */
package os.tools.manager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import os.tools.main.SMFragment;

class loading{
	PopupWindow popupWindow;
	View loadingView; 
	boolean isShown;
	public loading(Context context){
		loadingView=new ProgressBar(context);
		popupWindow=new PopupWindow(loadingView,100, 100);
		isShown=false;
		loadingView.setVisibility(View.INVISIBLE);
	}
	public synchronized void dismiss()
	{
		loadingView.setVisibility(View.INVISIBLE);
		if(isShown){
			popupWindow.dismiss();
		}
		isShown=false;
	}
	/**
	 * Marks the spinner visible at once and shows the popup later on the UI thread, only if no
	 * dismiss has hidden it meanwhile.
	 */
	public synchronized void showAtLocation(final SMFragment c,final View v){
		loadingView.setVisibility(View.VISIBLE);
		c.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (loading.this) {
				if(loadingView.getVisibility()==View.VISIBLE){
					try{
					// The popup is centred horizontally, and its top edge sits at half the view's
					// height.
					popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,(v.getWidth() - popupWindow.getWidth()) / 2,(v.getHeight() ) / 2);
					isShown=true;
					}catch (WindowManager.BadTokenException e) {
						loadingView=new ProgressBar(c.getBaseContext());
						popupWindow=new PopupWindow(loadingView,100, 100);
						isShown=false;
					}
				}
				}
			}
		});
	}
}
