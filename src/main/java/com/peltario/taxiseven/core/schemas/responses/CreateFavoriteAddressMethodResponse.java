/*
 * Response to creating a favorite address; Result holds the FavoriteAddress read by Gson from the
 * key favoriteAddress, which Gson leaves null if the key is missing, so callers should check it
 * before use.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;

public class CreateFavoriteAddressMethodResponse extends ServerResponseSchema<CreateFavoriteAddressMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("favoriteAddress")
        private FavoriteAddress favoriteAddress;

        public FavoriteAddress getFavoriteAddress()
        {
            return this.favoriteAddress;
        }
    }
}
