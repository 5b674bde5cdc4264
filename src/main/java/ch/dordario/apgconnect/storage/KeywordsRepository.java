package ch.dordario.apgconnect.storage;

import android.content.Context;

import java.util.Set;

/**
 * Writes keywords through KeywordsStore only when they differ from the stored set.
 */
public class KeywordsRepository {
    private KeywordsStore keywords;

    public KeywordsRepository(Context context) {
        keywords = new KeywordsStore(context);
    }

    /**
     * Update the keyword set.
     */
    public void updateKeywords(Set<String> newKeywords) {
        // only update if the new keywords are not yet in the prefs
        if (!keywords.getKeywords().equals(newKeywords)) {
            keywords.setKeywords(newKeywords);
        }
    }
}
