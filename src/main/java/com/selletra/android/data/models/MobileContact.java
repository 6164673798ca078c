/*
 * Serializable phone-contact model holding names, an id, phone numbers and emails, plus the flags
 * isSZUser and isFollowed. Each constructor sets both lists to new empty lists and any name or id
 * it is not given to an empty string. The display and validity helpers rely on that, calling
 * equals and size without null checks. getNameToDisplay falls back from the names to the first
 * phone and then the first email, and getStringToCompare yields a one-letter index key or "#".
 * COMPARE_BY_FIRSTNAME sorts contacts by first name ignoring case.
 */
package com.selletra.android.data.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class MobileContact implements Serializable {

	private static final long serialVersionUID = 199L;
	/**
	 * Orders by first name only, ignoring case, so contacts with equal first names compare 0
	 * whatever their last names; a null first name throws.
	 */
	public static Comparator<MobileContact> COMPARE_BY_FIRSTNAME = new Comparator<MobileContact>() 
	{
		@Override
		public int compare(MobileContact o1, MobileContact o2) {
			return o1.contactFirstName.compareToIgnoreCase(o2.contactFirstName);
		}
	};
	private String contactFirstName;
	private String contactLastName;
	private String contactId;
	private ArrayList<String> contactPhonesNumbers;
	private ArrayList<String> contactEmails;
	
	private boolean isSZUser = false;
	
	private boolean isFollowed = false;

	
	public MobileContact() 
	{
		this.contactFirstName = "";
		this.contactLastName = "";
		this.contactId = "";
		this.contactPhonesNumbers = new ArrayList<String>();
		this.contactEmails = new ArrayList<String>();
	
	}
	
	
	public MobileContact(String id) 
	{
		this.contactFirstName = "";
		this.contactLastName = "";
		this.contactId = id;
		this.contactPhonesNumbers = new ArrayList<String>();
		this.contactEmails = new ArrayList<String>();
	}
	
	public MobileContact(String fName,String lName) 
	{
		this.contactFirstName = fName;
		this.contactLastName = lName;
		this.contactId = "";
		this.contactPhonesNumbers = new ArrayList<String>();
		this.contactEmails = new ArrayList<String>();
	}

	
	/**
	 * Returns null, not an empty array, when there are no emails; otherwise an array of exactly
	 * the list's size, filled by toArray.
	 */
	public String[] convertContactEmailLisToStringArray ()
	{
		String[] emails = null;
		if(this.contactEmails.size()>0)
		{
			emails =new String[this.contactEmails.size()];
			emails = this.contactEmails.toArray(emails);
		}
		return emails;
	}
	
	
	public String getContactFirstName() {
		return contactFirstName;
	}

	public void setContactFirstName(String name) {
		this.contactFirstName = name;
	}
	
	public String getContactLastName() {
		return contactLastName;
	}

	public void setContactLastName(String name) {
		this.contactLastName = name;
	}
	

	public String getContactId() {
		return contactId;
	}
	
	public ArrayList<String> getContactPhonesNumbers() {
		return contactPhonesNumbers;
	}

	/**
	 * Stores the given list itself; passing null makes the size checks in the helpers throw.
	 */
	public void setContactPhonesNumbers(ArrayList<String> contactPhoneNumber) {
		this.contactPhonesNumbers = contactPhoneNumber;
	}

	public ArrayList<String> getContactEmails() {
		return contactEmails;
	}

	public void setContactEmails(ArrayList<String> contactEmail) {
		this.contactEmails = contactEmail;
	}
	
	public void setContactId(String id) {
		this.contactId = id;
	}
	
	public boolean isSZUser() {
		return isSZUser;
	}

	public void setSZUser(boolean isSZUser) {
		this.isSZUser = isSZUser;
	}
	
	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public String getFirstEmail() {
		// Returns an empty string, not null, when the list is empty.
		return (this.contactEmails.size()>0?this.contactEmails.get(0):"");
	}
	
	public String getNameToDisplay() {
		// Starts empty, so a contact with no name, phone or email displays as an empty string.
		String displayName = "";
		
		if(this.contactFirstName.equals("") && this.contactLastName.equals(""))
		{
			if(this.contactPhonesNumbers.size()>0)
				{
				displayName = this.contactPhonesNumbers.get(0);	// display phone number when no name.
				}
			else if(this.contactEmails.size()>0)
			{
			displayName = this.contactEmails.get(0);	// display email when no name.
			}
		}
		else 	// has name ( first or both)
		{
		// Joins with a space even when one part is empty: first "Ann" and last "" give "Ann ";
		// names are checked with equals(""), so a name of spaces counts as present.
		displayName = this.contactFirstName + " " +this.contactLastName;
		}
		
		return displayName;
	}
	
	public boolean isValidContact() {
		// Valid when any of the four sources has data, so a contact with only a phone number
		// counts.
		return !this.contactFirstName.equals("") || !this.contactLastName.equals("")
				|| this.contactPhonesNumbers.size() > 0
				|| this.contactEmails.size() > 0;
	}
	
	public boolean hasFirstOrLastName()
	{
		 return !this.contactFirstName.equals("") || !this.contactLastName.equals("");
	}
	
	public String getStringToCompare()
	{
		// Starts empty, which fails the letter test below, so a missing first name maps to "#".
		String firstChar = "";

		// Get Contact first char
		if (this.getContactFirstName() != null
				&& !this.getContactFirstName().contentEquals("")) {
			// Takes the first char only; e.g. "émile" gives "é", which is outside A-Z, so the key
			// becomes "#".
			firstChar = this.getContactFirstName().substring(0, 1);
		}

		// Check if Char is a letter A - Z or a - z
		if (!firstChar.matches("[A-Za-z]") || !this.hasFirstOrLastName())
		firstChar = "#";

		// "Bob" gives "B", "bob" gives "b" because case is kept, and "7up" or a contact with only
		// a last name gives "#".
		return firstChar;
	}
	
}
