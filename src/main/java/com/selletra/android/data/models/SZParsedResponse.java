package com.selletra.android.data.models;

/**
 * Adds a typed payload to SZResponse. data stays null unless setData is called.
 */
public class SZParsedResponse<T> extends SZResponse{
	
	private T data = null;

	public SZParsedResponse(){
		super();
	}
	
	public SZParsedResponse(int responseCode){
		super(responseCode);
	}
	
	/**
	 * @param result the result to set
	 */
	public void setData(T result) {
		this.data = result;
	}
	
	/**
	 * @return the result
	 */
	public T getData() {
		return data;
	}
}
