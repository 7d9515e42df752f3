/*
 * Receives the remote bundle catalogue as text decoded with the given encoding, parses it as a
 * JSON array and hands it to manager.updateRemoteBundles. The listener hears success only when
 * parsing got through. An HTTP failure or malformed JSON reports false, both with the request URI
 * as the subject.
 */
package core;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.elteria.apkplug.service.AsyncEventListener;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 远程插件信息（JSON数组）的应答
 */
final class RemoteBundleInfoHandler extends TextHttpResponseHandler {
    private final BundleManager manager;
    private final AsyncEventListener listener;

    RemoteBundleInfoHandler(BundleManager manager, String encoding, AsyncEventListener listener) {
        super(encoding);
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        boolean success = true;
        try {
            manager.updateRemoteBundles(new JSONArray(responseString));
        } catch (JSONException e) {
            // Only JSON errors are caught, so anything else thrown by updateRemoteBundles skips
            // the listener.
            Log.print("remote bundle info error: " + e);
            success = false;
        }
        if (listener != null) {
            listener.onEvent(success, getRequestURI().toString());
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.print("remote bundle info failed: " + statusCode + " " + throwable);
        if (listener != null) {
            // A failed fetch leaves the manager's bundle list as it was.
            listener.onEvent(false, getRequestURI().toString());
        }
    }
}
