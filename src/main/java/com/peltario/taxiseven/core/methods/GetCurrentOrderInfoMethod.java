/*
 * Binds the name "getCurrentOrderInfo" with GetCurrentOrderInfoMethodRequest and
 * GetCurrentOrderInfoMethodResponse into a Method.Base subclass whose listener is typed to this
 * class.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetCurrentOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetCurrentOrderInfoMethodResponse;

public class GetCurrentOrderInfoMethod extends Method.Base<
        GetCurrentOrderInfoMethodRequest,
        GetCurrentOrderInfoMethodResponse,
        GetCurrentOrderInfoMethod> {

    public GetCurrentOrderInfoMethod(
            GetCurrentOrderInfoMethodRequest request,
            Method.ResultListener<GetCurrentOrderInfoMethod, GetCurrentOrderInfoMethodResponse> listener)
    {
        // Keeps no fields. The constructor only hands the fixed name, the response class, the
        // request and the listener to the base.
        super("getCurrentOrderInfo", GetCurrentOrderInfoMethodResponse.class, request, listener);
    }
}
