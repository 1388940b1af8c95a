/*
 * Tests request signing end to end: each test sends requests through a real HttpClient that has
 * SignHttpRequestInterceptor added, to an HttpServer on 127.0.0.1. The server keeps the signing
 * headers and the body from the latest request in shared static state. Helpers build the URI,
 * attach bodies and copy that state out after each request. The received values are then checked
 * with SignUtils. Some tests call SignUtils and handleUriQueryParams directly, with no server.
 */
package com.branoro.isc.iediplatform.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.branoro.isc.iediplatform.openapi.constants.Constant;
import com.branoro.isc.iediplatform.openapi.interceptor.SignHttpRequestInterceptor;
import com.branoro.isc.iediplatform.openapi.utils.SignUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Signs requests through a real HttpClient and verifies what a server on 127.0.0.1 received.
 */
class SignHttpRequestInterceptorTest {

    private static final String APP_KEY = "app-1";
    private static final String APP_SECRET = "secret-1";

    private static HttpServer server;
    /**
     * Replaced by the server handler on every request, so a result is only good until the next
     * send; tests run one request at a time.
     */
    private static SortedMap<String, String> received;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which uri() later reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new TreeMap<>();
            // A header that is absent is stored as null, so the verify methods see the key with no
            // value.
            for (String name : new String[] {Constant.APP_KEY, Constant.TIME_STAMP, Constant.NONCE, Constant.SIGN}) {
                received.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            if (!body.isEmpty()) {
                received.put(Constant.BODY, body);
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static SortedMap<String, String> send(HttpUriRequest request, String appSecret) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom()
                .addInterceptorLast(new SignHttpRequestInterceptor(APP_KEY, appSecret)).build()) {
            // Closing the response releases the connection before the received map is read.
            client.execute(request).close();
        }
        // The copy lets a test add to or change its result without touching the shared map.
        return new TreeMap<>(received);
    }

    private static URI uri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    private static <T extends HttpEntityEnclosingRequestBase> T withBody(T request, String body, ContentType type) {
        request.setEntity(new StringEntity(body, type));
        return request;
    }

    @Test
    void signedPostVerifiesOnTheReceivingSide() throws IOException {
        SortedMap<String, String> got = send(withBody(new HttpPost(uri()), "{\"name\":\"x\",\"id\":7}",
                ContentType.APPLICATION_JSON), APP_SECRET);
        // The body is re-serialized with sorted fields before checking, because the signature only
        // verifies over that form. Here {"name":"x","id":7} becomes {"id":7,"name":"x"}.
        got.put(Constant.BODY, JSON.toJSONString(JSON.parseObject(got.get(Constant.BODY)), SerializerFeature.MapSortField));
        SortedMap<String, String> changed = new TreeMap<>(got);
        // Replacing 'x' with 'y' changes only the name value, so the check on the next lines must
        // fail on the body alone.
        changed.put(Constant.BODY, got.get(Constant.BODY).replace('x', 'y'));

        SignUtils.verifyHeaderParams(got);
        assertTrue(SignUtils.verifySignature(got, APP_SECRET));
        assertFalse(SignUtils.verifySignature(changed, APP_SECRET));
    }

    @Test
    void headersSetByTheCallerAreKeptAndTheOthersFilled() throws IOException {
        HttpGet get = new HttpGet(uri());
        get.setHeader(Constant.APP_KEY, "caller-key");
        get.setHeader(Constant.NONCE, "caller-nonce");
        SortedMap<String, String> got = send(get, APP_SECRET);

        assertEquals("caller-key", got.get(Constant.APP_KEY));
        assertEquals("caller-nonce", got.get(Constant.NONCE));
        // Throws NumberFormatException, and so fails the test, if the interceptor filled in a
        // timestamp that is not a number.
        Long.parseLong(got.get(Constant.TIME_STAMP));
        // No entity is sent, so the map has no body key and the signature covers the headers only.
        assertTrue(SignUtils.verifySignature(got, APP_SECRET), "a GET signs the headers alone");
    }

    @Test
    void bodiesSignInTheirNormalForm() throws IOException {
        String pretty = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order>\n    <id>7</id>\n</order>\n";
        String compact = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order><id>7</id></order>";
        // Each row holds a content type, then two bodies that must give the same signature: JSON
        // with reordered keys, indented against compact XML sent as text, and XML with and without
        // a declaration.
        Object[][] sameBodies = {
            {null, "{\"b\":1,\"a\":{\"d\":2,\"c\":3}}", "{\"a\":{\"c\":3,\"d\":2},\"b\":1}"},
            {ContentType.TEXT_PLAIN, pretty, compact},
            {ContentType.APPLICATION_XML, "<order>\n    <id>7</id>\n</order>", compact}};
        for (Object[] bodies : sameBodies) {
            String[] signs = new String[2];
            for (int i = 0; i < 2; i++) {
                HttpPut put = withBody(new HttpPut(uri()), (String) bodies[i + 1], (ContentType) bodies[0]);
                // Fixing the timestamp and nonce, which the interceptor keeps when set by the
                // caller, leaves the body as the only input that differs.
                put.setHeader(Constant.TIME_STAMP, "1700000000000");
                put.setHeader(Constant.NONCE, "n1");
                signs[i] = send(put, APP_SECRET).get(Constant.SIGN);
            }
            assertEquals(signs[0], signs[1], (String) bodies[1]);
        }
    }

    @Test
    void emptyAppSecretFailsTheRequest() {
        // The exception raised by the interceptor comes out of client.execute unchanged.
        assertThrows(IllegalArgumentException.class, () -> send(new HttpGet(uri()), ""));
    }

    @Test
    void verifyHeaderParamsNamesTheMissingHeader() {
        for (String missing : new String[] {Constant.APP_KEY, Constant.TIME_STAMP, Constant.SIGN, Constant.NONCE}) {
            SortedMap<String, String> params = new TreeMap<>();
            params.put(Constant.APP_KEY, APP_KEY);
            params.put(Constant.TIME_STAMP, "1700000000000");
            params.put(Constant.SIGN, "ABC");
            params.put(Constant.NONCE, "n1");
            // Exactly one of the four headers is dropped on each pass.
            params.remove(missing);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> SignUtils.verifyHeaderParams(params));
            assertTrue(e.getMessage().contains("[" + missing + "]"), e.getMessage());
        }
        SortedMap<String, String> replayed = new TreeMap<>();
        replayed.put(Constant.APP_KEY, APP_KEY);
        // A timestamp one hour in the past must be rejected even though all four headers are
        // present.
        replayed.put(Constant.TIME_STAMP, String.valueOf(System.currentTimeMillis() - 3600_000L));
        replayed.put(Constant.SIGN, "ABC");
        replayed.put(Constant.NONCE, "n1");
        assertThrows(IllegalArgumentException.class, () -> SignUtils.verifyHeaderParams(replayed), "an hour old");
    }

    @Test
    void handleUriQueryParamsDecodesAndSortsAndSkipsPartsWithoutValue() {
        SortedMap<String, String> params = new SignHttpRequestInterceptor(APP_KEY, APP_SECRET)
                .handleUriQueryParams(URI.create("http://h/p?z=1&name=a%20b&flag&a=&eq=1%3D2%261"));
        // Keys come out sorted. "flag" has no '=' and "a=" has an empty value, so both are
        // skipped. %20, %3D and %26 decode to a space, '=' and '&'.
        assertEquals("{eq=1=2&1, name=a b, z=1}", params.toString());
    }
}
