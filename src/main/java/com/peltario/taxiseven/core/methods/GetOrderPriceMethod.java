/*
 * Pairs the name "getOrderPrice" with GetOrderPriceMethodRequest and GetOrderPriceMethodResponse;
 * the constructor forwards the name, the response class token, the request and a listener typed to
 * this class and response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetOrderPriceMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetOrderPriceMethodResponse;

public class GetOrderPriceMethod extends Method.Base<GetOrderPriceMethodRequest, GetOrderPriceMethodResponse, GetOrderPriceMethod> {
    public GetOrderPriceMethod(GetOrderPriceMethodRequest request, Method.ResultListener<GetOrderPriceMethod, GetOrderPriceMethodResponse> listener) {
        super("getOrderPrice", GetOrderPriceMethodResponse.class, request, listener);
    }
}
