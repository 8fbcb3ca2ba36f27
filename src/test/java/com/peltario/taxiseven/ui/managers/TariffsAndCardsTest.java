/*
 * Checks the default-tariff and chosen-card rules of the TariffsManager, CardManager and
 * ClientSettingsManager singletons, using tariffs and cards parsed from JSON with Gson.
 */
package com.peltario.taxiseven.ui.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.Tariff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules of the default tariff and of the chosen card.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsAndCardsTest {

    /**
     * Gson fills each array from the JSON keys, including the tariff type strings read into
     * TariffType.
     */
    private static <T> T[] parse(String json, Class<T[]> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void standardTariffIsTheDefaultUntilAnotherIsChosen() {
        Tariff[] tariffs = parse("[{\"id\":1,\"name\":\"Бизнес\",\"type\":\"business\"},"
                + "{\"id\":2,\"name\":\"Стандарт\",\"type\":\"standard\"}]", Tariff[].class);
        TariffsManager manager = TariffsManager.instance();
        // Clears any earlier choice so the default comes from the standard-tariff rule alone.
        manager.setDefaultTariff(null);
        manager.setTariffs(Arrays.asList(tariffs));
        // The standard tariff becomes the default even though it is listed second.
        assertEquals(TariffType.STANDARD, manager.getDefaultTariff().getType());

        // Options set before another tariff is chosen are cleared when the default changes to
        // business.
        manager.setDefaultTariffOptions(new ArrayList<>(Arrays.asList(3, 4)));
        manager.setDefaultTariff(tariffs[0]);
        assertEquals(TariffType.BUSINESS, manager.getDefaultTariff().getType());
        assertTrue("options belong to the tariff they were chosen for", manager.getDefaultTariffOptions().isEmpty());
    }

    @Test
    public void deletingTheChosenCardChoosesAnother() {
        PaymasterTokenOutput[] cards = parse("[{\"id\":7,\"name\":\"4276 **** 0001\",\"cardType\":\"visa\"},{\"id\":9,\"name\":\"5469 **** 0002\",\"cardType\":\"master\"}]",
                PaymasterTokenOutput[].class);
        CardManager.instance().updateCards(Arrays.asList(cards));
        // Card 7 is chosen first.
        ClientSettingsManager.instance().setCard(7);

        // Deleting the chosen card 7 moves the choice to the remaining card, 9.
        CardManager.instance().deleteCard(cards[0]);
        assertEquals(Integer.valueOf(9), ClientSettingsManager.instance().getCard());

        // With no card left, the chosen card reads as 0, not null.
        CardManager.instance().deleteCard(cards[1]);
        assertEquals("no card left", Integer.valueOf(0), ClientSettingsManager.instance().getCard());
    }
}
