/*
 * Holds the session and the favourite address for one update call; setters fill the fields and
 * Gson writes them as JSON under the annotated names.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;

/**
 * Request to update a favourite address by id.
 */
public class UpdateFavoriteAddressMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * Serialized as one nested object under its key.
     */
    @SerializedName("favoriteAddress")
    private FavoriteAddress favoriteAddress;

    public void setFavoriteAddress(FavoriteAddress favoriteAddress)
    {
        this.favoriteAddress = favoriteAddress;
    }
}
