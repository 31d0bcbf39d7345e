/*
 * Exercises HttpServiceBuilder and HttpService against a local MockWebServer. It checks both what
 * reaches the server (headers, encodings, bodies, the proxy request line) and what HttpResponse
 * gives back (status, headers, and content as a string, bytes or chunks). The server is started
 * before and shut down after every test, and each enqueued MockResponse answers exactly one
 * request in order, so a test enqueues one response per request and two for a followed redirect.
 * Builder arguments are positional; the service helper fixes all but the redirect, deflate and
 * gzip flags.
 */
package com.melravo.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpServiceTest {

    /**
     * Empty key and value arrays send no extra headers.
     */
    private static final String[] NONE = new String[0];
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static HttpService service(boolean autoRedirect, boolean acceptDeflate, boolean acceptGZip) throws Exception {
        // The first flag is false, so no Cache-Control is added; there is no user agent, proxy or
        // extra header.
        return HttpServiceBuilder.build(false, false, autoRedirect, null, 0, null, 0, acceptDeflate, acceptGZip, NONE, NONE);
    }

    private HttpResponse get(HttpService service) throws IOException {
        // A fifth argument of 0 and a null content type, charset and body give a plain GET;
        // failuresAreIOExceptions passes 200 there to make a slow body fail.
        return service.getResponse(server.url("/").toString(), "GET", NONE, NONE, 0, null, null, null);
    }

    @Test
    public void serverSeesBuilderAndRequestHeaders() throws Exception {
        server.enqueue(new MockResponse());
        // The first flag set to true sends Cache-Control no-cache and no-store in place of the
        // added max-age=60; with deflate off and gzip on, Accept-Encoding is gzip.
        HttpService service = HttpServiceBuilder.build(true, false, true, "PluginAgent", 0, null, 0, false, true,
                new String[] {"X-Added", "Cache-Control"}, new String[] {"added", "max-age=60"});
        service.getResponse(server.url("/").toString(), "GET", new String[] {"X-Request"}, new String[] {"per-request"}, 0, null, null, null).close();

        RecordedRequest request = server.takeRequest();
        assertEquals("PluginAgent", request.getHeader("User-Agent"));
        assertEquals(Arrays.asList("no-cache", "no-store"), request.getHeaders().values("Cache-Control"));
        assertEquals("added", request.getHeader("X-Added"));
        // Builder headers and per-request headers are both sent.
        assertEquals("per-request", request.getHeader("X-Request"));
        assertEquals("gzip", request.getHeader("Accept-Encoding"));

        // The deflate and gzip flags map to identity, deflate, and gzip,deflate; gzip alone was
        // checked above.
        boolean[][] flags = {{false, false}, {true, false}, {true, true}};
        String[] expected = {"identity", "deflate", "gzip,deflate"};
        for (int i = 0; i < flags.length; i++) {
            server.enqueue(new MockResponse());
            get(service(true, flags[i][0], flags[i][1])).close();
            request = server.takeRequest();
            assertEquals(expected[i], request.getHeader("Accept-Encoding"));
            // The helper's first flag is false, so no Cache-Control header goes out.
            assertNull(request.getHeader("Cache-Control"));
        }
    }

    @Test
    public void bodiesGoWithTheirContentType() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpService service = service(true, false, false);
        // A lowercase method name is accepted, and type and charset are joined as
        // type;charset=charset.
        service.getResponse(server.url("/").toString(), "post", NONE, NONE, 0, "application/json", "utf-8",
                "{\"score\":1}".getBytes(StandardCharsets.UTF_8)).close();
        // A PUT with a null body still goes out, with zero body bytes.
        service.getResponse(server.url("/").toString(), "PUT", NONE, NONE, 0, "application/json", "utf-8", null).close();

        RecordedRequest post = server.takeRequest();
        assertEquals("application/json;charset=utf-8", post.getHeader("Content-Type"));
        assertEquals("{\"score\":1}", post.getBody().readUtf8());
        RecordedRequest put = server.takeRequest();
        assertEquals(0, put.getBodySize());
    }

    @Test
    public void responseReadsAsStringBytesAndChunksWithAllHeaders() throws Exception {
        // 20000 bytes exceed two 8192-byte chunks, so readNext must loop at least three times.
        byte[] large = new byte[20000];
        Arrays.fill(large, (byte) 'x');
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created").addHeader("X-Multi", "a").addHeader("X-Multi", "b"));
        server.enqueue(new MockResponse().setBody("bytes"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(large)));
        HttpService service = service(true, false, false);

        HttpResponse response = get(service);
        assertEquals(201, response.getStatusCode());
        assertEquals("created", response.readContentAsString());
        String[] keys = response.getHeaderKeys();
        String[] values = response.getHeaderValues();
        // Keys come back lowercased, and a repeated header keeps one entry per value, aligned by
        // index.
        int first = Arrays.asList(keys).indexOf("x-multi");
        assertEquals(Arrays.asList("x-multi", "x-multi"), Arrays.asList(keys).subList(first, first + 2));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(values).subList(first, first + 2));
        response.close();

        response = get(service);
        assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), response.readContentAsBytes());
        response.close();

        response = get(service);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // readNext gives null once the body is exhausted.
        for (byte[] chunk = response.readNext(); chunk != null; chunk = response.readNext()) {
            assertTrue(chunk.length <= 8192);
            chunks.write(chunk);
        }
        assertArrayEquals(large, chunks.toByteArray());
        response.close();
    }

    @Test
    public void compressedAnswersReadAsPlainText() throws Exception {
        byte[] plain = "plain text".getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] deflated = new byte[100];
        // Deflater's default output is zlib-wrapped; 10 input bytes fit easily in 100, and deflate
        // returns how many bytes were written.
        Buffer deflatedBody = new Buffer().write(deflated, 0, deflater.deflate(deflated));
        Buffer gzippedBody = new Buffer();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzippedBody.outputStream())) {
            gzip.write(plain);
        }
        // Sending drains a Buffer, so the first deflate response gets a clone.
        server.enqueue(new MockResponse().setBody(deflatedBody.clone()).addHeader("Content-Encoding", "deflate"));
        server.enqueue(new MockResponse().setBody(deflatedBody).addHeader("Content-Encoding", "deflate"));
        server.enqueue(new MockResponse().setBody(gzippedBody).addHeader("Content-Encoding", "gzip"));
        HttpService service = service(true, true, true);

        // Both encodings are decoded before reading, whether the body is read as a string or as
        // bytes.
        assertEquals("plain text", get(service).readContentAsString());
        assertArrayEquals(plain, get(service).readContentAsBytes());
        assertEquals("plain text", get(service).readContentAsString());
    }

    @Test
    public void redirectsAreFollowedOnlyWhenAsked() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
        server.enqueue(new MockResponse().setBody("next"));
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));

        // Following the redirect uses two queued responses; the second service returns the 302
        // itself, hence three requests.
        assertEquals("next", get(service(true, false, false)).readContentAsString());
        assertEquals(302, get(service(false, false, false)).getStatusCode());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void requestsGoThroughTheProxy() throws Exception {
        server.enqueue(new MockResponse().setBody("proxied"));
        // Proxy host and port are the sixth and seventh arguments; plugin.test is under the
        // reserved .test name, so the answer can only come from the proxy.
        HttpService service = HttpServiceBuilder.build(false, false, true, null, 0, server.getHostName(), server.getPort(), false, false, NONE, NONE);
        assertEquals("proxied", service.getResponse("http://plugin.test/path", "GET", NONE, NONE, 0, null, null, null).readContentAsString());
        // Through a proxy, the request line carries the absolute URL.
        assertEquals("GET http://plugin.test/path HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void failuresAreIOExceptions() throws Exception {
        server.enqueue(new MockResponse().setBody("slow").setBodyDelay(2, TimeUnit.SECONDS));
        HttpService service = service(true, false, false);
        // A value of 200 against a 2-second body delay makes the read fail with an IOException.
        assertThrows(IOException.class, () -> service.getResponse(server.url("/").toString(), "GET", NONE, NONE, 200, null, null, null).readContentAsString());

        // build accepts a header value with a line break; the value is rejected only when a
        // request is made, as an IOExceptionWrapper wrapping IllegalArgumentException.
        HttpService badHeader = HttpServiceBuilder.build(false, false, true, null, 0, null, 0, false, false, new String[] {"X-Bad"}, new String[] {"line\nbreak"});
        IOExceptionWrapper wrapped = assertThrows(IOExceptionWrapper.class, () -> get(badHeader));
        assertTrue(wrapped.getCause() instanceof IllegalArgumentException);
    }
}
