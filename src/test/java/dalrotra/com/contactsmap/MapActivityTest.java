package dalrotra.com.contactsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startLoggedOutOpensTheDrawerOnTheLoginEntryAlone() {
        installPackage("com.google.android.gms");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sync_profile).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_root_layout).getVisibility());
    }
}
