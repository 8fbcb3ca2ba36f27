/*
 * Binds the name "deleteFavoriteAddress" together with DeleteFavoriteAddressMethodRequest and
 * DeleteFavoriteAddressMethodResponse into one Method.Base subclass, built from a request and a
 * listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.DeleteFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.DeleteFavoriteAddressMethodResponse;

public class DeleteFavoriteAddressMethod extends Method.Base<
        DeleteFavoriteAddressMethodRequest,
        DeleteFavoriteAddressMethodResponse,
        DeleteFavoriteAddressMethod> {

    public DeleteFavoriteAddressMethod(
            DeleteFavoriteAddressMethodRequest request,
            Method.ResultListener<DeleteFavoriteAddressMethod, DeleteFavoriteAddressMethodResponse> listener)
    {
        // The response Class is passed explicitly because erased generics give the base no
        // run-time view of the response type.
        super("deleteFavoriteAddress", DeleteFavoriteAddressMethodResponse.class, request, listener);
    }
}
