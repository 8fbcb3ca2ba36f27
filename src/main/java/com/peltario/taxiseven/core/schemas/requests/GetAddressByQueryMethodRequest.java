/*
 * Body of the address search call: the session string and the query text exactly as given, sent
 * under the query key.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request for addresses matching a typed query.
 */
public class GetAddressByQueryMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("query")
    private String query;

    public void setQuery(String query)
    {
        this.query = query;
    }
}
