package dalrotra.com.contactsmap.foursquare.request.data;

/**
 * A checkin's place: its coordinates and the address built from the venue's name, street and
 * city.
 */
public class LocationData {

	private final double mLatitude;
	private final double mLongitude;
	private String mAddress;

	public LocationData(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setFormattedAddress(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}
}
