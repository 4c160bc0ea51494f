package callrecorder.aes.com.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;

/**
 * One recording (see RecordFileManager and RecordPreferences): timestamp is the start time in ms,
 * callType "inc" or "out", duration the length in whole seconds, durationText the same formatted,
 * durationLoaded whether the duration was measured from the file, fileType the file type and length
 * the file size.
 */
public class RecFileData implements Parcelable {
    private static final String SEPARATOR = ";";

    public String phoneNumber = "";
    public String timestamp = "";
    public String callType = "";
    public String duration = "";
    public String durationText = "";
    public boolean durationLoaded;
    public File file;
    public String note = "";
    public String fileName = "";
    public String contactName = "";
    public String contactId = "";
    public String fileType = "";
    public int length;
    /** Uploaded to Google Drive; getUploadStatus() gives it as 1 or 0. */
    public boolean cloudSynced;
    /** Contact looked up. */
    public boolean checked;
    /** Chosen in selection mode. */
    public boolean selected;
    private String filePath = "";

    public RecFileData() {
    }

    /**
     * Reads the text that toString() writes. The note and the path are kept under keys of their
     * own, so they are not part of it.
     */
    public RecFileData(String chunk) {
        String[] f = chunk.split(SEPARATOR, -1);
        phoneNumber = f[0];
        timestamp = f[1];
        callType = f[2];
        duration = f[3];
        durationText = f[4];
        fileName = f[5];
        contactName = f[6];
        contactId = f[7];
        fileType = f[8];
        length = Integer.parseInt(f[9]);
        durationLoaded = Boolean.parseBoolean(f[10]);
        cloudSynced = Boolean.parseBoolean(f[11]);
        checked = Boolean.parseBoolean(f[12]);
    }

    protected RecFileData(Parcel in) {
        this(in.readString());
        note = in.readString();
        filePath = in.readString();
        selected = in.readInt() == 1;
    }

    /**
     * The fields RecordPreferences stores, ';'-separated; the last ones are never empty, so
     * String.split keeps them all.
     */
    @Override
    public String toString() {
        return phoneNumber + SEPARATOR + timestamp + SEPARATOR + callType + SEPARATOR + duration
                + SEPARATOR + durationText + SEPARATOR + fileName + SEPARATOR + contactName + SEPARATOR
                + contactId + SEPARATOR + fileType + SEPARATOR + length + SEPARATOR + durationLoaded
                + SEPARATOR + cloudSynced + SEPARATOR
                + checked;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationLoaded(boolean durationLoaded) {
        this.durationLoaded = durationLoaded;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getUploadStatus() {
        return cloudSynced ? 1 : 0;
    }

    public void setUploadStatus(int status) {
        cloudSynced = status == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
        dest.writeString(note);
        dest.writeString(filePath);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<RecFileData> CREATOR = new Creator<RecFileData>() {
        @Override
        public RecFileData createFromParcel(Parcel in) {
            return new RecFileData(in);
        }

        @Override
        public RecFileData[] newArray(int size) {
            return new RecFileData[size];
        }
    };

    /**
     * Newest first: file names start with the recording's date and time.
     */
    public static class FileNameComparator implements Comparator<RecFileData> {
        @Override
        public int compare(RecFileData lhs, RecFileData rhs) {
            return new File(rhs.getFilePath()).getName().compareTo(new File(lhs.getFilePath()).getName());
        }
    }
}
