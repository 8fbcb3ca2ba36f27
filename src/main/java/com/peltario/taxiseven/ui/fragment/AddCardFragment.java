/*
 * Collects a payment card's number, holder name, expiry and security code, formatting the number
 * and expiry while they are typed. The Done key on the code field and the tie button both run the
 * same validation, which stops at the first bad field. Valid input goes to
 * CardRegistrationServices, whose token id is then sent to the core in a create-token request.
 * From that request until a result arrives, the window ignores touches and a progress bar shows.
 * mActivity is set on attach and cleared on detach; each callback checks it so results that arrive
 * after the fragment leaves its activity do nothing.
 */
package com.peltario.taxiseven.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymasterTokenCardType;
import com.peltario.taxiseven.core.methods.CreatePaymasterTokenMethod;
import com.peltario.taxiseven.core.schemas.PaymasterTokenCreate;
import com.peltario.taxiseven.core.schemas.requests.CreatePaymasterTokenMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreatePaymasterTokenMethodResponse;
import com.peltario.taxiseven.services.CardRegistrationServices;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.CardType;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.ExpirationDateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddCardFragment extends NavigableFragment {
    /**
     * Parses the expiry as the user sees it. Two-digit years are placed by SimpleDateFormat's
     * rule, within 80 years before and 20 years after the moment this format was created.
     */
    public static final SimpleDateFormat EDIT_DATE_FORMAT = new SimpleDateFormat("MM/yy");
    static {
        // A month such as 13 or 00 fails to parse instead of rolling into another month and year.
        EDIT_DATE_FORMAT.setLenient(false);
    }
    /**
     * Output form for the parsed expiry: the month from "MM/yy" text such as "12/yy" comes out as
     * "yyyy-12", with a four-digit year.
     */
    public static final SimpleDateFormat PAYMENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
    private ProgressBar mProgressBar;
    private EditText mNumberCard;
    private Button mTieButton;
    private EditText mName;
    private EditText mExpirationDate;
    private EditText mCode;
    /**
     * Kept so that a request still running can be cancelled before a new one starts.
     */
    private CreatePaymasterTokenMethod mCreatePaymasterTokenMethod;
    /**
     * Set in onAttach and nulled in onDetach, so a null value means the fragment has no host and
     * late callbacks must stop.
     */
    private FragmentActivity mActivity;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.fragment_add_card_loading_progressbar);

        mNumberCard = view.findViewById(R.id.fragment_add_card_number);
        mName = view.findViewById(R.id.fragment_add_card_card_owner);
        mExpirationDate = view.findViewById(R.id.fragment_add_card_expiration_date);
        mCode = view.findViewById(R.id.fragment_add_card_cvv);

        mTieButton = view.findViewById(R.id.fragment_add_card_tie);

        // Groups the card number into blocks of four digits
        mNumberCard.addTextChangedListener(new TextWatcher() {
            // True while this watcher edits the text itself, because each insert fires
            // afterTextChanged again and would otherwise recurse.
            private boolean lock;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Separators sit at indexes 4, 9 and 14. By 16 characters all three are already
                // placed, so a 16-digit number (19 characters) needs no more inserts.
                if (lock || s.length() > 16) {
                    return;
                }
                lock = true;
                // Steps by five because each block is four digits plus one space. Typing "12345"
                // inserts at index 4, giving "1234 5". The text is read again on each pass, so the
                // check sees characters shifted by an earlier insert.
                for (int i = 4; i < s.length(); i += 5) {
                    if (s.toString().charAt(i) != ' ') {
                        s.insert(i, " ");
                    }
                }
                lock = false;
            }
        });

        mExpirationDate.addTextChangedListener(new TextWatcher() {
            // Text from just before each change, compared afterwards to tell typing from deleting.
            private String previousString;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousString = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Only growth triggers reformatting, so deleting characters leaves the text as the
                // user edited it.
                if(string.length() > previousString.length()) {
                    formatAndSetText(string);
                }
            }

            public void formatAndSetText(String text) {
                // The watcher is detached so that setText does not call it again, and it is
                // re-attached once the new text is in place.
                mExpirationDate.removeTextChangedListener(this);
                String replaced = ExpirationDateHelper.formatExpirationDate(text);
                mExpirationDate.setText(replaced);
                // Puts the caret after the replaced text, since setText would otherwise move it.
                mExpirationDate.setSelection(replaced.length());
                mExpirationDate.addTextChangedListener(this);
            }
        });

        mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(mActivity == null){
                    return false;
                }
                switch (actionId) {
                    // The keyboard's Done action submits like the tie button. Other actions return
                    // false and keep their default handling.
                    case EditorInfo.IME_ACTION_DONE:
                        tieCard();
                        return true;
                }
                return false;
            }
        });

        mTieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    tieCard();
                }
            }
        });

        // Asks the navigation host to show a close icon in place of the usual home icon.
        if(isAllowedHomeIconChange() && getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }
        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_add_card_title);
        }
    }

    /**
     * Checks fields in order: number, name, expiry, code. The first failure marks that field with
     * an error, focuses it and returns without sending. Valid input gets a card type and a
     * converted expiry before send runs.
     */
    private void tieCard() {
        hideKeyboard();

        String number = mNumberCard.getText().toString();
        // Strips the spaces the number watcher inserted, so "1234 5678 9012 3456" counts as 16
        // digits.
        number = number.replace(" ", "");
        if(TextUtils.isEmpty(number)){
            mNumberCard.setError(getString(R.string.fragment_add_card_required_field));
            mNumberCard.requestFocus();
            return;
        }
        if(number.length() != 16) {
            mNumberCard.setError(getString(R.string.fragment_add_card_wrong_number_length));
            mNumberCard.requestFocus();
            return;
        }

        String name = mName.getText().toString();
        if(TextUtils.isEmpty(name)){
            mName.setError(getString(R.string.fragment_add_card_required_field));
            mName.requestFocus();
            return;
        }

        String expirationDate = mExpirationDate.getText().toString();
        if(TextUtils.isEmpty(expirationDate)){
            mExpirationDate.setError(getString(R.string.fragment_add_card_required_field));
            mExpirationDate.requestFocus();
            return;
        }

        String code = mCode.getText().toString();
        if(TextUtils.isEmpty(code)){
            mCode.setError(getString(R.string.fragment_add_card_required_field));
            mCode.requestFocus();
            return;
        }
        // The security code must be exactly three characters; longer or shorter input is rejected
        // here.
        if(code.length() != 3) {
            mCode.setError(getString(R.string.fragment_add_card_wrong_svv_number_length));
            mCode.requestFocus();
            return;
        }

        // The detected type is matched to a PaymasterTokenCardType constant by its enum name, so
        // both enums must use the same constant names.
        String cardTypeName = CardType.detect(number).name();
        PaymasterTokenCardType cardType = null;
        if(!TextUtils.isEmpty(cardTypeName)) cardType = PaymasterTokenCardType.valueOf(cardTypeName);
        if(cardType == null) {
            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error),
                    getString(R.string.fragment_review_card_not_card_type), getString(R.string.ok_button));
            return;
        }
        // The non-lenient parse rejects impossible months. A failure leaves date null, and the
        // field is then flagged like an empty one.
        Date date = null;
        try {
            date = EDIT_DATE_FORMAT.parse(expirationDate);
        } catch (ParseException ignored) {}
        if (date == null) {
            mExpirationDate.setError(getString(R.string.fragment_add_card_required_field));
            mExpirationDate.requestFocus();
            return;
        }
        // The registration service receives the expiry in "yyyy-MM" form, not the typed "MM/yy".
        send(number, name, PAYMENT_DATE_FORMAT.format(date), code, cardType);
    }

    /**
     * Shows progress, starts card registration with a listener, then makes the window ignore
     * touches until a result clears the flag.
     */
    private void send(final String number, String name, String expirationDate, String code,
                      final PaymasterTokenCardType cardType) {
        mProgressBar.setVisibility(View.VISIBLE);
        CardRegistrationServices.getInstance().registrationCard(number, name,
                expirationDate, code,
                new CardRegistrationServices.CardServicesStateListener() {
                    @Override
                    public void onCardServicesStateListener(CardRegistrationServices.TieCardServices
                                                                    services, Boolean success) {
                        if(mActivity == null || !isAdded()) {
                            return;
                        }
                        // Success needs both the flag and a non-empty token id. Otherwise the
                        // failure branch runs.
                        if (success && !TextUtils.isEmpty(services.getTokenId())) {
                            // The display name is the type's constant name plus the last four
                            // digits; a number ending 3456 gives "<TYPE> *3456". The expiry passed
                            // here is the field's raw "MM/yy" text.
                            createTokenId(services.getTokenId(),
                                    cardType.name() + " *" + (number.substring(number.length() - 4, number.length())),
                                    mExpirationDate.getText().toString(), cardType);
                        } else {
                            mProgressBar.setVisibility(View.GONE);
                            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error),
                                    getString(R.string.fragment_review_card_not_tie),
                                    getString(R.string.ok_button));
                            // Lets the user touch the window again after a failed registration.
                            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }
                });
        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }


    /**
     * Sends the token id, display name, expiry and card type to the core with the user's session.
     * On success it selects the card if none is chosen and leaves the screen; on failure it shows
     * an error.
     */
    private void createTokenId(String tokenId, String namePaymaster, String expirationDate,
                               PaymasterTokenCardType cardType) {

        // Cancels a request still in flight so only the newest one reports a result.
        if(mCreatePaymasterTokenMethod != null && mCreatePaymasterTokenMethod.isPerforming()) {
            mCreatePaymasterTokenMethod.cancel();
        }

        CreatePaymasterTokenMethodRequest request = new CreatePaymasterTokenMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());

        PaymasterTokenCreate paymasterToken = new PaymasterTokenCreate();
        paymasterToken.setToken(tokenId);
        paymasterToken.setName(namePaymaster);
        paymasterToken.setExpireDate(expirationDate);
        paymasterToken.setCardType(cardType);

        request.setPaymasterToken(paymasterToken);

        mCreatePaymasterTokenMethod = new CreatePaymasterTokenMethod(request,
                new Method.ResultListener<CreatePaymasterTokenMethod,
                        CreatePaymasterTokenMethodResponse>() {
                    @Override
                    public void onResult(CreatePaymasterTokenMethod method,
                                         CreatePaymasterTokenMethodResponse response,
                                         CoreException e) {
                        if(mActivity == null || !isAdded()) {
                            return;
                        }
                        // The progress bar is hidden for every result that reaches this point,
                        // whether success or error.
                        mProgressBar.setVisibility(View.GONE);
                        // Success needs a response, a result and no exception. The status is
                        // checked only after that, so a response with a non-OK status is reported
                        // with the server's own message.
                        if (response != null && response.result != null && e == null) {
                            if (response.status.isOk()) {
                                Toast.makeText(getContext(), R.string.fragment_review_card_tie,
                                        Toast.LENGTH_SHORT).show();
                                // A card value of 0 means no card is selected. Only then is the
                                // new token added to CardManager and made the current card.
                                if(ClientSettingsManager.instance().getCard() == 0
                                        && response.result.getPaymasterToken() != null) {
                                    CardManager.instance().addCard(response.result.getPaymasterToken());
                                    ClientSettingsManager.instance().setCard(response.result
                                            .getPaymasterToken().getId());
                                }
                                // Goes back if there is a back stack entry, otherwise returns to
                                // the root screen.
                                if(getFragmentManager().getBackStackEntryCount() > 0){
                                    getNavigationListener().onNavigationPopRequested();
                                }else{
                                    getNavigationListener().onNavigationRootRequested();
                                }
                            } else {
                                // Joins the server's error message and the local failure text with
                                // a period.
                                AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error),
                                        response.status.getErrorMessage() + "." +
                                                getString(R.string.fragment_review_card_not_tie),
                                        getString(R.string.ok_button));
                            }
                        } else {
                            // Covers a missing response, a missing result or an exception, with
                            // the text built from whatever response and exception are available.
                            String errorText = ErrorTextConstructor.constructErrorTextFromResponse(
                                    getContext(), response, e);
                            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.network_error)
                                            + "." + getString(R.string.fragment_review_card_not_tie),
                                    errorText, getString(R.string.ok_button));
                        }
                        // Touches are restored on every path that gets past the detach check,
                        // whether the request succeeded or not.
                        if(mActivity != null){
                            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }
                });
        // Sends the request through the application's shared core instance.
        mCreatePaymasterTokenMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Hides the soft keyboard using the fragment view's window token, and does nothing once the
     * fragment is detached or has no view.
     */
    private void hideKeyboard(){
        View view = getView();
        if(mActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
