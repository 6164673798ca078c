/*
 * Holds a place as separate address parts plus coordinates, and
 * Formatters.LocationFormatter.formatAddress joins the parts into one line. The fixed
 * serialVersionUID keeps serialized copies compatible.
 */
package com.selletra.android.data.models;

import java.io.Serializable;

/**
 * Address and coordinates of a Facebook page or store. Strings default to ""; latitude and
 * longitude 0 mean "no coordinates".
 */
public class FacebookPageLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The setters store null as given; formatAddress skips null and blank parts alike.
	 */
	private String street = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String zip = "";
	private double latitude = 0;
	private double longitude = 0;

	public FacebookPageLocation(){
	}

	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
