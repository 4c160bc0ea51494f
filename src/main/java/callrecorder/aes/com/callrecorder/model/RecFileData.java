package callrecorder.aes.com.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;

/**
 * One recording. Several fields carry something other than their names say (see RecordFileManager
 * and RecordPreferences): name is the phone number, timestamp the start time in ms, title "inc" or
 * "out", contactName the duration in whole seconds, phoneNumber the formatted duration, outgoing
 * whether the duration was measured, createdTime the note, duration the file name, sizeText the
 * contact's display name, note the contact id, info the file type and length the file size.
 */
public class RecFileData implements Parcelable {
    private static final String SEPARATOR = ";";

    public String name = "";
    public String timestamp = "";
    public String title = "";
    public String contactName = "";
    public String phoneNumber = "";
    public boolean outgoing;
    public File file;
    public String createdTime = "";
    public String duration = "";
    public String sizeText = "";
    public String note = "";
    public String info = "";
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
        name = f[0];
        timestamp = f[1];
        title = f[2];
        contactName = f[3];
        phoneNumber = f[4];
        duration = f[5];
        sizeText = f[6];
        note = f[7];
        info = f[8];
        length = Integer.parseInt(f[9]);
        outgoing = Boolean.parseBoolean(f[10]);
        cloudSynced = Boolean.parseBoolean(f[11]);
        checked = Boolean.parseBoolean(f[12]);
    }

    protected RecFileData(Parcel in) {
        this(in.readString());
        createdTime = in.readString();
        filePath = in.readString();
        selected = in.readInt() == 1;
    }

    /**
     * The fields RecordPreferences stores, ';'-separated; the last ones are never empty, so
     * String.split keeps them all.
     */
    @Override
    public String toString() {
        return name + SEPARATOR + timestamp + SEPARATOR + title + SEPARATOR + contactName + SEPARATOR
                + phoneNumber + SEPARATOR + duration + SEPARATOR + sizeText + SEPARATOR + note + SEPARATOR
                + info + SEPARATOR + length + SEPARATOR + outgoing + SEPARATOR + cloudSynced + SEPARATOR
                + checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getNote() {
        return note;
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
        dest.writeString(createdTime);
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
