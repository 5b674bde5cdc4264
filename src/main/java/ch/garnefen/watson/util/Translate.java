/*
 * Looks strings up in one static, process-wide map. setClang replaces the whole map and ignores a
 * null argument; translate returns the input unchanged when it has no entry.
 */
package ch.garnefen.watson.util;

import java.util.HashMap;

public class Translate {
    static private HashMap<String, String> _translations = new HashMap<String, String>();

    static public void setClang(HashMap<String, String> translations) {
        if (translations != null) {
            _translations = translations;
        }
    }

    static public String translate(String str) {
        return _translations.containsKey(str) ? _translations.get(str) : str;
    }
}
