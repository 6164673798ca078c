/*
 * Shows a single contact from the "contact_info" extra: its name, then one generated button per
 * email address and one per phone number. Each section stacks its buttons in a RelativeLayout by
 * chaining BELOW rules. The first button sits below the section label, and each later one sits
 * below the button before it, with the view ids as anchors. A section with no entries hides its
 * label instead. Email buttons open a chooser for a send intent with an HTML invite body. Phone
 * buttons open an sms: view intent with a prefilled body. Both show a toast when no app can handle
 * the intent.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selletra.android.data.models.MobileContact;
import com.selletra.android.main.R;
import com.selletra.android.utils.SZGoogleAnalytics;

public class ContactInfo extends Activity{
	
	private MobileContact contact;
	private TextView contactName = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_info);
        SZGoogleAnalytics.trackActivity("/Invite Contacts User Android v:2.1");
        contact = (MobileContact) getIntent().getSerializableExtra("contact_info");
        
        // The name label is filled only when a first or last name exists; otherwise the layout's
        // own text stays.
        if(contact.hasFirstOrLastName()){
        	contactName = (TextView)  findViewById(R.id.contact_name_lbl);
        	contactName.setText(contact.getNameToDisplay());
        }
        
        
   
        RelativeLayout emailsLayout = (RelativeLayout) this.findViewById(R.id.emails_relativeLayout);
        TextView emailsLabl = (TextView) this.findViewById(R.id.emails_lbl);

        
        if(contact.getContactEmails().size() > 0){
        	
	      // The array keeps every button so that the next one can anchor to the previous button's
	      // id.
	      Button[] emailsButtonsArray = new Button[contact.getContactEmails().size()];
	      int i = 0;
	      for(final String emailStr : contact.getContactEmails()){
	    	  emailsButtonsArray[i] = new Button(this);
	          emailsButtonsArray[i].setText(emailStr);
	          // The id is what the next button's BELOW rule points at. Emails are numbered from 1
	          // and phones from 900.
	          emailsButtonsArray[i].setId(i + 1);
	          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	          // The first button hangs under the label and every later one under its predecessor,
	          // giving a vertical column.
	          if(i == 0){
	        	  lp.addRule(RelativeLayout.BELOW, emailsLabl.getId());
	          }else if(i > 0){
	        	  lp.addRule(RelativeLayout.BELOW,emailsButtonsArray[i - 1].getId());
	          }
	          emailsButtonsArray[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The recipient is read back from the clicked button's own label, which holds
					// emailStr as set above.
					String str = (String) ((Button) v).getText(); 
                      String msgStr = ContactInfo.this.getString(R.string.email_msg); 
                      String titleStr = ContactInfo.this.getString(R.string.email_title);
                      String downloadStr = ContactInfo.this.getString(R.string.download_free_app);
                      
                      Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle mail.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,titleStr);
                        // The body is a bold message followed by a link labelled with the download
                        // text. Html.fromHtml turns this into a styled Spanned.
                        emailIntent.putExtra(Intent.EXTRA_TEXT ,  Html.fromHtml("<b>" + msgStr + "</b><a href=https://play.google.com/store/apps/details?id=com.selletra.android.main>" + downloadStr + "</a>"));
                        // EXTRA_EMAIL takes an array of recipients; here it holds just the one
                        // address.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{str});
                      try {
                        startActivity(Intent.createChooser(emailIntent, "Choose Email.."));
                       
                        }
                        catch (ActivityNotFoundException ex) 
                        {
                            Toast.makeText(ContactInfo.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
				}
			});
	          // Adding the button with lp is what applies the BELOW rule set above.
	          emailsLayout.addView(emailsButtonsArray[i], lp);
	          i++;
	        }
        }else{  // hide header
        	// INVISIBLE hides the label but keeps its space in the layout, unlike GONE.
        	emailsLabl.setVisibility(View.INVISIBLE);
	      }
        
        
        
     
      
      // phones  
      RelativeLayout phonesLayout = (RelativeLayout) this.findViewById(R.id.phones_relativeLayout);
      TextView phonesLabl = (TextView) this.findViewById(R.id.phones_lbl);
      
      if(contact.getContactPhonesNumbers().size() > 0){
  	      Button[] phonesButtonsArray = new Button[contact.getContactPhonesNumbers().size()];
	      int i = 0;
	      
	      for(final String phoneStr : contact.getContactPhonesNumbers()){
	    	  phonesButtonsArray[i] = new Button(this);
	    	  phonesButtonsArray[i].setText(phoneStr);
	    	  // Phone ids start at 900; the chain of BELOW rules works just as it does for emails.
	    	  phonesButtonsArray[i].setId(i + 900);
	          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	          if(i == 0){
	        	  lp.addRule(RelativeLayout.BELOW, phonesLabl.getId());
	          }else if(i > 0){
	        	  lp.addRule(RelativeLayout.BELOW,phonesButtonsArray[i - 1].getId());
	          }
	          
	          phonesButtonsArray[i].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						// The number comes from the captured phoneStr, not the button text. The
						// sms: URI addresses the message to that number.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneStr));
						// "compose_mode" and "sms_body" are extras that messaging apps may read to
						// open a draft with this text.
						intent.putExtra("compose_mode", true);
						intent.putExtra("sms_body", "Join me on SelleTra and let's turn our shopping into fun and save some bucks. www.invite-app.example/app");
						// As for email, a device with no app for sms links gets a toast.
						try {
							ContactInfo.this.startActivity(intent);
						}
						catch (ActivityNotFoundException ex)
						{
							Toast.makeText(ContactInfo.this, "There are no SMS apps installed.", Toast.LENGTH_SHORT).show();
						}
					}
			  });
	          
	          phonesLayout.addView(phonesButtonsArray[i], lp);
	          i++;
	        }
        }else{  // hide header
        	// Same as for emails: with no numbers, the phones label is hidden but keeps its space.
        	phonesLabl.setVisibility(View.INVISIBLE);
        }  
       
	}
}
