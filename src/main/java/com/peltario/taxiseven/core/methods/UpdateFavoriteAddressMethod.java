/*
 * Wires "updateFavoriteAddress" to UpdateFavoriteAddressMethodRequest and
 * UpdateFavoriteAddressMethodResponse; the constructor passes Method.Base the name, the response
 * class token, the request and a listener whose generic types bind each result to this class and
 * that response type.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.UpdateFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.UpdateFavoriteAddressMethodResponse;

public class UpdateFavoriteAddressMethod extends Method.Base<UpdateFavoriteAddressMethodRequest, UpdateFavoriteAddressMethodResponse, UpdateFavoriteAddressMethod> {
    public UpdateFavoriteAddressMethod(UpdateFavoriteAddressMethodRequest request, Method.ResultListener<UpdateFavoriteAddressMethod, UpdateFavoriteAddressMethodResponse> listener) {
        super("updateFavoriteAddress", UpdateFavoriteAddressMethodResponse.class, request, listener);
    }
}
