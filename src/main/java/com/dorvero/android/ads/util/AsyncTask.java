package com.dorvero.android.ads.util;

/**
 * The SDK's background task: android.os.AsyncTask under the SDK's own name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
