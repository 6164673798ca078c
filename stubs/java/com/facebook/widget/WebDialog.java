/*
 * Stand-in for the Facebook Android SDK 3.x: WebDialog, here only the app requests (invite)
 * dialog, with no UI: show() sends the request to the Graph replacement (POST
 * {graph}/me/apprequests with the dialog's parameters, "message" and "to", and the session's
 * token) and reports to the listener, on the main thread, a Bundle with "request" (the request id
 * of the reply) and the recipients "to[0]", "to[1]", ...; a failed request reports a
 * FacebookException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response response = new Request(session, "me/apprequests", parameters, HttpMethod.POST).executeAndWait();
				final Bundle values = new Bundle();
				FacebookException failure = null;
				if (response.getError() != null) {
					failure = new FacebookException(String.valueOf(response.getError().getErrorMessage()));
				} else {
					Object request = response.getGraphObject().getProperty("request");
					if (request != null)
						values.putString("request", request.toString());
					String to = parameters.getString("to");
					String[] recipients = to == null ? new String[0] : to.split(",");
					for (int i = 0; i < recipients.length; i++)
						values.putString("to[" + i + "]", recipients[i].trim());
				}
				final FacebookException error = failure;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onComplete(error == null ? values : null, error);
					}
				});
			}
		}, "facebook-apprequests").start();
	}
}
