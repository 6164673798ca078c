/*
 * SAX handler that turns an XML comment listing into CommentsInfo objects. parse sets up a
 * namespace-aware parser and feeds the string through the callbacks below. startElement reads the
 * page number and each comment's attributes, characters gathers commentBody text, and endElement
 * stores the body and appends the finished comment to the list. Parse errors are swallowed, so the
 * getters return whatever was built before the failure.
 */
package com.selletra.android.parsers;

import com.selletra.android.data.models.CommentsInfo;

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

public class CommentsInfoParser extends DefaultHandler {
	private String currentElement;
	/**
	 * Body text buffer. characters may deliver one text node in several pieces, so the pieces are
	 * appended here, and the buffer is cleared when commentBody ends.
	 */
	private String value = "";
	private String tagValue;
	private String attValue;
	
	private CommentsInfo commentsInfoResponse;
	private ArrayList<CommentsInfo> commentsInfoList;
	/**
	 * Stays -1 unless a commentCollection element carries a page attribute.
	 */
	private int pageNumber = -1;
	/**
	 * Never changed, so getStageNumber returns 1.
	 */
	private int stageNumber = 1;
	
	public void parse(String xmlString) {	
		try  {
			//handling XML
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// no external entities; ignored where the parser lacks the feature
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {}
			catch (SAXException e) {}
			SAXParser parser = factory.newSAXParser();
			
			//Creating the objects
			commentsInfoResponse = new CommentsInfo();
			// The list is created before parsing starts, so after parse returns it is non-null
			// even when the XML is malformed.
			commentsInfoList = new ArrayList<CommentsInfo>();
			
			//parsing the response stream
			InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());						
			parser.parse(inputStream, this);
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e) {}
	}
	
	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// Uses localName, which the namespace-aware factory fills in.
		currentElement = localName;

		if (localName.equalsIgnoreCase("commentCollection")) {	
			//page number
			attValue = attributes.getValue("page");     
			if (attValue != null) {
				// A non-numeric page attribute throws NumberFormatException, which the catch
				// clauses in parse do not cover.
				setPageNumber(Integer.parseInt(attValue));
			}
		}
		
		if (localName.equalsIgnoreCase("comment")) {	
			// A fresh object for each comment element; any attribute that is absent leaves that
			// field at its default.
			commentsInfoResponse = new CommentsInfo();

			//commentId
			attValue = attributes.getValue("id");     
			if (attValue != null) {
				commentsInfoResponse.setId(attValue);
			}
			
			//userId
			attValue = attributes.getValue("userid");     
			if (attValue != null) {
				commentsInfoResponse.setUserId(attValue);
			}
			
			//date
			attValue = attributes.getValue("dateCreated");     
			if (attValue != null) {
				commentsInfoResponse.setDateCreated(attValue);
			}
			
			//since
			attValue = attributes.getValue("since");     
			if (attValue != null) {
				commentsInfoResponse.setSince(attValue);
			}

			//coupon
			attValue = attributes.getValue("coupon");     
			if (attValue != null) {
				// Only a case-insensitive true, such as TRUE, gives true; any other text gives
				// false.
				commentsInfoResponse.setCoupon(attValue.equalsIgnoreCase("true"));
			}
		}
	}
	
	private void setPageNumber(int page) {
		pageNumber = page;				
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		tagValue = new String(ch, start, length);
	
		if (currentElement.equals("commentBody")) {
			if (ch != null) {
				value += tagValue;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		if (localName.equals("commentBody")){
			commentsInfoResponse.setMessage(value);
			value = "";
		}
		
		if (localName.equals("comment")) {
			// Added at the end tag, after its body has been stored.
			commentsInfoList.add(commentsInfoResponse);
		}
	}

	/**
	 * Null until parse has been called.
	 */
	public ArrayList<CommentsInfo> getCommentsInfoResponse() {
		return commentsInfoList;
	}

	public int getStageNumber() {
		return stageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
