/*
 * Shows a circular countdown that runs for ten seconds when tapped and shows a toast when it
 * finishes.
 */
package com.tutk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.roundprogressbar.CountDownProgress;
import com.tutk.IOTC.Common;
import com.tutk.sample.R;

public class ConnectFragment extends Fragment {

    private CountDownProgress countDownProgress;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        countDownProgress = view.findViewById(R.id.countdownProgress);

        // The duration is in milliseconds: 1000L * 10 is ten seconds.
        countDownProgress.setCountdownTime(1000L * 10);

        countDownProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap calls startCountDownTime with a new finish listener; the toast calls
                // getActivity() at finish time, so it relies on the fragment still being attached
                // then.
                countDownProgress.startCountDownTime(new CountDownProgress.OnCountdownFinishListener(){
                    @Override
                    public void countdownFinished() {
                        Common.tutkToast(getActivity(), "倒计时结束了--->该UI处理界面逻辑了");
                    }
                });
            }
        });

        return view;
    }
}
