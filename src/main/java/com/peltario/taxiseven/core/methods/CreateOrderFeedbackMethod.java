/*
 * Fixes Method.Base to the "createOrderFeedback" name and to the order-feedback request and
 * response schemas, using this class as the self type for its listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderFeedbackMethodResponse;

public class CreateOrderFeedbackMethod extends Method.Base<
        CreateOrderFeedbackMethodRequest,
        CreateOrderFeedbackMethodResponse,
        CreateOrderFeedbackMethod> {

    /**
     * Adds no fields or overrides. The constructor only forwards the constant name, the response
     * class, the request and the listener.
     */
    public CreateOrderFeedbackMethod(
            CreateOrderFeedbackMethodRequest request,
            Method.ResultListener<CreateOrderFeedbackMethod, CreateOrderFeedbackMethodResponse> listener)
    {
        super("createOrderFeedback", CreateOrderFeedbackMethodResponse.class, request, listener);
    }
}
