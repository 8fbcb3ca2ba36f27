/*
 * Wraps the "cancelNewOrder" call as a Method.Base subclass that takes CancelNewOrderMethodRequest
 * and is answered with CancelNewOrderMethodResponse.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CancelNewOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CancelNewOrderMethodResponse;

public class CancelNewOrderMethod extends Method.Base<CancelNewOrderMethodRequest, CancelNewOrderMethodResponse, CancelNewOrderMethod> {

    /**
     * The listener's first type argument is this class, so it is typed to CancelNewOrderMethod and
     * not to a base type.
     */
    public CancelNewOrderMethod(
            CancelNewOrderMethodRequest request,
            Method.ResultListener<CancelNewOrderMethod, CancelNewOrderMethodResponse> listener)
    {
        super("cancelNewOrder", CancelNewOrderMethodResponse.class, request, listener);
    }
}
