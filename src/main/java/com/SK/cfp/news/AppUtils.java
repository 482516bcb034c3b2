/*
 * Static helpers shared by the app's screens: converting dp to pixels by screen density, mapping
 * Chinese country names to flag drawables, formatting times and weekdays, showing alert, confirm
 * and login dialogs, hiding the keyboard, showing toasts, creating a random UUID and checking
 * connectivity. The alert and confirm dialog methods share the static currentDialog, so while a
 * dialog from either one is showing, a new call to either returns without showing anything.
 * showLoginAlert builds on showConfirmDialog and brings MainActivity to the front when the user
 * confirms.
 */
package com.SK.cfp.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * App層共享功能(例如:各處會用到的AlertDialog)
 */
public class AppUtils {
	// 目前顯示中的對話框，避免重複顯示
	private static AlertDialog currentDialog;
	
	/**
	 * Take a given dip size and return the value using the screen density
	 * scalar. Helps compensate for different screen sizes and resolutions
	 * 
	 * @param dip
	 * @param context
	 * @return 像素值
	 */
	public static float dpToPx(float dip, Context context) {
		// Example: 16 dp on a screen with density 2.0 gives 32.0 px; the result is not rounded, so
		// callers that need whole pixels must round it.
		return dip * getDensity(context);
	}

	/**
	 * 手機螢幕密度
	 * 
	 * @return
	 */
	public static float getDensity(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// density is the scale against a 160 dpi baseline, e.g. 1.0 at 160 dpi and 3.0 at 480 dpi.
		return displayMetrics.density;
	}
	 
	/**
	 * 國旗圖示
	 * 
	 * @param country
	 * @return
	 */
	public static int getCountryFlagResId(String country) {
		int countryFlag;
		
		// Names are matched by exact string equality against Chinese country names; a null country
		// throws NullPointerException because equals is called on it.
		if(country.equals("德國")){
			countryFlag = R.drawable.img_germany;
		}else if(country.equals("英國")){
			countryFlag = R.drawable.img_uk;
		}else if(country.equals("美國")){
			countryFlag = R.drawable.img_usa;
		}else if(country.equals("瑞典")){
			countryFlag = R.drawable.img_sweden;
		}else if(country.equals("瑞士")){
			countryFlag = R.drawable.img_switzerland;
		}else if(country.equals("日本")){
			countryFlag = R.drawable.img_japan;
		}else if(country.equals("加拿大")){
			countryFlag = R.drawable.img_canada;
		}else if(country.equals("意大利")){
			countryFlag = R.drawable.img_italy;
		}else if(country.equals("法國")){
			countryFlag = R.drawable.img_france;
		}else if(country.equals("澳大利亞")){
			countryFlag = R.drawable.img_australia;
		}else if(country.equals("中國")){
			countryFlag = R.drawable.img_china;
		}else if(country.equals("歐元區")){
			countryFlag = R.drawable.img_eu;
		}else if(country.equals("新西蘭")){
			countryFlag = R.drawable.img_newzealand;
		}else if(country.equals("韓國")){
			countryFlag = R.drawable.img_southkorea;
		}else if(country.equals("比利時")){
			countryFlag = R.drawable.img_belgium;
		}else if(country.equals("泰國")){
			countryFlag = R.drawable.img_thailand;
		}else if(country.equals("挪威")){
			countryFlag = R.drawable.img_norway;
		}else if(country.equals("冰島")){
			countryFlag = R.drawable.img_iceland;
		}else if(country.equals("臺灣")){
			countryFlag = R.drawable.img_taiwan;
		}else if(country.equals("西班牙")){
			countryFlag = R.drawable.img_spain;
		}else{
			// Any name not listed, including an empty string, falls back to the generic country
			// image.
			countryFlag = R.drawable.img_country;
		}
		
		return countryFlag;
	}
	 
	/**
	 * 日期短時間加上午/下午標示
	 * @param type 1為上午8:00形式，2為8:00PM形式，其他只回傳上午/下午標示
	 * @param date
	 * @return
	 */
	public static String formatAmPm(int type, Date date) {
		// h:mm is a 12-hour clock with no leading zero on the hour, so 20:05 becomes 8:05; a null
		// date throws here.
		String shortTimeStr = DateFormat.format("h:mm", date.getTime()).toString();
		// The a pattern gives the locale's AM/PM marker, so the checks below accept both the
		// Chinese and English forms; markers in other languages pass through unchanged.
		String timeStr = DateFormat.format("a", date.getTime()).toString();
		if(type == 1) {	//上午8:00
			if(timeStr.equals("下午") || timeStr.equals("PM")) {
				// Example: 20:05 with marker PM or 下午 gives 下午8:05.
				timeStr = "下午" + shortTimeStr;
			}
			// This runs after timeStr may already hold a combined value, which never equals a bare
			// marker, so at most one branch applies.
			if(timeStr.equals("AM") || timeStr.equals("上午")) {
				timeStr = "上午" + shortTimeStr;
			}
		} else if(type == 2) {	// 8:00PM
			if(timeStr.equals("下午") || timeStr.equals("PM")) {
				// Example: 20:05 gives 8:05PM, with no space, whatever language the marker was in.
				timeStr = shortTimeStr + "PM";
			}
			if(timeStr.equals("AM") || timeStr.equals("上午")) {
				timeStr = shortTimeStr + "AM";
			}
		} 
		
		// For a type other than 1 or 2 only the marker itself is returned, e.g. PM.
		return timeStr;
	}
	
	/**
	 * 依指定格式呈現日期
	 * 
	 * @param pattern
	 * @param date
	 * @return String
	 */
	public static String formatDate(String pattern, Date date) {
		// The pattern is read by android.text.format.DateFormat in the device's default time zone;
		// a null date throws here.
		return DateFormat.format(pattern, date.getTime()).toString();
	}
	
	/**
	 * 顯示提示訊息的AlertDialog
	 * @param type是icon的類別，1是疑問，2是錯誤，其他就只是警告
	 * @param title標題
	 * @param message訊息
	 * @param context
	 */
	public static void showAlertDialog(int type, String title, String message, Activity context){
		if (context != null) {
			// A new dialog is dropped, not queued, while the last one made here or in
			// showConfirmDialog is still on screen.
			if (currentDialog != null) {
				if (currentDialog.isShowing()) {
					return;
				} 
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// type 1 picks the question icon, 2 the error icon, and any other value the alert
			// icon.
			builder.setIcon((type == 1) ? R.drawable.ic_dialog_question : (type == 2) ?  R.drawable.ic_dialog_error : R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(message);
			// Not cancelable, so the back key cannot close it; the confirm button is the only way
			// out.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_btnConfirm, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			// Kept so later calls can see it is showing; the reference stays after dismissal, when
			// isShowing turns false.
			currentDialog = builder.create();//顯示Alert
			currentDialog.show();
		}
	}
	
	/**
	 * 處理確認取消的對話吿方法，OK之後的動作由傳入的listener處理
	 * @param type是icon的類別，1是疑問，2是錯誤，其他就只是警告
	 * @param title標題
	 * @param message訊息
	 * @param context
	 * @param listener
	 */
	public static void showConfirmDialog(int type, String title, String message, Activity context,
		DialogInterface.OnClickListener listener){
		// A null activity makes the call do nothing.
		if (context!=null){
			if (currentDialog != null) {
				if (currentDialog.isShowing()) {
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon((type == 1) ? R.drawable.ic_dialog_question : (type == 2) ?  R.drawable.ic_dialog_error : R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(message);
			// Without a listener the dialog has only the cancel button.
			if (listener!=null){
				builder.setPositiveButton(R.string.dialog_btnConfirm, listener);
			}
			// Cancelable is left at the builder default here, so the back key also closes this
			// dialog without calling the listener.
			builder.setNegativeButton(R.string.dialog_btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			currentDialog = builder.create();
			currentDialog.show();
		}
	}
	
	/**
	 * 隱藏鍵盤
	 * @param context
	 */
	public static void hideKeyboard(Activity context) {
		if (context != null) {
			// 隱藏鍵盤
			try {
				// Hiding needs the window token of a focused view; with no focused view nothing is
				// done.
				if(context.getCurrentFocus() != null){
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
				}
			} catch (Exception e) {
				// Failures are printed and swallowed so hiding the keyboard never breaks the
				// caller.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 顯示需要登入的提示，按確定後回到MainActivity
	 * @param activity
	 * @param itemTW 項目名稱
	 */
	public static void showLoginAlert(final Activity activity, String itemTW){
		if(activity!=null){
			String title = activity.getResources().getString(R.string.loginalert_title);
			// Example: itemTW 到價提示 gives 【到價提示】 followed by the loginalert_message text.
			String message = "【"+itemTW+"】"+activity.getResources().getString(R.string.loginalert_message);
			// Uses the question icon; if another dialog from this class is already showing, the
			// prompt is skipped.
			showConfirmDialog(1,title,message,activity,new DialogInterface.OnClickListener() {
				//當按下確定時執行
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(activity,  MainActivity.class); 
					// CLEAR_TOP finishes activities above an existing MainActivity on the back
					// stack so it comes to the front, and the extra passes 1 under the
					// com.SK.cfp.NavItem key.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.putExtra("com.SK.cfp.NavItem", 1); 
			    	activity.startActivity(intent); 
				}
			});
		}
	}
	
	/**
	 * 方便顯示Toast訊息的method
	 * @param context
	 * @param characterSequence
	 * @param duration
	 */
	public static void showToast(Context context, String characterSequence, int duration){
		try {
			// Exceptions, such as the one thrown when a toast is made on a thread without a
			// Looper, are printed and swallowed.
			Toast.makeText(context, characterSequence, duration).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 星期幾
	 * @param type 1 - (一)形式, 2 - 星期一形式, 3 - 簡寫, 4 - 全名, 其他回傳空字串
	 * @param date 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getWeekdayLabel(int type, Date date) {
		String result = "";
		
		// Cases 1 and 2 use fixed Chinese names; cases 3 and 4 use the default locale's short and
		// full names.
		switch (type) {
		case 1: {	//回傳，格式為(一)
			Calendar cl = new GregorianCalendar();
	    	cl.setTime(date);
	        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so 2 maps to Monday and 1 to
	        // Sunday.
	        int week = cl.get(Calendar.DAY_OF_WEEK);
	        if(2 == week){
	        	result = "(一)";
	        }else if(3 == week) {
	        	result = "(二)";
	        }else if(4 == week){
	        	result = "(三)";
	        }else if(5 == week){
	        	result = "(四)";
	        }else if(6 == week){
	        	result = "(五)";
	        }else if(7 == week){
	        	result = "(六)";
	        }else if(1 == week){
	        	result = "(日)";
	        }
			break;
		}
		case 2: {
			Calendar cl = new GregorianCalendar();
	    	cl.setTime(date);
	        int week = cl.get(Calendar.DAY_OF_WEEK);
	        if(2 == week){
	        	result = "星期一";
	        }else if(3 == week) {
	        	result = "星期二";
	        }else if(4 == week){
	        	result = "星期三";
	        }else if(5 == week){
	        	result = "星期四";
	        }else if(6 == week){
	        	result = "星期五";
	        }else if(7 == week){
	        	result = "星期六";
	        }else if(1 == week){
	        	result = "星期日";
	        }
			break;
		}
		case 3: {
			// E gives the locale's short weekday name, e.g. Mon in English.
			SimpleDateFormat format = new SimpleDateFormat("E");
			result = format.format(date);
			break;
		}
		case 4: {
			// EEEE gives the full name, e.g. Monday in English.
			SimpleDateFormat format = new SimpleDateFormat("EEEE");
			result = format.format(date);
			break;
		}
		// Any other type returns the empty string set above.
		default:
			break;
		}
		return result;
	}

    //動態創建唯一的編號
    public static String generateUuid(Context context){
        // A new random version 4 UUID in its 36-character hyphenated form, so repeated calls give
        // different values.
        String uuid = UUID.randomUUID().toString();

        return uuid;
    }
	
	/**
	 * 是否有網路連線
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean bNetworkAvaible = false;
		// A missing manager or no active network leaves the result false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.isConnected()) {
					// True only when the active network is both connected and available; a network
					// still connecting gives false.
					bNetworkAvaible = networkInfo.isAvailable();
					String sPackageName = context.getPackageName();
					// Connection details are logged under the package name as the Timber tag; they
					// do not change the result.
					Timber.tag(sPackageName).d("[目前連線方式]" + networkInfo.getTypeName());
					Timber.tag(sPackageName).d("[目前連線狀態]" + networkInfo.getState());
					Timber.tag(sPackageName).d("[目前網路是否可使用]" + networkInfo.isAvailable());
					Timber.tag(sPackageName).d("[網路是否已連接]" + networkInfo.isConnected());
					Timber.tag(sPackageName).d("[網路是否已連接 或 連線中]" + networkInfo.isConnectedOrConnecting());
					Timber.tag(sPackageName).d("[網路目前是否有問題 ]" + networkInfo.isFailover());
					Timber.tag(sPackageName).d("[網路目前是否在漫遊中]" + networkInfo.isRoaming());
				}
			}
		}
		return bNetworkAvaible;
	}
}
