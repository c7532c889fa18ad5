/*
 * Reads a JSON object whose keys are app ids and whose values are detail objects or plain strings,
 * and turns it into a map from app id to AppDetailsDataForParsing carrying at most one category.
 * parseJsonStream wraps the bytes in a UTF-8 reader, parseAppDetailsResults closes that reader
 * whatever happens, and parseAppDetailsMessage walks the top-level entries, calling parseAppData
 * on each detail object. The language code given to the constructor decides, in both parseAppData
 * and parseAppDetailsMessage, whether the localized "category" field or the "storeCategory" field
 * is used. For six languages the listed game subcategories are folded into one umbrella word per
 * language.
 */
package com.obnelia.categorizer.AppDetailsWithParsing;

import android.util.JsonReader;
import android.util.JsonToken;

import com.obnelia.categorizer.Utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no state apart from the language code, so one instance can parse several streams, but all
 * of them are read under the same language rule; parsing for another language needs a new
 * instance.
 */
public class AppDetailsDataJSONParser {
    /**
     * Compared with Utils.defaultLanguage, with Locale constants and with Utils two-letter
     * constants for every app entry and every detail field; a null value would make the first
     * equalsIgnoreCase call throw NullPointerException, so callers must pass a non-null code.
     */
    private  String mLanguageISO2;

    /**
     * Stores the code exactly as given, with no trimming or case folding.
     */
    public AppDetailsDataJSONParser(String languageISO2){
        this.mLanguageISO2 = languageISO2;
    }

    //Parsing JSON stream

        public HashMap<String,AppDetailsDataForParsing> parseJsonStream(InputStream in) throws IOException {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Delegates to the reader-based entry point, which also closes the reader, so the
            // caller's stream is closed when this returns or throws.
            return parseAppDetailsResults(reader);
        }

        /**
         * Returns null, not an empty map, when peek reports END_OBJECT as the first token;
         * otherwise it returns whatever parseAppDetailsMessage builds, which is never null.
         * Callers therefore have to cope with a null result as well as an empty map.
         */
        public HashMap<String,AppDetailsDataForParsing> parseAppDetailsResults(JsonReader reader) throws IOException {
            try {
                if(reader.peek() == JsonToken.END_OBJECT){
                    return null;
                } else {
                    return parseAppDetailsMessage(reader);
                }
            } finally {
                // The finally runs on success and on exception, so the reader and the stream
                // beneath it are released even when parsing throws; if close itself throws, that
                // exception replaces any earlier one, as Java finally semantics dictate.
                reader.close();
            }
        }

        /**
         * Consumes one JSON object and returns a map with one entry per app id key. Detail objects
         * yield an AppDetailsDataForParsing, string values yield a null map value, and JSON null
         * values yield no entry at all, so containsKey and get tell the three cases apart.
         */
        public HashMap<String,AppDetailsDataForParsing> parseAppDetailsMessage(JsonReader reader) throws IOException {
            // A fresh map for each call; HashMap accepts the null values stored for string replies
            // further down.
            HashMap<String, AppDetailsDataForParsing> detailsByAppId = new HashMap<>();
            // Throws IllegalStateException unless the next token opens an object, so the top-level
            // JSON must be an object keyed by app id.
            reader.beginObject();
            try {
                // Each pass must consume exactly one name and its whole value; otherwise the next
                // nextName call would land on a value token and throw.
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        reader.skipValue();
                        continue;
                    }
                    // The key is used as is. If an id appears twice, the later entry overwrites
                    // the earlier one because HashMap.put replaces the existing value.
                    String appId = reader.nextName();
                    // Starts as an empty string, not null. If the language passes the localized
                    // test but matches none of the six language branches, this empty string is
                    // what ends up stored as the category.
                    String categoryToReturn = "";
                    // Only object values are parsed as details; every other token type falls to
                    // the else branch at the end of the loop.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        // parseAppData applies the same language test as the branch below, so
                        // appDetails holds "category" or "storeCategory" (or neither, if the field
                        // was missing or null) but never both, and the lookup below always asks
                        // for the key that could have been stored.
                        HashMap<String, Object> appDetails = parseAppData(reader);
                        // Created before the language branch so that every object reply produces a
                        // non-null entry, whether or not a category is found.
                        AppDetailsDataForParsing appDetailsDataForParsing = new AppDetailsDataForParsing();

                        //In case that store language is english or not a category's known the tag will come from store. We'll fill the level one with this tag
                        if (!mLanguageISO2.equalsIgnoreCase(Utils.defaultLanguage) && Utils.isISO3LanguageSupportedForCategories(Utils.GetFromISO2ToISO3Lang(mLanguageISO2))) {
                            // Locale.FRENCH.toString() is "fr". The raw localized category is
                            // taken first, so any name not in the list below passes through
                            // unchanged; only the listed names are replaced by "Jeux". Example:
                            // "Action" or "ARCADE" becomes "Jeux", while a name outside the list
                            // is stored exactly as the service sent it.
                            if (mLanguageISO2.equalsIgnoreCase(Locale.FRENCH.toString())) {
                                // The cast holds because parseAppData stores only strings from
                                // nextString; a missing key gives null, which skips the mapping
                                // and later leaves the categories unset.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn){
                                    // equalsIgnoreCase makes each match case-insensitive, so a
                                    // listed value in any letter case is replaced by the exact
                                    // spelling on the right; the first matching branch wins and
                                    // the later ones are not tested.
                                    if (categoryToReturn.equalsIgnoreCase("Jeux")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Action")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Aventure")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cartes")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casino")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Culture g\u00e9n\u00e9rale")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("\u00c9ducatif")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux de courses")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux de r\u00f4les")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux de soci\u00e9t\u00e9")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux grand public")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux litt\u00e9raires")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Musique")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("R\u00e9flexion")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simulation")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sport")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Strat\u00e9gie")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casse-t\u00eate")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jeux de mots")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Questions")) {
                                        categoryToReturn = "Jeux";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sports")) {
                                        categoryToReturn = "Jeux";
                                    }
                                }
                            } else if (mLanguageISO2.equalsIgnoreCase(Locale.GERMAN.toString())) {
                                // Same pattern for "de" (Locale.GERMAN): the listed subcategories
                                // collapse to "Spiele", and any other value is kept as received.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn){
                                    if (categoryToReturn.equalsIgnoreCase("Abenteuer")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Action")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Brettspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casino")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Geduldsspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Gelegenheitsspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Kartenspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Lernspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Musik")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Quizspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Rennsport")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Rollenspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simulation")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sportspiele")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Strategie")) {
                                        categoryToReturn = "Spiele";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Wortr\u00e4tsel")) {
                                        categoryToReturn = "Spiele";
                                    }
                                }
                            } else if (mLanguageISO2.equalsIgnoreCase(Utils.ROMANIAN_ISO_2_TWO_LETTERS)) {
                                // Branch keyed on Utils.ROMANIAN_ISO_2_TWO_LETTERS; the listed
                                // names collapse to "Jocuri", and unlisted ones pass through
                                // unchanged.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn){
                                    if (categoryToReturn.equalsIgnoreCase("Ac\u021biune")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Aventur\u0103")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cazinou")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("C\u0103r\u021bi de joc")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cultur\u0103 general\u0103")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Curse de ma\u015fini")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cuvinte")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Educa\u021bionale")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jocuri de rol")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jocuri obi\u0219nuite")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Jocuri pe tabl\u0103")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Muzic\u0103")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Puzzle")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simulare")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sport")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Strategie")) {
                                        categoryToReturn = "Jocuri";
                                    }
                                }
                            } else if (mLanguageISO2.equalsIgnoreCase(Utils.SPANISH_ISO_2_TWO_LETTERS)) {
                                // Branch keyed on Utils.SPANISH_ISO_2_TWO_LETTERS; everything
                                // listed becomes "Juegos". The list holds several wordings of the
                                // same idea, such as "Educativo" and "Educativos" or "Deportes"
                                // and "Juegos de deportes", so each wording the service returns is
                                // folded into the same word.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn){
                                    if (categoryToReturn.equalsIgnoreCase("Acci\u00f3n")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Aventura")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Carreras")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cartas")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casino")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casual")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Deportes")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Educativo")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Estrategia")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Juegos de mesa")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Juegos de rol")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("M\u00fasica")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Palabras")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Preguntas y respuestas")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Puzles")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simulaci\u00f3n")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Educativos")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Juegos de deportes")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Juegos de palabras")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Juegos de ocasionales")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Rompecabezas")) {
                                        categoryToReturn = "Juegos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sala de juegos")) {
                                        categoryToReturn = "Juegos";
                                    }
                                }
                            } else if (mLanguageISO2.equalsIgnoreCase(Locale.ITALIAN.toString())) {
                                // Italian branch ("it" from Locale.ITALIAN); the listed names
                                // collapse to "Giochi", and others are kept.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn){
                                    if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Avventura")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Azione")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Carte")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casin\u00f2")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casual")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Corse")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cultura generale")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Da tavolo")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Educativi")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Giochi basati sulle parole")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Giochi di ruolo")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Musica")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Rompicapi")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simulazione")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Sport")) {
                                        categoryToReturn = "Giochi";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Strategia")) {
                                        categoryToReturn = "Giochi";
                                    }
                                }
                            } else if (mLanguageISO2.equalsIgnoreCase(Utils.PORTUGUESE_ISO_2_TWO_LETTERS)) {
                                // Branch keyed on Utils.PORTUGUESE_ISO_2_TWO_LETTERS; everything
                                // listed becomes "Jogos". Spelling pairs such as "Casino" and
                                // "Cassino", "Corridas" and "Corrida", "Palavra" and "Palavras",
                                // and "Arcada" and "Arcade" are all listed, so either form is
                                // folded.
                                categoryToReturn = (String) appDetails.get("category");
                                if (null != categoryToReturn) {
                                    if (categoryToReturn.equalsIgnoreCase("A\u00e7\u00e3o")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcada")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Aventura")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cartas")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casino")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Casual")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Corridas")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cultura geral")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Desporto")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Educativo")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Estrat\u00e9gia")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("M\u00fasica")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Palavra")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Puzzle")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("RPG")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Simula\u00e7\u00e3o")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Tabuleiro")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Arcade")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Cassino")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Corrida")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Curiosidades")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Esportes")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Palavras")) {
                                        categoryToReturn = "Jogos";
                                    }
                                    else if (categoryToReturn.equalsIgnoreCase("Quebra-cabe\u00e7a")) {
                                        categoryToReturn = "Jogos";
                                    }
                                }
                            }
                        } else {
                            //Get Google Tag
                            String storeCategory = (String) appDetails.get("storeCategory");
                            // Reached when the language equals Utils.defaultLanguage or when its
                            // ISO3 form is not supported for categories. A null here means the
                            // field was missing or JSON null; categoryToReturn then becomes null
                            // and no category is set.
                            if (null != storeCategory) {
                                // Underscores become spaces, for example "TRAVEL_AND_LOCAL"
                                // becomes "TRAVEL AND LOCAL".
                                storeCategory = storeCategory.replaceAll("_", " ");
                                // Upper-cases only the first character and lower-cases the rest
                                // using Locale.ROOT, so the result does not depend on the device
                                // locale: "TRAVEL AND LOCAL" becomes "Travel and local". The value
                                // needs at least one character, or substring(0, 1) throws
                                // StringIndexOutOfBoundsException.
                                storeCategory = storeCategory.substring(0, 1).toUpperCase(Locale.ROOT)
                                        + storeCategory.substring(1).toLowerCase(Locale.ROOT);
                                // Any game category is reported as "Games"
                                if (storeCategory.contains("Game")) {
                                    // contains is case-sensitive and runs after the lower-casing,
                                    // so only values that start with "Game" match: "GAME_ACTION"
                                    // becomes "Game action" and then "Games", while "BOARD_GAME"
                                    // becomes "Board game" and is kept as it is.
                                    storeCategory = "Games";
                                }
                            }
                            // Null passes straight through here, so the check below leaves the
                            // categories unset for this app.
                            categoryToReturn = storeCategory;
                        }

                        // Null only when the chosen field was missing or null. The empty string
                        // left by a supported language that has no branch is not null, so it is
                        // stored as a one-element array.
                        if (null != categoryToReturn) {
                            // Always a single-element array, so each entry carries at most one
                            // category.
                            appDetailsDataForParsing.setStoreCategories(new String[]{categoryToReturn});
                        }
                        // Added even when no category was set, which gives a non-null object with
                        // no categories, unlike the string replies below, which store null.
                        detailsByAppId.put(appId, appDetailsDataForParsing);
                    } else {
                        // A string reply, including the service's not-found text, stores null for
                        // the id; a number is also accepted by nextString and treated the same
                        // way, while a boolean or an array makes nextString throw
                        // IllegalStateException. A JSON null is skipped and adds no entry.
                        if (reader.peek() != JsonToken.NULL) {
                            String value = reader.nextString();
                            if (value.compareTo("Sorry, I cannot find that!") == 0) {
                                detailsByAppId.put(appId, null);
                            } else {
                                detailsByAppId.put(appId, null);
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                }
            } finally {
                // endObject needs every member to be consumed. On normal flow the loop ends only
                // when hasNext is false, so it matches the beginObject above and leaves the reader
                // after the closing brace.
                reader.endObject();
            }

            return detailsByAppId;
        }

        /**
         * Reads one app detail object into a map holding at most the "category" string or the
         * "storeCategory" string; other members, and the field not wanted for this language, are
         * consumed with skipValue. Its two language tests must stay exact negations of each other
         * and must match the test in parseAppDetailsMessage, or the caller would look up a key
         * that was never stored.
         */
        private HashMap<String, Object> parseAppData(JsonReader reader) throws IOException {
            HashMap<String,Object> appDetails = new HashMap<>();

            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name){
                        case "category":
                            // Kept only when the language is not Utils.defaultLanguage and Utils
                            // supports its ISO3 form for categories, which is the same test the
                            // caller uses to choose the localized branch.
                            if (!mLanguageISO2.equalsIgnoreCase(Utils.defaultLanguage) && Utils.isISO3LanguageSupportedForCategories(Utils.GetFromISO2ToISO3Lang(mLanguageISO2)))
                            {
                                // A JSON null has to be skipped rather than read, because
                                // nextString throws on a NULL token; the key then stays absent,
                                // and the caller's get returns null.
                                if (reader.peek() != JsonToken.NULL) {
                                    appDetails.put("category", reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            reader.skipValue();
                            break;
                        case "storeCategory":
                            // The exact negation of the test in the "category" case, so for any
                            // language only one of the two fields can be stored.
                            if (mLanguageISO2.equalsIgnoreCase(Utils.defaultLanguage) || !Utils.isISO3LanguageSupportedForCategories(Utils.GetFromISO2ToISO3Lang(mLanguageISO2)))
                            {
                                if (reader.peek() != JsonToken.NULL){
                                    appDetails.put("storeCategory", reader.nextString());
                                }
                                else
                                    reader.skipValue();
                                // Each branch ends with its own break, so control never falls
                                // through into default.
                                break;
                            }
                            else{
                                reader.skipValue();
                                break;
                            }

                        default:
                            // skipValue consumes the whole value, including any nested object or
                            // array, which keeps the reader on the next member name.
                            reader.skipValue();
                            break;
                    }
                }
            } finally {
                reader.endObject();
            }
            return appDetails;
        }

        /**
         * Consumes a rating object member by member: count and the five per-star fields are read
         * as longs, value as a double and display as a string, while unknown members are skipped.
         * It returns the map created on entry.
         */
        private HashMap<String, Object> parseAppRating(JsonReader reader) throws IOException {
            HashMap<String, Object> appRatingData = new HashMap<>();

            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name){
                            case "count":
                                // Each field checks for NULL first because nextLong, nextString
                                // and nextDouble throw on a null token; nextLong also throws
                                // NumberFormatException for a fractional number such as 4.5.
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            case "display":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextString();
                                else
                                    reader.skipValue();
                                break;
                            case "value":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextDouble();
                                else
                                    reader.skipValue();
                                break;
                            case "five":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            case "four":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            case "three":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            case "two":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            case "one":
                                if (reader.peek() != JsonToken.NULL)
                                    reader.nextLong();
                                else
                                    reader.skipValue();
                                break;
                            default:
                                reader.skipValue();
                                break;
                    }

                }
            } finally {
                // Closes the object opened above; the finally also runs when a typed read throws.
                reader.endObject();
            }
            return appRatingData;
        }

        /**
         * Consumes an array of screenshot entries one element at a time, skipping nulls.
         * nextString accepts strings and numbers but throws on a nested object or array, and the
         * map created on entry is returned.
         */
        private HashMap<String, Object> parseScreenShots(JsonReader reader) throws IOException {
            HashMap<String, Object> screenshotsData = new HashMap<>();

            reader.beginArray();
            try {
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.NULL) {
                        reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
            } finally {
                // endArray in the finally matches the beginArray above once hasNext reports no
                // more elements.
                reader.endArray();
            }
            return screenshotsData;
        }
}
