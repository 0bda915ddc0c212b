/*
 * Fetches the body of a URL as text through a blocking HTTP GET on the calling thread, with or
 * without Basic authentication.
 */
package com.alnofen.callr;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {

    /**
     * Reads the response line by line and adds a newline after each one, the last included; any
     * exception, such as a bad URL or an error status, is printed and gives null.
     */
    public static String getData(String uri) {
        BufferedReader reader = null;
        try {

            URL url = new URL(uri);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while((line = reader.readLine()) != null)
            {
                // Append data from server to a string.
                sb.append(line + "\n");
            }
            //return the data.
            return sb.toString();

        } catch (Exception e) {
            // error getting the data.

            e.printStackTrace();
        }
        finally {
            // Closes the reader on every path once it was opened; a failure before that leaves it
            // null.
            if(reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same as the one-argument form, but sends an Authorization header built from the credentials.
     */
    public static String getData(String uri, String username, String password) {
        BufferedReader reader = null;

        // Bytes of "username:password" in the platform default charset.
        byte[] loginBytes = (username + ":" + password).getBytes();
        // NO_WRAP keeps the Base64 text on one line, since a line break inside the header value
        // would break it.
        StringBuilder loginBuilder = new StringBuilder()
                .append("Basic ")
                .append(Base64.encodeToString(loginBytes, Base64.NO_WRAP));

        try {
            URL url = new URL(uri);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.addRequestProperty("Authorization", loginBuilder.toString());
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while((line = reader.readLine()) != null)
            {
                // Append data from server to a string.
                sb.append(line + "\n");
            }
            //return the data.
            return sb.toString();

        } catch (Exception e) {
            // error getting the data.

            e.printStackTrace();
        }
        finally {
            if(reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
