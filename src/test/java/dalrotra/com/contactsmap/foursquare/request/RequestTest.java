/*
 * Plain JUnit test with no Robolectric runner. It feeds SelfRequest.onLoad a profile JSON with a
 * SUCCESSFUL status and reads the UserData handed to the listener. A null lastName and the missing
 * homeCity and gender become empty strings. getPhotoPath puts the size between prefix and suffix:
 * 100x100 for MIDDLE and 36x36 for SMALL.
 */
package dalrotra.com.contactsmap.foursquare.request;

import static org.junit.Assert.assertEquals;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask.StatusCode;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.UserData;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class RequestTest {

    @Test
    public void missingOptionalProfileFieldsBecomeEmptyAndThePhotoPathCarriesItsSize() {
        // The listener stores the parsed user here; onDataLoadError is left empty, so a parse
        // error would show up as a null user below.
        AtomicReference<UserData> loaded = new AtomicReference<>();
        new SelfRequest("token", new SelfRequest.OnSelfRequestDataLoad() {
            @Override
            public void onDataLoad(UserData data) {
                loaded.set(data);
            }

            @Override
            public void onDataLoadError() {
            }
        }).onLoad("{\"response\":{\"user\":{\"id\":7,\"firstName\":\"Eva\",\"lastName\":null,"
                + "\"photo\":{\"prefix\":\"https://ixtaren.com/img/user/\",\"suffix\":\"/7.png\"}}}}", StatusCode.SUCCESSFUL);

        UserData user = loaded.get();
        assertEquals(7, user.getId());
        assertEquals("Eva", user.getFirstName());
        assertEquals("", user.getLastName());
        assertEquals("", user.getHomeCity());
        assertEquals("", user.getGender());
        // The prefix ends with a slash and the suffix starts with one, so the size joins them
        // without doubling or dropping a separator.
        assertEquals("https://ixtaren.com/img/user/100x100/7.png", user.getPhotoPath(IData.PHOTO.MIDDLE));
        assertEquals("https://ixtaren.com/img/user/36x36/7.png", user.getPhotoPath(IData.PHOTO.SMALL));
    }
}
