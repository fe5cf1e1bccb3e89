/*
 * Fetches a URL as text and reports the outcome as a NetError instead of throwing. getString
 * checks connectivity through the static sContext, which must be set before the first call. When
 * no active network is connected it returns NO_NETWORK without opening a connection; otherwise it
 * sends a GET with the given headers and fills HttpOut.
 */
package com.galnorix.lianyun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class JMHttp
{
    public static Context sContext;

    public static class HttpOut
    {
        public JMError.NetError code;
        public String outStr;
    }

    /** A GET of url; code OK and the body in outStr when the server answers 200. */
    public HttpOut getString(String url, Map<String, String> headers)
    {
        HttpOut out = new HttpOut();
        NetworkInfo network = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
        {
            out.code = JMError.NetError.NO_NETWORK;
            return out;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null)
            {
                for (Map.Entry<String, String> header : headers.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Any final status but 200, including other 2xx codes, gives FAIL with outStr left
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                out.code = JMError.NetError.FAIL;
                return out;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                body.write(buffer, 0, n);
            }
            // Decoding once, after the last chunk, keeps a UTF-8 character intact when it is split
            // across two 4096-byte reads.
            out.outStr = body.toString("UTF-8");
            out.code = JMError.NetError.OK;
        } catch (SocketTimeoutException e)
        {
            // This catch must come before the IOException one, because SocketTimeoutException
            // extends IOException; either 10-second timeout ends here.
            out.code = JMError.NetError.TIME_OUT;
        } catch (IOException e)
        {
            out.code = JMError.NetError.FAIL;
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return out;
    }
}
