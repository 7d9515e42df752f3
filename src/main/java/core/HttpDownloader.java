/*
 * Issues GET requests through one shared AsyncHttpClient, passing the stored context with each so
 * the request is grouped under it, and returns the handle that a caller can use to cancel.
 */
package core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

/**
 * 文件下载类
 */
final class HttpDownloader {
    final AsyncHttpClient httpClient = new AsyncHttpClient();
    private final Context context;

    HttpDownloader(Context context) {
        this.context = context;
    }

    final RequestHandle download(String url, AsyncHttpResponseHandler handler) {
        return httpClient.get(context, url, handler);
    }
}
