/*
 * Sends one HTTP POST per execute call and reports the outcome through the callback. execute
 * stores the request info and the callback in fields, then runs post on the calling thread. post
 * opens the connection, writes the UTF-8 body and reads the reply on 200. It then hands the code,
 * the text and the request's process object to onCompeleted.
 */
package com.valmeza.etas.utils;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class IfaaClientImpl implements IfaaClient {

    /**
     * Both values are in milliseconds, so connecting and each read may take up to one minute.
     */
    private final int CONNECT_TIMEOUT_MS = 60000;                              // 连接超时
    private final int READ_TIMEOUT_MS = 60000;                                 // socket超时
    private final boolean USE_CACHED = false;                                   // 不使用缓存
    private final boolean DO_INPUT = true;
    private final boolean DO_OUTPUT = true;

    private IfaaRequestBaseInfo ifaaRequestBaseInfo = null;
    private IfaaHttpCallback ifaaHTTPCallback;

    @Override
    public void execute(IfaaRequestBaseInfo ifaaRequestBaseInfo, IfaaHttpCallback ifaaHTTPCallback) {
        this.ifaaRequestBaseInfo = ifaaRequestBaseInfo;
        this.ifaaHTTPCallback = ifaaHTTPCallback;

        post();
    }


    /**
     * Returns null when the URL is malformed, the connection cannot be opened or TLS setup fails,
     * and logs only the message.
     */
    private HttpURLConnection openConnection(String url) {
        MyLog.info("------- url = " + url);
        HttpURLConnection httpURLConnection = null;
        try {
            URL reqUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) reqUrl.openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setUseCaches(USE_CACHED);
            httpURLConnection.setDoInput(DO_INPUT);
            httpURLConnection.setDoOutput(DO_OUTPUT);

            // For https URLs this builds a TLS context with MyTrustManager. It installs that
            // context and MyHostnameVerifier as the process-wide HttpsURLConnection defaults,
            // which reach every HTTPS connection that uses those defaults.
            if ("https".equalsIgnoreCase(reqUrl.getProtocol())) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new MyTrustManager[]{new MyTrustManager()}, new SecureRandom());

                HostnameVerifier hostnameVerifier = new MyHostnameVerifier();
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            }
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
            MyLog.error("IfaaClientImpl openConnection error:" + e.getMessage());
        }

        return httpURLConnection;
    }


    private void post() {
        StringBuilder returnData = new StringBuilder();
        HttpURLConnection connection = null;
        // Starts as 404, so the callback receives that code if anything fails before the server
        // answers.
        int responseCode = HttpURLConnection.HTTP_NOT_FOUND;
        try {
            connection = openConnection(ifaaRequestBaseInfo.getUrl());
            connection.setRequestMethod("POST");
            // Content-Length is the UTF-8 byte count, not the character count: "中" is one
            // character but three bytes.
            byte[] body = ifaaRequestBaseInfo.getSentData().getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.setRequestProperty("content-type", "application/xml");
            connection.setRequestProperty("Charset", "UTF-8");

            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.flush();
            out.close();
            responseCode = connection.getResponseCode();
            String line;
            // Only a 200 reply is read, so any other code reaches the callback with an empty body.
            // readLine drops line breaks, so a reply of "a\nb" arrives as "ab".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = bufferedReader.readLine()) != null) {
                    returnData.append(line);
                }
                bufferedReader.close();
            }
        } catch (Exception e) {
            MyLog.error("IfaaClientImpl post error" + e);
            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
            returnData.append(e.getMessage());
        } finally {
            // Runs on every path, so the callback fires once per execute, even after an exception.
            ifaaHTTPCallback.onCompeleted(responseCode, returnData.toString(), ifaaRequestBaseInfo.getIfaaProcess());
        }
    }

}
