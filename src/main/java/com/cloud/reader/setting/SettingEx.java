/*
 * Runs the app's general settings screen. onCreate inflates the layout, and initNewView routes
 * taps on most panels and checkboxes through one shared click listener. onResume calls resume and
 * then setShowView, which reloads labels and checkbox states from ReadSettings,
 * ScreenTimeoutSetting and SharedPrefEnvSetup. Toggles write the inverted stored value first and
 * then mirror it on the view. Choice panels open managed dialogs through showDialog, which are
 * built in onCreateDialog and prepared in onPrepareDialog. The page setting dialog edits one
 * inflated view that is reused across shows, and it writes ReadSettings only when confirmed.
 */
package com.cloud.reader.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cloud.reader.AboutActivity;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.home.HomeSync;
import com.cloud.reader.setting.screen.BrightnessSetting;
import com.cloud.reader.setting.screen.ScreenTimeoutSetting;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.personal.PersonalPage;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.toutiao.reader.R;
import com.talvevik.android.env.EnvResManager;
import com.talvevik.android.env.impl.SharedPrefEnvSetup;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.player.TtsPrefs;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.shelf.ShelfPreferences;

public class SettingEx extends BaseActivity {
    /**
     * Passed as the "From" argument in the Bundle given to PersonalUtils.openEntry when the
     * payment entry is opened from the auto-buy panel.
     */
    public static final int TAG_SETTINGOTHEREX = 999;
    /**
     * Ids for showDialog; each must be distinct and must appear in both the onCreateDialog and
     * onPrepareDialog switches.
     */
    private static final int SCREEN_ORIENTATION = 5;
    private static final int DIALOG_EYESTRAIN = 6;
    private static final int DIALOG_PAGE_SETTING = 9;
    private static final int DIALOG_KEEP_SCREEN_ON = 10;

    private TextView textOrientationTitleView;
    private TextView eyeStrainTitleView;
    /**
     * Inflated once in onCreate and reused as the page setting dialog's content; its selected
     * states are scratch values until the dialog is confirmed.
     */
    private View pageSettingDialogView;
    private TextView keepScreenOnTitleView;
    private View keepLastReadScreen;
    private View signAlarmView;
    /**
     * Orientation labels, indexed by the same number that the orientation dialog reports as which
     * and that ReadSettings stores.
     */
    private String[] screenOrientation;
    /**
     * Built lazily on the first reset request and reused for every later one.
     */
    private CommonDialog comfirmDialog = null;
    private View zhtView;

	private View.OnClickListener backDefaultSettingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showComfirmDialog();
		}
	};
	private View.OnClickListener newButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each panel row and its checkbox share one case, so a tap on either toggles the
			// setting exactly once.
			switch(v.getId()) {
			case R.id.panel_screen_orientation: {
				showDialog(SCREEN_ORIENTATION);
				break;
			}
			case R.id.panel_eye_strain: {
				showDialog(DIALOG_EYESTRAIN);
				break;
			}
			case R.id.panel_keep_screen_on: {
				showDialog(DIALOG_KEEP_SCREEN_ON);
				break;
			}
			case R.id.layout_clear_cache: {
				// The runnable clears the cache and then returns to the UI thread with
				// runOnUiThread for the toast or dialog, since views may only be touched there.
				showWaiting(new Runnable() {
					@Override
					public void run() {
						// Both paths come from the launching Intent's extras; if an extra is
						// absent, null is passed through as is.
						final String absolutePath = getIntent().getStringExtra("absolutePath");
						final String realPath = getIntent().getStringExtra("real_path");
						CacheCleaner.clearCache(absolutePath, realPath);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may be closing by the time this runs, so neither
								// the toast nor the dialog is shown then.
								if (!isFinishing()) {
									// totalSize is read from the static CacheCleaner field after
									// clearCache has run; zero gives the empty-cache toast, and
									// any other value builds a new CacheCleaner on the same paths
									// to show its dialog.
									if(CacheCleaner.totalSize == 0) {
										ToastUtil.showResShort(R.string.tv_cache_empty);
									} else {
										new CacheCleaner(SettingEx.this, absolutePath, realPath).showClearDialog();
									}
								}
							}
						});
					}
				});
				break;
			}
			case R.id.panel_page_setting: {
				showDialog(DIALOG_PAGE_SETTING);
				break;
			}
			case R.id.sign_alarm_panel:
			case R.id.checkbox_sign_alarm: {
				// Pattern shared by the toggles: invert the stored flag, persist it, then show it.
				// For example, a stored false becomes true, the checkbox is selected, and
				// enableSignAlarm is called so the alarm matches the flag.
				boolean selected = !ReadSettings.getInstance().isSignAlarmEnable();
                ReadSettings.getInstance().setSignAlarmEnable(selected);
				signAlarmView.setSelected(selected);
				if (selected) {
					HomeSync.enableSignAlarm();
				} else {
					HomeSync.disableSignAlarm();
				}
				break;
			}
			case R.id.layout_auto_lastread_panel:
			case R.id.checkbox_auto_lastread_setting: {
				boolean selected = !ReadSettings.getInstance().isNeedOpenLastRead();
                ReadSettings.getInstance().setNeedOpenLastRead(selected);
				keepLastReadScreen.setSelected(selected);
				break;
			}
			case R.id.layout_auto_buy_setting: {
				// onSessionReady is the callback requireLogin invokes; the payment entry is looked
				// up and opened only inside it, with From set to 999.
				LoginGate.getInstance().requireLogin(SettingEx.this, new LoginGate.LoginCallback() {
					@Override
					public void onSessionReady() {
						NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.payment);
						Bundle args = new Bundle();
						args.putInt("From", TAG_SETTINGOTHEREX);
						PersonalUtils.openEntry(SettingEx.this, entry, args);
					}
				});
				break;
			}
			case R.id.about: {
				Intent intent = new Intent(SettingEx.this, AboutActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.zht_panel:
			case R.id.checkbox_zht: {
				// The flag lives in the global SharedPrefEnvSetup rather than ReadSettings, and
				// scheduleZhT then notifies EnvResManager.
				boolean selected = !SharedPrefEnvSetup.getGlobal().isZh2Hant(SettingEx.this);
				SharedPrefEnvSetup.getGlobal().setZh2Hant(SettingEx.this, selected);
				zhtView.setSelected(selected);
				scheduleZhT();
				break;
			}
			case R.id.read_setting_layout:{//阅读界面设置
				Intent intent = new Intent(SettingEx.this,SettingReadUIActivity.class);
				startActivity(intent);
				break;
			}
			default:
			break;
			}
		}

	};

	private View.OnClickListener pageItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.panel_up_down:
			case R.id.rdo_1: {
				// Up/down and left/right act as a radio pair: selecting one clears the other. Only
				// the dialog view changes here, and nothing is saved until confirm.
				pageSettingDialogView.findViewById(R.id.rdo_1).setSelected(true);
				pageSettingDialogView.findViewById(R.id.rdo_2).setSelected(false);
				break;
			}
			case R.id.panel_left_right:
			case R.id.rdo_2: {
				pageSettingDialogView.findViewById(R.id.rdo_1).setSelected(false);
				pageSettingDialogView.findViewById(R.id.rdo_2).setSelected(true);
				break;
			}
			case R.id.panel_always_turn_next:
			case R.id.check_always_turn_next: {
				// Flips the checkbox's own selected state; a tap on the surrounding panel row
				// reaches this same case and flips the same view.
				pageSettingDialogView.findViewById(R.id.check_always_turn_next)
						.setSelected(
								!pageSettingDialogView.findViewById(
										R.id.check_always_turn_next)
										.isSelected());
				break;
			}
			case R.id.panel_efect:
			case R.id.turn_page_efect: {
				pageSettingDialogView.findViewById(R.id.turn_page_efect)
						.setSelected(
								!pageSettingDialogView
										.findViewById(R.id.turn_page_efect)
										.isSelected());
				break;
			}
			case R.id.panel_save_one_line:
			case R.id.checkBox_save_one_line: {
				pageSettingDialogView.findViewById(R.id.checkBox_save_one_line)
						.setSelected(
								!pageSettingDialogView.findViewById(
										R.id.checkBox_save_one_line)
										.isSelected());
				break;
			}
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ex);
        // When SettingsPermission reports that system settings cannot be written, the values
        // stored by ScreenTimeoutSetting are cleared before any label shows them.
        if (!SettingsPermission.canWriteSettings(this)) {
            ScreenTimeoutSetting.clearSettings(this);
        }
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
        // Inflated with a null parent so it can later be attached as the dialog's content view.
        pageSettingDialogView = View.inflate(this, R.layout.layout_page_setting, null);

		screenOrientation = getResources().getStringArray(
				R.array.orientation_option);
        findViewById(R.id.back_default_setting).setOnClickListener(backDefaultSettingListener);

        // Must run after setContentView because it looks views up in that layout, and before
        // onResume so setShowView finds the fields set.
        initNewView();

	}

    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up values changed elsewhere, for instance in
        // SettingReadUIActivity or in the system write-settings screen.
        resume();
    }

    private void initNewView(){


        {
            keepLastReadScreen = findViewById(R.id.checkbox_auto_lastread_setting);
            keepLastReadScreen.setOnClickListener(newButtonClickListener);

            findViewById(R.id.layout_auto_lastread_panel).setOnClickListener(newButtonClickListener);
        }

        {
            signAlarmView = findViewById(R.id.checkbox_sign_alarm);
            signAlarmView.setOnClickListener(newButtonClickListener);

            findViewById(R.id.sign_alarm_panel).setOnClickListener(newButtonClickListener);
        }
        {
            zhtView = findViewById(R.id.checkbox_zht);
            zhtView.setOnClickListener(newButtonClickListener);

            findViewById(R.id.zht_panel).setOnClickListener(newButtonClickListener);
            // The panel and its divider are hidden, while its listeners stay attached.
            findViewById(R.id.zht_panel).setVisibility(View.GONE);
            findViewById(R.id.zht_divider).setVisibility(View.GONE);
        }

        {
            textOrientationTitleView = (TextView) findViewById(R.id.text_orientation);
            eyeStrainTitleView = (TextView) findViewById(R.id.text_eye_strain);
            keepScreenOnTitleView = (TextView)findViewById(R.id.text_keep_screen_on);

            findViewById(R.id.panel_screen_orientation).setOnClickListener(newButtonClickListener);
            findViewById(R.id.panel_eye_strain).setOnClickListener(newButtonClickListener);
            findViewById(R.id.panel_keep_screen_on).setOnClickListener(newButtonClickListener);
        }

        {
            findViewById(R.id.layout_clear_cache).setOnClickListener(newButtonClickListener);
        }

        {
            findViewById(R.id.panel_page_setting).setOnClickListener(newButtonClickListener);
        }

        {
            findViewById(R.id.layout_auto_buy_setting).setOnClickListener(newButtonClickListener);
        }

        {
            findViewById(R.id.about).setOnClickListener(newButtonClickListener);
        }

        {
            // The payment row is GONE while AppSession reports a login and VISIBLE otherwise.
            findViewById(R.id.payment)
                    .setVisibility(AppSession.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);

        }

        {
            findViewById(R.id.read_setting_layout).setOnClickListener(newButtonClickListener);
        }
    }

	private void showComfirmDialog() {
		// The null check limits building to the first call; the same dialog and its listeners
		// serve every later reset.
		if(comfirmDialog == null) {
			comfirmDialog = new CommonDialog.AlertDialogBuilder(this).setTitle(getString(R.string.back_default_setting_label)).setPositiveButton(getString(R.string.common_btn_confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showWaiting(new Runnable() {
						@Override
						public void run() {
							// Stores are cleared one after another inside the waiting runnable.
							// The sign alarm is synced after resetToDefault so it follows the
							// default flag rather than the old one.
							ReadSettings.getInstance().resetToDefault();
							ScreenTimeoutSetting.clearSettings(SettingEx.this);
							ReadThemeManager.getInstance().resetThemes(SettingEx.this);
							BrightnessSetting.clearBrightness(SettingEx.this);
							ShelfPreferences.clearPreferences(SettingEx.this);
							TtsPrefs.clearAll(SettingEx.this);

                            if (ReadSettings.getInstance().isSignAlarmEnable()) {
                                HomeSync.enableSignAlarm();
                            } else {
                                HomeSync.disableSignAlarm();
                            }
                            // The UI refresh and broadcast are handed off to postRestore so they
                            // happen on the UI thread.
                            postRestore();
						}
					});
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).create();
		}
		comfirmDialog.show();
	}

	private void postRestore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resume();
				// The ACTION_SETTING_RESTORE event is sent after the refresh so listeners
				// elsewhere learn that the defaults were restored.
				EventBus.sendEvent(SettingEx.this,
						"ACTION_SETTING_RESTORE", null, true);
			}
		});
	}

	/**
	 * Shown text follows the new Traditional Chinese setting at once.
	 */
	private void scheduleZhT() {
		EnvResManager.getGlobal().notifyEnvChanged();
	}

	private void resume() {
		setShowView();
	}

	/**
	 * Each label is picked from a resource array using the stored index. For example, a stored
	 * keep-screen-on value of 2 shows the third entry of options_keep_screen_on, so stored values
	 * must stay inside each array's range.
	 */
	private void setShowView() {

		if(textOrientationTitleView != null) {
			textOrientationTitleView.setText(screenOrientation[settingContent.getReadScreenSet()]);
		}
		if(keepScreenOnTitleView != null) {
			keepScreenOnTitleView.setText(getResources().getStringArray(R.array.options_keep_screen_on)[ScreenTimeoutSetting.getKeepScreenOn(this)]);
		}
		if(eyeStrainTitleView != null) {
			eyeStrainTitleView.setText(getResources().getStringArray(
					R.array.options_cumulate_time)[settingContent.getEyestrainCumulate()]);
		}

		int rollScale = ReadSettings.getInstance().getRollSpeedScaled();
		if (rollScale > 0) {
			int rollIndex = rollScale - 1;
		}

		// Mode 0 shows the up/down label; any other value shows left/right, matching the 0/1
		// written by the page setting dialog.
		final int p_billingWaitMode = ReadSettings.getInstance().getPageTurningMode();
		if(p_billingWaitMode == 0) {
			((TextView) findViewById(R.id.page_setting)).setText(R.string.turn_page_ud);
		} else {
			((TextView) findViewById(R.id.page_setting)).setText(R.string.turn_page_lr);
		}
		if(keepLastReadScreen != null) {
			keepLastReadScreen.setSelected(ReadSettings.getInstance().isNeedOpenLastRead());
		}
		if(signAlarmView != null) {
			signAlarmView.setSelected(ReadSettings.getInstance().isSignAlarmEnable());
		}

		if (zhtView != null) {
			zhtView.setSelected(SharedPrefEnvSetup.getGlobal().isZh2Hant(this));
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		final CommonDialog.AlertDialogBuilder builder;
		switch (id) {
		case SCREEN_ORIENTATION:
			// The stored orientation is read when the dialog is built and used as its checked
			// item.
			final int orientation = ReadSettings.getInstance().getReadScreenSet();
			dialog = new CommonDialog.AlertDialogBuilder(SettingEx.this)
					.setTitle(R.string.screen_orientation)
					.setSingleChoiceItems(R.array.orientation_option, orientation,
							new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the tapped row. It updates the label, closes the
									// dialog, then stores the orientation and marks ReadSettings
									// as needing a refresh.
									if(textOrientationTitleView != null) {
										textOrientationTitleView.setText(screenOrientation[which]);
									}

									dialog.dismiss();
									keepProperties = true;
                                    ReadSettings.getInstance().setNeedRefresh(true);
                                    ReadSettings.getInstance().setReadScreenSet(which);
								}
							})
					.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_EYESTRAIN: {
			dialog = new CommonDialog.AlertDialogBuilder(
					SettingEx.this).setTitle(R.string.setting_eye_strain)
					.setSingleChoiceItems(R.array.options_cumulate_time,
                            ReadSettings.getInstance().getEyestrainCumulate(),
							new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
                                    // The chosen index is stored first, and the label is then set
                                    // from the same index into options_cumulate_time.
                                    ReadSettings.getInstance().setEyestrainCumulate(which);
									if(eyeStrainTitleView != null) {
										eyeStrainTitleView.setText(getResources().getStringArray(
												R.array.options_cumulate_time)[which]);
									}
								}
							})
					.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			break;
		}

		case DIALOG_PAGE_SETTING: {
			dialog = createPageSettingDialog();
			break;
		}
		case DIALOG_KEEP_SCREEN_ON: {
			// The permission is checked when the dialog is created. Because onPrepareDialog
			// removes this dialog on dismiss or cancel, the next showDialog creates it again and
			// checks again.
			if (!SettingsPermission.canWriteSettings(this)) {
				builder = new CommonDialog.AlertDialogBuilder(this);
				builder.setTitle(R.string.hite_humoral);
				builder.setMessage(R.string.permission_screen_ctrl);
				builder.setPositiveButton(R.string.common_label_setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system write-settings screen for this package; on return,
						// onResume refreshes the labels.
						Uri uri = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", uri);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
			} else {
				builder = new CommonDialog.AlertDialogBuilder(this);
				builder.setTitle(R.string.label_keep_screen_on);
				builder.setSingleChoiceItems(R.array.options_keep_screen_on, ScreenTimeoutSetting.getKeepScreenOn(this), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ScreenTimeoutSetting stores the choice, and the label is set from the
						// same index so it matches without waiting for resume.
						ScreenTimeoutSetting.setKeepScreenOn(SettingEx.this, which);
						if(keepScreenOnTitleView != null) {
							keepScreenOnTitleView.setText(getResources().getStringArray(R.array.options_keep_screen_on)[which]);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			dialog = builder.create();
			break;
		}
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		switch (id) {
		case SCREEN_ORIENTATION:
		case DIALOG_EYESTRAIN:
		// For these three dialogs, removeDialog on dismiss or cancel drops the Activity's cached
		// instance, so the next showDialog calls onCreateDialog again and the checked item
		// reflects the current stored value.
		case DIALOG_KEEP_SCREEN_ON: {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(id);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(id);
				}
			});
			break;
		}

		case DIALOG_PAGE_SETTING:
			// The page setting dialog stays cached; instead, its shared view is reset from
			// ReadSettings before each show.
			initPageSettingDialog();
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Confirm reads the dialog view's selected states into ReadSettings: rdo_1 selected stores
	 * page turning mode 0, otherwise 1, together with the animation, keep-one-line and
	 * always-turn-next flags, and then sets need-refresh. Cancel saves nothing, and the next show
	 * reloads the stored values.
	 */
	private Dialog createPageSettingDialog() {
		Dialog dialog;
		final CommonDialog builder = new CommonDialog.AlertDialogBuilder(
				SettingEx.this).setTitle(R.string.page_setting).setPositiveButton(
				R.string.common_btn_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The main screen's page_setting label is updated here too, so it agrees
						// with the mode just stored.
						if(pageSettingDialogView.findViewById(R.id.rdo_1).isSelected()) {
                            ReadSettings.getInstance().setPageTurningMode(0);
							((TextView) findViewById(R.id.page_setting)).setText(R.string.turn_page_ud);
						} else {
                            ReadSettings.getInstance().setPageTurningMode(1);
							((TextView) findViewById(R.id.page_setting)).setText(R.string.turn_page_lr);
						}
                        ReadSettings.getInstance().setPageTurnningAnimation(pageSettingDialogView.findViewById(R.id.turn_page_efect).isSelected());
                        ReadSettings.getInstance().setKeepOneLine(pageSettingDialogView.findViewById(R.id.checkBox_save_one_line).isSelected());
                        ReadSettings.getInstance().setPageTurnAlwaysTurnNext(pageSettingDialogView.findViewById(R.id.check_always_turn_next).isSelected());

                        ReadSettings.getInstance().setNeedRefresh(true);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		// The shared view is attached with zero padding on all four sides after the dialog is
		// created.
		builder.setView(pageSettingDialogView, 0, 0, 0, 0);
		dialog = builder;
		return dialog;
	}

	/**
	 * Runs before every show. It re-registers listeners on both the rows and the checkboxes, then
	 * overwrites every selected state from ReadSettings, which discards edits left over from a
	 * canceled session.
	 */
	private void initPageSettingDialog() {
		pageSettingDialogView.findViewById(R.id.panel_up_down)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.panel_left_right)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.panel_efect)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.panel_always_turn_next)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.panel_save_one_line)
				.setOnClickListener(pageItemOnClickListener);

		pageSettingDialogView.findViewById(R.id.rdo_1).setOnClickListener(
				pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.rdo_2).setOnClickListener(
				pageItemOnClickListener);

		pageSettingDialogView.findViewById(R.id.turn_page_efect)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.checkBox_save_one_line)
				.setOnClickListener(pageItemOnClickListener);
		pageSettingDialogView.findViewById(R.id.check_always_turn_next).setOnClickListener(pageItemOnClickListener);

        pageSettingDialogView.findViewById(R.id.rdo_1).setSelected(false);
        pageSettingDialogView.findViewById(R.id.rdo_2).setSelected(false);

		// Mode 0 selects rdo_1; any other stored value selects rdo_2, mirroring the label rule in
		// setShowView.
		final int p_billingWaitMode = ReadSettings.getInstance().getPageTurningMode();
		if(p_billingWaitMode == 0) {
            pageSettingDialogView.findViewById(R.id.rdo_1).setSelected(true);
            pageSettingDialogView.findViewById(R.id.rdo_2).setSelected(false);
		} else {
            pageSettingDialogView.findViewById(R.id.rdo_1).setSelected(false);
            pageSettingDialogView.findViewById(R.id.rdo_2).setSelected(true);
		}

        pageSettingDialogView.findViewById(R.id.turn_page_efect)
				.setSelected(ReadSettings.getInstance().isPageTurnningAnimation());
        pageSettingDialogView.findViewById(R.id.checkBox_save_one_line)
				.setSelected(ReadSettings.getInstance().isKeepOneLine());
        pageSettingDialogView.findViewById(R.id.check_always_turn_next)
				.setSelected(ReadSettings.getInstance().isPageTurnAlwaysTurnNext());
	}
}
