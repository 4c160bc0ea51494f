/*
 * History page that loads the "callrecorder" record set through RecFileLoader. It reloads on start
 * when flagged or empty, and on becoming visible only when empty. Its selection mode reports the
 * CALL list type.
 */
package callrecorder.aes.com.callrecorder.call;

import android.util.Log;

import callrecorder.aes.com.callrecorder.MainActivity;

public class HistoryFragment extends ListCallFragment {
    private static final String TAG = HistoryFragment.class.getSimpleName();

    /**
     * Static flag that forces one reload on the next onStart, after which it is cleared.
     */
    public static boolean mIsNewRecord = false;

    @Override
    public void onStart() {
        super.onStart();

        // The refresh runs after super.onStart, and the flag is cleared whether or not selection
        // mode made refreshView skip the load.
        if (mIsNewRecord || (mAdapter != null && mAdapter.getCount() == 0)) {
            refreshView();
            mIsNewRecord = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint mAdapter = " + ((mAdapter != null) ? mAdapter.getCount() : null));
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Unlike favourites, becoming visible reloads only an empty list, because onStart
            // already handles the new-record flag.
            if (mAdapter != null && mAdapter.getCount() == 0) {
                refreshView();
            }
        }
    }

    @Override
    protected void refreshView() {

        // Loading is skipped during selection so the current picks are kept. mAdapter must already
        // exist here.
        if (!mAdapter.isLongClickMode()) {
            new RecFileLoader().execute("callrecorder");
        }
    }

    @Override
    public void onSaveSelected() {
        super.onSaveSelected();
    }

    @Override
    protected void enterSelectionMode(int position) {
        mAdapter.setLongSelectionMode(true);
        mAdapter.setItemSelected(position);
        MainActivity.getInstance().startSelectionMode(mAdapter.getNoSelected(), MainActivity.ListType.CALL);
        mAdapter.notifyDataSetChanged();
    }
}
