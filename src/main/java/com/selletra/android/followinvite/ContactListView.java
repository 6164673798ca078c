/*
 * Reads the device contacts and asks a server which of them are already users, matching on each
 * contact's first email. It then shows everyone in one list, grouped under header rows. onCreate
 * logs out when no saved user exists. Otherwise it shows a loader, fills allContacts and
 * allContactsEmails, and either starts AsyncTaskContactsFilter or calls its onPostExecute
 * directly. onPostExecute removes contacts the server matched and sorts the rest by first name. It
 * moves rows without a Latin initial to the end, puts a friends header and the matched users at
 * the top, inserts letter and "#" headers, attaches the adapter and hides the loader. allContacts
 * is the state shared by onCreate, the task and the search click handler. The search box passes it
 * to AllContactsSearch.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.MobileContact;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ContactListAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.util.ArrayList;
import java.util.Collections;

public class ContactListView extends Activity{
	
    protected Activity activity; 
    protected Context context;
    ContactListAdapter adapter;
    /**
     * Read once, when the activity object is created, under the key "selletra-user"; null means
     * nobody is logged in.
     */
    private SelletraUser loggedInUser =  SZSharedPreferences.getSelletraUser("selletra-user", null);
    ListView list = null;
    private ArrayList<MobileContact> allContacts;
    String[] allContactsEmails;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        context = this;
        activity = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_list_view); 
        SZGoogleAnalytics.trackActivity(getString(R.string.invite_contacts_view));
        // Without a user, SelletraLogut is created and onCreate stops before any contacts are
        // read.
        if (loggedInUser == null) {
            new SelletraLogut(this);
            return;
        }
        // The loader stays up while contacts are read below. It is hidden either by onPostExecute
        // or by the no-contacts branch.
        SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
        
        // Must run before the adapter and the branch below, since both read allContacts and
        // allContactsEmails.
        getMobileContactsData();
        	
        // The adapter is built here but attached only in onPostExecute, after headers have been
        // inserted.
        adapter = new ContactListAdapter(activity, allContacts);
        list = (ListView) findViewById(R.id.contactsList);
        // Without e-mails to look up, the contacts are sorted under their headers at once (no
        // SZ users found); with no contacts at all, the adapter's single "no contacts" row.
        if(allContactsEmails.length > 0){
        	  // The whole email array goes to the task as one parameter; doInBackground reads it
        	  // back as friendsEmails[0].
        	  new AsyncTaskContactsFilter().AsyncTaskContactsFilterStart(allContactsEmails);  // call service to check if some of contacts is a selletra users
        }else if(allContacts.isEmpty()){
        	  list.setAdapter(new ContactListAdapter(activity, null));
        	  SZLoader.SZLoaderHide();
        }else{
        	  // An empty user list lets the same sorting and header code run on the UI thread
        	  // without a server call.
        	  SZParsedResponse<ArrayList<MobileContact>> noSZUsers = new SZParsedResponse<ArrayList<MobileContact>>();
        	  noSZUsers.setData(new ArrayList<MobileContact>());
        	  new AsyncTaskContactsFilter().onPostExecute(noSZUsers);
        }
        
        EditText search = (EditText) findViewById(R.id.contacts_search_text);
        search.setClickable(true);
        search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity.getApplicationContext(), AllContactsSearch.class);
				// After onPostExecute the list already holds header rows, which AllContactsSearch
				// recognises and rebuilds.
				intent.putExtra("all_contacts_with_headers", allContacts);   // enough data for filter
				activity.startActivity(intent);
        		     
        		// With no parent activity the transition is applied here; an embedded activity
        		// applies it on its parent.
        		if(activity.getParent()==null){
    		    	  activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    			   }
    		    else{
    		    	activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    		    }
			}
		});
    }  
    
    
 
    @Override
    public void onBackPressed() {
    	// The loader is hidden first so it is not left showing after the screen closes.
    	if(SZLoader.isDialogInView()){
          	SZLoader.SZLoaderHide();  
    	  }
        super.onBackPressed();
        
         if(activity.getParent() == null){
    	    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    	  }
         else{
       	   activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
         }
    }
    
    
    
    
    /**
     * Runs one query over all contacts, then up to three per contact: the structured name, the
     * phones (only when HAS_PHONE_NUMBER is above zero) and the emails. A contact's first email is
     * collected for the server lookup before the validity check. As a result an address can be
     * sent even for a contact that isValidContact later drops.
     */
    private void getMobileContactsData() {
      
	  ContentResolver cr = getContentResolver();
      Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      allContacts = new ArrayList<MobileContact>();
      ArrayList<String> allContactsEmailsList = new ArrayList<String>();
      
      // An empty contacts table leaves both allContacts and allContactsEmails empty.
      if (cur.getCount() > 0) { 
    	  
        while (cur.moveToNext()) { 
        
          String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));   
          MobileContact contactObj = new MobileContact();
          
          // get phone's user first name, last name
					            
                String[] projection =
                    new String[] {
                	ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, 
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME 
                };
                
                // The selection binds both the contact id and the structured-name MIME type, so
                // only that contact's name row is read.
                String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +    ContactsContract.Data.MIMETYPE + " = ?";
                     
                String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                	
                Cursor contacts =
                		cr.query(ContactsContract.Data.CONTENT_URI,
                                projection, 
                                where, 
                                whereParameters, 
                                null);
                
                // Only the first name row is used.
                if (contacts.moveToFirst()) {  // set inside contact top info
                       
	            	  int columnIndex = contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
	            	  String fName = contacts.getString(columnIndex);
	            	  columnIndex = contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
	            	  String lName = contacts.getString(columnIndex);
	            	  
	            	  // Names are set only when both the given and the family name are non-null. A
	            	  // contact with just one of them gets neither.
	            	  if(fName !=null && lName != null){
	            		  contactObj.setContactFirstName(fName);
	            		  contactObj.setContactLastName(lName);
	            	  }
                }
                
                // Each per-contact cursor is closed inside the loop, so cursors do not pile up
                // over many contacts.
                contacts.close();
                
          // get phone's user phone number/s         
          if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {  
        	
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                     null, 
                                     ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                     new String[]{id}, null);
            
            while (pCur.moveToNext()) {
            	String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                   contactObj.getContactPhonesNumbers().add(phoneNumber);
            }
            pCur.close();
          }
          
          // get phone's user email/s 
          Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[]{id}, null);
           
          while (emailCur.moveToNext()) { 
	           String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));  // extract email
	           // Blank addresses are skipped, so they never become a contact's first email.
	           if(!email.equals("")){
	        	   contactObj.getContactEmails().add(email);  	  
	           }
          }
             
          String emailStr = contactObj.getFirstEmail();
          if(emailStr != null &&  !emailStr.equals("")){
        	  allContactsEmailsList.add(emailStr);
          }
          emailCur.close();
          
          // Only contacts that pass isValidContact are shown, but their first email was already
          // collected above.
          if(contactObj.isValidContact()){
        	  allContacts.add(contactObj);  
          }
        }
      } 
      
      
    // emails for search user
      
      allContactsEmails = new String[allContactsEmailsList.size()];
      // toArray fills the presized array, so allContactsEmails.length equals the number of
      // collected addresses.
      allContactsEmails = allContactsEmailsList.toArray(allContactsEmails);
      
      
    }
    
    
    
    
    
/************************** inner class : ASyncTask - back ground call to filter selletra users by email *******************************************************/
    
	class AsyncTaskContactsFilter extends AsyncTask<String[], Void, SZParsedResponse <ArrayList < MobileContact >>>{
    	
        
       protected void AsyncTaskContactsFilterStart(String[] friendsEmails) {
    	   
              this.execute(friendsEmails);
       }
    
       @Override
       protected SZParsedResponse <ArrayList < MobileContact >> doInBackground(String[]... friendsEmails) {
                
       	SZParsedResponse <ArrayList < MobileContact >> response = null;
       	try {
       		// Sends the emails together with the logged-in user's id. The reply is parsed into
       		// MobileContact rows for the contacts that are users.
       		SZResponse szResponse =  PostConnectionAdapter.executeFilterSZUsersByEmail(friendsEmails[0], loggedInUser.getUserId());
       		response = SZResponseParser.parseMobileContacts(szResponse);
       		
       	}catch(Exception ex){
       		
       	}
		return response;
       
       }
       @Override
       protected void onPostExecute(SZParsedResponse <ArrayList < MobileContact >> response) {
    	 
    	   
    	  if(response != null){
    		  
    	   ArrayList<MobileContact> onSZIdsList = response.getData();
    	   // Flagging the returned rows as users is what the adapter and
    	   // AllContactsSearch.addHeaders check with isSZUser.
    	   for(MobileContact contact : onSZIdsList){
    		   contact.setSZUser(true);
    	   }
    	   
    	   // For each returned user, the first local contact with the same first email is removed.
    	   // The break limits this to one removal per server row. Matched users come back at the
    	   // top from the server list itself.
    	   for(MobileContact szUser  : onSZIdsList){
    		   for(int i = 0 ; i < allContacts.size() ; i++){
    		       MobileContact user = allContacts.get(i);
    		       if(szUser.getContactEmails() != null && szUser.getContactEmails() != null){
    	    		   if(szUser.getFirstEmail().equals(user.getFirstEmail())){
    	    			   allContacts.remove(user);
    	    			   break;
    	    		   }
    		       }
    		   }
    	   }
    	   
    	   
    	     // Sorting first puts letter names in alphabetical order. The loop below then only has
    	     // to push the other rows to the end.
    	     Collections.sort(allContacts, MobileContact.COMPARE_BY_FIRSTNAME);

	         int passesLeft = allContacts.size();
	         String c = " ";
	         int index = 0;
	         
	     	 // index advances only when a contact stays in place. passesLeft caps the passes at size +
	     	 // 1, so the loop ends even when the remaining rows keep moving. For example, with
	     	 // [Ann, 7x, Bob], passesLeft = 3 allows four passes and gives [Ann, Bob, 7x].
	     	 while(passesLeft >= 0 && index < allContacts.size()){
	     		 passesLeft--;
	     		 // c is reset on every pass, so a row without a first name tests " ", fails the
	     		 // letter check and is moved to the end.
	     		 c = " ";
	     		 if(allContacts.get(index).getContactFirstName() != null && ! allContacts.get(index).getContactFirstName().contentEquals("")){
	     		        c = allContacts.get(index).getContactFirstName().substring(0, 1);
	     		 }
	     		 
	     		 if(!c.matches("[A-Za-z]") || !allContacts.get(index).hasFirstOrLastName()){ // non latin character or does not have first name neither last name   
	     		 	 MobileContact tmpContact = allContacts.get(index);
	     		 	 allContacts.remove(allContacts.get(index));
	     		 	 // Appending at size() moves the row to the end. index stays the same because
	     		 	 // the next row has shifted into its place.
	     		 	 allContacts.add(allContacts.size(), tmpContact);
	     		 	 continue;
	     		 }
	     		index++;
	     	 }

	        // headers injection 
	     	int startingIndex = 0;
	     	// The friends header goes at 0 with the users right after it. startingIndex then
	     	// points at the first local contact. Example: 2 users give startingIndex 3.
	     	if(onSZIdsList.size() > 0){
		    		allContacts.add(0 , new MobileContact(context.getString(R.string.friends_on_SZ)));
		    		allContacts.addAll(1, onSZIdsList);
		    		startingIndex = onSZIdsList.size() + 1;
	     	}
	     	
	     	// The leading space puts a space between the letter and the header text, for example
	     	// "A" + str.
	     	String str = " " + context.getString(R.string.invite_to_SZ_with_prackets);
	     	 c = " ";
    		 // The first local contact gets a header from its raw initial, and only if it has a
    		 // non-empty first name.
    		 if(startingIndex < allContacts.size() && allContacts.get(startingIndex).getContactFirstName() != null && ! allContacts.get(startingIndex).getContactFirstName().contentEquals("")){
    			        c = allContacts.get(startingIndex).getContactFirstName().substring(0, 1);
    			        allContacts.add(startingIndex, new MobileContact(c + str));
    		 }
    		 
    	    // Same walk as AllContactsSearch.addHeaders. An insert at i shifts the contact to i +
    	    // 1, where its letter now equals c. The first row without a Latin initial gets a
    	    // single "#" header, and the loop ends.
    	    for(int i = startingIndex + 1 ; i < allContacts.size() ; i++){
    	    		 MobileContact user =  allContacts.get(i);
    	    		 String firstLetter = "";
    	    		 if(user.getContactFirstName() != null && ! user.getContactFirstName().contentEquals("")){
    	    			 firstLetter =	user.getContactFirstName().substring(0, 1);
    	    		 }		
	    	    	if(!firstLetter.matches("[A-Za-z]")  ||  !user.hasFirstOrLastName()){ // does not start with a latin character
	    	    		allContacts.add(i, new MobileContact("#" + str));
	    	    		break;
	    	    	}else{  // a contact start with latin character 
	    	    		if(!firstLetter.equalsIgnoreCase(c)){
	    	    			c =	user.getContactFirstName().substring(0, 1);
	    	    			allContacts.add(i, new MobileContact(c.toUpperCase() + str));
	    	    		}
	    	    	}
    	        }
    	   }
    	  // Runs whether or not the response was null, so the list is always shown.
    	  list.setAdapter(adapter);    // finally - set the adapter  	
    	  // Closes the loader that onCreate opened.
    	  SZLoader.SZLoaderHide();    // close the loading after data search is complete
       }
   }
   
/*********************************** end of inner class *****************************************************************************************************/   
    
}
