package callrecorder.aes.com.callrecorder.call;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import callrecorder.aes.com.callrecorder.CallRecorderApp;
import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.model.ActivityResult;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.multimedia.acr.callrecorder.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base list screen for recordings. Subclasses decide what a long press selects and how the list is
 * reloaded. Every completed save, delete or favourite update ends by leaving selection mode and
 * reloading.
 */
public abstract class ListCallFragment extends Fragment implements RecordFileManager.UpdateItemListener {


    private static final String TAG = ListCallFragment.class.getSimpleName();
    private static final int ACTION_SAVE = 1;
    private static final int ACTION_DELETE = 2;

    protected CallAdapter mAdapter;
    private ListView mListView;
    private AlertDialog mAlertDialog;
    private List<RecFileData> mListRecs;
    private ProgressDialog mProgressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.call_list, null);
        mListView = (ListView) view.findViewById(R.id.listview);
        mListRecs = new ArrayList<>();
        mAdapter = new CallAdapter(getContext());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(mItemLongClickListener);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        // The root view must be focusable in touch mode to receive key events. Otherwise Back
        // never reaches the listener and cannot leave selection mode.
        view.setOnKeyListener(mKeyListener);
        view.setFocusableInTouchMode(true);
        // Guarded because onCreateView runs again each time the view is recreated. Registering the
        // same subscriber twice would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Back is consumed only while selection mode is on. Otherwise it falls through to the
            // activity.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mAdapter.isLongClickMode()) {
                    handled = true;
                    exitSelectionMode();
                }
            }
            return handled;
        }
    };



    public void onEvent(ActivityResult event) {
        if (event != null && event.getResultCode() == Activity.RESULT_OK) {
            // Only results from the record detail screen trigger a reload. The refresh is posted so
            // it runs after the current event dispatch returns.
            if (event.getRequestCode() == CallAdapter.REQUEST_RECORD_DETAIL) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }
    }

    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter.isLongClickMode()) {
                exitSelectionMode();
            } else {
                enterSelectionMode(position);
            }
            // Always consumes the long press, so a normal click does not also fire.
            return true;
        }
    };

    protected abstract void enterSelectionMode(int position);

    public void exitSelectionMode() {
        if (mAdapter != null) {
            mAdapter.setLongSelectionMode(false);
            mAdapter.removeAllSelected();
            mAdapter.notifyDataSetChanged();
            // Assumes the main activity instance exists whenever the adapter does.
            MainActivity.getInstance().onSelectionModeExited();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Filters against mListRecs, the last full load, not the adapter's contents. Clearing the
     * query therefore restores every item. Matching is case-insensitive on size text or name. An
     * empty query matches everything.
     */
    public void searchQueryTextChange(String query) {
        mAdapter.clear();
        for (RecFileData item : mListRecs) {
            if (item.getContactName().toLowerCase().contains(query.toLowerCase())
                    || item.getPhoneNumber().toLowerCase().contains(query.toLowerCase())) {
                mAdapter.add(item);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void searchClose() {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(mListRecs);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onSaveSelected() {
        showAlertDialog(ACTION_SAVE);
    }

    public void onShareSelected() {
        shareSelected();
    }

    public void onDeleteSelected() {
        showAlertDialog(ACTION_DELETE);
    }

    /**
     * Any tag other than save or delete leaves the title empty, and OK then performs no action.
     */
    private void showAlertDialog(final int tag) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = "";
        switch (tag) {
            case ACTION_SAVE: {
                title = getResources().getString(R.string.msg_save_selected);
                break;
            }
            case ACTION_DELETE: {
                title = getResources().getString(R.string.msg_delete_selected);
                break;
            }
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (tag) {
                    case ACTION_SAVE: {
                        saveSelected();
                        break;
                    }
                    case ACTION_DELETE: {
                        deleteSelected();
                        break;
                    }
                }
                // Selection mode is cleared and the list reloaded right after starting the action.
                // The save task runs asynchronously, so this reload can happen before the save
                // finishes. onUpdateItemCompleted reloads again afterwards.
                exitSelectionMode();
                refreshView();
            }
        };
        mAlertDialog = alert.setMessage(title).
                setPositiveButton(getString(R.string.ok), okListener).
                setNegativeButton(getString(R.string.cancel), cancelListener).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    private void saveSelected() {
        RecordFileManager.SaveFavoriteTask task = new RecordFileManager.SaveFavoriteTask(getContext());
        List<RecFileData> list = mAdapter.getSelectedItems();
        task.execute(list.toArray(new RecFileData[list.size()]));
    }

    private void shareSelected() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("audio/*");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        List<RecFileData> recs = mAdapter.getSelectedItems();
        for (RecFileData fileData: recs) {
            uris.add(Uri.fromFile(new File(fileData.getFilePath())));
        }
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_record_file)));
    }

    private void deleteSelected() {
        List<RecFileData> recs = mAdapter.getSelectedItems();
        for (RecFileData fileData : recs) {
            RecordFileManager.deleteFile(fileData.getFilePath());
        }
    }

    /**
     * Called by RecordFileManager when an item update finishes.
     */
    @Override
    public void onUpdateItemCompleted() {
        exitSelectionMode();
        refreshView();
    }

    protected abstract void refreshView();

    /**
     * Loads recordings from default SharedPreferences on a background thread. The parameter must
     * hold at least one value. "favorite", in any case, selects favourites; anything else selects
     * the regular list.
     */
    protected class RecFileLoader extends AsyncTask<String, Void, Void> {

        List<RecFileData> mListRec;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            mListRec = new ArrayList<>();
            String listType = params[0];
            // A fragment that has been detached has no context, so the scan is skipped and the
            // result stays empty.
            if (ListCallFragment.this.isAdded()) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Map prefData = pref.getAll();
                List<RecFileData> listRecFavorites = new ArrayList<>();
                List<RecFileData> listRec = new ArrayList<>();
                for (Object o : prefData.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    // Only keys beginning with "rec_" describe recordings. The rest of the key is
                    // the file path, and its last path segment must contain "chnl".
                    if (((String) entry.getKey()).startsWith("rec_")) {
                        String name = ((String) entry.getKey()).substring
                                (((String) entry.getKey()).lastIndexOf("/") + 1);
                        boolean isRecordFile = true;
                        if (!name.contains("chnl")) {
                            isRecordFile = false;
                        }
                        if (isRecordFile) {
                            final String filePath = ((String) entry.getKey()).substring("rec_".length());
                            File recFile = new File(filePath);
                            if (recFile.exists()) {
                                final String favoriteDirTag = "favorite" + File.separator + name;
                                final RecFileData item = RecordPreferences.getInstance().getData(filePath);
                                if (item != null) {
                                    // A file counts as a favourite when its path contains
                                    // "favorite/<name>". For example, ".../favorite/x_chnl.amr" is
                                    // a favourite and ".../x_chnl.amr" is not.
                                    if (filePath.contains(favoriteDirTag)) {
                                        Log.d(TAG, item.toString());
                                        // The duration must parse as a long, or this throws and
                                        // ends the load. A zero duration or empty number means the
                                        // entry is incomplete, so its file is deleted on a
                                        // separate thread unless a recording is in progress.
                                        if (Long.parseLong(item.duration) == 0 || TextUtils.isEmpty(item.phoneNumber)) {
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!RecordService.mIsRecording) {
                                                        RecordFileManager.deleteFile(new File(item.getFilePath()));
                                                    }
                                                }
                                            });
                                            thread.start();
                                        } else {
                                            listRecFavorites.add(item);
                                        }
                                    } else {
                                        if (Long.parseLong(item.duration) == 0 || TextUtils.isEmpty(item.phoneNumber)) {
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!RecordService.mIsRecording) {
                                                        RecordFileManager.deleteFile(new File(item.getFilePath()));
                                                    }
                                                }
                                            });
                                            thread.start();
                                        } else {
                                            listRec.add(item);
                                        }
                                    }
                                }
                                // Contact info is loaded once per item. The checked flag stops
                                // repeat lookups on later loads.
                                if (item != null && !item.checked) {
                                    RecordPreferences.getInstance().loadContactInfo(item).checked = true;
                                }
                            } else {
                                // Preferences for a missing file are removed, but not during
                                // recording, because the current file may not exist yet.
                                if (!RecordPreferences.isRecording()) {
                                    RecordPreferences.getInstance().removeData(filePath);
                                }
                            }
                        }
                    }
                }
                if ("favorite".equalsIgnoreCase(listType)) {
                    mListRec = listRecFavorites;
                } else {
                    mListRec = listRec;
                }
                Collections.sort(mListRec, new RecFileData.FileNameComparator());

                // update number of record files
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
                // The stored count is always the non-favourite list size, whichever list is shown.
                editor.putInt("pref_current_record", listRec.size());
                editor.commit();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "ListCall onPost isAdded = " + isAdded());
            if (ListCallFragment.this.isAdded()) {
                super.onPostExecute(aVoid);
                mAdapter.clear();
                mListRecs = mListRec;
                mAdapter.addAll(mListRecs);
                mAdapter.notifyDataSetChanged();
            }
            // Dismissing can throw once the window is gone, for example after the activity is
            // destroyed. That error is swallowed.
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
