/*
 * Makes the "createOrder" method object by giving Method.Base the order request and response
 * types.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderMethodResponse;

public class CreateOrderMethod extends Method.Base<CreateOrderMethodRequest, CreateOrderMethodResponse, CreateOrderMethod> {

    public CreateOrderMethod(
            CreateOrderMethodRequest request,
            Method.ResultListener<CreateOrderMethod, CreateOrderMethodResponse> listener)
    {
        // The string "createOrder" and CreateOrderMethodResponse.class are the same for every
        // instance.
        super("createOrder", CreateOrderMethodResponse.class, request, listener);
    }
}
