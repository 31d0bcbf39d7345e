/*
 * Network interceptor that forces a fixed set of headers onto each request. It groups the parallel
 * name and value arrays by name, keeping values in input order, then for each name removes every
 * existing header of that name and adds the grouped values. For example, two Cache-Control entries
 * with no-cache and no-store replace any existing Cache-Control with exactly those two lines.
 */
package com.melravo.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OverrideHeadersInterceptor implements Interceptor {

    private final String[] headerNames;
    private final String[] headerValues;

    public OverrideHeadersInterceptor(String[] headerNames, String[] headerValues) {

        this.headerNames = headerNames;
        this.headerValues = headerValues;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // The grouping is rebuilt on every call from the same arrays; names are grouped by exact
        // string match.
        final Map<String, ArrayList<String>> headersMap = new HashMap<>();

        for (int i = 0; i < this.headerNames.length; i++) {

            if(!headersMap.containsKey(this.headerNames[i])){
                ArrayList<String> headerList = new ArrayList<>();
                headerList.add(this.headerValues[i]);
                headersMap.put(this.headerNames[i], headerList);
            }
            else {
                headersMap.get(this.headerNames[i]).add(this.headerValues[i]);
            }
        }

        Request.Builder builder = chain.request().newBuilder();
        // HashMap order makes the order between different names arbitrary; only values within one
        // name keep their order.
        for (String headerName : headersMap.keySet()) {

            // Removing first is what makes this an override instead of an append.
            builder.removeHeader(headerName);

            for (String headerValue : headersMap.get(headerName)) {
                builder.addHeader(headerName, headerValue);
            }
        }

        return chain.proceed(builder.build());
    }
}
