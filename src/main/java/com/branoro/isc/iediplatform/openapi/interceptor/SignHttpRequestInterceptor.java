/*
 * Signs outgoing Apache HttpClient requests. Before a request is sent, it fills in the appkey,
 * timestamp and nonce headers, keeping any non-empty values the caller already set, reads and
 * normalises a POST or PUT body, and adds an MD5 sign header. process casts the request to a
 * wrapper and calls sign, which gathers sorted parameters through handleParams and
 * handleHeaderParams and hashes them with generateSignature using the secret held from
 * construction. The hash recipe is the same as SignUtils.generateSignature, so the receiving side
 * hashes identical text.
 */
package com.branoro.isc.iediplatform.openapi.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.branoro.isc.iediplatform.openapi.constants.Constant;
import com.branoro.isc.iediplatform.openapi.utils.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

import static com.branoro.isc.iediplatform.openapi.constants.Constant.APP_KEY;
import static com.branoro.isc.iediplatform.openapi.constants.Constant.BODY;
import static com.branoro.isc.iediplatform.openapi.constants.Constant.NONCE;
import static com.branoro.isc.iediplatform.openapi.constants.Constant.SIGN;
import static com.branoro.isc.iediplatform.openapi.constants.Constant.TIME_STAMP;

public class SignHttpRequestInterceptor implements HttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SignHttpRequestInterceptor.class);

    private static final String CHARSET = "utf-8";

    private String appKey;

    private String appSecret;

    public SignHttpRequestInterceptor(String appKey, String appSecret) {

        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws IOException {

        // The cast assumes the client hands interceptors an HttpRequestWrapper; any other request
        // type throws ClassCastException before a header is set.
        HttpRequestWrapper httpRequestWrapper = (HttpRequestWrapper) httpRequest;

        // 生成签名
        String signStr = this.sign(httpRequestWrapper, httpContext);

        // 添加签名进http header
        httpRequestWrapper.setHeader(SIGN, signStr);
    }

    /**
     * Builds the sorted parameter map, which also writes appkey, timestamp and nonce onto the
     * request, and then hashes it. The secret check comes after that, so a missing secret fails
     * with those headers already added.
     */
    public String sign(HttpRequestWrapper httpRequestWrapper, HttpContext httpContext) throws IOException{
        // 生成排序map
        SortedMap<String, String> allParams = this.handleParams(httpRequestWrapper, httpContext);
        log.debug("allParams:{}", allParams);

        if (StringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("properties [midea.edi.appSecret] cannot be null ");
        }

        // generateSignature removes the sign and body entries from allParams, so the map is not
        // reusable after this call.
        return generateSignature(allParams, appSecret);
    }

    /**
     * 参数处理
     */
    private SortedMap<String, String> handleParams(HttpRequestWrapper httpRequestWrapper,
                                                   HttpContext httpContext) throws IOException {

        // header参数排序
        SortedMap<String, String> headerParams = this.handleHeaderParams(httpRequestWrapper);

        // 获取body
        HttpRequest httpRequest = httpRequestWrapper.getOriginal();
        String body = null;
        HttpEntity entity = null;
        // Only POST and PUT bodies take part in the signature. For any other method, or a POST or
        // PUT without an entity, the map holds just the three header values.
        if (httpRequest instanceof HttpPost) {
            HttpPost post = (HttpPost) httpRequest;
            entity = post.getEntity();
        } else if (httpRequest instanceof HttpPut) {
            HttpPut put = (HttpPut) httpRequest;
            entity = put.getEntity();
        }

        if (entity == null) {
            return headerParams;
        }

        // A non-repeatable entity can be read only once, so it is copied into memory and set back
        // on the wrapper; otherwise reading it here would leave nothing to send.
        if (!entity.isRepeatable()) {
            entity = new BufferedHttpEntity(entity);
            ((HttpEntityEnclosingRequest) httpRequestWrapper).setEntity(entity);
        }
        // The body is read as UTF-8 whatever charset the Content-Type names.
        body = IOUtils.toString(entity.getContent(), CHARSET);

        if (!org.springframework.util.StringUtils.isEmpty(body)) {

            Header contentTypeHeader = entity.getContentType();
            String contentType = contentTypeHeader == null ? null
                    : StringUtils.substringBefore(contentTypeHeader.getValue(), ";").trim();
            // XML is recognised by content type or by a leading declaration and rewritten in
            // compact form for signing only; the entity that is sent keeps its original bytes. If
            // compacting fails, the raw text is signed.
            if (MediaType.APPLICATION_XML_VALUE.equals(contentType) || body.startsWith("<?xml")) {
                try {
                    body = XmlUtils.xmlCompactFormat(body);
                } catch (Exception e) { }
            }

            if (MediaType.APPLICATION_JSON_VALUE.equals(contentType) || (body.startsWith("{") && body.endsWith("}")) ||
                    (body.startsWith("[") && body.endsWith("]"))) {
                try {
                    // Reparsing with MapSortField emits keys in sorted order, so {"b":1,"a":2} is
                    // signed as {"a":2,"b":1}; the receiver must normalise the same way to get a
                    // matching hash. A parse failure leaves the body text unchanged.
                    body = JSON.toJSONString(JSON.parseObject(body), SerializerFeature.MapSortField);
                } catch (Exception e) { }
            }
        }

        // An empty body adds no entry, so it contributes nothing to the signed text.
        if (!StringUtils.isEmpty(body)) {
            headerParams.putIfAbsent(BODY, body);
        }

        return headerParams;
    }

    /**
     * 获取header参数
     */
    public SortedMap<String, String> handleHeaderParams(HttpRequestWrapper httpRequestWrapper) throws IOException {

        // Values are looked up on the original request but written to the wrapper, which is what
        // gets sent.
        HttpRequest httpRequest = httpRequestWrapper.getOriginal();

        SortedMap<String, String> sortedMap = new TreeMap<String, String>();

        // 设置appkey
        Header appKeyHeader = httpRequest.getFirstHeader(APP_KEY);
        // A non-empty appkey header from the caller wins over the key given to the constructor.
        // Either way the chosen value is written back, so the sent header equals the signed one.
        if (!Objects.isNull(appKeyHeader) && !StringUtils.isEmpty(appKeyHeader.getValue())) {
            sortedMap.put(APP_KEY, appKeyHeader.getValue());
        } else {
            sortedMap.put(APP_KEY, appKey);
        }
        httpRequestWrapper.setHeader(APP_KEY, sortedMap.get(APP_KEY));

        // 设置头部时间戳
        Header timeStampHeader = httpRequest.getFirstHeader(TIME_STAMP);
        if (!Objects.isNull(timeStampHeader) && !StringUtils.isEmpty(timeStampHeader.getValue())) {
            sortedMap.put(TIME_STAMP, timeStampHeader.getValue());
        } else {
            // Without a caller timestamp, the current epoch milliseconds are used as a decimal
            // string. The checker rejects values more than five minutes from its own clock.
            sortedMap.put(TIME_STAMP, System.currentTimeMillis() + "");
        }
        httpRequestWrapper.setHeader(TIME_STAMP, sortedMap.get(TIME_STAMP));

        // 设置请求标识
        Header nonceHeader = httpRequest.getFirstHeader(NONCE);
        if (!Objects.isNull(nonceHeader) && !StringUtils.isEmpty(nonceHeader.getValue())) {
            sortedMap.put(NONCE, nonceHeader.getValue());
        } else {
            // A fresh nonce is a random UUID with its dashes removed, giving 32 hex characters.
            String nonce = UUID.randomUUID().toString().replaceAll("-", "");
            sortedMap.put(NONCE, nonce);
        }
        httpRequestWrapper.setHeader(NONCE, sortedMap.get(NONCE));

        return sortedMap;
    }

    /**
     * 获取uri查询参数
     */
    public SortedMap<String, String> handleUriQueryParams(URI uri) {

        SortedMap<String, String> urlMap = new TreeMap<String, String>();
        try {
            String rawQuery = uri.getRawQuery();
            if (StringUtils.isNotEmpty(rawQuery)) {
                String[] params = rawQuery.split("&");
                for (int i = 0; i < params.length; i++) {
                    String[] paramPair = params[i].split("=");
                    if (paramPair.length == 2) {
                        urlMap.put(URLDecoder.decode(paramPair[0], CHARSET), URLDecoder.decode(paramPair[1], CHARSET));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return urlMap;
    }

    /**
     * Concatenates each remaining key and value in sorted key order, then the body, then the
     * secret, and returns the uppercase hex MD5. For appkey=K, nonce=N, timestamp=T, body B and
     * secret S, the hashed text is "appkeyKnonceNtimestampTBS". The map passed in loses its sign
     * and body entries.
     */
    public static String generateSignature(SortedMap<String, String> sortedMap, String appSecret) {
        // Dropping any sign entry keeps an existing signature out of its own input. The body is
        // pulled out so it is appended after all keys rather than at its sorted place.
        sortedMap.remove(SIGN);
        String body = sortedMap.remove(Constant.BODY);

        StringBuilder plainText = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            plainText.append(entry.getKey())
                    .append(StringUtils.isEmpty(entry.getValue()) ? "" : entry.getValue());
        }

        if (!StringUtils.isEmpty(body)) {
            plainText.append(body);
        }

        // The secret goes into the hashed text but not into any header.
        plainText.append(appSecret);

        try {
            return DigestUtils.md5Hex(plainText.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
