package com.selletra.android.parsers;

import com.selletra.android.data.models.MobileContact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each "profile" element into a MobileContact. Element names are matched
 * without regard to case.
 */
public class MobileContactProfileParser extends DefaultHandler {

	private String attValue;

	// user
	private MobileContact user;
	// users
	private ArrayList<MobileContact> usersList = null;

	/**
	 * A null string throws NullPointerException from getBytes. Malformed XML ends parsing quietly,
	 * and the list keeps the profiles that closed before the error.
	 */
	public void parse(String xmlString) {
		try {

			// get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// do not resolve external entities
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException fe) {
				// feature not supported by this parser
			}

			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();
			// Each call starts with fresh state, so reusing one instance never mixes two
			// documents.
			user = new MobileContact();
			usersList = new ArrayList<MobileContact>();

			InputStream inputStream = new ByteArrayInputStream(
					xmlString.getBytes());

			// parse the input and also register this class for call backs
			sp.parse(inputStream, this);

		} catch (ParserConfigurationException e) {

		} catch (SAXException se) {

		} catch (IOException ie) {

		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("profiles")) {
			// attributes names and values is not important
		}
		if (localName.equalsIgnoreCase("profile")) {
			user = new MobileContact();

			// Get the value for each of our attribute names
			attValue = attributes.getValue("userId");
			if (attValue != null) {
				user.setContactId(attValue);
			}
			attValue = attributes.getValue("email");
			if (attValue != null) {
				// The email is appended, so the contact's email list grows and is never replaced.
				user.getContactEmails().add(attValue);
			}
			attValue = attributes.getValue("firstName");
			if (attValue != null) {
				user.setContactFirstName(attValue);
			}
			attValue = attributes.getValue("lastName");
			if (attValue != null) {
				user.setContactLastName(attValue);
			}
			// if user is followed or not
			attValue = attributes.getValue("isFollowed");
			if (attValue != null) {
				boolean followed = false;
				// Only the exact lowercase "true" counts. "True" or "1" gives false, and a missing
				// attribute leaves the default.
				if (attValue.equals("true")) {
					followed = true;
				}
				user.setFollowed(followed);
			}

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("profile")) {
			// Added on the closing tag, so a profile cut off by a parse error never reaches the
			// list.
			usersList.add(user);
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 
	 * @return the whole user object
	 */
	public MobileContact getUserObj() {
		// The last profile opened, or the empty contact made in parse when there was none.
		return user;
	}

	/**
	 * 
	 * @return the whole users collection object
	 */
	public ArrayList<MobileContact> getUsersInfoResponse() {
		return usersList;
	}
}
