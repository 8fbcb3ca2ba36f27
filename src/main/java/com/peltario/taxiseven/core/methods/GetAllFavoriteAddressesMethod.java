/*
 * Fixes Method.Base to the name "getAllFavoriteAddresses" and to the matching request and response
 * schemas, with this class as the self type its listener is declared against.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAllFavoriteAddressesMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllFavoriteAddressesMethodResponse;

public class GetAllFavoriteAddressesMethod extends Method.Base<
        GetAllFavoriteAddressesMethodRequest,
        GetAllFavoriteAddressesMethodResponse,
        GetAllFavoriteAddressesMethod> {

    public GetAllFavoriteAddressesMethod(
            GetAllFavoriteAddressesMethodRequest request,
            Method.ResultListener<GetAllFavoriteAddressesMethod, GetAllFavoriteAddressesMethodResponse> listener)
    {
        // The Class object is passed because generic type arguments are erased at run time, so the
        // base cannot otherwise obtain the response type.
        super("getAllFavoriteAddresses", GetAllFavoriteAddressesMethodResponse.class, request, listener);
    }
}
