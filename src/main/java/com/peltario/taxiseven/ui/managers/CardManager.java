/*
 * Holds the app-wide list of saved card tokens in a lazily created singleton and keeps the default
 * card id in ClientSettingsManager pointing at a listed card. getCards returns the live list, so
 * changes made by callers reach it.
 */
package com.peltario.taxiseven.ui.managers;

import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;

import java.util.ArrayList;
import java.util.List;

public class CardManager {

	private static CardManager sInstance;

	private List<PaymasterTokenOutput> mCards = new ArrayList<>();

	public static CardManager instance() {
		if (sInstance == null) {
			sInstance = new CardManager();
		}
		return sInstance;
	}

	public void updateCards(List<PaymasterTokenOutput> value) {
		mCards = new ArrayList<>(value);
	}

	public void addCard(PaymasterTokenOutput value) {
		if (value != null) {
			mCards.add(value);
		}
	}

	public PaymasterTokenOutput getCardById(Integer id) {
		if (id >= 0) {
			if (mCards.size() < 1) {
				return null;
			}
			for (PaymasterTokenOutput token : mCards) {
				if (id.equals(token.getId())) {
					return token;
				}
			}
		}
		return null;
	}

	public List<PaymasterTokenOutput> getCards() {
		return mCards;
	}

	public Integer getCardCount() {
		return mCards == null ? 0 : mCards.size();
	}
	
	public void deleteCard(PaymasterTokenOutput token){
		if(token != null && mCards.size() > 0){
			mCards.remove(token);
			// Example: with cards 5 and 7 and default 5, deleting 5 makes 7 the default; deleting
			// the last card sets 0.
			if(ClientSettingsManager.instance().getCard().equals(token.getId())){
				setDefaultCard();
			}
		}
	}
	
	private void setDefaultCard(){
		if(getCardCount() > 0){
			ClientSettingsManager.instance().setCard(mCards.get(0).getId());
		}else{
			ClientSettingsManager.instance().setCard(0);
		}
	}
}
