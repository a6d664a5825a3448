/*
 * Shows a paged month calendar once calendar read access is granted, and otherwise runs the
 * permission request and explanation dialogs instead. onCreate checks the permission, then picks a
 * stored layout (1, 2, 6 or 12 months per page), loads the swipe animations and fills the page. A
 * ViewFlipper holds two pages; pageIndex says which one is being filled. A fling moves the shared
 * calendar by one page's worth of months, toggles pageIndex, refills that page with
 * updateCalendarViews and flips to it. The menu jumps to today or changes the layout, and a
 * preference listener reloads every CalendarView's settings and redraws.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.prefs.ConfirmClickListener;

import java.util.Calendar;

/**
 * カレンダーを表示するアクティビティ。
 */
public class MainActivity extends AppCompatActivity
                          implements GestureDetector.OnGestureListener {

    /** 各ページの年ラベルのID */
    public static final int[] yearViewIds =
            new int[]{R.id.year_p0, R.id.year_p1};

    /**
     * 各区画のID。
     * 外のインデックスはページのインデックス、内のインデックスは各区画の インデックスを表す
     */
    public static final int[][] calendarViewIds = new int[][]{
            new int[]{
                    R.id.calendarView_p0_1,  R.id.calendarView_p0_2,
                    R.id.calendarView_p0_3,  R.id.calendarView_p0_4,
                    R.id.calendarView_p0_5,  R.id.calendarView_p0_6,
                    R.id.calendarView_p0_7,  R.id.calendarView_p0_8,
                    R.id.calendarView_p0_9,  R.id.calendarView_p0_10,
                    R.id.calendarView_p0_11, R.id.calendarView_p0_12
            },
            new int[]{
                    R.id.calendarView_p1_1,  R.id.calendarView_p1_2,
                    R.id.calendarView_p1_3,  R.id.calendarView_p1_4,
                    R.id.calendarView_p1_5,  R.id.calendarView_p1_6,
                    R.id.calendarView_p1_7,  R.id.calendarView_p1_8,
                    R.id.calendarView_p1_9,  R.id.calendarView_p1_10,
                    R.id.calendarView_p1_11, R.id.calendarView_p1_12
            }
    };

    // ジェスチャに関する変数
    public GestureDetector gestureDetector;

    /** 現在表示しているカレンダー */
    public Calendar calendar;

    /** 表示レイアウトのリソースID */
    public int viewLayout;

    /**
     * 現在のページのインデックス。 front:0, back:1 となる。
     * スワイプをする度にfront/backを逆にする
     */
    public int pageIndex;

    // 表裏アニメーションに関する変数
    public Animation inLeftToRight;
    public Animation inRightToLeft;
    public Animation inTopToBottom;
    public Animation inBottomToTop;
    public Animation outLeftToRight;
    public Animation outRightToLeft;
    public Animation outTopToBottom;
    public Animation outBottomToTop;

    /** パーミッションリクエストコード */
    public int permissionRequestCode = 1;

    /** パーミッションリスト */
    public String[] permissions = new String[] {Manifest.permission.READ_CALENDAR};

    /**
     * Returns early while any permission is missing, so the layout, calendar, gesture detector and
     * preference listener are only set up once access is granted; onRequestPermissionsResult
     * recreates the activity to come back here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 許可されていないパーミッションが存在するか確認
        int result = 0;
        // Each denied permission subtracts 1, so result stays 0 only when every entry in
        // permissions is granted.
        for(String per : permissions){
            result += (ContextCompat.checkSelfPermission(this,
                        per) == PackageManager.PERMISSION_GRANTED) ?
                      0 : -1;
        }
        if(result != 0){
            // パーミッションリクエストダイアログの表示
            if(shouldShowPermissionRationale()){
                // 過去に１度拒否した場合
                // 許可理由の説明をし、許可してもらうようにダイアログを表示
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.alert_permission);
                // ダイアログレイアウトを生成
                LayoutInflater li = LayoutInflater.from(this);
                final View alertLayout =
                        li.inflate(R.layout.alert_requestpermission, null);
                // レイアウトを入れて表示
                ad.setView(alertLayout);
                // The OK button's behaviour is left to ConfirmClickListener, which is given this
                // activity.
                ad.setPositiveButton(R.string.ok, new ConfirmClickListener(this));
                TextView tv = alertLayout.findViewById(R.id.privacy_policy);
                // LinkMovementMethod makes the links in the privacy policy text tappable inside
                // the dialog.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                ad.create().show();
            }else{
                // パーミッションリクエストダイアログを表示
                ActivityCompat.requestPermissions(this,
                            permissions,
                            permissionRequestCode);
            }
            // No content view is set on this path, so only the dialog or the system permission
            // prompt is visible.
            return;
        }

        // 全てのパーミッションが許可されている場合
        // 現在のカレンダー情報を取得する。day of month には 1 を設定する。
        this.calendar = Calendar.getInstance();
        // Day 1 keeps month arithmetic from landing on a day the target month lacks; only the year
        // and month are shown.
        this.calendar.set(Calendar.DAY_OF_MONTH, 1);

        // 表示レイアウトの取得
        this.viewLayout = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "MainViewLayout",
                R.layout.activity_main1month);
        // The stored value is a layout resource ID; any value other than these four falls back to
        // the one-month layout, so getMonthsPerPage never sees an unknown layout here.
        switch(this.viewLayout){
            case R.layout.activity_main1month:  /* fall through */
            case R.layout.activity_main2months: /* fall through */
            case R.layout.activity_main6months: /* fall through */
            case R.layout.activity_main1year:
                /* オフセットに処理なし */
                break;
            default:
                this.viewLayout = R.layout.activity_main1month;
        }
        setContentView(this.viewLayout);

        // ジェスチャー準備
        this.gestureDetector = new GestureDetector(this, this);
        // フリップ準備
        this.pageIndex = 0;
        // Each swipe direction uses a matched in/out pair chosen in onFling: right-to-left and
        // bottom-to-top for the next page, left-to-right and top-to-bottom for the previous one.
        this.inLeftToRight = AnimationUtils.loadAnimation(this,
                R.anim.in_l2r);
        this.inRightToLeft = AnimationUtils.loadAnimation(this,
                R.anim.in_r2l);
        this.inTopToBottom = AnimationUtils.loadAnimation(this,
                R.anim.in_t2b);
        this.inBottomToTop = AnimationUtils.loadAnimation(this,
                R.anim.in_b2t);
        this.outLeftToRight = AnimationUtils.loadAnimation(this,
                R.anim.out_l2r);
        this.outRightToLeft = AnimationUtils.loadAnimation(this,
                R.anim.out_r2l);
        this.outTopToBottom = AnimationUtils.loadAnimation(this,
                R.anim.out_t2b);
        this.outBottomToTop = AnimationUtils.loadAnimation(this,
                R.anim.out_b2t);

        // 画面に表示する
        updateCalendarViews(this.calendar);
        // プリファレンスが変更した場合に全カレンダーの表示を更新
        PreferenceManager.getDefaultSharedPreferences(this)
                  .registerOnSharedPreferenceChangeListener(
                          this.preferenceChangeListener);
    }

    /**
     * 表示レイアウトを変更する。
     *
     * @param layout レイアウトリソースのID。表示レイアウトの設定 IDが
     *        元のレイアウトと一致する場合、何もせずに返す。
     */
    public final void setViewLayout(int layout){
        // 変更が無ければ何もしない
        if(this.viewLayout == layout){
            // Skipping an unchanged layout avoids rebuilding the views and writing the same
            // preference again.
            return;
        }

        // レイアウト設定
        this.viewLayout = layout;
        // setContentView builds a new view hierarchy, so the ViewFlipper starts again at its first
        // child; that is why pageIndex goes back to 0 before the views are filled.
        setContentView(this.viewLayout);

        // 表裏フラグのリセット
        this.pageIndex = 0;

        // カレンダーを更新
        updateCalendarViews(this.calendar);

        // プリファレンスの変更
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved ID is read back by onCreate on the next launch. Since preferenceChangeListener
        // is registered on these same preferences, this write also makes it reload the views'
        // settings and redraw.
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("MainViewLayout", this.viewLayout);
        editor.apply();
    }

    /**
     * 設定されているCalendarViewのインスタンスに、指定した年月をいれる。
     * 先頭の月は、1枚のページに表示する月の数の倍数に切り下げられる。
     * （月の最初0開始）
     * 
     * @param cal 年月が変更されたCalendar。  日時部は処理されない。
     * 
     * @see CalendarView#setYearMonth(int, int)
     */
    public final void updateCalendarViews(Calendar cal){
        // calをコピー、日をとりあえず1に
        Calendar baseCal = (Calendar)cal.clone();
        // Working on a clone leaves the activity's calendar unchanged while baseCal steps forward
        // one month per view.
        baseCal.set(Calendar.DAY_OF_MONTH, 1);

        // 1ページに表示するnヶ月分を対象とする
        // nの倍数の、最も近い年始からの月の数
        int monthsPerPage = getMonthsPerPage();
        int baseMonthOffset = baseCal.get(Calendar.MONTH);
        // Integer division rounds the 0-based month down to a page boundary; for example, with 6
        // months per page and month 8 (September), 8 / 6 * 6 = 6, so the page starts at July and
        // shows July to December.
        baseMonthOffset = baseMonthOffset / monthsPerPage * monthsPerPage;
        baseCal.set(Calendar.MONTH, baseMonthOffset);

        // ラベルを変更する
        // 1枚のページのラベルを設定すればいい
        TextView yearView = findViewById(yearViewIds[this.pageIndex]);
        // Layouts that have no year label for this page are skipped.
        if(yearView != null){
            yearView.setText(DateFormat.format(getString(R.string.format_year),
                    cal.getTime()));
        }
        // 表示されている区画の数だけループを回す
        for(int i = 0; i < calendarViewIds[this.pageIndex].length; i++){
            // 表示を変更する
            CalendarView calendarView = findViewById(
                    calendarViewIds[this.pageIndex][i]);
            // A layout with fewer views than the 12 IDs has no view for the rest, and they are
            // skipped. baseCal only advances when a view is filled, so the views that exist get
            // consecutive months.
            if(calendarView != null){
                // カレンダービューがヌルでない場合だけ処理
                calendarView.setYearMonth(baseCal.get(Calendar.YEAR),
                                          baseCal.get(Calendar.MONTH));
                // Adding to MONTH rolls the year over, so a 2-month page starting at November
                // shows November and then January of the next year.
                baseCal.add(Calendar.MONTH, 1);
            }
        }
    }

    /**
     * Inflates the main menu whose items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Without calendar access onCreate returned before setting the calendar; no item acts.
        if (this.calendar == null) {return super.onOptionsItemSelected(item);}
        switch(item.getItemId()){
            // Resets to the current month; updateCalendarViews then rounds it down to the start of
            // its page for the current layout.
            case R.id.action_today: // 今日の月に移動
                this.calendar = Calendar.getInstance();
                this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                updateCalendarViews(this.calendar);
                break;
            case R.id.action_refresh:
                // Redraws the same months, picking up any change in the calendar data the views
                // read.
                updateCalendarViews(this.calendar);
                break;
            // Each layout item goes through setViewLayout, which also saves the choice for the
            // next launch.
            case R.id.action_view_1month: // 1ヶ月分表示に変更
                setViewLayout(R.layout.activity_main1month);
                break;
            case R.id.action_view_2months: // 2ヶ月分表示に変更
                setViewLayout(R.layout.activity_main2months);
                break;
            case R.id.action_view_6months: // 6ヶ月分表示に変更
                setViewLayout(R.layout.activity_main6months);
                break;
            case R.id.action_view_1year: // 1年分表示に変更
                setViewLayout(R.layout.activity_main1year);
                break;
            case R.id.action_settings:
                // 設定画面に移動
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
            }
        // Handled items also fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the registration made at the end of onCreate so the preference manager stops
        // calling back into this destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this)
                  .unregisterOnSharedPreferenceChangeListener(
                          this.preferenceChangeListener);
    }

    // ジェスチャーの処理
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every touch goes to the gesture detector; only onFling acts on it. Without calendar
        // access onCreate returned before making one, and the touch is left to the superclass.
        if (this.gestureDetector == null) {return super.onTouchEvent(event);}
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Of the gesture callbacks, only onFling does anything; this one and onDown, onShowPress,
     * onSingleTapUp and onScroll are no-ops.
     */
    @Override
    public void onLongPress(MotionEvent e){}

    @Override
    public boolean onDown(MotionEvent e){
        return false;
    }

    /**
     * フリップ時のアニメーションを実行する。
     * 
     * @param offset カレンダーのオフセット
     * @param in 次のページを表示するアニメーション
     * @param out 現在のページを隠すアニメーション
     */
    public final void flipCalendarPage(final int offset,
                                  Animation in,
                                  Animation out){
        // 現在の月をoffset分移動する
        this.calendar.add(Calendar.MONTH, offset);

        // pageの前後を逆にする
        this.pageIndex = (this.pageIndex == 0) ? 1 : 0;
        // カレンダーを更新
        updateCalendarViews(this.calendar);
        // アニメーションを行う Viewを取得し、アニメーションを設定
        ViewFlipper flipper = findViewById(R.id.viewflipper);
        // The month shift, the pageIndex toggle and the refill all happen before showNext, so the
        // page that slides in already shows the new months. For example, on a 2-month layout
        // showing March and April, a right-to-left fling adds 2, fills the other page with May and
        // June and flips to it.
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.showNext();
    }

    /**
     * 1枚のカレンダーページに表示する月の数を取得する。
     * 
     * @return 月の数 R.layout.activity_main1month : 1 R.layout.activity_main2months : 2
     *         R.layout.activity_main6months : 6 R.layout.activity_main1year : 12 上記以外 : 1
     */
    public final int getMonthsPerPage(){
        // The default of 1 also covers unknown layouts, so updateCalendarViews never divides by
        // zero.
        int monthsPerPage = 1;
        switch(this.viewLayout){
            case R.layout.activity_main1month:
                monthsPerPage = 1;
                break;
            case R.layout.activity_main2months:
                monthsPerPage = 2;
                break;
            case R.layout.activity_main6months:
                monthsPerPage = 6;
                break;
            case R.layout.activity_main1year:
                monthsPerPage = 12;
                break;
            default:
                break;
        }

        return monthsPerPage;
    }

    /**
     * The larger of the horizontal and vertical distances between the fling's start and end picks
     * the axis, and the sign picks the direction. Forward swipes (right-to-left, bottom-to-top)
     * move one page later and backward swipes move one page earlier.
     */
    @Override
    public boolean onFling(MotionEvent e1,
                           MotionEvent e2,
                           float velocityX,
                           float velocityY){
        // The detector can report a fling without a start event; without both points no direction
        // can be found.
        if(e1 == null || e2 == null){
            return false;
        }

        // 横方向か縦方向かの判定
        if(Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())){
            // 横方向の場合
            if(e1.getX() > e2.getX()){
                // 右から左へのフリックの場合、次のページを表示
                flipCalendarPage(getMonthsPerPage(),
                                 this.inRightToLeft,
                                 this.outRightToLeft);
                // Returning true marks the fling as handled once the page has flipped.
                return true;
            }
            if(e2.getX() > e1.getX()){
                // 左から右へのフリックの場合、前のページを表示
                flipCalendarPage(-getMonthsPerPage(),
                                 this.inLeftToRight,
                                 this.outLeftToRight);
                return true;
            }
        }else{
            // 縦方向の場合
            if(e1.getY() > e2.getY()){
                // 下から上へのフリックの場合、次のページを表示
                flipCalendarPage(getMonthsPerPage(),
                                 this.inBottomToTop,
                                 this.outBottomToTop);
                return true;
            }
            // When the horizontal and vertical distances are equal and nonzero, this vertical
            // branch handles the fling.
            if(e2.getY() > e1.getY()){
                // 上から下へのフリックの場合、前のページを表示
                flipCalendarPage(-getMonthsPerPage(),
                                 this.inTopToBottom,
                                 this.outTopToBottom);
                return true;
            }
        }

        // Only reached when the fling ends where it started, with no movement on either axis.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e){
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e){
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1,
                            MotionEvent e2,
                            float distanceX,
                            float distanceY){
        return false;
    }

    /**
     * パーミッション許可の理由説明を表示すべきか判定する。
     * 
     * @return 全てのパーミッションについて理由説明を表示すべき場合 true
     */
    public final Boolean shouldShowPermissionRationale(){
        // Starts true and is cleared by any permission that needs no rationale, so the result is
        // true only when every permission needs one; with the single READ_CALENDAR entry it equals
        // that permission's rationale flag.
        boolean isShouldShowPermissionRationale = true;
        // 理由説明が不要とされたパーミッションはひとつでもあるか
        for(String per : this.permissions){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, per) == false){
                // 理由説明が不要
                isShouldShowPermissionRationale = false;
            }
        }
        return isShouldShowPermissionRationale;
    }

    /**
     * Grant counts only when the result array has one entry per requested permission and every
     * entry is granted; an empty result counts as denied. On full grant, recreate() runs onCreate
     * again, which then passes the check and builds the calendar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults){
        // 想定のリクエストコードでなければ親の処理に任せる
        if(requestCode != this.permissionRequestCode){
            // Results for other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
            return;
        }

        // 全て許可されてるかチェック
        boolean isAllPermissionsGranted = (grantResults.length ==
                                           this.permissions.length);
        for(int perGrant : grantResults){
            // パーミッションが許可されていない場合
            if(perGrant != PackageManager.PERMISSION_GRANTED){
                // One denial is enough to decide; the rest of the results need not be checked.
                isAllPermissionsGranted = false;
                break;
            }
        }
        // いずれか一つでもパーミッションが許可されていない場合
        if(isAllPermissionsGranted == false){
            // パーミッションが許可されなかったあとの処理
            if(shouldShowPermissionRationale()){
                // 理由説明を表示すべき場合
                // 説明を表示してアプリを終了
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                // The platform still wants a rationale: a no-permission explanation is shown, and
                // OK closes the activity.
                ad.setTitle(R.string.alert_permission);
                // ダイアログレイアウトを生成
                LayoutInflater li = LayoutInflater.from(this);
                final View alertLayout =
                        li.inflate(R.layout.alert_nopermission, null);
                ad.setView(alertLayout);
                ad.setPositiveButton(R.string.ok,
                     new DialogInterface.OnClickListener(){
                         @Override
                         public void onClick(DialogInterface d, int i){
                             finish();
                         }
                     });
                TextView tv = alertLayout.findViewById(R.id.privacy_policy);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                ad.create().show();
            }
            else{
                // 理由説明が不要とされた場合
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                // No rationale is to be shown: OK asks for the permission again, opens this app's
                // system settings page, where access can be changed by hand, and closes the
                // activity.
                ad.setTitle(R.string.alert_permission);
                // ダイアログレイアウトを生成
                LayoutInflater li = LayoutInflater.from(this);
                final View alertLayout =
                        li.inflate(R.layout.alert_requestpermission, null);
                ad.setView(alertLayout);
                ad.setPositiveButton(R.string.ok,
                     new DialogInterface.OnClickListener(){
                         @Override
                         public void onClick(DialogInterface d, int i){
                             // はいが押されたときの処理
                             // パーミッションを再度リクエスト
                             ActivityCompat.requestPermissions(
                                     MainActivity.this,
                                     MainActivity.this.permissions,
                                     MainActivity.this.permissionRequestCode);
                             // アプリの設定画面を開き、設定を変更するよう促す
                             Intent intent = new Intent(
                                     Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                             // The package-scheme URI with this app's package name tells the
                             // settings action which app's details to open.
                             intent.setData(Uri.fromParts("package",
                                                          getPackageName(),
                                                          null));
                             startActivity(intent);
                             finish();
                         }
                     });
                TextView tv = alertLayout.findViewById(R.id.privacy_policy);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                ad.create().show();
            }
        }
        else{
            // Activityの再生成
            recreate();
        }
    }

    /** プリファレンスが変更した際に呼び出される */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener(){
                // Fires for any changed key, including the layout ID written by setViewLayout.
                // Settings are reloaded first so the redraw uses the new values.
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key){
                    // 全カレンダーのプリファレンス内容を更新
                    refreshAllCalendarViews(MainActivity.this);
                    // カレンダーの表示を更新
                    updateCalendarViews(MainActivity.this.calendar);
                }
            };

    /**
     * 画面内の全CalendarViewのプリファレンスの情報を更新する。
     * 
     * @param mainActivity プリファレンスを参照するアクティビティ
     */
    public static void refreshAllCalendarViews(MainActivity mainActivity){
        // Walks both pages' ID lists, so the hidden page's views are refreshed too, not only the
        // visible one.
        for(int[] ids : MainActivity.calendarViewIds){
            for(int id : ids){
                CalendarView calendarView =
                        mainActivity.findViewById(id);
                // IDs absent from the current layout resolve to null and are skipped.
                if(calendarView != null){
                    calendarView.settings
                                  .load();
                }
            }
        }
    }
}
