/*
 * Singleton giving typed getters and setters for user, payment and order settings, each bound to a
 * string key in SettingsManager, with the getter's default returned when the key is absent. Some
 * setters, such as those for phone, points and card, notify PropertyChangedListener subscribers
 * after writing; others write silently. The SravniTaxi order is stored as Gson JSON, and
 * clearSettings resets profile and order keys and sends a single notification.
 */
package com.peltario.taxiseven.ui.managers;

import android.text.TextUtils;
import android.util.Log;

import com.dalvelia.core.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peltario.taxiseven.core.enumerations.GenderType;
import com.peltario.taxiseven.ui.view.Subscription;
import com.peltario.taxiseven.utils.SravniTaxiOrder;

public class ClientSettingsManager extends
		Subscription<ClientSettingsManager.PropertyChangedListener> implements Settings {

	private static ClientSettingsManager sInstance;

	public interface PropertyChangedListener {

		void onPropertyChangedListener();
	}

	public static ClientSettingsManager instance() {
		if (sInstance == null) {
			sInstance = new ClientSettingsManager();
		}
		return sInstance;
	}

	private static final String USER_ID = "user_id";
	public Integer getUserId() {
		// Returns -1 when no user id is stored, including after setUserId(null) has removed the
		// key.
		return SettingsManager.getValue(USER_ID, -1);
	}

	public void setUserId(Integer value) {
		if (value == null) {
			SettingsManager.removeValue(USER_ID);
		} else {
			SettingsManager.setValue(USER_ID, value);
		}
	}

	private static final String USER_LOGIN = "user_login";
	public String getUserLogin() {
		return SettingsManager.getValue(USER_LOGIN, null);
	}

	public void setUserLogin(String value) {
		SettingsManager.setValue(USER_LOGIN, value);
		// Setters that call notifyPropertyChanged notify listeners synchronously on the calling
		// thread.
		notifyPropertyChanged();
	}
	
	private static final String PHONE = "phone";
	public String getPhone(){ 
		return SettingsManager.getValue(PHONE, null);
	}
	
	public void setPhone(String value) {
		SettingsManager.setValue(PHONE, value);
		notifyPropertyChanged();
	}

	private static final String USER_SESSION = "user_session";
	public void setUserSession(String value) {
		SettingsManager.setValue(USER_SESSION, value);
	}

	public String getUserSession() {
		return SettingsManager.getValue(USER_SESSION, null);
	}

	private static final String USER_BIRTHDAY = "user_birthday";
	public void setUserBirthday(String value){
		SettingsManager.setValue(USER_BIRTHDAY, value);
		notifyPropertyChanged();
	}
	
	public String getUserBirthday(){
		return SettingsManager.getValue(USER_BIRTHDAY, null);
	}

	private static final String USER_SEX = "user_sex";
	public void setUserSex(String value){
		SettingsManager.setValue(USER_SEX, value);
		notifyPropertyChanged();
	}
	
	public String getUserSex(){
		return SettingsManager.getValue(USER_SEX, null);
	}
	
	private static final String USER_POINTS = "user_points";
	public void setUserPoints(Integer value){
		SettingsManager.setValue(USER_POINTS, value);
		notifyPropertyChanged();
	}
	
	public Integer getUserPoints(){
		return SettingsManager.getValue(USER_POINTS, 0);
	}

	private static final String USER_PROMO_POINTS = "user_promo_points";
	public void setUserPromoPoints(Integer value){
		SettingsManager.setValue(USER_PROMO_POINTS, value);
		notifyPropertyChanged();
	}
	
	public Integer getUserPromoPoints(){
		return SettingsManager.getValue(USER_PROMO_POINTS, 0);
	}
	
	private static final String USER_PROMO_AVAILABLE_TILL = "user_promo_available_till";
	public void setPromoAvailableTill(String value){
		SettingsManager.setValue(USER_PROMO_AVAILABLE_TILL, value);
	}
	
	public String getPromoAvailableTill(){
		return SettingsManager.getValue(USER_PROMO_AVAILABLE_TILL, null);
	}
	
	private static final String USER_PROMO_CODE = "user_promo_code";
	public void setUserPromoCode(String value){
		SettingsManager.setValue(USER_PROMO_CODE, value);
	}
	
	public String getUserPromoCode(){
		return SettingsManager.getValue(USER_PROMO_CODE, null);
	}
	
	private static final String PAYMENT_POINTS = "payment_points";
	public Boolean getPaymentPoints() {
		return SettingsManager.getValue(PAYMENT_POINTS, false);
	}

	public void setPaymentPoints(Boolean value) {
		SettingsManager.setValue(PAYMENT_POINTS, value);
	}

	private static final String CARD_ID = "card_id";
	public Integer getCard() {
		// 0 stands for no card chosen; CardManager writes 0 when its list becomes empty, and
		// clearSettings does too.
		return SettingsManager.getValue(CARD_ID, 0);
	}

	public void setCard(Integer value) {
		SettingsManager.setValue(CARD_ID, value);
		notifyPropertyChanged();
	}

	private static final String PRICING_TYPE = "pricing_type";
	public String getPricingType() {
		return SettingsManager.getValue(PRICING_TYPE, null);
	}

	public void setPricingType(String value) {
		SettingsManager.setValue(PRICING_TYPE, value);
	}

	private static final String PAYMENT_TYPE = "payment_type";
	public String getPaymentType() {
		return SettingsManager.getValue(PAYMENT_TYPE, null);
	}

	public void setPaymentType(String value) {
		SettingsManager.setValue(PAYMENT_TYPE, value);
	}

	private static final String COMMENT_ORDER = "comment_order";
	public String getCommentOrder() {
		return SettingsManager.getValue(COMMENT_ORDER, null);
	}

	public void setCommentOrder(String value) {
		SettingsManager.setValue(COMMENT_ORDER, value);
	}

	private static final String VERSION_CODE = "version_code";
	/**
	 * -1 until a version is stored; getVersionCode boxes this value for the Settings interface.
	 */
	public int getVersion() {
		return SettingsManager.getValue(VERSION_CODE, -1);
	}

	public void setVersion(int value) {
		SettingsManager.setValue(VERSION_CODE, value);
	}

	@Override
	public Integer getVersionCode() {
		return getVersion();
	}
	
	private static final String GCM_ID = "gcm_id";
	public void setGCMId(String value){
		SettingsManager.setValue(GCM_ID, value);
	}
	
	public String getGCMId(){
		// Defaults to an empty string rather than null, so callers can test for emptiness with no
		// null check.
		return SettingsManager.getValue(GCM_ID, "");
	}
	
	private static final String SRAVNI_TAXI_ORDER_KEY = "sravni_taxi_order";

	public void setSravniTaxiOrder(SravniTaxiOrder order){
		// A null order removes the key, so getSravniTaxiOrder returns null afterwards.
		if(order != null) {
			SettingsManager.setValue(SRAVNI_TAXI_ORDER_KEY, new Gson().toJson(order));
		}else{
			SettingsManager.removeValue(SRAVNI_TAXI_ORDER_KEY);
		}
	}

	public SravniTaxiOrder getSravniTaxiOrder(){
		// The empty default sends a missing key and a stored empty string down the same branch; a
		// parse failure is logged and also ends in null.
		String json = SettingsManager.getValue(SRAVNI_TAXI_ORDER_KEY, "");
		if(!TextUtils.isEmpty(json)){
			try {
				return new Gson().fromJson(json, SravniTaxiOrder.class);
			}catch(JsonSyntaxException e){
				Log.e(getClass().getSimpleName(), "Error parsing SravniTaxi order JSON");
			}
		}
		return null;
	}

	/**
	 * Values are overwritten rather than removed, so after a clear getUserLogin returns an empty
	 * string, not null. The user id, version code, GCM id and SravniTaxi order keys are left as
	 * they were.
	 */
	public void clearSettings() {
		SettingsManager.setValue(USER_LOGIN, "");
		SettingsManager.setValue(USER_SESSION, "");
		SettingsManager.setValue(PHONE, "");
		SettingsManager.setValue(CARD_ID, 0);
		SettingsManager.setValue(USER_PROMO_POINTS, 0);
		SettingsManager.setValue(USER_PROMO_AVAILABLE_TILL, "");
		SettingsManager.setValue(USER_PROMO_CODE, "");
		// The sex is reset to the UNKNOWN identifier rather than an empty string, so it still
		// holds a valid gender id.
		SettingsManager.setValue(USER_SEX, GenderType.UNKNOWN.getIdentifier());
		SettingsManager.setValue(USER_POINTS, 0);
		SettingsManager.setValue(USER_BIRTHDAY, "");
		SettingsManager.setValue(PAYMENT_TYPE, "");
		SettingsManager.setValue(PAYMENT_POINTS, false);
		SettingsManager.setValue(COMMENT_ORDER, "");
		SettingsManager.setValue(PRICING_TYPE, "");
		// A single notification covers all of the writes above.
		notifyPropertyChanged();
	}

	private void notifyPropertyChanged(){
		// Iterates the singleton's listener collection while holding its monitor; null entries are
		// skipped.
		synchronized (instance().mListeners) {
			for (ClientSettingsManager.PropertyChangedListener listener : instance().mListeners) {
				if(listener != null){
					listener.onPropertyChangedListener();
				}
			}
		}
	}
}
