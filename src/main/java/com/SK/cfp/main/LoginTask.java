/*
 * Runs the CA login request and turns the response into session data plus a Handler message. login
 * builds the query URL from AppConfig, and HttpWorker fetches it and hands the text to the
 * callback. The callback splits the text into product entries and key=value parameters, stores
 * them and the credentials in the ClientSession from ClientSession.getInstance(), then sends what
 * 1000 on success or 1001 with error text. decodeBig5Hex turns one hex field of each product into
 * text.
 */
package com.SK.cfp.main;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.SK.cfp.util.FeedItem;
import com.SK.cfp.util.HttpWorker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class LoginTask {
	
	private Handler handler;
	private ClientSession sessionStore = null;
	private String userAccount;
	private String userPassword;

	public LoginTask(ClientSession sessionStore, Handler handler) {
		this.sessionStore = ClientSession.getInstance();
		this.handler = handler;
	}

	/**
	 * Expects an even-length run of hex pairs, each becoming one byte, e.g. "A4A4" gives bytes
	 * 0xA4 0xA4. An odd length makes the last substring overrun and throw, and a non-hex pair
	 * throws NumberFormatException.
	 */
	public String decodeBig5Hex(String hexStr) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(hexStr.length() / 2);
		for (int i = 0; i < hexStr.length(); i = i + 2) {
			byteBuffer.put((byte)Integer.parseInt(hexStr.substring(i, i + 2), 16));
		}
		((Buffer) byteBuffer).rewind();
		Charset cs = Charset.forName("big5");
		CharBuffer cb = cs.decode(byteBuffer);
		return cb.toString();
	}
	
	public void login(String sourceApp, String account, String pw) {
		String clientVersion = AppConfig.getInstance().getAppVersion();
		try {
			userAccount = account;
			userPassword = pw;
			String caLoginUrl = "";
			// Password, account, app abbreviation and client version go into the query string;
			// only password and account are URI-encoded.
			caLoginUrl = AppConfig.getInstance().getCaLoginUrl() + "?=";
			caLoginUrl += Uri.encode(pw) + "&=";
			caLoginUrl += Uri.encode(account) + "&Client=";
			caLoginUrl += AppConfig.getInstance().getAppAbbr() + "&=";
			caLoginUrl += clientVersion + "&=0&=0&=0";
			HttpWorker worker = new HttpWorker();
			worker.setBig5(true);
			worker.setUrl(caLoginUrl);
			worker.setCallback(new HttpWorker.ResponseCallback() {
				@Override
				public void onResponse(long callbackTime, String data) {
					String errMsg = ""; // 錯誤訊息
					String[] secData = data.split("\\$"); // 將字串分割成商品與參數兩個部分
					// Fewer than two $-separated sections means the response is treated as a
					// single error text.
					if (secData.length >= 2) {
						// 處裡商品權限
						String[] items = secData[0].split("#"); // 不同商品code以#切割
						boolean loggedInSuccessfully = true; // 是否登入成功

						if (items.length >= 1) {
							if (!items[0].equals("M000")) { // 此參數不為M000代表登入發生錯誤
								errMsg = items[0].trim(); // 錯誤訊息皆為第一個字串
								loggedInSuccessfully = false;
							} else {
								for (int i = 1; i < items.length; i++) { // 從第二個商品開始才為登入商品
									String[] itemsData = items[i].split(",");
									// 第9個參數Y/N對應1/0，有第11個參數時以其數值為準
									int serviceLevel = -1;
									// Example: a ninth field "Y" with eleventh field "3" gives 3,
									// "N" with no eleventh gives 0, and an empty ninth with no
									// eleventh leaves -1. A non-numeric eleventh field throws
									// NumberFormatException.
									if (itemsData.length >= 9 && !itemsData[8].equals("")) {
										serviceLevel = itemsData[8].equals("Y") ? 1 : 0;
									}
									if(itemsData.length >= 11 && !itemsData[10].equals("")) {
										serviceLevel	= Integer.valueOf(itemsData[10].trim());	
									}

									// Each entry needs at least eight comma fields; fewer throws
									// ArrayIndexOutOfBoundsException inside the callback.
									FeedItem fi = new FeedItem(itemsData[0].trim(), itemsData[1].trim(),
											itemsData[2].trim(), itemsData[3].trim(), itemsData[4].trim(),
											decodeBig5Hex(itemsData[5]), itemsData[6].equals("Y"), itemsData[7]
											.equals("Y"), serviceLevel, 0);
									sessionStore.addItem(fi);
								}
							}
						}

						// 處理登入側錄等參數
						String[] subItems = secData[1].split("#");
						for (int i = 0; i < subItems.length; i++) {
							String[] subItemsData = subItems[i].split("=");
							if (subItemsData.length >= 2) {
								sessionStore.putParam(subItemsData[0].trim(), subItemsData[1].trim());
							}
						}

						// 設定登入時的帳號與密碼
						sessionStore.setLoginId(userAccount);
						sessionStore.setLoginPw(userPassword);

						// 傳送訊息表示登入成功或失敗
						Message msg;
						if (loggedInSuccessfully) {
							msg = handler.obtainMessage(1000, "0");
						} else {
							msg = handler.obtainMessage(1001, errMsg);
						}
						handler.sendMessage(msg);
					} else {
						// With a single section, its trimmed text becomes the 1001 error message.
						Message msg = handler.obtainMessage(1001, secData[0].trim());
						handler.sendMessage(msg);
					}
				}
			});
			worker.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or starting the request is reported with the same 1001 code
			// as a server-side error.
			Message msg = handler.obtainMessage(1001, "登入失敗");
			handler.sendMessage(msg);
		}
	}
}
