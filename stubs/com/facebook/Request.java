// Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt): the "me" request
// answers the stand-in's own account.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Answers at once with a fixed user; the SDK asks Facebook asynchronously.
	 */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		callback.onCompleted(new GraphUser() {
			public String getId() {
				return "100000000000001";
			}

			public String getUsername() {
				return "stand.in";
			}

			public String getName() {
				return "Stand In";
			}

			public Object getProperty(String propertyName) {
				return "email".equals(propertyName) ? "stand.in@facebook.example" : null;
			}
		}, new Response());
	}
}
