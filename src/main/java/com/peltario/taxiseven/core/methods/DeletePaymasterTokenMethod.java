/*
 * Wraps "deletePaymasterToken" as a Method.Base subclass whose request, response and self type
 * parameters are fixed to the token-deletion types.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.DeletePaymasterTokenMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.DeletePaymasterTokenMethodResponse;

public class DeletePaymasterTokenMethod extends Method.Base<
        DeletePaymasterTokenMethodRequest,
        DeletePaymasterTokenMethodResponse,
        DeletePaymasterTokenMethod> {

    /**
     * Keeps no state of its own. All four arguments go straight to the base constructor.
     */
    public DeletePaymasterTokenMethod(
            DeletePaymasterTokenMethodRequest request,
            Method.ResultListener<DeletePaymasterTokenMethod, DeletePaymasterTokenMethodResponse> listener)
    {
        super("deletePaymasterToken", DeletePaymasterTokenMethodResponse.class, request, listener);
    }
}
