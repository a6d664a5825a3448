/*
 * Lets the user edit the workday calendar settings and save or discard them. onCreate loads a
 * CalendarSettings store and copies it into the widgets: seven weekday checkboxes, three spinners
 * listing the device's visible calendars by name, and three prefix fields. Index i of each ID
 * array pairs with index i of the matching store array. onClickDone copies the widgets back, looks
 * up each chosen calendar's ID by name, writes everything to the default shared preferences and
 * finishes; onClickCancel finishes without writing.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.prefs.CalendarSettings;

/**
 * 設定画面を管理するアクティビティ。
 */
public class SettingsActivity extends AppCompatActivity {

    /** 曜日選択のチェックボックス。日から土の順。 */
    public static final int[] dayOfWeekCheckboxIds = new int[] {
            R.id.cb_dayofweek_sunday,
            R.id.cb_dayofweek_monday,
            R.id.cb_dayofweek_tuesday,
            R.id.cb_dayofweek_wednesday,
            R.id.cb_dayofweek_thursday,
            R.id.cb_dayofweek_friday,
            R.id.cb_dayofweek_saturday
    };

    /** 選択するカレンダー名のスピナー。祝日1、祝日2、出勤日の順。 */
    public static final int[] holidaySpinnerIds = new int[] {
            R.id.spinner_holiday1,
            R.id.spinner_holiday2,
            R.id.spinner_workday
    };

    /** カレンダーごとの接頭辞のテキスト。祝日1、祝日2、出勤日の順。 */
    public static final int[] holidayEditTextIds = new int[] {
            R.id.editText_holiday1,
            R.id.editText_holiday2,
            R.id.editText_workday
    };

    /** プリファレンスの内容 */
    public CalendarSettings preferenceStore;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // プリファレンスの参照・読み込み
        this.preferenceStore = new CalendarSettings(this);
        // The store must be loaded before the widgets are filled, since every widget takes its
        // value from its arrays.
        this.preferenceStore.load();

        // 表示対象曜日のチェックボックスの表示状態設定
        for(int i = 0; i < dayOfWeekCheckboxIds.length; i++){
            // チェックボックス取得
            CheckBox checkBox = findViewById(dayOfWeekCheckboxIds[i]);
            // プリファレンスに記録されている対象曜日を設定
            checkBox.setChecked(this.preferenceStore.weekdayFlags[i]);
        }

        // カレンダー選択のスピナーの初期化

        // スピナーのアダプタ
        ArrayAdapter<String> calendarSpinnerAdapter =
                new ArrayAdapter<>(this,
                                   android.R.layout.simple_spinner_item);
        // カレンダー名を取得するためのContentUri
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // カレンダー名を表す列名
        final String[] projection = {CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        // 取得する対象のカレンダーの絞り込み条件
        final String selection = String.format("%s = 1", CalendarContract.Calendars.VISIBLE);

        // カレンダー情報Cursor取得
        Cursor calendarCursor = getContentResolver().query(calendarUri, projection, selection, null, null);

        // カレンダー情報一覧
        // 最初に空要素
        calendarSpinnerAdapter.add("");
        // The query may return null, which leaves the spinners with only the blank entry.
        if(calendarCursor != null){
            // An empty result also leaves only the blank entry.
            if(calendarCursor.moveToFirst()){
                int columnIndex = calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                do{
                    // Calendars without a display name are left out, since a name is the only
                    // thing stored to pick them out again.
                    if(calendarCursor.getString(columnIndex) != null){
                        calendarSpinnerAdapter.add(calendarCursor.getString(columnIndex));
                    }
                }while(calendarCursor.moveToNext());
            }
            calendarCursor.close();
        }
        // The one adapter is shared by all three spinners, so they offer the same list.
        calendarSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // スピナー設定
        for(int i = 0; i < holidaySpinnerIds.length; i++){
            // スピナーを取得
            Spinner spinner = findViewById(holidaySpinnerIds[i]);
            // アダプタ設定
            spinner.setAdapter(calendarSpinnerAdapter);
            // 選択アイテムの設定
            for(int p = 0; p < calendarSpinnerAdapter.getCount(); p++){

                // 要素
                String name = calendarSpinnerAdapter.getItem(p);
                // The first entry whose name equals the stored one is selected; with duplicate
                // names, the earliest wins. An empty stored name matches the blank entry at
                // position 0, and an unmatched name leaves the spinner on its default first entry.
                if(name != null){
                    // 保持しているプリファレンスの値
                    String preference = this.preferenceStore.holidayNames[i];
                    if(name.equals(preference)){
                        // 一致した場合、その項目を選択状態にする
                        spinner.setSelection(p);
                        break;
                    }
                }
            }

            // カレンダー名の接頭辞の設定
            TextView edit = findViewById(holidayEditTextIds[i]);
            // The prefix comes from getHolidayPrefix rather than straight from the prefixes array.
            edit.setText(this.preferenceStore.getHolidayPrefix(i));
        }

        // バージョン番号の取得
        PackageManager manager = getPackageManager();
        try{
            PackageInfo pInfo = manager.getPackageInfo(getPackageName(), 0);
            TextView version = findViewById(R.id.application_version);
            // Appends the version name to the label's layout text; for example, a label "Version"
            // and version name 1.2 give "Version 1.2".
            version.setText(String.format("%s %s", version.getText().toString(), pInfo.versionName));
        }
        catch(PackageManager.NameNotFoundException e){
            // If the lookup fails, the label keeps its layout text.
            e.printStackTrace();
        }

        // プライバシーポリシーのURL
        TextView tv = findViewById(R.id.privacy_policy);
        // LinkMovementMethod makes the privacy policy links tappable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * ＯＫボタンのタップ処理。
     * 表示対象の曜日と各カレンダーの情報を保存して終了する。
     * 
     * @param view OKボタンのView。
     */
    public void onClickDone(View view){

        // 選択状態の曜日を保存する
        for(int i = 0; i < dayOfWeekCheckboxIds.length; i++){
            CheckBox checkBox = findViewById(dayOfWeekCheckboxIds[i]);
            boolean checked = checkBox.isChecked();
            // Index i follows dayOfWeekCheckboxIds, so weekdayFlags runs Sunday to Saturday.
            this.preferenceStore.weekdayFlags[i] = checked;
        }

        // カレンダー・接頭辞を保存する
        for(int i = 0; i < holidaySpinnerIds.length; i++){
            // カレンダーを保存
            Object item = ((Spinner)findViewById(holidaySpinnerIds[i])).getSelectedItem();
            // With no selection, an empty name is stored, the same value as the blank entry.
            if(item != null){
                String name = item.toString();
                this.preferenceStore.holidayNames[i] = name;
            }
            else{
                this.preferenceStore.holidayNames[i] = "";
            }

            // 接頭辞を保存
            TextView text = findViewById(holidayEditTextIds[i]);
            String prefix = text.getText().toString();
            // The prefix is saved as typed, empty text included.
            this.preferenceStore.holidayPrefixes[i] = prefix;

        }

        // 保存する
        CalendarSettings store = this.preferenceStore;
        // The store's arrays now hold the screen's values; they are written by hand here key by
        // key.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(store.context).edit();
        // The counts 7 and 3 must match the sizes of weekdayFlags and of the holiday name, ID and
        // prefix arrays and their key arrays.
        for(int i = 0; i < 7; i++){
            editor.putBoolean(store.context.getString(CalendarSettings.dayOfWeekKeys[i]), store.weekdayFlags[i]);
        }
        for(int i = 0; i < 3; i++){
            editor.putString(store.context.getString(CalendarSettings.holidayNameKeys[i]), store.holidayNames[i]);

            // 選択されたカレンダー名からカレンダーIDを検索する
            String holidayName = store.holidayNames[i];
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
            // The ID column is queried next to the name because only the chosen name is known, and
            // the stored ID is what matches it.
            String[] projection = {CalendarContract.Calendars._ID,
                                   CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
            String selection = String.format("%s = 1", CalendarContract.Calendars.VISIBLE);
            Cursor calendarCursor =
                    store.context.getContentResolver().query(calendarUri, projection, selection, null, null);
            // Stays empty when no visible calendar has that name, which is also the case for the
            // blank entry.
            String calendarId = "";
            if(calendarCursor != null){
                if(calendarCursor.moveToFirst()){
                    int idIndex = calendarCursor.getColumnIndex(CalendarContract.Calendars._ID);
                    int nameIndex = calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    do{
                        String name = calendarCursor.getString(nameIndex);
                        // The first calendar with the matching name wins, consistent with how
                        // onCreate selects a spinner entry.
                        if(name != null && name.equals(holidayName)){
                            calendarId = calendarCursor.getString(idIndex);
                            break;
                        }
                    }while(calendarCursor.moveToNext());
                }
                calendarCursor.close();
            }
            store.holidayIds[i] = calendarId;

            editor.putString(store.context.getString(CalendarSettings.holidayIdKeys[i]), store.holidayIds[i]);
            editor.putString(store.context.getString(CalendarSettings.holidayPrefixKeys[i]), store.holidayPrefixes[i]);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // registered listeners such as MainActivity's are told of each changed key.
        editor.apply();

        // Closes the screen only after all values have been put in the editor and applied.
        finish();
    }

    /**
     * NOボタンのタップ処理。
     * 画面を保存せずに終了する。
     * 
     * @param view NOボタンのView。
     */
    public void onClickCancel(View view){
        // Nothing is written, so edits made on the screen are dropped and the stored preferences
        // keep their old values.
        finish();
    }
}
