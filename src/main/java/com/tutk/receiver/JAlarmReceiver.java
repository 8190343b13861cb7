/*
 * Receives broadcasts from the JPush client and dispatches on the intent action. Only the
 * custom-message action does real work: it parses the JSON extra into an alarm index, channel,
 * device uid and time, and stores an alarm when the uid is a known device. It then broadcasts an
 * alarm-update intent and, while the app is in the background, posts a system notification that
 * opens AlarmDetailActivity for the stored alarm. Every other action only logs. printBundle
 * renders all extras for the debug log and expands the JSON extra key by key.
 */
package com.tutk.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.tutk.IOTC.Common;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.AlarmItem;
import com.tutk.sample.R;
import com.tutk.sample.alarm.AlarmDetailActivity;
import com.tutk.util.DateUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JAlarmReceiver extends BroadcastReceiver {
    
    private static final String TAG = "JPush";
    /**
     * Filled only when a notification is about to be posted, and used within that same call.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            processCustomMessage(context, bundle);

            // Every key is visited, but only EXTRA_EXTRA triggers alarm handling, so at most one
            // alarm is processed per broadcast.
            for (String key : bundle.keySet()) {
                if(key.equals(JPushInterface.EXTRA_EXTRA)){
                    // A missing or empty extra skips alarm handling for this message.
                    if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                        Log.i(TAG, "This message has no Extra data");
                        continue;
                    }

                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                        // The database helper is opened with the app's own versionCode, read from
                        // PackageManager; a lookup failure lands in the NameNotFoundException
                        // catch and nothing is saved.
                        DatabaseUtil dbUtil = new DatabaseUtil(context, pi.versionCode);

                        JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));

                        // The JSON must hold index, ch, uid and time, for example
                        // {"index":3,"ch":0,"uid":"ABC","time":"<yyyy-MM-dd HH:mm:ss>"}; a missing
                        // or mistyped field throws JSONException, which is caught below, so no
                        // alarm is stored or shown.
                        int index     = json.getInt("index");
                        int channel   = json.getInt("ch");
                        String uid 	  = json.getString("uid");      // 设备唯一标识
                        String date = json.getString("time");

                        // Alarms for a uid not in the local device table are dropped, and this
                        // return leaves onReceive entirely.
                        if (!dbUtil.existsDevice(uid)) {
                            return;
                        }

                        // The time string is parsed with this exact pattern into a long that is
                        // stored with the alarm.
                        long alarmTime = DateUtil.getString(date, "yyyy-MM-dd HH:mm:ss");
                        // The returned row id is what the detail screen later receives as "aid".
                        long aid = dbUtil.saveAlarm(new AlarmItem(index, uid, channel, alarmTime));

                        Intent alarmIntent = new Intent();
                        alarmIntent.putExtra("action", Common.getUpdateAlarmInfoAction());
                        alarmIntent.setAction(Common.getUpdateAlarmInfoAction());
                        // The update broadcast goes out whether the app is in the foreground or
                        // the background, so open screens can refresh their alarm lists.
                        context.sendBroadcast(alarmIntent);

                        // A system notification is posted only in the background; in the
                        // foreground the update broadcast above is the only signal.
                        if (Common.isBackground(context)) {
                            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent notificationIntent = new Intent();
                            notificationIntent.putExtra("aid", (int) aid);
                            notificationIntent.setClass(context, AlarmDetailActivity.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The alarm index is the request code, so alarms with different
                            // indexes get separate PendingIntents, while a repeat index reuses one
                            // and FLAG_UPDATE_CURRENT replaces its "aid" with the newest.
                            PendingIntent contentIntent = PendingIntent.getActivity(context, index, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            String deviceName = dbUtil.getDeviceNameByUuid(uid);
                            // Falls back to the raw uid when the stored name is null or empty.
                            if (deviceName == null || deviceName.equals("")) {
                                deviceName = uid;
                            }

                            // Builds text such as "[<device label>:Garage] [<time label>:<time
                            // string>] ", using the unparsed time string from the payload.
                            String content  = ("[" + context.getString(R.string.device) + ":" + deviceName + "] [" + context.getString(R.string.time) + ":" + date + "] ");
                            String title    = context.getString(R.string.motion);
                            int    icon     = R.mipmap.logo;

                            // Assumes the logo resource decodes to a BitmapDrawable; any other
                            // drawable type would fail this cast.
                            Bitmap largeIcon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.logo)).getBitmap();

                            Notification.Builder builder = new Notification.Builder(context);
                            builder.setContentTitle(title)
                                   .setContentText(content)
                                   .setSmallIcon(icon)
                                   .setLargeIcon(largeIcon)
                                   .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                                   .setAutoCancel(true)
                                   .setContentIntent(contentIntent);

                            Notification notification = builder.build();
                            // The alarm index is also the notification id, so a later alarm with
                            // the same index replaces the earlier notification instead of adding
                            // one.
                            notificationManager.notify(index, notification);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

	/**
	 * Formats every extra as "\nkey:..., value:...", reading each key with its known type: the
	 * notification id as int, the connection flag as boolean, and the JSON extra expanded into one
	 * line per JSON key. For example, an extra of {"uid":"A","ch":0} adds "[uid - A]" and "[ch -
	 * 0]" entries.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
			} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
					Log.i(TAG, "This message has no Extra data");
					// An empty JSON extra adds no line at all.
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String extraKey = it.next();
						sb.append("\nkey:").append(key).append(", value: [").append(extraKey).append(" - ").append(json.optString(extraKey)).append("]");
					}
				} catch (JSONException e) {
					// Only the JSONObject constructor can throw here, so a malformed extra adds no
					// lines and is reported only in the error log.
					Log.e(TAG, "Get message extra JSON error!");
				}
			} else {
				// Other keys are read as strings; Bundle.getString yields null for a non-string
				// value, which is appended as "null".
				sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
			}
		}

		return sb.toString();
	}
	
	private void processCustomMessage(Context context, Bundle bundle) { }
}
