/*
 * Screen for creating a new favorite address or editing an existing one. The user types a street
 * and house, then picks a match from a server lookup list or a map screen, and sets a type, porch
 * and comment. The mode is chosen again on each resume from the FavoriteAddress passed to
 * setAddress: a positive id means update, and anything else means create. mCurrentAddress is the
 * shared selection that the result list, map screen, porch field and both save paths read and
 * write. Street and house edits are debounced through a Handler so one lookup runs a second after
 * typing stops, and a failed save shows a snackbar that can repeat it.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobileapptracker.MobileAppTracker;
import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;
import com.peltario.taxiseven.core.methods.CreateFavoriteAddressMethod;
import com.peltario.taxiseven.core.methods.GetAddressByQueryMethod;
import com.peltario.taxiseven.core.methods.UpdateFavoriteAddressMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;
import com.peltario.taxiseven.core.schemas.requests.CreateFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.UpdateFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateFavoriteAddressMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.UpdateFavoriteAddressMethodResponse;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ScreenUtils;
import com.peltario.taxiseven.utils.TypeAddressesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the detailed-address provider listener so a pushed map screen can read the current
 * address through getAddressChosen and hand a picked one back through onAddressChosen. Call
 * setAddress before the fragment resumes to open it in edit mode; without it the screen runs in
 * add mode.
 */
public class AddEditFavoriteAddressFragment extends NavigableFragment implements DetailedAddressProviderFragment.DetailedAddressProviderListener {

    /**
     * Delay in milliseconds between the last keystroke in the street or house field and the
     * address lookup; every new keystroke restarts the full wait.
     */
    private final int TIMEOUT_MS = 1000;
    /**
     * Activity.
     */
    private FragmentActivity mActivity;
    /**
     * Тип адреса из ПР.
     */
    private UserFavoriteAddressType mType = UserFavoriteAddressType.DEFAULT;
    /**
     * Комментарий.
     */
    private String mComment = "";
    /**
     * Признак редактирования адреса из ПР.
     */
    private Boolean mIsEditAddress = false;
    /**
     * Редактируемый адрес.
     */
    private FavoriteAddress mFavoriteAddress;
    /**
     * Адрес из ПР.
     */
    private Address mCurrentAddress;
    /**
     * Выбор типа адреса.
     */
    private LinearLayout mTypeLinearLayout;
    /**
     * Название выбранного типа адреса.
     */
    private TextView mTypeName;
    /**
     * Иконка выбранного типа адреса.
     */
    private ImageView mTypeImage;
    /**
     * Улица.
     */
    private EditText mStreet;
    /**
     * Номер дома.
     */
    private EditText mHouse;
    /**
     * Подъезд.
     */
    private EditText mPorch;
    /**
     * Всплывающее окно.
     */
    private Snackbar mSnackbar;
    /**
     * Менеджер.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * Адаптер.
     */
    private AddressesAdapter mAdapter;
    /**
     * Recycler View с полученными адресами.
     */
    private RecyclerView mRecyclerView;
    /**
     * Коллекция адресов.
     */
    private List<Address> mAddresses;
    /**
     * Методы для работы с адресами ПР.
     */
    private CreateFavoriteAddressMethod mCreateFavoriteAddressMethod;
    /**
     * The fragment keeps one create call and one update call; a new save cancels the previous call
     * of the same kind if it is still performing.
     */
    private UpdateFavoriteAddressMethod mUpdateFavoriteAddressMethod;
    /**
     * Обработчик для регулировки задержки поиска.
     */
    private Handler mHandler;
    /**
     * Получение адреса.
     */
    private GetAddressByQueryMethod mGetAddressByQueryMethod;
    /**
     * Both text watchers post this through mHandler. It reads the fields when it fires, not when
     * it was posted, so the query holds the text as it stands after the delay. For street "Main"
     * and house "5" the query is "Main 5"; with an empty house it is "Main " with a trailing
     * space.
     */
    private Runnable mLoadAddressRunnable = new Runnable() {
        @Override
        public void run() {
            getAddress(mStreet.getText().toString() + " " + mHouse.getText().toString());
        }
    };
    /**
     * Интерфейс для отслеживания изменений текста.
     */
    private TextWatcher mStreetWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Removing the pending runnable before reposting debounces typing. With keystrokes 200
            // ms apart, each one pushes the lookup back, and only one lookup runs, 1000 ms after
            // the last keystroke.
            mHandler.removeCallbacks(mLoadAddressRunnable);
            mHandler.postDelayed(mLoadAddressRunnable, TIMEOUT_MS);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    private TextWatcher mHouseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Same debounce as the street watcher, using the same runnable, so edits in either
            // field restart one common timer instead of scheduling two lookups.
            mHandler.removeCallbacks(mLoadAddressRunnable);
            mHandler.postDelayed(mLoadAddressRunnable, TIMEOUT_MS);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host to be a FragmentActivity; any other context makes attaching
        // throw ClassCastException. Later callbacks null-check mActivity to tell whether the
        // fragment is still attached.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the reference lets the async result handlers and showSnackbar detect detachment
        // and skip UI work.
        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // done, comment and map items would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One layout serves both add and edit; the only difference is the title set on resume.
        return inflater.inflate(R.layout.fragment_add_favorite_address, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A Handler built with no Looper argument is bound to the calling thread's looper, here
        // the main thread, so the debounced lookup runs on the UI thread.
        mHandler = new Handler();
        mTypeLinearLayout = view.findViewById(R.id.fragment_add_favorite_address_type);
        mTypeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTypeAddress();
            }
        });
        mTypeName = view.findViewById(R.id.fragment_add_favorite_address_type_title);
        mTypeImage = view.findViewById(R.id.fragment_add_favorite_address_type_image);
        mStreet = view.findViewById(R.id.fragment_add_favorite_address_street);
        mHouse = view.findViewById(R.id.fragment_add_favorite_address_house);
        mPorch = view.findViewById(R.id.fragment_add_favorite_address_porch);
        mRecyclerView = view.findViewById(R.id.fragment_add_favorite_address_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // With no item animator, the full refreshes after a lookup or a row tap redraw the rows
        // directly, without change animations.
        mRecyclerView.setItemAnimator(null);
        mAdapter = new AddressesAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // The watchers are attached only after all views are found. From here on, any setText on
        // these two fields, including those from initAddress, schedules a lookup.
        mStreet.addTextChangedListener(mStreetWatcher);
        mHouse.addTextChangedListener(mHouseWatcher);

        if (getNavigationListener() != null) {
            // Asks the host to show a close icon in place of the home icon; skipped when no
            // navigation listener is set.
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen open and close events are reported in onStart and onStop under the class's simple
        // name, so each visible period is bracketed by one pair of events.
        ScreenUtils.pushOpenScreenEvent(getContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        ScreenUtils.pushCloseScreenEvent(getContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Edit mode needs a favorite address with a positive id; a null address, a null id or an
        // id of 0 all fall through to add mode. Both paths refill the fields from mCurrentAddress
        // on every resume. Setting the street and house text makes the watchers schedule a lookup
        // a second later.
        if (mFavoriteAddress != null && mFavoriteAddress.getId() != null && mFavoriteAddress.getId() > 0) {
            initEditAddress();
        } else {
            initAddAddress();
        }
        // initType runs after the mode setup because initEditAddress may replace mType with the
        // stored type, and the label and icon must show that value.
        initType();
        if (mActivity != null) {
            // The tracking calls need the activity, so they are skipped when the fragment is not
            // attached.
            MobileAppTracker.getInstance().setReferralSources(mActivity);
            MobileAppTracker.getInstance().measureSession();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The typed porch is kept on the current address, so the next onResume fills it back in
        // instead of the stored one.
        if (mCurrentAddress != null) {
            mCurrentAddress.setPorch(mPorch.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        hideKeyboard();
        // Dismissing here stops the indefinite snackbar, whose repeat action calls into this
        // fragment, from outliving the view it was shown on.
        dismissSnackbar();
    }


    /**
     * Добавление адреса.
     */
    private void initAddAddress() {
        // Add mode leaves mType and mComment untouched, so a type or comment chosen on a pushed
        // screen survives the return to this one.
        mIsEditAddress = false;
        initAddress(mCurrentAddress);
        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_add_favorite_address_add_title);
        }
    }

    /**
     * Редактирование адреса.
     */
    private void initEditAddress() {
        mIsEditAddress = true;
        initAddress(mCurrentAddress);
        // Type and comment are reloaded from mFavoriteAddress on every resume. The selection
        // listeners therefore write into mFavoriteAddress as well as the fields, or the choice
        // would be lost on return.
        mType = mFavoriteAddress.getUserType();
        mComment = mFavoriteAddress.getCommentary();
        mActivity.setTitle(R.string.fragment_add_favorite_address_edit_title);
    }

    /**
     * Инициализация адреса.
     *
     * @param address адрес из ПР.
     */
    private void initAddress(Address address) {
        // A null address leaves all three fields as they are. That is the case in add mode before
        // any address has been picked.
        if (address != null) {
            mStreet.setText(AddressHelper.getStreetOrGeneralNameFromSchema(address));
            // Each setSelection puts the cursor at the end of the new text, so further typing
            // appends to it.
            mStreet.setSelection(mStreet.getText().length());
            mHouse.setText(AddressHelper.getHouseNumberFromSchema(address));
            mHouse.setSelection(mHouse.getText().length());
            // The porch is read straight from the address, so a porch stored on mCurrentAddress in
            // onPause reappears here.
            mPorch.setText(address.getPorch());
            mPorch.setSelection(mPorch.getText().length());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_add_favorite_address_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The comment screen opens with the current comment. Its result goes to mComment and, when
        // editing, to mFavoriteAddress, which initEditAddress reads on the next resume.
        if (item.getItemId() == R.id.fragment_favorite_addresses_clarification) {
            DetailedAddressClarificationFragment fragment = new DetailedAddressClarificationFragment();
            fragment.setComment(mComment);
            fragment.setListener(new DetailedAddressClarificationFragment.CommentListener() {
                @Override
                public void onComment(String comment) {
                    if (mFavoriteAddress != null) {
                        mFavoriteAddress.setCommentary(comment);
                    }
                    mComment = comment;
                }
            });
            if (getNavigationListener() != null)
                getNavigationListener().onNavigationPushRequested(fragment);
            return true;
        }
        if (item.getItemId() == R.id.fragment_favorite_addresses_) {
            // The map screen gets this fragment as its address provider, so it starts from
            // mCurrentAddress and replaces it through onAddressChosen.
            DetailedAddressMapFragment fragment = new DetailedAddressMapFragment();
            fragment.setTypeFragment(DetailedAddressMapFragment.DetailedAddressMap.FavoriteAddressMap);
            fragment.setAddressProvider(this);
            if (getNavigationListener() != null)
                getNavigationListener().onNavigationPushRequested(fragment);
            return true;
        }

        if (item.getItemId() == R.id.fragment_favorite_addresses_done) {
            // mIsEditAddress is set in onResume, so the same button creates or updates depending on
            // how the screen was opened.
            if (mIsEditAddress) {
                updateFavoriteAddress();
            } else {
                saveFavoriteAddress();
            }
            return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the given reference itself, so updateFavoriteAddress later changes the caller's
     * instance. A null argument clears mFavoriteAddress but leaves any earlier mCurrentAddress in
     * place.
     */
    public void setAddress(FavoriteAddress favoriteAddress) {
        mFavoriteAddress = favoriteAddress;
        if (mFavoriteAddress != null) {
            mCurrentAddress = favoriteAddress.getAddress();
        }
    }

    /**
     * Фрагмент выбора типа адреса.
     */
    private void selectTypeAddress() {
        // The type screen opens with the current type selected. Its listener updates mType, and
        // also mFavoriteAddress when editing, so initType shows the new choice once this fragment
        // resumes.
        TypeAddressFragment fragment = new TypeAddressFragment();
        fragment.setType(mType);
        fragment.setListener(new TypeAddressFragment.TypeAddressSelectionListener() {
            @Override
            public void onTypeAddressSelected(UserFavoriteAddressType type) {
                if (mFavoriteAddress != null) {
                    mFavoriteAddress.setUserType(type);
                }
                mType = type;
            }
        });
        if (getNavigationListener() != null)
            getNavigationListener().onNavigationPushRequested(fragment);
    }

    /**
     * Отображение выбранного пользователем типа адреса.
     */
    private void initType() {
        if (mType != null) {
            // The helper map is keyed by the enum constant's name and yields two resource ids:
            // index 0 is the title string and index 1 is the icon. A type with no entry leaves the
            // previous label and icon shown.
            Integer[] resources = TypeAddressesHelper.getTypeAddressesResources().get(mType.name());
            if (resources != null) {
                mTypeName.setText(resources[0]);
                mTypeImage.setImageResource(resources[1]);
            }
        }
    }

    /**
     * Отображение всплывающего окна с возможностью повторить запрос.
     *
     * @param message текст ошибки.
     */
    private void showSnackbar(String message) {
        // Dismissing first means mSnackbar holds at most one snackbar. Nothing is shown when the
        // fragment is detached or has no view.
        dismissSnackbar();
        if (mActivity != null && getView() != null) {
            // LENGTH_INDEFINITE keeps the error on screen until the user retries or it is
            // dismissed.
            mSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
            // The repeat action calls save or update, whichever matches the current mode. The
            // request is rebuilt from the fields as they are when the user taps.
            mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsEditAddress) {
                        updateFavoriteAddress();
                    } else {
                        saveFavoriteAddress();
                    }
                }
            });
            if (mActivity != null) {
                mSnackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.application_main_color));
            }
            mSnackbar.show();
        }
    }

    /**
     * Закрытие всплывающего окна.
     */
    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Скрытие клавиатуры.
     */
    private void hideKeyboard() {
        View current = getView();
        if (mActivity != null && current != null) {
            // The window token of the fragment's root view identifies the window whose soft
            // keyboard is closed. Without an attached activity or a view there is nothing to hide.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    /**
     * Сохранение адреса ПР.
     */
    private void saveFavoriteAddress() {
        // With no current address, pressing done does nothing and shows no feedback.
        if (mCurrentAddress != null) {
            CreateFavoriteAddressMethodRequest request = new CreateFavoriteAddressMethodRequest();
            request.setSession(ClientSettingsManager.instance().getUserSession());
            // A new FavoriteAddress is built here with no id set. It combines the current address
            // with mType and mComment.
            FavoriteAddress address = new FavoriteAddress();
            // The porch is read from the field at save time and written back onto mCurrentAddress,
            // so the shared address object carries the typed value.
            mCurrentAddress.setPorch(mPorch.getText().toString());
            address.setAddress(mCurrentAddress);
            address.setUserType(mType);
            address.setCommentary(mComment);
            request.setFavoriteAddress(address);
            // A create call still performing is cancelled before the field is replaced, so
            // repeated taps leave only one create call tracked here.
            if (mCreateFavoriteAddressMethod != null && mCreateFavoriteAddressMethod.isPerforming()) {
                mCreateFavoriteAddressMethod.cancel();
            }
            mCreateFavoriteAddressMethod = new CreateFavoriteAddressMethod(request, new Method.ResultListener<CreateFavoriteAddressMethod, CreateFavoriteAddressMethodResponse>() {
                @Override
                public void onResult(CreateFavoriteAddressMethod method, CreateFavoriteAddressMethodResponse response, CoreException e) {
                    // Results can arrive after the user has left the screen; the activity and
                    // isAdded checks skip all UI work in that case.
                    if (mActivity != null && isAdded()) {
                        // Success needs a response with a result and no exception, and then the
                        // status decides. A non-ok status shows the server's error message
                        // followed by the local not-added text. A missing response or an exception
                        // shows the exception's message, or the generic invalid-data text when
                        // there is no exception.
                        if (response != null && response.result != null && e == null) {
                            if (response.status.isOk()) {
                                Toast.makeText(getContext(), R.string.fragment_add_edit_favorite_added_address, Toast.LENGTH_SHORT).show();
                                // On success the fragment asks the navigation listener to pop it,
                                // which returns to the previous screen.
                                getNavigationListener().onNavigationPopRequested();
                            } else {
                                showSnackbar(response.status.getErrorMessage() + " " + getString(R.string.fragment_add_edit_favorite_no_added_address));
                            }
                        } else {
                            showSnackbar(e == null ? getString(R.string.invalid_data) : e.getLocalizedMessage());
                        }
                    }
                }
            });
            mCreateFavoriteAddressMethod.perform(T7Application.getInstance().getCore());
        }
    }

    /**
     * Обновление адреса ПР.
     */
    private void updateFavoriteAddress() {
        // Update needs both the original favorite and a current address; without either one, the
        // done tap does nothing.
        if (mFavoriteAddress != null && mCurrentAddress != null) {
            UpdateFavoriteAddressMethodRequest request = new UpdateFavoriteAddressMethodRequest();
            request.setSession(ClientSettingsManager.instance().getUserSession());
            mCurrentAddress.setPorch(mPorch.getText().toString());
            // The original object is changed in place and sent as is. Its id, type and commentary,
            // set earlier by the selection listeners, go into the request together with the new
            // address and porch.
            mFavoriteAddress.setAddress(mCurrentAddress);
            request.setFavoriteAddress(mFavoriteAddress);
            if (mUpdateFavoriteAddressMethod != null && mUpdateFavoriteAddressMethod.isPerforming()) {
                mUpdateFavoriteAddressMethod.cancel();
            }
            mUpdateFavoriteAddressMethod = new UpdateFavoriteAddressMethod(request, new Method.ResultListener<UpdateFavoriteAddressMethod, UpdateFavoriteAddressMethodResponse>() {
                @Override
                public void onResult(UpdateFavoriteAddressMethod method, UpdateFavoriteAddressMethodResponse response, CoreException e) {
                    if (mActivity != null && isAdded()) {
                        // Same outcome rules as the create handler, using the edit-specific texts.
                        if (response != null && response.result != null && e == null) {
                            if (response.status.isOk()) {
                                Toast.makeText(getContext(), R.string.fragment_add_edit_favorite_edit_address, Toast.LENGTH_SHORT).show();
                                getNavigationListener().onNavigationPopRequested();
                            } else {
                                showSnackbar(response.status.getErrorMessage() + " " + getString(R.string.fragment_add_edit_favorite_no_edit_address));
                            }
                        } else {
                            showSnackbar(e == null ? getString(R.string.invalid_data) : e.getLocalizedMessage());
                        }
                    }
                }
            });
            mUpdateFavoriteAddressMethod.perform(T7Application.getInstance().getCore());
        }
    }

    /**
     * Получение адреса.
     *
     * @param query текстовое представление адреса.
     */
    private void getAddress(String query) {
        // Each lookup sends the user session and the free-text query. An earlier lookup that is
        // still performing is cancelled before the new one starts.
        GetAddressByQueryMethodRequest request = new GetAddressByQueryMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setQuery(query);
        if (mGetAddressByQueryMethod != null && mGetAddressByQueryMethod.isPerforming()) {
            mGetAddressByQueryMethod.cancel();
        }
        mGetAddressByQueryMethod = new GetAddressByQueryMethod(request,
                new Method.ResultListener<GetAddressByQueryMethod, GetAddressByQueryMethodResponse>() {
                    @Override
                    public void onResult(GetAddressByQueryMethod method, GetAddressByQueryMethodResponse response, CoreException e) {
                        if (mActivity != null && isAdded()) {
                            // The list is reset to empty before the response is checked, so a
                            // failed or non-ok lookup clears the shown results instead of keeping
                            // stale ones.
                            mAddresses = new ArrayList<>();
                            if (response != null && response.status != null && response.result != null && e == null) {
                                if (response.status.isOk()) {
                                    // Arrays.asList gives a fixed-size list backed by the response
                                    // array; the adapter only reads from it.
                                    mAddresses = Arrays.asList(response.result.getAddresses());
                                }
                            }
                            // A full refresh is used because the whole list is replaced at once.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
        mGetAddressByQueryMethod.perform(T7Application.getInstance().getCore());
    }

    @Override
    public void onAddressChosen(Address address, String comment) {
        // The comment from the map screen is not used; only the address replaces the current
        // selection, and the fields show it at the next resume.
        mCurrentAddress = address;
    }

    @Override
    public Address getAddressChosen() {
        // Gives the map screen the address to start from; this is null when none has been picked
        // or loaded.
        return mCurrentAddress;
    }

    /**
     * Класс отвечает за инициализацию списка адресов, полученных по запросу.
     */
    private final class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_address_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Address address = mAddresses.get(position);

            if (address != null) {
                holder.mAddress.setText(AddressHelper.getGeneralAddressStringFromSchema(address));
                // The checkbox is set in both branches because holders are recycled, and a check
                // left over from another row would otherwise remain. A row is checked when the
                // helper finds it equal to mCurrentAddress.
                if (AddressHelper.equalsAddresses(address, mCurrentAddress)) {
                    holder.mSelectAddress.setChecked(true);
                } else {
                    holder.mSelectAddress.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            // mAddresses is null until the first lookup finishes, which gives an empty list.
            return (mAddresses == null) ? 0 : mAddresses.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mAddress;
            public CheckBox mSelectAddress;

            public ViewHolder(View view) {
                super(view);

                mAddress = view.findViewById(R.id.recycler_view_address);
                mSelectAddress = view.findViewById(R.id.recycler_view_address_selected);
                // A tap makes the tapped result the current address, writes it into the fields,
                // hides the keyboard and redraws every row so only matching rows stay checked.
                // Because initAddress sets the street and house text, the watchers then schedule a
                // new lookup for the chosen address.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Address address = mAddresses.get(getAdapterPosition());
                        if (address != null) {
                            mCurrentAddress = address;
                            initAddress(address);
                            hideKeyboard();
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
