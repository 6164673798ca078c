/*
 * Fixed at construction and has no getters. Gson serializes the fields by name, so the keys are
 * lat, lng, address, city, state and country.
 */
package com.selletra.android.data.models;

/**
 * The user's position as sent to the server under "user-geo": coordinates and address parts
 * (empty when unknown).
 */
public class UserGeo {

	private double lat;
	private double lng;
	private String address;
	private String city;
	private String state;
	private String country;

	public UserGeo(double lat, double lng, String address, String city, String state, String country){
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.city = city;
		this.state = state;
		this.country = country;
	}
}
