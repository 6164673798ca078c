/*
 * Turns Graph-style JSON text into FacebookPage objects. parse inspects the text once and routes
 * it. An object with a non-null "data" value goes to parseDataArray, and anything else goes to
 * parseDataObject, which expects a top-level array. Both helpers rebuild pagesToReturn, fill each
 * page from whichever keys are present, and give every page a location object and a square picture
 * URL built from its id. Results are read afterwards through getFacebookPages or getFacebookPage,
 * so parse must run first, and an instance keeps only the list from its latest successful parse.
 */
package com.selletra.android.parsers;

import android.util.Log;

import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPageLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPagesParser 
{
	/**
	 * Null until a helper gets past parsing its array. Each such run assigns a new list, so a
	 * caller still holding the old list keeps the earlier result.
	 */
	ArrayList<FacebookPage> pagesToReturn = null;
	/**
	 * Scratch fields reused for each array element; after parse returns they still point at the
	 * last element processed.
	 */
	private JSONObject json;
	private FacebookPage page= null;

	public FacebookPagesParser()
	{

	}

	public void parse(String dataToParse)
	{
		try
		{
			// Only this constructor can throw inside this try, because both helpers catch their
			// own exceptions. The catch below therefore handles text that is not a JSON object,
			// such as a bare array.
			JSONObject obj= new JSONObject(dataToParse);
			if(!obj.isNull("data"))
			{
				parseDataArray(dataToParse);
			}
			else
			{
				// An object without "data" also ends up here, where the JSONArray constructor
				// throws on it; the error is logged and pagesToReturn keeps its earlier value.
				parseDataObject(dataToParse);
			}
		}
		catch(Exception e)
		{
			// Not a JSON object: treat the data as a plain array of pages
			parseDataObject(dataToParse);
		}
	}

	private void parseDataObject(String dataToParse) 
	{
		try
		{
			JSONArray jsonArray= new JSONArray(dataToParse);
			// Assigned only after the array has parsed, so unparseable text never clears an
			// earlier list. A failure inside the loop leaves the pages added so far in the new
			// list.
			pagesToReturn = new ArrayList<FacebookPage>();

			for(int i=0; i< jsonArray.length(); i++)
			{
				json=(JSONObject) jsonArray.get(i);
				page= new FacebookPage();

				if(!json.isNull("page_id"))
				{
					page.setFacebookId(json.getString("page_id"));
				}
				
				// Read after page_id, so when both keys are present the "id" value wins.
				if(!json.isNull("id"))
				{
					page.setFacebookId(json.getString("id"));
				}

				if(!json.isNull("name"))
				{
					page.setName(json.getString("name"));
				}

				if(!json.isNull("type"))
				{
					// Type and category are stored lowercased, e.g. "Local Business" becomes
					// "local business".
					page.setType(json.getString("type").toLowerCase());
				}
				
				if(!json.isNull("category"))
				{
					page.setCategoty(json.getString("category").toLowerCase());
				}

				if(!json.isNull("fan_count"))
				{
					// getString turns a JSON number into text, so a fan_count of 1200 becomes
					// "1200" and then 1200L. A non-integer value throws and ends the whole loop.
					page.setLikes(Long.parseLong(json.getString("fan_count")));
				}

				if(!json.isNull("checkins")){
					page.setCheckins(Long.parseLong(json.getString("checkins")));
				}

				if(!json.isNull("description")){
					page.setDescription(json.getString("description"));
				}
				
				if(!json.isNull("phone"))
				{
					page.setPhone(json.getString("phone"));
				}

				if(!json.isNull("parent_page"))
				{
					try
					{
						// parent_page may be an object carrying an id or a plain value. When
						// reading it as an object fails, the raw value is stored as text instead.
						page.setParent_id(json.getJSONObject("parent_page").getString("id"));
					}
					catch(Exception e)
					{
						page.setParent_id(json.getString("parent_page"));
					}
				}
				
				if(!json.isNull("pic_cover"))
				{
					JSONObject cover= json.getJSONObject("pic_cover");
					
					if(!cover.isNull("source"))
					{
						page.setPicCover(cover.getString("source"));
					}
				}
				
				// Checked after pic_cover, so a cover with a source overrides the pic_cover
				// source.
				if(!json.isNull("cover"))
				{
					JSONObject cover= json.getJSONObject("cover");
					
					if(!cover.isNull("source"))
					{
						page.setPicCover(cover.getString("source"));
					}
				}

				// Coordinates come from the nested location object when it is present, otherwise
				// from top-level latitude and longitude. Either way every page that reaches this
				// point gets a non-null location, possibly with no fields set.
				if(!json.isNull("location"))
				{
					FacebookPageLocation location= new FacebookPageLocation();
					JSONObject jsonLoc= json.getJSONObject("location");

					if(!jsonLoc.isNull("street"))
					{
						location.setStreet(jsonLoc.getString("street"));
					}
					if(!jsonLoc.isNull("state"))
					{
						location.setState(jsonLoc.getString("state"));
					}
					if(!jsonLoc.isNull("country"))
					{
						location.setCountry(jsonLoc.getString("country"));
					}
					if(!jsonLoc.isNull("city"))
					{
						location.setCity(jsonLoc.getString("city"));
					}
					if(!jsonLoc.isNull("zip"))
					{
						location.setZip(jsonLoc.getString("zip"));
					}
					if(!jsonLoc.isNull("latitude"))
					{
						location.setLatitude(Double.parseDouble(jsonLoc.getString("latitude")));
					}
					if(!jsonLoc.isNull("longitude"))
					{
						location.setLongitude(Double.parseDouble(jsonLoc.getString("longitude")));
					}
					page.setLocation(location);
				}
				else
				{
					FacebookPageLocation location= new FacebookPageLocation();

					if(!json.isNull("latitude"))
					{
						location.setLatitude(Double.parseDouble(json.getString("latitude")));
					}
					if(!json.isNull("longitude"))
					{
						location.setLongitude(Double.parseDouble(json.getString("longitude")));
					}

					page.setLocation(location);
				}
				
				String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
				// The page id replaces the placeholder, e.g. id 123 yields the Graph picture path
				// for 123 with type=square.
				pic = pic.replace("{Facebook-Id}", page.getFacebookId());
				page.setPicture(pic);

				pagesToReturn.add(page);
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop here; it is logged, and pages parsed before it stay in
			// the list.
			Log.e("devtag", e.toString());
		}
	}

	/**
	 * Applies the same mapping to the "data" array of a wrapping object, with some differences.
	 * Only "id" sets the Facebook id, parent_page must be an object whose id is read only when
	 * non-null, and exceptions are caught without logging.
	 */
	private void parseDataArray(String dataToParse)
	{
		try 
		{
			JSONArray  jsonArray= (new JSONObject(dataToParse)).getJSONArray("data");
			pagesToReturn = new ArrayList<FacebookPage>();

			for(int i=0; i< jsonArray.length(); i++)
			{
				json=(JSONObject) jsonArray.get(i);
				page= new FacebookPage();

				if(!json.isNull("id"))
				{
					page.setFacebookId(json.getString("id"));
				}

				if(!json.isNull("name"))
				{
					page.setName(json.getString("name"));
				}

				if(!json.isNull("description"))
				{
					page.setDescription(json.getString("description"));
				}

				if(!json.isNull("phone"))
				{
					page.setPhone(json.getString("phone"));
				}

				if(!json.isNull("parent_page"))
				{
					if(!json.getJSONObject("parent_page").isNull("id")){
						page.setParent_id(json.getJSONObject("parent_page").getString("id"));
					}
				}

				if(!json.isNull("type"))
				{
					page.setType(json.getString("type").toLowerCase());
				}
				
				if(!json.isNull("category"))
				{
					page.setCategoty(json.getString("category").toLowerCase());
				}

				if(!json.isNull("fan_count"))
				{
					page.setLikes(Long.parseLong(json.getString("fan_count")));
				}

				if(!json.isNull("checkins")){
					page.setCheckins(Long.parseLong(json.getString("checkins")));
				}
				
				if(!json.isNull("pic_cover"))
				{
					JSONObject cover= json.getJSONObject("pic_cover");
					
					if(!cover.isNull("source"))
					{
						page.setPicCover(cover.getString("source"));
					}
				}
				
				if(!json.isNull("cover"))
				{
					JSONObject cover= json.getJSONObject("cover");
					
					if(!cover.isNull("source"))
					{
						page.setPicCover(cover.getString("source"));
					}
				}
				
				if(!json.isNull("location"))
				{
					FacebookPageLocation location= new FacebookPageLocation();

					JSONObject jsonLoc= json.getJSONObject("location");
					if(!jsonLoc.isNull("street"))
					{
						location.setStreet(jsonLoc.getString("street"));
					}
					if(!jsonLoc.isNull("state"))
					{
						location.setState(jsonLoc.getString("state"));
					}
					if(!jsonLoc.isNull("country"))
					{
						location.setCountry(jsonLoc.getString("country"));
					}
					if(!jsonLoc.isNull("city"))
					{
						location.setCity(jsonLoc.getString("city"));
					}
					if(!jsonLoc.isNull("zip"))
					{
						location.setZip(jsonLoc.getString("zip"));
					}
					if(!jsonLoc.isNull("latitude"))
					{
						location.setLatitude(Double.parseDouble(jsonLoc.getString("latitude")));
					}
					if(!jsonLoc.isNull("longitude"))
					{
						location.setLongitude(Double.parseDouble(jsonLoc.getString("longitude")));
					}

					page.setLocation(location);
				}
				else
				{
					FacebookPageLocation location= new FacebookPageLocation();

					if(!json.isNull("latitude"))
					{
						location.setLatitude(Double.parseDouble(json.getString("latitude")));
					}
					if(!json.isNull("longitude"))
					{
						location.setLongitude(Double.parseDouble(json.getString("longitude")));
					}

					page.setLocation(location);
				}

				String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
				pic = pic.replace("{Facebook-Id}", page.getFacebookId());
				page.setPicture(pic);

				pagesToReturn.add(page);
			}
		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * Requires a prior parse that produced at least one page; otherwise get(0) on the empty or
	 * null list throws.
	 */
	public FacebookPage getFacebookPage()
	{
		return pagesToReturn.get(0);
	}

	/**
	 * Returns the field's list itself, or null if no parse got past parsing its array.
	 */
	public ArrayList<FacebookPage> getFacebookPages()
	{
		return pagesToReturn;
	}
}
