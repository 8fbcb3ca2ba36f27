/*
 * Response listing all favorite addresses; Result exposes the FavoriteAddress array read from the
 * key favoriteAddresses, and the getter returns that same array, so changes to it show through the
 * Result.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;

public class GetAllFavoriteAddressesMethodResponse extends ServerResponseSchema<GetAllFavoriteAddressesMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("favoriteAddresses")
        private FavoriteAddress[] favoriteAddresses;

        public FavoriteAddress[] getFavoriteAddresses()
        {
            return this.favoriteAddresses;
        }
    }
}
