/*
 * Response listing all paymaster tokens; Result holds a PaymasterTokenOutput array from the key
 * paymasterTokens. The getter hands out the array itself, and it is null when the key is missing,
 * so check before iterating.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;

public class GetAllPaymasterTokensMethodResponse extends ServerResponseSchema<GetAllPaymasterTokensMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("paymasterTokens")
        private PaymasterTokenOutput[] paymasterTokens;

        public PaymasterTokenOutput[] getPaymasterTokens()
        {
            return this.paymasterTokens;
        }
    }
}
