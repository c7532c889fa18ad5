/*
 * Downloads the store's web page for a package and turns its genre links into category names.
 * findAppCategory builds the URL, selects every anchor with itemprop=genre, and normalises each
 * text. A failure leaves the result null, or partly filled if it happens inside the loop, and
 * records the exception text in mCommunicationError. getCommunicationError reads that value, so
 * read it right after the call that set it.
 */
package com.obnelia.categorizer.Utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class JSoupCategorizing {
    /**
     * This is matched as a substring of the exception text, not as a parsed HTTP status.
     */
    public static String APP_NOT_FOUND = "404";
    private static final String sAppData_Web_Service_URL = "https://play.google.com/store/apps/details?id=";
    private static final String sLanguage_Web_Service_URL = "&hl=";

    private String mCountry;
    private String mLanguageISO2;
    private String mCommunicationError;

    public JSoupCategorizing(String languageISO2, String country) {
        mLanguageISO2 = languageISO2;
        mCountry = country;
    }

    public String[] findAppCategory(String packageName) {
        String[] categories = null;
        // It is reset on each call, so an error from an earlier call is not reported again.
        mCommunicationError = null;

        try {

            // The base URL can be overridden by the system property categorizer.store.url. For
            // example, language "en", country "US" and package "a.b" give base + "a.b&hl=en_US".
            String urlString = System.getProperty("categorizer.store.url", sAppData_Web_Service_URL) + packageName + sLanguage_Web_Service_URL +
                    mLanguageISO2 + "_" + mCountry;
            Document doc = Jsoup.connect(urlString).get();
            Elements searchForElements = doc.select("a[itemprop=genre]");
            if (searchForElements != null) {
                // Both arrays are sized to the number of genre links, so a page with none gives an
                // empty array rather than null.
                String[] genreTexts = new String[searchForElements.size()];
                categories = new String[searchForElements.size()];
                for (int i = 0; i < searchForElements.size(); i++) {
                    genreTexts[i] = searchForElements.get(i).text();

                    // Any game category is replaced by the localized "Games" string.
                    if (searchForElements.get(i).attr("href").contains("GAME")) {
                        categories[i] = Utils.getGamesStringForLanguage(mLanguageISO2);
                    }else{

                        // Uniformise categories.
                        String andLanguage = Utils.getAndStringForLanguage(mLanguageISO2);

                        // replace "&" with the word "and" of the target language.
                        categories[i] = genreTexts[i].replace("&", andLanguage);
                        // Uppercase the first letter of the first word, lowercase the first letter of the others.
                        String words[] = categories[i].split(" ");
                        // Example: with "and" as the joining word, "Music & Audio" becomes "Music
                        // and Audio". It is then split into Music, and, Audio and rebuilt as
                        // "Music and audio".
                        categories[i] = "";
                        for (int j = 0; j < words.length; j++) {
                            char wantedFirstCharacter = words[j].charAt(0);
                            // Words that start with a digit or a symbol are kept as they are.
                            if (Character.isLetter(wantedFirstCharacter)) {
                                if (j == 0) {
                                    words[j] = words[j].replaceFirst(Character.
                                                    toString(wantedFirstCharacter),
                                            Character.toString(Character.
                                                    toUpperCase(wantedFirstCharacter)));
                                }else {
                                    words[j] = words[j].replaceFirst(Character.
                                                    toString(wantedFirstCharacter),
                                            Character.toString(Character.
                                                    toLowerCase(wantedFirstCharacter)));
                                }
                            }
                            // The words are rejoined with single spaces and no trailing space.
                            categories[i] += words[j];
                            if (j + 1 < words.length) {
                                categories[i] += " ";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An app missing from the store gives an HTTP 404, which is not reported as a communication error.
            if (! e.toString().contains(APP_NOT_FOUND)) {
                // Other failures, such as no network, a timeout or a parse error, are logged and
                // kept for getCommunicationError.
                e.printStackTrace();
                mCommunicationError = e.toString();
            }
        }
        // The result is null when the download fails before any genre is read.
        return categories;
    }

    public String getCommunicationError() {
        return mCommunicationError;
    }
}
