/*
 * Response to creating a paymaster token; Result wraps the PaymasterTokenOutput read from the key
 * paymasterToken, left null by Gson when that key is absent from the JSON.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;

public class CreatePaymasterTokenMethodResponse extends ServerResponseSchema<CreatePaymasterTokenMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("paymasterToken")
        private PaymasterTokenOutput paymasterToken;

        public PaymasterTokenOutput getPaymasterToken()
        {
            return this.paymasterToken;
        }
    }
}
