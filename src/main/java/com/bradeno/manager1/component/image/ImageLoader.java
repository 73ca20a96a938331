/*
 * Loads bitmaps into ImageViews off the main thread, using an in-memory LRU keyed by url plus view
 * size and a disk LRU keyed by the MD5 of the query-less url or path. display() builds the key,
 * tags the view with it, and then either posts a memory hit to the UI handler or queues a load
 * task. addTask() sends one message per task to a looper thread, which hands the next task to a
 * fixed pool and then blocks on a semaphore until a pool slot frees. A load task reads the disk
 * cache, filling it by download or copy on a miss, decodes at a size fitted to the view, caches
 * the result and posts it back. The result is applied only if the view still carries the same key.
 */
package com.bradeno.manager1.component.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Used as a process-wide singleton through getInstance(); the constructor is private.
 */
public class ImageLoader {
    private static ImageLoader sInstance;
    /**
     * Pending load tasks; addTask() appends to them and takeTask() removes one per poll message,
     * from the end chosen by taskOrder.
     */
    private LinkedList<Runnable> taskQueue;
    /**
     * Under LIFO, while every pool slot is busy, the requests made last are started first once a
     * slot frees.
     */
    private TaskOrder taskOrder = TaskOrder.LIFO;
    private ExecutorService threadPool;
    private Thread pollThread;
    /**
     * Counts free pool slots, starting at the pool size; the poll thread takes one after each
     * submit and each load task gives one back when it ends, so once all are taken the poll thread
     * stalls and further tasks wait in taskQueue.
     */
    private Semaphore threadSemaphore;
    /**
     * Starts at zero and gets one permit once pollHandler exists, so addTask() can wait for the
     * poll thread's looper before sending its first message.
     */
    private Semaphore handlerReady = new Semaphore(0);
    /**
     * Keyed by CacheKey.getKey(), which includes the view size, so one image decoded for two view
     * sizes takes two entries.
     */
    private LruCache<String, Bitmap> memoryCache;
    private Handler pollHandler;
    /**
     * Created by the first display() call on that caller's looper; deliverBitmap() uses it, so
     * results can only be delivered after display() has run once.
     */
    private Handler uiHandler;
    private boolean enabled = true;



    public enum TaskOrder {
        FIFO, LIFO
    }

    private ImageLoader(int threadCount, TaskOrder order) {
        init(threadCount, order);
    }

    private void init(int nThreads, TaskOrder order) {

        startPollThread();
        // The budget is an eighth of the heap limit in bytes, e.g. a 256 MiB limit gives 32 MiB;
        // sizeOf reports bitmap bytes, so the LruCache counts in the same unit.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }

        };
        threadPool = Executors.newFixedThreadPool(nThreads);
        taskQueue = new LinkedList<>();
        taskOrder = order;
        threadSemaphore = new Semaphore(nThreads);
    }

    private void startPollThread() {
        pollThread = new Thread() {
            @Override
            public void run() {

                // The looper must be prepared before the Handler is created, so the handler binds
                // to this thread and handleMessage runs here rather than on the caller's thread.
                Looper.prepare();

                pollHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each message takes exactly one queued task; addTask() sends one message
                        // per task, so the messages and the queue stay in step.
                        threadPool.execute(takeTask());
                        try {
                            // The permit is taken after submitting. With none left, this blocks
                            // the poll thread, and later messages and their tasks stay queued
                            // until a load task releases its slot.
                            threadSemaphore.acquire();
                        } catch (InterruptedException e) {
                            // Ignore.
                        }
                    }
                };
                // Released only after pollHandler is assigned, so a waiter in addTask() never
                // finds it null.
                handlerReady.release();
                Looper.loop();
            }
        };

        pollThread.start();
    }

    public static ImageLoader getInstance() {
        // Double-checked locking: the outer test avoids the lock once the instance exists, and the
        // inner one stops two racing callers from both creating it.
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    // Ten pool threads, with the newest queued request taken first.
                    sInstance = new ImageLoader(10, TaskOrder.LIFO);
                }
            }
        }
        return sInstance;
    }

    public void display(final String url, final ImageView view, final boolean delay) {
        // Opening the disk cache needs a Context, which only the view supplies here; the returned
        // File is not used.
        if(diskCache == null){
            getDiskCacheFile(view.getContext(), "");
        }

        // Any url that is not an existing local file, such as a remote url, counts as
        // forceRefresh; it then skips the memory hit below and always goes through a load task.
        boolean forceRefresh = !(new File(url).exists());

        final ImageUtils.CacheKey cacheKey = new ImageUtils.CacheKey(view, url);
        // The tag records which request the view currently belongs to; the UI handler compares
        // against it, so a late result for an earlier url on a reused view is dropped.
        view.setTag(cacheKey);

        if (uiHandler == null) {
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ImageMessage delivery = (ImageMessage) msg.obj;
                    Bitmap bitmap = delivery.bitmap;
                    ImageView imageView = delivery.imageView;
                    String key = delivery.key;

                    ImageUtils.CacheKey cacheKey = (ImageUtils.CacheKey) imageView.getTag();

                    // Example: a view asked first for A and then for B carries tag B, so when A's
                    // bitmap arrives the keys differ and it is ignored.
                    if (cacheKey.getKey().toString().equals(key)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
        }

        Bitmap bitmap = getMemoryCache(cacheKey.getKey());
        if (bitmap != null && !forceRefresh) {
            deliverBitmap(cacheKey.getKey(), view, bitmap);
        } else {
            addTask(createLoadTask(cacheKey, view, forceRefresh));
        }
    }

    private Runnable createLoadTask(final ImageUtils.CacheKey cacheKey, final ImageView imageView, final boolean forceRefresh) {

        return new Runnable() {
            public void run() {
                try {
                    Bitmap bitmap = null;

                    if (forceRefresh) {

                        // The download target lies in the chosen cache directory and is named by
                        // the MD5 of the query-less url; it is a plain file outside the
                        // DiskLruCache folder and is copied into the cache afterwards.
                        File dest = getDiskCacheFile(imageView.getContext(), hashKey(cacheKey.getStrippedUrl()));

                        // get image from disk
                        bitmap = loadFromDiskCache(cacheKey.getStrippedUrl(), imageView);

                        if (bitmap != null) {
                            Log.e("ImageLoader", "find image :" + cacheKey.getKey() + " in disk cache .");
                        } else if (ImageDownloader.downloadImage(cacheKey.getUrl(), dest)) {
                            Log.e("ImageLoader", "download image :" + cacheKey.getUrl() + " to disk cache . path is " + dest.getAbsolutePath());
                            writeToDiskCache(dest.getAbsolutePath(), cacheKey.getStrippedUrl());
                            bitmap = loadFromDiskCache(cacheKey.getStrippedUrl(), imageView);
                        }
                    } else {
                        // For a local file the path itself is the disk key; on a miss the file is
                        // copied into the cache once and then decoded from the copy.
                        bitmap = loadFromDiskCache(cacheKey.getStrippedUrl(), imageView);
                        if (bitmap == null && new File(cacheKey.getStrippedUrl()).exists()) {
                            writeToDiskCache(cacheKey.getStrippedUrl(), cacheKey.getStrippedUrl());
                            bitmap = loadFromDiskCache(cacheKey.getStrippedUrl(), imageView);
                        }
                    }

                    // putMemoryCache skips a null bitmap, but the null is still delivered, so a
                    // failed load sets an empty image on a view whose tag still matches.
                    putMemoryCache(cacheKey.getKey(), bitmap);

                    deliverBitmap(cacheKey.getKey(), imageView, bitmap);
                } finally {
                    // Frees the slot taken in the poll handler, also when the load throws; a slot
                    // that is never freed is lost, and the pool stalls after nThreads of them.
                    threadSemaphore.release();
                }
            }
        };

    }

    /**
     * Copies the file at path into value 0 of the entry keyed by hashKey(key). If the cache is not
     * open nothing is written, and if the entry is already being edited, edit() returns null and
     * the copy is skipped.
     */
    public void writeToDiskCache(String path, String key) {
        try {
            FileInputStream inStream = new FileInputStream(path);
            if (diskCache != null) {
                try {
                    String diskKey = hashKey(key);
                    DiskLruCache.Editor editor = diskCache.edit(diskKey);
                    try {
                        if (editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                            outputStream.flush();
                            outputStream.close();
                            // commit() publishes the entry; until then, readers see the old value
                            // or none.
                            editor.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Discards the partly written entry so that get() does not return it.
                        editor.abort();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Flushes the cache journal so the new entry is recorded on disk.
                diskCache.flush();
            }
            inStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until getDiskCacheFile() opens it; while it is null, disk loads return null and disk
     * writes do nothing.
     */
    private DiskLruCache diskCache = null;


    /**
     * Decodes in two passes over one snapshot: first the bounds only, to pick a sample size from
     * the view's size, then the pixels. Returns null when the cache is not open, the key is absent
     * or an IOException occurs.
     */
    private Bitmap loadFromDiskCache(String file_path, ImageView imageView) {
        Bitmap bitmap = null;
        if (diskCache != null) {
            try {
                String diskKey = hashKey(file_path);
                DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
                if (snapshot != null) {
                    InputStream inputStream = snapshot.getInputStream(0);

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    // Marks the start so reset() can rewind after the bounds pass; the read limit
                    // is whatever the stream reports as available.
                    bufferedInputStream.mark(bufferedInputStream.available());

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(bufferedInputStream, null, opts);

                    ImageUtils.ImageSize imageSize = ImageUtils.getImageSize(imageView);
                    // The sample size follows from the decoded bounds and the view's target size;
                    // for example, 4000x3000 into a 1000x1000 view gives 4, so each side is
                    // decoded at about a quarter.
                    opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, imageSize.width, imageSize.height);

                    opts.inJustDecodeBounds = false;
                    bufferedInputStream.reset();

                    bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, opts);
                    snapshot.close();

                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Called once per poll message, so the queue holds at least one task here; FIFO takes the
     * oldest and LIFO the newest.
     */
    private Runnable takeTask() {
        Runnable task = null;
        if (taskOrder == TaskOrder.FIFO) {
            task = taskQueue.removeFirst();
        } else if (taskOrder == TaskOrder.LIFO) {
            task = taskQueue.removeLast();
        }
        return task;
    }

    /**
     * Hashes the string's default-charset bytes with MD5 into 32 lowercase hex characters, used as
     * the DiskLruCache key; returns null if MD5 is unavailable.
     */
    public String hashKey(String url) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("md5");
            cacheKey = bytesToHex(mDigest.digest(url.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            cacheKey = null;
        }
        return cacheKey;
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0..255, e.g. byte -1 becomes 255 and then "ff"; values below 16 give a
            // single digit and get a leading zero, e.g. 10 becomes "0a", so every byte yields two
            // characters.
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    private class ImageMessage {
        String key;
        Bitmap bitmap;
        ImageView imageView;
    }

    /**
     * Hands the result to the UI handler, which applies it on that handler's thread; it is called
     * both from pool threads and from display().
     */
    private void deliverBitmap(String cacheKey, ImageView imageView, Bitmap bitmap) {
        Message msg = Message.obtain();

        ImageMessage delivery = new ImageMessage();
        delivery.bitmap = bitmap;
        delivery.key = cacheKey;
        delivery.imageView = imageView;

        msg.obj = delivery;
        uiHandler.sendMessage(msg);
    }

    protected void putMemoryCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    /**
     * Synchronized so concurrent callers add tasks and send messages one at a time. It queues the
     * task first, then sends its message, waiting on handlerReady if the poll thread has not yet
     * created its handler.
     */
    private synchronized void addTask(Runnable runnable) {
        taskQueue.add(runnable);
        try {
            if (pollHandler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
            // Ignore.
        }
        pollHandler.sendEmptyMessage(0x110);
    }

    /**
     * Probes by creating a test file in the external cache directory and checking that it is
     * writable; the file is deleted either way, and any exception counts as not writable.
     */
    private boolean isExternalCacheWritable(Context context) {
        boolean canWrite = false;
        try {
            File file = new File(context.getExternalCacheDir(), "test_file");
			file.createNewFile();
			if(file.canWrite()){
				file.delete();
				canWrite = true;
			}else{
				file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
		return canWrite;
	}

    /**
     * Returns a File named image in the cache directory, preferring external storage when it is
     * writable, and on the first call opens the DiskLruCache in its diskCache subfolder.
     */
    public File getDiskCacheFile(Context context, String image) {

        String cachePath = null;

        if (isExternalCacheWritable(context)) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        if(diskCache == null) {
            try {
                String packageName = context.getPackageName();
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                Integer version = info.versionCode;

                // The app's versionCode serves as the cache's app version, so an install with a
                // different versionCode starts with an empty cache; each entry holds one value,
                // and the cache is capped at 20 MiB.
                diskCache = DiskLruCache.open(new File(cachePath + File.separator + "diskCache"), version, 1, 20 * 1024 * 1024);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With an empty image name, as display() passes, this is the cache directory itself.
        return new File(cachePath + File.separator + image);
    }

    private Bitmap getMemoryCache(String key) {
        return memoryCache.get(key);
    }
	
}
