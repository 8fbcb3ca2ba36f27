/*
 * Shows the signed-in user's profile screen: name, phone, birthday, gender, points, promo points,
 * free rides and saved payment cards, plus a logout menu action. On view creation it fills the
 * fields from the values cached in ClientSettingsManager, then requests a fresh profile and the
 * card list. A successful profile reply writes each value back into ClientSettingsManager and
 * redraws the fields. A successful card reply replaces mCards, hands them to CardManager and
 * rebuilds the card rows. Failures appear as one snackbar at a time, with a retry action for the
 * profile and card requests, and logout clears the settings and opens LoginActivity only after the
 * server returns an OK status.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.GenderType;
import com.peltario.taxiseven.core.methods.GetAllPaymasterTokensMethod;
import com.peltario.taxiseven.core.methods.GetProfileMethod;
import com.peltario.taxiseven.core.methods.LogoutMethod;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.ProfileOutput;
import com.peltario.taxiseven.core.schemas.PromoFreeRide;
import com.peltario.taxiseven.core.schemas.requests.GetAllPaymasterTokensMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.LogoutMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllPaymasterTokensMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetProfileMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.LogoutMethodResponse;
import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.ExpirationDateHelper;
import com.peltario.taxiseven.utils.TypeCard;
import com.peltario.taxiseven.utils.TypeSexHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileFragment extends NavigableFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; each use checks it for null, so work
     * that needs the activity is skipped while the fragment is detached.
     */
    private FragmentActivity mActivity;
    private ProgressBar mProgress;
    private TextView mName, mPhone, mBirthday, mSex, mPoints, mPromoPoints,
            mPromoPointsExpirationDate, mCountFreeTravels;
    private ImageView mEditProfile;
    private LinearLayout mFreeTravels, mCardsContainer;
    private Button mAddCardButton;
    /**
     * Cards from the last successful card reply; starts empty and is replaced, not appended to, on
     * each reply.
     */
    private List<PaymasterTokenOutput> mCards = new ArrayList<>();
    /**
     * Checked before each new profile request so that one still performing is cancelled first.
     */
    private GetProfileMethod mGetProfileMethod;
    /**
     * Checked before each new card request so that one still performing is cancelled first.
     */
    private GetAllPaymasterTokensMethod mGetAllPaymasterTokensMethod;
    /**
     * Free rides from the last profile reply; null until one arrives, which keeps the free-travels
     * row hidden.
     */
    private PromoFreeRide[] mPromoFreeRide;
    private Snackbar mSnackbar;

    /**
     * Chooses the snackbar's duration and which request, if any, its retry action repeats.
     */
    private enum RequestType {
        REQUEST_TYPE_PROFILE,
        REQUEST_TYPE_LOGOUT,
        REQUEST_TYPE_GETCARDS
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other context throws
        // ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the logout item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(R.id.progress_bar);
        mName = view.findViewById(R.id.fragment_profile_name);
        mPhone = view.findViewById(R.id.fragment_profile_phone);
        // Formats the displayed number as the text changes, including the text set later by
        // initProfileFields.
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                if (!editable.toString().startsWith("+")) {
                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(mPhone.getText());
                    Selection.setSelection(spannable, mPhone.getText().length());
                }
            }
        });
        mBirthday = view.findViewById(R.id.fragment_profile_birthday);
        mSex = view.findViewById(R.id.fragment_profile_sex);
        mPoints = view.findViewById(R.id.fragment_profile_points);
        mPromoPoints = view.findViewById(R.id.fragment_profile_promo_points);
        mPromoPointsExpirationDate = view.findViewById(R.id.fragment_profile_promo_points_expiration_date);
        mCountFreeTravels = view.findViewById(R.id.fragment_profile_count_free_travels);
        mCardsContainer = view.findViewById(R.id.fragment_profile_cards_container);
        mEditProfile = view.findViewById(R.id.fragment_profile_edit);
        mEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null)
                    getNavigationListener().onNavigationPushRequested(new ProfileEditFragment());
            }
        });
        mFreeTravels = view.findViewById(R.id.fragment_profile_free_travels_container);
        mFreeTravels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    FreeTravelsFragment freeTravelsFragment = new FreeTravelsFragment();
                    // Passes the current free-ride array, which is still null before the profile
                    // reply; the row is only visible once that array holds at least one ride.
                    freeTravelsFragment.setPromoFreeRide(mPromoFreeRide);
                    getNavigationListener().onNavigationPushRequested(freeTravelsFragment);
                }
            }
        });
        mAddCardButton = view.findViewById(R.id.fragment_profile_add_cart);
        mAddCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null)
                    getNavigationListener().onNavigationPushRequested(new AddCardFragment());
            }
        });

        // The request is started first, then initProfileFields shows the cached values straight
        // away, with free rides hidden because mPromoFreeRide is still null; the reply's callback
        // calls initProfileFields again with fresh data.
        getProfile();
        initProfileFields();
        getCards();

        if (null != mActivity) {
            mActivity.setTitle(R.string.fragment_profile_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_profile_logout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_profile_logout) {
            // Nothing is sent unless the dialog's positive button is pressed, which is what calls
            // logOut.
            AlertDialogFragment.showPositiveNegative(
                    getFragmentManager(),
                    getString(R.string.warning),
                    getString(R.string.fragment_profile_exit_confirm),
                    getString(R.string.ok_button),
                    getString(R.string.cancel_button))
                    .setPositiveButtonClick(
                            new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                    logOut();
                                }
                            });
            // Returning true marks the logout item as handled; any other item goes to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar was made on this fragment's view, so it is dismissed when that view goes.
        dismissSnackbar();
    }

    /**
     * Dismisses any current snackbar first, so only one shows: when profile and cards both fail,
     * the later failure's snackbar and retry action replace the earlier one's. Nothing is shown
     * without an activity or a view.
     */
    private void showSnackbar(String text, RequestType requestType) {
        dismissSnackbar();
        if (null != mActivity && null != getView()) {
            if (RequestType.REQUEST_TYPE_PROFILE == requestType) {
                // Indefinite so the error stays until acted on; the action re-runs getProfile,
                // which cancels any earlier profile request still performing.
                mSnackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getProfile();
                    }
                });
                mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            } else if (RequestType.REQUEST_TYPE_LOGOUT == requestType) {
                // Logout failures get a short message with no retry; logout can be chosen again
                // from the menu.
                mSnackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_SHORT);
            } else if (RequestType.REQUEST_TYPE_GETCARDS == requestType) {
                // Same pattern as the profile case, but the retry re-runs getCards.
                mSnackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCards();
                    }
                });
                mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            }
            mSnackbar.show();
        }
    }

    private void dismissSnackbar() {
        if (null != mSnackbar) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Fills each field from ClientSettingsManager alone, so it shows whatever the last profile
     * reply stored, and it can run before any reply has arrived.
     */
    private void initProfileFields() {
        mName.setText(ClientSettingsManager.instance().getUserLogin());
        mPhone.setText("");
        mPhone.setText("+" + ClientSettingsManager.instance().getPhone());
        mBirthday.setText(ClientSettingsManager.instance().getUserBirthday());
        String userSexType;
        // A missing gender falls back to the UNKNOWN identifier, so the TypeSexHelper map lookup
        // always gets a key.
        if (null == ClientSettingsManager.instance().getUserSex()) {
            userSexType = GenderType.UNKNOWN.getIdentifier();
        } else {
            userSexType = ClientSettingsManager.instance().getUserSex();
        }
        mSex.setText(TypeSexHelper.getSexTypeResources().get(userSexType));

        Integer userPoints = ClientSettingsManager.instance().getUserPoints();
        Integer userPromoPoints = ClientSettingsManager.instance().getUserPromoPoints();
        // The headline count is regular plus promo points, and the same sum picks the plural form:
        // 120 bonus and 30 promo points show the form for 150.
        mPoints.setText(getResources().getQuantityString(
            R.plurals.points_plurals,
            userPoints + userPromoPoints,
            userPoints + userPromoPoints
        ));
        mPromoPoints.setText(getString(R.string.fragment_profile_promo_points) + " " +
                userPromoPoints.toString());

        // The promo expiry line is filled only while promo points are above zero; otherwise it is
        // blanked so an earlier date is not left on screen.
        if (0 < userPromoPoints) {
            mPromoPointsExpirationDate.setText(getString(R.string.fragment_profile_promo_points_expiration_date) + " " +
                    ClientSettingsManager.instance().getPromoAvailableTill());
        } else {
            mPromoPointsExpirationDate.setText("");
        }
        // The free-travels row and its count appear only when the last profile reply carried at
        // least one free ride; null or an empty array hides it.
        if (null != mPromoFreeRide && 0 < mPromoFreeRide.length) {
            mCountFreeTravels.setText(String.valueOf(mPromoFreeRide.length));
            mFreeTravels.setVisibility(View.VISIBLE);
        } else {
            mFreeTravels.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a logout request for the current session. A failed call or incomplete reply shows a
     * short snackbar, a non-OK status shows the server's message in a dialog, and only an OK
     * status clears the stored settings and opens the login screen.
     */
    private void logOut() {
        LogoutMethodRequest logoutMethodRequest = new LogoutMethodRequest();
        logoutMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        LogoutMethod logoutMethod = new LogoutMethod(logoutMethodRequest, new Method.ResultListener<LogoutMethod, LogoutMethodResponse>() {
            @Override
            public void onResult(LogoutMethod method, LogoutMethodResponse response, CoreException coreException) {
                // The reply can arrive after the fragment is detached; isAdded guards the
                // getString, getContext and getFragmentManager calls below.
                if (isAdded()) {
                    if (null == response || null == response.result || null == response.status || null != coreException) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(
                                getContext(),
                                response,
                                coreException);
                        showSnackbar(errorText, RequestType.REQUEST_TYPE_LOGOUT);
                    } else {
                        if (response.status.isOk()) {
                            // Settings are cleared before switching screens, so the old session
                            // value is gone before LoginActivity starts.
                            ClientSettingsManager.instance().clearSettings();
                            goLogin();
                        } else {
                            AlertDialogFragment.showPositive(getFragmentManager(),
                                    getString(R.string.error),
                                    response.status.getErrorMessage(),
                                    getString(R.string.ok_button));
                        }
                    }
                }
            }
        });
        logoutMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Requests the profile for the current session, cancelling any earlier request still
     * performing, and shows the progress bar until the reply. On an OK status with a profile, each
     * value is stored in ClientSettingsManager, dates pass through
     * ExpirationDateHelper.convertDate, the free rides go to mPromoFreeRide, and initProfileFields
     * redraws the screen.
     */
    private void getProfile() {
        if (mGetProfileMethod != null && mGetProfileMethod.isPerforming()) {
            mGetProfileMethod.cancel();
        }
        mProgress.setVisibility(View.VISIBLE);
        GetProfileMethodRequest getProfileMethodRequest = new GetProfileMethodRequest();
        getProfileMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        mGetProfileMethod = new GetProfileMethod(getProfileMethodRequest, new Method.ResultListener<GetProfileMethod, GetProfileMethodResponse>() {
            @Override
            public void onResult(GetProfileMethod method, GetProfileMethodResponse response, CoreException coreException) {
                if (isAdded()) {
                    mProgress.setVisibility(View.GONE);
                    // A missing response, result or status, or any exception, counts as a failure
                    // and is offered for retry through an indefinite snackbar.
                    if (response == null || response.result == null || (response.status == null || coreException != null)) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(
                                getContext(),
                                response,
                                coreException);
                        showSnackbar(errorText, RequestType.REQUEST_TYPE_PROFILE);
                    } else {
                        // An OK status without a profile also falls to the error dialog, which
                        // shows the status's error message.
                        if (response.status.isOk() && null != response.result.getProfile()) {
                            ProfileOutput profile = response.result.getProfile();
                            ClientSettingsManager.instance().setPhone(profile.getPhone());
                            ClientSettingsManager.instance().setUserLogin(profile.getName());
                            ClientSettingsManager.instance().setUserPromoPoints(profile.getPromoPoints());
                            ClientSettingsManager.instance().setPromoAvailableTill(ExpirationDateHelper.convertDate(profile.getPromoAvailableTill()));
                            ClientSettingsManager.instance().setUserPromoCode(profile.getUserPromoCode());
                            ClientSettingsManager.instance().setUserSex(profile.getGender().getIdentifier());
                            ClientSettingsManager.instance().setUserPoints(profile.getBonusPoints());
                            ClientSettingsManager.instance().setUserBirthday(ExpirationDateHelper.convertDate(profile.getBirthday()));
                            // Held only in this field, not in ClientSettingsManager, so free rides
                            // are known only after a reply reaches this fragment instance.
                            mPromoFreeRide = profile.getPromoFreeRides();
                            initProfileFields();
                        } else {
                            AlertDialogFragment.showPositive(getFragmentManager(),
                                    getString(R.string.error),
                                    response.status.getErrorMessage(),
                                    getString(R.string.ok_button));
                        }
                    }
                }
            }
        }).perform(T7Application.getInstance().getCore());
    }

    /**
     * Requests the saved cards for the current session, cancelling any earlier request still
     * performing; unlike the profile request, it shows no progress bar.
     */
    private void getCards() {
        if (mGetAllPaymasterTokensMethod != null && mGetAllPaymasterTokensMethod.isPerforming()) {
            mGetAllPaymasterTokensMethod.cancel();
        }
        GetAllPaymasterTokensMethodRequest getAllPaymasterTokensMethodRequest = new GetAllPaymasterTokensMethodRequest();
        getAllPaymasterTokensMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        mGetAllPaymasterTokensMethod = new GetAllPaymasterTokensMethod(getAllPaymasterTokensMethodRequest, new Method.ResultListener<GetAllPaymasterTokensMethod, GetAllPaymasterTokensMethodResponse>() {
            @Override
            public void onResult(GetAllPaymasterTokensMethod method, GetAllPaymasterTokensMethodResponse response, CoreException coreException) {
                if (isAdded()) {
                    // A missing status counts as a failure, as on the profile and logout paths.
                    if (null == response || null == response.result || null == response.status || null != coreException) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(
                                getContext(),
                                response,
                                coreException);
                        showSnackbar(errorText, RequestType.REQUEST_TYPE_GETCARDS);
                    } else {
                        if (response.status.isOk()) {
                            // The reply's array is copied into a new list that replaces the old
                            // one, then shared with CardManager before the rows are rebuilt.
                            mCards = new ArrayList<>(Arrays.asList(response.result.getPaymasterTokens()));
                            CardManager.instance().updateCards(mCards);
                            showCards();
                        } else {
                            // A non-OK status also offers a retry, with the server's message
                            // followed by the card-not-loaded text.
                            showSnackbar(response.status.getErrorMessage() + " " + getString(R.string.fragment_review_card_not_load),
                                    RequestType.REQUEST_TYPE_GETCARDS);
                        }
                    }
                }
            }
        }).perform(T7Application.getInstance().getCore());
    }

    private void showCards() {
        // Clearing first keeps repeated replies or retries from duplicating rows.
        mCardsContainer.removeAllViews();
        for (PaymasterTokenOutput card : mCards) {
            addCardView(card);
        }
    }

    /**
     * Adds one tappable row for a card; nothing is added while the fragment is detached from its
     * activity.
     */
    private void addCardView(final PaymasterTokenOutput card) {
        if (null != mActivity) {
            // Inflated with the container as parent only for layout parameters, then added
            // explicitly below.
            View view = mActivity.getLayoutInflater().inflate(R.layout.fragment_card_item, mCardsContainer, false);
            TextView name = view.findViewById(R.id.fragment_card_item_name);
            name.setText(card.getName());
            ImageView icon = view.findViewById(R.id.fragment_card_item_image);
            // The icon resource comes from the TypeCard map, keyed by the card type's identifier.
            icon.setImageResource(TypeCard.getCardTypeResources().get(card.getCardType().getIdentifier()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens ReviewCardFragment for this row's card, when a navigation
                    // listener is set.
                    if (null != card) {
                        if (null != getNavigationListener()) {
                            ReviewCardFragment fragment = new ReviewCardFragment();
                            fragment.setPaymasterTokenOutput(card);
                            getNavigationListener().onNavigationPushRequested(fragment);
                        }
                    }
                }
            });
            mCardsContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Starts LoginActivity as a new task and finishes the host activity, so the profile screen is
     * not left behind; nothing happens while detached.
     */
    private void goLogin() {
        if (null != mActivity) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mActivity.finish();
        }
    }
}
