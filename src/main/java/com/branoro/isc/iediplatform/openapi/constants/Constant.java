/*
 * Holds the header and parameter names shared by the request signer and the signature checker, so
 * both sides build and read the same keys.
 */
package com.branoro.isc.iediplatform.openapi.constants;

public class Constant {

    public static final String APP_KEY = "appkey";
    public static final String TIME_STAMP = "timestamp";
    public static final String SIGN = "sign";
    public static final String NONCE = "nonce";
    public static final String REQ_URL = "requrl";
    public static final String BODY = "body";
    public static final String ALL_PARAMS = "allparams";

}
