package com.selletra.android.parsers;

import com.selletra.android.usersprofiles.SelletraUser;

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
 * SAX handler for a "usersCollection" of "user" elements, each turned into a SelletraUser.
 * Element names are matched without regard to case.
 */
public class UsersInfoParser extends DefaultHandler {

	private String attValue;

	// user
	private SelletraUser user;
	// users
	private ArrayList<SelletraUser> usersList = null;

	/**
	 * -1 means no page attribute has been seen yet. parse does not reset it, so a reused instance
	 * keeps the last page read.
	 */
	private int pageNumber = -1;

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
			// Each call starts with a fresh user and list, so results from earlier documents are
			// dropped.
			user = new SelletraUser();
			usersList = new ArrayList<SelletraUser>();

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
		if (localName.equalsIgnoreCase("usersCollection")) {
			// Get the page number of the collection
			attValue = attributes.getValue("page");
			if (attValue != null) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
				// not one of the types parse catches. The same holds for the count attributes
				// below.
				setPageNumber(Integer.parseInt(attValue));
			}
		}
		if (localName.equalsIgnoreCase("user")) {
			user = new SelletraUser();

			// Get the user id value for each the attribute name
			attValue = attributes.getValue("userid");
			if (attValue != null) {
				user.setUserId(attValue);
			}
			// Get the number of Followers value for each the attribute name
			attValue = attributes.getValue("numberOfFollowers");
			if (attValue != null) {
				user.setNumberOfFollowers(Integer.parseInt(attValue));
			}

			// Get the number of Followed value for each the attribute name
			attValue = attributes.getValue("numberOfFollowed");
			if (attValue != null) {
				// The "numberOfFollowed" attribute feeds the following count.
				user.setNumberOfFollowing(Integer.parseInt(attValue));
			}
			// Get the number of stores liked by the User value for each the
			// attribute name
			attValue = attributes.getValue("storeFollowingCount");
			if (attValue != null) {
				user.setNumberOfStoreLikes(Integer.parseInt(attValue));
			}
			attValue = attributes.getValue("claimCount");
			if (attValue != null) {
				user.setNumberOfCalimedOffers(Integer.parseInt(attValue));
			}
			// Get the boolean value for each the attribute name
			attValue = attributes.getValue("followed");
			if (attValue != null) {
				// Flags are true only for the exact lowercase "true". Any other value, such as
				// "1", gives false.
				user.setFollowed(attValue.equals("true"));
			}
			// Get the number of liked offers
			attValue = attributes.getValue("offerLikeCount");
			if (attValue != null) {
				user.setNumberOfMyLikes(Integer.parseInt(attValue));
			}
			attValue = attributes.getValue("followingMe");
			if (attValue != null) {
				user.setFollowingMe(attValue.equals("true"));
			}
			// Get boolean value for each the attribute name
			attValue = attributes.getValue("shareShoplist");
			if (attValue != null) {
				user.setShareShoppingList(attValue.equals("true"));
			}

			// Get the value for each the attribute name
			attValue = attributes.getValue("status");
			if (attValue != null) {
				user.setStatus(attValue);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			// Added on the closing tag, so a user cut off by a parse error never reaches the list.
			usersList.add(user);
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 
	 * @return the whole user object
	 */
	public SelletraUser getUserObj() {
		// The last user element read, or the empty user made in parse when the document had none.
		return user;
	}

	/**
	 * 
	 * @return the whole users collection object
	 */
	public ArrayList<SelletraUser> getUsersInfoResponse() {
		return usersList;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
