/*
 * Fragment that lists recorded voice files, plays them through the shared AudioWife player, and
 * supports search, multi-selection, sharing and deletion. RecFileLoader rebuilds the list off the
 * UI thread by scanning default SharedPreferences for "rec_"-prefixed keys, pruning stale entries
 * and zero-length recordings, then hands the sorted list to the adapter and preloads the first
 * item into the player. mListVoices holds the full loaded list, while the adapter holds what is
 * shown, so search filters and restores from mListVoices. Selection mode is kept in the adapter
 * and mirrored to MainActivity; the back key, a second long press or a confirmed delete leave it.
 * Reloads happen when the page becomes visible with an empty list or a pending new record, and
 * after an OK result from the cut editor arrives over EventBus.
 */
package callrecorder.aes.com.callrecorder.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.CallRecorderApp;
import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.model.ActivityResult;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.ringdroid.RingdroidEditActivity;

import com.multimedia.acr.callrecorder.R;

import nl.changer.audiowife.AudioWife;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListVoiceFragment extends Fragment {

    private static final String TAG = ListVoiceFragment.class.getSimpleName();
    /**
     * Static flag that forces one reload the next time this page becomes visible;
     * setUserVisibleHint clears it after calling refreshView.
     */
    public static boolean mIsNewRecord = false;

    /**
     * Created in onCreate, shown by the loader before scanning and dismissed when results are
     * applied.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Full unfiltered result of the last load; the adapter may hold a filtered subset of it during
     * a search.
     */
    private List<RecFileData> mListVoices;
    private VoiceAdapter mAdapter;
    private ListView mListView;
    private TextView mTvRuntime;
    private TextView mTvTotalTime;
    private SeekBar mSeekBar;

    /**
     * Back consumes the key only in selection mode, where it exits that mode; otherwise it returns
     * false so the back press reaches the activity as usual.
     */
    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, keyCode + ", longmode = " + mAdapter.isLongClickMode());
            boolean isConsumed = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mAdapter.isLongClickMode()) {
                    exitSelectionMode();
                    isConsumed = true;
                }
            }
            return isConsumed;
        }
    };
    private TextView mTvFolderSize;
    private TextView mTvNumFile;
    private ImageView mIvPlay;
    private ImageView mIvPause;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_voice, null);
        initView(view);
        // Starts empty so search calls made before the first load work on an empty list instead of
        // null.
        mListVoices = new ArrayList<>();
        mAdapter = new VoiceAdapter(getContext(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(mItemLongClickListener);

        // The view can be recreated while the fragment instance survives, and unregistering
        // happens only in onDestroy, so the check avoids registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mListView.setOnKeyListener(mKeyListener);
        // The list must be focusable in touch mode to receive key events, otherwise mKeyListener
        // never sees the back key.
        mListView.setFocusableInTouchMode(true);

        return view;
    }

    private void initView(View view) {
        mListView = (ListView) view.findViewById(R.id.list_voice);
        mTvFolderSize = (TextView)view.findViewById(R.id.folder_size);
        mTvNumFile = (TextView)view.findViewById(R.id.number_file);
        mIvPlay = (ImageView)view.findViewById(R.id.play);
        mIvPause = (ImageView)view.findViewById(R.id.pause);
        mTvRuntime = (TextView)view.findViewById(R.id.runtime);
        mTvTotalTime = (TextView)view.findViewById(R.id.totaltime);
        mSeekBar = (SeekBar)view.findViewById(R.id.seekbar);
    }

    /**
     * A long press toggles selection mode; returning true consumes the event so it is not also
     * treated as a normal click.
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter.isLongClickMode())
                exitSelectionMode();
            else
                enterSelectionMode(position);

            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint isVisibleToUser = " + isVisibleToUser + ", mIsNewRecord = " + mIsNewRecord);
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // mAdapter is null until onCreateView has run, so before that only a pending new
            // record can start a reload.
            if ((mAdapter != null && mAdapter.getCount() == 0) || mIsNewRecord) {
                refreshView();
                mIsNewRecord = false;
            }
        } else {
            // Playback is paused when the user swipes away from this page.
            AudioWife.getInstance().pause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioWife.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        // Releases the shared player before unregistering, since this fragment was the one binding
        // its views.
        AudioWife.getInstance().release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Pauses whatever is playing, re-initialises the shared AudioWife instance on the given file,
     * binds this fragment's play, pause, seek bar and time views to it, then starts playback.
     */
    public void playRecordFile(RecFileData data) {
        AudioWife.getInstance().pause();

        Uri uri = Uri.fromFile(new File(data.getFilePath()));
        AudioWife.getInstance()
            .init(getActivity(), uri)
            .setPlayView(mIvPlay)
            .setPauseView(mIvPause)
            .setSeekBar(mSeekBar)
            .setRuntimeView(mTvRuntime)
            .setTotalTimeView(mTvTotalTime)
            .play();
    }

    /**
     * Runs asynchronously; the list, counters and player are updated only when RecFileLoader
     * finishes.
     */
    public void refreshView() {
        new RecFileLoader().execute();
    }

    /**
     * Only an OK result from the cut editor triggers a reload. It is posted to a Handler so the
     * refresh runs after the current event dispatch.
     */
    public void onEvent(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK
                && result.getRequestCode() == RingdroidEditActivity.REQUEST_EDIT) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    /**
     * The item is selected before MainActivity is told the selected count, so entering the mode
     * reports a count of 1.
     */
    private void enterSelectionMode(int position) {
        mAdapter.setLongSelectionMode(true);
        mAdapter.setItemSelected(position);
        MainActivity.getInstance().startSelectionMode(mAdapter.getNoSelected(), MainActivity.ListType.VOICE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Safe to call before the view exists; otherwise clears the mode and every selection, redraws,
     * and tells MainActivity selection mode has ended.
     */
    public void exitSelectionMode() {
        if (mAdapter != null) {
            mAdapter.setLongSelectionMode(false);
            mAdapter.removeAllSelected();
            mAdapter.notifyDataSetChanged();
            MainActivity.getInstance().onSelectionModeExited();
        }
    }

    /**
     * Filters the full list by a case-insensitive substring match on the file name only, not the
     * folder, so "AB" matches a file named "lab.m4a"; files no longer on disk are skipped, an
     * empty query keeps every existing file, and the size shown sums only matched files.
     */
    public void searchQueryTextChange(String newText) {
        mAdapter.clear();
        long totalSize = 0;
        for (RecFileData data: mListVoices) {
            File file = new File(data.getFilePath());
            if (file.exists() && file.getName().toLowerCase().contains(newText.toLowerCase())) {
                mAdapter.add(data);
                totalSize += file.length();
            }
        }

        String totalSizeString = RecordFileManager.formatSize(totalSize);
        // The count comes from the adapter, so it reflects the filtered results rather than the
        // full list.
        mTvNumFile.setText(String.format(getResources().getString(R.string.number_file), mAdapter.getCount()));
        mTvFolderSize.setText(totalSizeString);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Restores every loaded entry, including ones whose file has vanished, while the total size
     * adds only files that still exist.
     */
    public void searchClose() {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(mListVoices);
            long totalSize = 0;
            for (RecFileData data: mListVoices) {
                File file = new File(data.getFilePath());
                totalSize = (file.exists()) ? totalSize + file.length() : totalSize;
            }

            String totalSizeString = RecordFileManager.formatSize(totalSize);
            mTvNumFile.setText(String.format(getResources().getString(R.string.number_file), mAdapter.getCount()));
            mTvFolderSize.setText(totalSizeString);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loader that ignores its params; the background step builds mListRec and the UI-thread step
     * swaps it into the fragment.
     */
    protected class RecFileLoader extends AsyncTask<String, Void, Void> {

        List<RecFileData> mListRec;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while the activity is alive, since showing a dialog on a
            // finishing activity fails.
            if (getActivity() != null && !getActivity().isFinishing())
                mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            mListRec = new ArrayList<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance());
            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Keys look like "rec_" plus a file path, e.g. "rec_/dir/a.amr" gives path
                // "/dir/a.amr"; keys whose last path segment contains "chnl" are skipped, and with
                // no "/" lastIndexOf gives -1, so the whole key is checked.
                if (entry.getKey().startsWith("rec_") &&
                        !entry.getKey().substring(entry.getKey().lastIndexOf("/") + 1).contains("chnl")) {
                    final String filePath = entry.getKey().substring("rec_".length());
                    if (new File(filePath).exists()) {
                        // Entries whose stored data cannot be read back come back null and are
                        // left out.
                        final RecFileData item = RecordPreferences.getInstance().getData(filePath);
                        if (item != null) {
                            // An item whose duration parses to 0 is left out of the list and
                            // its file is deleted on a separate thread, but only while
                            // VoiceService is not running. Every writer stores the duration in
                            // seconds as digits.
                            if (Long.parseLong(item.duration) == 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!VoiceService.mIsServiceRunning)
                                            RecordFileManager.deleteFile(new File(item.getFilePath()));
                                    }
                                }).start();
                            } else {
                                mListRec.add(item);
                            }
                        }
                    } else {
                        //Recording file is deleted
                        if (!RecordPreferences.isRecording()) {
                            // Entries whose file is gone are removed from preferences, but only
                            // while no recording is in progress.
                            RecordPreferences.getInstance().removeData(filePath);
                        }
                    }
                }
            }

            RecFileData.FileNameComparator cmp = new RecFileData.FileNameComparator();
            // Sorting happens on the background thread so the UI step only has to copy the ready
            // list.
            Collections.sort(mListRec, cmp);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment was detached while loading, the UI is left untouched, but the dialog
            // is still dismissed below.
            if (ListVoiceFragment.this.isAdded()) {
                super.onPostExecute(aVoid);
                mAdapter.clear();
                mListVoices.clear();

                // mListVoices now refers to the same list object as mListRec.
                mListVoices = mListRec;
                mAdapter.addAll(mListVoices);

                long totalSize = 0;
                for (RecFileData data: mListRec) {
                    File file = new File(data.getFilePath());
                    // A file deleted since the scan has length 0, so it adds nothing to the total.
                    totalSize += file.length();
                }

                String totalSizeString = RecordFileManager.formatSize(totalSize);
                mTvNumFile.setText(String.format(getResources().getString(R.string.number_file), mListRec.size()));
                mTvFolderSize.setText(totalSizeString);

                // The first sorted item is loaded into the player without play(), so the play
                // control starts that item until another is chosen.
                if (mAdapter.getCount() > 0) {
                    Uri uri = Uri.fromFile(new File(mAdapter.getItem(0).getFilePath()));
                    AudioWife.getInstance()
                        .init(getActivity(), uri)
                        .setPlayView(mIvPlay)
                        .setPauseView(mIvPause)
                        .setSeekBar(mSeekBar)
                        .setRuntimeView(mTvRuntime)
                        .setTotalTimeView(mTvTotalTime);
                }

                mAdapter.notifyDataSetChanged();
            }

            // Dismissing can throw if the dialog's window is already gone; the error is only
            // printed.
            try {
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onShareSelected() {
        shareSelected();
    }

    /**
     * Deletion always goes through a confirmation dialog first.
     */
    public void onDeleteSelected() {
        showAlertDialog();
    }

    private void showAlertDialog() {
        AlertDialog dialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        String msg = getResources().getString(R.string.msg_delete_selected);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Order matters: files are deleted, selection is cleared, and the reload then
                // removes their preference entries because the loader prunes entries whose file no
                // longer exists, unless a recording is running.
                dialog.dismiss();
                deleteSelected();
                exitSelectionMode();
                refreshView();
            }
        };

        dialog = alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .create();

        // Touching outside the dialog does not dismiss it, so one of the buttons is needed.
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Sends every selected recording in one ACTION_SEND_MULTIPLE intent, as file URIs with an
     * audio MIME type, through a system chooser.
     */
    private void shareSelected() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        ArrayList<Uri> files = new ArrayList<>();
        List<RecFileData> selectedItems = mAdapter.getSelectedItems();
        for (RecFileData item: selectedItems) {
            File file = new File(item.getFilePath());
            files.add(Uri.fromFile(file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_record_file)));
    }

    /**
     * Only files are deleted here; their preference entries are left for the next loader pass to
     * prune.
     */
    private void deleteSelected() {
        List<RecFileData> items = mAdapter.getSelectedItems();
        for (RecFileData item: items) {
            RecordFileManager.deleteFile(item.getFilePath());
        }
    }
}
