/*
 * Binds the method name string "getLocationInfo" to GetLocationInfoMethodRequest and
 * GetLocationInfoMethodResponse, handing Method.Base the name, the response class token, the
 * request and a listener whose types tie each result to this class.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetLocationInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetLocationInfoMethodResponse;

public class GetLocationInfoMethod extends Method.Base<GetLocationInfoMethodRequest, GetLocationInfoMethodResponse, GetLocationInfoMethod> {
    public GetLocationInfoMethod(GetLocationInfoMethodRequest request, Method.ResultListener<GetLocationInfoMethod, GetLocationInfoMethodResponse> listener) {
        super("getLocationInfo", GetLocationInfoMethodResponse.class, request, listener);
    }
}
