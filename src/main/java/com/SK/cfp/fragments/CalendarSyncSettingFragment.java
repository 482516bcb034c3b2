/*
 * Builds and runs a settings screen that stores calendar-sync choices in the shared AppConfig and
 * starts syncs through MainActivity and CalendarSync. onCreateView inflates the layout, binds the
 * views, loads the saved state and then attaches the listeners. Each dialog choice writes to
 * AppConfig and updates its label. A sync started here shows the shared progressDialog. That
 * dialog is dismissed later when a message arrives on the public handler, or in onResume. The
 * value -1 in AppConfig marks a push type or importance that has not been chosen, and both the
 * listeners and onCreateView depend on that.
 */
package com.SK.cfp.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.calendar.CalendarSync;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.util.AppUtils;

public class CalendarSyncSettingFragment extends Fragment {

	private AppConfig settings = AppConfig.getInstance();
	private CalendarSync syncManager;

	LinearLayout calendarLayout;
	TextView calendarChoiceText;
	private CheckBox senseCheckBox, shockCheckBox;

	private TextView autoSyncPushTypeText;
	private TextView autoSyncImportanceText;

	private Switch autoSyncSwitch;

	private LinearLayout autoSyncCalendarLayout;
	private LinearLayout autoSyncImportanceLayout;
	private LinearLayout autoSyncImmediatelyLayout;

	private TextView autoSyncImmediatelyText;
	private ImageView autoSyncImmediatelyImage;

	private View rootView;
	ProgressDialog progressDialog;

	/**
	 * Set only by newInstance, so getInstance returns null until newInstance has run, and then
	 * returns the most recently created fragment.
	 */
	static CalendarSyncSettingFragment instance;

	/**
	 * Lets code outside this fragment report results back on the main thread. Messages 1900 and
	 * 2000 close the progress dialog and fall through to updateLastSyncTime. Message 2001 shows an
	 * alert and returns without refreshing, as does any other code.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1900:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// When arg1 is 1, only the failure image is set. Any other arg1 sets the loading
				// image and the stored sync date.
				if (msg.arg1 == 1) {
					autoSyncImmediatelyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_sync_failed));
				} else {
					autoSyncImmediatelyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_sync_loading));
					String friendlyTime = settings.getAutoSyncDate(settings.getCalendarName(), settings.getAutoSyncPushType());
					if (friendlyTime != null) {
						autoSyncImmediatelyText.setText("上次同步時間: " + friendlyTime);
					}
				}
				break;
			case 2000:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case 2001:
				AppUtils.showAlert(msg.arg1, "", (String) msg.obj, getActivity());
				return;
			default:
				return;
			}

			updateLastSyncTime();

		}

	};

	/**
	 * Shows the last sync date stored for the current calendar and push type. When no sync week is
	 * stored, the label is reset to its bare prefix even if a date exists.
	 */
	private void updateLastSyncTime() {
		String calendarName = settings.getCalendarName();
		int pushType = settings.getAutoSyncPushType();
		String autoSyncWeek = settings.getAutoSyncWeek(calendarName, pushType);
		if (autoSyncWeek != null) {
			String friendlyTime = settings.getAutoSyncDate(calendarName, pushType);
			if (friendlyTime != null) {
				autoSyncImmediatelyText.setText("上次同步時間: " + friendlyTime);
			}
		} else {
			autoSyncImmediatelyText.setText("上次同步時間: " );

		}
	}

	/**
	 * Must run before setListeners and before any checkbox state is set in onCreateView, because
	 * every field it assigns is null until then.
	 */
	private void bindViews() {

		calendarLayout = (LinearLayout) rootView.findViewById(R.id.txtCalender);
		senseCheckBox = (CheckBox) rootView.findViewById(R.id.setting_checkboxNotifySense);
		shockCheckBox = (CheckBox) rootView.findViewById(R.id.setting_checkboxNotifyShock);

		calendarChoiceText = (TextView) rootView.findViewById(R.id.txttCalenderChoice);
		autoSyncSwitch = (Switch) (rootView.findViewById(R.id.switchAutomaticSyncCalendar));
		autoSyncCalendarLayout = (LinearLayout) (rootView.findViewById(R.id.layout_AutoSyncCalendarSelector));
		autoSyncImportanceLayout = (LinearLayout) (rootView.findViewById(R.id.layout_AutoSyncImportanceSelector));
		autoSyncImmediatelyLayout = (LinearLayout) (rootView.findViewById(R.id.layout_AutoSyncImmediately));
		autoSyncImmediatelyImage = (ImageView) (rootView.findViewById(R.id.setting_btn_AutoSyncImmediately));

		autoSyncPushTypeText = (TextView) rootView.findViewById(R.id.setting_txt_AutoSyncPushType);
		autoSyncImportanceText = (TextView) rootView.findViewById(R.id.setting_txt_AutoSyncImportance);
		autoSyncImmediatelyText = (TextView) rootView.findViewById(R.id.setting_txt_AutoSyncImmediately);
	}

	public static CalendarSyncSettingFragment getInstance() {
		return instance;
	}

	/**
	 * Also replaces the static instance, so getInstance then returns this new fragment.
	 */
	public static Fragment newInstance() {
		instance = new CalendarSyncSettingFragment();
		return instance;
	}

	private void setListeners() {

		// Each toggle is written straight to AppConfig. onCreateView restores these boxes before
		// this listener is attached, so restoring them writes nothing back.
		senseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.setPushSense(isChecked);
					}
				});

		shockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.setPushShock(isChecked);
					}
				});

		calendarLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String calendarName = settings.getCalendarName();
						final String[] items = { getContext().getResources().getString(R.string.setting_txtCalenderSystem),
								getContext().getResources().getString(R.string.setting_txtCalenderGoogle)
								};

						if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
							new AlertDialog.Builder(getContext())
							.setTitle("請選擇欲同步之行事曆")
							.setItems(items, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {

									dialog.dismiss();
									// Index 0 stores the system calendar name at once. Index 1
									// stores nothing here: it only opens the progress dialog and
									// starts CalendarSync, and the Google name is saved only if
									// applyGoogleCalendar(true) is called later.
									switch (item) {
									case 0: {

										settings.setCalendarName(getContext().getResources().getString(R.string.setting_txtCalenderSystem));
										calendarChoiceText.setText(getContext().getResources().getString(R.string.setting_txtCalenderSystem));

										break;
									}
									case 1:

										// Closes any dialog still showing before the field is
										// replaced, so the old one is not left on screen without a
										// reference.
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										progressDialog = new ProgressDialog(getActivity());
										progressDialog.setMessage("設定google帳號...");
										if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
											progressDialog.show();
										}

										startSync();

										break;
									default:
										break;
									}
								}
							}).show();
						}
					}
				});

		autoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The choice is saved only when the client session is enabled. Without a
						// session, checking the switch opens a login prompt instead and the
						// setting is left unchanged.
						if (ClientSession.getInstance().isEnabled()) {
							settings.setAutoSyncCalendar(isChecked);
							if (isChecked) {
								autoSyncCalendarLayout.setVisibility(LinearLayout.VISIBLE);
								autoSyncImportanceLayout.setVisibility(LinearLayout.VISIBLE);
								autoSyncImmediatelyLayout.setVisibility(LinearLayout.VISIBLE);

								autoSyncCalendarLayout.setEnabled(true);
								autoSyncCalendarLayout.setClickable(true);
								autoSyncImportanceLayout.setEnabled(true);
								autoSyncImportanceLayout.setClickable(true);
							} else {
								autoSyncCalendarLayout.setVisibility(LinearLayout.GONE);
								autoSyncImportanceLayout.setVisibility(LinearLayout.GONE);
								autoSyncImmediatelyLayout.setVisibility(LinearLayout.GONE);

								// Turning auto sync off resets both selections to -1 and restores
								// the placeholder labels. The next time the switch is turned on,
								// the user has to choose both again.
								settings.setAutoSyncPushType(-1);
								settings.setAutoSyncImportance(-1);
								autoSyncPushTypeText.setText("請選擇欲同步之項目");
								autoSyncImportanceText.setText("請選擇欲同步項目之重要級別");

							}
						} else if (isChecked) {
							String title = CalendarSyncSettingFragment.this.getActivity().getResources().getString(R.string.loginalert_title);
							String message = "【 自動同步行事曆 】" + CalendarSyncSettingFragment.this.getActivity().getResources().getString(R.string.loginalert_message);
							if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
								new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
										.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												((MainActivity) CalendarSyncSettingFragment.this.getActivity()).displayView(1);
											}
										})
										.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												autoSyncSwitch.setChecked(false);
											}
										}).show();
							}
						}
					}
				});

		autoSyncCalendarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int pushTypeIndex = settings.getAutoSyncPushType();
				final String[] pushTypes = getContext().getResources().getStringArray(R.array.setting_txtAutoSyncPushType);
				if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
					new AlertDialog.Builder(getContext()).setTitle("請選擇欲同步之項目").setItems(pushTypes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// The position chosen in the dialog is stored as the push type.
							// onCreateView later uses it as an index into the same string array,
							// so stored 2 is shown as pushTypes[2].
							settings.setAutoSyncPushType(item);
							autoSyncPushTypeText.setText(pushTypes[item]);
						}
					}).show();
				}
			}
		});

		autoSyncImportanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int importanceIndex = settings.getAutoSyncImportance();
				final String[] importances = getContext().getResources().getStringArray(R.array.setting_txtAutoSyncImportance);
				if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
					new AlertDialog.Builder(getContext()).setTitle("請選擇欲同步項目之重要級別")
							.setItems(importances, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int item) {

											dialog.dismiss();
											// Stored the same way as the push type: the position
											// chosen is saved, and onCreateView reads it back as
											// an index into the importance array.
											settings.setAutoSyncImportance(item);
											autoSyncImportanceText.setText(importances[item]);

										}
									}).show();
				}
			}

		});

		autoSyncImmediatelyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before anything is synced, a calendar must be named, auto sync must be on, and
				// both selections must differ from -1. Otherwise message 2001 carries the prompt
				// to the handler's alert.
				if (settings.getCalendarName() == null || !settings.isAutoSyncCalendar() 
						|| settings.getAutoSyncPushType() == -1
						|| settings.getAutoSyncImportance() == -1) {

					handler.sendMessage(handler.obtainMessage(2001, 0, 0, "目前尚有選項未做選擇"));

				} else {
					final String calendarName = settings.getCalendarName();
					final int pushType = settings.getAutoSyncPushType();
					final String autoSyncWeek = settings.getAutoSyncWeek(calendarName, pushType);

					final MainActivity activity = ((MainActivity) CalendarSyncSettingFragment.this.getActivity());

					// A sync already ran this week: ask before syncing again, since entries may be duplicated
					if (autoSyncWeek != null) {
						if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
							new AlertDialog.Builder(getContext())
									.setTitle("溫馨提示")
									.setMessage("本週已有同步過行事曆資料，再進行同步功能將會有部分重複的資料，若要繼續進行同步行事曆，請按『確認』。")
									.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();

													progressDialog = new ProgressDialog(getActivity());
													progressDialog.setMessage("同步中請稍候....");
													// The dialog cannot be cancelled, so it stays up
													// until handler message 1900 or 2000 arrives or
													// onResume dismisses it.
													progressDialog.setCancelable(false);

													if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
														progressDialog.show();
													}

													activity.onLoginResult(true, pushType);

												}
											})
									.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).show();
						}

					} else {

						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setMessage("同步中請稍候....");
						progressDialog.setCancelable(false);
						if (!CalendarSyncSettingFragment.this.getActivity().isFinishing()) {
							progressDialog.show();
						}

						activity.autoAddToCalendar();
					}
				}
			}
		});
	}

	public void startSync() {
		syncManager.initialize(getActivity());
	}

	/**
	 * Saves the Google calendar name and shows it, but only when isLoggedIn is true. A false value
	 * leaves the earlier choice in place.
	 */
	public void applyGoogleCalendar(boolean isLoggedIn) {
		if (isLoggedIn) {

			settings.setCalendarName(getContext().getResources().getString(R.string.setting_txtCalenderGoogle));
			calendarChoiceText.setText(getContext().getResources().getString(R.string.setting_txtCalenderGoogle));

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs getActivity(), so it is fetched here rather than in a field initializer. startSync
		// relies on it being set first.
		syncManager = CalendarSync.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_nav_setting, container, false);
		bindViews();
		senseCheckBox.setChecked(settings.isPushSense());
		shockCheckBox.setChecked(settings.isPushShock());
		setListeners();

		String calendarName = settings.getCalendarName();

		// When no calendar name is stored, the system calendar label is shown, but AppConfig stays
		// null. The immediate-sync guard keeps refusing until a choice is made.
		if (settings.getCalendarName() == null) {
			calendarChoiceText.setText(getContext().getResources().getString(R.string.setting_txtCalenderSystem));
		} else {
			calendarChoiceText.setText(settings.getCalendarName());
		}

		if (settings.isAutoSyncCalendar()) {
			// setListeners has already run, so setChecked here fires the switch listener whenever
			// it changes the switch's state. If the session is disabled at that moment, the login
			// prompt appears while the view is being created.
			autoSyncSwitch.setChecked(true);
			autoSyncCalendarLayout.setVisibility(LinearLayout.VISIBLE);

			autoSyncCalendarLayout.setEnabled(true);
			autoSyncCalendarLayout.setClickable(true);
			autoSyncImportanceLayout.setVisibility(LinearLayout.VISIBLE);
			autoSyncImportanceLayout.setEnabled(true);
			autoSyncImportanceLayout.setClickable(true);
			autoSyncImmediatelyLayout.setVisibility(LinearLayout.VISIBLE);

			// The -1 check keeps the stored value from being used as an array index when nothing
			// has been chosen.
			if (settings.getAutoSyncPushType() != -1) {
				String[] pushTypes = getContext().getResources().getStringArray(R.array.setting_txtAutoSyncPushType);
				autoSyncPushTypeText.setText(pushTypes[settings.getAutoSyncPushType()]);
			} else {
				autoSyncPushTypeText.setText("請選擇欲同步之項目");
			}

			if (settings.getAutoSyncImportance() != -1) {
				String[] importances = getContext().getResources().getStringArray(R.array.setting_txtAutoSyncImportance);
				autoSyncImportanceText.setText(importances[settings.getAutoSyncImportance()]);
			} else {
				autoSyncImportanceText.setText("請選擇欲同步項目之重要級別");
			}

			updateLastSyncTime();

		} else {
			autoSyncSwitch.setChecked(false);
			autoSyncCalendarLayout.setEnabled(false);
			autoSyncCalendarLayout.setVisibility(LinearLayout.GONE);
			autoSyncImportanceLayout.setEnabled(false);
			autoSyncImportanceLayout.setVisibility(LinearLayout.GONE);

			autoSyncImmediatelyLayout.setVisibility(LinearLayout.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes a dialog left showing, for example by a sync that reported nothing before the
		// user returned. The field is not cleared, so the handler's isShowing checks then find it
		// already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
