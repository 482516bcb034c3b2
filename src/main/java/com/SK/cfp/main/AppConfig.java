/*
 * Holds the app's process-wide settings in one lazily created instance. It has three kinds of
 * state: fixed hosts and paths that getters join into URLs, in-memory values such as session
 * credentials, device token, share content and pending link, and persisted values read and written
 * through SharedPreferences. init must run with a Context before any persisted setting works;
 * until then prefs is null, reads return fixed fallbacks and writes are dropped. Test mode swaps
 * the order, www, goplus, msg and API hosts and the last-trade URL for dev ones, either in the
 * constructor or later through enableTestMode.
 */
package com.SK.cfp.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.SK.cfp.R;
import com.SK.cfp.util.RsaKeyStoreHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;

public class AppConfig {
	
	/**
	 * Created by getInstance; clearInstance drops it so the next getInstance builds a fresh object
	 * with default hosts, or dev hosts if testMode is already set.
	 */
	private static AppConfig instance = null;
	/**
	 * Static, so it survives clearInstance: once enableTestMode sets it, every later instance
	 * starts with dev hosts, and getProtocol and getActiveGoplusUrl follow it.
	 */
	private static boolean testMode = false;
	
	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * Replaced in init by the app_code string resource; AppLogger uses it in log file names and as
	 * a log tag.
	 */
	private String appCode = "FutureNews";
	private String appAbbr = "AFN";
	private String adConfigPath = "/AD/AD4/phone_config_single.asp?adSource=futureNews";
	/**
	 * Fallback returned by getAppVersion when package info can't be read; overwritten whenever a
	 * read succeeds.
	 */
	private String appVersion = "0.0.0.0";
	private int screenWidth;
	private String deviceToken;
	private String shareTitle;
	private String shareUrl;
	private String pendingLink = null;
	private String apiHost = "https://gw-msg.broker.example";

	private Toast toast;
	
	private String inputIdPath = "/Activity/20150901_futures/inputid.asp";
	private String msgHost = "msg.broker.example";
	private String pushShowPath = "/Form/pushShow.asp?ID=";
	private String pdfTcPath = "/Form/PDFInfo.html?Type=TC1";
	private String txCounterPath = "/Form/TXCounter.html";
	private String newsPath = "/Form/News.html";
	private String capitalImPath = "/Form/CapitalIM.html";
	private String advisorHost = "www.advisor.example";
	private String pdfFc1Path = "/Form/PDFInfo.html?Type=FC1";
	private String pdfFc2Path = "/Form/PDFInfo.html?Type=FC2";
	private String classPagePath = "/Activity/2015_futures_class/default.asp";
	private String classPage2Path = "/Activity/2015_futures_class/default2.asp";
	private String prodSpecPath = "/Form/ProdSpec.html";
	private String prodDepositPath = "/Form/ProdDeposit.html";
	private String warrantUrl = "https://warrant.broker.example/m/index.jsp";
	private String lastTradeUrl = "https://www.broker.example/event/app/leopard/LastTrade/default.asp";
	private String goplusUrl = "http://goplus.broker.example/";
	/**
	 * Default for getApGatewayUrl until setApGatewayUrl stores an "apgateway" value.
	 */
	private String apGatewayUrl = "https://test-apgateway.broker.example/";
	
	/**
	 * Held only in memory, set by setSession and cleared by clearSession; hasSession needs both to
	 * be non-null.
	 */
	String sessionAccount;
	String sessionPassword;
	
	/**
	 * Serves both as the test-mode goplusUrl and as the default of the persisted "goplus" value
	 * read by getGoplusUrl.
	 */
	private String devGoplusUrl = "http://dev-goplus.broker.example/";
	private String devApiHost = "http://dev-gw-msg.broker.example";

	private String wwwHost = "www.broker.example";
	private String devWwwHost = "dev-www.broker.example";
	private String devSrvGatewayHost = "dev-srvgateway.broker.example";
	private String devMsgHost = "dev-msg.broker.example";
	private String techEventPath = "/event/tech/20170104/";
	private String iviewUrl = "https://iview.brokerage.example/";
	
	private Bundle extras;
	
	private String orderHost = "order2.broker.example";
	
	public AppConfig() {
		// Applies the same six overrides as enableTestMode, so an instance rebuilt after
		// clearInstance in test mode keeps dev hosts.
		if(testMode) {
			orderHost = "test-order2.broker.example";
			wwwHost = devWwwHost;
			goplusUrl = devGoplusUrl;
			msgHost = devMsgHost;
			apiHost = devApiHost;
			lastTradeUrl = "https://dev-www.broker.example/event/app/leopard/LastTrade/default.asp";
		}
	}
	
	/**
	 * 取得bool值設定
	 */
	private boolean getBoolPref(String name, boolean defaultValue) {
		// Before init the caller's default is ignored and false comes back, so isPushSense and
		// isPushShock read false rather than their true defaults.
		return prefs != null ? prefs.getBoolean(name, defaultValue) : false;
	}

	/**
	 * 儲存bool值設定
	 */
	private void putBoolPref(String name, boolean value) {
		// Writes go through apply, so they are asynchronous; they are skipped without error while
		// prefs is null.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(name, value);
			editor.apply();
		}
	}

	/**
	 * 取得int值設定
	 */
	private int getIntPref(String name, int defaultValue) {
		// Before init this returns -1 whatever the default, so getPushSetting gives -1 instead of
		// 4094 and getTotalPushCount sums seven -1 values to -7.
		return prefs != null ? prefs.getInt(name, defaultValue) : -1;
	}

	/**
	 * 取得string值設定
	 */
	private String getStringPref(String name, String defaultValue) {
		// Before init this returns "" rather than the default, so callers passing null, such as
		// getAutoSyncDate or getDecryptedLoginId, get "" instead.
		return prefs != null ? prefs.getString(name, defaultValue) : "";
	}

	/**
	 * 儲存int值設定
	 */
	private void putIntPref(String name, int value) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(name, value);
			editor.apply();
		}
	}

	/**
	 * 儲存string值設定
	 */
	private void putStringPref(String name, String value) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(name, value);
			editor.apply();
		}
	}
	
	/**
	 * Only the static reference is dropped; the static testMode flag and the stored preferences
	 * stay as they are.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * Lazy creation with no synchronization; every caller gets the same object until
	 * clearInstance.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
	
	private String getProtocol() {
		// Private and used only by getGatewayUrl: http in test mode, https otherwise.
		return (isTestMode()) ? "http://" : "https://";
	}
	
	private void migrateOldPrefs() {
		// Runs once per preference store. Unless the NewSharedPreferences flag is set, any key
		// whose name contains LoginID or LoginPW is saved again through setLoginId or setLoginPw
		// under the exact keys LoginID and LoginPW. A matching value that isn't a String throws
		// ClassCastException out of init.
		if (prefs.getBoolean("NewSharedPreferences", false) == false) {
			Map<String, ?> prefsMap = prefs.getAll();
			if (prefsMap.size() > 0) {
				for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
					Object valueObj = entry.getValue();
					String key = entry.getKey();
					
					if (key.contains("LoginID")) {
						setLoginId((String)valueObj);
					} else if (key.contains("LoginPW")) {
						setLoginPw((String)valueObj);	
					}
				}
			}
			// Set even when the store was empty, so a fresh install never runs the migration on a
			// later init.
			putBoolPref("NewSharedPreferences", true);
		}
	}

	public int getPushViewsCount() {
		// The stored key is PushPushCapitalViewsCount, the same key setPushViewsCount writes.
		return getIntPref("PushPushCapitalViewsCount", 0);
	}

	public int getPushDueDateCount() {
		return getIntPref("PushDueDateCount", 0);
	}

	public int getPushFECalendarCount() {
		return getIntPref("PushFECalendarCount", 0);
	}

	public int getPushFEEventCount() {
		return getIntPref("PushFEEventCount", 0);
	}

	public int getPushHotCommodityCount() {
		return getIntPref("PushHotCommodityCount", 0);
	}

	public String getPendingLink() {
		return pendingLink;
	}
	
	/**
	 * 接收市場快訊成數
	 */
	public int getPushMarketMsgCount() {
		return getIntPref("PushMarketMsgCount", 0);
	}

	public int getPushRealtimeNewsCount() {
		return getIntPref("PushRealtimeNewsCount", 0);

	}

	public int getPushSetting() {
		// 4094 applies until setPushSetting stores a value.
		return getIntPref("PushSetting", 4094);
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}
	
	public String getInputIdUrl() {
		// URLs built on wwwHost always use https and move to the dev host once test mode is on.
		return "https://" + wwwHost + inputIdPath;
	}
	
	public String getClassPage2Url() {
		return "https://" + wwwHost + classPage2Path;
	}
	
	public String getClassPageUrl() {
		return "https://" + wwwHost + classPagePath;
	}
	
	public String getPdfFc1Url() {
		// URLs built on msgHost always use https and follow msgHost into test mode.
		return "https://" + msgHost + pdfFc1Path;
	}
	
	public String getPdfFc2Url() {
		return "https://" + msgHost + pdfFc2Path;
	}
	
	public String getProdSpecUrl() {
		return "https://" + msgHost + prodSpecPath;
	}
	
	public String getProdDepositUrl() {
		return "https://" + msgHost + prodDepositPath;
	}
	
	public String getPushShowUrl() {
		return "https://" + msgHost + pushShowPath;
	}
	
	public String getAdvisorUrl() {
		// advisorHost, warrantUrl and iviewUrl are never switched by test mode.
		return "https://" + advisorHost;
	}
	
	public String getTxCounterUrl() {
		return "https://" + msgHost + txCounterPath;
	}
	
	public String getPdfTcUrl() {
		return "https://" + msgHost + pdfTcPath;
	}
	
	public String getNewsUrl() {
		return "https://" + msgHost + newsPath;
	}
	
	public String getCapitalImUrl() {
		return "https://" + msgHost + capitalImPath;
	}
	
	public String getLastTradeUrl() {
		return lastTradeUrl;
	}
	
	public String getTechEventUrl() {
		// Uses plain http, while getTechEventDefaultUrl uses https for the same host and path.
		return "http://"+ wwwHost + techEventPath;
	}
	
	public String getTechEventDefaultUrl() {
		return "https://"+ wwwHost + techEventPath + "default2.asp";
	}
	
	public String getWarrantUrl() {
		return warrantUrl;
	}
	
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Builds on getActiveGoplusUrl plus "Form/FutureNews/". Positions 1–14 map to agreementN.html
	 * and 15–17 to the risk, declaration and personal data pages; 0 or any other value returns the
	 * bare folder URL. Example: position 3 outside test mode gives goplusUrl +
	 * "Form/FutureNews/agreement3.html".
	 */
	public String getAgreementUrl(int position) {
		String agreementFilePath = getActiveGoplusUrl() + "Form/FutureNews/";
		switch (position) {
			case 0: break;
			case 1: agreementFilePath += "agreement1.html"; break;
			case 2: agreementFilePath += "agreement2.html"; break;
			case 3: agreementFilePath += "agreement3.html"; break;
			case 4: agreementFilePath += "agreement4.html"; break;
			case 5: agreementFilePath += "agreement5.html"; break;
			case 6: agreementFilePath += "agreement6.html"; break;
			case 7: agreementFilePath += "agreement7.html"; break;
			case 8: agreementFilePath += "agreement8.html"; break;
			case 9: agreementFilePath += "agreement9.html"; break;
			case 10: agreementFilePath += "agreement10.html"; break;
			case 11: agreementFilePath += "agreement11.html"; break;
			case 12: agreementFilePath += "agreement12.html"; break;
			case 13: agreementFilePath += "agreement13.html"; break;
			case 14: agreementFilePath += "agreement14.html"; break;
			case 15: agreementFilePath += "risk.html"; break;
			case 16: agreementFilePath += "declaration.html"; break;
			case 17: agreementFilePath += "personal_data_agreement.html"; break;
		}
		return agreementFilePath;
	}

	public String getAutoSyncDate(String calendarName, int type) {
		// The key joins prefix, calendar name and type, e.g. calendar "Work" with type 2 reads
		// "autoSyncDateWork2". The result is null when the key was never set, or "" before init.
		return getStringPref("autoSyncDate" + calendarName + type, null);
	}

	/**
	  * 設定螢幕寬度
	  */
	public void setScreenWidth(int scnWidth, int scnHeight) {
		// Only the width is kept; scnHeight isn't stored.
		this.screenWidth = scnWidth;
		
		if(screenWidth >= 1080) {
		}
	}
	
	/**
	 * 設定Context並載入設定檔
	 */
	public void init(Context context) {
		// Must run before any persisted getter or setter, and before setLoginId, setLoginPw or
		// getAppVersion, all of which use context. The preference file is private and named after
		// the package.
		this.context = context;
		if (this.context != null) {
			prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);

			appCode = (String) context.getResources().getText(R.string.app_code);
			
			// Must come after prefs is assigned, because migration reads and writes prefs and
			// passes context to RsaKeyStoreHelper.
			migrateOldPrefs();
		}
	}
	
	public void showToast(Context context, String message) {
		// Cancelling the previous toast makes rapid calls replace the message instead of queueing
		// behind it.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	/**
	  * 設定新增行事曆名稱
	  */
	public void setCalendarName(String calendarName) {
		putStringPref("Calendar", calendarName);
	}

	public void setAutoSyncDate(String calendarName, int type, String date) {
		putStringPref("autoSyncDate" + calendarName + type, date);
	}
	
	/**
	 * Stored only in memory; nothing here persists these values.
	 */
	public void setSession(String un, String pw) {
		sessionAccount = un;
		sessionPassword = pw;
	}
	
	/**
	 * 設定同步至行事曆
	 */
	public void setAutoSyncCalendar(boolean autoSync) {
		putBoolPref("autoSyncCalendar", autoSync);
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public String getAppCode() {
		return appCode;
	}
	
	/**
	 * Maps 1–5 to the client register, query data, mark-to-market, push option and set data paths;
	 * any other value returns null. The paths start with a slash and carry no host.
	 */
	public String getPushApiPath(int pathType) {
		String path = null;
		switch (pathType) {
			case 1:
				path = "/AppGW/PushMsg/ClientRegister";
				break;
			case 2:
				path = "/AppGW/PushMsg/QueryData";
				break;
			case 3:
				path = "/AppGW/PushMsg/SetMarkToMarket";
				break;
			case 4:
				path = "/AppGW/PushMsg/SetPushOption";
				break;
			case 5:
				path = "/AppGW/SetData/SetData";
				break;
		}
		return path;
	}

	public String getAutoSyncWeek(String calendarName, int type) {
		return getStringPref("autoSyncWeek" + calendarName + type, null);
	}
	
	public void setDeviceToken(String token) {
		deviceToken = token;
	}

	public void setAutoSyncWeek(String calendarName, int type, String week) {
		putStringPref("autoSyncWeek" + calendarName + type, week);
	}	
	
	public void setShareContent(String shareTitle, String shareUrl) {
		this.shareTitle = shareTitle;
		this.shareUrl = shareUrl;
	}
	
	/**
	 * 設定是否開啟推播
	 */
	public void setEnablePush(boolean enable) {
		putBoolPref("EnablePush", enable);
	}

	public String getShareUrl() {
		return shareUrl;
	}
	
	public String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appVersion;
	}
	
	/**
	 * 設定自動同步通知重要性
	 */
	public void setAutoSyncImportance(int type){
		putIntPref("AutoSyncImportance", type);
	}
	
	/**
	 * 設定帳號
	 */
	public void setLoginId(String loginId) {
		// The value is passed through RsaKeyStoreHelper.encrypt with the current context before it
		// is stored under LoginID; getDecryptedLoginId reverses this.
		putStringPref("LoginID", RsaKeyStoreHelper.encrypt(loginId, context));
	}
	
	public void setIsSendActivity(boolean IsSendActivity) {
		putBoolPref("IsSendActivity", IsSendActivity);
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or a SocketException occurs.
	 */
	public String getLocalIp() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {}
		return null;
	}
	
	/**設定同步行事曆至狀態列通知類型 */
	public void setAutoSyncPushType(int type){
		putIntPref("AutoSyncPushType", type);
	}
	
	public void setLoginPw(String loginPw) {
		putStringPref("LoginPW", RsaKeyStoreHelper.encrypt(loginPw, context));
	}
	
	/**
	 * 設定是否開啟聲音
	 */
	public void setPushSense(boolean pushSense) {
		putBoolPref("PushSense", pushSense);
	}
	
	public String getIviewUrl() {
		return iviewUrl;
	}
	
	public String getApGatewayUrl() {
		return getStringPref("apgateway", apGatewayUrl);
	}
	
	public void setPushViewsCount(int pushViewsCount) {
		putIntPref("PushPushCapitalViewsCount", pushViewsCount);
	}
	
	public void setPendingLink(String pendingLink) {
		this.pendingLink = pendingLink;	
	}
	
	public void setPushShock(boolean pushShock) {
		putBoolPref("PushShock", pushShock);
	}
	
	/**
	 * 是否已有帳號密碼Session
	 */
	public boolean hasSession() {
		return sessionAccount != null && sessionPassword != null;
	}
	
	public String getGoplusUrl() {
		// Defaults to the dev URL, not the production goplusUrl field, when nothing has been
		// stored.
		return getStringPref("goplus", devGoplusUrl);
	}
	
	public void setPushDueDateCount(int pushDueDateCount) {
		putIntPref("PushDueDateCount", pushDueDateCount);
	}
	
	public void ignoreValue(String ignore) {}
	
	public boolean isAutoSyncCalendar() {
		return getBoolPref("autoSyncCalendar", false);
	}
	
	public void clearSession() {
		sessionAccount = null;
		sessionPassword = null;
	}
	
	public void setPushFECalendarCount(int pushFECalendarCount) {
		putIntPref("PushFECalendarCount", pushFECalendarCount);
	}
	
	public void setApGatewayUrl(String apGatewayUrl) {
		putStringPref("apgateway", apGatewayUrl);
	}
	
	public boolean isPushSense() {
		return getBoolPref("PushSense", true);
	}
	
	public void clearPrefs() {
		// Wipes every stored setting, including stored credentials and push counters, then
		// restores the NewSharedPreferences flag so the next init doesn't run the migration over
		// the emptied store.
		if (getPrefs() != null) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.clear();
			editor.apply();
			putBoolPref("NewSharedPreferences", true);
		}
	}
	
	public void setPushFEEventCount(int pushFEEventCount) {
		putIntPref("PushFEEventCount", pushFEEventCount);
	}
	
	public void setGoplusUrl(final String goplusUrl) {
		// Updates both the field used outside test mode and the stored value read in test mode, so
		// getActiveGoplusUrl reflects the change in either mode.
		this.goplusUrl = goplusUrl;
		putStringPref("goplus", goplusUrl);
	}
	
	public boolean isPushShock() {
		return getBoolPref("PushShock", true);
	}
	
	/**
	 * 總接收推播成數
	 */
	public int getTotalPushCount() {
		// Sums the seven per-category counters; PushSetting isn't included. Example: counts 3, 0,
		// 2, 0, 0, 1 and 0 give 6.
		int count = 0;
		count += this.getPushRealtimeNewsCount();
		count += this.getPushViewsCount();
		count += this.getPushHotCommodityCount();
		count += this.getPushMarketMsgCount();
		count += this.getPushFECalendarCount();
		count += this.getPushFEEventCount();
		count += this.getPushDueDateCount();
		return count;
	}
	
	public void setPushHotCommodityCount(int pushHotCommodityCount) {
		putIntPref("PushHotCommodityCount", pushHotCommodityCount);
	}
	
	public boolean isSendActivity() {
		return getBoolPref("IsSendActivity", false);
	}
	
	public String getAppAbbr() {
		return appAbbr;
	}
	
	public void setPushMarketMsgCount(int pushMarketMsgCount) {
		putIntPref("PushMarketMsgCount", pushMarketMsgCount);
	}
	
	public boolean isTestMode() {
		return testMode;
	}
	
	public int getAutoSyncImportance() {
		return getIntPref("AutoSyncImportance", -1);
	}
	
	public void setPushRealtimeNewsCount(int pushRealtimeNewsCount) {
		putIntPref("PushRealtimeNewsCount", pushRealtimeNewsCount);
	}
	
	/**
	 * 開啟測試模式
	 */
	public void enableTestMode() {
		// The swap is never undone on this instance, and because the flag is static, instances
		// rebuilt after clearInstance also start in test mode.
		testMode = true;
		orderHost = "test-order2.broker.example";
		wwwHost = devWwwHost;
		goplusUrl = devGoplusUrl;
		msgHost = devMsgHost;
		apiHost = devApiHost;
		lastTradeUrl = "https://dev-www.broker.example/event/app/leopard/LastTrade/default.asp";
	}
	
	public int getAutoSyncPushType() {
		return getIntPref("AutoSyncPushType", -1);
	}
	
	/**
	 * 設定推播勾選格式
	 */
	public void setPushSetting(int value) {
		putIntPref("PushSetting", value);
	}	
	
	public Bundle getExtras() {
		return extras;
	}
	
	/**
	 * 取得新增行事曆名稱
	 */
	public String getCalendarName() {
		// Returns the built-in default name until setCalendarName stores one.
		return getStringPref("Calendar", "系統行事曆");
	}
	
	public String getApiHost() {
		return apiHost;
	}
	
	public String getActiveGoplusUrl() {
		// In test mode this reads the stored goplus value, which defaults to the dev URL.
		// Otherwise it uses the field, which starts as the production URL and changes only through
		// setGoplusUrl.
		return (isTestMode()) ? getGoplusUrl() : goplusUrl;
	}
	
	public String getSessionAccount() {
		return sessionAccount;
	}
	
	public String getSessionPassword() {
		return sessionPassword;
	}
	
	public String getGatewayUrl() {
		// The scheme follows test mode through getProtocol, while getHttpGatewayUrl always uses
		// http.
		return getProtocol() + msgHost + "/GatewayASHX.ashx";
	}
	
	public String getAdConfigUrl() {
		return "https://" + wwwHost + adConfigPath;
	}
	
	public String getHttpGatewayUrl() {
		return "http://" + msgHost + "/GatewayASHX.ashx";
	}
	
	public String getDeviceToken() {
		return deviceToken;
	}
	
	public String getDecryptedLoginId() {
		// Returns null without calling decrypt when LoginID was never stored; the preference is
		// read twice.
		return getStringPref("LoginID", null) != null ? RsaKeyStoreHelper.decrypt(getStringPref("LoginID", null), context) : null;
	}
	
	public String getDecryptedLoginPw() {
		return getStringPref("LoginPW", null) != null ? RsaKeyStoreHelper.decrypt(getStringPref("LoginPW", null), context) : null;
	}
	
	public String getOrderHost() {
		return orderHost;
	}
	
	public String getCaLoginUrl() {
		// The host follows test mode through orderHost; LoginTask appends the query string.
		return "https://" + getOrderHost() + "/ap2005/ca_login.php";
	}

}
