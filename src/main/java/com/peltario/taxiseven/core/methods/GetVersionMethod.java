/*
 * Ties "getVersion" to GetVersionMethodRequest and GetVersionMethodResponse, forwarding to
 * Method.Base the name, the response class, the request and a listener typed to this class and
 * response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetVersionMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetVersionMethodResponse;

public class GetVersionMethod extends Method.Base<GetVersionMethodRequest, GetVersionMethodResponse, GetVersionMethod> {
    public GetVersionMethod(GetVersionMethodRequest request, Method.ResultListener<GetVersionMethod, GetVersionMethodResponse> listener) {
        super("getVersion", GetVersionMethodResponse.class, request, listener);
    }
}
