/*
 * Server-side counterpart of the request signer. verifyHeaderParams checks that appkey, timestamp,
 * sign and nonce are present and that the timestamp lies within five minutes of this clock.
 * verifySignature recomputes the hash with generateSignature and compares it to the sign entry; it
 * does not check the timestamp or nonce itself.
 */
package com.branoro.isc.iediplatform.openapi.utils;

import com.branoro.isc.iediplatform.openapi.constants.Constant;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class SignUtils {

    /** How far the header timestamp may lie from this machine's clock, either way. */
    private static final long TIMESTAMP_VALID_MILLIS = 5 * 60 * 1000L;

    /**
     * Each failure throws IllegalArgumentException naming the missing header. The nonce is only
     * checked for presence here, not for reuse.
     */
    public static void verifyHeaderParams(SortedMap<String, String> allParams) {
        // 验证appkey
        String appKey = allParams.get(Constant.APP_KEY);
        if (StringUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("http header[appkey] cannot be null!");
        }

        // 验证时间戳
        String timeStamp = allParams.get(Constant.TIME_STAMP);
        if (StringUtils.isEmpty(timeStamp)) {
            throw new IllegalArgumentException("http header[timestamp] cannot be null!");
        }

        String signature = allParams.get(Constant.SIGN);
        if (StringUtils.isEmpty(signature)) {
            throw new IllegalArgumentException("http header[sign] cannot be null!");
        }

        String nonce = allParams.get(Constant.NONCE);
        if (StringUtils.isEmpty(nonce)) {
            throw new IllegalArgumentException("http header[nonce] cannot be null!");
        }

        // A non-numeric timestamp throws NumberFormatException. With a clock at 1,000,000 ms, any
        // timestamp from 700,000 to 1,300,000 passes, since the limit is 300,000 ms either way.
        long diff = System.currentTimeMillis() - Long.parseLong(timeStamp);
        if (Math.abs(diff) > TIMESTAMP_VALID_MILLIS) {
            throw new IllegalArgumentException("http header[timestamp] is out of the allowed range!");
        }
    }

    public static boolean verifySignature(SortedMap<String, String> params, String appSecret) {
        if (StringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("appSecret cannot be null ");
        }

        // The sign value is read before generateSignature, which removes it from params.
        String paramSignature = params.get(Constant.SIGN);
        if (params == null || StringUtils.isEmpty(appSecret)) {
            return false;
        }
        String signature = generateSignature(params, appSecret);
        // The comparison is exact and case-sensitive, so the sign header must be uppercase hex.
        return StringUtils.isNotEmpty(signature) && StringUtils.equals(paramSignature, signature);
    }

    /**
     * Same recipe as the interceptor's generateSignature, so both sides hash identical text.
     */
    public static String generateSignature(SortedMap<String, String> sortedMap, String appSecret) {
        sortedMap.remove(Constant.SIGN);
        String body = sortedMap.remove(Constant.BODY);

        StringBuilder plainText = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            plainText.append(entry.getKey())
                    .append(StringUtils.isEmpty(entry.getValue()) ? "" : entry.getValue());
        }

        if (!StringUtils.isEmpty(body)) {
            plainText.append(body);
        }

        plainText.append(appSecret);

        try {
            return DigestUtils.md5Hex(plainText.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
