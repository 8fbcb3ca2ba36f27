/*
 * Lets the signed-in user edit their name, birthday and gender, prefilled from
 * ClientSettingsManager, and sends the changes to the server with UpdateProfileMethod.
 * onViewCreated fills the fields, opens a date picker for the birthday and pushes SexFragment for
 * the gender. The save menu item calls save, which checks the name and converts the birthday to
 * the server format, then calls updateProfile. updateProfile builds the request, cancels any
 * update still running, performs it and blocks touches on the window. The result callback restores
 * the window, then either shows a toast and pops this screen or shows an error alert.
 */
package com.peltario.taxiseven.ui.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.GenderType;
import com.peltario.taxiseven.core.methods.UpdateProfileMethod;
import com.peltario.taxiseven.core.schemas.ProfileUpdate;
import com.peltario.taxiseven.core.schemas.requests.UpdateProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.UpdateProfileMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.ExpirationDateHelper;
import com.peltario.taxiseven.utils.TypeSexHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ProfileEditFragment extends NavigableFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; each use checks it for null so that
     * late callbacks do nothing after the fragment has left its activity.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private FragmentActivity mActivity;
    private EditText mNameEditText;
    private LinearLayout mBirthdayContainer;
    private TextView mBirthday;
    /**
     * Read from settings once, when the fragment instance is built, then replaced by each date
     * picked; it holds the display format, BIRTHDAY_DATE_FORMAT, not the server format.
     */
    private String mBirthdayDate = ClientSettingsManager.instance().getUserBirthday();

    private LinearLayout mSexContainer;
    private TextView mSexTextView;

    /**
     * Gender identifier as stored in settings; it is read again each time the view is created, so
     * a value saved by SexFragment appears when this view is rebuilt.
     */
    private String mSex;

    /**
     * Kept so that a second save can cancel an update that is still performing before a new one
     * starts.
     */
    private UpdateProfileMethod mUpdateProfileMethod;
    private ProgressBar mProgressBar;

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
        // Needed so that onCreateOptionsMenu runs and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_profile_edit_loading_progressbar);
        mNameEditText = view.findViewById(R.id.fragment_profile_edit_name);
        mNameEditText.setText(ClientSettingsManager.instance().getUserLogin());
        mBirthdayContainer = view.findViewById(R.id.fragment_profile_edit_birthday_container);
        mBirthday = view.findViewById(R.id.fragment_profile_edit_birthday);
        // An empty stored birthday leaves the layout's default text in place.
        if (!TextUtils.isEmpty(mBirthdayDate)) {
            mBirthday.setText(mBirthdayDate);
        }
        mBirthdayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                Date d;
                // A stored birthday that cannot be parsed opens the picker on today's date.
                try {
                    d = ExpirationDateHelper.BIRTHDAY_DATE_FORMAT.parse(mBirthdayDate);
                } catch (ParseException ignored) {
                    d = new Date();
                }
                c.setTime(d);
                final Calendar today = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                Calendar c = Calendar.getInstance();
                                // DatePicker months are zero-based, as Calendar's are, so they are
                                // passed straight through; picking 5 March 1990 gives month 2.
                                c.set(year, month, day);
                                mBirthdayDate = ExpirationDateHelper.BIRTHDAY_DATE_FORMAT.format(c.getTime());
                                mBirthday.setText(mBirthdayDate);
                            }
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                // Stops any birthday later than today from being picked.
                dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
                dialog.show();
            }
        });

        mSexContainer = view.findViewById(R.id.fragment_profile_edit_sex_container);
        mSexTextView = view.findViewById(R.id.fragment_profile_edit_sex);
        mSex = ClientSettingsManager.instance().getUserSex();

        // An empty stored value is shown as UNKNOWN; the label comes from TypeSexHelper's map,
        // keyed by identifier.
        GenderType genderType = GenderType.fromIdentifier(TextUtils.isEmpty(mSex) ? GenderType.UNKNOWN.getIdentifier() : mSex);
        mSexTextView.setText(TypeSexHelper.getSexTypeResources().get(genderType.getIdentifier()));

        mSexContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SexFragment fragment = new SexFragment();
                if (getNavigationListener() != null) {
                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });

        // Swaps the home icon for a close icon, so leaving this screen reads as cancelling the
        // edit.
        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_profile_edit_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_profile_edit_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Any item other than save is passed to the superclass.
        if (itemId == R.id.fragment_profile_edit_menu_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any keyboard left open by the name field when the view is torn down.
        hideKeyboard();
    }

    private void save() {
        String name = mNameEditText.getText().toString();
        // An empty name stops the save: the field shows an error and takes focus, and no request
        // is sent.
        if (TextUtils.isEmpty(name)) {
            mNameEditText.setError(getString(R.string.activity_login_required_field));
            mNameEditText.requestFocus();
            return;
        }

        // mBirthdayDate is kept in the display format (BIRTHDAY_DATE_FORMAT), and the server expects
        // SERVER_DATE_FORMAT, so the value is re-formatted here.
        String birthday = "";
        try {
            Date dBirthday = ExpirationDateHelper.BIRTHDAY_DATE_FORMAT.parse(mBirthdayDate);
            birthday = ExpirationDateHelper.SERVER_DATE_FORMAT.format(dBirthday);
        } catch (ParseException ignored) {
        }

        // If the birthday could not be parsed, an empty string is sent as the birthday.
        updateProfile(name, birthday);
    }

    private void updateProfile(String name, String birthday) {
        // The spinner stays visible until the result callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // Only one update runs at a time: a request still performing is cancelled before its
        // replacement is built.
        if (mUpdateProfileMethod != null && mUpdateProfileMethod.isPerforming()) {
            mUpdateProfileMethod.cancel();
        }

        UpdateProfileMethodRequest request = new UpdateProfileMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());

        ProfileUpdate profileUpdate = new ProfileUpdate();
        profileUpdate.setName(name);
        profileUpdate.setBirthday(birthday);
        // The gender goes to the server as stored in settings, without the UNKNOWN fallback used
        // for display.
        profileUpdate.setGender(GenderType.fromIdentifier(mSex));

        request.setProfile(profileUpdate);

        mUpdateProfileMethod = new UpdateProfileMethod(request, new Method.ResultListener<UpdateProfileMethod, UpdateProfileMethodResponse>() {
            @Override
            public void onResult(UpdateProfileMethod source, UpdateProfileMethodResponse result, CoreException exception) {
                // A result that arrives after the fragment has left its activity does nothing.
                if (mActivity != null && isAdded()) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);
                    String errorTitle = getString(R.string.error);
                    String errorMessage;

                    // It counts as an answer only with a response, a non-null result and no
                    // exception; the status then chooses between success and the server's own
                    // error message.
                    if (result != null && result.result != null && exception == null) {
                        if (result.status.isOk()) {
                            Toast.makeText(getContext(), R.string.fragment_profile_edit_is_edit, Toast.LENGTH_SHORT).show();
                            if (getNavigationListener() != null) {
                                // On success the screen pops only if a navigation listener is set;
                                // the toast is shown either way.
                                getNavigationListener().onNavigationPopRequested();
                            }
                        } else {
                            errorMessage = result.status.getErrorMessage();
                            AlertDialogFragment.showPositive(getFragmentManager(), errorTitle, errorMessage, getString(R.string.ok_button));
                        }
                    } else {
                        errorTitle = getString(R.string.network_error);
                        // No exception but no usable response is reported as invalid data;
                        // otherwise the exception's localized message is shown, both under the
                        // network error title.
                        if (exception == null) {
                            errorMessage = getString(R.string.invalid_data);
                        } else {
                            errorMessage = exception.getLocalizedMessage();
                        }

                        AlertDialogFragment.showPositive(getFragmentManager(), errorTitle, errorMessage, getString(R.string.ok_button));
                    }
                }
            }
        }).perform(T7Application.getInstance().getCore());


        // Set only after perform() returns and cleared in the result callback, so touches are
        // blocked while the update runs. If the callback finds the fragment detached, onDetach has
        // already cleared the flag.
        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void hideKeyboard() {
        View view = getView();
        // Needs both the activity, for the input method service, and the view, for its window
        // token; otherwise nothing is done.
        if (mActivity != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
