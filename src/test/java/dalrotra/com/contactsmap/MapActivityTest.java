/*
 * One Robolectric test: a start without a login opens the drawer at START with only the login
 * entry visible, while the sync entry and the menu stay invisible.
 */
package dalrotra.com.contactsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void startLoggedOutOpensTheDrawerOnTheLoginEntryAlone() {
        MapActivity activity = Device.startApp();

        // Drawer state is read right after start, so the drawer has to open during activity setup.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sync_profile).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_root_layout).getVisibility());
    }
}
