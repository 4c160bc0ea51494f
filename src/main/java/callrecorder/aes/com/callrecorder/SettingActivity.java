/*
 * Runs the recorder's settings screen, where each option row opens a picker dialog or a directory
 * chooser. Each choice is written at once to the default SharedPreferences and shown in that row's
 * value text. onCreate sets up the preference reader and editor, then initViews binds the rows and
 * fills every label from stored values through updateAllValues. The set* helpers follow one
 * pattern: update the label, commit the key, then dismiss the dialog held in the matching field,
 * so that field must be assigned before its radio listeners fire. Leaving by back or home sets
 * RESULT_OK when the saved language differs from MainActivity.mLanguage.
 */
package callrecorder.aes.com.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import com.multimedia.acr.callrecorder.R;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SettingActivity extends AppCompatActivity {

    /**
     * Sentinel stored in PREF_HISTORY_SIZE_KEY to mean no limit. It is matched by equality when
     * labelling and preselecting, so it must stay distinct from the listed sizes 5 to 50.
     */
    public static final int UNLIMITED_HISTORY_SIZE = 50000;

    //------ Preference Keys ---------//
    public static final String PREF_RECORD_CALLS_KEY = "pref_record_calls";
    public static final String PREF_AUDIO_SOURCE_KEY = "pref_audio_source";
    public static final String PREF_AUDIO_FORMAT_KEY = "pref_audio_format";
    public static final String PREF_THEME_KEY = "pref_theme";
    public static final String PREF_LANGUAGE_KEY = "pref_language";
    /**
     * Holds only the parent directory; the folder that is displayed and created appends a
     * callrecorder subfolder to it.
     */
    public static final String PREF_PATH_KEY = "pref_path";
    public static final String PREF_RESET_PATH_KEY = "pref_reset_path";
    public static final String PREF_HISTORY_SIZE_KEY = "pref_history_size";
    public static final String PREF_DEFAULT_MODE_KEY = "pref_default_mode";
    public static final String PREF_CURRENT_RECORD_KEY = "pref_current_record";
    public static final String PREF_AUTO_UPLOAD_KEY = "pref_auto_upload";
    public static final String PREF_SIGN_IN_DRIVE_KEY = "pref_sign_in_drive";

    /**
     * Stored in PREF_DEFAULT_MODE_KEY: record all calls, only contacts, or only unknown numbers.
     */
    public static final int MODE_ALL_CALLS = 1;
    public static final int MODE_CONTACTS = 2;
    public static final int MODE_UNKNOWN = 3;

    /**
     * Dialogs are kept in fields so that the cancel buttons and the set* helpers can dismiss them
     * after a choice; each field is replaced every time its row is opened.
     */
    private AlertDialog audioSourceDialog;
    private AlertDialog audioFormatDialog;

    /**
     * Package-private so that LanguageDialogCancelListener can dismiss it; setLanguage also
     * dismisses it before recreating the screen.
     */
    AlertDialog languageDialog;

    private AlertDialog historySizeDialog;
    private AlertDialog defaultModeDialog;

    /**
     * Reader for every lookup on this screen; writes go through preferencesEditor, and each write
     * is committed synchronously before the label or the screen changes.
     */
    private SharedPreferences preferences;
    /**
     * A single editor is reused for every write, built from the default preferences of
     * CallRecorderApp.getInstance().
     */
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Each option is a clickable row view paired with the text view that shows its current value.
     */
    private View optionAudioSourceView;
    private TextView audioSourceValueText;

    private View optionAudioFormatView;
    private TextView audioFormatValueText;

    private View optionLanguageView;
    private TextView languageValueText;

    private View optionPathView;
    private TextView pathValueText;

    private View optionHistorySizeView;
    private TextView historySizeValueText;

    private View optionDefaultModeView;
    private TextView defaultModeValueText;

    /**
     * Ids passed to setLanguage by the per-language listener classes; setLanguage turns each one
     * into a two-letter locale code, for example 14 into ru.
     */
    private final int ENGLISH_ID = 10;
    private final int SPANISH_ID = 11;
    private final int FRENCH_ID = 12;
    private final int PORTUGUESE_ID = 13;
    private final int RUSSIAN_ID = 14;
    private final int VIETNAMESE_ID = 15;
    private final int ARABIC_ID = 16;

    /**
     * Matched in onActivityResult to recognise the reply from the directory chooser.
     */
    private final int DIRECTORY_REQUEST_CODE = 99;

    /* ----------------------- LIFE CYCLE ---------------------- */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow, whose click arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setTitle(getString(R.string.setting));

        // Both preference fields must be set before initViews, because the update methods it calls
        // read from preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();

        // The click listeners are instance fields initialised at construction, so they already
        // exist when initViews attaches them.
        initViews();
    }

    /* --------------------- OPTION MENU ------------------- */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the reset action that onOptionsItemSelected handles as
        // R.id.action_reset.
        getMenuInflater().inflate(R.menu.setting_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home sets the language result before finishing, because the result only reaches the
            // caller if it is set before finish.
            case android.R.id.home:
               finishWithResultIfLanguageChanged();
                finish();
                break;

            // Reset does not finish here; the dialog's OK button finishes after writing the
            // defaults.
            case R.id.action_reset:
                showResetDialog();
                break;

            default:
                // Items not handled here fall back to the framework, which decides the returned
                // value.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the chooser's reply is handled. A resultCode of 1 is treated as a selection, and
        // any other code leaves the stored path and the label unchanged.
        if (requestCode == DIRECTORY_REQUEST_CODE) {
            if (resultCode == 1) {
                // The chosen directory is stored bare, while the label adds the subfolder as
                // updatePathText does; for example, /sdcard/Music is shown as
                // /sdcard/Music/callrecorder.
                String path = intent.getStringExtra("selected_dir");
                pathValueText.setText(path + File.separator + "callrecorder");
                preferencesEditor.putString(PREF_PATH_KEY, path);
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sets RESULT_OK only when the saved language differs from MainActivity.mLanguage, so the caller can
     * tell a restart is needed. If the language is unchanged, the result is left as it was.
     */
    private  void finishWithResultIfLanguageChanged(){
        // Falls back to en when nothing was saved, so an unset preference compared with an en
        // MainActivity.mLanguage sets no result.
        String lang = preferences.getString(PREF_LANGUAGE_KEY,"en");
        if(!lang.equals(MainActivity.mLanguage)){
            setResult(Activity.RESULT_OK);
        }

    }
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so it is delivered
        // with the finish.
        finishWithResultIfLanguageChanged();
        super.onBackPressed();
    }

    /* --------------------- INIT & UPDATE UI ------------------- */
    private void showResetDialog() {
        // This confirmation dialog can only be closed by OK or Cancel, because
        // setCancelable(false) stops back and outside touches from dismissing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_reset_all_setting))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // The language is reset to the language of the current resource
                        // configuration, not to a fixed code, so it matches whatever the screen
                        // shows at that moment.
                        Configuration config = getResources().getConfiguration();
                        Locale myLocale = config.locale;

                        // The values written here are the same fallbacks that the update methods
                        // use when a key is missing: MIC, THREE_GPP, DEFAULT_PATH, 50 and
                        // MODE_ALL_CALLS.
                        preferencesEditor.putInt(PREF_AUDIO_SOURCE_KEY, MediaRecorder.AudioSource.MIC);
                        preferencesEditor.putInt(PREF_AUDIO_FORMAT_KEY, MediaRecorder.OutputFormat.THREE_GPP);
                        preferencesEditor.putString(PREF_LANGUAGE_KEY, myLocale.getLanguage());
                        preferencesEditor.putString(PREF_PATH_KEY, RecordFileManager.DEFAULT_PATH);
                        preferencesEditor.putInt(PREF_HISTORY_SIZE_KEY, 50);
                        preferencesEditor.putInt(PREF_DEFAULT_MODE_KEY, MODE_ALL_CALLS);

                        preferencesEditor.commit();

                        // Refreshes the labels from the committed values so that they match
                        // storage while the screen closes.
                        updateAllValues();

                        // Closes without calling finishWithResultIfLanguageChanged, so this path
                        // sets no result of its own.
                        finish();


                    }
                }).setCancelable(false);

        AlertDialog resetDialog = builder.create();
        resetDialog.show();
    }

    private void initViews() {

        //Audio source
        optionAudioSourceView = findViewById(R.id.option_audio_source);
        audioSourceValueText = (TextView) findViewById(R.id.source_value);

        //Audio format
        optionAudioFormatView = findViewById(R.id.option_audio_format);
        audioFormatValueText = (TextView) findViewById(R.id.format_value);

        //Language
        optionLanguageView = findViewById(R.id.option_language);
        languageValueText = (TextView) findViewById(R.id.language_value);

        //Path
        optionPathView = findViewById(R.id.option_path);
        pathValueText = (TextView) findViewById(R.id.path_value);

        //History size
        optionHistorySizeView = findViewById(R.id.option_history_size);
        historySizeValueText = (TextView) findViewById(R.id.size_value);

        //Default mode
        optionDefaultModeView = findViewById(R.id.option_default_mode);
        defaultModeValueText = (TextView) findViewById(R.id.default_value);

        // Every row reacts to a click on the whole row view, not only on its value text.
        optionAudioSourceView.setOnClickListener(audioSourceClickListener);
        optionAudioFormatView.setOnClickListener(audioFormatClickListener);
        optionLanguageView.setOnClickListener(languageClickListener);
        optionPathView.setOnClickListener(pathClickListener);
        optionHistorySizeView.setOnClickListener(historySizeClickListener);
        optionDefaultModeView.setOnClickListener(defaultModeClickListener);

        // Must come after all findViewById calls, because each updater writes into one of these
        // text views.
        updateAllValues();
    }

    /**
     * Each updater reads only its own key, so their order does not affect the result.
     */
    private void updateAllValues() {
        updateAudioSourceText();
        updateAudioFormatText();
        updateLanguageText();
        updatePathText();
        updateHistorySizeText();
        updateDefaultModeText();
    }

    private void updateAudioSourceText() {
        // A stored value that is not one of the four sources reaches the default case and shows
        // mic, the same as an unset key.
        switch (preferences.getInt(PREF_AUDIO_SOURCE_KEY, MediaRecorder.AudioSource.MIC)) {
            case MediaRecorder.AudioSource.MIC:
                audioSourceValueText.setText(getString(R.string.mic));
                break;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                audioSourceValueText.setText(getString(R.string.voice_uplink));
                break;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                audioSourceValueText.setText(getString(R.string.voice_downlink));
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                audioSourceValueText.setText(getString(R.string.voice_call));
                break;
            default:
                audioSourceValueText.setText(getString(R.string.mic));
        }
    }

    private void updateAudioFormatText() {
        // An unrecognised stored format leaves the label as it was, since the default case sets
        // nothing.
        switch (preferences.getInt(PREF_AUDIO_FORMAT_KEY, MediaRecorder.OutputFormat.THREE_GPP)) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                audioFormatValueText.setText(getString(R.string.three_gpp));
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                audioFormatValueText.setText(getString(R.string.mpeg_4));
                break;
            case MediaRecorder.OutputFormat.RAW_AMR:
                audioFormatValueText.setText(getString(R.string.raw_amr));
                break;
            default:
                break;
        }
    }

    private void updateLanguageText() {
        String language = preferences.getString(PREF_LANGUAGE_KEY, "en");
        Configuration config = getResources().getConfiguration();
        // The label shows the resource configuration's locale, named in the JVM default locale;
        // both setLanguage and showLanguageDialog change that default.
        Locale myLocale = config.locale;
        languageValueText.setText(myLocale.getDisplayLanguage());
    }

    private void updatePathText() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Builds the full folder path by appending the subfolder to the stored parent, for example
        // DEFAULT_PATH followed by /callrecorder.
        String path = preferences.getString(
                PREF_PATH_KEY ,
                RecordFileManager.DEFAULT_PATH
        ) + File.separator + "callrecorder";

        File file = new File(path);
        // mkdir creates only the last folder and its boolean result is ignored, so a folder that
        // already exists, or one that cannot be made, raises no error here.
        file.mkdir();

        pathValueText.setText(path);
    }

    private void updateHistorySizeText() {
        // Uses the same default of 50 as the reset. The sentinel shows the unlimited string and
        // any other number shows its decimal text, so 20 shows 20.
        int size = preferences.getInt(PREF_HISTORY_SIZE_KEY, 50);

        if(size == UNLIMITED_HISTORY_SIZE) {
            historySizeValueText.setText(getResources().getString(R.string.size_unlimited));
        } else {
            historySizeValueText.setText(size + "");
        }
    }

    private void updateDefaultModeText() {
        // Values outside the three modes reach the empty default and leave the label untouched.
        switch (preferences.getInt(PREF_DEFAULT_MODE_KEY, MODE_ALL_CALLS)) {
            case MODE_ALL_CALLS:
                defaultModeValueText.setText(getString(R.string.all_call));
                break;
            case MODE_CONTACTS:
                defaultModeValueText.setText(getString(R.string.contacts));
                break;
            case MODE_UNKNOWN:
                defaultModeValueText.setText(getString(R.string.unknown));
                break;
            default:
        }
    }

    /* --------------------- EVENT ---------------------------*/
    private View.OnClickListener audioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new dialog is built from dialog_audio_source on every click. It preselects the
            // stored source, then attaches the radio listeners.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.dialog_audio_source, null);
            builder.setView(convertView);

            RadioButton micRadio = (RadioButton) convertView.findViewById(R.id.source_mic);
            RadioButton voiceRadio = (RadioButton) convertView.findViewById(R.id.source_call);
            RadioButton uplinkRadio = (RadioButton) convertView.findViewById(R.id.source_uplink);
            RadioButton downlinkRadio = (RadioButton) convertView.findViewById(R.id.source_downlink);

            // The stored button is checked before any listener is attached, so preselection
            // neither calls setAudioSource nor tries to dismiss a dialog that has not been created
            // yet.
            switch (preferences.getInt(PREF_AUDIO_SOURCE_KEY, MediaRecorder.AudioSource.MIC)) {
                case MediaRecorder.AudioSource.MIC:
                    micRadio.setChecked(true);
                    break;
                case MediaRecorder.AudioSource.VOICE_CALL:
                    voiceRadio.setChecked(true);
                    break;
                case MediaRecorder.AudioSource.VOICE_UPLINK:
                    uplinkRadio.setChecked(true);
                    break;
                case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                    downlinkRadio.setChecked(true);
                    break;
            }
            // When the selection moves, both buttons fire; only the newly checked one passes the
            // isChecked test. Tapping the already-checked button fires nothing, so the dialog
            // stays open.
            micRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioSource(MediaRecorder.AudioSource.MIC);
                    }
                }
            });
            voiceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    }
                }
            });
            uplinkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
                    }
                }
            });
            downlinkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                    }
                }
            });

            builder.setTitle(getString(R.string.audio_source))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses through the field, which create assigns before show, so
                            // the field is set by the time this button can be pressed.
                            audioSourceDialog.dismiss();
                        }
                    });
                    // The field must be assigned before show, because setAudioSource dismisses the
                    // dialog through it.
                    audioSourceDialog = builder.create();
                    // Outside touches are ignored, so the dialog closes only on a choice, on
                    // Cancel, or on back.
                    audioSourceDialog.setCanceledOnTouchOutside(false);
                    audioSourceDialog.show();
        }
    };

    private View.OnClickListener audioFormatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Built the same way as the audio source dialog: a fresh layout, preselection first,
            // then listeners, so the initial check stores nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.dialog_audio_format, null);
            builder.setView(convertView);

            RadioButton threeGPPRadio = (RadioButton) convertView.findViewById(R.id.format_three_gpp);
            RadioButton mpegRadio = (RadioButton) convertView.findViewById(R.id.format_mpeg_4);
            RadioButton amrRadio = (RadioButton) convertView.findViewById(R.id.format_raw);

            // A stored format other than the three listed leaves every radio button unchecked.
            switch (preferences.getInt(PREF_AUDIO_FORMAT_KEY, MediaRecorder.OutputFormat.THREE_GPP)) {
                case MediaRecorder.OutputFormat.THREE_GPP:
                    threeGPPRadio.setChecked(true);
                    break;
                case MediaRecorder.OutputFormat.MPEG_4:
                    mpegRadio.setChecked(true);
                    break;
                case MediaRecorder.OutputFormat.RAW_AMR:
                    amrRadio.setChecked(true);
                    break;
            }

            threeGPPRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    }
                }
            });
            mpegRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioFormat(MediaRecorder.OutputFormat.MPEG_4);
                    }
                }
            });
            amrRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setAudioFormat(MediaRecorder.OutputFormat.RAW_AMR);
                    }
                }
            });

            builder.setTitle(getString(R.string.audio_format))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioFormatDialog.dismiss();
                        }
                    });
                    // setAudioFormat dismisses through this field, so it is assigned before the
                    // dialog can be shown.
                    audioFormatDialog = builder.create();
                    audioFormatDialog.setCanceledOnTouchOutside(false);
                    audioFormatDialog.show();
        }
    };

    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the list built in showLanguageDialog, which saves the choice itself rather
            // than going through setLanguage.
            showLanguageDialog();
        }
    };

    private View.OnClickListener pathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser is configured to allow read-only directories and to let the user rename
            // a new folder, whose suggested name is DirChooserSample.
            final Intent chooserIntent = new Intent(SettingActivity.this, DirectoryChooserActivity.class);
            DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("DirChooserSample")
                    .allowReadOnlyDirectory(true)
                    .allowNewDirectoryNameModification(true)
                    .build();

            chooserIntent.putExtra("config", config);
            // The chosen directory comes back in onActivityResult under DIRECTORY_REQUEST_CODE.
            startActivityForResult(chooserIntent, DIRECTORY_REQUEST_CODE);

        }
    };

    private View.OnClickListener historySizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Built the same way as the other pickers: a fresh layout, the stored size
            // preselected, then the listeners.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.dialog_history_size, null);
            builder.setView(convertView);

            RadioButton size5Radio = (RadioButton) convertView.findViewById(R.id.size_5);
            RadioButton size10Radio = (RadioButton) convertView.findViewById(R.id.size_10);
            RadioButton size20Radio = (RadioButton) convertView.findViewById(R.id.size_20);
            RadioButton size30Radio = (RadioButton) convertView.findViewById(R.id.size_30);
            RadioButton size40Radio = (RadioButton) convertView.findViewById(R.id.size_40);
            RadioButton size50Radio = (RadioButton) convertView.findViewById(R.id.size_50);
            RadioButton sizeUnlimitedRadio = (RadioButton) convertView.findViewById(R.id.size_unlimited);

            // A stored size outside 5, 10, 20, 30, 40, 50 and the sentinel leaves every button
            // unchecked.
            switch (preferences.getInt(PREF_HISTORY_SIZE_KEY, 50)) {
                case 5:
                    size5Radio.setChecked(true);
                    break;
                case 10:
                    size10Radio.setChecked(true);
                    break;
                case 20:
                    size20Radio.setChecked(true);
                    break;
                case 30:
                    size30Radio.setChecked(true);
                    break;
                case 40:
                    size40Radio.setChecked(true);
                    break;
                case 50:
                    size50Radio.setChecked(true);
                    break;
                case UNLIMITED_HISTORY_SIZE:
                    sizeUnlimitedRadio.setChecked(true);
                    break;
            }

            size5Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(5);
                    }
                }
            });

            size10Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(10);
                    }
                }
            });

            size20Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(20);
                    }
                }
            });

            size30Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(30);
                    }
                }
            });

            size40Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(40);
                    }
                }
            });

            size50Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        setHistorySize(50);
                    }
                }
            });

            sizeUnlimitedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        // Unlimited is stored as the 50000 sentinel, so anything reading this key
                        // receives an ordinary int.
                        setHistorySize(UNLIMITED_HISTORY_SIZE);
                    }
                }
            });

            builder.setTitle(getString(R.string.history_size))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            historySizeDialog.dismiss();
                        }
                    });
            // setHistorySize dismisses through this field, so it must be assigned before the
            // dialog is shown.
            historySizeDialog = builder.create();
            historySizeDialog.setCanceledOnTouchOutside(false);
            historySizeDialog.show();
        }
    };

    private View.OnClickListener defaultModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A fresh dialog is built for each click; preselection again happens before listeners
            // are attached, so opening it stores nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.dialog_default_mode, null);
            builder.setView(convertView);

            RadioButton allCallRadio = (RadioButton) convertView.findViewById(R.id.all_calls);
            RadioButton contactsRadio = (RadioButton) convertView.findViewById(R.id.contacts);
            RadioButton unknownRadio = (RadioButton) convertView.findViewById(R.id.unknown);

            // A stored mode outside 1 to 3 leaves all three buttons unchecked.
            switch (preferences.getInt(PREF_DEFAULT_MODE_KEY, MODE_ALL_CALLS)) {
                case MODE_ALL_CALLS:
                    allCallRadio.setChecked(true);
                    break;
                case MODE_CONTACTS:
                    contactsRadio.setChecked(true);
                    break;
                case MODE_UNKNOWN:
                    unknownRadio.setChecked(true);
                    break;
            }

            allCallRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setDefaultMode(MODE_ALL_CALLS);
                    }
                }
            });

            contactsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setDefaultMode(MODE_CONTACTS);
                    }
                }
            });

            unknownRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setDefaultMode(MODE_UNKNOWN);
                    }
                }
            });

            builder.setTitle(getString(R.string.default_mode))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            defaultModeDialog.dismiss();
                        }
                    });
            // setDefaultMode dismisses through this field, so it is assigned before show.
            defaultModeDialog = builder.create();
            defaultModeDialog.setCanceledOnTouchOutside(false);
            defaultModeDialog.show();
        }
    };

    /* -------------------  SUPPORT METHODS ---------------------*/

    //Audio source
    private void setAudioSource(int source) {
        // Labels the four named sources; DEFAULT changes no label, but, like any other value, it
        // is still stored below.
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                break;
            case MediaRecorder.AudioSource.MIC:
                audioSourceValueText.setText(getString(R.string.mic));
                break;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                audioSourceValueText.setText(getString(R.string.voice_uplink));
                break;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                audioSourceValueText.setText(getString(R.string.voice_downlink));
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                audioSourceValueText.setText(getString(R.string.voice_call));
                break;
        }
        preferencesEditor.putInt(PREF_AUDIO_SOURCE_KEY, source);
        preferencesEditor.commit();

        // Dismisses through the field, so this method is only reachable while audioSourceDialog
        // has been created.
        audioSourceDialog.dismiss();
    }

    //Audio format
    private void setAudioFormat(int format) {
        // Unlisted formats change no label but are still committed, followed by a dismiss through
        // audioFormatDialog.
        switch (format) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                audioFormatValueText.setText(getString(R.string.three_gpp));
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                audioFormatValueText.setText(getString(R.string.mpeg_4));
                break;
            case MediaRecorder.OutputFormat.RAW_AMR:
                audioFormatValueText.setText(getString(R.string.raw_amr));
                break;
        }
        preferencesEditor.putInt(PREF_AUDIO_FORMAT_KEY, format);
        preferencesEditor.commit();

        audioFormatDialog.dismiss();
    }

    //Language
    final void setLanguage(int languageId) {
        Locale locale;
        // Starts as en so that an unknown id stores en, just as the default case applies an en
        // locale; the label is left unchanged in that case.
        String localeKey = "en";
        // Maps ids 10 to 16 to codes; for example, 12 gives the French label, the key fr, and a fr
        // locale.
        switch (languageId) {
            case ENGLISH_ID:
                languageValueText.setText(getString(R.string.english));
                localeKey = "en";
                locale = new Locale("en");
                break;
            case SPANISH_ID:
                languageValueText.setText(getString(R.string.spanish));
                localeKey = "es";
                locale = new Locale("es");
                break;
            case FRENCH_ID:
                languageValueText.setText(getString(R.string.french));
                localeKey = "fr";
                locale = new Locale("fr");
                break;
            case PORTUGUESE_ID:
                languageValueText.setText(getString(R.string.portuguese));
                localeKey = "pt";
                locale = new Locale("pt");
                break;
            case RUSSIAN_ID:
                languageValueText.setText(getString(R.string.russian));
                localeKey = "ru";
                locale = new Locale("ru");
                break;
            case VIETNAMESE_ID:
                languageValueText.setText(getString(R.string.vietnamese));
                localeKey = "vi";
                locale = new Locale("vi");
                break;
            case ARABIC_ID:
                languageValueText.setText(getString(R.string.arabic));
                localeKey = "ar";
                locale = new Locale("ar");
                break;
            default:
                locale = new Locale("en");
                break;
        }
        // Sets both the JVM default and the base context's resource configuration, so new string
        // lookups and display names follow the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Committed before recreate, so the rebuilt screen reads the new language.
        preferencesEditor.putString(PREF_LANGUAGE_KEY, localeKey);
        preferencesEditor.commit();

        // languageDialog is dismissed without a null check, so it must hold a dialog whenever this
        // runs.
        languageDialog.dismiss();

        // recreate rebuilds the activity; onCreate and initViews then reload the labels from the
        // saved preferences.
        recreate();
    }

    //History size
    private void setHistorySize(int size) {
        // Labels the same way as updateHistorySize text, so the sentinel shows the unlimited
        // string and, for example, 40 shows 40.
        if(size == UNLIMITED_HISTORY_SIZE) {
            historySizeValueText.setText(getResources().getString(R.string.size_unlimited));
        } else {
            historySizeValueText.setText(size + "");
        }
        preferencesEditor.putInt(PREF_HISTORY_SIZE_KEY, size);
        preferencesEditor.commit();

        // Dismisses through historySizeDialog, which its click listener assigns before show.
        historySizeDialog.dismiss();
    }

    //Default mode
    private void setDefaultMode(int mode) {
        // A mode outside the three constants changes no label but is still committed.
        switch (mode) {
            case MODE_ALL_CALLS:
                defaultModeValueText.setText(getString(R.string.all_call));
                break;
            case MODE_CONTACTS:
                defaultModeValueText.setText(getString(R.string.contacts));
                break;
            case MODE_UNKNOWN:
                defaultModeValueText.setText(getString(R.string.unknown));
                break;
        }
        preferencesEditor.putInt(PREF_DEFAULT_MODE_KEY, mode);
        preferencesEditor.commit();
        defaultModeDialog.dismiss();
    }

    private void showLanguageDialog() {
        // Any exception while building or showing the dialog is printed and swallowed, leaving the
        // screen unchanged.
        try {

            // Entries are locale codes, because each one is passed to new Locale below to produce
            // a display name.
            final String[] languages = getResources().getStringArray
                    (R.array.entries_list_language);

            // items runs parallel to languages, so a tapped row's index picks the matching code.
            String[] items = new String[languages.length];

            // Uses the same key as PREF_LANGUAGE_KEY. Setting the default first makes every entry
            // be named in the saved language, for example in Russian when ru is saved.
            Locale.setDefault(new Locale(preferences.getString("pref_language", "en")));

            for (int i = 0; i < languages.length; i++) {

                String language = new Locale(languages[i]).getDisplayLanguage();

                items[i] = language;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle(getString(R.string.language));

            // The single-choice row layout is used, but no row is preselected, and a tap closes
            // the dialog through the adapter listener.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingActivity.this, android.R.layout.select_dialog_singlechoice,
                    items);

            builder.setNegativeButton(getResources().getString(R.string.progress_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // which is the tapped row's position, used directly as an index into languages.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {

                        // apply writes to disk in the background, unlike the commits used
                        // elsewhere, but later reads in this process already see the new value.
                        preferences.edit().putString("pref_language", languages[which]).apply();
                        LocaleHelper.applyLocale(languages[which], getBaseContext());

                    } catch (Exception e) {
                        // On any failure the saved language falls back to en, and en is applied in
                        // its place.
                        preferences.edit().putString("pref_language", "en").apply();
                        LocaleHelper.applyLocale("en",getBaseContext());
                        e.printStackTrace();
                    }

                    // Restarting with the same intent rebuilds the screen under the new locale.
                    // The restarted screen answers MainActivity in this one's place, so its back
                    // or home result can ask MainActivity to recreate in the new language.
                    startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                    // finish removes this instance so that only the restarted copy remains.
                    finish();
                }
            });

            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
