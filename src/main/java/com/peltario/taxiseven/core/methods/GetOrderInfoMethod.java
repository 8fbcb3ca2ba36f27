/*
 * Wires the name "getOrderInfo" to the GetOrderInfoMethodRequest and GetOrderInfoMethodResponse
 * pair, passing Method.Base the name, the response class, the request and a listener typed to this
 * class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetOrderInfoMethodResponse;

public class GetOrderInfoMethod extends Method.Base<GetOrderInfoMethodRequest, GetOrderInfoMethodResponse, GetOrderInfoMethod> {
    public GetOrderInfoMethod(GetOrderInfoMethodRequest request, Method.ResultListener<GetOrderInfoMethod, GetOrderInfoMethodResponse> listener) {
        super("getOrderInfo", GetOrderInfoMethodResponse.class, request, listener);
    }
}
