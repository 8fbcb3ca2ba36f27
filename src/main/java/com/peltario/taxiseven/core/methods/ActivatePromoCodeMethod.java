/*
 * Binds the name "activatePromoCode" together with the promo-code request and response types into
 * a Method.Base subclass, built from a request and a listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.ActivatePromoCodeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ActivatePromoCodeMethodResponse;

public class ActivatePromoCodeMethod extends Method.Base<ActivatePromoCodeMethodRequest, ActivatePromoCodeMethodResponse, ActivatePromoCodeMethod> {

    public ActivatePromoCodeMethod(
            ActivatePromoCodeMethodRequest request,
            Method.ResultListener<ActivatePromoCodeMethod, ActivatePromoCodeMethodResponse> listener)
    {
        // Generics are erased at run time, so the Class object is the only run-time handle on the
        // response type that the base receives.
        super("activatePromoCode", ActivatePromoCodeMethodResponse.class, request, listener);
    }
}
