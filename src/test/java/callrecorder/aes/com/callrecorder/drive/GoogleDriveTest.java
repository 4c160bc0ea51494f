package callrecorder.aes.com.callrecorder.drive;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.TestRecords;
import callrecorder.aes.com.callrecorder.call.RecordDetailActivity;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.FolderPickerActivity;
import com.multimedia.acr.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each DriveId here wraps a local folder path under files/drive, so an upload shows up as a file
 * in that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder ids are kept in a preferences file named after the package, not in the default
     * preferences.
     */
    private final SharedPreferences folderPrefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private final File drive = new File(app.getFilesDir(), "drive");

    /** Idles the main looper while AsyncTasks work in the background, until done holds. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // This polls at most 1000 rounds of 10 ms, about 10 s in all.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The test fails if the condition never held within that time.
        assertTrue(done.call());
    }

    /** Signed in with folder picked, as GoogleDriveActivity saves them. */
    private void signIn(File folder) {
        folder.mkdirs();
        // The resource id is the folder's absolute path, which later asserts compare against.
        DriveId id = new DriveId(folder.getAbsolutePath());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_sign_in_drive", true).commit();
        folderPrefs.edit().putString("DRIVE_FOLDER_ENCODE_ID", id.encodeToString()).putString("DRIVE_FOLDER_RES_ID", id.getResourceId()).commit();
    }

    /**
     * Runs the DriveService started last until it stops itself. Its start command comes before the
     * connect callback that onCreate posts, as on a phone (the service controller would idle between).
     */
    private void runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        final DriveService service = Robolectric.buildService(DriveService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        // The service stopping itself marks the end of its work.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the dialog's click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordDetailActivity detail(File record) {
        RecFileData data = RecordPreferences.getInstance().getData(record.getAbsolutePath());
        return Robolectric.buildActivity(RecordDetailActivity.class, new Intent(app, RecordDetailActivity.class)
                .putExtra(RecordDetailActivity.BUNDLE_RECORD_DATA, data)).setup().get();
    }

    @Test
    public void signInSavesPickedFolderAndSignOutClearsIt() throws Exception {
        File picked = new File(drive, "Calls");
        picked.mkdirs();
        GoogleDriveActivity activity = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        // Idling lets the sign-in flow post its folder-picker request.
        shadowOf(Looper.getMainLooper()).idle();

        RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        Activity picker = Robolectric.buildActivity(FolderPickerActivity.class,
                shadowOf(sender.getPendingIntent()).getSavedIntent()).setup().get();
        ListView folders = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picked row must resolve to the "Calls" folder, which the asserts below check.
        folders.performItemClick(null, 1, 1);
        // The picker's result is delivered as if the system had returned it.
        shadowOf(activity).callOnActivityResult(GoogleDriveActivity.REQUEST_CODE_OPENER, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());

        assertEquals(picked.getAbsolutePath(), folderPrefs.getString("DRIVE_FOLDER_RES_ID", null));
        assertEquals(picked.getAbsolutePath(), DriveId.decodeFromString(folderPrefs.getString("DRIVE_FOLDER_ENCODE_ID", null)).getResourceId());
        assertEquals("Log out", ((TextView) activity.findViewById(R.id.login)).getText().toString());

        // A second click on the same button signs out.
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so a missing key would also fail this assert.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_sign_in_drive", true));
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void uploadAllCopiesRecordsAndMarksThemThenSaysAllUploaded() throws Exception {
        File folder = new File(drive, "Calls");
        signIn(folder);
        File first = TestRecords.callRecord(app, "5551234", 5);
        File second = TestRecords.callRecord(app, "5556789", 7);
        GoogleDriveActivity activity = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();

        activity.findViewById(R.id.btn_sync).performClick();
        clickOk();
        // The records to send are gathered in the background before the service is started, so the
        // test waits for that start.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
        for (File record : new File[]{first, second}) {
            assertTrue(new File(folder, record.getName()).exists());
            // Status 1 marks a record as uploaded.
            assertEquals(1, RecordPreferences.getInstance().getData(record.getAbsolutePath()).getUploadStatus());
        }

        // On a second pass nothing is pending, so only the toast appears and no service is
        // started.
        activity.findViewById(R.id.btn_sync).performClick();
        clickOk();
        idleUntil(() -> "All records are uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void autoUploadSwitchSetsAndCancelsHalfHourAlarm() {
        GoogleDriveActivity activity = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        activity.findViewById(R.id.enable_auto).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms, which is half an hour.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_auto_upload", false));

        activity.findViewById(R.id.enable_auto).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        // The default is true, so the key must really be stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_auto_upload", true));
    }

    @Test
    public void alarmPassStartsDriveServiceWithOnlyRecordsNotUploaded() throws Exception {
        File uploaded = TestRecords.callRecord(app, "5551234", 5);
        File fresh = TestRecords.callRecord(app, "5556789", 7);
        RecFileData data = RecordPreferences.getInstance().getData(uploaded.getAbsolutePath());
        // Marking this record as uploaded must keep it out of the next pass.
        data.setUploadStatus(1);
        RecordPreferences.getInstance().saveData(data, uploaded.getAbsolutePath());

        new AlarmBroadcastReceiver().onReceive(app, new Intent(app, AlarmBroadcastReceiver.class));
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

        // "bundle list records" is the extra key that carries the upload list.
        ArrayList<RecFileData> records = shadowOf(app).getNextStartedService()
                .getParcelableArrayListExtra("bundle list records");
        assertEquals(1, records.size());
        assertEquals(fresh.getAbsolutePath(), records.get(0).getFilePath());
    }

    @Test
    public void serviceMakesAppFolderWhenSavedFolderIsGone() throws Exception {
        File gone = new File(drive, "Gone");
        signIn(gone);
        // The folder is deleted after signing in, so the saved ids point to a folder that no
        // longer exists.
        gone.delete();
        File record = TestRecords.callRecord(app, "5551234", 5);
        ArrayList<RecFileData> records = new ArrayList<>();
        records.add(RecordPreferences.getInstance().getData(record.getAbsolutePath()));

        DriveService.startUpload(app, records);
        runStartedService();

        // The fallback "Call Recorder" folder is made directly under the drive root.
        File made = new File(drive, "Call Recorder");
        assertTrue(new File(made, record.getName()).exists());
        // The saved id is replaced with the new folder's path.
        assertEquals(made.getAbsolutePath(), folderPrefs.getString("DRIVE_FOLDER_RES_ID", null));
    }

    @Test
    public void detailUploadsOneRecordAndThenSaysItIsUploaded() throws Exception {
        File folder = new File(drive, "Calls");
        signIn(folder);
        File record = TestRecords.callRecord(app, "5551234", 5);
        File other = TestRecords.callRecord(app, "5556789", 7);

        detail(record).findViewById(R.id.drive).performClick();
        clickOk();
        runStartedService();
        assertTrue(new File(folder, record.getName()).exists());
        // Only the record opened in detail is uploaded.
        assertFalse(new File(folder, other.getName()).exists());

        // A fresh detail screen reloads the stored data, which now has the uploaded mark.
        detail(record).findViewById(R.id.drive).performClick();
        assertEquals("This record is already uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailUploadWhileSignedOutOpensGoogleDrive() throws Exception {
        RecordDetailActivity activity = detail(TestRecords.callRecord(app, "5551234", 5));
        activity.findViewById(R.id.drive).performClick();
        // While signed out, confirming opens GoogleDriveActivity and starts no upload.
        clickOk();

        assertEquals(GoogleDriveActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
