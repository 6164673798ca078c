/*
 * A DELETE request type that can carry a request body, because it extends
 * HttpEntityEnclosingRequestBase and reports its method name as DELETE.
 */
package com.selletra.android.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteData  extends HttpEntityEnclosingRequestBase {
	    public final static String METHOD_NAME = "DELETE";
	 
	    @Override
	    public String getMethod() {
	        return METHOD_NAME;
	    }
	 
	    public HttpDeleteData(final String uri) {
	        super();
	        // URI.create throws IllegalArgumentException for malformed text, and this constructor
	        // does not catch it.
	        setURI(URI.create(uri));
	    }
	 
	    public HttpDeleteData(final URI uri) {
	        super();
	        setURI(uri);
	    }
	 
	    public HttpDeleteData() {
	        super();
	    }
	}
