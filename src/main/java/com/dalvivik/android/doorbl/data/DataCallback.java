package com.dalvivik.android.doorbl.data;

/**
 * Data callback.
 * 
 * @param <T>
 *            Result object.
 */
public interface DataCallback<T> {

    /**
     * Called after the data load operation completes sucessfully, if any of the
     * response codes was a successful one.
     * 
     * @param result
     *            The result of the operation, if any.
     */
    public void onSuccess(T result);

    /**
     * Called after data load operation fails (response was an error code).
     * 
     * @param messages
     *            One or more message ids.
     */
    public void onError(Integer... messages);

    /**
     * Called after reauthentication is required. The calling activity is
     * responsible for handling the reauthentication.
     */
    public void onReauthenticate();
}
