package callrecorder.aes.com.callrecorder.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.g;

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

    private g apiClient;

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        Log.d("TAG", "in background");
        // A count of one: released by either the connected or the failed callback, whichever comes
        // first.
        final CountDownLatch latch = new CountDownLatch(1);

        apiClient.a(new g.b_2() {
            @Override
            public void a(int cause) {
            }

            @Override
            public void a(Bundle bundle) {
                latch.countDown();
            }
        });

        apiClient.a(new g.c_2() {
            @Override
            public void a(ConnectionResult result) {
                latch.countDown();
            }
        });


        apiClient.c();

        try {
            // Blocks this background thread until connection completes; an interrupt disconnects
            // and returns null without calling doWork.
            latch.await();
        } catch (InterruptedException e) {
            apiClient.e();
            return result;
        }

        // A failed connection skips doWork and returns null; after work the client is always
        // disconnected.
        if (apiClient.h()) {
            try {
                result = doWork(params);
            } finally {
                apiClient.e();
            }
        }

        return result;
    }

    /**
     * The client is built without listeners; doInBackground registers its own before connecting.
     */
    public GoogleApiTask(Context context) {
        apiClient = new g.a_2(context)
                .a(com.google.android.gms.drive.b_2.f)
                .a(com.google.android.gms.drive.b_2.b)
                .a(com.google.android.gms.drive.b_2.c)
                .c();
    }

    /**
     * Override to perform work
     */
    protected abstract Result doWork(Params... params);

    protected g getApiClient() {
        return apiClient;
    }

}
