/*
 * Base for asynchronous result handlers: a subclass must handle success and may override whichever
 * failure overload suits it, because each default forwards to the next one.
 */
package com.pelverel.email2018.data.remote.callback;

/**
 * Result of one asynchronous call. Only onSuccess must be written; every failure method hands
 * on to the next one by default, so an override anywhere in the chain is reached:
 * onFailure(result, error) -> onError(result, error) -> onError(error) -> onFailure(error).
 */
public abstract class ResultCallback<T> {

    public abstract void onSuccess(T result);

    /**
     * The entry point that also carries a partial result; the result is dropped once the chain
     * reaches onError(String).
     */
    public void onFailure(T result, String error) {
        onError(result, error);
    }

    public void onError(T result, String error) {
        onError(error);
    }

    public void onError(String error) {
        onFailure(error);
    }

    /**
     * End of the chain: a failure nobody overrides is dropped.
     */
    public void onFailure(String error) {
    }
}
