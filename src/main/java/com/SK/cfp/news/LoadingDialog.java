/*
 * Holds one static progress dialog shared across the app: show and showWithMax close any dialog on
 * screen and open a new spinner or horizontal bar, updateProgress moves the bar, and dismiss
 * closes it. Both show methods make the dialog non-cancelable, so it stays until dismiss is
 * called. updateProgress does nothing when no dialog exists.
 */
package com.SK.cfp.news;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 共用單一實例的進度對話框
 *
 */
@SuppressLint("InflateParams")
public class LoadingDialog {
	private static ProgressDialog dialog;
	
	/**
	 * 關閉進度對話框
	 */
	public static void dismiss(){
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Clearing the field makes isShowing report false and updateProgress skip until the
			// next show.
			dialog = null;
		}
	}
	
	/**
	 * 實作更新進度條的方法
	 * @param progress進度條進度
	 */
	public static void updateProgress(int progress) {
		if (dialog != null) {
			dialog.setProgress(progress);
		}
	}
	
	/**
	 * 顯示轉圈形式的進度對話框
	 * @param context
	 * @param message
	 * 要顯示的提示訊息
	 */
	@SuppressLint("InlinedApi")
	public static void show(Context context, String message) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = new ProgressDialog(context);
		if (message != null) {
			dialog.setMessage(message);
		}
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
	}
	
	/**
	 * 設定進度條的Max，給程式用顯示等待百分比
	 * @param context
	 * @param message
	 * @param max最大值
	 */
	public static void showWithMax(Context context, final String message, final int max){
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Later progress values are measured against this max, e.g. 50 with max 200 shows 25%.
		dialog.setMax(max);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}
	
	/**
	 * 是否打開進度條狀態
	 * @return
	 */
	public static boolean isShowing() {
		if (dialog == null) {
			return false;
		} else {
			return dialog.isShowing();
		}
	}

}
