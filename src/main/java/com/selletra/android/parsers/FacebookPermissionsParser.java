/*
 * Extracts which of a fixed set of Facebook permissions are granted, from a response whose "data"
 * array holds one object of permission flags. parse checks that the text is a JSON object and then
 * calls parseDataObject, which rebuilds userPermissions. getUserPermissions returns that list,
 * which stays null until a parse reads the first array element.
 */
package com.selletra.android.parsers;

import android.util.Log;

import com.selletra.android.constants.ConstantData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPermissionsParser {

	/**
	 * Concatenating with "" yields Class.toString(), i.e. "class " followed by the fully qualified
	 * name.
	 */
	private static final String LOG_TAG = FacebookPermissionsParser.class + "";
    ArrayList<String> userPermissions = null;

    public void parse(String dataToParse)
    {
        try
        {
            // Built only to check that the text is a JSON object; parseDataObject parses it again.
            new JSONObject(dataToParse);
            parseDataObject(dataToParse);
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void parseDataObject(String dataToParse)
    {
        try
        {
            JSONObject jsonObj= new JSONObject(dataToParse);
            JSONArray dataArray = jsonObj.getJSONArray("data");

            // Only the first element is read. A missing or empty data array throws, and the
            // exception is logged with userPermissions unchanged.
            JSONObject PermissionsObj = dataArray.getJSONObject(0);

            if(PermissionsObj!=null){

                // Created before the checks, so an exception on a later key leaves a partly filled
                // list.
                userPermissions = new ArrayList<String>();

                // Each key is added only when present and exactly 1, in this check order. For
                // example, flags with the email key at 1 and the publish-actions key at 0 yield a
                // list holding only the email key. getInt accepts numeric strings such as "1" but
                // throws on a boolean, which ends the checks.
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getUserLikes()))
                {
                     if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getUserLikes())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getUserLikes());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getReadFriendLists()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getReadFriendLists())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getReadFriendLists());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getReadStream()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getReadStream())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getReadStream());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getBasicInfo()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getBasicInfo())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getBasicInfo());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getEmail()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getEmail())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getEmail());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getPublishActions()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getPublishActions())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getPublishActions());
                }
                if(!PermissionsObj.isNull(ConstantData.FacebookPermissions.getPublishStream()))
                {
                    if(PermissionsObj.getInt(ConstantData.FacebookPermissions.getPublishStream())==1)
                        userPermissions.add(ConstantData.FacebookPermissions.getPublishStream());
                }
            }
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public ArrayList<String> getUserPermissions() {
        return userPermissions;
    }

    /**
     * Replaces the list outright; the next parse that gets past the first array element overwrites
     * it again.
     */
    public void setUserPermissions(ArrayList<String> userPermissions) {
        this.userPermissions = userPermissions;
    }
}
