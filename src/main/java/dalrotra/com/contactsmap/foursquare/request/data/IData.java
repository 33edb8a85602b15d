/*
 * Contract for a user record: id, names, photo URL parts, home city, gender, friends, a local
 * photo path, a location and a check-in. UserData is the implementation the request classes
 * create, and they write these fields through the setters.
 */
package dalrotra.com.contactsmap.foursquare.request.data;

import java.util.ArrayList;

public interface IData {
	
	public enum PHOTO {
		/**
		 * Each size string goes between the photo prefix and suffix in getPhotoPath.
		 */
		SMALL("36x36"), MIDDLE("100x100"), LARGE("500x500");

		private final String mSize;

		PHOTO(String size) {
			mSize = size;
		}

		public String getSize() {
			return mSize;
		}
	}
	
	public long getId();
	
	/**
	 * Combines the stored prefix and suffix with the size string of the given PHOTO value.
	 */
	public String getPhotoPath(PHOTO size);
	
	public void setFirstName(String firstName);

	public String getFirstName();
	
	public void setLastName(String lastName);

	public String getLastName();
	
	public void setPhotoPathPrefix(String photoPathPrefix);
	
	public String getPhotoPathPrefix();
	
	public void setPhotoPathSuffix(String photoPathSuffix);
	
	public String getPhotoPathSuffix();
	
	public void setHomeCity(String homeCity);
	
	public String getHomeCity();
	
	public void setGender(String gender);
	
	public String getGender();
	
	public void setFriends(ArrayList<UserData> listFriends);
	
	public ArrayList<UserData> getFriends();
	
	public void setPhotoLocalPath(String photoLocalPath);
	
	public String getPhotoLocalPath();
	
	public void setLocationData(LocationData data);
	
	public LocationData getLocationData();
	
	public void setCheckinData(CheckinData data);
	
	public CheckinData getCheckinData();
}
