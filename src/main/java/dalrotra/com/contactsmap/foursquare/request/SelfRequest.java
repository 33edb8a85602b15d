/*
 * Loads the signed-in user's own profile and hands it to a listener as UserData. onLoad reads
 * response.user and passes it to getUserInfo. getUserInfo copies first and last name, photo prefix
 * and suffix, home city and gender into an IData, turning null or missing values into empty
 * strings. FriendsDataRequest reuses getUserInfo for each friend.
 */
package dalrotra.com.contactsmap.foursquare.request;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.UserData;
import dalrotra.com.contactsmap.logging.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfRequest extends Request {
	private OnSelfRequestDataLoad mListener;

	public SelfRequest(String token, OnSelfRequestDataLoad listener) {
		super(token);
		mListener = listener;
	}

	/**
	 * Leaves the listener null, so this class's onLoad reports nothing; FriendsDataRequest uses
	 * this form and keeps its own listener.
	 */
	public SelfRequest(String token) {
		super(token);
	}

	@Override
	public void onLoad(String response, FoursquareApiExplorerTask.StatusCode code) {

		// NETWORK_ERROR and UNKNOWN are reported as errors. On success, a failed parse hands the
		// listener null.
		if (code == FoursquareApiExplorerTask.StatusCode.NETWORK_ERROR
				|| code == FoursquareApiExplorerTask.StatusCode.UNKNOWN) {
			if (mListener != null) {
				mListener.onDataLoadError();
			}
		} else {
			UserData uData = null;

			// obtain information
			try {
				JSONObject json = new JSONObject(response);

				JSONObject responseJSon = json.getJSONObject(Request.RESPONSE);
				JSONObject userData = responseJSon.getJSONObject(Request.USER);
				// The cast holds because getUserInfo returns the same object it was given.
				uData = (UserData) getUserInfo(new UserData(userData.getLong(Request.ID)), userData);

			} catch (JSONException e) {
				Logging.w(e.getMessage(), e);
			}

			if (mListener != null) {
				mListener.onDataLoad(uData);
			}
		}
	}
	
	/**
	 * Fills the given object in place and returns it; a missing photo object throws JSONException,
	 * since only the string fields go through getString.
	 */
	protected IData getUserInfo(IData userData, JSONObject jObj) throws JSONException {
		userData.setFirstName(getString(jObj, Request.FIRST_NAME));
		userData.setLastName(getString(jObj, Request.LAST_NAME));
		JSONObject photo = jObj.getJSONObject(Request.PHOTO);
		userData.setPhotoPathPrefix(getString(photo, Request.PREFIX));
		userData.setPhotoPathSuffix(getString(photo, Request.SUFFIX));
		userData.setHomeCity(getString(jObj, Request.HOME_CITY));
		userData.setGender(getString(jObj, Request.GENDER));
		
		return userData;
	}

	private String getString(JSONObject jObj, String key) throws JSONException {

		// isNull is true both for a missing key and for JSON null, so either case becomes an empty
		// string instead of throwing.
		return (jObj.isNull(key) ? "" : jObj.getString(key));
	}

	@Override
	public String getUrlRequest() {
		// Requests the SELF path with the token and date as query parameters.
		return Request.MAIN_URL + Request.SELF + "?" + Request.AUTH_TOKEN
				+ getToken() + "&v=" + getDate();
	}
	
	public interface OnSelfRequestDataLoad {
		public void onDataLoad(UserData data);

		public void onDataLoadError();
	}

}
