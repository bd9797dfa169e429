/*
 * Downloads one bitmap off the main thread through HttpClientUtil.getBitmap, retrying up to three
 * times, and places it in an optional ImageView. The URL is stored as the view's tag at
 * construction, and the image is set only if the tag still matches when the task ends. A view
 * since reassigned to another URL is therefore not overwritten by this result. The optional
 * listener receives onStart and onFinish through a Handler created on the constructing thread.
 */
package com.renvanix.libwnihttp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

public class ImageGetTask extends AsyncTask<Void, Integer, Bitmap> {
    private String url = null;
    private ImageView image = null;

    private String tag = null;
    private Handler handler = null;
    private HttpListener.OnImageGetTaskListener onImageGetTaskListener = null;

    public ImageGetTask(String url, ImageView image, HttpListener.OnImageGetTaskListener listener) {
        // Only the URL is required; image and listener may be null.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        this.url = url;
        this.image = image;
        this.onImageGetTaskListener = listener;

        handler = new Handler();

        tag = url;
        if (this.image != null) {
            // Marks the view as belonging to this URL. A later task for the same view replaces the
            // tag, and this task's result is then ignored.
            this.image.setTag(url);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (onImageGetTaskListener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                onImageGetTaskListener.onStart();
            }
        });
    }

    @Override
    synchronized protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        int retry = 3;

        while (retry > 0) {
            try {
                bitmap = HttpClientUtil.getBitmap(url);
                // A null bitmap and an exception are both retried. After three failures the task
                // returns null, which the listener sees as RES_ERROR.
                if (bitmap == null) {
                    retry--;
                    sleep(retry);
                } else {
                    retry = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retry--;
                sleep(retry);
            }
        }

        return bitmap;
    }

    private void sleep(int retry) {
        // Indexed by the attempts left after a failure: 2 waits 2500 ms, 1 waits 3500 ms, and 0
        // returns at once, so three failures wait six seconds in total. Index 0 is never read.
        int[] sleepTime = { 0, 3500, 2500 };
        if (retry == 0) {
            return;
        }

        try {
            Thread.sleep(sleepTime[retry]);
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        // A null result leaves the view unchanged here, whereas a cancelled task clears it.
        if (image != null && tag != null && tag.equals(image.getTag()) && result != null) {
            image.setImageBitmap(result);
        }

        if (onImageGetTaskListener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpListener.HttpResult res = (result != null) ? HttpListener.HttpResult.RES_OK
                        : HttpListener.HttpResult.RES_ERROR;

                onImageGetTaskListener.onFinish(res, result);
            }
        });
    }

    @Override
    protected void onCancelled() {
        // Clears the view only while it still belongs to this URL, so a newer task's image is not
        // wiped.
        if (image != null && tag != null && tag.equals(image.getTag())) {
            image.setImageBitmap(null);
        }

        if (onImageGetTaskListener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                onImageGetTaskListener.onFinish(HttpListener.HttpResult.RES_CANCEL, null);
            }
        });
    }

    public void start() {
        execute();
    }
}
