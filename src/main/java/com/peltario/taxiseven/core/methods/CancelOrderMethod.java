/*
 * Packs the name "cancelOrder", its request and response types and a listener into one Method.Base
 * subclass.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CancelOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CancelOrderMethodResponse;

public class CancelOrderMethod extends Method.Base<CancelOrderMethodRequest, CancelOrderMethodResponse, CancelOrderMethod> {

    public CancelOrderMethod(
            CancelOrderMethodRequest request,
            Method.ResultListener<CancelOrderMethod, CancelOrderMethodResponse> listener)
    {
        // All four values are handed straight to the base constructor. This class keeps no state
        // of its own.
        super("cancelOrder", CancelOrderMethodResponse.class, request, listener);
    }
}
