/*
 * Ties the name "createFavoriteAddress" to CreateFavoriteAddressMethodRequest and
 * CreateFavoriteAddressMethodResponse in a Method.Base subclass constructed from a request and a
 * typed listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CreateFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateFavoriteAddressMethodResponse;

public class CreateFavoriteAddressMethod extends Method.Base<
        CreateFavoriteAddressMethodRequest,
        CreateFavoriteAddressMethodResponse,
        CreateFavoriteAddressMethod> {

    public CreateFavoriteAddressMethod(
            CreateFavoriteAddressMethodRequest request,
            Method.ResultListener<CreateFavoriteAddressMethod, CreateFavoriteAddressMethodResponse> listener)
    {
        // Passes the fixed name and the response Class to the base, because erased generics alone
        // give no run-time access to the response type.
        super("createFavoriteAddress", CreateFavoriteAddressMethodResponse.class, request, listener);
    }
}
