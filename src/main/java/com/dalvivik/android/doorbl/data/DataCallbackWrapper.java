/*
 * Adapts a callback that expects U into one that accepts T: a successful T is converted by the
 * subclass's getResult and passed on, while errors and reauthentication requests are forwarded
 * unchanged.
 */
package com.dalvivik.android.doorbl.data;

import com.dalvivik.android.doorbl.R;

import org.json.JSONException;

public abstract class DataCallbackWrapper<T, U> implements DataCallback<T> {

    protected DataCallback<U> wrappedDataCallback;

    /**
     * Constructor.
     * 
     * @param wrappedDataCallback
     */
    public DataCallbackWrapper(final DataCallback<U> wrappedDataCallback) {
        this.wrappedDataCallback = wrappedDataCallback;
    }

    public void onSuccess(T result) {
        try {
            wrappedDataCallback.onSuccess(getResult(result));
        } catch (JSONException e) {
            // A conversion failure reaches the wrapped callback as an error through onError
            // instead of being thrown.
            onError(R.string.error_local_jsonexception);
        }
    }

    protected abstract U getResult(T result) throws JSONException;

    public void onError(Integer... messages) {
        wrappedDataCallback.onError(messages);
    }

    public void onReauthenticate() {
        wrappedDataCallback.onReauthenticate();
    }
}
