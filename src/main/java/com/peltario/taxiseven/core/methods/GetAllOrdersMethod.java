/*
 * Wraps the "getAllOrders" call as a Method.Base subclass taking GetAllOrdersMethodRequest and
 * answered with GetAllOrdersMethodResponse.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAllOrdersMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllOrdersMethodResponse;

public class GetAllOrdersMethod extends Method.Base<GetAllOrdersMethodRequest, GetAllOrdersMethodResponse, GetAllOrdersMethod> {

    public GetAllOrdersMethod(
            GetAllOrdersMethodRequest request,
            Method.ResultListener<GetAllOrdersMethod, GetAllOrdersMethodResponse> listener)
    {
        // Adds no behaviour of its own. It only forwards the constant name and the response class
        // with the caller's arguments.
        super("getAllOrders", GetAllOrdersMethodResponse.class, request, listener);
    }
}
