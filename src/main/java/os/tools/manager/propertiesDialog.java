/*
 * Full-screen dialog that shows a file's real path together with a properties view that
 * PluginManager supplies for that file. The plugin receives the apply button and can attach its
 * own handler to it. The close button dismisses the dialog.
 */
package os.tools.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import os.tools.browser.Fileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;

public class propertiesDialog extends Dialog implements android.view.View.OnClickListener {
	TextView name;
	Fileroot file;
	final Context context;
	
	
	public propertiesDialog(Context context,Fileroot file) {
		super(context);
		this.context=context;
		this.file=file;		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.properties);
        Button apply=(Button) findViewById(R.id.apply);
        ScrollView scrollView=(ScrollView) findViewById(R.id.privatepropertiesscroll);
        // When no plugin provides a view, the apply button is hidden because there is nothing to
        // apply.
        View propiertiesView=PluginManager.getPropertiesView(context,file,apply);
        if(propiertiesView!=null){
        	scrollView.addView(propiertiesView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else apply.setVisibility(View.GONE);
        
        
        name=(TextView) findViewById(R.id.name);
        setTitle(R.string.properties);
        
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final HorizontalScrollView s=(HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
        s.setHorizontalScrollBarEnabled(false);
    	// The scroll is posted so it runs after layout, keeping the end of a long path in view.
    	s.post(new Runnable() {
			
			@Override
			public void run() {
					s.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				
			}
		});
        
        name.setText(file.getRealPath());
    	findViewById(R.id.close).setOnClickListener(this);
    	
	}
	@Override
	public void onClick(View v) { 
		// Only the close button is handled here.
		switch(v.getId()){
		case R.id.close:
			dismiss();
			break;
		}
		
	}
	
	
}
