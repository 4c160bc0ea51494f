/*
 * Binds recorded-call entries (RecFileData) to list rows and runs the per-row action menu. getView
 * fills a recycled row through ViewHolder, picks the day header by comparing each item with the
 * one before it, and starts a DataLoader task on every bind to fill in the duration off the UI
 * thread. A row tap toggles selection and reports the count to MainActivity when long-click mode
 * is on; otherwise it hands the item to the owning ListVoiceFragment for playback. The "more" icon
 * opens a dialog whose options dismiss it and then cut, rename, upload, share or delete the file,
 * and rename and delete ask the fragment to refresh afterward. Selection state lives on each
 * RecFileData, so it survives view recycling.
 */
package callrecorder.aes.com.callrecorder.voice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.callrecorder.drive.DriveService;
import callrecorder.aes.com.callrecorder.drive.GoogleDriveActivity;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.ringdroid.RingdroidEditActivity;

import com.multimedia.acr.callrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VoiceAdapter extends ArrayAdapter<RecFileData> {
    /**
     * Used for inflation, dialogs, toasts and activity launches; doActionCut casts it to Activity,
     * so it must be an Activity for that option to work.
     */
    private Context mContext;
    /**
     * When true, row taps toggle selection instead of playing; changed only through
     * setLongSelectionMode.
     */
    private boolean mIsLongClickMode = false;

    /**
     * The cancel and OK listeners dismiss through these fields rather than through their dialog
     * argument, so each field must hold the dialog of its kind that was shown most recently.
     */
    private AlertDialog mAlertDialog;
    /**
     * Replaced each time showMoreDialog runs; every action handler dismisses it before doing its
     * work.
     */
    private AlertDialog mMoreDialog;
    private AlertDialog mRenameDialog;
    /**
     * Cast to ListVoiceFragment for playback and refresh; only the first constructor assigns it.
     */
    private Fragment mFragment;


    public VoiceAdapter(Context context, Fragment fragment) {
        // The 0 resource id is never used for inflation because getView inflates
        // R.layout.voice_item itself.
        super(context, 0);
        mContext = context;
        mFragment = fragment;
    }

    /**
     * Adds each item in list order; an empty list leaves the adapter empty.
     */
    public VoiceAdapter(Context context, List<RecFileData> items) {
        super(context, 0);
        mContext = context;
        for (RecFileData item : items) {
            add(item);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A recycled row reuses the ViewHolder kept in its tag, so the findViewById lookups run
        // once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voice_item, null);
            holder = new ViewHolder();
            holder.tvDateTime = (TextView) convertView.findViewById(R.id.tv_datetime);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.more);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.tvFileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.duration);
            holder.recordItem = convertView.findViewById(R.id.record_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RecFileData recItem = getItem(position);
        if (recItem != null) {
            setDateTimeView(holder, recItem, position);
            // The row position is stored as the tag before the loader is built. DataLoader
            // snapshots it and writes the text only if the tag still matches when it finishes, so
            // a view rebound to another position is not given a stale duration.
            holder.tvDuration.setTag(position);
            // A task starts on every bind, including rebinds after notifyDataSetChanged; the
            // durationLoaded flag keeps repeat runs from probing the file again.
            new DataLoader(recItem, holder.tvDuration).execute();
            final File file = new File(recItem.getFilePath());
            holder.tvFileName.setText(file.getName());

            setFileSizeView(holder, file);


            // Listeners are reassigned on every bind so they capture this bind's recItem and
            // position, not those of the item the recycled view showed before.
            holder.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreDialog(recItem);
                }
            });
            holder.recordItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return false;
                }
            });

            holder.recordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In selection mode a tap flips the selected flag, notifyDataSetChanged
                    // repaints the backgrounds, and MainActivity receives the new total from
                    // getNoSelected.
                    if (mIsLongClickMode) {

                        if (recItem.getSelected()) {
                            recItem.setSelected(false);
                        } else {
                            recItem.setSelected(true);
                        }

                        notifyDataSetChanged();
                        MainActivity.getInstance().updateSelectedCount(getNoSelected());
                    } else {
                        ((ListVoiceFragment) mFragment).playRecordFile(VoiceAdapter.this.getItem(position));
                    }
                }
            });

            // Both branches set a colour because a recycled view may still carry the gray of a
            // previously selected item.
            if (recItem.getSelected()) {
                holder.recordItem.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.recordItem.setBackgroundColor(Color.WHITE);
            }
        }

        return convertView;
    }

    /**
     * Out-of-range indexes are ignored. The list is not notified, so the caller must refresh it.
     */
    public void setItemSelected(int index) {
        if (index >= 0 && index < getCount()) {
            getItem(index).setSelected(true);
        }
    }

    /**
     * Clears the flags only, with no notifyDataSetChanged, so the caller must repaint the rows and
     * update any count it shows.
     */
    public void removeAllSelected() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setSelected(false);
        }
    }

    /**
     * Scans every item on each call; the row click handler calls it after each toggle.
     */
    public int getNoSelected() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a new list of the selected items in adapter order; it is empty when nothing is
     * selected.
     */
    public List<RecFileData> getSelectedItems() {
        List<RecFileData> items = new ArrayList<RecFileData>();
        for (int i = 0; i < getCount(); i++) {
            RecFileData recItem = getItem(i);
            if (recItem.getSelected()) {
                items.add(recItem);
            }
        }
        return items;
    }

    public boolean isLongClickMode() {
        return mIsLongClickMode;
    }

    public void setLongSelectionMode(boolean flag) {

        mIsLongClickMode = flag;
    }

    /**
     * Holds a row's subviews and is stored as that row's tag.
     */
    private class ViewHolder {
        public TextView tvDateTime;
        public TextView tvFileName;
        public TextView tvFileSize;
        public TextView tvDuration;
        public ImageView ivMore;
        public View recordItem;
    }


    // The date header is only shown for the first record of each day
    private void setDateTimeView(ViewHolder holder, RecFileData recItem, int position) {
        // timestamp is the start time in epoch milliseconds. A non-numeric value throws
        // NumberFormatException during binding.
        String dateTime = getTimeFormat(Long.parseLong(recItem.timestamp));
        // Position 0 always shows the header. A later item hides it when the previous item formats
        // to the same "yyyy.MM.dd EE" string, so two records at 09:00 and 18:00 of one day share a
        // header, but only when they sit next to each other in the list.
        if (position > 0 && dateTime.equalsIgnoreCase(getTimeFormat(Long.parseLong(getItem(position - 1).timestamp)))) {
            holder.tvDateTime.setVisibility(View.GONE);
        } else {
            holder.tvDateTime.setVisibility(View.VISIBLE);
            holder.tvDateTime.setText(getTimeFormat(Long.parseLong(recItem.timestamp)));
        }
    }

    private void setFileSizeView(ViewHolder holder, File file) {
        // Uses the file length in bytes; File.length gives 0 for a file that does not exist.
        String size = RecordFileManager.formatSize(file.length());

        holder.tvFileSize.setText(size);
    }

    /**
     * Takes whole seconds. For example, 3725 gives 3725/3600 = 1 hour, (3725 % 3600)/60 = 2
     * minutes and 3725 % 60 = 5 seconds, so "01:02:05". Hours are not wrapped, so 360000 seconds
     * shows "100:00:00".
     */
    private String getDurationString(long duration) {
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private String getTimeFormat(long time) {
        // Formats as year.month.day followed by the abbreviated weekday, using the default locale
        // and time zone, then upper-cases the result; the header comparison depends on this exact
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd EE");
        return sdf.format(new Date(time)).toUpperCase();
    }

    // Reads the record's duration once, stores it, and shows it if the view still belongs to the same row
    class DataLoader extends AsyncTask<Void, Void, Void> {
        private RecFileData mRecFile;
        private TextView mTextView;
        /**
         * The row position captured when the task was created, as a string.
         */
        private String mId;

        public DataLoader(RecFileData recFile, TextView textView) {
            super();
            mRecFile = recFile;
            mTextView = textView;
            // The tag must already be set; getView sets it just before constructing the task.
            mId = mTextView.getTag().toString();
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Once durationLoaded is set and saved, later binds skip the MediaPlayer probe.
            if (!mRecFile.durationLoaded) {
                // MediaPlayer.create returns null when the file cannot be opened. In that case
                // duration keeps its previous value, yet durationLoaded is still set, so the probe
                // is not retried.
                MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(mRecFile.getFilePath()));
                if (mp != null) {
                    // getDuration is in milliseconds and integer division truncates it to seconds,
                    // so 65432 ms is stored as "65".
                    mRecFile.duration = "" + mp.getDuration() / 1000;
                    mp.release();
                }
                mRecFile.durationLoaded = true;
                // The record is saved under its file path, so the stored flag and duration apply
                // the next time this record is loaded.
                RecordPreferences.getInstance().saveData(mRecFile, mRecFile.getFilePath());
            }

            // The formatted duration is kept in durationText for display. A non-numeric duration
            // throws here, on the background thread.
            mRecFile.durationText = getDurationString(Long.parseLong(mRecFile.duration));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread and compares the view's current tag with the one captured at
            // creation.
            if (mTextView.getTag().toString().equalsIgnoreCase(mId)) {
                mTextView.setText(mRecFile.durationText);
            }
        }

    }

    /**
     * Builds a fresh dialog on each call; the captured rec and file are passed on to the chosen
     * action.
     */
    private void showMoreDialog(final RecFileData rec) {
        final File file = new File(rec.getFilePath());

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_more, null);
        builder.setView(convertView);

        TextView tvFileName = (TextView) convertView.findViewById(R.id.file_name);
        View actionCut = convertView.findViewById(R.id.option_cut);
        View actionRename = convertView.findViewById(R.id.option_rename);
        View actionUpload = convertView.findViewById(R.id.option_upload);
        View actionShare = convertView.findViewById(R.id.option_share);
        View actionDelete = convertView.findViewById(R.id.option_delete);
        tvFileName.setText(file.getName());

        actionCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionCut(file);
            }
        });
        actionRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionRename(file);
            }
        });
        actionUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doActionUpload(rec);
            }
        });
        actionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionShare(file);
            }
        });
        actionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionDelete(file);
            }
        });
        // The shared mCancelListener dismisses whatever mMoreDialog holds, which is this dialog
        // because the field is assigned just below.
        builder.setNegativeButton(mContext.getString(R.string.cancel), mCancelListener);
        mMoreDialog = builder.create();
        // Taps outside do not close the dialog; only Cancel or an action does.
        mMoreDialog.setCanceledOnTouchOutside(false);
        mMoreDialog.show();
    }

    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mMoreDialog.dismiss();
        }
    };

    private void doActionCut(File file) {
        mMoreDialog.dismiss();
        // The cast requires mContext to be an Activity.
        RingdroidEditActivity.startEdit((Activity) mContext, file);

    }

    private void doActionRename(final File file) {

        mMoreDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText nameEdit = new EditText(mContext);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Converts 10 dp to pixels; at density 2.0 that is 20 px on each side.
        final int pxPadding = (int) (10 * dm.density);
        nameEdit.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
        nameEdit.setLayoutParams(lp);
        nameEdit.addTextChangedListener(mRenameTextWatcher);
        // Input is capped at 50 characters; mRenameTextWatcher shows a toast once the text reaches
        // that length.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // Prefills the name without its extension. The name must contain a dot, because
        // lastIndexOf returns -1 otherwise and substring(0, -1) throws.
        nameEdit.setText(file.getName().substring(0, file.getName().lastIndexOf(".")));

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mRenameDialog.dismiss();
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oldFilePath = file.getAbsolutePath();
                String newBaseName = nameEdit.getText().toString();
                // Keeps the directory and the original extension. For example, "/dir/call.amr"
                // with the input "meeting" becomes "/dir/meeting.amr".
                String newFilePath = file.getParent() + File.separator + newBaseName + oldFilePath.substring(oldFilePath.lastIndexOf("."));
                File newFile = new File(newFilePath);
                // If the target already exists, only a toast is shown and nothing is renamed.
                if (newFile.exists()) {
                    Toast.makeText(mContext, mContext.getString(R.string.filename_already_exists), Toast.LENGTH_SHORT).show();
                } else if (file.renameTo(newFile)) {
                    // A name the file system refuses leaves the file and its record as they were.

                    RecFileData recFile = RecordPreferences.getInstance().getData(file.getAbsolutePath());
                    RecordFileManager.deleteFile(file.getAbsoluteFile());
                    // The record was read under the old path; its path is updated and it is saved
                    // again under the new path.
                    recFile.setFilePath(newFilePath);
                    RecordPreferences.getInstance().saveData(recFile, newFilePath);

                    mRenameDialog.dismiss();

                    ((ListVoiceFragment) mFragment).refreshView();
                }
            }
        };

        builder.setTitle(mContext.getString(R.string.rename))
                .setView(nameEdit)
                .setPositiveButton(mContext.getString(R.string.ok), okListener)
                .setNegativeButton(mContext.getString(R.string.cancel), cancelListener);

        // Kept in a field because the cancel and OK listeners dismiss it through mRenameDialog.
        mRenameDialog = builder.create();
        mRenameDialog.setCanceledOnTouchOutside(false);
        mRenameDialog.show();
    }

    private TextWatcher mRenameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every change while the text is at 50 characters or more, which with the
            // length filter means at the cap.
            if (s.length() >= 50) {
                Toast.makeText(mContext, mContext.getString(R.string.filename_no_more_than_50), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void doActionUpload(final RecFileData rec) {

        mMoreDialog.dismiss();

        // An upload status of 1 means the record was already uploaded, so only a toast is shown;
        // any other value asks for confirmation.
        if (rec.getUploadStatus() == 1) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_record_uploaded), Toast.LENGTH_SHORT).show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String message = getContext().getString(R.string.msg_upload_record);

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
                    // Reads the "pref_sign_in_drive" flag, which defaults to false. When it is
                    // set, the single record is passed to DriveService in a one-item list.
                    // Otherwise GoogleDriveActivity is opened to sign in and nothing is queued, so
                    // the user must start the upload again.
                    if (PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getBoolean("pref_sign_in_drive", false)) {
                        ArrayList<RecFileData> recs = new ArrayList<>();
                        recs.add(rec);
                        DriveService.startUpload(getContext(), recs);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.plz_log_in_drive), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(mContext, GoogleDriveActivity.class);
                        mContext.startActivity(intent);
                    }
                }
            };

            builder.setMessage(message)
                    .setPositiveButton(getContext().getString(R.string.ok), okListener)
                    .setNegativeButton(getContext().getString(R.string.cancel), cancelListener);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void doActionShare(File file) {
        mMoreDialog.dismiss();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getAbsolutePath()));
        // The chooser shows the app picker on each share instead of using a default app.
        mContext.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_record_file)));
    }

    /**
     * Asks for confirmation before anything is deleted.
     */
    private void doActionDelete(final File file) {
        mMoreDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = mContext.getResources().getString(R.string.msg_delete_record);

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The adapter's items are not removed here; the fragment's refreshView is what
                // updates the list.
                RecordFileManager.deleteFile(file.getAbsoluteFile());
                mAlertDialog.dismiss();

                ((ListVoiceFragment) mFragment).refreshView();
            }
        };

        builder.setMessage(message)
                .setPositiveButton(mContext.getString(R.string.ok), okListener)
                .setNegativeButton(mContext.getString(R.string.cancel), cancelListener);
        mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

}
