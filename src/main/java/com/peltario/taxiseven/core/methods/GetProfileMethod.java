/*
 * Ties "getProfile" to GetProfileMethodRequest and GetProfileMethodResponse by passing Method.Base
 * the name, the response class, the request and a listener typed to this class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetProfileMethodResponse;

public class GetProfileMethod extends Method.Base<GetProfileMethodRequest, GetProfileMethodResponse, GetProfileMethod> {
    public GetProfileMethod(GetProfileMethodRequest request, Method.ResultListener<GetProfileMethod, GetProfileMethodResponse> listener) {
        super("getProfile", GetProfileMethodResponse.class, request, listener);
    }
}
