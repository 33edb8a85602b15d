/*
 * Loads a friends list, then each friend's check-ins, while a progress dialog shown from the
 * constructor counts finished friends as "k/N". doInBackground only starts the friends request on
 * a FoursquareApiExplorerTask and returns. Everything else happens in the request callbacks, which
 * fan out one check-in request per friend onto the shared BackgroundThreadExecutor. Those
 * callbacks share the collected items, a finished-friends counter and a task list. An empty task
 * list tells later callbacks that items already went out after an error or cancel. release cancels
 * the loader and shuts that executor down.
 */
package dalrotra.com.contactsmap.data.provider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import dalrotra.com.contactsmap.BackgroundThreadExecutor;
import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask;
import dalrotra.com.contactsmap.foursquare.request.CheckinFriendsRequest;
import dalrotra.com.contactsmap.foursquare.request.FriendsDataRequest;
import dalrotra.com.contactsmap.foursquare.request.data.CheckinData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.wrappers.CheckinFriendsRequestWrapper;
import dalrotra.com.contactsmap.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;

public class DataTaskLoader extends AsyncTask<Void, Void, Void> {

    /**
     * onItemLoad is called for each non-null check-in as it arrives, onDataLoad with the friends
     * and the items collected so far, onDataLoadError when the friends list fails, and onCancel
     * when the user cancels the progress dialog.
     */
    public interface OnDataLoadListener {
        void onDataLoad(ArrayList<IData> friendsData, Collection<IData> items);

        void onDataLoadError();

        void onItemLoad(IData data, int count, int max);

        void onCancel();
    }

    private final String mToken;

    private final OnDataLoadListener mListener;

    private final Context mContext;

    /**
     * Holds the last error toast shown, so the next error can cancel it before showing its own.
     */
    private Toast mNetworkErrorToast;

    /**
     * Its message is rewritten with progress as friends finish, and it is dismissed on completion
     * or error.
     */
    private final ProgressDialog mDialog;

    /**
     * Shows the dialog at once, before execute. A user cancel of the dialog only notifies the
     * listener; it does not cancel this task or its requests by itself.
     */
    public DataTaskLoader(String token, Context context, OnDataLoadListener listener) {
        mToken = token;
        mListener = listener;
        mContext = context;
        mDialog = new ProgressDialog(context);
        String message = context.getResources().getString(R.string.loading_dilaog);
        mDialog.setMessage(message);
        mDialog.show();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mListener != null) {
                    mListener.onCancel();
                    Logging.w("dialog cancel() " + isCancelled());
                }
            }
        });

    }

    /**
     * Returns at once after starting the friends request. The isCancelled checks in the callbacks
     * refer to this loader, which the error paths cancel so that in-flight check-in handlers stop
     * adding items.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        final ArrayList<IData> listItems = new ArrayList<>();
        // A one-element array so the anonymous callbacks can share a counter. It goes up once per
        // friend whose check-ins have come, whatever their number.
        final int count[] = new int[]{0};
        // Tracks the tasks that clearTasks cancels; only the friends-list request is added here. It
        // is emptied once the items have gone out after a cancel, so they go out only once.
        final ArrayList<FoursquareApiExplorerTask> tasks = new ArrayList<>();

        // The request receives the task's response through Request.onLoad; the listener below
        // handles the friends list or its failure.
        final FriendsDataRequest friendsRequest = new FriendsDataRequest(mToken, new FriendsDataRequest.OnFriendsDataLoadListener() {
            @Override
            public void onDataLoadError() {
                showToastError(mContext);
                // Cancelling makes later isCancelled checks true; the dialog is dismissed only
                // when a listener is set.
                cancel(true);
                if (mListener != null) {
                    mDialog.dismiss();
                    mListener.onDataLoadError();
                }
            }

            @Override
            public void onDataLoad(final ArrayList<IData> friendsData) {
                // If the loader was cancelled before the list came, nothing is requested and the
                // dialog is left as it is.
                if (!isCancelled()) {
                    Context context = mDialog.getContext();
                    String message = context.getResources().getString(R.string.loading_dilaog);
                    // Total number of friends; both the "k/N" progress and the completion test
                    // compare against it.
                    final int from = friendsData.size();
                    mDialog.setMessage(message + " 0/" + from);
                    // With no friends there is nothing to wait for.
                    if (from == 0) {
                        mDialog.dismiss();
                        mListener.onDataLoad(friendsData, listItems);
                    }
                    for (int i = 0; i < friendsData.size(); i++) {
                        // Each friend gets its own request, wrapped and run on the shared
                        // executor, and all of them write into listItems and count.
                        CheckinFriendsRequestWrapper wrapper = new CheckinFriendsRequestWrapper(new CheckinFriendsRequest(mToken, friendsData.get(i),
                                new CheckinFriendsRequest.OnCheckinDataLoadListener() {
                                    @Override
                                    public void onDataLoadError() {
                                        showToastError(mContext);
                                        // The first failing friend cancels the loader, so the
                                        // other friends' handlers take their cancelled branch
                                        // instead of adding items.
                                        if (!isCancelled()) {
                                            cancel(true);
                                        }
                                        mDialog.dismiss();
                                        // Example: with 4 friends, if the second fails after the
                                        // first finished, the first friend's items go out here.
                                        // Later failures or replies then find tasks empty and send
                                        // nothing.
                                        if (mListener != null && !tasks.isEmpty()) {
                                            mListener.onDataLoad(friendsData, listItems);
                                        }
                                        clearTasks(tasks);
                                    }

                                    @Override
                                    public void onDataLoad(IData data, ArrayList<CheckinData> checkinData) {
                                        // Each non-null check-in is written onto the same friend
                                        // object in place, and that object is added to listItems
                                        // once per check-in; null entries are skipped.
                                        for (int i = 0; i < checkinData.size(); i++) {
                                            if (!isCancelled()) {
                                                CheckinData locData = checkinData.get(i);
                                                if (locData != null) {
                                                    data.setCheckinData(locData);
                                                    data.setLocationData(locData.getLocationData());
                                                    listItems.add(data);
                                                    if (mListener != null) {
                                                        // count[0] here is the number of friends finished
                                                        // before this one: with 5 friends, items of the
                                                        // third to finish report 2 of 5.
                                                        mListener.onItemLoad(data, count[0], from);
                                                    }
                                                }
                                            } else {
                                                // Cancelled mid-list: the items collected so far go
                                                // out unless already sent, and the handler returns
                                                // without counting this friend.
                                                if (mListener != null && !tasks.isEmpty()) {
                                                    mListener.onDataLoad(friendsData, listItems);
                                                }
                                                clearTasks(tasks);
                                                return;
                                            }

                                        }
                                        count[0]++;
                                        // The exact match with the friend count, while no items
                                        // have gone out after a cancel, is the only point where
                                        // the dialog is dismissed on success.
                                        if (count[0] == from && !tasks.isEmpty()) {
                                            Logging.w(" dismiss dialog ");
                                            mDialog.dismiss();
                                            mListener.onDataLoad(friendsData, listItems);
                                        }
                                        Logging.w(" count[0] " + count[0]);
                                        // Runs even after the dismiss above, so the last message
                                        // reads N/N.
                                        mDialog.setMessage(message + " " + count[0] + "/" + from);
                                    }
                                }));
                        BackgroundThreadExecutor.getInstance().execute(wrapper);
                    }
                }

            }
        });

        // first request loads the friends list
        // check-ins are requested from its callback after onPostExecute

        FoursquareApiExplorerTask task = new FoursquareApiExplorerTask(friendsRequest);
        tasks.add(task);
        task.execute(friendsRequest.getUrlRequest());

        return null;
    }

    /**
     * The previous toast is cancelled first, so several friends failing in a row show one toast
     * instead of a queue.
     */
    private void showToastError(Context activity) {
        if (mNetworkErrorToast != null) mNetworkErrorToast.cancel();
        mNetworkErrorToast = Toast.makeText(activity, activity.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
        mNetworkErrorToast.show();
    }


    /**
     * Cancels each tracked task with interruption allowed; a cancelled FoursquareApiExplorerTask
     * skips onPostExecute, so its request gets no onLoad call.
     */
    private void clearTasks(ArrayList<FoursquareApiExplorerTask> tasks) {
        Logging.w(getClass().getSimpleName() + " clearTasks() " + tasks.size());
        for (FoursquareApiExplorerTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }

    /**
     * Cancels this loader, which sends in-flight check-in handlers to their cancelled branch, and
     * shuts down the executor the check-in requests were submitted to.
     */
    public void release() {
        this.cancel(true);
        BackgroundThreadExecutor.getInstance().shutdown();
    }
}
