/*
 * Builds an HttpService from flags by deriving an OkHttp client from one shared base client. It
 * layers on an exception-wrapping interceptor, redirect and timeout settings, an optional proxy,
 * two header interceptors and optional deflate decoding. Network interceptors run in the order
 * they are added, so caller headers are appended first and the User-Agent, Cache-Control and
 * Accept-Encoding set then replaces any header of the same name. The optional TLS setup is applied
 * last, before the client is built.
 */
package com.melravo.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpServiceBuilder {

    /**
     * Every built service derives from this one client, so they share its connection pool and
     * threads.
     */
    private static final OkHttpClient CLIENT_INSTANCE = new OkHttpClient();

    public static HttpService build(boolean addNoCacheHeaders,
                                    boolean acceptAnySslCerts,
                                    boolean autoRedirect,
                                    String userAgent,
                                    int timeoutMs,
                                    String proxyHost,
                                    int proxyPort,
                                    boolean acceptDeflate,
                                    boolean acceptGZip,
                                    String[] additionalHeaderNames,
                                    String[] additionalHeaderValues) throws KeyManagementException, NoSuchAlgorithmException {

        OkHttpClient.Builder builder = CLIENT_INSTANCE.newBuilder();
        // Added first, so it is the outermost application interceptor: IOExceptions pass through,
        // and any other exception from later interceptors or the network stack reaches callers as
        // an IOExceptionWrapper.
        builder.addInterceptor(chain -> {
            try { return chain.proceed(chain.request()); }
            catch (IOException e) { throw e; }
            catch (Exception e) { throw new IOExceptionWrapper(e);}
        });
        // The same flag governs both plain redirects and redirects that switch between HTTP and
        // HTTPS.
        builder.followRedirects(autoRedirect);
        builder.followSslRedirects(autoRedirect);

        if(timeoutMs > 0){
            builder.callTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        }

        // A null host means no explicit proxy; when a host is given, proxyPort is used with it.
        if(null != proxyHost){
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }

        // The two arrays must be paired by index; an empty names array adds no interceptor.
        if(additionalHeaderNames.length > 0){
            builder.addNetworkInterceptor(new AddHeadersInterceptor(additionalHeaderNames, additionalHeaderValues));
        }

        List<String> compositeHeaderNames = new ArrayList<>();
        List<String> compositeHeaderValues = new ArrayList<>();

        if(userAgent != null){
            compositeHeaderNames.add("User-Agent");
            compositeHeaderValues.add(userAgent);
        }

        // Two separate Cache-Control lines are sent, one with no-cache and one with no-store.
        if(addNoCacheHeaders){
            compositeHeaderNames.add("Cache-Control");
            compositeHeaderValues.add("no-cache");
            compositeHeaderNames.add("Cache-Control");
            compositeHeaderValues.add("no-store");
        }

        // Accept-Encoding is always set, at least to identity, and because it is applied by a
        // network interceptor it replaces the value OkHttp would otherwise send.
        compositeHeaderNames.add("Accept-Encoding");
        compositeHeaderValues.add(getDecompressionHeader(acceptDeflate, acceptGZip));

        if(acceptDeflate){
            // okhttp only decompresses gzip transparently
            builder.addInterceptor(new DeflateDecompressionInterceptor());
        }

        // Added after AddHeadersInterceptor, so a caller header such as User-Agent is removed and
        // replaced by the value configured here.
        builder.addNetworkInterceptor(new OverrideHeadersInterceptor(compositeHeaderNames.toArray(new String[0]), compositeHeaderValues.toArray(new String[0])));

        if(acceptAnySslCerts){
            // Applied when the flag is set: see setToTrustAllHosts for what is installed.
            setToTrustAllHosts(builder);
        }

        return new HttpService(builder.build());
    }

    private static void setToTrustAllHosts(OkHttpClient.Builder okBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        // platform default trust manager, used with a TLSv1.2 context
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory load the platform's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // Wrapped so the method throws only the two checked exceptions that build declares.
            throw new KeyManagementException(e);
        }

        X509TrustManager trustManager = null;
        // The first X509 trust manager found is used for both the context and OkHttp's certificate
        // checks.
        for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
                break;
            }
        }
        if (trustManager == null) {
            throw new KeyManagementException("No X509TrustManager available");
        }

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, new TrustManager[]{trustManager},  new SecureRandom());

        // Create an ssl socket factory with the default trust manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // OkHttp needs the trust manager together with the factory to check certificate chains.
        okBuilder.sslSocketFactory(sslSocketFactory, trustManager);
    }

    /**
     * Maps the two flags to the Accept-Encoding value: both give gzip,deflate, neither gives
     * identity, and one alone gives just its own name.
     */
    private static String getDecompressionHeader(boolean deflate, boolean gzip){

        if(deflate && gzip){
            return "gzip,deflate";
        }
        if(!deflate && !gzip){
            return "identity";
        }
        if(deflate){
            return "deflate";
        }

        return "gzip";
    }
}
