/*
 * Runs a four-screen wizard inside one activity. An integer step from 0 to 3 records which
 * fragment fills the layout_wifi_setting container; the next button moves it forward and the back
 * image moves it back. Each show method replaces the container's content in a new fragment
 * transaction, so only one of the serial, wifi, setting and connect fragments is attached at a
 * time. The fragments are created once and reused, so going back to a screen shows the same
 * instance. onCreate must call initView before wiring the listeners, because both listeners use
 * the views that initView looks up.
 */
package com.tutk.sample;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.application.MyApplication;
import com.tutk.fragment.ConnectFragment;
import com.tutk.fragment.SerialFragment;
import com.tutk.fragment.SettingFragment;
import com.tutk.fragment.WifiFragment;

public class SweepSerialActivity extends Activity {

    private SerialFragment serialFragment = null;

    private WifiFragment wifiFragment = null;

    private SettingFragment settingFragment = null;

    private ConnectFragment connectFragment = null;

    private ImageView imgBack = null;

    private TextView txtNext = null;

    /**
     * Step 0 is serial, 1 is wifi, 2 is setting and 3 is connect. Both listeners read and write
     * this value, and only 0 to 3 are ever assigned, so every click matches one branch.
     */
    private int step = 0; // 步骤

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweep_serial);
        getApp().addActivity(this);

        initView();

        // The wizard starts at step 0, so the serial fragment is shown first to match the starting
        // value of step.
        showSerialFragment(); // 显示序列号

        backClick();

        nextClick();
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }

    /**
     * 初始化
     **/
    private void initView() {
        serialFragment = new SerialFragment();
        settingFragment = new SettingFragment();
        connectFragment = new ConnectFragment();
        imgBack = findViewById(R.id.img_back);
        txtNext = findViewById(R.id.txt_next_step);
    }

    /** 返回键点击事件 **/
    private void backClick() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back always leaves the connect screen or the activity, so the label is
                // reset from finish to the next-step text. For example, at step 3 the label reads
                // finish; pressing back shows step 2 and the label reads next step again.
                txtNext.setText(getString(R.string.next_step));
                if (step == 0) {
                    finish();
                } else if (step == 1) {
                    showSerialFragment();
                    step = 0;
                } else if (step == 2) {
                    showWifiFragment();
                    step = 1;
                } else if (step == 3) {
                    showSettingFragment();
                    step = 2;
                }
            }
        });
    }

    /** 下一步点击事件 **/
    private void nextClick() {
        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 0) {
                    showWifiFragment();
                    step = 1;
                    txtNext.setText(getString(R.string.next_step));
                } else if (step == 1) {
                    showSettingFragment();
                    step = 2;
                    txtNext.setText(getString(R.string.next_step));
                } else if (step == 2) {
                    showConnectFragment();
                    step = 3;
                    // Only the last screen labels the button finish, and a further click at step 3
                    // closes the activity.
                    txtNext.setText(getString(R.string.finish));
                } else if (step == 3) {
                    finish();
                    txtNext.setText(getString(R.string.finish));
                }
            }
        });
    }

    /**
     * 显示序列号Fragment
     **/
    private void showSerialFragment() {
        // 开启一个事务
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // 替换内容
        transaction.replace(R.id.layout_wifi_setting, serialFragment, null);
        // 提交事务
        transaction.commit();
    }

    /**
     * 显示SettingFragment
     **/
    private void showSettingFragment() {
        // 开启一个事务
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // 替换内容
        transaction.replace(R.id.layout_wifi_setting, settingFragment, null);
        // 提交事务
        transaction.commit();
    }

    /**
     * 显示WifiFragment
     **/
    private void showWifiFragment() {
        // Only the wifi fragment is created lazily, on the first forward move from step 0; later
        // visits reuse that same instance.
        if (wifiFragment == null) {
            wifiFragment = new WifiFragment();
        }

        // 开启一个事务
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // 替换内容
        transaction.replace(R.id.layout_wifi_setting, wifiFragment, null);
        // 提交事务
        transaction.commit();
    }

    /**
     * 显示ConnectFragment
     **/
    private void showConnectFragment() {
        // 开启一个事务
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // 替换内容
        transaction.replace(R.id.layout_wifi_setting, connectFragment, null);
        // 提交事务
        transaction.commit();
    }

}
