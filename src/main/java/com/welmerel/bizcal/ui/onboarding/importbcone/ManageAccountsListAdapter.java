package com.welmerel.bizcal.ui.onboarding.importbcone;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.tasks.BizTasksInsertService;
import com.welmerel.bizcal.view.CheckedColorCheckbox;
import com.dftsoft.fopz.app.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists task accounts under one sticky header, each row with a checkbox. Tapping a row marks the
 * account as started and begins its import: LOCAL accounts start the insert service, and other
 * accounts go to the login listener. mStartedAccounts keeps this choice across view recycling and
 * calls to setAccounts.
 */
class ManageAccountsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private List<Account> mAccounts;
	private Activity mActivity;
	private OnStartLoginListener mOnStartLoginListener;
	/**
	 * Keys from accountKey for accounts that have been started. Keys are only added, never
	 * removed, so a started row stays checked and cannot be tapped again.
	 */
	private final Set<String> mStartedAccounts = new HashSet<>();

	private LayoutInflater mInflater;

	ManageAccountsListAdapter(Activity activity, OnStartLoginListener onStartLoginListener) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mOnStartLoginListener = onStartLoginListener;
	}

	public void setAccounts(List<Account> accounts) {
		mAccounts = accounts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no list set, the count is 0, so getItem and getView are not called on a null list.
		return mAccounts != null ? mAccounts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		String id = mAccounts.get(position).getId();
		// Accounts without an ID get position + 10000, a value that depends on the row position.
		return id != null ? id.hashCode() : position + 10000;
	}

	@Override
	public int getViewTypeCount() {
		// Reports one view type per account, with a minimum of one.
		return mAccounts != null && mAccounts.size() != 0 ? mAccounts.size() : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.fragment_onboarding_import_manage_account, parent, false);
		}

		Account account = (Account) getItem(position);
		bindAccountView(account, view);

		return view;
	}

	private void bindAccountView(final Account account, View layout) {
		final LinearLayout accountLayout = (LinearLayout) layout.findViewById(R.id.onboarding_import_manage_account);
		TextView accountName = (TextView) layout.findViewById(R.id.onboarding_import_manage_account_name);

		final CheckedColorCheckbox accountCheckBox = (CheckedColorCheckbox) layout.findViewById(R.id.onboarding_import_manage_account_cb);
		// Builds the key from type, ID and name, so the key stays valid even when the account has
		// no ID.
		final String key = accountKey(account);
		final boolean started = mStartedAccounts.contains(key);
		accountCheckBox.setChecked(started);
		accountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a tap that turns the box on does anything. The row then becomes
				// unclickable, so the same account cannot start twice.
				accountCheckBox.setChecked(!accountCheckBox.isChecked());
				if (accountCheckBox.isChecked()) {
					mStartedAccounts.add(key);
					if ("LOCAL".equals(account.getType())) {
						// A LOCAL account also loses its click listener, and the insert service is
						// started right away without a login.
						accountLayout.setOnClickListener(null);
						accountLayout.setClickable(false);

						Intent intent = BizTasksInsertService.getIntent(mActivity);
						mActivity.startService(intent);

					} else {
						accountLayout.setClickable(false);
						if (mOnStartLoginListener != null) {
							mOnStartLoginListener.onStartLogin(account);
						}
					}
				}
			}
		});

		// A row recycled for an account that was already started is disabled again here, which
		// undoes the listener set above.
		if (started) {
			accountLayout.setOnClickListener(null);
			accountLayout.setClickable(false);
		}

		accountName.setText("LOCAL".equals(account.getType()) ? mActivity.getString(R.string.onboarding_import_from_biztasks_local_biztask_account) : account.getName());
	}

	private static String accountKey(Account account) {
		return account.getType() + ":" + account.getId() + ":" + account.getName();
	}

	@Override
	public long getHeaderId(int position) {
		// Every valid position shares one header ID, so the whole list has one header. Positions
		// past the end return -1.
		if (position < mAccounts.size()) {
			return "LOCAL".hashCode();
		}
		return -1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A new header is inflated on each call. Its text is only set when there are accounts.
		LinearLayout headerView = (LinearLayout) mInflater.inflate(R.layout.fragment_onboarding_header, parent, false);

		if (getCount() == 0) {
			return headerView;
		}

		TextView headerText = (TextView) headerView.findViewById(R.id.manage_header_text);
		headerText.setText(R.string.onboarding_import_from_biztasks_accounts_header);

		return headerView;
	}

	@Override
	public boolean hasStableIds() {
		// Stable IDs here depend on each account having an ID. Otherwise they come from the
		// position-based value in getItemId.
		return true;
	}

	interface OnStartLoginListener {
		void onStartLogin(Account account);
	}
}
