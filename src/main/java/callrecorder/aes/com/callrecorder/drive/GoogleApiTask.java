package callrecorder.aes.com.callrecorder.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

/**
 * An {@code AsyncTask} whose {@code doWork} runs in the background
 * when the GoogleApiClient is connected.
 *
 * @param <Params>   Parameters for doInBackground
 * @param <Progress> Progress of task (not implemented)
 * @param <Result>   Result for doInBackground
 */
public abstract class GoogleApiTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private GoogleApiClient apiClient;

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        Log.d("TAG", "in background");
        // A count of one: released by either the connected or the failed callback, whichever comes
        // first.
        final CountDownLatch latch = new CountDownLatch(1);

        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }
        });

        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                latch.countDown();
            }
        });


        apiClient.connect();

        try {
            // Blocks this background thread until connection completes; an interrupt disconnects
            // and returns null without calling doWork.
            latch.await();
        } catch (InterruptedException e) {
            apiClient.disconnect();
            return result;
        }

        // A failed connection skips doWork and returns null; after work the client is always
        // disconnected.
        if (apiClient.isConnected()) {
            try {
                result = doWork(params);
            } finally {
                apiClient.disconnect();
            }
        }

        return result;
    }

    /**
     * The client is built without listeners; doInBackground registers its own before connecting.
     */
    public GoogleApiTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }

    /**
     * Override to perform work
     */
    protected abstract Result doWork(Params... params);

    protected GoogleApiClient getApiClient() {
        return apiClient;
    }

}
