/*
 * Loads the signed-in user's friend list and hands it to a listener as IData objects. It extends
 * SelfRequest only to reuse getUserInfo, which fills in each entry of response.friends.items. URL
 * building and reply handling are its own. It calls the one-argument parent constructor, so the
 * parent's listener stays null and only this class's listener is told of results.
 */
package dalrotra.com.contactsmap.foursquare.request;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;
import dalrotra.com.contactsmap.foursquare.request.data.FriendsData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.logging.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsDataRequest extends SelfRequest {

	private final OnFriendsDataLoadListener mListener;

	public FriendsDataRequest(String token, OnFriendsDataLoadListener listener) {
		super(token);
		mListener = listener;
	}

	@Override
	public void onLoad(String response, FoursquareApiExplorerTask.StatusCode code) {

		// Every other code, success included, goes on to parsing.
		if (code == FoursquareApiExplorerTask.StatusCode.NETWORK_ERROR
				|| code == FoursquareApiExplorerTask.StatusCode.UNKNOWN) {
			if (mListener != null) {
				mListener.onDataLoadError();
			}
		} else {
			ArrayList<IData> list = new ArrayList<IData>();

			// obtain information
			try {
				JSONObject json = new JSONObject(response);
				JSONObject responseJSon = json.getJSONObject(Request.RESPONSE);
				JSONObject friendsData = responseJSon
						.getJSONObject(Request.FRIENDS);
				JSONArray itemsDataArr = friendsData
						.getJSONArray(Request.ITEMS);

				// Each friend becomes a FriendsData keyed by its numeric id; a JSONException ends
				// the loop, and the friends parsed so far are still delivered.
				for (int t = 0; t < itemsDataArr.length(); t++) {

					JSONObject jObj = itemsDataArr.getJSONObject(t);
					list.add(getUserInfo(new FriendsData(jObj.getLong(Request.ID)), jObj));
				}

			} catch (JSONException e) {
				Logging.w(e.getMessage(), e);
			}

			if (mListener != null) {
				mListener.onDataLoad(list);
			}
		}

	}

	@Override
	public String getUrlRequest() {
		// Builds the friends path under SELF, with the token and date as query parameters.
		String execute = Request.MAIN_URL + Request.SELF + "/" + Request.FRIENDS
				+ "?" + Request.AUTH_TOKEN + getToken() + "&v=" + getDate();
		// the token is left out of the log
		Logging.w(FriendsDataRequest.class.getSimpleName() + " " + Request.MAIN_URL
				+ Request.SELF + "/" + Request.FRIENDS);
		return execute;
	}

	public interface OnFriendsDataLoadListener {

		public void onDataLoad(ArrayList<IData> dataList);

		public void onDataLoadError();
	}

}
