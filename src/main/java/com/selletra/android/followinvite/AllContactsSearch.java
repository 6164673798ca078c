/*
 * Filters a contact list handed over by the previous screen as the user types, and shows the
 * matches again under newly built section headers. The list arrives in the intent extra
 * "all_contacts_with_headers" and already holds header rows. Each text change rebuilds
 * filteredList from allContacts and drops the old header rows. It then keeps names that contain
 * the query, ignoring case. addHeaders inserts fresh headers into that same shared filteredList
 * before a new ContactListAdapter is attached.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.selletra.android.data.models.MobileContact;
import com.selletra.android.listadapter.ContactListAdapter;
import com.selletra.android.main.R;

import java.util.ArrayList;

public class AllContactsSearch extends Activity{
	
	private Activity activity;
	private String friendOnSZHeader;
	private String inviteToSZHeader;
	private ListView contactsListView;
	private EditText searcher = null;
	private ArrayList<MobileContact> allContacts;
	private ArrayList<MobileContact> filteredList;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_list_view);
		
		activity = this;
		friendOnSZHeader = getString(R.string.friends_on_SZ);
		inviteToSZHeader = getString(R.string.invite_to_SZ_with_prackets);
		contactsListView = (ListView) findViewById(R.id.contactsList);
		allContacts = (ArrayList<MobileContact>) getIntent().getSerializableExtra("all_contacts_with_headers");
		searcher = (EditText) findViewById(R.id.contacts_search_text); 
		searcher.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
				filteredList = new ArrayList<MobileContact>();
				for (MobileContact contact : allContacts) {
					// Rows whose contact id contains either header string are treated as the old
					// headers and skipped, so stale headers never survive a search.
					if(!contact.getContactId().contains(friendOnSZHeader)){
						if(!contact.getContactId().contains(inviteToSZHeader)){
							// An empty query matches every name, because contains("") is true.
							// Clearing the box therefore restores the whole list with rebuilt
							// headers.
							if(contact.getNameToDisplay().toLowerCase().contains(s.toString().toLowerCase())){
								filteredList.add(contact);
							}
						}
					}

			    }
				// addHeaders reads element 0, so it runs only when something matched. No match
				// gives an adapter over an empty list.
				if(filteredList.size() > 0){
					addHeaders();
				}
				contactsListView.setAdapter(null);  //clear temp adapter
				contactsListView.setAdapter(new ContactListAdapter(activity, filteredList));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	
	/**
	 * Inserts header rows into filteredList in place. The first header is the friends header if
	 * row 0 is a user, otherwise row 0's first-name initial as typed. The loop skips users, so
	 * after a friends header the first non-user gets a letter header, because c is still " ".
	 * Example with [Ann, Amy, Bob, 9x], none of them users: "A" goes in at 0, then "B" before Bob,
	 * then "#" before 9x. That gives [A, Ann, Amy, B, Bob, #, 9x].
	 */
	public void addHeaders(){
		
		String c = " ";
		
		if(filteredList.get(0).isSZUser()){
			filteredList.add(0, new MobileContact(friendOnSZHeader));
		}else{
			if(filteredList.get(0).getContactFirstName() != null && ! filteredList.get(0).getContactFirstName().contentEquals("")){
				c =	filteredList.get(0).getContactFirstName().substring(0, 1);
				filteredList.add(0, new MobileContact(c + inviteToSZHeader));
			}
		}
	
		for(int i = 1; i < filteredList.size(); i++){
			MobileContact user = filteredList.get(i);
			if(!user.isSZUser()){
				String firstLetter = "";
				if(user.getContactFirstName() != null && ! user.getContactFirstName().contentEquals("")){
					firstLetter =	user.getContactFirstName().substring(0, 1);
				}		
				if(!firstLetter.matches("[A-Za-z]")  ||  !user.hasFirstOrLastName()){ // does not start with a latin character
					// A single "#" header covers every remaining row, which is why the loop
					// breaks. This relies on non-letter names sitting at the end, as
					// ContactListView orders them.
					filteredList.add(i, new MobileContact("#" + inviteToSZHeader));
					break;
				}else{  // a contact start with latin character 
					if(!firstLetter.equalsIgnoreCase(c)){
						c =	user.getContactFirstName().substring(0, 1);
						// The insert shifts the current contact to i + 1. The next pass meets it
						// again, its letter now equals c, and no second header is added.
						filteredList.add(i, new MobileContact(c.toUpperCase() + inviteToSZHeader));
					}
				}
			}
		}
	}
}
