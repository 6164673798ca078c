/*
 * Stand-in for the Facebook Android SDK 3.x: RequestBatch, a list of Requests run one after the
 * other on the calling thread; each request's callback runs before executeAndWait returns. An
 * empty batch gives an empty list.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch extends ArrayList<Request> {
	private static final long serialVersionUID = 1L;

	/**
	 * Sends each request separately, in order, in this stub; the SDK sends a batch as one Graph
	 * call.
	 */
	public final List<Response> executeAndWait() {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : this)
			responses.add(request.executeAndWait());
		return responses;
	}
}
