/*
 * Supplies photo bitmaps for IData records, keyed by the record id plus ".png", from three tiers:
 * an in-memory LRU cache, a file whose path is stored on the record, and a network download.
 * getBitmap tries them in that order. A download runs on the shared background executor, passes
 * the image through BitmapUtils.getCircleBitmap and writes it under a hidden folder on external
 * storage. Then, on the handler's thread, it caches the bitmap, stores the file path on the
 * record, saves the record through the database helper and notifies the listener. Cache and file
 * hits call the listener synchronously, before getBitmap returns.
 */
package dalrotra.com.contactsmap.data.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.LruCache;

import dalrotra.com.contactsmap.BackgroundThreadExecutor;
import dalrotra.com.contactsmap.foursquare.request.data.FriendsData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.logging.Logging;
import dalrotra.com.contactsmap.storage.DBHelper;
import dalrotra.com.contactsmap.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class BitmapDataProvider {

    private static final String ROOT_DIRECTORY = Environment.getExternalStorageDirectory().toString();
    private static final String PATH = ROOT_DIRECTORY + "/.contactsmap/images/";

    private BackgroundThreadExecutor mExecutor;
    private ArrayList<AsyncTask> mTransaction;

    private final DBHelper mDbHelper;
    private final Handler mHandler;

    final int maxMemory = (int)(Runtime.getRuntime().maxMemory());
// Use 1/8th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 8;

    /**
     * Capacity is counted in bytes, because sizeOf charges each bitmap's byte count. For example,
     * a 256 MB heap limit gives a 32 MB cache.
     */
    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public BitmapDataProvider(DBHelper dbHelper) {
        mTransaction = new ArrayList<>();
        mExecutor = BackgroundThreadExecutor.getInstance();
        mDbHelper = dbHelper;
        // The handler binds to the constructing thread's looper and download results are posted to
        // it, so the provider must be built on a thread with a looper.
        mHandler = new Handler();
    }

    /**
     * The first bitmap stored under a key is kept; a later one for the same key is dropped.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void getBitmap(IData data, OnBitmapLoadListener listener) {
        // loadBitmap uses this same string as both the cache key and the file name, so the memory
        // and file tiers share one key.
        final String fileName = String.valueOf(data.getId()) + ".png";
        Bitmap bmp = getBitmapFromMemCache(fileName);
        if( bmp != null ) {
            Logging.w("getBitmap() from cache ");
            listener.onBitmapLoad(data, bmp);
            return;
        }
        // With no stored path the photo was never saved, so it goes straight to download.
        if( data.getPhotoLocalPath() == null ) {
            loadBitmap(data, fileName, listener);
        } else {
            long startTime = System.currentTimeMillis();
            createDirectoryIfNotExist();
            Logging.w("createDirectoryIfNotExist() diff = " + (System.currentTimeMillis() - startTime));
            // If the stored path's file no longer exists, the photo falls back to download, which
            // writes a new file and records its path.
            if( ifFileExist(data.getPhotoLocalPath()) ) {
                Bitmap bitmap = BitmapUtils.getBitmapFromLocalPath(data.getPhotoLocalPath());
                // On a file hit the listener runs on the caller's thread before the bitmap is
                // cached.
                listener.onBitmapLoad(data, bitmap);
                addBitmapToMemoryCache(fileName, bitmap);
            } else {
                loadBitmap(data, fileName, listener);
            }
        }
    }

    /**
     * Empties only the memory cache. Files on storage and paths on records stay, so the next
     * request is served from file.
     */
    public void clear() {
        mTransaction.clear();
        mMemoryCache.evictAll();
        Logging.w(getClass().getSimpleName() + " clear() " + mMemoryCache.size());
    }

    private boolean ifFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    private static void createDirectoryIfNotExist() {
        File f = new File(PATH);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * On a malformed URL or an I/O failure the exception is logged, and the cache, the record, the
     * database and the listener are all left untouched.
     */
    private void loadBitmap(final IData data, final String fileName, final OnBitmapLoadListener listener) {
        Logging.w("loadBitmap " +fileName);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logging.w("loadBitmap run " +fileName);
                    URL newurl = new URL(data.getPhotoPath(IData.PHOTO.MIDDLE));
                    Bitmap image = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                    final Bitmap bmp = BitmapUtils.getCircleBitmap(image);
                    createDirectoryIfNotExist();
                    final String path = BitmapUtils.saveToSDCard(PATH + fileName, bmp);
                    // Everything after the download is posted to the handler thread, so on this
                    // path the cache, the record and the database are updated there and the
                    // listener runs there, not on the worker.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addBitmapToMemoryCache(fileName, bmp);
                            data.setPhotoLocalPath(path);
                            // FriendsData records are saved through the friends update, and any
                            // other IData through the user update.
                            if( data instanceof  FriendsData ) {
                                mDbHelper.updateFriendsData(data);
                            } else {
                                mDbHelper.updateUserData(data);
                            }
                            if( listener != null ) {
                                listener.onBitmapLoad(data, bmp);
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    Logging.w(e.getMessage(), e);
                } catch (IOException e) {
                    Logging.w(e.getMessage(), e);
                }
            }
        });
    }

    private static class LoaderTask extends AsyncTask<String, Void, Bitmap> {

        private final IData mData;
        private final OnBitmapLoadListener mListener;
        private final String mFileName;

        public LoaderTask(IData data, String fileName, OnBitmapLoadListener listener) {
            mData = data;
            mFileName = fileName;
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String...args) {
            Bitmap bmp = null;
            try {
                URL newurl = new URL(args[0]);
                bmp = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                bmp = BitmapUtils.getCircleBitmap(bmp);
                createDirectoryIfNotExist();
                String path = BitmapUtils.saveToSDCard(PATH + mFileName, bmp);
                mData.setPhotoLocalPath(path);
            } catch (MalformedURLException e) {
                Logging.w(e.getMessage(), e);
            } catch (IOException e) {
                Logging.w(e.getMessage(), e);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if( mListener != null ) {
                mListener.onBitmapLoad(mData, result);
            }
        }

    }

}
