/*
 * Binds "setOrderFeedback" to SetOrderFeedbackMethodRequest and SetOrderFeedbackMethodResponse,
 * handing Method.Base the name, the response class token, the request and a listener whose types
 * tie results to this class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.SetOrderFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetOrderFeedbackMethodResponse;

public class SetOrderFeedbackMethod extends Method.Base<SetOrderFeedbackMethodRequest, SetOrderFeedbackMethodResponse, SetOrderFeedbackMethod> {
    public SetOrderFeedbackMethod(SetOrderFeedbackMethodRequest request, Method.ResultListener<SetOrderFeedbackMethod, SetOrderFeedbackMethodResponse> listener) {
        super("setOrderFeedback", SetOrderFeedbackMethodResponse.class, request, listener);
    }
}
