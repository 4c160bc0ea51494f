/*
 * Shows recorded calls as list rows and manages a multi-select mode over them. getView binds each
 * RecFileData to a recycled row held in a ViewHolder. It starts two AsyncTasks per bind: one looks
 * up the contact name and one measures the duration. Each task compares the row's position tag at
 * start and at finish, so a row that was recycled for another item is left alone. The selection
 * flags live on the RecFileData items themselves. mIsLongClickMode decides whether a row click
 * toggles its flag or opens RecordDetailActivity for a result.
 */
package callrecorder.aes.com.callrecorder.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.callrecorder.model.RecFileData;

import com.multimedia.acr.callrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallAdapter extends ArrayAdapter<RecFileData> {
    /**
     * Used for inflation, for MediaPlayer and for startActivityForResult, so it must be an
     * Activity or a row click throws ClassCastException.
     */
    private Context mContext;
    /**
     * While true, tapping a row toggles its selection instead of opening the detail screen.
     */
    private boolean mIsLongClickMode = false;
    /**
     * Request code sent with the detail screen launch so the caller's result handler can tell it
     * apart.
     */
    public static final int REQUEST_RECORD_DETAIL = 111;

    public CallAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    /**
     * Each element is copied into the adapter's own backing list, so later changes to contentList
     * do not show here.
     */
    public CallAdapter(Context context, List<RecFileData> contentList) {
        super(context, 0);
        mContext = context;
        for (RecFileData recFile : contentList) {
            add(recFile);
        }
    }

    public boolean isLongClickMode() {
        return mIsLongClickMode;
    }

    public void setLongSelectionMode(boolean isMode) {
        mIsLongClickMode = isMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A fresh row is inflated and its child views are cached in a ViewHolder stored as the
        // tag. Recycled rows reuse that holder and skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.call_item, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.avatar);
            holder.direction = (ImageView) view.findViewById(R.id.direction);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.date = (TextView) view.findViewById(R.id.tv_datetime);
            holder.recordItem = view.findViewById(R.id.record_item);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final RecFileData recItem = getItem(position);
        // A null item leaves the row as it was, without rebinding it.
        if (recItem == null) {
            return view;
        }
        setDateTimeView(holder, recItem, position);

        // The tag has to be set before the loader is built, because the loader's constructor
        // snapshots it to detect recycling later.
        holder.name.setTag(position);
        // checked is false until a ContactLoader has looked the contact up, so each record
        // triggers at most one background lookup once it succeeds.
        if (!recItem.checked) {
            new ContactLoader(recItem, holder.name).execute();
        } else {
            // A non-empty contactName takes priority over the number, as in ContactLoader.
            if (recItem.contactName != null && !TextUtils.isEmpty(recItem.contactName)) {
                holder.name.setText(recItem.contactName);
            } else {
                holder.name.setText(recItem.phoneNumber);
            }
        }

        // The timestamp string is read as epoch milliseconds. A non-numeric value throws
        // NumberFormatException during binding.
        holder.time.setText(getTimeFormat(Long.parseLong(recItem.getTimestamp())));
        // Only a callType of "inc", in any case, gets the received icon. Any other value, null
        // included, shows the outgoing icon.
        if ("inc".equalsIgnoreCase(recItem.callType)) {
            holder.direction.setImageResource(R.drawable.ic_call_received_black);
        } else {
            holder.direction.setImageResource(R.drawable.ic_call_made_black);
        }

        holder.duration.setTag(position);
        // This runs on every bind. Once the duration is cached, the task only reformats it and
        // does not reopen the file.
        new DurationLoader(recItem, holder.duration).execute();

        // The listener is replaced on every bind, so a recycled row never acts on the item it
        // showed before.
        holder.recordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLongClickMode) {
                    if (recItem.getSelected()) {
                        recItem.setSelected(false);
                    } else {
                        recItem.setSelected(true);
                    }
                    // The redraw updates the check icon and background, and the new total is then
                    // pushed to the activity's selection UI.
                    notifyDataSetChanged();
                    MainActivity.getInstance().updateSelectedCount(getNoSelected());
                } else {
                    RecFileData data = getItem(position);
                    Intent i = new Intent(getContext(), RecordDetailActivity.class);
                    i.putExtra("bundle_record_date", data);
                    ((Activity) mContext).startActivityForResult(i, REQUEST_RECORD_DETAIL);
                }
            }
        });
        // Returning false leaves the long press unconsumed by this listener.
        holder.recordItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Selected rows show a check icon on light grey, and all others show the contact icon on
        // white.
        if (recItem.getSelected()) {
            holder.imageView.setImageResource(R.drawable.ic_check_circle_black);
            holder.recordItem.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_contact);
            holder.recordItem.setBackgroundColor(Color.WHITE);
        }

        return view;
    }

    /**
     * Out-of-range positions are ignored. The list is not redrawn here, so the caller must call
     * notifyDataSetChanged.
     */
    public void setItemSelected(int position) {
        if (position >= 0 && position < getCount()) {
            RecFileData recFileData = getItem(position);
            recFileData.setSelected(true);
        }
    }

    /**
     * Only the per-item flags are cleared; long-click mode and the displayed rows are left
     * unchanged.
     */
    public void removeAllSelected() {
        for (int i = 0; i < getCount(); ++i) {
            RecFileData recFileData = getItem(i);
            recFileData.setSelected(false);
        }
    }

    /**
     * Scans every item, so with 3 of 10 records flagged it returns 3.
     */
    public int getNoSelected() {
        int count = 0;
        for (int i = 0; i < getCount(); ++i) {
            RecFileData recFileData = getItem(i);
            if (recFileData.getSelected()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The selected records are returned in adapter order, as a new list the caller may modify.
     */
    public List<RecFileData> getSelectedItems() {
        List<RecFileData> result = new ArrayList<>();
        for (int i = 0; i < getCount(); ++i) {
            RecFileData recFileData = getItem(i);
            if (recFileData.getSelected()) {
                result.add(recFileData);
            }
        }
        return result;
    }

    private class ViewHolder {
        public ImageView imageView;
        public ImageView direction;
        public TextView name;
        public TextView time;
        public TextView duration;
        public TextView date;
        public View recordItem;
    }

    /**
     * Only neighbouring items are compared. Two same-day records at positions 0 and 1 give a
     * header on row 0 only, while a day split by another day's items gets a header on each run.
     */
    private void setDateTimeView(ViewHolder holder, RecFileData recFileData, int position) {
        String tempDate = getDateFormat(Long.parseLong(recFileData.timestamp));

        // The date header is shown only for the first item of each day
        if (position > 0 && tempDate.equalsIgnoreCase(getDateFormat(Long.parseLong(getItem(position - 1).timestamp)))) {
            holder.date.setVisibility(View.GONE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(getDateFormat(Long.parseLong(recFileData.timestamp)));
        }
    }

    /**
     * Fills in the contact name in the background and sets checked on the record it gets back. The
     * row is then shown with that name, or with the number if the name is empty.
     */
    class ContactLoader extends AsyncTask<Void, Void, Void> {
        private RecFileData mRecFile;
        private TextView mTextView;
        private String mId;

        public ContactLoader(RecFileData recFile, TextView view) {
            super();
            mRecFile = recFile;
            mTextView = view;
            mId = view.getTag().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {

            mRecFile = RecordPreferences.getInstance().loadContactInfo(mRecFile);
            mRecFile.checked = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String imgTag = mTextView.getTag().toString();
            // If the row was rebound meanwhile, say the loader started at position 5 and the row
            // now shows 17, the tags "5" and "17" differ and the text is left alone.
            if (imgTag.equalsIgnoreCase(mId)) {
                if (mRecFile.contactName != null && !TextUtils.isEmpty(mRecFile.contactName)) {
                    mTextView.setText(mRecFile.contactName);
                } else {
                    mTextView.setText(mRecFile.phoneNumber);
                }
            }
        }
    }

    /**
     * Caches the duration on the record. durationLoaded marks that it was measured, duration holds
     * whole seconds and durationText holds the formatted text.
     */
    class DurationLoader extends AsyncTask<Void, Void, Void> {
        private RecFileData mRecFile;
        private TextView mTextView;
        private String mId;

        public DurationLoader(RecFileData recFile, TextView view) {
            super();
            mRecFile = recFile;
            mTextView = view;
            mId = view.getTag().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The duration is read from the file once and then stored with the record
            if (!mRecFile.durationLoaded) {
                MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.parse(mRecFile.getFilePath()));
                if (mediaPlayer != null) {
                    // getDuration gives milliseconds and integer division truncates them, so 65432
                    // ms is stored as "65".
                    mRecFile.duration = "" + mediaPlayer.getDuration() / 1000;
                    mediaPlayer.release();
                }
                // The record is marked and saved even when no player could be created, leaving
                // the duration as it was.
                mRecFile.durationLoaded = true;

                // Stores the updated record, with durationLoaded set, through RecordPreferences
                // under its file path.
                RecordPreferences.getInstance().saveData(mRecFile, mRecFile.getFilePath());
            }

            // The duration must hold digits by now, or parseLong throws on the background thread.
            mRecFile.durationText = getDurationString(Long.parseLong(mRecFile.duration));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String imgTag = mTextView.getTag().toString();
            if (imgTag.equalsIgnoreCase(mId)) {
                // The same recycling check as ContactLoader, so a late result never lands on a
                // reused row.
                mTextView.setText(mRecFile.durationText);
            }
        }
    }

    /**
     * Splits whole seconds into fields, so 3725 gives 1 h, 2 min and 5 s, which is "01:02:05".
     * Hours above 99 simply widen the first field.
     */
    private String getDurationString(long duration) {
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private String getDateFormat(long timeStamp) {
        // Gives year.month.day followed by the abbreviated weekday in the default locale,
        // uppercased. setDateTimeView compares days by this exact string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd EE");
        return dateFormat.format(new Date(timeStamp)).toUpperCase();
    }

    private String getTimeFormat(long timeStamp) {
        // 24-hour clock time in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(new Date(timeStamp));
    }
}
