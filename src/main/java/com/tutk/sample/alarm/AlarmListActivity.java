/*
 * Shows the alarm events of one camera, chosen by the device index passed in the launching intent,
 * as a paged, pull-to-refresh list. GetDataTask fetches pages from an HTTP alarm service through
 * getAlarmList, which also saves each alarm to the local database. Once the server returns a short
 * page, GetDataTask appends the stored local alarms for the device. All fetched alarms are kept in
 * mAllAlarm, while mListItems holds only the rows on screen and grows by LOAD_DATA_COUNT as the
 * user scrolls. A selection mode lets the user check rows to delete or mark read, and tapping a
 * row outside that mode opens its detail screen, after which the row is reloaded from the
 * database.
 */
package com.tutk.sample.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.refersh.PullToRefreshBase;
import com.refersh.PullToRefreshListView;
import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.AlarmItem;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.util.DateUtil;
import com.tutk.util.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmListActivity extends Activity {
    /**
     * Page size, used both as the queryCount sent to the server and as the number of rows each
     * display step adds to mListItems.
     */
    private final static int LOAD_DATA_COUNT = 20;
    private ImageView imgBack;
    private TextView txtChoose;
    private LinearLayout layoutOperate;
    private LinearLayout layoutAll;
    private ImageView imgAll;
    private TextView txtAll;
    private Button btnDeleteAll;
    private Button btnMarkAll;
    /**
     * Set by the select-all toggle and reset to false after a delete, so the select-all icon and
     * the row check marks start out matching.
     */
    private boolean isChooseAll = false;

    /**
     * Count of mAllAlarm entries already copied into mListItems; the next scroll page starts
     * copying from this index.
     */
    private int mCurIndex = 0;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * True when the next GetDataTask should reload from the first server page, false when it
     * should append the next page. The refresh listener sets it before starting the task, and both
     * doInBackground and onPostExecute read it.
     */
    private boolean mIsStart = true;

    /**
     * Every alarm fetched so far, from the server and then from the local database; a refresh
     * replaces this whole list.
     */
    private ArrayList<AlarmItem> mAllAlarm = new ArrayList<>();
    /**
     * The same list object is handed to the adapter, so it is only ever cleared or modified in
     * place, never reassigned.
     */
    private ArrayList<AlarmItem> mListItems = new ArrayList<>();
    private PullToRefreshListView pullToRefreshListView = null;
    private AlarmListAdapter alarmListAdapter = null;
    /**
     * Position of the device in the application's device list, read from the intent extra
     * "selectIndex".
     */
    private int selectIndex = -1;
    /**
     * Becomes true once a short server page has been followed by the local database alarms;
     * further scroll loads then skip the network and page from memory.
     */
    private boolean isLoadFinish = false;

    /**
     * Prefix of each row's device label: the device name, or its UUID when the name is null or
     * empty.
     */
    private String strSource = "";
    private ProgressDialog progressDialog = null;

    /**
     * alarmIndex and alarmAID remember which row was tapped, so onActivityResult can swap in that
     * row's fresh database copy.
     */
    private int alarmIndex = 0;
    private int alarmAID = 0;
    /**
     * True only until the first GetDataTask reaches doInBackground, so the blocking progress
     * dialog is shown for the initial load alone.
     */
    private boolean isInit = true;

    // Shows the first page of the loaded alarms
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The page is capped at the list size; for example, 7 loaded alarms give 7 rows and
            // set mCurIndex to 7.
            int count = LOAD_DATA_COUNT;
            if (LOAD_DATA_COUNT > mAllAlarm.size()) {
                count = mAllAlarm.size();
            }
            mListItems.clear();
            for (int i = 0; i < count; i++) {
                mListItems.add(mAllAlarm.get(i));
            }
            mCurIndex = count;
            alarmListAdapter.notifyDataSetChanged();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        getApp().addActivity(this);

        // getExtras() must carry "selectIndex"; the value indexes the application device list here
        // and again in onPause, doInBackground and getAlarmList.
        selectIndex = getIntent().getExtras().getInt("selectIndex");
        DeviceItem deviceItem = getApp().getDeviceItems().get(selectIndex);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // DatabaseUtil is built with the app's versionCode. Here updateRead is called with the
            // device UUID, and any failure is only logged so the screen still opens.
            DatabaseUtil database = new DatabaseUtil(this, packageInfo.versionCode);
            database.updateRead(deviceItem.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both a null and an empty name fall back to the UUID.
        if (deviceItem.getName() != null && !deviceItem.getName().equals(""))
            strSource = deviceItem.getName();
        else strSource = deviceItem.getUuid();

        initView();
        pullToRefreshListView = findViewById(R.id.lv_alarm_list);
        // Loading the next page is triggered by scrolling to the bottom rather than by a pull-up
        // gesture; either way onPullUpToRefresh runs.
        pullToRefreshListView.setPullLoadEnabled(false);
        pullToRefreshListView.setScrollLoadEnabled(true);

        // This preset is overwritten by the first onPostExecute, because mIsStart starts out true.
        mCurIndex = LOAD_DATA_COUNT;
        ListView listView = pullToRefreshListView.getRefreshableView();
        listView.setDividerHeight(0);
        mListItems.clear();
        // The adapter shares mListItems, so every change to that list must be followed by
        // notifyDataSetChanged to reach the screen.
        alarmListAdapter = this.new AlarmListAdapter(this, mListItems);
        listView.setAdapter(alarmListAdapter);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mIsStart = true;
                // Pull-down stays disabled until onPostExecute turns it back on, which stops a
                // second refresh from starting while one is running.
                pullToRefreshListView.setPullRefreshEnabled(false);
                new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Does not disable pull-down; a refresh started during an append would change
                // mIsStart for both running tasks.
                mIsStart = false;
                new GetDataTask().execute();
            }
        });

        setLastUpdateTime();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In selection mode a tap only toggles the row's check mark; otherwise it marks
                // the alarm read, clears its notification and opens the detail screen.
                if (alarmListAdapter.isFlags()) {
                    mListItems.get(position).setChecked(!mListItems.get(position).isChecked());
                    alarmListAdapter.notifyDataSetChanged();
                } else {
                    //update
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                        database.updateRead(mListItems.get(position).getAid());
                        mListItems.get(position).setRead(true);
                        alarmListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The notification id used here is the alarm's server index (sno).
                    notificationManager.cancel(mListItems.get(position).getSno());
                    Intent intent = new Intent();
                    intent.putExtra("aid", mListItems.get(position).getAid());
                    alarmAID = mListItems.get(position).getAid();
                    alarmIndex = position;
                    intent.setClass(AlarmListActivity.this, AlarmDetailActivity.class);
                    // Request code 0 is the one onActivityResult checks for.
                    startActivityForResult(intent, 0);
                }

            }
        });
        // Initial load; mIsStart is still true, so it fetches the first page and shows the
        // progress dialog.
        new GetDataTask().execute();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Entering the list clears every notification of the app and empties the application's
        // per-device alarm counts.
        notificationManager.cancelAll();
        getApp().getAlarmListCount().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the detail screen reloads the alarm by aid and puts it back
        // at the same position, so the row shows what is now stored. A database error leaves the
        // old row in place.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                AlarmItem alarmItem = database.getAlarmItemByID(alarmAID);
                mListItems.remove(alarmIndex);
                mListItems.add(alarmIndex, alarmItem);
                alarmListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Repeats the device-wide updateRead from onCreate each time the screen leaves the
            // foreground.
            DeviceItem deviceItem = getApp().getDeviceItems().get(selectIndex);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            DatabaseUtil database = new DatabaseUtil(this, packageInfo.versionCode);
            database.updateRead(deviceItem.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        layoutOperate = findViewById(R.id.layout_operate);
        layoutAll = findViewById(R.id.layout_all);
        // Both bars are hidden until selection mode is switched on.
        layoutOperate.setVisibility(View.GONE);
        layoutAll.setVisibility(View.GONE);

        imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtChoose = findViewById(R.id.txt_choose);
        txtChoose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles selection mode. While it is on, scroll loading and pull refresh are off
                // so the set of rows cannot change under the user's checks, and the button text
                // switches between cancel and choose.
                alarmListAdapter.setFlags(!alarmListAdapter.isFlags());
                alarmListAdapter.notifyDataSetChanged();
                if (alarmListAdapter.isFlags()) {
                    layoutOperate.setVisibility(View.VISIBLE);
                    layoutAll.setVisibility(View.VISIBLE);
                    txtChoose.setText(getString(R.string.btnCancel));
                    pullToRefreshListView.setScrollLoadEnabled(false);
                    pullToRefreshListView.setPullRefreshEnabled(false);
                } else {
                    layoutOperate.setVisibility(View.GONE);
                    layoutAll.setVisibility(View.GONE);
                    txtChoose.setText(getString(R.string.choose));
                    pullToRefreshListView.setScrollLoadEnabled(true);
                    pullToRefreshListView.setPullRefreshEnabled(true);
                }
            }
        });
        imgAll = findViewById(R.id.img_all);
        imgAll.setBackgroundResource(R.mipmap.check);
        imgAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies only to the rows currently in mListItems, not to alarms in mAllAlarm
                // that are not shown yet.
                isChooseAll = !isChooseAll;
                if (isChooseAll) {
                    imgAll.setBackgroundResource(R.mipmap.check_a);
                } else {
                    imgAll.setBackgroundResource(R.mipmap.check);
                }
                for (int i = 0; i < mListItems.size(); i++) {
                    mListItems.get(i).setChecked(isChooseAll);
                }
                alarmListAdapter.notifyDataSetChanged();
            }
        });
        txtAll = findViewById(R.id.txt_all);
        txtAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the label behaves exactly like tapping the select-all icon.
                imgAll.performClick();
            }
        });
        btnDeleteAll = findViewById(R.id.btn_delete_all);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks backwards so that remove(i) never shifts a row that is still to be
                // visited. For example, with rows 1 and 2 of 4 checked, removing 2 first leaves
                // row 1 at the same index.
                for (int i = mListItems.size() - 1; i >= 0; i--) {
                    AlarmItem alarmItem = mListItems.get(i);
                    if (alarmItem.isChecked()) {
                        try {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                            // Deletes the database record, then the image file when the path is
                            // non-empty and the file exists. The row is still removed from the
                            // list if either step throws.
                            database.deleteAlarm(alarmItem);
                            if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
                                File file = new File(alarmItem.getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mListItems.remove(i);
                    }
                }
                // Resets select-all, since all checked rows are now gone.
                isChooseAll = false;
                imgAll.setBackgroundResource(R.mipmap.check);
                alarmListAdapter.notifyDataSetChanged();
            }
        });
        btnMarkAll = findViewById(R.id.btn_mark_all);
        btnMarkAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                    // One DatabaseUtil is reused for every row, and only rows that are checked and
                    // still unread are updated. An exception stops the loop, but rows already
                    // changed keep their new state.
                    for (int i = mListItems.size() - 1; i >= 0; i--) {
                        if (mListItems.get(i).isChecked() && mListItems.get(i).isRead() == false) {
                            mListItems.get(i).setRead(true);
                            database.updateRead(mListItems.get(i).getAid());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alarmListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setLastUpdateTime() {
        pullToRefreshListView.setLastUpdatedLabel(formatDateTime(System.currentTimeMillis()));
    }

    /**
     * A time of 0 gives an empty label instead of a formatted date.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    //后台获取报警数据
    @SuppressLint("StaticFieldLeak")
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<AlarmItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog only for the first task, while isInit is still true.
            if (isInit)
                progressDialog = ProgressDialog.show(AlarmListActivity.this, getString(R.string.holdtip),
                        getString(R.string.get_alarm), true);
        }

        @Override
        protected ArrayList<AlarmItem> doInBackground(Void... voids) {
            // Cleared on the background thread, after onPreExecute has already read it on the UI
            // thread.
            isInit = false;
            try {
                if (mIsStart) {
                    // A startIndex of -1 requests the first server page. The new list is filled
                    // here and put in place whole, since the screen may still read the old one.
                    ArrayList<AlarmItem> alarms = getAlarmList(-1);
                    isLoadFinish = false;
                    // Fewer than LOAD_DATA_COUNT results from the server marks the end of remote
                    // data. The list is then topped up from the local database for this UUID,
                    // using the last item's time as the bound, or -1 when the server returned
                    // nothing.
                    if (alarms.size() < LOAD_DATA_COUNT) {
                        isLoadFinish = true;
                        String strUUID = getApp().getDeviceItems().get(selectIndex).getUuid();
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                        ArrayList<AlarmItem> localAlarms = database.getAlarmByConditionByUUID(strUUID, alarms.size() > 0 ? alarms.get(alarms.size() - 1).getTime() : -1);
                        alarms.addAll(localAlarms);
                    }
                    mAllAlarm = alarms;
                } else {
                    // After the local alarms have been appended there is nothing more to fetch, so
                    // the existing list is returned and onPostExecute pages through it in memory.
                    if (isLoadFinish) return mAllAlarm;
                    // The next server page starts from the sno of the last alarm held, or -1 when
                    // nothing is held yet.
                    ArrayList<AlarmItem> nextPage = getAlarmList(mAllAlarm.size() > 0 ? mAllAlarm.get(mAllAlarm.size() - 1).getSno() : -1);
                    if (nextPage.size() > 0) {
                        mAllAlarm.addAll(nextPage);
                    }
                    // A short page ends remote data. The local alarms for the UUID are appended,
                    // bounded by the time of the last alarm held, or -1 when the list is empty.
                    if (nextPage.size() < LOAD_DATA_COUNT) {
                        isLoadFinish = true;
                        String strUUID = getApp().getDeviceItems().get(selectIndex).getUuid();
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                        ArrayList<AlarmItem> localAlarms = database.getAlarmByConditionByUUID(strUUID, mAllAlarm.size() > 0 ? mAllAlarm.get(mAllAlarm.size() - 1).getTime() : -1);
                        mAllAlarm.addAll(localAlarms);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception is only logged, and the current mAllAlarm is still returned, so
            // onPostExecute always runs and releases the refresh state.
            return mAllAlarm;
        }

        @Override
        protected void onPostExecute(ArrayList<AlarmItem> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            boolean enable = true;
            // A refresh shows the first min(LOAD_DATA_COUNT, size) alarms. For example, 35 alarms
            // give 20 rows with more to load, while 12 alarms give 12 rows and turn off further
            // loading.
            if (mIsStart) {
                if (LOAD_DATA_COUNT > mAllAlarm.size()) {
                    enable = false;
                    mCurIndex = mAllAlarm.size();
                } else {
                    mCurIndex = LOAD_DATA_COUNT;
                }
                mListItems.clear();
                for (int i = 0; i < mCurIndex; i++) {
                    mListItems.add(mAllAlarm.get(i));
                }
            } else {
                // Appending copies the next slice from mCurIndex. For example, with mCurIndex 20
                // and 35 alarms, end 40 is clipped to 35, rows 20 to 34 are added and loading
                // stops.
                int start = mCurIndex;
                int end = start + LOAD_DATA_COUNT;
                if (end > mAllAlarm.size()) {
                    enable = false;
                    end = mAllAlarm.size();
                }
                for (int i = start; i < end; i++) {
                    mListItems.add(mAllAlarm.get(i));
                }
                mCurIndex = end;
            }
            alarmListAdapter.notifyDataSetChanged();
            // Re-enables the pull-down turned off in onPullDownToRefresh, then ends both refresh
            // states because the same task handles both directions.
            pullToRefreshListView.setPullRefreshEnabled(true);
            pullToRefreshListView.onPullDownRefreshComplete();
            pullToRefreshListView.onPullUpRefreshComplete();
            pullToRefreshListView.setHasMoreData(enable);
            setLastUpdateTime();
            super.onPostExecute(result);
        }
    }

    /**
     * POSTs a JSON body with token, uid, startIndex and queryCount. It returns the parsed alarms,
     * or an empty list when the status is not 200, error_code is not 0, or any step throws.
     */
    public ArrayList<AlarmItem> getAlarmList(int start) {
        ArrayList<AlarmItem> alarms = new ArrayList<>();
        try {
            HttpClient httpClient = new HttpUtil().getAlarmCustomClient(this);
            // The endpoint can be overridden with the "alarm.url" system property; otherwise the
            // built-in default is used.
            String urlPath = System.getProperty("alarm.url", "https://alarm.example:8087/getAlarm");
            HttpPost httpRequest = new HttpPost(urlPath);
            httpRequest.addHeader("Content-Type", "application/json;charset=UTF-8");
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("token", getApp().getTokenDeviceID());
            jsonBody.put("uid", getApp().getDeviceItems().get(selectIndex).getUuid());
            jsonBody.put("startIndex", start);
            jsonBody.put("queryCount", LOAD_DATA_COUNT);
            StringEntity entity = new StringEntity(jsonBody.toString(), "UTF-8");//以字符串创建实体
            //创建头部信息（要与你传递服务器时的数据设置的头一致）
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "UTF-8"));
            httpRequest.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
                    builder.append(s);
                }
                // Drops anything before the first '{'. A body with no '{' gives index -1,
                // substring throws, and the exception handler returns the empty list.
                int first = builder.toString().indexOf("{");
                int last = builder.toString().length();
                String jsonText = builder.toString().substring(first, last);
                JSONObject jsonObject = new JSONObject(jsonText);
                if (jsonObject.getInt("error_code") == 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("devices");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject alarmJson = jsonArray.getJSONObject(i);
                        AlarmItem alarmItem = new AlarmItem();
                        // Each server entry carries index, ch, uid and time, and its time text is
                        // converted with the "yyyy-MM-dd HH:mm:ss" pattern.
                        alarmItem.setSno(alarmJson.getInt("index"));
                        alarmItem.setChannel(alarmJson.getInt("ch"));
                        alarmItem.setUuid(alarmJson.getString("uid"));
                        alarmItem.setTime(DateUtil.getString(alarmJson.getString("time"), "yyyy-MM-dd HH:mm:ss"));
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        DatabaseUtil database = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
                        // The aid is the value saveAlarm returns, cast to int; every entry is
                        // saved as it is parsed, and a new DatabaseUtil is created for each entry.
                        alarmItem.setAid((int) database.saveAlarm(alarmItem));
                        alarmItem.setRead(true); //read默认设置为true
                        // Looks up a stored picture path by server index. When a path exists but
                        // no bitmap can be loaded from it, the path is cleared so the row shows
                        // the placeholder image.
                        alarmItem.setPath(database.getPathByIndex(alarmItem.getSno()));
                        if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
                            Bitmap bitmap = Common.getBitmap(alarmItem.getPath(), true);
                            if (bitmap == null) {
                                alarmItem.setPath("");
                            } else {
                                alarmItem.setPic(bitmap);
                            }
                        }
                        alarms.add(alarmItem);
                    }

                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return alarms;
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }

    /**
     * List adapter over the shared mListItems; its flag marks selection mode and decides whether
     * the check boxes are shown.
     */
    private class AlarmListAdapter extends BaseAdapter {
        // 填充数据的list
        private ArrayList<AlarmItem> beans;
        // 上下文
        private Context context;

        private boolean flags = false;

        AlarmListAdapter(Context context, ArrayList<AlarmItem> beans) {
            this.beans = beans;
            this.context = context;

        }

        boolean isFlags() {
            return flags;
        }

        void setFlags(boolean flags) {
            this.flags = flags;
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so an id does not follow its alarm once rows are
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 获取当前数据
            AlarmItem event = beans.get(position);
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; recycled views reuse
            // the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alarm_list_item, null);
                holder = new ViewHolder();
                holder.imgCheck = convertView.findViewById(R.id.img_check);
                holder.imgAlarmPic = convertView.findViewById(R.id.img_alarm_pic);
                holder.txtAlarmTitle = convertView.findViewById(R.id.txt_alarm_title);
                holder.txtAlarmDate = convertView.findViewById(R.id.txt_alarm_date);
                holder.txtAlarmDevice = convertView.findViewById(R.id.txt_alarm_device);
                holder.imgChoose = convertView.findViewById(R.id.img_choose);
                holder.layoutInfo = convertView.findViewById(R.id.layout_info);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (flags) {
                holder.imgCheck.setVisibility(View.VISIBLE);
            } else {
                holder.imgCheck.setVisibility(View.GONE);
            }
            // Check state is set on every bind, so a recycled view never shows the previous row's
            // check mark.
            if (event.isChecked()) {
                holder.imgCheck.setBackgroundResource(R.mipmap.check_a);
            } else {
                holder.imgCheck.setBackgroundResource(R.mipmap.check);
            }
            // Clears the image first, so a recycled view never keeps the previous row's picture.
            holder.imgAlarmPic.setImageBitmap(null);
            if (event.getPic() != null) {
                holder.imgAlarmPic.setImageBitmap(event.getPic());
            } else {
                holder.imgAlarmPic.setBackgroundResource(R.mipmap.no_image);
            }
            // Type 0 gets the motion alarm title; any other type gets the unknown alarm title.
            if (event.getType() == 0) {
                holder.txtAlarmTitle.setText(getString(R.string.motion_alarm));
            } else {
                holder.txtAlarmTitle.setText(getString(R.string.unknown_alarm));
            }
            String strDate = DateUtil.getString(event.getTime(), "yyyy-MM-dd HH:mm:ss");
            holder.txtAlarmDate.setText(strDate);
            String deviceLabel = strSource;
            // Channels below 10 are zero-padded to two digits: channel 3 gives "name-03" and
            // channel 12 gives "name-12".
            if (event.getChannel() < 10)
                deviceLabel = deviceLabel + "-0" + event.getChannel();
            else deviceLabel = deviceLabel + "-" + event.getChannel();
            holder.txtAlarmDevice.setText(deviceLabel);
            // Unread alarms get a black title, and read ones a grey title.
            if (event.isRead() == false) {
                holder.txtAlarmTitle.setTextColor(Color.BLACK);           //black
            } else {
                holder.txtAlarmTitle.setTextColor(0xFF686868);
            }
            return convertView;
        }


        /**
         * Holds the child views found when the row is inflated, so later binds need no further
         * lookups.
         */
        class ViewHolder {
            ImageView imgCheck;
            ImageView imgAlarmPic;
            TextView txtAlarmTitle;
            TextView txtAlarmDate;
            TextView txtAlarmDevice;
            ImageView imgChoose;
            LinearLayout layoutInfo;
        }

    }
}
