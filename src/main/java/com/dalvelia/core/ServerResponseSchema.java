/*
 * Reply envelope parsed from the server: a Status plus a method-specific result of type T, which
 * must be a Schema. Status keeps the raw code string and maps it to ResponseStatus on each call,
 * so isOk and getResponseStatus always agree. Any unlisted code, or a missing one, reads as a
 * plain error.
 */
package com.dalvelia.core;

import com.google.gson.annotations.SerializedName;

/**
 * Ответ сервера: статус выполнения и результат метода.
 * On the wire: {"status": {"code": "ok", "message": ""}, "result": {...}}.
 */
public abstract class ServerResponseSchema<T extends Schema> extends ResponseSchema {

    @SerializedName("status")
    public Status status;

    @SerializedName("result")
    public T result;

    public static class Status extends Schema {

        public enum ResponseStatus {
            RESPONSE_STATUS_OK("ok"),
            RESPONSE_STATUS_ERROR("error"),
            RESPONSE_STATUS_INVALID_SESSION("invalid_session"),
            RESPONSE_STATUS_GEO_NOT_FOUND("geo_not_found");

            private final String mCode;

            ResponseStatus(String code) {
                mCode = code;
            }

            /** An unknown code is a plain error. */
            public static ResponseStatus fromCode(String code) {
                // The match calls equals on the constant's code, so a null code never throws. It
                // matches none of the four constants and falls through to RESPONSE_STATUS_ERROR.
                for (ResponseStatus status : values()) {
                    if (status.mCode.equals(code)) {
                        return status;
                    }
                }
                return RESPONSE_STATUS_ERROR;
            }
        }

        @SerializedName("code")
        private String code;

        @SerializedName("message")
        private String message;

        public Status() {
        }

        public boolean isOk() {
            return getResponseStatus() == ResponseStatus.RESPONSE_STATUS_OK;
        }

        public String getErrorMessage() {
            return message != null ? message : "";
        }

        public ResponseStatus getResponseStatus() {
            return ResponseStatus.fromCode(code);
        }
    }
}
