package dalrotra.com.contactsmap.foursquare.request.data;

/**
 * One checkin: its id, creation time as read from createdAt, and location.
 */
public class CheckinData {

	private String mVenueId;
	private LocationData mData;
	private long createdTime;
	private long mCreatedTime;

	public void setLocationData(LocationData data) {
		mData = data;
	}

	public LocationData getData() {
		return mData;
	}

	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	/**
	 * Stores the id key of the checkin item.
	 */
	public void setCheckinId(String venueId) {
		mVenueId = venueId;
	}
	
	public String getCheckinId() {
		return mVenueId;
	}
}
