/*
 * Pairs the name "getAddressByLocation" with its request and response schema types in a
 * Method.Base subclass that a caller builds from a request and a typed listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByLocationMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByLocationMethodResponse;

public class GetAddressByLocationMethod extends Method.Base<
        GetAddressByLocationMethodRequest,
        GetAddressByLocationMethodResponse,
        GetAddressByLocationMethod> {

    /**
     * The listener's first type argument is this class, so it is typed to
     * GetAddressByLocationMethod and not to a base type.
     */
    public GetAddressByLocationMethod(
            GetAddressByLocationMethodRequest request,
            Method.ResultListener<GetAddressByLocationMethod, GetAddressByLocationMethodResponse> listener)
    {
        super("getAddressByLocation", GetAddressByLocationMethodResponse.class, request, listener);
    }
}
