/*
 * Turns GCM intents into system notifications. Send-error and deleted types are only logged. For a
 * data message, MSG, DType and ID are read from the first object of the JSON array in the
 * "message" extra. DType picks a two-digit type code, a title and a per-category unread counter in
 * AppConfig; the counter is incremented and combined with the code into the notification ID.
 * showNotification posts the notification, and a local "com.SK.cfp.PUSH" broadcast carries the ID
 * and type, before onHandleIntent releases the wakeful receiver's wake lock.
 */
package com.SK.cfp.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.news.NotificationCategory;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GcmIntentService extends IntentService {
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	/**
	 * Builds and posts one notification under id. With more than one unread, it first cancels the
	 * category's previous ID, appends the unread count to the text, shows the count as a number
	 * and marks the notification as its group's summary. Otherwise it posts a plain grouped
	 * notification. Sound and vibration follow isPushSense and isPushShock: both give all
	 * defaults, one gives sound or vibration only, and neither leaves the defaults unset.
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(Context context, int id, int icon, String title, String msg, String contentInfo, boolean autoCancel, PendingIntent pendingintent, int unreadCount, String str_type) {
		
		Bitmap icon_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Notification notification;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (unreadCount > 1)
		{

			// 移除同類別的前一則通知
			int notifyID = Integer.valueOf(String.valueOf(id / 100 - 1) + String.valueOf(id).substring(String.valueOf(id).length() - 2, String.valueOf(id).length()));
			notificationManager.cancel(notifyID);
			
			msg = msg + "\n" + "(您還有" + String.valueOf(unreadCount) + "則未讀)";

			NotificationCompat.Builder mBuilder;
			mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setLargeIcon(icon_bmp);
			mBuilder.setSmallIcon(icon);
			mBuilder.setNumber(unreadCount);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setAutoCancel(autoCancel);
			mBuilder.setContentInfo(contentInfo);
			mBuilder.setGroup(str_type);
			mBuilder.setGroupSummary(true);
			mBuilder.setContentIntent(pendingintent);
			if (AppConfig.getInstance().isPushSense() && AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}
			else if (AppConfig.getInstance().isPushSense() && !AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}
			else if (!AppConfig.getInstance().isPushSense() && AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// Set Style
			if (msg.length() > 10) {
				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
				bigStyle.bigText(msg);
				mBuilder.setStyle(bigStyle);
			}
				
			notification = mBuilder.build();

		}
		else {

			NotificationCompat.Builder mBuilder;
			mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setLargeIcon(icon_bmp);
			mBuilder.setSmallIcon(icon);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setAutoCancel(autoCancel);
			mBuilder.setContentInfo(contentInfo);
			mBuilder.setContentIntent(pendingintent);
			mBuilder.setGroup(str_type);
			if (AppConfig.getInstance().isPushSense() && AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}
			else if (AppConfig.getInstance().isPushSense() && !AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}
			else if (!AppConfig.getInstance().isPushSense() && AppConfig.getInstance().isPushShock()) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// Set Style
			if (msg.length() > 10) {
				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
				bigStyle.bigText(msg);
				mBuilder.setStyle(bigStyle);
			}

			notification = mBuilder.build();
	
		}

		// Posting under an ID already in use replaces that notification instead of adding another.
		notificationManager.notify(id, notification);

		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// These defaults keep the fields non-null when JSON parsing fails.
		String str_MSG = "";
		String str_DTYPE = "";
		String str_ID = "";
		String str_type = "";
		String strTitle = "";
		int notifyID = 0;
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
				
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Timber.d(GcmIntentService.class + " GCM ERROR " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Timber.d(GcmIntentService.class + " GCM DELETE " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Timber.d(GcmIntentService.class + " GCM MESSAGE " + extras.toString());
				String strMessage = extras.getString("message");
				if (strMessage != null) {
					try {
						// Only the first object is used. A missing key throws JSONException, which
						// is logged, and fields read before it keep their values.
						JSONArray arrMessage = new JSONArray(strMessage);
						JSONObject objMessage = arrMessage.getJSONObject(0);

						str_MSG = objMessage.getString("MSG");
						str_DTYPE = objMessage.getString("DType");
						str_ID = objMessage.getString("ID");

					} catch (JSONException e) {
						Timber.d("轉換JsonOBJ錯誤 : %s", e.toString());
					}
					
					// 存入推播通知區序號
					AppConfig.getInstance().init(getApplicationContext());
					
					if (str_DTYPE != null) {
											
						// For each category, the counter is incremented and the ID is the new
						// count followed by the type code. Example: B2 with 4 unread stores 5 and
						// yields Integer.valueOf("5" + "02") = 502. An unmatched DType, including
						// the empty default, leaves notifyID at 0 and the title empty.
						if (str_DTYPE.equals(NotificationCategory.B1.toString())) {
							str_type = "01";
							strTitle = NotificationCategory.B1.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushRealtimeNewsCount();
							AppConfig.getInstance().setPushRealtimeNewsCount(unreadCount + 1);
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
				
						} else if (str_DTYPE.equals(NotificationCategory.B2.toString())) {
							str_type = "02";
							strTitle = NotificationCategory.B2.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushViewsCount();
							AppConfig.getInstance().setPushViewsCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						} else if (str_DTYPE.equals(NotificationCategory.B3.toString())) {
							str_type = "03";
							strTitle = NotificationCategory.B3.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushHotCommodityCount();
							AppConfig.getInstance().setPushHotCommodityCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						else if (str_DTYPE.equals("B4") || str_DTYPE.equals("B5")) {
							str_type = "01";
							strTitle = NotificationCategory.B1.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushRealtimeNewsCount();
							AppConfig.getInstance().setPushRealtimeNewsCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						else if (str_DTYPE.equals(NotificationCategory.C1.toString())) {
							str_type = "04";
							strTitle = NotificationCategory.C1.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushFECalendarCount();
							AppConfig.getInstance().setPushFECalendarCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						else if (str_DTYPE.equals(NotificationCategory.C2.toString())) {
							str_type = "05";
							strTitle = NotificationCategory.C2.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushFEEventCount();
							AppConfig.getInstance().setPushFEEventCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						else if (str_DTYPE.equals(NotificationCategory.D1.toString())) {
							str_type = "06";
							strTitle = NotificationCategory.D1.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushMarketMsgCount();
							AppConfig.getInstance().setPushMarketMsgCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						else if (str_DTYPE.equals(NotificationCategory.H3.toString())) {
							str_type = "07";
							strTitle = NotificationCategory.H3.getLabel();
							
							int unreadCount = AppConfig.getInstance().getPushDueDateCount();
							AppConfig.getInstance().setPushDueDateCount(unreadCount + 1);
							
							notifyID = Integer.valueOf(String.valueOf(unreadCount + 1) + str_type);
						}
						
						// B4 and B5 IDs get a prefix naming their kind, so the launch intent's ID
						// extra tells them apart from B1 and from each other.
						if (str_DTYPE.equals("B4"))
							str_ID = "FutureNewsClass:" + str_ID;
						else if (str_DTYPE.equals("B5"))
							str_ID = "FutureNewsAD:" + str_ID;
						
						final Intent pushIntent = new Intent(this, com.SK.cfp.MainActivity.class);
						pushIntent.setAction(Intent.ACTION_MAIN);
						pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Targets the launcher activity, reusing an instance already on top and
						// clearing the activities above it.
						pushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pushIntent.putExtra("com.SK.cfp.TYPE", str_DTYPE);
						pushIntent.putExtra("com.SK.cfp.ID", str_ID);
						// Using notifyID as the request code gives each notification its own
						// PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when a code
						// repeats.
						final PendingIntent contentIntent = PendingIntent.getActivity(this, notifyID, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						// notifyID / 100 recovers the category's unread count, e.g. 502 / 100 = 5,
						// and str_DTYPE becomes the notification group.
						showNotification(getApplicationContext(), notifyID, R.drawable.ic_notification, strTitle, str_MSG, "Capital", true, contentIntent, notifyID / 100, str_DTYPE);

						// Send Broadcast
						Intent push_refresh = new Intent("com.SK.cfp.PUSH");
						push_refresh.putExtra("com.SK.cfp.NotifyID", notifyID);
						push_refresh.putExtra("com.SK.cfp.TYPE", str_DTYPE);
						LocalBroadcastManager.getInstance(this).sendBroadcast(push_refresh);
					}
				}
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
