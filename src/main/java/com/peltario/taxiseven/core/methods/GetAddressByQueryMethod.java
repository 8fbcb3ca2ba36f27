/*
 * Defines the "getAddressByQuery" method object by fixing Method.Base's type parameters to the
 * query request and response schemas.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;

public class GetAddressByQueryMethod extends Method.Base<
        GetAddressByQueryMethodRequest,
        GetAddressByQueryMethodResponse,
        GetAddressByQueryMethod> {

    public GetAddressByQueryMethod(
            GetAddressByQueryMethodRequest request,
            Method.ResultListener<GetAddressByQueryMethod, GetAddressByQueryMethodResponse> listener)
    {
        // The name string and the response class stay constant. Only the request and the listener
        // differ per instance.
        super("getAddressByQuery", GetAddressByQueryMethodResponse.class, request, listener);
    }
}
