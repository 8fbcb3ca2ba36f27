/*
 * Gson response schema for an update-favorite-address call: its Result payload holds the single
 * serialized favoriteAddress field. A getter returns that field, which stays null when the reply
 * omits it.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;

public class UpdateFavoriteAddressMethodResponse extends ServerResponseSchema<UpdateFavoriteAddressMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("favoriteAddress")
        private FavoriteAddress favoriteAddress;

        public FavoriteAddress getFavoriteAddress()
        {
            return favoriteAddress;
        }
    }
}
