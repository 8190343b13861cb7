/*
 * Lists the time zones held by the application and lets the user pick one for the device the
 * caller chose. onCreate builds one Timezone entry per name and checks the one that matches the
 * device's stored value. A click moves that check, sends a SET_TIME_ZONE packet to the device and
 * sets the chosen name as the activity result. currentIndex links the two steps by remembering
 * which entry is currently checked.
 */
package com.tutk.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tutk.IOTC.Common;
import com.tutk.adapter.TimezoneAdapter;
import com.tutk.application.MyApplication;
import com.tutk.model.Timezone;

import java.util.ArrayList;

/*****************************************************
 * 设置时区
 ******************************************************/
public class TimezoneActivity extends Activity {

    private ArrayList<Timezone> timezoneArrayList = new ArrayList<Timezone>();

    private TimezoneAdapter timezoneAdapter = null;

    private ListView lvTimezone = null;

    private ImageView imgBack = null;

    // 当前的时区值
    private int currentIndex = 0;

    // 选中的设备索引
    private int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone);
        getApp().addActivity(this);

        // 从首页传进来的变量
        selectIndex = getIntent().getExtras().getInt("selectIndex");

        for (int i = 0; i < this.getApp().getTimezoneList().length; i++) {
            Timezone timezone = new Timezone();
            timezone.setTimezone(this.getApp().getTimezoneList()[i]);

            // 核实当前值
            if (i == (getApp().getDeviceItems().get(selectIndex).getTimezone() + 11)) {
                timezone.setCheck(true);
                currentIndex = i;
            } else {
                timezone.setCheck(false);
            }
            timezoneArrayList.add(timezone);
        }

        initView();

        // 设置返回上一界面
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** 初始化 **/
    private void initView() {
        lvTimezone = findViewById(R.id.lv_timezone);

        timezoneAdapter = new TimezoneAdapter(this, timezoneArrayList);

        lvTimezone.setAdapter(timezoneAdapter);

        lvTimezone.setOnItemClickListener(new OnItemListSelectedListener());

        imgBack = findViewById(R.id.img_back);
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }

    /**
     * @ClassName: OnItemListSelectedListener
     * @Description: 列表点击事件
     **/
    private class OnItemListSelectedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A negative av index is treated as offline: the click only shows a toast and leaves
            // the checked entry unchanged.
            if (getApp().getDeviceItems().get(selectIndex).getAvIndex() < 0) {
                Common.tutkToast(TimezoneActivity.this, getString(R.string.device_offline_tip));
                return;
            }

            // 选中设置为true
            timezoneArrayList.get(currentIndex).setCheck(false);
            timezoneArrayList.get(position).setCheck(true);
            currentIndex = position;
            timezoneAdapter.notifyDataSetChanged();

            // 选中哪个时区就设置哪个时区
            Common.TimeZoneParam param = new Common.TimeZoneParam(currentIndex);

            int seq;
            // The sequence number is fetched once into seq and passed to the send call, while the
            // slice reads it back from the packet, so the packet, the slice and the send all carry
            // the same number.
            Common.Packets sendPackets = new Common.Packets(Common.SET_TIME_ZONE, seq = getApp().getSeqNo(), param.packContent(), param.packContent().length);
            Common.PackSlice sendSlice = new Common.PackSlice(sendPackets.getSeqNo(), 1, 0, sendPackets.packContent(), sendPackets.packContent().length);
            getApp().avSendIOCtrl(getApp().getDeviceItems().get(selectIndex).getAvIndex(), seq, sendSlice);
            // The result is set on every accepted click but the activity stays open, so the caller
            // receives the last pick made before leaving.
            setResult(RESULT_OK, new Intent().putExtra("timezone", timezoneArrayList.get(position).getTimezone()));
        }

    }

}
