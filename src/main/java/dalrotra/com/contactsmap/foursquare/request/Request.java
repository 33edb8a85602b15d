/*
 * Base for the API calls: it holds the OAuth token, the base URL and the JSON key names the
 * subclasses read, and it supplies the date sent as the version parameter. Each subclass builds
 * its own URL from MAIN_URL, getToken and getDate, parses the reply in onLoad and reports to its
 * own listener from there.
 */
package dalrotra.com.contactsmap.foursquare.request;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Request {
	/**
	 * Ends with a slash, so subclasses append SELF or a user id straight after it.
	 */
	protected static final String MAIN_URL = "https://api.ixtaren.com/v2/users/";
	protected static final String AUTH_TOKEN = "oauth_token=";
	protected static final String SELF = "self";
	protected static final String ID = "id";
	protected static final String FRIENDS = "friends";
	protected static final String ITEMS = "items";
	protected static final String RESPONSE = "response";
	protected static final String USER = "user";
	protected static final String CHECKINS = "checkins";
	protected static final String CREATED_AT = "createdAt";
	protected static final String VENUE = "venue";
	protected static final String VENUE_NAME = "name";
	protected static final String LOCATION = "location";
	protected static final String LATITUDE = "lat";
	protected static final String LONGITUDE = "lng";
	protected static final String FORMATTED_ADDRESS = "formattedAddress";
	protected static final String GROUPS = "groups";
	protected static final String COUNT = "count";
	protected static final String LOCATION_ADDRESS = "address";
	protected static final String LOCATION_CITY = "city";
	protected static final String FIRST_NAME = "firstName";
	protected static final String LAST_NAME = "lastName";
	protected static final String PHOTO = "photo";
	protected static final String PREFIX = "prefix";
	protected static final String SUFFIX = "suffix";
	protected static final String HOME_CITY = "homeCity";
	protected static final String GENDER = "gender";
	/**
	 * Same key as ID.
	 */
	protected static final String CHECKIN_ID = "id";
	
	private final String mToken;

	public Request(String token) {
		mToken = token;
	}

	/**
	 * Receives the raw reply body and the outcome of the call; each implementation decides how
	 * each status code reaches its listener.
	 */
	public abstract void onLoad(String response, FoursquareApiExplorerTask.StatusCode code);

	public abstract String getUrlRequest();

	/**
	 * Today's date as eight digits, year then month then day, in the default time zone, sent as
	 * the v query parameter; a new formatter per call means no formatter is shared between calls.
	 */
	protected final String getDate() {

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(new Date());
	}

	protected final String getToken() {
		return mToken;
	}
}
