/*
 * Wraps the "createFeedback" call as a Method.Base subclass that takes a
 * CreateFeedbackMethodRequest and a listener for CreateFeedbackMethodResponse.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CreateFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateFeedbackMethodResponse;

public class CreateFeedbackMethod extends Method.Base<CreateFeedbackMethodRequest, CreateFeedbackMethodResponse, CreateFeedbackMethod> {

    /**
     * The listener's first type argument is this class, so the listener is typed to
     * CreateFeedbackMethod.
     */
    public CreateFeedbackMethod(
            CreateFeedbackMethodRequest request,
            Method.ResultListener<CreateFeedbackMethod, CreateFeedbackMethodResponse> listener)
    {
        super("createFeedback", CreateFeedbackMethodResponse.class, request, listener);
    }
}
