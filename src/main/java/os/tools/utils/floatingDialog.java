/*
 * A Dialog built on a fixed layout whose title, message, icon, list, custom view and buttons all
 * start hidden and are shown by their setters. Each setter that adds content also grows
 * mMinWidthPX from the measured text or view, and onCreate applies that width, capped by the
 * screen, together with an optional minimum height; for that reason the setters must run before
 * the dialog is first created. Buttons with DialogInterface listeners are routed through the final
 * onClick, which calls the stored listener and then dismisses. The NoDismiss setters attach View
 * listeners that bypass it. List clicks call the listener with the row position and then dismiss.
 */
package os.tools.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import os.tools.scriptmanager.R;

public class floatingDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * In dip; the constructor converts it to pixels as the starting minimum width.
	 */
	private static final float MIN_WIDTH = 140;
	/**
	 * Only grows through the setters; only onCreate may lower it to fit the screen.
	 */
	private int mMinWidthPX;
	/**
	 * -1 means no minimum height; onCreate applies it only when it is above zero.
	 */
	private int mMinHeightPX;
	
	private TextView title 				= null;
	private TextView message 			= null;
	private ImageView icon 				= null;
	private ListView items 				= null;
	private LinearLayout buttonPanel 	= null;
	private Button btPositive;
	private Button btNegative;
	private Button btNeutral; 
	/** Logger tag */
	static final String LOG_TAG = floatingDialog.class.getName();
	
	/** positive button listener */
	DialogInterface.OnClickListener positiveListener = null;
	/** Negative button listener */
	DialogInterface.OnClickListener negativeListener = null;
	/** neutral button listener */
	DialogInterface.OnClickListener neutralListener = null;
	
	/**
	 * Default Constructor, using default style
	 * @param context
	 */

	public floatingDialog(Context context) {
		super(context, R.style.little_dialog);
		setContentView(R.layout.floating_dialog);
		title			= (TextView)findViewById(R.id.alertTitle);
		icon 			= (ImageView)findViewById(R.id.icon);
		message 		= (TextView)findViewById(R.id.message);
		items 			= (ListView)findViewById(R.id.items);
		buttonPanel 	= (LinearLayout)findViewById(R.id.buttonPanel);
		// Every optional part starts GONE, so a dialog with no buttons set shows no button panel.
		buttonPanel.setVisibility(View.GONE);
		btPositive		= (Button)findViewById(android.R.id.button1);
		btNeutral		= (Button)findViewById(android.R.id.button3);
		btNegative		= (Button)findViewById(android.R.id.button2);
		btPositive.setVisibility(View.GONE);
		btNegative.setVisibility(View.GONE);
		btNeutral.setVisibility(View.GONE);
		// The conversion scales by the display density, so 140 dip becomes 420 pixels at a density
		// of 3.
		mMinWidthPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,MIN_WIDTH ,getContext().getResources().getDisplayMetrics());
		mMinHeightPX = -1;
		
	}
	@Override
	public void setTitle(int textRes) {
		// Shows the title container, whose visibility onCreate checks to choose the background.
		findViewById(R.id.titulo).setVisibility(View.VISIBLE);
		title.setText(textRes);
		// Increment min width if necessary
		mMinWidthPX = Math.max(mMinWidthPX, (int)title.getPaint().measureText(title.getText().toString()));
	}
	@Override
	public void setTitle(CharSequence text) {
		findViewById(R.id.titulo).setVisibility(View.VISIBLE);
		title.setText(text);
		// Increment min width if necessary
		mMinWidthPX = Math.max(mMinWidthPX, (int)title.getPaint().measureText(title.getText().toString()));
	}
	/**
	 * Set's the show message body
	 * @param textRes stringresource 
	 * @return the own reference for further work
	 */
	public floatingDialog setMessage(int textRes){
		// Shows the message container, which starts hidden.
		findViewById(R.id.mensaje).setVisibility(View.VISIBLE);
		message.setText(textRes);
		return this;
	}
	/**
	 * Set's the show message body
	 * @param text string to show
	 * @return the own reference for further work
	 */
	public floatingDialog setMessage(CharSequence text){
		findViewById(R.id.mensaje).setVisibility(View.VISIBLE);
		message.setText(text);
		return this;
	}
	/**
	 * Set's the dialog icon
	 * @param iconRes resource id
	 * @return the own reference
	 */
	public floatingDialog setIcon (int iconRes){
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(iconRes);
		return this;
	}
	/**
	 * Set's the dialog icon
	 * @param icon drawable to show
	 * @return the own reference
	 */
	public floatingDialog setIcon (Drawable icon){
		this.icon.setVisibility(View.VISIBLE);
		this.icon.setImageDrawable(icon);
		return this;
	}
	/**
	 * Works only after setItems or setItemsLarge, since it casts the list adapter to
	 * scriptsAdapter; rows keep their colour until they are redrawn, for example through
	 * invalidateViews.
	 */
	public void setItemEnabled(int which,boolean enabled){
		((scriptsAdapter) items.getAdapter()).setEnabled(which, enabled);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog with a title gets the drawable that is rounded only at the bottom, and a dialog
		// without one gets the fully rounded drawable.
		findViewById(R.id.root_view).setBackgroundResource(
				(findViewById(R.id.titulo).getVisibility()!=View.GONE)?
						R.drawable.dialog_floating_bottom_rounded:
							R.drawable.dialog_floating_full_rounded);
		View tmp = findViewById(R.id.sizecontroler);
		// Minus some dips for a margin
		
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		
		// The screen width goes through Misc.getPixelToDip, loses 40, and comes back through
		// Misc.getDipToPixel. The cap is applied here, after all setters have run, so content
		// wider than the screen is bounded only at this point.
		int dw = Misc.getPixelToDip(getContext(), width)-40;
		mMinWidthPX = Math.min(mMinWidthPX, Misc.getDipToPixel(getContext(), dw));
		tmp.setMinimumWidth( mMinWidthPX);
		// The natural heights of the title and the button panel, measured with an unspecified
		// spec, are added to the minimum: a 200 px minimum with a 60 px title and an 80 px panel
		// gives 340.
		if(mMinHeightPX>0){
			View root_view=findViewById(R.id.root_view);
			int ndh=mMinHeightPX;
			tmp= findViewById(R.id.titulo);
			tmp.measure(0, 0);
			ndh+=tmp.getMeasuredHeight();
			tmp= findViewById(R.id.buttonPanel);
			tmp.measure(0, 0);
			ndh+=tmp.getMeasuredHeight();
			root_view.measure(0, ndh);
			root_view.setMinimumHeight(ndh);
		}
	}
	public void setItemsLarge(CharSequence[] items,
			final DialogInterface.OnClickListener listener,boolean[] enabled) {
		// Uses the large item layout and keeps per-item enabled flags, which setItemEnabled can
		// change later.
		setItems(R.layout.floating_dialog_largeitem, items, listener, enabled);
		
	}
	public void setItems(CharSequence[] items,
			final DialogInterface.OnClickListener listener) {
		setItems(R.layout.floating_dialog_item, items, listener,null);
	}
	public void setItemsLarge(CharSequence[] items,
			final DialogInterface.OnClickListener listener) {
		setItems(R.layout.floating_dialog_largeitem, items, listener,null);
	}
	/**
	 * Sets list of items to select from this dialog - also sets adapter
	 * @param layout item layout resource
	 * @param items 
	 * @param listener
	 * @param enabled enabled state per item, or null for all enabled
	 */
	private void setItems(int layout,CharSequence[] items,final DialogInterface.OnClickListener listener, boolean enabled[]) {
		findViewById(R.id.items).setVisibility(View.VISIBLE);
		findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);

		// Try to set the minimum width
		LayoutInflater inflater =getLayoutInflater();
		// One item view is inflated only to borrow its text paint; it is never shown.
		TextView dummy = (TextView) inflater.inflate(layout, null).findViewById(android.R.id.text1);
		for ( int i = 0 ; i < items.length ; i++ ){
			// Each label's pixel width can widen the minimum, so the longest label sets it.
			mMinWidthPX=Math.max(mMinWidthPX, (int)dummy.getPaint().measureText(items[i].toString()));
		}
		
		scriptsAdapter filemanagerAdapter = new scriptsAdapter(this.getContext(),layout,items,enabled);
		this.items.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView parent, View arg1, int which, long index) {
				// Clicks that arrive after the dialog has stopped showing are dropped with a
				// warning and never reach the listener.
				if(!isShowing()){
					SMsg.w(LOG_TAG, "Dialog not showing, SKipping ClickEvent0");
					return ;
				}
				listener.onClick(floatingDialog.this,  which);
				// Dismisses after the listener runs, so the listener sees the dialog still open.
				dismiss();
			}
			
		});
		
		this.items.setAdapter(filemanagerAdapter);
	}
	/**
	 * Shows the button and sets its click handling
	 * @param bt button to show
	 * @param listener listener, to show dialog - may be custom if dismiss not needed
	 */
	private void setButton(Button bt,Object listener){
		buttonPanel.setVisibility(View.VISIBLE);
		bt.setVisibility(View.VISIBLE);
		// A DialogInterface listener or null is not attached itself; the button gets this dialog's
		// onClick, which looks up the stored listener and dismisses. A View.OnClickListener is
		// attached directly, so nothing here dismisses the dialog, and any other type throws.
		if(listener == null || listener instanceof DialogInterface.OnClickListener)
			bt.setOnClickListener(this);
		else if(listener instanceof View.OnClickListener)
			bt.setOnClickListener((View.OnClickListener)listener);
		else
			throw new RuntimeException("Unexpected "+listener.getClass());
		// do some spacers work
		int mNumButtons=0;
		// The count includes the button that was just made visible.
		if ( btPositive.getVisibility() == View.VISIBLE ) {
			mNumButtons ++;
		}
		if ( btNeutral.getVisibility() == View.VISIBLE ) {
			mNumButtons ++;
		}
		if ( btNegative.getVisibility() == View.VISIBLE ) {
			mNumButtons ++;
		}
		// The spacers show only while at most one button is visible: one button keeps them, and
		// two or three hide them.
		int v = mNumButtons > 1 ? View.GONE : View.VISIBLE;
		findViewById(R.id.rightSpacer).setVisibility(v);
		findViewById(R.id.leftSpacer).setVisibility(v);
		// The panel's natural width then widens the minimum so that all visible buttons fit.
		buttonPanel.measure(0, 0);
		mMinWidthPX = Math.max(mMinWidthPX, buttonPanel.getMeasuredWidth());
	}
	private void setButton(Button bt, int textRes,Object listener){
		bt.setText(textRes);
		setButton(bt, listener);
	}
	private void setButton(Button bt, CharSequence text,Object listener){
		bt.setText(text);
		setButton(bt, listener);
	}
	public void setPositiveButton(int textRes, DialogInterface.OnClickListener Listener) {
		// Stored for onClick; passing null still shows a button that only dismisses.
		this.positiveListener = Listener;
		setButton(btPositive,textRes, Listener);
	}
	public void setNegativeButton(int textRes, DialogInterface.OnClickListener Listener) {
		this.negativeListener = Listener;
		setButton(btNegative, textRes, Listener);
	}
	public void setNeutralButton(int textRes, DialogInterface.OnClickListener Listener) {
		this.neutralListener = Listener;
		setButton(btNeutral,textRes, Listener);
	}
	protected void setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
		setButton(btPositive,text, listener);
		
	}
	protected void setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		this.negativeListener = listener;
		setButton(btNegative,text, listener);
	}
	protected void setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		this.neutralListener = listener;
		setButton(btNeutral,text, listener);
	}
	
	/**
	 * No dismiss: the View listener runs alone and must close the dialog itself if that is wanted.
	 */
	protected void setPositiveButtonNoDismiss(int textRes,View.OnClickListener listener) {
		setButton(btPositive,textRes, listener);
	}
	public void setNeutralButtonNoDismiss(int textRes, View.OnClickListener Listener) {
		setButton(btNeutral,textRes, Listener);
	}
	public void setNegativeButtonNoDismiss(int textRes, View.OnClickListener Listener) {
		setButton(btNegative, textRes, Listener);
	}
	
	/**
	 * To override - to implement custom buttons it can be used it's return to assert if you need to dismiss dialog,
	 * if false, it will,  call positive/negative kinds of listener if assigned anyway
	 * @param view
	 * @return
	 */
	public boolean onClickCustom(View view){
		// The default false lets every button click go to the stored listeners.
		return false;
	}
	@Override
	public final void onClick(View which) {
		if(!isShowing()){
			SMsg.w(LOG_TAG, "Dialog not showing, SKipping ClickEvent1");
			return ;
		}
		
		// A subclass that returns true takes over the click: no listener is called and the dialog
		// stays up.
		if(onClickCustom(which)){
			// Returned true, it's not responsibility of this method dismiss the dialog 
			return ;
		}
		
		// Button ids map to the DialogInterface constants, so listeners see BUTTON_POSITIVE,
		// BUTTON_NEGATIVE or BUTTON_NEUTRAL; any other id throws before dismissal.
		switch(which.getId()){
		case android.R.id.button1:// Positive
			if (positiveListener!=null){
				positiveListener.onClick(this, Dialog.BUTTON_POSITIVE);
			}
			break;
		case android.R.id.button2: // negative
			if (negativeListener!=null)
				negativeListener.onClick(this, Dialog.BUTTON_NEGATIVE);
			break;
		case android.R.id.button3: // neutral 
			if (neutralListener!=null)
				neutralListener.onClick(this, Dialog.BUTTON_NEUTRAL);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
		
		// Reached for each of the three buttons, whether a listener was stored or not.
		dismiss();
	}
	/**
	 * Sets the adapter
	 * @param adapter
	 * @param listener
	 */
	protected void setAdapter(ListAdapter adapter,
			final DialogInterface.OnClickListener listener) {
		findViewById(R.id.items).setVisibility(View.VISIBLE);
		findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
		items.setAdapter(adapter);
		// Rows are built without a parent only to measure them, and each row's natural width can
		// widen the minimum.
		for(int i=0;i<adapter.getCount();i++){
			View tmp= adapter.getView(i, null, null);
			tmp.measure(0, 0);
			mMinWidthPX = Math.max(mMinWidthPX, tmp.getMeasuredWidth());
		}
		
		// With a null listener, no click handler is set here.
		if(listener != null)
			items.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView arg0, View arg1, int which,
						long arg3) {
					if(!isShowing()){
						SMsg.w(LOG_TAG, "Dialog not showing, SKipping ClickEvent2");
						return ;
					}
					listener.onClick(floatingDialog.this, which);
					dismiss();
				}
				
			});
	}
	public void invalidateViews(){
		items.invalidateViews();
	}
	/**
	 * Use to add the view to the content of dialog 
	 * @param view the view to add
	 */
	public void setView(View view) {
		// Parent layout for custom view
		LinearLayout customPanel = (LinearLayout) findViewById(R.id.customPanel);
		findViewById(R.id.scrollcustomPanel).setVisibility(View.VISIBLE);
		customPanel.setVisibility(View.VISIBLE);
		// The view gets the minimum width as it stands at this call; later setters do not resize
		// it, and onCreate's screen cap does not apply to it.
		customPanel.addView(view,mMinWidthPX, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	public void setViewMeasuring(View view){
		LinearLayout customPanel = (LinearLayout) findViewById(R.id.customPanel);
		findViewById(R.id.scrollcustomPanel).setVisibility(View.VISIBLE);
		customPanel.setVisibility(View.VISIBLE);
		// Measured before it is added so its natural width can widen the minimum; it is then laid
		// out at its own size.
		view.measure(0, 0);
		mMinWidthPX=Math.max(mMinWidthPX,view.getMeasuredWidth());
		customPanel.addView(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	public void setViewWeight(int w){
		View container= findViewById(R.id.scrollcustomPanel);
		// The params are cast to LinearLayout.LayoutParams, so the scroll panel must sit in a
		// LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
		lp.weight=w;
		container.setLayoutParams(lp);
	}
	public void setMinimumWidthDip(int width) {
		// Like every minimum setter, this only raises the value and never lowers it.
		mMinWidthPX = Math.max(mMinWidthPX,Misc.getDipToPixel(getContext(), width));
	}
	public void setMinimumWidth(int width) {
		mMinWidthPX = Math.max(mMinWidthPX, width);
	}
	public void setMinimumHeightDip(int height) {
		// Any positive result turns on the height step in onCreate.
		mMinHeightPX = Math.max(mMinHeightPX,Misc.getDipToPixel(getContext(), height));
	}
	public void setMinimumHeight(int height) {
		mMinHeightPX = Math.max(mMinHeightPX, height);
	}
	public ListView getItems() {
		return items;
	}
	public void setButtonEnabled(int which, boolean enabled) {
		switch(which){
		case Dialog.BUTTON_POSITIVE: // positive
			btPositive.setEnabled(enabled);
			break;
		case Dialog.BUTTON_NEGATIVE: // negative
			btNegative.setEnabled(enabled);
			break;
		case Dialog.BUTTON_NEUTRAL: // neutral 
			btNeutral.setEnabled(enabled);
			break;
		// Any other value is ignored.
		default:
		}		
	}
	public int getMinWidthPX() {
		// After the dialog is created, this returns the value with onCreate's screen cap applied.
		return mMinWidthPX;
	}
}
