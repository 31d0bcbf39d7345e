/*
 * Runs one blocking HTTP request on a shared OkHttp client and wraps the result in HttpResponse.
 * getResponse builds the request from the method, payload and parallel header arrays, and
 * getClient swaps in a derived client only when a per-call timeout is given.
 */
package com.melravo.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpService {

    private OkHttpClient client;

    public HttpService(OkHttpClient client) {
        this.client = client;
    }

    public HttpResponse getResponse(String url,
                                    String httpMethod,
                                    String[] additionalRequestHeaderNames,
                                    String[] additionalRequestHeaderValues,
                                    int timeoutMS,
                                    String mimeType,
                                    String encoding,
                                    byte[] payload) throws IOException {

        OkHttpClient clientToUse = getClient(timeoutMS);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        // Only POST, PUT and PATCH (any case) get a body: a null payload becomes an empty body
        // with no media type, otherwise the type is built as mimeType;charset=encoding, such as
        // application/json;charset=utf-8. Every other method gets a null body.
        requestBuilder.method(httpMethod,
                (httpMethod.compareToIgnoreCase("POST") == 0 ||
                        httpMethod.compareToIgnoreCase("PUT") == 0 ||
                        httpMethod.compareToIgnoreCase("PATCH") == 0) ?
                        (payload == null) ? RequestBody.create(new byte[0]) :
                                RequestBody.create(payload, MediaType.parse(String.format("%s;charset=%s", mimeType, encoding))) : null);

        // Names and values are paired by index; added headers sit alongside any that interceptors
        // add later.
        for (int i = 0; i < additionalRequestHeaderNames.length; i++) {
            requestBuilder.addHeader(additionalRequestHeaderNames[i], additionalRequestHeaderValues[i]);
        }

        Call requestCall = clientToUse.newCall(requestBuilder.build());
        // execute blocks until the response headers arrive; a network failure throws IOException,
        // while an error status is still returned as a normal response.
        Response response = requestCall.execute();

        return new HttpResponse(response);
    }

    private OkHttpClient getClient(int timeoutMS){

        OkHttpClient finalClient;
        // override call timeout in case we've got a specific timeout for this request
        if(timeoutMS > 0){
            // newBuilder keeps the base client's settings and connection pool and changes only the
            // call timeout.
            finalClient = this.client.newBuilder()
                    .callTimeout(timeoutMS, TimeUnit.MILLISECONDS)
                    .build();
        }
        else {
            // A zero or negative timeout leaves whatever timeout the base client already has.
            finalClient = this.client;
        }

        return finalClient;
    }
}
