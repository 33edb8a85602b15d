/*
 * Shows friend data as clustered markers on a full-screen Google map, with a side drawer for
 * Foursquare login, reloading data, a friends list, jumping to the user's location, rating the
 * app, help and privacy. onCreate gets the map, or offers the Play Store when there is none, and
 * init then wires the cluster manager, the two data providers, the map listeners and the drawer,
 * whose items all route through onClick. Friend data arrives through
 * CustomFriendsDataLoadListener, which on a first load draws plain markers as items arrive and
 * then swaps them for clusters, while profile data arrives through CustomUserDataLoadListener. A
 * tap on a cluster, item or marker stores its point in mTrackedClusterPosition and shows the popup
 * list, and PositionUpdater, looping on mHandler, keeps that popup above the point as the camera
 * moves. Login takes two activity results in order, first the connect code and then the token
 * exchange, both dispatched by onActivityResult.
 */
package dalrotra.com.contactsmap;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtaren.android.nativeoauth.FoursquareCancelException;
import com.ixtaren.android.nativeoauth.FoursquareDenyException;
import com.ixtaren.android.nativeoauth.FoursquareInvalidRequestException;
import com.ixtaren.android.nativeoauth.FoursquareOAuth;
import com.ixtaren.android.nativeoauth.FoursquareOAuthException;
import com.ixtaren.android.nativeoauth.FoursquareUnsupportedVersionException;
import com.ixtaren.android.nativeoauth.model.AccessTokenResponse;
import com.ixtaren.android.nativeoauth.model.AuthCodeResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import dalrotra.com.contactsmap.cluster.CustomClusterRenderer;
import dalrotra.com.contactsmap.cluster.MyItem;
import dalrotra.com.contactsmap.cluster.adapter.ClusterInfoBaseAdapter;
import dalrotra.com.contactsmap.cluster.adapter.OnItemClickListener;
import dalrotra.com.contactsmap.data.provider.BitmapDataProvider;
import dalrotra.com.contactsmap.data.provider.DataProvider;
import dalrotra.com.contactsmap.data.provider.OnBitmapLoadListener;
import dalrotra.com.contactsmap.foursquare.request.data.CheckinData;
import dalrotra.com.contactsmap.foursquare.request.data.FriendsData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.LocationData;
import dalrotra.com.contactsmap.logging.Logging;
import dalrotra.com.contactsmap.menu.FriendsListDialogFragment;
import dalrotra.com.contactsmap.menu.HelpDialogFragment;
import dalrotra.com.contactsmap.menu.PrivacyPolicyDialogFragment;
import dalrotra.com.contactsmap.storage.DBHelper;
import dalrotra.com.contactsmap.storage.SharedPrefercesHelper;
import dalrotra.com.contactsmap.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MapActivity extends FragmentActivity implements LocationListener, GoogleMap.OnMapLongClickListener,
        View.OnClickListener {

    /**
     * Request codes that onActivityResult dispatches on; the Swarm code and the 0 used for rating
     * fall through to the default branch.
     */
    private static final int REQUEST_CODE_FSQ_CONNECT = 200;
    private static final int REQUEST_CODE_FSQ_TOKEN_EXCHANGE = 201;
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 555;
    private static final int REQUEST_CODE_SWARM = 556;
    private static final String GOOGLE_PLAY_SERVICES_URI = "com.google.android.gms";
    private static final String SWARM_GOOGLE_PLAY_URI = "com.ixtaren.robin";
    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";
    private static final String SWARM_PACKAGE_URI = "com.ixtaren.robin";
    /**
     * A check-in id is appended to this prefix to build the URL opened for a single-item popup.
     */
    private static final String SWARM_URI = "https://swarmapp.com/checkins/";
    /**
     * Zoom used by moveCameraToItem when flying to one item from a popup or the friends list.
     */
    private static final float MAX_CAMERA_ZOOM = 19;

    private GoogleMap mMap;
    private DrawerLayout mDrawerLayout;
    private BitmapDataProvider mBitmapProvider;

    private Tracker mAnalyticsTracker;

    private LinearLayout mLoadingContainer;
    private LinearLayout mWindowContainer;
    /**
     * Created when the activity is constructed on the main thread, so everything posted here,
     * including the popup loop, runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private PositionUpdater mPositionUpdater = new PositionUpdater();
    /**
     * Map point the popup follows; written by marker, cluster and item taps and by
     * moveCameraToItem, and read on every PositionUpdater tick.
     */
    private LatLng mTrackedClusterPosition;
    /**
     * Set to true whenever the popup is shown and back to false by a plain map tap.
     */
    private boolean mIsShouldShownPopup;
    /**
     * True between ACTION_DOWN and ACTION_UP on the map fragment, as tracked by the touch listener
     * in setUpMapIfNeeded.
     */
    private boolean mIsTouchedMode;

    private DataProvider mDataProvider;
    private ClusterManager<MyItem> mClusterManager;
    private ClusterInfoBaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens an analytics session for this screen and sends a timing hit whose value is the
        // current wall-clock time in milliseconds; onDestroy sends the matching end hit.
        mAnalyticsTracker = GoogleAnalytics.getInstance(this)
                .newTracker(PROPERTY_ID);
        mAnalyticsTracker.setScreenName(getClass().getSimpleName());
        mAnalyticsTracker.send(new HitBuilders.AppViewBuilder()
                .setNewSession()
                .build());
        mAnalyticsTracker.send(new HitBuilders.TimingBuilder()
                .setCategory("Start activity")
                .setValue(System.currentTimeMillis())
                .build());

        // Window features have to be requested before setContentView, which is why this runs ahead
        // of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_maps);
        setUpMapOrOfferStore();

    }

    /**
     * Called from onCreate and again when the user comes back from the Play Store; it calls init
     * only once a map exists, so no code that needs mMap runs without one.
     */
    private void setUpMapOrOfferStore() {
        setUpMapIfNeeded();
        if (mMap == null) {
            showDialog(R.string.google_play_service_unavailable, GOOGLE_PLAY_SERVICES_URI,
                    REQUEST_CODE_GOOGLE_PLAY_SERVICES);
        } else {
            init();
        }
    }

    private void showDialog(int stringResource, final String uri, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The store opens with requestCode, so the return is routed through
        // onActivityResult; declining finishes the activity.
        builder.setMessage(stringResource)
                .setPositiveButton(R.string.market, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMarket(uri, requestCode);
                    }
                })
                .setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * setUpClusterer runs first because it hands mMap to the ClusterManager and the renderer. Both
     * providers share one DBHelper.
     */
    private void init() {
        setUpClusterer();
        DBHelper dbHelper = new DBHelper(this);
        mDataProvider = new DataProvider(dbHelper);
        mBitmapProvider = new BitmapDataProvider(dbHelper);
        mWindowContainer = (LinearLayout) findViewById(R.id.cluster_window_root_layout);
        mLoadingContainer = (LinearLayout) findViewById(R.id.loading_container);
        // A tap on empty map closes the popup; taps on markers and clusters are handled by the
        // cluster manager's listeners instead.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mIsShouldShownPopup = false;
                mWindowContainer.setVisibility(View.GONE);
            }
        });

        // The my-location layer is what makes mMap.getMyLocation() return a fix, which the near-me
        // drawer item polls; the built-in button is hidden and that item moves the camera instead.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        initDrawerMenu();
    }

    /**
     * Sets up the drawer, its open button, its items and its slide listener, then branches on
     * login state: a logged-in user gets profile and friends loaded at once, while anyone else
     * sees the drawer opened with only the login item visible.
     */
    private void initDrawerMenu() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ImageView drawerButton = (ImageView) findViewById(R.id.drawer_menu_button);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);

            }
        });
        initDrawerList();
        // Hides the popup as soon as the drawer starts to slide, so it is never left floating over
        // the drawer.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.cancel, R.string.cancel) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mWindowContainer.setVisibility(View.GONE);
                super.onDrawerSlide(drawerView, slideOffset);
                // On API level 15 only, the sliding drawer is brought to the front, relaid out and
                // given a transparent scrim.
                if( android.os.Build.VERSION.SDK_INT == 15){
                    mDrawerLayout.bringChildToFront(drawerView);
                    mDrawerLayout.requestLayout();
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                }
            }
        };
        mDrawerLayout.setDrawerListener(drawerToggle);
        // Login state comes from shared preferences; CustomUserDataLoadListener sets it once the
        // first profile arrives.
        if (SharedPrefercesHelper.isLogin(getBaseContext())) {
            getSelfInfo();
            getFriendsData();
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
            loginViewShow(View.VISIBLE);
            showItemsMenu(View.INVISIBLE);
        }
    }

    private void loginViewShow(int visibility) {
        TextView textView = (TextView) findViewById(R.id.login_tv);
        textView.setVisibility(visibility);
    }

    /**
     * Shows or hides the sync item and the menu block together; the login item is toggled the
     * other way through loginViewShow.
     */
    private void showItemsMenu(int visibility) {
        TextView syncTv = (TextView) findViewById(R.id.sync_profile);
        syncTv.setVisibility(visibility);
        RelativeLayout menuRootLayout = (RelativeLayout) findViewById(R.id.menu_root_layout);
        menuRootLayout.setVisibility(visibility);
    }

    /**
     * Every drawer item uses this activity as its click listener. lockButton removes it from the
     * friends-list item while a load runs, and unLockButton puts the same listener back.
     */
    private void initDrawerList() {
        TextView loginTv = (TextView) findViewById(R.id.login_tv);
        loginTv.setOnClickListener(this);

        TextView syncTv = (TextView) findViewById(R.id.sync_profile);
        syncTv.setOnClickListener(this);


        TextView showFriendsMapTv = (TextView) findViewById(R.id.show_friends_map_tv);
        showFriendsMapTv.setOnClickListener(this);

        TextView showFriendsListTv = (TextView) findViewById(R.id.show_friends_list_tv);
        showFriendsListTv.setOnClickListener(this);


        TextView nearMeTv = (TextView) findViewById(R.id.show_friends_near_me_tv);
        nearMeTv.setOnClickListener(this);

        TextView rateTv = (TextView) findViewById(R.id.rate_menu_tv);
        rateTv.setOnClickListener(this);

        TextView helpTv = (TextView) findViewById(R.id.help_tv);
        helpTv.setOnClickListener(this);

        TextView privacyTv = (TextView) findViewById(R.id.privacy_tv);
        privacyTv.setOnClickListener(this);

    }


    /**
     * Centers on the given fix at zoom 15, at street level.
     */
    private void animateToCurrentLocation(Location location) {
        LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
    }


    /**
     * Uses the same listener as getSelfInfo, so the drawer header and avatar are refreshed the
     * same way.
     */
    private void updateProfile() {
        mDataProvider.getLastSelfInfo(this, new CustomUserDataLoadListener());
    }

    /**
     * Each call makes a new listener, so every load starts with an empty marker map and fresh
     * progress state.
     */
    private void updateFriends() {
        mDataProvider.getLastFriendsData(this, new CustomFriendsDataLoadListener());
    }

    private void openMarket(String packageUri, int requestCode) {
        Uri uri = Uri.parse("market://details?id=" + packageUri);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivityForResult(goToMarket, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.launch_market_error), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Dispatches drawer item clicks by view id; whatever branch runs, the drawer is closed at the
     * end.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.sync_profile:
                updateProfile();
                break;
            case R.id.login_tv:
                getSelfInfo();
                // The friends-list item stays dimmed and unclickable until
                // CustomFriendsDataLoadListener unlocks it in onDataLoad or onNetworkError.
                lockButton(findViewById(R.id.show_friends_list_tv));
                break;
            case R.id.show_friends_map_tv:
                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.show_friends_map))
                        .setAction("OnClick()")
                        .build());
                // Jumps to a fixed point at zoom 2, a whole-world view, so the reloaded clusters
                // are all in sight.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(47.535007471237286, 30.084833130240437))
                        .zoom(2)
                        .build();

                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                lockButton(findViewById(R.id.show_friends_list_tv));
                updateFriends();

                mBitmapProvider.clear();
                break;
            case R.id.show_friends_list_tv:
                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.show_friends_list))
                        .setAction("OnClick()")
                        .build());
                // Loads friends with a one-off listener that builds the list dialog once all data
                // is in; picking a friend flies the camera to them and dismisses the dialog.
                // Progress, cancel and network-error callbacks do nothing here.
                mDataProvider.getFriendsData(MapActivity.this, new DataProvider.OnDataLoadListener() {
                    @Override
                    public void onDataLoad(final Collection<MyItem> data) {
                        final FriendsListDialogFragment fragment = FriendsListDialogFragment.newInstance();
                        fragment.setBitmapProvider(mBitmapProvider);
                        fragment.setMyItems(data);
                        fragment.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(MyItem item) {
                                moveCameraToItem(item);
                                fragment.dismiss();
                            }
                        });
                        fragment.show(getFragmentManager(), FriendsListDialogFragment.class.getSimpleName());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onNetworkError() {

                    }

                    @Override
                    public void onItemLoad(MyItem item, int loadedItems, int totalCount) {

                    }
                });
                break;
            case R.id.show_friends_near_me_tv:
                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.near_me))
                        .setAction("OnClick()")
                        .build());
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The location is read only when the GPS provider is on; otherwise the user is
                // asked to enable it.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    final Location location = mMap.getMyLocation();
                    final Handler handler = new Handler();
                    // A one-element array lets the anonymous retry Runnable decrement a counter it
                    // captures. Trace: the first poll runs after 100 ms, and each miss lowers the
                    // count from 10 by one and polls again 100 ms later, so the error toast
                    // appears on the 11th miss, about 1.1 s after the tap.
                    final int[] count = {10};
                    if (location == null) {
                        // Retry until the map reports a location or the attempts run out
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Location currentLocation = mMap.getMyLocation();
                                if (currentLocation != null) {
                                    animateToCurrentLocation(currentLocation);
                                } else {
                                    if (count[0] == 0) {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.near_me_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Logging.w("Relaunch near_me " + count[0]);
                                        count[0]--;
                                        handler.postDelayed(this, 100);
                                    }
                                }
                            }
                        }, 100);
                    } else {
                        animateToCurrentLocation(location);

                    }
                } else {
                    showGpsEnableDialog();
                }
                break;
            case R.id.rate_menu_tv:
                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.rate))
                        .setAction("OnClick()")
                        .build());
                // Opens this app's own store page; request code 0 makes onActivityResult fall
                // through to the default branch.
                final String appName = getPackageName();
                openMarket(appName, 0);
                break;
            case R.id.help_tv:
                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.help))
                        .setAction("OnClick()")
                        .build());
                final HelpDialogFragment dialog = HelpDialogFragment.newInstance();
                dialog.show(getFragmentManager(), HelpDialogFragment.class.getSimpleName());
                break;
            case R.id.privacy_tv:
                final PrivacyPolicyDialogFragment privacyDialog = PrivacyPolicyDialogFragment.newInstance();
                privacyDialog.show(getFragmentManager(), PrivacyPolicyDialogFragment.class.getSimpleName());
                break;
        }


        // Runs after every branch, including the unmatched ones, so any drawer tap closes the
        // drawer.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * The dialog can't be dismissed by tapping outside it. "Enable" opens the system location
     * settings with no result callback, so the user must tap near-me again after turning GPS on.
     */
    private void showGpsEnableDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.gps_enable))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Read by CustomFriendsDataLoadListener to tell a first load with nothing stored from a
     * reload.
     */
    private boolean isDataExist() {
        return mDataProvider.isDataExist();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the camera that onPause saved; if mMap is still null the restore is skipped and
        // setUpMapIfNeeded tries again to get the map.
        final CameraPosition position = SharedPrefercesHelper.getCameraPosition(getBaseContext());
        if (mMap != null && position != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
        setUpMapIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMap != null) {
            SharedPrefercesHelper.saveCameraPosition(this, mMap.getCameraPosition());
        }
    }

    /**
     * Does nothing once mMap is set. The map fragment in the layout has to be a MapCustomFragment,
     * or the cast below throws.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMap() can return null when Google Play services is unavailable, which
            // setUpMapOrOfferStore tests for; the touch listener is installed in either case.
            mMap = mapFragment.getMap();
            ((MapCustomFragment) mapFragment).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mIsTouchedMode = true;
                            break;
                        case MotionEvent.ACTION_SCROLL:
                            break;
                        case MotionEvent.ACTION_UP:
                            mIsTouchedMode = false;
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the map still pans and zooms
                    // while the flag is tracked.
                    return false;
                }
            });
        }
    }

    private void getFriendsData() {
        mDataProvider.getFriendsData(MapActivity.this, new CustomFriendsDataLoadListener());
    }

    /**
     * Used only while a first load is streaming in: each item gets a plain marker, and items maps
     * that marker back to the item. Each call installs an equivalent marker-click listener in
     * place of the ClusterManager's, which onDataLoad puts back once loading ends.
     */
    private void showMarkerOnMap(MyItem item, final Map<Marker, MyItem> items) {
        final Marker marker = mMap.addMarker(new MarkerOptions().position(item.getPosition()));
        items.put(marker, item);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mTrackedClusterPosition = marker.getPosition();
                ArrayList<MyItem> myItems = new ArrayList<>();
                myItems.add(items.get(marker));
                showWindowContainerPopup(myItems);
                // Returning false lets the map run its default marker handling after the popup is
                // shown.
                return false;
            }
        });
    }

    private void unLockButton(View view) {
        view.setAlpha(1);
        view.setOnClickListener(this);
    }

    /**
     * Half alpha together with a null listener makes the item look disabled and ignore taps.
     */
    private void lockButton(View view) {
        view.setAlpha(0.5f);
        view.setOnClickListener(null);
    }

    /**
     * When not logged in, starts the Foursquare connect flow; when logged in, just fetches the
     * profile.
     */
    private void getSelfInfo() {
        Logging.w("getSelfInfo() ");
        if (!SharedPrefercesHelper.isLogin(MapActivity.this)) {
            final Intent intent = FoursquareOAuth.getConnectIntent(this, "YOUR_FOURSQUARE_CLIENT_ID");
            // Without the Foursquare app the intent leads to its Play Store page.
            if (FoursquareOAuth.isPlayStoreIntent(intent)) {
                // A Play Store intent is started without a request code, because coming back from
                // the store carries no auth result to handle.
                startActivity(intent);
            } else {
                startActivityForResult(intent, REQUEST_CODE_FSQ_CONNECT);
            }
        } else {
            mDataProvider.getSelfInfo(MapActivity.this, new CustomUserDataLoadListener());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Foursquare connect, token-exchange and Play-services codes are handled here;
        // everything else goes to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_FSQ_CONNECT:
                onCompleteConnect(resultCode, data);
                break;
            case REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
                onCompleteTokenExchange(resultCode, data);
                break;
            // Back from the store page: retry getting the map and run the setup that onCreate
            // skipped, or offer the store again while there is still no map.
            case REQUEST_CODE_GOOGLE_PLAY_SERVICES:
                setUpMapOrOfferStore();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * First step of login. On success the auth code is passed straight to the token exchange; on
     * failure the exception type picks the toast, for example an OAuth error with message
     * "invalid" and code "400" is shown as "invalid [400]".
     */
    private void onCompleteConnect(int resultCode, Intent data) {
        AuthCodeResponse codeResponse = FoursquareOAuth.getAuthCodeFromResult(resultCode, data);
        Exception exception = codeResponse.getException();
        if (exception == null) {
            String code = codeResponse.getCode();
            performTokenExchange(code);
        } else {
            if (exception instanceof FoursquareCancelException) {
                toastMessage(this, getResources().getString(R.string.canceled));
            } else if (exception instanceof FoursquareDenyException) {
                toastMessage(this, getResources().getString(R.string.denied));
            } else if (exception instanceof FoursquareOAuthException) {
                String errorMessage = exception.getMessage();
                String errorCode = ((FoursquareOAuthException) exception).getErrorCode();
                toastMessage(this, errorMessage + " [" + errorCode + "]");
            } else if (exception instanceof FoursquareUnsupportedVersionException) {
                toastError(this, exception);
            } else if (exception instanceof FoursquareInvalidRequestException) {
                toastError(this, exception);
            } else {
                toastError(this, exception);
            }
        }
    }

    /**
     * Second step of login. On success the token is saved, the header shows a loading text, and
     * profile and friends are requested; the login flag itself is set later, when
     * CustomUserDataLoadListener receives the profile.
     */
    private void onCompleteTokenExchange(int resultCode, Intent data) {
        AccessTokenResponse tokenResponse = FoursquareOAuth.getTokenFromResult(resultCode, data);
        Exception exception = tokenResponse.getException();
        if (exception == null) {
            String accessToken = tokenResponse.getAccessToken();

            toastMessage(this, getResources().getString(R.string.login_success));
            SharedPrefercesHelper.saveToken(getBaseContext(), accessToken);
            TextView view = (TextView) findViewById(R.id.user_name_drawer_tv);
            view.setText(getResources().getString(R.string.loading_dilaog));
            mDataProvider.getSelfInfo(MapActivity.this, new CustomUserDataLoadListener());
            updateFriends();
        } else {
            if (exception instanceof FoursquareOAuthException) {
                toastMessage(this, getString(R.string.error));
            } else {
                toastError(this, exception);
            }
        }
    }

    /**
     * Swaps the auth code for an access token in a second activity; the result comes back as
     * REQUEST_CODE_FSQ_TOKEN_EXCHANGE.
     */
    private void performTokenExchange(String code) {
        Intent intent = FoursquareOAuth.getTokenExchangeIntent(this, "YOUR_FOURSQUARE_CLIENT_ID",
                "YOUR_FOURSQUARE_CLIENT_SECRET", code);
        startActivityForResult(intent, REQUEST_CODE_FSQ_TOKEN_EXCHANGE);
    }


    /**
     * These callbacks exist because the class implements LocationListener and have empty bodies;
     * the near-me item reads its location from the map's my-location layer instead.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    public void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The throwable is not shown; every failure reaches the user as the same generic error string.
     */
    public void toastError(Context context, Throwable t) {
        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onMapLongClick(LatLng latLng) {

    }


    /**
     * Adds the items, reclusters so they are drawn, then installs the cluster and item click
     * listeners.
     */
    private void showClusters(Collection<MyItem> data) {
        mClusterManager.addItems(data);
        mClusterManager.cluster();
        setUpClusterClickListener();
    }


    /**
     * Builds 150 items named "Test" at random whole-degree positions, latitude 0–69 and longitude
     * 0–149, each with a check-in time of now. The items are only added, so a later cluster() call
     * is needed before they are drawn.
     */
    private void addTestData() {
        ArrayList<MyItem> list = new ArrayList<>();
        Random r = new Random();
        for (int i = 0; i < 150; i++) {
            FriendsData data = new FriendsData(0);
            data.setFirstName("Test");
            data.setLastName("Test");
            data.setHomeCity("Home city");

            CheckinData checkinData = new CheckinData();
            checkinData.setCreatedTime(System.currentTimeMillis());

            data.setCheckinData(checkinData);
            data.setLocationData(new LocationData(r.nextInt(70), r.nextInt(150)));

            MyItem item = new MyItem(data);
            list.add(item);
        }
        mClusterManager.addItems(list);
    }

    private void setUpClusterClickListener() {
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
            @Override
            public boolean onClusterClick(Cluster<MyItem> cluster) {
                // Tracks the cluster's center and opens the popup listing all of its items;
                // returning false leaves the map's default marker handling in place.
                mTrackedClusterPosition = cluster.getPosition();
                showWindowContainerPopup((ArrayList<MyItem>) cluster.getItems());
                Logging.w("onClusterClick() ");
                return false;
            }
        });

        // For a single item the camera is centered on it over 400 ms at the current zoom, and the
        // tap is consumed by returning true.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
            @Override
            public boolean onClusterItemClick(final MyItem item) {
                Logging.w("onClusterItemClick() ");
                ArrayList<MyItem> list = new ArrayList<>();
                list.add(item);
                mTrackedClusterPosition = item.getPosition();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), mMap.getCameraPosition().zoom), 400, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // After the pan, the tracked point is moved to the item's screen row at
                        // half the screen width, so the popup sits centered; on a 1080 px wide
                        // screen, for example, x becomes 540.
                        final Projection proj = mMap.getProjection();
                        final Point point = proj.toScreenLocation(item.getPosition());
                        final Point screenPoint = Utils.getScreenSize(getBaseContext());
                        point.x = screenPoint.x / 2;
                        mTrackedClusterPosition = proj.fromScreenLocation(point);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                showWindowContainerPopup(list);
                return true;
            }
        });

        // Info windows are delegated to the cluster manager's marker manager, which routes them to
        // the right marker collection.
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
    }

    /**
     * Reuses one adapter across popups, replacing its list each time, and sizes the list view to
     * the new item count before it is shown.
     */
    private void showWindowContainerPopup(Collection<MyItem> myItems) {
        Logging.w("showWindowContainerPopup() = " + myItems.size());
        ListView listView = (ListView) mWindowContainer.findViewById(R.id.cluster_info_list_view);
        if (mAdapter == null) {
            mAdapter = new ClusterInfoBaseAdapter(getBaseContext(), (ArrayList<MyItem>) myItems, mBitmapProvider);
        } else {
            mAdapter.setList((ArrayList<MyItem>) myItems);
            mAdapter.notifyDataSetChanged();
        }
        initListViewLayoutParams(listView, mAdapter);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyItem item = (MyItem) mAdapter.getItem(position);
                // A one-item popup opens that item's check-in in Swarm when it has a check-in id,
                // or offers to install Swarm when it is missing; in a multi-item popup a tap flies
                // to the chosen item instead, which then opens its own one-item popup.
                if (mAdapter.getCount() == 1) {
                    final String checkinId = item.getData().getCheckinData().getCheckinId();
                    Logging.w(item.getTitle() + " checkinId = " + checkinId);
                    if (checkinId != null) {
                        final Uri uri = Uri.parse(SWARM_URI + checkinId);
                        if (isInstalledApp(SWARM_PACKAGE_URI)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            showSwarmDialog(R.string.swarm_unavailable, SWARM_GOOGLE_PLAY_URI, REQUEST_CODE_SWARM);
                        }
                    }
                } else {
                    moveCameraToItem(item);
                }
                mWindowContainer.setVisibility(View.GONE);


            }
        });
        mWindowContainer.setVisibility(View.VISIBLE);
        mIsShouldShownPopup = true;
        // Removing before posting keeps only one PositionUpdater chain running, however often
        // popups are opened.
        mHandler.removeCallbacks(mPositionUpdater);
        mHandler.post(mPositionUpdater);

    }

    /**
     * Repositioning loop for the popup, driven by mHandler; it moves the popup only while it is
     * visible, and hides it once the tracked point leaves the screen.
     */
    private class PositionUpdater implements Runnable {
        private static final long POPUP_POSITION_REFRESH_INTERVAL = 16;

        private int lastXPosition;
        private int lastYPosition;

        @Override
        public void run() {
            // Reschedules itself before any other work, so the loop keeps ticking every 16 ms
            // (about one frame at 60 fps) even while the popup is hidden; showWindowContainerPopup
            // removes and reposts it, and onDestroy removes it.
            mHandler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);

            final float marginY = getResources().getDimension(R.dimen.window_container_margin_y);

            final Point targetPosition = mMap.getProjection().toScreenLocation(mTrackedClusterPosition);
            if (mWindowContainer.getVisibility() == View.VISIBLE) {
                final Point screenPoint = Utils.getScreenSize(getBaseContext());
                // Once hidden here the popup stays hidden; the loop never shows it again, only a
                // new showWindowContainerPopup does.
                if (targetPosition.x < 0 || targetPosition.x > screenPoint.x || targetPosition.y < 0 || targetPosition.y > screenPoint.y) {
                    mWindowContainer.setVisibility(View.GONE);
                }
                // Centers the popup horizontally on the target and puts its bottom edge marginY
                // above it. For a target at (500, 800), a 300×200 popup and a 20 px margin: x =
                // 500 − 150 = 350, y = 800 − 200 − 20 = 580.
                mWindowContainer.setX(targetPosition.x - mWindowContainer.getWidth() / 2);
                mWindowContainer.setY(targetPosition.y - mWindowContainer.getHeight() - marginY);
                lastXPosition = targetPosition.x;
                lastYPosition = targetPosition.y;
            }

        }
    }

    /**
     * "Install" opens the store with REQUEST_CODE_SWARM, which onActivityResult passes to the
     * superclass.
     */
    private void showSwarmDialog(int stringId, final String uri, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(stringId)
                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMarket(uri, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A package counts as installed when the PackageManager lookup succeeds; NameNotFoundException
     * means it is not.
     */
    private boolean isInstalledApp(String packageUri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageUri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Flies to the item at MAX_CAMERA_ZOOM over 400 ms, then waits another 400 ms before opening
     * its one-item popup, about 800 ms after the call in total. A cancelled animation hides the
     * popup instead.
     */
    private void moveCameraToItem(final MyItem item) {
        final LatLng pos = item.getPosition();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, MAX_CAMERA_ZOOM), 400, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                mTrackedClusterPosition = item.getPosition();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<MyItem> list = new ArrayList<MyItem>();
                        list.add(item);
                        showWindowContainerPopup(list);
                        mWindowContainer.setVisibility(View.VISIBLE);
                    }
                }, 400);
            }

            @Override
            public void onCancel() {
                mWindowContainer.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Sets the list view's height to one row's height times the smaller of the item count and the
     * configured visible count. Example: 120 px rows, 5 items and a limit of 3 give 360 px, so
     * extra rows scroll. Only row 0 is measured, so at least one item is required and all rows are
     * taken to be the same height.
     */
    private void initListViewLayoutParams(ListView listView, BaseAdapter adapter) {
        int visibleCount = Math.min(adapter.getCount(),
                getResources().getInteger(R.integer.window_container_visible_count));
        final View item = adapter.getView(0, null, listView);
        // Measure specs of 0 mean UNSPECIFIED, so the row reports its natural height.
        item.measure(0, 0);

        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = item.getMeasuredHeight() * visibleCount;
        listView.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first, then the data provider is released and the popup is
        // hidden.
        super.onBackPressed();
        Logging.w(" onBackPress() ");
        if (mDataProvider != null) {
            mDataProvider.release();
        }
        if (mWindowContainer != null) {
            mWindowContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        // Reports the start and stop of this screen to analytics, paired with onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-posting popup loop so nothing is left queued on mHandler once the
        // activity is gone.
        mHandler.removeCallbacks(mPositionUpdater);
        mAnalyticsTracker.send(new HitBuilders.TimingBuilder()
                .setCategory("Destroy activity")
                .setValue(System.currentTimeMillis())
                .build());
        Logging.w(" onDestroy() ");
    }

    @Override
    public void finish() {
        super.finish();
        Logging.w(" finish() ");
    }

    /**
     * Creates the cluster manager only once. It becomes the camera and marker-click listener, and
     * its renderer hides the popup after every cluster change.
     */
    private void setUpClusterer() {
        if (mClusterManager == null) {
            mClusterManager = new ClusterManager<>(this, mMap);
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);

            CustomClusterRenderer renderer = new CustomClusterRenderer(this, mMap, mClusterManager);
            renderer.setOnClusterChangeListener(new CustomClusterRenderer.OnClusterChangeListener() {
                @Override
                public void onChange() {
                    // The hide is posted to mHandler, so it runs on the main looper after the
                    // renderer's current work finishes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logging.w(" onChange() size = " + mClusterManager.getClusterMarkerCollection().getMarkers().size());
                            mWindowContainer.setVisibility(View.GONE);
                        }
                    });
                }
            });
            mClusterManager.setRenderer(renderer);
        }
    }


    /**
     * Holds the state of one friends load: progress text, a marker-to-item map for the plain
     * markers, and whether this load started with no stored data.
     */
    class CustomFriendsDataLoadListener implements DataProvider.OnDataLoadListener {
        private TextView mLoadingView;
        private int mFriendsAmount;
        private boolean mFirstLaunch;
        private Toast mToast;
        private Map<Marker, MyItem> items = new HashMap<>();

        @Override
        public void onItemLoad(MyItem item, int loadedItems, int totalCount) {
            mFriendsAmount = totalCount;
            if (mLoadingView == null) {
                mLoadingView = (TextView) mLoadingContainer.findViewById(R.id.loading_container_tv);
            }
            // loadedItems counts from zero, so with 4 loaded out of 20 the text reads "5 / 20".
            mLoadingView.setText(loadedItems + 1 + " / " + totalCount);
            // With no stored data each item is drawn as a plain marker at once, so the map fills
            // in while loading; mFirstLaunch keeps the result of the last call.
            if (!isDataExist()) {
                mFirstLaunch = true;
                showMarkerOnMap(item, items);
            } else {
                mFirstLaunch = false;
            }

        }

        @Override
        public void onDataLoad(Collection<MyItem> data) {
            unLockButton(findViewById(R.id.show_friends_list_tv));
            mLoadingContainer.setVisibility(View.GONE);
            mWindowContainer.setVisibility(View.GONE);
            if (mLoadingView != null) {
                mLoadingView.setText("");
            }

            // After a first load the plain markers are cleared and marker taps go back to the
            // cluster manager, before the full data set is clustered.
            if (mFirstLaunch) {
                mMap.setOnMarkerClickListener(mClusterManager);
                mMap.clear();
                setUpClusterClickListener();
            }

            // Clears the old items so a reload replaces the clusters instead of adding duplicates.
            mClusterManager.clearItems();

            showClusters(data);
        }

        @Override
        public void onCancel() {
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Ends loading without touching the map, so any plain markers already drawn stay in place;
         * the friends-list item is unlocked again.
         */
        @Override
        public void onNetworkError() {
            Logging.w(" ON NETWORK ERROR");
            mLoadingContainer.setVisibility(View.GONE);
            unLockButton(findViewById(R.id.show_friends_list_tv));
            if (mLoadingView != null) {
                mLoadingView.setText("");
            }

        }
    }

    /**
     * Fills in the drawer header once profile data arrives and marks the user as logged in on the
     * first such call, which swaps the login item for the menu.
     */
    class CustomUserDataLoadListener implements DataProvider.OnUserDataLoadListener {
        @Override
        public void onUserDataLoad(final IData data) {
            if (!SharedPrefercesHelper.isLogin(getBaseContext())) {
                SharedPrefercesHelper.login(getBaseContext());
            }
            loginViewShow(View.INVISIBLE);
            showItemsMenu(View.VISIBLE);

            TextView view = (TextView) findViewById(R.id.user_name_drawer_tv);
            view.setText(data.getFirstName() + " " + data.getLastName());
            TextView viewAdditional = (TextView) findViewById(R.id.user_name_additional_tv);
            viewAdditional.setText(data.getHomeCity());

            // The avatar loads asynchronously and is set into the drawer header when its bitmap
            // arrives.
            mBitmapProvider.getBitmap(data, new OnBitmapLoadListener() {
                @Override
                public void onBitmapLoad(IData provider, Bitmap bitmap) {
                    ImageView image = (ImageView) findViewById(R.id.user_img_drawer);
                    image.setImageBitmap(bitmap);
                }
            });
        }
    }

}
