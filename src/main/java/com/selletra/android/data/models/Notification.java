/*
 * Gson fills the id, type, action, target, text, time, read flag and free-form parameters;
 * afterwards only the target, message, read flag and users can change. Gson skips users because it
 * is transient. parameters starts as an empty map, so a reply without that key still leaves a
 * non-null map.
 */
package com.selletra.android.data.models;

import com.selletra.android.data.enums.Action;
import com.selletra.android.data.enums.Type;
import com.selletra.android.usersprofiles.SelletraUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One server notification. Natural order is by createdTime, oldest first (no date counts as
 * oldest), so a list sorted with Collections.reverseOrder() shows the newest first. users is not
 * part of the JSON: GetSZNotifications fills it.
 */
public class Notification implements Comparable<Notification> {

	private String id;
	private Type type;
	private Action action;
	private String targetId;
	private String message;
	private Date createdTime;
	private boolean read = false;
	private Map<String, String> parameters = new HashMap<String, String>();
	private transient ArrayList<SelletraUser> users;

	public Notification(){
	}

	public String getId() {
		return id;
	}
	public Type getType() {
		return type;
	}
	public Action getAction() {
		return action;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Date getCreatedTime() {
		return createdTime;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public Map<String, String> getParameters() {
		return parameters;
	}
	public ArrayList<SelletraUser> getUsers() {
		return users;
	}
	public void setUsers(ArrayList<SelletraUser> users) {
		this.users = users;
	}

	@Override
	public int compareTo(Notification another) {
		// A missing date counts as 0 and a present one as 1, so a null time against a set one
		// gives 0 - 1 = -1 and sorts first; two nulls compare equal.
		if (createdTime == null || another.createdTime == null) {
			return (createdTime == null ? 0 : 1) - (another.createdTime == null ? 0 : 1);
		}
		return createdTime.compareTo(another.createdTime);
	}
}
