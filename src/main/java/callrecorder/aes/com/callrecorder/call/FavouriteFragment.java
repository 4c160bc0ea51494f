/*
 * Favourites page that loads the "favorite" record set through RecFileLoader. It reloads when it
 * becomes visible and the list is either flagged as changed or empty. Its selection mode reports
 * the VOICE list type to the activity.
 */
package callrecorder.aes.com.callrecorder.call;

import android.util.Log;

import callrecorder.aes.com.callrecorder.MainActivity;

public class FavouriteFragment extends ListCallFragment {
    private static final String TAG = FavouriteFragment.class.getSimpleName();

    /**
     * Static, so it survives fragment recreation. CallFragment.onSaveSelected sets it, and it is
     * cleared after a reload.
     */
    public static boolean mSaveRecordChanged = false;

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint mAdapter = " + ((mAdapter != null) ? mAdapter.getCount() : null));
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mSaveRecordChanged || (mAdapter != null && mAdapter.getCount() == 0)) {
                refreshView();
                mSaveRecordChanged = false;
            }
        }
    }

    @Override
    protected void refreshView() {
        Log.d(TAG, "refreshView");
        // Reloading is skipped during selection, so the user's picks are not wiped by fresh data.
        // mAdapter must already exist here.
        if (!mAdapter.isLongClickMode()) {
            new RecFileLoader().execute("favorite");
        }
    }

    @Override
    protected void enterSelectionMode(int position) {
        mAdapter.setLongSelectionMode(true);
        // The long-pressed row becomes the first selection, so the count passed to the activity
        // starts at 1 for a valid position.
        mAdapter.setItemSelected(position);
        MainActivity.getInstance().startSelectionMode(mAdapter.getNoSelected(), MainActivity.ListType.VOICE);
        mAdapter.notifyDataSetChanged();
    }
}
