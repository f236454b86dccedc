/*
 * Lets a user find a wristband registration for the current event in one of three ways: by a tag
 * UID, by email, or by first and last name. A tag UID comes from an NFC intent, from a tag-read
 * broadcast, or is typed in as a human-readable ID. The radio group picks the mode, clears all
 * inputs and shows only that mode's fields, while text watchers decide whether the continue button
 * is enabled. On continue, the chosen mode runs a GET request through VolleyManager with the
 * stored event ID. A registered tag, or one the user picks from a list of matches, opens
 * RfidLookupActivity for a result, and an OK result closes this screen with OK as well. The
 * isProcessing flag, shared by the tag-read callbacks and the mode switch, stops reads from being
 * handled while a read-failure alert is open or while a non-scan mode is selected.
 */
package com.garbevia.tickets.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.CheckWristbandResponse;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.UIDInfoListResponse;
import com.garbevia.tickets.android.webservices.responses.UIDStatusResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.Locale;

public class SearchWristbandActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	@BindView(R.id.radio_group)
	RadioGroup options;
	@BindView(R.id.tag_uid)
	EditText uidInput;
	@BindView(R.id.email)
	EditText emailInput;
	@BindView(R.id.first_name)
	EditText firstNameInput;
	@BindView(R.id.last_name)
	EditText lastNameInput;
	@BindView(R.id.btn_continue)
	Button btnContinue;

	private NfcAdapter mNfcAdapter;

	/**
	 * When true, validateUid ignores incoming tag reads. It stays true while the read-failure
	 * alert is open, and for as long as the email or name mode is selected.
	 */
	boolean isProcessing;
	/**
	 * True only while uidInput holds a UID taken from a tag read, so continue can query it
	 * directly instead of resolving it as a human-readable ID first.
	 */
	private boolean isScanned;
	/**
	 * May be null if no event ID was ever stored; it is formatted into every request URL.
	 */
	private String eventId;

	/**
	 * Receives tag-read broadcasts from the reader. It is registered in onResume and unregistered
	 * in onPause, so reads reach this screen only while it is in the foreground.
	 */
	private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uid = intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);

			validateUid(uid);
		}
	};

	@Override
	protected void buildScreen(Bundle savedInstanceState) {
		ButterKnife.bind(this);

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		eventId = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(Constants.SHARED_PREF_EVENT_ID, null);

		// The scan option is checked before the listener is attached, so onCheckedChanged does not
		// run here to clear inputs or open the keyboard.
		options.check(R.id.option_scan);
		options.setOnCheckedChangeListener(this);

		// text watchers toggle whether btnContinue is enabled
		emailInput.addTextChangedListener(getEmailTextWatcher());
		uidInput.addTextChangedListener(getUIDTextWatcher());
		firstNameInput.addTextChangedListener(getNameTextWatcher());
		lastNameInput.addTextChangedListener(getNameTextWatcher());

		isProcessing = false;

		uidInput.setVisibility(View.VISIBLE);
		btnContinue.setText(R.string.btn_search);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_search_wristband;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mNfcAdapter != null) {
			DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
		}

		FCSDeviceManager.refresh(false);

		FCSDeviceManager.startUHFReader();

		// Registration here is paired with unregisterReceiver in onPause; unregistering a receiver
		// that was never registered would throw.
		registerReceiver(rfidReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ));
	}

	@Override
	protected void onPause() {
		if (mNfcAdapter != null) {
			DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
		}

		FCSDeviceManager.stopUHFReader();

		unregisterReceiver(rfidReceiver);

		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// NFC tag reads arrive through foreground dispatch as new intents and go through the same
		// validation as reader broadcasts.
		String uid = DeviceNFCReader.handleIntent(intent); // tag information based on the intent
		validateUid(uid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any OK result from a launched lookup screen passes
		// OK back and closes this screen.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@OnClick(R.id.btn_continue)
	void onContinue(View view) {
		hideKeyboard();

		switch (options.getCheckedRadioButtonId()) {
			case R.id.option_scan:
				// A scanned UID is queried directly, with the progress dialog created here and
				// handed down for searchTagByUid to dismiss. Typed text is first resolved to a UID
				// by searchUidByHumanReadable.
				if (isScanned) {
					ProgressDialog dialog = DialogHelper.showProgressDialog(this);
					searchTagByUid(uidInput.getText().toString(), dialog);
				} else
					searchUidByHumanReadable(uidInput.getText().toString());
				break;

			case R.id.option_email:
				searchTagsByEmail();
				break;

			case R.id.option_name:
				searchTagsByName();
				break;
		}
	}

	/**
	 * Accepts only a non-empty UID longer than 4 characters; for example, a 4-character read is
	 * rejected with an alert. The UID is reversed before display.
	 */
	private void validateUid(String uid) {
		if (!isProcessing) {
			isProcessing = true;

			if (!TextUtils.isEmpty(uid) && uid.length() > 4) {
				// setText runs the UID text watcher synchronously, which enables continue, since
				// the length is over 3, and sets isScanned to false.
				uidInput.setText(DeviceNFCReader.reverseUID(uid));
				btnContinue.setEnabled(true);
				isProcessing = false;
				// This must come after setText, otherwise the watcher would undo it.
				isScanned = true;
			} else {
				// isProcessing stays true until OK is tapped, so further reads are dropped while
				// the alert is open.
				DialogHelper.showOKAlert(this, R.string.msg_tag_read_failure, R.string.dlg_title_tag_read_failure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isProcessing = false;
					}
				});
			}
		}
	}

	private void showKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		editText.requestFocus();
		imm.showSoftInput(editText, 0);
	}

	/**
	 * Any view in the window yields the same token, so emailInput is used even when it is hidden.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		emailInput.requestFocus();
		imm.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private TextWatcher getEmailTextWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both checks must pass; a 5-character string is rejected whatever the pattern
				// says.
				if (s.length() > 5 && isValidEmail(s.toString()))
					btnContinue.setEnabled(true);
				else
					btnContinue.setEnabled(false);
			}
		};
	}

	private TextWatcher getUIDTextWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change clears isScanned, including typing and the programmatic clear in
				// onCheckedChanged, so only text placed by validateUid counts as scanned.
				isScanned = false;

				// Typed IDs need at least 3 characters.
				if (s.length() >= 3)
					btnContinue.setEnabled(true);
				else
					btnContinue.setEnabled(false);
			}
		};
	}

	private TextWatcher getNameTextWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// One watcher instance is used per name field, but each checks both fields, so
				// editing either one re-evaluates the pair.
				if (firstNameInput.getText().length() > 0 && lastNameInput.getText().length() > 0)
					btnContinue.setEnabled(true);
				else
					btnContinue.setEnabled(false);
			}
		};
	}

	/**
	 * Shows each match using its toString, with nothing preselected (-1), in a dialog that cannot
	 * be cancelled by tapping outside.
	 */
	private void showTagsListDialog(final UIDInformation[] registeredTags) {
		int
				textSize = getResources().getDimensionPixelSize(R.dimen.app_dialog_text_size),
				selectedItem = -1;
		final SpannableString
				textOK = new SpannableString(getString(android.R.string.ok)),
				textCancel = new SpannableString(getString(android.R.string.cancel));
		textOK.setSpan(new AbsoluteSizeSpan(textSize), 0, textOK.length(), 0);
		textCancel.setSpan(new AbsoluteSizeSpan(textSize), 0, textCancel.length(), 0);

		String[] optionsList = new String[registeredTags.length];

		for (int i = 0; i < registeredTags.length; i++)
			optionsList[i] = registeredTags[i].toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_select_registration)
				.setCancelable(false)
				.setSingleChoiceItems(optionsList, selectedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(textOK, null)
				.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		final AlertDialog alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the button once the dialog is shown, which is why the
				// listener is set here.
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = alertDialog.getListView().getCheckedItemPosition();
						// With no selection the position is -1, so the tap does nothing and the
						// dialog stays open.
						if (position > -1) {
							alertDialog.dismiss();

							UIDInformation uidInfo = registeredTags[position];
							Intent intent = new Intent(SearchWristbandActivity.this, RfidLookupActivity.class);

							intent.putExtra(Constants.EXTRA_UID_INFO, uidInfo);
							intent.putExtra(Constants.EXTRA_TAG_UID, uidInfo.getUid());

							// Request code 1 is what onActivityResult receives, though that method
							// ignores it.
							startActivityForResult(intent, 1);
						}
					}
				});
			}
		});

		alertDialog.show();
	}

	/**
	 * On an OK response, the same progress dialog stays open through the second request, because
	 * searchTagByUid dismisses it.
	 */
	private void searchUidByHumanReadable(String hrid) {
		final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this);
		// Unlike the other requests, this one is formatted with Locale.US.
		VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Locale.US, Api.CHECK_WRISTBAND.toString(), hrid, eventId),
				CheckWristbandResponse.class, new Response.Listener<CheckWristbandResponse>() {
					@Override
					public void onResponse(CheckWristbandResponse response) {
						if (response.code == FCSResponse.Code.OK) {
							String uid = response.content.uid;
							searchTagByUid(uid, progressDialog);
						} else {
							progressDialog.dismiss();
							DialogHelper.showOKAlert(SearchWristbandActivity.this, getString(R.string.dlg_msg_check_wristband_failed, response.message),
									R.string.dlg_title_check_wristband_failed);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						DialogHelper.showVolleyErrorDialog(SearchWristbandActivity.this, error);
					}
				}
		);
	}

	/**
	 * Dismisses the dialog on success or error. It decides by content.isRegistered() only, without
	 * checking response.code.
	 */
	private void searchTagByUid(final String uid, final ProgressDialog progressDialog) {
		VolleyManager.executeNewGsonRequest(
				Request.Method.GET, String.format(Api.UID_STATUS.toString(), uid, eventId), UIDStatusResponse.class, new Response.Listener<UIDStatusResponse>() {
					@Override
					public void onResponse(UIDStatusResponse response) {
						progressDialog.dismiss();

						// A registered tag opens the lookup screen carrying both the queried UID
						// and the returned status content.
						if (response.content.isRegistered()) {
							Intent intent = new Intent(SearchWristbandActivity.this, RfidLookupActivity.class);

							intent.putExtra(Constants.EXTRA_TAG_UID, uid);
							intent.putExtra(Constants.EXTRA_UID_INFO, response.content);

							startActivityForResult(intent, 1);
						} else {
							DialogHelper.showOKAlert(SearchWristbandActivity.this, R.string.dlg_msg_uid_not_registered, R.string.dlg_title_uid_not_registered);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						DialogHelper.showVolleyErrorDialog(SearchWristbandActivity.this, error);
					}
				}
		);
	}

	/**
	 * The email is URL-encoded before it is formatted into the path. An empty result shows a "none
	 * found" alert, and a non-empty one shows the selection list. A non-OK code or a network error
	 * shows the generic failure dialog, not the Volley error dialog used by the UID paths.
	 */
	private void searchTagsByEmail() {
		final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this);

		VolleyManager.executeNewGsonRequest(
				Request.Method.GET, String.format(Api.GET_TAGS_BY_EMAIL.toString(), Uri.encode(emailInput.getText().toString()), eventId),
				UIDInfoListResponse.class, null, new Response.Listener<UIDInfoListResponse>() {
					@Override
					public void onResponse(UIDInfoListResponse response) {
						progressDialog.dismiss();

						if (response.code == FCSResponse.Code.OK) {
							if (response.content.length == 0)
								DialogHelper.showOKAlert(SearchWristbandActivity.this, R.string.dlg_msg_no_tags_per_email, R.string.dlg_title_no_tags_found);
							else
								showTagsListDialog(response.content);
						} else {
							showSearchFailedDialog();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showSearchFailedDialog();
					}
				}
		);
	}

	/**
	 * Same flow as searchTagsByEmail, with both name parts encoded separately.
	 */
	private void searchTagsByName() {
		final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this);

		VolleyManager.executeNewGsonRequest(
				Request.Method.GET, String.format(Api.GET_TAGS_BY_NAME.toString(), Uri.encode(firstNameInput.getText().toString()), Uri.encode(lastNameInput.getText().toString()), eventId),
				UIDInfoListResponse.class, null, new Response.Listener<UIDInfoListResponse>() {
					@Override
					public void onResponse(UIDInfoListResponse response) {
						progressDialog.dismiss();

						if (response.code == FCSResponse.Code.OK) {
							if (response.content.length == 0)
								DialogHelper.showOKAlert(SearchWristbandActivity.this, R.string.dlg_msg_no_tags_per_name, R.string.dlg_title_no_tags_found);
							else
								showTagsListDialog(response.content);
						} else {
							showSearchFailedDialog();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showSearchFailedDialog();
					}
				}
		);
	}

	private void showSearchFailedDialog() {
		DialogHelper.showOKAlert(this, R.string.dlg_msg_search_for_tags_failed, R.string.dlg_title_search_for_tags_failed);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Disable btnContinue
		btnContinue.setEnabled(false);

		// Clear all inputs
		uidInput.setText("");
		// Clearing uidInput also resets isScanned through its watcher.
		emailInput.setText("");
		firstNameInput.setText("");
		lastNameInput.setText("");

		// Toggling input's visibility
		switch (group.getCheckedRadioButtonId()) {
			case R.id.option_scan:
				// Only scan mode re-enables tag handling; the other two modes set isProcessing so
				// reads are dropped.
				isProcessing = false;

				uidInput.setVisibility(View.VISIBLE);
				emailInput.setVisibility(View.INVISIBLE);
				firstNameInput.setVisibility(View.INVISIBLE);
				lastNameInput.setVisibility(View.INVISIBLE);

				showKeyboard(uidInput);
				break;
			case R.id.option_email:
				isProcessing = true;

				uidInput.setVisibility(View.INVISIBLE);
				firstNameInput.setVisibility(View.INVISIBLE);
				lastNameInput.setVisibility(View.INVISIBLE);
				emailInput.setVisibility(View.VISIBLE);

				showKeyboard(emailInput);
				break;
			case R.id.option_name:
				isProcessing = true;

				uidInput.setVisibility(View.INVISIBLE);
				emailInput.setVisibility(View.INVISIBLE);
				firstNameInput.setVisibility(View.VISIBLE);
				lastNameInput.setVisibility(View.VISIBLE);

				showKeyboard(firstNameInput);
				break;
		}
	}
}
