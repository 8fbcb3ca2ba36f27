/*
 * Shows one saved payment card, with its name, card-type icon and expiry, and lets the user delete
 * it. The card must be handed in through setPaymasterTokenOutput before the view is created;
 * without it no views are bound and no delete item appears in the menu. The delete item opens a
 * confirmation dialog whose positive button calls deleteCard(), which sends a
 * DeletePaymasterTokenMethod request with the user session and the card's id. On success the card
 * is removed from CardManager and the screen navigates back, popping the back stack or returning
 * to the root when the stack is empty; failures show an error dialog.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.DeletePaymasterTokenMethod;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.requests.DeletePaymasterTokenMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.DeletePaymasterTokenMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeCard;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public class ReviewCardFragment extends NavigableFragment {
    /**
     * Host activity between onAttach and onDetach, null otherwise; the delete result listener
     * checks it before touching any view.
     */
    private FragmentActivity mActivity;
    /**
     * Set only through setPaymasterTokenOutput; view binding, the menu and deletion all read it.
     */
    private PaymasterTokenOutput mPaymasterTokenOutput;
    private TextView mNameTextView;
    private ImageView mImageView;
    private TextView mExpireDateTextView;
    private ProgressBar mProgressBar;
    /**
     * Kept so a repeated delete can cancel the request still performing.
     */
    private DeletePaymasterTokenMethod mDeletePaymasterTokenMethod;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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

        // Needed so that onCreateOptionsMenu is called and the delete item is shown for a card.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All view lookups sit inside this check, so with no card mProgressBar stays null;
        // deleteCard relies on the delete item being inflated only when a card is present.
        if (mPaymasterTokenOutput != null) {
            mProgressBar = view.findViewById(R.id.fragment_review_card_loading_progressbar);

            mNameTextView = view.findViewById(R.id.fragment_review_card_item_name);
            mImageView = view.findViewById(R.id.fragment_review_card_item_image);
            mNameTextView.setText(mPaymasterTokenOutput.getName());

            Map<String, Integer> imageResources = TypeCard.getCardTypeResources();
            // Every card-type identifier needs an entry in this map, because the looked-up Integer
            // is unboxed into setImageResource's int parameter.
            mImageView.setImageResource(imageResources.get(mPaymasterTokenOutput.getCardType().getIdentifier()));

            mExpireDateTextView = view.findViewById(R.id.fragment_review_card_item_expire);
            Date expireDate = null;
            try {
                // Spaces are stripped before parsing, so "12 / 25" is parsed as "12/25"; the
                // parsed date is formatted back with the same format.
                expireDate = AddCardFragment.EDIT_DATE_FORMAT.parse(mPaymasterTokenOutput.getExpireDate().replaceAll(" ", ""));
            } catch (ParseException p) {}
            // A ParseException leaves expireDate null, so the expiry view keeps whatever text the
            // layout gave it.
            if (expireDate != null) {
                mExpireDateTextView.setText(AddCardFragment.EDIT_DATE_FORMAT.format(expireDate));
            }

            // Replaces the home icon with a close icon only when the navigation host allows the
            // change.
            if (isAllowedHomeIconChange() && getNavigationListener() != null) {
                getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
            }

            if (mActivity != null) {
                mActivity.setTitle(mPaymasterTokenOutput.getName());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Without a card, as when the screen is recreated, nothing is bound and there is nothing
        // to delete.
        if (mPaymasterTokenOutput != null) {
            inflater.inflate(R.menu.fragment_review_card_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion is not started here; only the confirmation dialog's positive button leads to
        // deleteCard.
        if (item.getItemId() == R.id.fragment_review_card_delete) {
            AlertDialogFragment dlg = AlertDialogFragment.showPositiveNegative(getFragmentManager(), getString(R.string.fragment_review_card_delete_card_title), getString(R.string.fragment_review_card_delete_card), getString(R.string.ok_button), getString(R.string.cancel_button));
            dlg.setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                @Override
                public void onPositiveButtonClick(AlertDialogFragment dialog) {
                    deleteCard();
                }
            });

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must be called before the view is created, since onViewCreated and onCreateOptionsMenu read
     * the card.
     */
    public void setPaymasterTokenOutput(PaymasterTokenOutput paymasterTokenOutput) {
        mPaymasterTokenOutput = paymasterTokenOutput;
    }

    private void deleteCard() {
        // A delete request still performing is cancelled before a new one replaces it, so at most
        // one runs.
        if (mDeletePaymasterTokenMethod != null && mDeletePaymasterTokenMethod.isPerforming()) {
            mDeletePaymasterTokenMethod.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);

        DeletePaymasterTokenMethodRequest deletePaymasterTokenMethodRequest = new DeletePaymasterTokenMethodRequest();
        deletePaymasterTokenMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        // The server identifies the card by this id; mPaymasterTokenOutput must still be non-null
        // here.
        deletePaymasterTokenMethodRequest.setId(mPaymasterTokenOutput.getId());

        mDeletePaymasterTokenMethod = new DeletePaymasterTokenMethod(deletePaymasterTokenMethodRequest, new Method.ResultListener<DeletePaymasterTokenMethod, DeletePaymasterTokenMethodResponse>() {
            @Override
            public void onResult(DeletePaymasterTokenMethod method, DeletePaymasterTokenMethodResponse response, CoreException exception) {
                // Results that arrive after detach are dropped without touching views, the manager
                // or navigation.
                if (mActivity != null && isAdded()) {
                    mProgressBar.setVisibility(View.GONE);

                    if (response != null && response.result != null && exception == null) {
                        if (response.status.isOk()) {
                            Toast.makeText(getContext(), R.string.fragment_review_card_delete, Toast.LENGTH_SHORT).show();
                            // The card is dropped from the local CardManager list only after the
                            // server reports success.
                            CardManager.instance().deleteCard(mPaymasterTokenOutput);

                            // With entries on the back stack this screen is popped; with none,
                            // navigation returns to the root screen.
                            if (getFragmentManager().getBackStackEntryCount() > 0) {
                                getNavigationListener().onNavigationPopRequested();
                            } else {
                                getNavigationListener().onNavigationRootRequested();
                            }
                        } else {
                            // The server message and the not-deleted text are joined with a period
                            // and no space.
                            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error), response.status.getErrorMessage() + "." + getString(R.string.fragment_review_card_not_delete), getString(R.string.ok_button));
                        }
                    } else {
                        // The error text is built from the response and exception together,
                        // covering the case where either one is null.
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                        AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.network_error) +  "." + getString(R.string.fragment_review_card_not_delete), errorText, getString(R.string.ok_button));
                    }
                }
            }
        });
        mDeletePaymasterTokenMethod.perform(T7Application.getInstance().getCore());
    }
}
