// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder picker: lists the Drive folder and its subfolders and answers with the tapped one's
 * {@link DriveId} in {@link OpenFileActivityBuilder#EXTRA_RESPONSE_DRIVE_ID}.
 */
public class FolderPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private final List<File> folders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File root = new File(getFilesDir(), DriveApi.ROOT_FOLDER);
        root.mkdirs();
        folders.add(root);
        List<String> names = new ArrayList<>();
        names.add(root.getName());
        // Only one level of subfolders is listed; Drive's own picker lets the user browse the
        // whole tree.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                    names.add(root.getName() + File.separator + child.getName());
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DriveId driveId = new DriveId(folders.get(position).getAbsolutePath());
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, driveId));
        finish();
    }
}
