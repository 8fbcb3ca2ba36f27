/*
 * Side menu in a scroll view: it inflates its layout, routes each row's tap into selectMenuItem,
 * and shows the user's name, phone, combined points and either the saved bank card or a prompt to
 * tie one. selectMenuItem moves the highlight from the previously selected row to the row for the
 * requested state, optionally passes the state to the registered MenuStateChangeListener, then
 * subscribes the settings listener to ClientSettingsManager and refreshes the user fields through
 * initFields. From then on each settings change calls initFields again, so the header follows
 * later edits. The constructor never calls initFields, so the user fields keep their inflated
 * contents until the first selectMenuItem call.
 */
package com.peltario.taxiseven.ui.view;

import android.content.Context;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.TypeCard;

public class MenuViewGroup extends ScrollView {

	/**
	 * Screens the menu can request; ten of the thirteen have a highlighted row, while profile, tie
	 * card and card select nothing and only clear the old highlight.
	 */
	public enum MenuState {
		MENU_STATE_PROFILE, MENU_STATE_TIE_CARD, MENU_STATE_CARD, MENU_STATE_CALL_TAXI, MENU_STATE_HISTORY, MENU_STATE_FAVORITE_ADDRESSES, MENU_STATE_PROMO_CODES, MENU_STATE_HELP,
		MENU_STATE_SETTINGS, MENU_STATE_FORGET_THINGS, MENU_STATE_FREE_RIDES, MENU_STATE_QUALITY_CONTROL, MENU_STATE_ABOUT_APP;
	}

	public interface MenuStateChangeListener {
		void onStateChangeRequested(MenuState menuState);
	}

	/**
	 * Re-reads every user field on each settings change; it is registered in selectMenuItem rather
	 * than in the constructor.
	 */
	private ClientSettingsManager.PropertyChangedListener mSettingsListener = new ClientSettingsManager.PropertyChangedListener() {
		@Override
		public void onPropertyChangedListener() {
			initFields();
		}
	};

	/**
	 * Receives the requested state on taps; it may stay null, in which case selection only updates
	 * the highlight and fields.
	 */
	private MenuStateChangeListener mListener;

	private TextView mNameTextView;
	private TextView mPhoneTextView;
	private TextView mPointsTextView;

	private RelativeLayout mTieCardContainer;
	private TextView mTieCardTextView;

	private RelativeLayout mCardContainer;
	private TextView mCardNameTextView;
	private ImageView mCardImageView;

	private TextView mCallTaxiTextView;
	private TextView mHistoryTextView;
	private TextView mFavoriteAddressesTextView;
	private TextView mPromoCodesTextView;
	private TextView mHelpTextView;
	private TextView mSettingsTextView;
	private TextView mForgetThingsTextView;
	private TextView mPromoPointsTextView;
	private TextView mQualityControlTextView;
	private TextView mAboutAppTextView;

	/**
	 * Row highlighted last, kept so the next selection can unselect it; profile and card
	 * selections leave it pointing at the old row, and unselecting that row again has no further
	 * effect.
	 */
	private TextView mPreviousSelectedTextView;

	public MenuViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.viewgroup_menu, this, true);
		// The whole user-info block, not just the name text, opens the profile.
		findViewById(R.id.viewgroup_menu_user_info_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_PROFILE);
			}
		});
		mNameTextView = findViewById(R.id.viewgroup_menu_user_name_text_view);
		mPhoneTextView = findViewById(R.id.viewgroup_menu_phone_text_view);
		mPointsTextView = findViewById(R.id.viewgroup_menu_points_text_view);
		// The formatting watcher groups the digits of the "+"-prefixed number that initFields
		// writes.
		mPhoneTextView.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

			@Override
			public synchronized void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				if (!s.toString().startsWith("+")) {
					Spannable spannable = Spannable.Factory.getInstance().newSpannable(mPhoneTextView.getText());
					Selection.setSelection(spannable, mPhoneTextView.getText().length());
				}
			}
		});

		mTieCardContainer = findViewById(R.id.viewgroup_menu_register_card_container);
		mTieCardTextView = findViewById(R.id.viewgroup_menu_register_card_button);
		// Only the button text is tappable here, while for a saved card the whole container below
		// is.
		mTieCardTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_TIE_CARD);
			}
		});

		mCardContainer = findViewById(R.id.viewgroup_menu_bank_card_container);
		mCardContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_CARD);
			}
		});
		mCardNameTextView = findViewById(R.id.viewgroup_menu_bank_card_number_text_view);
		mCardImageView = findViewById(R.id.viewgroup_menu_card_type_image_view);

		mCallTaxiTextView = findViewById(R.id.viewgroup_menu_call_taxi_text_view);
		mCallTaxiTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_CALL_TAXI);
			}
		});

		mHistoryTextView = findViewById(R.id.viewgroup_menu_history_travel_text_view);
		mHistoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_HISTORY);
			}
		});

		mFavoriteAddressesTextView = findViewById(R.id.viewgroup_menu_favorite_addresses_text_view);
		mFavoriteAddressesTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_FAVORITE_ADDRESSES);
			}
		});

		mPromoCodesTextView = findViewById(R.id.viewgroup_menu_promotional_codes_text_view);
		mPromoCodesTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_PROMO_CODES);
			}
		});

		mHelpTextView = findViewById(R.id.viewgroup_menu_help_text_view);
		mHelpTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_HELP);
			}
		});

		mSettingsTextView = findViewById(R.id.viewgroup_menu_settings_text_view);
		mSettingsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_SETTINGS);
			}
		});

		mForgetThingsTextView = findViewById(R.id.viewgroup_menu_forget_things_text_view);
		mForgetThingsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_FORGET_THINGS);
			}
		});

		mPromoPointsTextView = findViewById(R.id.viewgroup_menu_promo_points_text_view);
		// The promo-points row requests the free-rides state, not a promo-codes state.
		mPromoPointsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_FREE_RIDES);
			}
		});

		mQualityControlTextView = findViewById(R.id.viewgroup_menu_quality_control_text_view);
		mQualityControlTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_QUALITY_CONTROL);
			}
		});

		mAboutAppTextView = findViewById(R.id.viewgroup_menu_about_text_view);
		mAboutAppTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(MenuState.MENU_STATE_ABOUT_APP);
			}
		});

		// Drop the top system window inset, keep the others
		ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {

			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				// Returns the insets with only top zeroed, and those are what the menu's content
				// receives; for example left 0, top 24, right 0, bottom 48 come back as 0, 0, 0,
				// 48.
				return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
						insets.getSystemWindowInsetBottom());
			}
		});

	}

	public void setMenuStateChangeListener(MenuStateChangeListener listener) {
		mListener = listener;
	}

	public void selectMenuItem(MenuState menuState) {
		selectMenuItem(menuState, true);
	}

	/**
	 * Passing false updates the highlight and fields without asking the listener to change
	 * screens, for callers that only need the menu to reflect an existing state.
	 */
	public void selectMenuItem(MenuState menuState, boolean fireStateChanged) {
		// Cleared before the switch so at most one row is selected, even when the new state has no
		// row of its own.
		if (mPreviousSelectedTextView != null) {
			mPreviousSelectedTextView.setSelected(false);
		}

		switch (menuState) {
		case MENU_STATE_CALL_TAXI:
			mCallTaxiTextView.setSelected(true);
			mPreviousSelectedTextView = mCallTaxiTextView;
			break;
		case MENU_STATE_HISTORY:
			mHistoryTextView.setSelected(true);
			mPreviousSelectedTextView = mHistoryTextView;
			break;
		case MENU_STATE_FAVORITE_ADDRESSES:
			mFavoriteAddressesTextView.setSelected(true);
			mPreviousSelectedTextView = mFavoriteAddressesTextView;
			break;
		case MENU_STATE_PROMO_CODES:
			mPromoCodesTextView.setSelected(true);
			mPreviousSelectedTextView = mPromoCodesTextView;
			break;
		case MENU_STATE_HELP:
			mHelpTextView.setSelected(true);
			mPreviousSelectedTextView = mHelpTextView;
			break;
		case MENU_STATE_SETTINGS:
			mSettingsTextView.setSelected(true);
			mPreviousSelectedTextView = mSettingsTextView;
			break;
		case MENU_STATE_FORGET_THINGS:
			mForgetThingsTextView.setSelected(true);
			mPreviousSelectedTextView = mForgetThingsTextView;
			break;
		case MENU_STATE_FREE_RIDES:
			mPromoPointsTextView.setSelected(true);
			mPreviousSelectedTextView = mPromoPointsTextView;
			break;
		case MENU_STATE_QUALITY_CONTROL:
			mQualityControlTextView.setSelected(true);
			mPreviousSelectedTextView = mQualityControlTextView;
			break;
		case MENU_STATE_ABOUT_APP:
			mAboutAppTextView.setSelected(true);
			mPreviousSelectedTextView = mAboutAppTextView;
			break;
		default:
			break;
		}

		// The listener runs before the fields refresh, so it sees the menu with the new highlight
		// but the old user data.
		if (mListener != null && fireStateChanged) {
			mListener.onStateChangeRequested(menuState);
		}

		// Called on every selection; whether a repeated subscribe adds a second copy depends on
		// the manager.
		ClientSettingsManager.instance().subscribe(mSettingsListener);
		initFields();
	}

	private void initFields() {
		mNameTextView.setText(ClientSettingsManager.instance().getUserLogin());
		mPhoneTextView.setText(ClientSettingsManager.instance().getPhone());
		mPhoneTextView.setText("");
		// This last assignment decides what stays shown: "+" followed by the stored phone.
		mPhoneTextView.setText("+" + ClientSettingsManager.instance().getPhone());
		// The displayed total sums regular and promo points, e.g. 30 + 5 gives 35, and 35 both
		// picks the plural form and fills the number into it.
		Integer points = ClientSettingsManager.instance().getUserPoints() + ClientSettingsManager.instance().getUserPromoPoints();
		mPointsTextView.setText(getResources().getQuantityString(R.plurals.points_plurals, points, points));
		// The stored card id is looked up in CardManager; a null result means no usable card and
		// shows the tie-card prompt instead.
		PaymasterTokenOutput paymasterToken = CardManager.instance().getCardById(ClientSettingsManager.instance().getCard());
		if (paymasterToken != null) {
			// Exactly one of the two containers is visible after either branch, since each branch
			// hides one and shows the other.
			mTieCardContainer.setVisibility(GONE);
			mCardContainer.setVisibility(VISIBLE);
			mCardNameTextView.setText(paymasterToken.getName());
			// The icon comes from the TypeCard map keyed by the card type's identifier.
			mCardImageView.setImageResource(TypeCard.getCardTypeResources().get(paymasterToken.getCardType().getIdentifier()));
		} else {
			mCardContainer.setVisibility(GONE);
			mTieCardContainer.setVisibility(VISIBLE);
		}
	}
}
