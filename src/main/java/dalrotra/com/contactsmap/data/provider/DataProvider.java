/*
 * Coordinates loading the signed-in user's record and the friends' records. They come either from
 * the local database or, after a token is obtained, from the network, and are handed to listeners
 * as cluster items sorted newest check-in first. Each network path records its running task in a
 * list; while that list is non-empty, a new request only shows a message. The list is emptied on
 * success, on error and, for friends, on cancel. A small state field lets release close the
 * database at once when idle, or defer the close until a running friends load ends.
 */
package dalrotra.com.contactsmap.data.provider;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.cluster.MyItem;
import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;
import dalrotra.com.contactsmap.foursquare.TokenManager;
import dalrotra.com.contactsmap.foursquare.request.SelfRequest;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.UserData;
import dalrotra.com.contactsmap.logging.Logging;
import dalrotra.com.contactsmap.storage.DBHelper;
import dalrotra.com.contactsmap.storage.SharedPrefercesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class DataProvider {

    private Toast mNetworkErrorToast;
    private DataTaskLoader mLoader;
    private STATE mCurentState = STATE.NOTHING;

    private final DBHelper mDbHelper;

    /**
     * Emptiness of these lists is the only busy check; their contents are never read.
     */
    private ArrayList<AsyncTask> mFriendsLoadTask = new ArrayList<>(1);
    private ArrayList<AsyncTask> mSelfLoadTask = new ArrayList<>(1);

    public DataProvider(DBHelper dbHelper) {
        this.mDbHelper = dbHelper;
        mDbHelper.getWritableDatabase();
    }

    /**
     * Skips the stored user record and goes to the network, unless a user load is already running.
     */
    public void getLastSelfInfo(final Activity activity, final OnUserDataLoadListener selfListener) {
        requestUserDataLoad(activity, selfListener);
    }

    /**
     * When the preferences flag says logged in, the stored user record is returned synchronously;
     * otherwise it is fetched from the network. With a null listener the logged-in branch does
     * nothing.
     */
    public void getSelfInfo(final Activity activity, final OnUserDataLoadListener selfListener) {
        if( SharedPrefercesHelper.isLogin(activity) ) {
            if( selfListener != null ) {
                final UserData data = mDbHelper.getUserData();
                selfListener.onUserDataLoad(data);
            }
        } else {
            requestUserDataLoad(activity, selfListener);
        }
    }

    private void requestUserDataLoad(final Activity activity, final OnUserDataLoadListener selfListener) {
        // A pending user task blocks a new request: a message is shown and this call's listener is
        // never called.
        if( !mSelfLoadTask.isEmpty() ) {
            Toast.makeText(activity, activity.getResources().getString(R.string.loading_task_message), Toast.LENGTH_SHORT).show();
        } else {
            // The token arrives through a callback, and the user request is built and started only
            // then.
            TokenManager.getInstance().requestToken(activity, new TokenManager.OnTokenLoadListener() {
                @Override
                public void onTokenLoad(String token) {
                    SelfRequest self = new SelfRequest(token, new SelfRequest.OnSelfRequestDataLoad() {
                        @Override
                        public void onDataLoadError() {
                            mSelfLoadTask.clear();
                            showToastError(activity);
                        }

                        @Override
                        public void onDataLoad(UserData data) {
                            // The slot is freed before saving and notifying, so a new request is
                            // allowed from this point on.
                            mSelfLoadTask.clear();
                            // Removing and then saving replaces the stored user record with the
                            // fresh one.
                            mDbHelper.removeUserData(data);
                            mDbHelper.saveUserData(data);
                            if( selfListener != null ) {
                                selfListener.onUserDataLoad(data);
                            }
                        }
                    });
                    // Registered before execute so the busy check sees it while the request runs.
                    FoursquareApiExplorerTask task = new FoursquareApiExplorerTask(self);
                    mSelfLoadTask.add(task);
                    task.execute(self.getUrlRequest());
                }
            });
        }
    }

    /**
     * Cancels the previous error toast so repeated failures replace the message instead of queuing
     * more.
     */
    private void showToastError(Activity activity) {
        if( mNetworkErrorToast != null ) {
            mNetworkErrorToast.cancel();
        }
        mNetworkErrorToast = Toast.makeText(activity, activity.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
        mNetworkErrorToast.show();
    }

    /**
     * Starts a network load with an empty list that fills as records arrive; if a friends load is
     * already running, only a message is shown.
     */
    public void getLastFriendsData(final Activity activity, final OnDataLoadListener listener) {
        final ArrayList<MyItem> items = new ArrayList<>();
        requestFriendDataLoad(items, activity, listener);
    }

    /**
     * Reads only the database. If it holds no friends, the listener is not called at all.
     */
    public void getFriendsData(final Activity activity, final OnDataLoadListener listener) {
        final ArrayList<MyItem> items = new ArrayList<>();
        ArrayList<IData> list = mDbHelper.getFriendData();
        if( !list.isEmpty()  ) {
            fillItems(list, items);
            if( listener != null ) {
                listener.onDataLoad(items);
            }
        }
    }

    private void requestFriendDataLoad(final ArrayList<MyItem> items, final Activity activity, final OnDataLoadListener listener) {

        if( !mFriendsLoadTask.isEmpty() ) {
            Toast.makeText(activity, activity.getResources().getString(R.string.loading_task_message), Toast.LENGTH_SHORT).show();
        } else {
            TokenManager.getInstance().requestToken(activity, new TokenManager.OnTokenLoadListener() {
                @Override
                public void onTokenLoad(String token) {
                    final ArrayList<IData> userDataList = new ArrayList<>();

                    // Marks a load in progress, so a release during it is deferred to endLoad.
                    mCurentState = STATE.LOADING;
                    mLoader = new DataTaskLoader(token, activity, new DataTaskLoader.OnDataLoadListener() {

                        @Override
                        public void onCancel() {
                            listener.onCancel();
                        }

                        // Each record is forwarded as it arrives with its index and the total, and
                        // is also collected. The collected items are cleared and rebuilt from the
                        // final list in onDataLoad.
                        @Override
                        public void onItemLoad(IData item, int index, int allItems) {
                            userDataList.add(item);
                            MyItem myItem = new MyItem(item);
                            items.add(myItem);
                            listener.onItemLoad(myItem, index, allItems);
                        }

                        @Override
                        public void onDataLoad(ArrayList<IData> friendsItem, Collection<IData> list) {
                            Logging.w(DataProvider.class.getSimpleName() + " friends = " + friendsItem.size() + " was load = " + list.size());
                            mFriendsLoadTask.clear();
                            // An empty result leaves the database unchanged.
                            if( !list.isEmpty()  ) {
                                // When the counts differ and the database already holds data, a
                                // short load (e.g. 10 friends, 7 loaded) updates the stored rows
                                // and the listener gets everything stored. A larger loaded list
                                // leaves the database alone and is shown as loaded. Equal counts
                                // or an empty database wipe the stored friends and save the loaded
                                // list.
                                if( friendsItem.size() != list.size() && !mDbHelper.isEmpty() ) {
                                    if( friendsItem.size() > list.size() ) {
                                        mDbHelper.updateFriendsData(list);
                                        list = mDbHelper.getFriendData();
                                    }

                                } else {
                                    mDbHelper.removeAllFriendData();
                                    mDbHelper.saveFriendData(list);
                                }
                            }
                            // Runs after the database writes, so a release asked for during the
                            // load closes the database only once they are done.
                            endLoad();
                            // Dropping the streamed items avoids duplicates when the list is
                            // rebuilt from the final records.
                            items.clear();
                            fillItems(list, items);
                            listener.onDataLoad(items);
                        }

                        @Override
                        public void onDataLoadError() {
                            // The error path also frees the slot and ends the load, so a pending
                            // release still closes the database.
                            mFriendsLoadTask.clear();
                            endLoad();
                            listener.onNetworkError();
                        }
                    });

                    // Registered before execute so a second friends request sees the slot taken.
                    mFriendsLoadTask.add(mLoader);
                    mLoader.execute();
                }
            });
        }
    }

    /**
     * Closes the database only if release arrived during the load, then goes back to idle.
     */
    private void endLoad() {
        if( mCurentState == STATE.RELEASING ) {
            mDbHelper.close();
        }
        mCurentState = STATE.NOTHING;
    }

    /**
     * Appends to items and sorts the whole list by created time, newest first, with equal times
     * comparing as 0; for example, times 300, 100, 200 end up as 300, 200, 100.
     */
    private void fillItems(Collection<IData> list, ArrayList<MyItem> items) {
        for( IData data : list ) {
            items.add(new MyItem(data));
        }

        Collections.sort(items, new Comparator<MyItem>() {
            @Override
            public int compare(MyItem lh, MyItem rh) {
                return lh.getData().getCheckinData().getCreatedTime() > rh.getData().getCheckinData().getCreatedTime() ? -1
                        : (lh.getData().getCheckinData().getCreatedTime() < rh.getData().getCheckinData().getCreatedTime() ) ? 1
                        : 0;
                }
        });
    }

    /**
     * Passes the flag to the loader, and does nothing before the first friends load. A new friends
     * load may start at once.
     */
    public void cancel(boolean all) {
        if( mLoader != null ) {
            mLoader.cancel(all);
        }
        mFriendsLoadTask.clear();
    }

    /**
     * When idle, before any friends load too, the database is closed at once. During a load it is
     * only marked releasing, and the load's end closes it.
     */
    public void release() {
        if( mLoader!= null ) {
            mLoader.release();
        }
        if( mCurentState == STATE.NOTHING ) {
            mDbHelper.close();
        } else {
            mCurentState = STATE.RELEASING;
        }
    }

    /**
     * True when the helper reports the database holds any data.
     */
    public boolean isDataExist() {
        return !mDbHelper.isEmpty();
    }

    /**
     * Friends-load callbacks: onItemLoad for each streamed record, onDataLoad with the final
     * sorted items, onNetworkError on failure, and onCancel passed on from the loader.
     */
    public interface OnDataLoadListener {
        public void onDataLoad(Collection<MyItem> items);
        public void onItemLoad(MyItem myItem, int index, int allItems);
        public void onNetworkError();
        public void onCancel();
    }

    public interface OnUserDataLoadListener {
        public void onUserDataLoad(IData userData);
    }

    /**
     * NOTHING is idle, LOADING is a friends load in progress, and RELEASING is a load still
     * running after release was asked for.
     */
    private enum STATE {
        LOADING,
        NOTHING,
        RELEASING,
    }

}
