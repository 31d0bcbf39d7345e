package com.melravo.http;

import java.io.IOException;
import java.util.zip.Inflater;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.InflaterSource;
import okio.Okio;

/**
 * Inflates responses marked Content-Encoding: deflate and removes that header, so callers read
 * plain bytes.
 */
public class DeflateDecompressionInterceptor implements Interceptor {

    private static final String CONTENT_ENCODING_HEADER_NAME = "Content-Encoding";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());

        if (response.headers(CONTENT_ENCODING_HEADER_NAME).contains("deflate")) {

            // The inflated length is unknown: the compressed one would cut or fail the read.
            long contentLength = -1;

            // HTTP deflate is zlib data, with its header and checksum.
            InflaterSource inflatingSource = new InflaterSource(response.body().source(), new Inflater());
            Headers strippedHeaders = response.headers().newBuilder().removeAll(CONTENT_ENCODING_HEADER_NAME).build();

            return response.newBuilder().headers(strippedHeaders).body(ResponseBody.create(Okio.buffer(inflatingSource), response.body().contentType(), contentLength)).build();
        }

        return response;
    }
}
