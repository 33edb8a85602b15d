/*
 * Holds one parsed check-in: its id, the createdAt value as a long, and the venue's location;
 * CheckinFriendsRequest fills it through the setters.
 */
package dalrotra.com.contactsmap.foursquare.request.data;

public class CheckinData {

	private String mCheckinId;
	private LocationData mLocationData;
	private long mCreatedTime;

	public void setLocationData(LocationData data) {
		mLocationData = data;
	}

	public LocationData getLocationData() {
		return mLocationData;
	}

	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public void setCheckinId(String checkinId) {
		mCheckinId = checkinId;
	}
	
	public String getCheckinId() {
		return mCheckinId;
	}
}
