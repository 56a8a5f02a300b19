// Stands in for xUtils 2's com.lidroid.xutils.http.HttpHandler (not served by any registry): one
// download on a background thread into target, through target + ".part" (resumed with a Range
// request when autoResume is set), calling back on the main looper; cancel stops it.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final String mUrl;
    private final File mTarget;
    private final boolean mAutoResume;
    private final int mTimeout;
    private final RequestCallBack<T> mCallback;
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;
    private boolean mDone;

    public HttpHandler(String url, File target, boolean autoResume, int timeout, RequestCallBack<T> callback) {
        mUrl = url;
        mTarget = target;
        mAutoResume = autoResume;
        mTimeout = timeout;
        mCallback = callback;
    }

    public void start() {
        mCallback.onStart();
        // Each download starts its own thread, with no cap on how many run at once, whereas xUtils
        // 2 runs requests on a shared thread pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer();
            }
        }, "download").start();
    }

    public void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        finish(new Runnable() {
            @Override
            public void run() {
                mCallback.onCancelled();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void transfer() {
        File part = new File(mTarget.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (mTarget.getParentFile() != null) {
                mTarget.getParentFile().mkdirs();
            }
            long have = mAutoResume && part.exists() ? part.length() : 0;
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                fail(new HttpException("HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                have = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : have + length;
            long current = have;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (mCancelled) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - reported >= mCallback.getRate()) {
                        reported = now;
                        loading(total, current);
                    }
                }
            }
            if (mCancelled) {
                return;
            }
            loading(total < 0 ? current : total, current);
            if ((mTarget.exists() && !mTarget.delete()) || !part.renameTo(mTarget)) {
                throw new IOException("cannot write " + mTarget);
            }
            final ResponseInfo<T> info = new ResponseInfo<>((T) mTarget);
            finish(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSuccess(info);
                }
            });
        } catch (IOException e) {
            // An IOException ends the download at once with no new attempt, whereas xUtils 2
            // retries a failed request a few times by default.
            if (!mCancelled) {
                fail(new HttpException(e));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void loading(final long total, final long current) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (!mDone) {
                    mCallback.onLoading(total, current, false);
                }
            }
        });
    }

    private void fail(final HttpException error) {
        finish(new Runnable() {
            @Override
            public void run() {
                mCallback.onFailure(error, error.getMessage());
            }
        });
    }

    /** Runs the one last callback on the main looper; later ones are dropped. */
    private void finish(final Runnable callback) {
        Runnable once = new Runnable() {
            @Override
            public void run() {
                if (!mDone) {
                    mDone = true;
                    callback.run();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            once.run();
        } else {
            mMain.post(once);
        }
    }
}
