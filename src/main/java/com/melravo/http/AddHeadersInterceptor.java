/*
 * Network interceptor that appends a fixed list of headers to each request, pairing name i with
 * value i.
 */
package com.melravo.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeadersInterceptor implements Interceptor {
    private final String[] headerNames;
    private final String[] headerValues;

    public AddHeadersInterceptor(String[] headerNames, String[] headerValues) {

        this.headerNames = headerNames;
        this.headerValues = headerValues;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        // Values are read by the same index as names, so the value array must be at least as long;
        // addHeader keeps any existing header of the same name.
        for (int i = 0; i < this.headerNames.length; i++) {
            builder.addHeader(this.headerNames[i], this.headerValues[i]);
        }
        return chain.proceed(builder.build());
    }
}
