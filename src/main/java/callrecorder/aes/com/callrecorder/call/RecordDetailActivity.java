/*
 * Shows one call record taken from the launching intent: the contact name or "Unknown", the
 * number, a call-direction icon, the formatted date, any saved note, and an AudioWife player bound
 * to the record file. Buttons let the user text or call the number, share the file, edit a note,
 * or open the cut editor. Upload, copy-to-favorites and delete each wait for an OK/Cancel
 * confirmation first. onCreate must call initView before filling the fields, because every later
 * step writes into the views it finds. Save, delete and a completed cut finish with RESULT_OK so
 * the caller knows the record changed.
 */
package callrecorder.aes.com.callrecorder.call;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.callrecorder.drive.DriveService;
import callrecorder.aes.com.callrecorder.drive.GoogleDriveActivity;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.ringdroid.RingdroidEditActivity;
import nl.changer.audiowife.AudioWife;

import com.multimedia.acr.callrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity to show information and provide some actions for a record item.
 *
 */
public class RecordDetailActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the caller puts the Parcelable RecFileData; onCreate finishes
     * at once when no record is found under it.
     */
    public static final String BUNDLE_RECORD_DATA = "bundle_record_date";

    private static final int ACTION_CUT = 1;
    /**
     * Tags passed to showAlertDialog; the same tag picks the confirmation message and, on OK,
     * which of uploadRecord, saveRecord or deleteRecord runs.
     */
    private static final int ACTION_SAVE = 2;
    private static final int ACTION_UPLOAD = 3;
    private static final int ACTION_DELETE = 4;

    /**
     * The record on screen, set once in onCreate and read by every listener; the note dialog
     * updates its note in place.
     */
    private RecFileData mRecFile;
    private TextView mTvDate;
    private TextView mTvName;
    private TextView mTvNumber;
    private TextView mTvRuntime;
    private TextView mTvTotalTime;
    private ImageView mIvDirection;
    private ImageView mIvMessage;
    private ImageView mIvPhone;
    private ImageView mIvDrive;
    private ImageView mIvShare;
    private ImageView mIvPlay;
    private ImageView mIvPause;
    private SeekBar mSeekBar;
    private View mNote;
    private View mCut;
    private View mSave;
    private View mDelete;
    private TextView mNoteMsg;
    /**
     * Replaced by a new dialog each time showAlertDialog runs.
     */
    private AlertDialog mAlertDialog;
    /**
     * The note dialog's cancel listener reads this field; it is assigned by create() before
     * show(), so it is set before any button can be pressed.
     */
    private AlertDialog mNoteDialog;
    private ProgressDialog mProgressDialog;

    private View.OnClickListener mMessageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "sms" scheme with the number opens a messaging app ready to compose to that
                // number; fromParts encodes the number.
                startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.fromParts("sms", mRecFile.phoneNumber, null)));
            }
        };

    private View.OnClickListener mPhoneListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // Android allows only with the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mRecFile.phoneNumber));
                startActivity(intent);
            }
        };

    private View.OnClickListener mDriveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An upload status of 1 counts as already uploaded and only shows a toast; any
                // other value asks for confirmation before uploading.
                if (mRecFile.getUploadStatus() == 1) {
                    Toast.makeText(RecordDetailActivity.this, getString(R.string.msg_record_uploaded), Toast.LENGTH_SHORT).show();
                } else {
                    showAlertDialog(ACTION_UPLOAD);
                }
            }
        };

    private View.OnClickListener mShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                // The record path is turned into a file URI and attached as the stream; the
                // chooser lets the user pick the receiving app.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + mRecFile.getFilePath()));
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_record_file)));
            }
        };

    private View.OnClickListener mNoteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoteDialog();
            }
        };

    private View.OnClickListener mCutListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(mRecFile.getFilePath());
                // The editor's result comes back through onActivityResult under
                // RingdroidEditActivity.REQUEST_EDIT.
                doActionCut(file);
            }
        };

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog(ACTION_SAVE);
            }
        };

    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog(ACTION_DELETE);
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the record data from the intent
        mRecFile = getIntent().getParcelableExtra(BUNDLE_RECORD_DATA);
        // With no record nothing can be shown; the return stops the rest of onCreate from using a
        // null mRecFile.
        if (mRecFile == null) {
            finish();

            return;
        }

        // Must come before the steps below, which fill the views found here.
        initView();

        // Show the note if it exists
        mRecFile.setNote(RecordPreferences.getInstance().getNote(mRecFile.getFilePath()));
        // The note is read from RecordPreferences using the file path as the key; a null or empty
        // note hides the note text.
        if (TextUtils.isEmpty(mRecFile.getNote())) {
            mNoteMsg.setVisibility(View.GONE);
        } else {
            mNoteMsg.setVisibility(View.VISIBLE);
            mNoteMsg.setText(mRecFile.getNote());
        }

        // Hide the save button when the record is already stored in the favorite folder
        String fileName = mRecFile.getFilePath().substring(mRecFile.getFilePath().lastIndexOf("/"));
        // fileName keeps its leading slash, so for "/rec/favorite/a.3gp" it is "/a.3gp" and the
        // check looks for "favorite/a.3gp", which matches and hides the save button.
        if (mRecFile.getFilePath().contains("favorite" + fileName)) {
            mSave.setVisibility(View.GONE);
        }

        // Show Display Name if it exists. If not, show "Unknown"
        if (TextUtils.isEmpty(mRecFile.contactName)) {
            mTvName.setText(getResources().getString(R.string.unknown));
        } else {
            mTvName.setText(mRecFile.contactName);
        }
        mTvNumber.setText(mRecFile.phoneNumber);

        // Only "inc", in any letter case, shows the incoming icon; any other value, null included,
        // shows the outgoing one, and calling equalsIgnoreCase on the literal avoids a null
        // dereference.
        if ("inc".equalsIgnoreCase(mRecFile.callType)) {
            mIvDirection.setImageResource(R.drawable.ic_call_received_black);
        } else {
            mIvDirection.setImageResource(R.drawable.ic_call_made_black);
        }

        // Show record time as a format "yyyy-MM-dd HH:mm"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The timestamp string is parsed as epoch milliseconds and formatted in the default time
        // zone; a non-numeric value throws NumberFormatException.
        String dateString = sdf.format(new Date(Long.parseLong(mRecFile.timestamp)));
        mTvDate.setText(dateString);

        // The shared AudioWife instance is set up with this file and this activity's controls;
        // onPause pauses it and onDestroy releases it.
        Uri uri = Uri.fromFile(new File(mRecFile.getFilePath()));
        // Bind the player controls to the record file
        AudioWife.getInstance().init(this, uri)
                .setPlayView(mIvPlay).setPauseView(mIvPause).setSeekBar(mSeekBar)
                .setRuntimeView(mTvRuntime).setTotalTimeView(mTvTotalTime);
    }

    private void initView() {
        // UI in the detail view
        mTvName = (TextView) findViewById(R.id.name);
        mTvNumber = (TextView) findViewById(R.id.number);
        mTvDate = (TextView) findViewById(R.id.date);
        mIvDirection = (ImageView) findViewById(R.id.direction);
        mIvMessage = (ImageView) findViewById(R.id.message);
        mIvPhone = (ImageView) findViewById(R.id.phone);
        mIvDrive = (ImageView) findViewById(R.id.drive);
        mIvShare = (ImageView) findViewById(R.id.share);
        mNote = findViewById(R.id.note);
        mCut = findViewById(R.id.cut);
        mSave = findViewById(R.id.save);
        mDelete = findViewById(R.id.delete);
        mNoteMsg = (TextView) findViewById(R.id.note_msg);
        // UI in the playing view
        mIvPlay = (ImageView) findViewById(R.id.play);
        mIvPause = (ImageView) findViewById(R.id.pause);
        mTvRuntime = (TextView) findViewById(R.id.runtime);
        mTvTotalTime = (TextView) findViewById(R.id.totaltime);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        // Set click listener for each button in the detail view
        mIvMessage.setOnClickListener(mMessageListener);
        mIvPhone.setOnClickListener(mPhoneListener);
        mIvDrive.setOnClickListener(mDriveListener);
        mIvShare.setOnClickListener(mShareListener);
        mNote.setOnClickListener(mNoteListener);
        mCut.setOnClickListener(mCutListener);
        mSave.setOnClickListener(mSaveListener);
        mDelete.setOnClickListener(mDeleteListener);

        // Built once here: a spinner that the user cannot cancel, with the "saving" message.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.saving));
    }

    @Override
    protected void onDestroy() {
        // Release the player
        AudioWife.getInstance().release();
        // The player set up in onCreate is released before the activity goes away.
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Playback is only paused here, not released, so the player stays bound to this activity's
        // controls if the user returns.
        super.onPause();

        // Stop playing whenever leave this activity
        AudioWife.getInstance().pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back button
            case android.R.id.home:
                // Finishing returns to whichever screen launched this one; returning true marks
                // the event as handled.
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back to previous activity with success result
        if (resultCode == RESULT_OK && requestCode == RingdroidEditActivity.REQUEST_EDIT) {
            // Only a completed edit from the cut editor counts; a cancelled edit or another
            // request code leaves this screen open.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void doActionCut(File file) {
        // Start RingdroidEditActivity with the given audio file
        RingdroidEditActivity.startEdit(this, file);
    }

    private void showAlertDialog(final int tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // An unknown tag leaves the message empty, and OK then does nothing.
        String title = "";
        switch (tag) {
            case ACTION_UPLOAD:
                title = getResources().getString(R.string.msg_upload_record);
                break;
            case ACTION_SAVE:
                title = getResources().getString(R.string.msg_save_record);
                break;
            case ACTION_DELETE:
                title = getResources().getString(R.string.msg_delete_record);
                break;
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
                    // The dialog is dismissed before the action runs; save and delete then finish
                    // the activity, while upload leaves it open.
                    dialog.dismiss();
                    switch (tag) {
                        case ACTION_UPLOAD:
                            uploadRecord(mRecFile);
                            break;
                        case ACTION_SAVE:
                            saveRecord(mRecFile);
                            break;
                        case ACTION_DELETE:
                            deleteRecord(mRecFile);
                            break;
                    }
                }
            };

        mAlertDialog = builder.setMessage(title)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .create();

        // The dialog closes only through its buttons or Back, not by touching outside it.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    private void showNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordDetailActivity.this);

        final EditText noteEdt = new EditText(RecordDetailActivity.this);
        LinearLayout layout = new LinearLayout(RecordDetailActivity.this);
        LinearLayout.LayoutParams noteParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        noteEdt.setLayoutParams(noteParam);

        float d = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels for the side padding; at a density of 2.0 this gives 30 px.
        int margin = (int) (15.0f * d);
        layout.setPadding(margin, 0, margin, 0);
        layout.setLayoutParams(noteParam);
        noteEdt.setLines(5);

        // An existing note is filled in for editing; otherwise a hint is shown.
        if (TextUtils.isEmpty(mRecFile.getNote())) {
            noteEdt.setHint(getString(R.string.add_your_note_here));
        } else {
            noteEdt.setText(mRecFile.getNote());
        }
        layout.addView(noteEdt);

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mNoteDialog.dismiss();
            }
        };
        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Whatever is typed is saved, even an empty string; the note view is shown now,
                // and the next onCreate hides it if the note is empty.
                String s = noteEdt.getText().toString();
                mRecFile.setNote(s);
                mNoteMsg.setVisibility(View.VISIBLE);
                mNoteMsg.setText(s);
                // Saved under the file path, the same key onCreate reads from.
                RecordPreferences.getInstance().saveNote(s, mRecFile.getFilePath());
            }
        };

        builder.setTitle(getString(R.string.note))
                .setView(layout)
                .setPositiveButton(getString(R.string.ok), saveListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener);

        mNoteDialog = builder.create();
        mNoteDialog.setCanceledOnTouchOutside(false);
        mNoteDialog.show();
    }

    /** Save a record to the Favorite folder. */
    private void saveRecord(RecFileData recFile) {
        // The task that copies the record to favorites is started, and the activity finishes with
        // RESULT_OK without waiting for it.
        new RecordFileManager.SaveFavoriteTask(this).execute(new RecFileData[]{recFile});
        setResult(RESULT_OK);
        finish();
    }

    /** Upload a record to Drive. */
    private void uploadRecord(RecFileData recFile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The Drive sign-in flag is read from the default preferences and defaults to false; if it
        // is not set, the user gets a toast and the Drive sign-in screen instead of an upload.
        boolean isSignedInDrive = prefs.getBoolean("pref_sign_in_drive", false);
        if (isSignedInDrive) {
            ArrayList<RecFileData> list = new ArrayList<>();
            list.add(recFile);
            // DriveService.startUpload takes a list, so the single record is wrapped in one.
            DriveService.startUpload(this, list);
        } else {
            Toast.makeText(this, getString(R.string.plz_log_in_drive), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, GoogleDriveActivity.class));
        }
    }

    /** Delete a record. */
    private void deleteRecord(RecFileData recFile) {
        // The file is deleted by path, then the activity finishes with RESULT_OK so the caller can
        // update its list.
        RecordFileManager.deleteFile(recFile.getFilePath());
        setResult(RESULT_OK);
        finish();
    }
}
