package ch.dordario.apgconnect.ad;

import java.util.Set;

/**
 * Told the new keyword set each time the stored keywords change.
 */
public interface IKeywordsListener {
    void didUpdateKeywords(Set<String> keywords);
}
