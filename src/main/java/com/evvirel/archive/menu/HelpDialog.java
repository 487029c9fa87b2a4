/*
 * Shows a title-less help popup from the help_popup layout as soon as it is constructed, closable
 * by its button or a touch outside. It reveals three optional views only when freeIssueId is
 * non-empty.
 */
package com.evvirel.archive.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solteto.NstyleMan.R;

public class HelpDialog extends Dialog {
	public HelpDialog(Context context) {
        super(context);       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.help_popup);
        // Constructing a HelpDialog displays it at once, and findViewById still works afterwards
        // because the content view is already set.
        show();       

        Button btnClose = (Button) findViewById(R.id.btnCloseHelp);
        btnClose.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            HelpDialog.this.dismiss();
          }
        });
        
        String freeIssueId = "";
		if(!freeIssueId.isEmpty()){
            View v = findViewById(R.id.open_magazines_list_layout);
            // The null checks let the help layout omit any of these three views.
            if(v != null){
            	v.setVisibility(View.VISIBLE);
            }
            v = findViewById(R.id.open_magazines_list_img);
            if(v != null){
            	v.setVisibility(View.VISIBLE);
            }
            v = findViewById(R.id.open_magazines_list_text);
            if(v != null){
            	v.setVisibility(View.VISIBLE);
            }
		}
   } 
}
