/*
 * Fetches one user's check-ins and turns the JSON reply into a list of CheckinData for a listener.
 * The caller supplies the token, the IData whose id goes into the URL, and a listener. onLoad gets
 * the reply body and a status code, and walks response.user.checkins.items. For each item it
 * builds a CheckinData with its LocationData, then passes the list to onDataLoad together with the
 * same IData it was given.
 */
package dalrotra.com.contactsmap.foursquare.request;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;
import dalrotra.com.contactsmap.foursquare.request.data.CheckinData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.LocationData;
import dalrotra.com.contactsmap.logging.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinFriendsRequest extends Request {

	/**
	 * Handed back unchanged in onDataLoad, so a caller running several of these requests can tell
	 * which user each list belongs to; its id also forms the URL path.
	 */
	private final IData mData;
	private final OnCheckinDataLoadListener mListener;

	public CheckinFriendsRequest(String token, IData data,
			OnCheckinDataLoadListener listener) {
		super(token);
		mData = data;
		mListener = listener;
	}

	@Override
	public void onLoad(String response, FoursquareApiExplorerTask.StatusCode code) {

		ArrayList<CheckinData> list = new ArrayList<CheckinData>();
		if (code == FoursquareApiExplorerTask.StatusCode.SUCCESSFUL) {

			// obtain information
			try {

				JSONObject json = new JSONObject(response);
				JSONObject responseJSon = json.getJSONObject(Request.RESPONSE);
				JSONObject userData = responseJSon.getJSONObject(Request.USER);
				JSONObject checkinData = userData
						.getJSONObject(Request.CHECKINS);
				JSONArray checkinDataArr = checkinData
						.getJSONArray(Request.ITEMS);

				// An empty items array produces a one-element list holding null rather than an
				// empty list.
				if (checkinDataArr.length() == 0) {
					list.add(null);
				}

				for (int i = 0; i < checkinDataArr.length(); i++) {

					CheckinData checkInData = new CheckinData();
					JSONObject item = checkinDataArr.getJSONObject(i);
					
					checkInData.setCreatedTime(item.getLong(Request.CREATED_AT));
					
					JSONObject venue = item.getJSONObject(Request.VENUE);
					checkInData.setCheckinId(item.getString(Request.ID));

					// location data
					JSONObject location = venue.getJSONObject(Request.LOCATION);
					LocationData locData = new LocationData(
							location.getDouble(Request.LATITUDE),
							location.getDouble(Request.LONGITUDE));
					checkInData.setLocationData(locData);
					// Joins venue name, street address and city with ", ", skipping any that are
					// null or missing; e.g. name Cafe, address 1 Main St and city Rome give "Cafe,
					// 1 Main St, Rome".
					StringBuilder builderAddress = new StringBuilder();

					if (!venue.isNull(Request.VENUE_NAME)) {
						String venueName = venue.getString(Request.VENUE_NAME);
						builderAddress.append(venueName);
						builderAddress.append(", ");
					}
					if (!location.isNull(Request.LOCATION_ADDRESS)) {
						String locationAddress = location
								.getString(Request.LOCATION_ADDRESS);
						builderAddress.append(locationAddress);
						builderAddress.append(", ");
					}
					if (!location.isNull(Request.LOCATION_CITY)) {
						String locationCity = location
								.getString(Request.LOCATION_CITY);
						builderAddress.append(locationCity);
					}

					locData.setFormattedAddress(builderAddress.toString());
					// An item is added only after all its fields parse; a JSONException partway
					// through the array keeps the items parsed before it, and that partial list
					// still goes to the listener.
					list.add(checkInData);

				}

			} catch (JSONException e) {
				Logging.w(e.getMessage(), e);
			}

		} else if (code == FoursquareApiExplorerTask.StatusCode.NETWORK_ERROR
				|| code == FoursquareApiExplorerTask.StatusCode.UNKNOWN) {
			if (mListener != null) {
				mListener.onDataLoadError();
			}
			
		} else {
			// Status codes other than success, network error and unknown also produce the
			// single-null list.
			list.add(null);
		}

		if (mListener != null) {
			mListener.onDataLoad(mData, list);
		}

	}

	@Override
	public String getUrlRequest() {
		// MAIN_URL followed directly by the user's id, then the token and the date as query
		// parameters.
		return Request.MAIN_URL + mData.getId() + "?" + Request.AUTH_TOKEN
				+ getToken() + "&v=" + getDate();
	}

	public interface OnCheckinDataLoadListener {
		public void onDataLoad(IData data, ArrayList<CheckinData> checkinData);

		public void onDataLoadError();
	}
}
