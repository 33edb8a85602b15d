/*
 * Mutable record for one user, filled by both the self and the friends requests. Only the id is
 * fixed at construction, and every other field stays null until it is set. The request parsing
 * sets names, photo parts, home city and gender. Friends, local photo path, location and check-in
 * are not set by that parsing.
 */
package dalrotra.com.contactsmap.foursquare.request.data;

import java.util.ArrayList;

public class UserData implements IData {
	/**
	 * The only final field; it comes from the id in the JSON reply.
	 */
	private final long mId;
	private String mFirstName;
	private String mLastName;
	private String mPhotoPathPrefix;
	private String mPhotoPathSuffix;
	private String mHomeCity;
	private String mGender;
	/**
	 * Stored as given, not copied, so later changes to the caller's list show here.
	 */
	private ArrayList<UserData> mListFriends;
	private String mPhotoLocalPath;
	private LocationData mLocationData;
	private CheckinData mCheckinData;
	
	public UserData(long id) {
		mId = id;
	}
	
	@Override
	public long getId() {
		return mId;
	}
	
	@Override
	public String getPhotoPath(PHOTO size) {
		// E.g. prefix p/, MIDDLE and suffix /a.jpg give p/100x100/a.jpg; both parts are empty
		// strings when the reply had them null.
		return mPhotoPathPrefix + size.getSize() + mPhotoPathSuffix;
	}
	
	@Override
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	@Override
	public String getFirstName() {
		return mFirstName;
	}
	
	@Override
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	@Override
	public String getLastName() {
		return mLastName;
	}
	
	@Override
	public void setPhotoPathPrefix(String photoPathPrefix) {
		mPhotoPathPrefix = photoPathPrefix;
	}
	
	@Override
	public String getPhotoPathPrefix() {
		return mPhotoPathPrefix;
	}
	

	@Override
	public void setPhotoPathSuffix(String photoPathSuffix) {
		mPhotoPathSuffix = photoPathSuffix;
	}
	
	@Override
	public String getPhotoPathSuffix() {
		return mPhotoPathSuffix;
	}
	
	@Override
	public void setHomeCity(String homeCity) {
		mHomeCity = homeCity;
	}
	
	@Override
	public String getHomeCity() {
		return mHomeCity;
	}
	
	
	@Override
	public void setGender(String gender) {
		mGender = gender;
	}
	
	@Override
	public String getGender() {
		return mGender;
	}

	@Override
	public void setFriends(ArrayList<UserData> friends) {
		mListFriends = friends;
	}
	
	@Override
	public ArrayList<UserData> getFriends() {
		return mListFriends;
	}
	
	@Override
	public void setPhotoLocalPath(String photoLocalPath) {
		mPhotoLocalPath = photoLocalPath;
	}

	@Override
	public String getPhotoLocalPath() {
		return mPhotoLocalPath;
	}
	
	@Override
	public void setLocationData(LocationData locationData) {
		mLocationData = locationData;
	}
	
	@Override
	public LocationData getLocationData() {
		return mLocationData;
	}

	@Override
	public void setCheckinData(CheckinData checkinData) {
		mCheckinData = checkinData;
	}
	
	@Override
	public CheckinData getCheckinData() {
		return mCheckinData;
	}
}
