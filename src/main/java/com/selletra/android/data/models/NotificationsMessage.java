/*
 * Bundles a list of Notification items with a badge count; the constructor goes through the
 * setters and stores the list reference as given.
 */
package com.selletra.android.data.models;

import java.util.List;

public  class NotificationsMessage {
	
	private long badge;
	private List<Notification> data;
	
	public NotificationsMessage(List<Notification> notifList,long badge) {
		setBadge(badge);
		setData(notifList);
	}
	public long getBadge() {
		return badge;
	}
	public void setBadge(long badge) {
		this.badge = badge;
	}
	public List<Notification> getData() {
		return data;
	}
	public void setData(List<Notification> data) {
		this.data = data;
	}  
	

}
