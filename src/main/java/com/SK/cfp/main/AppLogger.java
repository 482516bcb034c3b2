/*
 * Writes log4j lines to a file per account and day of month, passing each line through a fixed
 * character shift before it is written. initLogFile must run before logInfo or logError: until
 * then logger is null, and both calls swallow the resulting exception, so nothing is logged. The
 * file name combines AppConfig's app code, a SHA-256 hex of the account and the day of month,
 * under a directory taken from AppConfig's device token.
 */
package com.SK.cfp.main;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.SK.cfp.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.Level;

import de.mindpipe.android.logging.log4j.LogConfigurator;

public class AppLogger {
	
	private static AppLogger instance = null;
	
	private String currentLogName;
	private org.apache.log4j.Logger logger;
	/**
	 * Added to every char by shiftText; the char cast keeps only 16 bits, so sums past 65535 wrap
	 * around.
	 */
	private int cipherShift = 6005;
	
	public AppLogger() {
		// Makes sure the AppConfig instance exists; the returned reference isn't kept.
		AppConfig.getInstance();
		currentLogName = null;
	}
	
	/**
	 * 將每個字元加上位移量
	 */
	private String shiftText(String text) {
		// Example: the input "A" (code 65) becomes a single char with code 6070.
		StringBuilder cipherText = new StringBuilder();
		char[] plainTextCharArray = text.toCharArray();
		for (char c : plainTextCharArray) {
			char newChar = (char)(c + cipherShift);
			cipherText.append(newChar);
		}
		return cipherText.toString();
	}
	
	public static AppLogger getInstance() {
		if (instance == null) {
			instance = new AppLogger();
		}
		return instance;
	}
	
	public void logAppInfo() {
		logInfo(AppConfig.getInstance().getAppCode(), "LogCenter.configLog", "===== AppVersion " + AppConfig.getInstance().getAppVersion() + " =====");
		logInfo(AppConfig.getInstance().getAppCode(), "LogCenter.configLog", "===== AndroidSdkVersion " + AppConfig.getInstance().getSdkVersion() + " =====");
	}
	
	/**
	 * Log4J初始化檔案
	 */
	public void initLogFile(String sessionAccount) {
		// Only the day of month is used, so names repeat each month: day 5 of every month maps to
		// the same "_5.log".
		int dateNow = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		LogConfigurator logConfig = new LogConfigurator();
		String fileName = "Log/" + AppConfig.getInstance().getAppCode() + "_" + AppUtils.sha256Hex(sessionAccount) + "_" + dateNow + ".log";
		File file = new File(AppConfig.getInstance().getDeviceToken() + File.separator + fileName);
		// A same-named file not modified today belongs to an earlier month, so it is recreated
		// empty before log4j opens it.
		if (file.exists() && !DateUtils.isToday(file.lastModified())) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		logConfig.setFileName(AppConfig.getInstance().getDeviceToken() + File.separator + fileName);
		logConfig.setRootLevel(Level.DEBUG);
		logConfig.setLevel("org.apache", Level.ERROR);
		logConfig.setMaxBackupSize(2);
		// With a file limit of 100 × 1,048,576 = 104,857,600 bytes and two backups, one day's log
		// can take about 300 MB.
		logConfig.setMaxFileSize(100L * (1024 * 1024));
		logConfig.setFilePattern("%d [%-5p] %m%n");
		logConfig.configure();
		// The logger is named after the relative file name, so each account and day gets its own
		// logger.
		logger = org.apache.log4j.Logger.getLogger(fileName);
		
		// The version header is written only when the account differs from the previous call's. On
		// the first call currentLogName is null, so the header is skipped only for a null account.
		if (!TextUtils.equals(currentLogName, sessionAccount)) {
			logAppInfo();
		}
		
		currentLogName = sessionAccount;
	}
	
	/**
	 * 錯誤記錄
	 */
	public void logError(String tag, String method, String message) {
		try {
			// Example: tag "AFN", method "m" and message "hi" give 「AFN」「m」hi, which is then
			// shifted as a whole.
			String plainText = "「" + tag + "」「" + method + "」" + message;
			logger.error(shiftText(plainText));
		} catch (Exception e) {}
	}
	
	/**
	 * 日誌記錄
	 */
	public void logInfo(String tag, String method, String message) {
		try {
			String plainText = "「" + tag + "」「" + method + "」" + message;
			logger.info(shiftText(plainText));
		} catch (Exception e) {}
	}
}
