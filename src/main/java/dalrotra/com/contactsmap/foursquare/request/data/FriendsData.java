/*
 * A UserData built for friend-list entries; it adds nothing but its type.
 */
package dalrotra.com.contactsmap.foursquare.request.data;

public class FriendsData extends UserData {

	public FriendsData(long id) {
		super(id);
	}
}
