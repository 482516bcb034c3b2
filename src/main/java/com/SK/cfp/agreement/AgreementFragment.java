/*
 * Runs a tabbed agreement-signing screen. Tab 0 plays an embedded video, and each later tab loads
 * an agreement page whose URL AppConfig supplies by tab index. The agreed array holds one checkbox
 * state per tab. Checking the box records agreement for the current tab and moves to the next one.
 * The next button either steers the user to the first unagreed tab or shows a progress dialog.
 * Each onStart rebuilds the array, posts a status query through HttpWorker and resets the screen.
 * A reply that reports a signed record reaches messageHandler as 3002 and switches the screen to
 * its signed, read-only state.
 */
package com.SK.cfp.agreement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.SK.cfp.R;
import com.SK.cfp.iaAgreementJsonFormat.AgreementOutputdata;
import com.SK.cfp.iaAgreementJsonFormat.CheckAgreementData;
import com.SK.cfp.iaAgreementJsonFormat.SignedAgreementData;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.util.AppUtils;
import com.SK.cfp.util.HttpWorker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * 全部同意書簽署頁面
 */
public class AgreementFragment extends Fragment {



	private View rootView;
	private TabLayout tabLayout;
	private WebView webView;
	private Button nextButton;
	private CheckBox agreeCheckBox;
	/**
	 * One flag per tab, indexed like tabTitles. It is allocated in onStart, so it is null until
	 * the fragment first starts.
	 */
	private boolean[] agreed;
	
	String[] tabTitles;
	/**
	 * Index of the tab that the checkbox state belongs to. onTabSelected changes it only after a
	 * switch is allowed.
	 */
	int currentTab = 0;
	/**
	 * Raised around every programmatic setChecked so that onCheckedChanged neither records the
	 * value nor jumps to the next tab.
	 */
	boolean suppressCheck = false;
	
	private AppConfig preferences;
	ClientSession session;

	private void bindViews()
	{
		tabLayout = rootView.findViewById(R.id.fopen_agreement_tablayout_select);
		webView = rootView.findViewById(R.id.agreement_content);
		nextButton = rootView.findViewById(R.id.fopen_agreement_btn_next);
		agreeCheckBox = rootView.findViewById(R.id.fopen_agreement_chk_agree);
	}

	private void setupTabs()
	{
		// Adds one tab per title, so tab positions match the indexes of agreed and the index
		// passed to getAgreementUrl.
		for (int i = 0; i < tabTitles.length; i++)
		{
			tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]));
		}

		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int pos = tab.getPosition();

				// Tab 0 reloads the video on every selection, including when a refused switch
				// reselects it.
				if (pos == 0) {
					loadVideo();
				}

				if (currentTab != pos) {
					// Leaving tab 0 blanks the page, which stops the video before other content
					// loads.
					if (currentTab == 0)
						webView.loadUrl("about:blank");

					// Tab 0 must be agreed before any other tab opens. Otherwise tab 0 is
					// reselected and currentTab stays 0, so that callback finds no change and only
					// reloads the video.
					if (currentTab == 0 && agreed[currentTab] == false) {
						tabLayout.getTabAt(currentTab).select();
						return;
					}

					currentTab = pos;
					suppressCheck = true;
					// Shows the stored flag for the newly selected tab without triggering the
					// auto-advance in the checkbox listener.
					agreeCheckBox.setChecked(agreed[currentTab]);
					suppressCheck = false;

					if (pos != 0) {
						// Agreement pages are fetched by tab index; tab 0 keeps the video instead.
						String url = preferences.getAgreementUrl(currentTab);
						webView.loadUrl(url);
						agreeCheckBox.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 檢查是否都已閱讀同意書
				int i = 0;
				// Finds the first tab still false; if there is none, i ends equal to
				// agreed.length. Example: flags {true, false, false} stop with i = iIndex = 1.
				int iIndex = 0;
				for (i = 0; i < agreed.length; i++) {
					if (agreed[i] == false) {
						iIndex = i;
						break;
					}
				}

				// Some agreement is missing, so the code warns, then selects that tab and scrolls
				// the strip to the right edge of its tab view.
				if (i < agreed.length) {
					// 顯示提醒Dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_dialog_alert);
					builder.setTitle("Warning");
					builder.setMessage("請詳閱各風險預告書，並勾選『我同意』，再進行同意書簽署");
					builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!getActivity().isFinishing())
						builder.create().show();

					// 導引至未完成區段
					tabLayout.getTabAt(iIndex).select();
					// The TabLayout's first child is the strip that holds one view per tab, in tab
					// order.
					ViewGroup tab_select_containers = (ViewGroup) tabLayout.getChildAt(0);
					int iwidth = tab_select_containers.getChildAt(iIndex).getRight();
					tabLayout.scrollTo(iwidth, 0);
				} else {
					// All tabs are agreed, so any showing progress dialog is replaced with a
					// non-cancelable one.
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					if (!getActivity().isFinishing())
						progressDialog = ProgressDialog.show(getActivity(), "", "憑證狀態檢查中，請稍後...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
				}
			}
		});
		
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (suppressCheck)
					return;

				// Records the user's choice for the tab the checkbox currently belongs to.
				agreed[currentTab] = isChecked;

				if (isChecked) {
					// Checking advances to the next tab when there is one. Example: with 4 tabs on
					// tab 2, 4 > 3, so the strip scrolls to tab 3's left edge and tab 3 is
					// selected. Unchecking never moves.
					if (tabLayout.getTabCount() > currentTab + 1) {
						ViewGroup tab_select_containers = (ViewGroup) tabLayout.getChildAt(0);
						int iwidth = tab_select_containers.getChildAt(currentTab + 1).getLeft();
						tabLayout.scrollTo(iwidth, 0);
						tabLayout.getTabAt(currentTab + 1).select();
					}
				}
			}
		});
	}

	/**
	 * onResponse reports its outcome through this Handler rather than acting on the screen itself.
	 * 2001 shows msg.obj in an alert and 2002 in a toast, and both first drop the progress dialog.
	 * 3001 and 3002 mark every agreement signed.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2001:  // 錯誤或查無資料
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				AppUtils.showAlert(1, null,
						(String) msg.obj, getActivity());
				break;
			case 2002: // 錯誤
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 3001:  // 全風險已同意
			case 3002:
				markAllSigned();
				break;
			}
		}
	};

	/**
	 * Shared by the next button, the status query and messageHandler; each dismisses any showing
	 * dialog before replacing or clearing it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Posts the status query for the session's ID. A reply with Code "000" and a Message other
	 * than "查無資料" carries a JSON array of signed records inside Message. Any record for the same
	 * ID with ConsentType "Y" marks all agreements signed. Several matches send several 3002
	 * messages, which is harmless because markAllSigned only sets state. A reply that is not JSON is reported
	 * as 2001.
	 */
	void queryAgreementStatus() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (!getActivity().isFinishing())
			progressDialog = ProgressDialog.show(getContext(), "",
				"同意書狀態查詢中，請稍候...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		String strTranData;
		// The request body sent to the gateway holds the session's ID number, a fixed AgreeType
		// identifier, the local IP and an empty ReportType, serialized with Gson.
		CheckAgreementData askData = new CheckAgreementData();
		askData.IDNO = session.getIdNo();
		askData.AgreeType = "AE63AC12-537E-4E5A-9D3D-200EBC2ED711";
		askData.ClientIP = preferences.getLocalIp();
		askData.ReportType = "";
		Gson askGson = new Gson();
		strTranData = askGson.toJson(askData);
		String strUrl = preferences.getHttpGatewayUrl();

		HttpWorker agreementWorker = new HttpWorker();
		agreementWorker.setPostData(strUrl, strTranData);
		agreementWorker.setCallback(new HttpWorker.ResponseCallback() {
			@Override
			public void onResponse(long requestId, String content) {
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				// 確認回應 (HttpWorker reports a failure as "[M999]..." text, which is not JSON)
				Gson respGson = new Gson();
				// Stays null when Gson throws on text that is not JSON or returns null for empty
				// content; both cases report the generic failure below.
				AgreementOutputdata respData = null;
				try {
					respData = respGson.fromJson(content, AgreementOutputdata.class);
				} catch (Exception e) {
				}
				if (respData != null) {

					if (respData.Code != null && respData.Code.equals("000") &&
							respData.Message != null && !respData.Message.equals("查無資料")) {

						// 取得交易資料
						String strReportData = respData.Message;
						JsonArray array = (JsonArray) (new JsonParser()).parse(strReportData);

						SignedAgreementData signedData;
						for (int i = 0; i < array.size(); i++) {
							signedData = respGson.fromJson(array.get(i), SignedAgreementData.class);

							// 比對身分證號
							if (signedData.CustID.equals(session.getIdNo())) {
								// 同意類別=Y  歸類為已同意
								if (signedData.ConsentType != null && signedData.ConsentType.equals("Y")) {
									messageHandler.sendMessage(messageHandler.obtainMessage(3002));
								}
							}
						}
					}
					else {
						// Any other reply, including Code 000 with 查無資料 or a non-000 Code, shows
						// the server's Message as an alert.
						messageHandler.sendMessage(messageHandler.obtainMessage(2001,
								respData.Message));
					}
				}
				else {
					messageHandler.sendMessage(messageHandler.obtainMessage(2001,
							"同意書查詢失敗"));
				}
			}
		});
		agreementWorker.start();
	}

	/**
	 * Link navigation stays inside the WebView, and JavaScript is enabled so the embedded player
	 * can run. Caching is off, and the page is an inline HTML iframe of 350 by 150 that autoplays.
	 */
	void loadVideo() {
		WebViewClient viewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		};
		webView.setWebViewClient(viewClient);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


		int iWidth = 350;
		int iHeight = 150;

		// iframe player
		webView.loadData("<html><body>" +
						"<iframe width=\"" + iWidth + "\" height=\"" + iHeight + "\" " +
						"src=\"https://www.youtube.com/embed/6K72AJItYR0?autoplay=1\" " +
						"frameborder=\"0\" allowfullscreen></iframe>" +
						"</body></html>",
				"text/html", "utf-8");
	}

	/**
	 * Every flag is set true, so tab switching is no longer refused. The next button is hidden,
	 * and the checkbox is checked, relabelled and disabled so it can't be cleared.
	 */
	void markAllSigned() {
		for (int i = 0; i < agreed.length; i++)
			agreed[i] = true;

		nextButton.setVisibility(View.INVISIBLE);
		suppressCheck = true;
		agreeCheckBox.setChecked(true);
		suppressCheck = false;
		agreeCheckBox.setText("同意書已簽署完成");
		agreeCheckBox.setEnabled(false);
	}

	/**
	 * Inverse of markAllSigned. It runs in onStart so each start begins unsigned, with the button
	 * and checkbox restored.
	 */
	void resetAgreement() {
		for (int i = 0; i < agreed.length; i++)
			agreed[i] = false;

		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText("確認簽署");
		agreeCheckBox.setEnabled(true);
		suppressCheck = true;
		agreeCheckBox.setChecked(false);
		suppressCheck = false;
		agreeCheckBox.setText("已了解並同意");	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both singletons are read later by the status query and the tab listener.
		session = ClientSession.getInstance();
		preferences = AppConfig.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_iaarea_agreement,
				container, false);

		// Titles must be loaded before setupTabs, which creates one tab per title.
		tabTitles = getResources().getStringArray(R.array.ia_area_agreement_title);
		bindViews();
		setupTabs();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sized to the titles and reallocated on every start, so agreement does not carry over
		// from an earlier start.
		agreed = new boolean[tabTitles.length];

		// 查詢已簽署狀況
		queryAgreementStatus();
		// 初始畫面
		loadVideo();
		// Messages are queued, so a reply handled on this thread's looper cannot run until onStart
		// returns. This reset therefore never overwrites a signed status found by the query above.
		resetAgreement();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
