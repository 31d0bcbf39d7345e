/*
 * Wraps a finished OkHttp response for callers that want plain arrays. The constructor flattens
 * the header multimap into two parallel lists, so key i pairs with value i and a repeated header
 * yields one pair per value. The body can be read once, whole as a string or bytes, or piece by
 * piece through readNext; close releases the response.
 */
package com.melravo.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class HttpResponse {

    private static final int BUFFER_SIZE = 8192;

    private final Response response;
    private byte[] readStreamBuffer;
    private InputStream contentStream;
    private final List<String> headerNames = new ArrayList<>();
    private final List<String> headerValues = new ArrayList<>();

    public HttpResponse(Response okHttpResponse){
        this.response = okHttpResponse;
        // flatten the headers map into parallel lists of keys and values
        Map<String, List<String>> headersMap = okHttpResponse.headers().toMultimap();
        for(Map.Entry<String, List<String>> header : headersMap.entrySet()){
            for(String value : header.getValue()){
                headerNames.add(header.getKey());
                headerValues.add(value);
            }
        }
    }

    public int getStatusCode(){
        return this.response.code();
    }

    public String readContentAsString()throws IOException {
        return this.response.body().string();
    }

    /**
     * read content as byte array
     *
     * @return the content of the body
     * @throws IOException
     */
    public byte[] readContentAsBytes() throws IOException {
        // The body is one-shot: after this, readContentAsString or readNext has nothing left to
        // read.
        return this.response.body().bytes();
    }

    /**
     * read content in chunks
     *
     * @return bytes that were read or null if we are done
     * @throws IOException
     */
    public byte[] readNext() throws IOException {
        // The stream and buffer are opened lazily on the first call and reused by later calls.
        if(null == readStreamBuffer){
            readStreamBuffer = new byte[BUFFER_SIZE];
            contentStream = this.response.body().byteStream();
        }
        // A read may return fewer than 8192 bytes; a 20000-byte body comes back as at least three
        // chunks, the last holding the remainder.
        int bytesRead = contentStream.read(readStreamBuffer,0,BUFFER_SIZE);
        if(bytesRead > 0){
            // A right-sized copy is returned because the shared buffer is overwritten on the next
            // call.
            byte[] bytesToReturn = new byte[bytesRead];
            System.arraycopy(readStreamBuffer,0,bytesToReturn,0,bytesRead);
            return bytesToReturn;
        }
        // The stream returns -1 at the end of the body, which ends the sequence with null.
        return null;
    }

    public String [] getHeaderKeys(){
        return this.headerNames.toArray(new String[0]);
    }

    public String [] getHeaderValues(){
        return this.headerValues.toArray(new String[0]);
    }

    public void close(){
        this.response.close();
    }
}
