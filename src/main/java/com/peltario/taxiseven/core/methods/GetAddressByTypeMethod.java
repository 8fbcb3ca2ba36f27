/*
 * Ties the name "getAddressByType" to GetAddressByTypeMethodRequest and
 * GetAddressByTypeMethodResponse in a Method.Base subclass.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByTypeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByTypeMethodResponse;

public class GetAddressByTypeMethod extends Method.Base<
        GetAddressByTypeMethodRequest,
        GetAddressByTypeMethodResponse,
        GetAddressByTypeMethod> {

    /**
     * A listener typed for another method or response cannot be passed, because both of its type
     * arguments are fixed here.
     */
    public GetAddressByTypeMethod(
            GetAddressByTypeMethodRequest request,
            Method.ResultListener<GetAddressByTypeMethod, GetAddressByTypeMethodResponse> listener)
    {
        super("getAddressByType", GetAddressByTypeMethodResponse.class, request, listener);
    }
}
