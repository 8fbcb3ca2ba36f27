/*
 * Keeps the list of tariffs received through setTariffs and a user-chosen default tariff with its
 * selected option ids, persisting the choice as JSON through SettingsManager. A single lazily
 * created instance loads the stored tariff and option ids in its constructor, while the tariff
 * list is still empty. Lookups by type and option-name resolution work only against whatever list
 * setTariffs last supplied. Choosing a new default tariff clears the in-memory option selection.
 */
package com.peltario.taxiseven.ui.managers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.schemas.Option;
import com.peltario.taxiseven.core.schemas.Tariff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TariffsManager {
    private static TariffsManager sInstance;
    private final static String TARIFF = "tariff";
    private final static String TARIFF_OPTIONS = "tariff_options";
    private List<Tariff> mTariffs = new ArrayList<>();
    private Tariff mDefaultTariff;
    private List<Integer> mDefaultTariffOptions = new ArrayList<>();

    private TariffsManager() {
        mTariffs = new ArrayList<>();
        loadTariff();
        loadTariffOptions();
    }

    /**
     * Creates the instance on the first call, which is when stored settings are read.
     */
    public static TariffsManager instance() {
        if (sInstance == null) {
            sInstance = new TariffsManager();
        }
        return sInstance;
    }

    public void setTariffs(List<Tariff> tariffs) {
        mTariffs.clear();
        mTariffs.addAll(tariffs);
    }

    public Tariff getDefaultTariff(){
        // If nothing was stored, the constructor found an empty list and left the field null, so
        // this falls back to the "standard" tariff once setTariffs has supplied one.
        return mDefaultTariff == null ? getDefault() : mDefaultTariff;
    }

    public void setDefaultTariff(Tariff tariff){
        mDefaultTariff = tariff;
        clearDefaultTariffOptions();
        saveTariff();
    }

    public List<Integer> getDefaultTariffOptions() {
        // Returns the live list, so caller changes alter the selection without saving it.
        return mDefaultTariffOptions;
    }

    public void setDefaultTariffOptions(List<Integer> options) {
        mDefaultTariffOptions = options;
        saveTariffOptions();
    }

    public void clearDefaultTariffOptions(){
        mDefaultTariffOptions.clear();
    }

    private Tariff getDefault() {
        for (Tariff tariff : mTariffs) {
            // Compares the enum's text case-insensitively, so a constant such as STANDARD matches.
            if (tariff.getType().toString().equalsIgnoreCase("standard")) {
                return tariff;
            }
        }
        return null;
    }

    public String getTariffNameByType(TariffType type){
        // Stays empty when no tariff has the given type.
        String name = "";
        for (Tariff tariff: mTariffs){
            if (tariff.getType() == type){
                name = tariff.getName();
                break;
            }
        }
        return name;
    }

    public Tariff getTariffByType(TariffType type){
        for (Tariff tariff: mTariffs){
            if (tariff.getType() == type){
                return tariff;
            }
        }
        return null;
    }

    public List<String> getTariffOptionsName(Tariff tariff, List<Integer> optionsId) {
        List<String> optionsName = new ArrayList<>();
        if (tariff == null || optionsId == null || optionsId.size() <= 0) {
            return optionsName;
        }
        Option[] options = tariff.getOptions();
        if (options == null || options.length <= 0) {
            return optionsName;
        }
        // Output follows the order of the given ids: ids [3, 1] against options 1 "A" and 3 "B"
        // give ["B", "A"]; unknown ids are skipped.
        for (Integer optionId: optionsId){
            for (Option option: options){
                if (optionId.equals(option.getId())){
                    optionsName.add(option.getName());
                }
            }
        }
        return optionsName;
    }

    private void saveTariff(){
        // A null default removes the stored key, so the next load falls back to the "standard"
        // tariff.
        if (mDefaultTariff == null){
            SettingsManager.removeValue(TARIFF);
            return;
        }
        String tariff = new Gson().toJson(mDefaultTariff);
        SettingsManager.setValue(TARIFF, tariff);
    }

    private void loadTariff(){
        String value = SettingsManager.getValue(TARIFF, null);
        if (TextUtils.isEmpty(value)){
            mDefaultTariff = getDefault();
            return;
        }
        mDefaultTariff = new Gson().fromJson(value, Tariff.class);
    }

    private void saveTariffOptions(){
        // An empty selection is stored as an absent key rather than an empty JSON array.
        if (mDefaultTariffOptions.isEmpty()){
            SettingsManager.removeValue(TARIFF_OPTIONS);
            return;
        }
        Integer[] optionsArray = mDefaultTariffOptions.toArray(new Integer[mDefaultTariffOptions.size()]);
        String options = new Gson().toJson(optionsArray);
        SettingsManager.setValue(TARIFF_OPTIONS, options);
    }

    private void loadTariffOptions(){
        String value = SettingsManager.getValue(TARIFF_OPTIONS, null);
        if (TextUtils.isEmpty(value)){
            mDefaultTariffOptions.clear();
            return;
        }
        Integer[] array = new Gson().fromJson(value, Integer[].class);
        // Copies into an ArrayList because the fixed-size Arrays.asList view would throw when
        // clearDefaultTariffOptions calls clear.
        mDefaultTariffOptions = new ArrayList<>(Arrays.asList(array));
    }


}
