/*
 * Sends one POST request listing app ids and a language code, then hands the response body to
 * AppDetailsDataJSONParser and returns its map from app id to details. The last failure of a call
 * is kept in mCommunicationError, which is reset at the start of each call, so
 * getCommunicationError must be read after getAppsDetailsData on the same instance.
 */
package com.obnelia.categorizer.AppDetailsWithParsing;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class AppDetailsParsingMediator {

    /**
     * Default endpoint, used unless the categorizer.details.url system property is set when the
     * request is made.
     */
    private static final String sAppData_Web_Service_URL = "https://gplaystore.p.rapidapi.com/applicationDetails";
    private String mLanguageISO2;
    private String mCommunicationError;

    public AppDetailsParsingMediator(String languageISO2){
        this.mLanguageISO2 = languageISO2;
    }

    public HashMap<String, AppDetailsDataForParsing> getAppsDetailsData(List<Pair<String, String>> namesAndIds, int timeoutRead, int connectionTimeOut){
        HashMap<String, AppDetailsDataForParsing> detailsByAppId = new HashMap<String, AppDetailsDataForParsing>();

        mCommunicationError = null;

        // Create URL
        URL endpoint = null;
        try {
            // The system property is read on every call, so changing it affects later requests.
            endpoint = new URL(System.getProperty("categorizer.details.url", sAppData_Web_Service_URL));

            HttpURLConnection myConnection =
                    (HttpURLConnection) endpoint.openConnection();
            myConnection.setReadTimeout(timeoutRead /* milliseconds */);
            myConnection.setConnectTimeout(connectionTimeOut /* milliseconds */);
            myConnection.setRequestMethod("POST");
            myConnection.setDoInput(true);
            myConnection.setDoOutput(true);
            myConnection.setRequestProperty("X-Rapidapi-Key", "YOUR_RAPIDAPI_KEY");
            myConnection.setRequestProperty("Content-Type","application/json");
            myConnection.setRequestProperty("Accept", "application/json");
            // Builds the body by hand: lang "fr" with ids "a.b" and "c.d" gives
            // {"lang":"fr","ids":["a.b","c.d"]}. Only the first element of each pair is sent.
            String appIdsContainer = "{\"lang\":\"" + mLanguageISO2 + "\",\"ids\":[";
            for (int i = 0; i < namesAndIds.size(); i++){
                if (i > 0){
                    appIdsContainer += ",";
                }
                appIdsContainer += "\"" + namesAndIds.get(i).first + "\"";
            }

            appIdsContainer += "]}";
            DataOutputStream os = new DataOutputStream(myConnection.getOutputStream());

            os.writeBytes(appIdsContainer);

            os.flush();
            os.close();
            myConnection.connect();
            // A status above 299 records "error" first; for 4xx and 5xx, getInputStream then
            // throws, and the catch replaces this with the exception text.
            if (myConnection.getResponseCode() > 299){
                mCommunicationError = "error";
            }
            // Convert Stream to JSON
            try {
                BufferedInputStream in = new BufferedInputStream(myConnection.getInputStream());

                AppDetailsDataJSONParser appDetailsDataJSONParser = new AppDetailsDataJSONParser(mLanguageISO2);
                detailsByAppId = appDetailsDataJSONParser.parseJsonStream(in);

            } finally {
                myConnection.disconnect();
            }
        } catch (IOException e){
            // If any step throws, the empty map created at the start is returned; a successful
            // parse can still return null.
            e.printStackTrace();
            mCommunicationError = e.toString();
        }

        return detailsByAppId;
    }

    public String getCommunicationError() {
        return mCommunicationError;
    }
}
