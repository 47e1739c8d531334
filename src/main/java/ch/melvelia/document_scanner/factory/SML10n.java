/*
 * Process-wide singleton mapping each TranslationKeys constant to display text. Construction fills
 * every key from the Android string resource named exactly like the constant, using the factory's
 * Context, so setContext must already have run. setTranslations overlays caller text key by key,
 * and resetTranslations reloads all keys from resources, discarding those overrides.
 */
package ch.melvelia.document_scanner.factory;

import java.util.HashMap;
import java.util.Map;

public class SML10n {
    private static String TAG = "SML10n";
    private static SML10n instance = null;
    private HashMap<TranslationKeys, String> mTranslations = new HashMap<>();

    private SML10n(){
        resetTranslations();
    }

    public synchronized static SML10n getSharedInstance() {
        if (instance == null) {
            instance = new SML10n();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy, so edits made through it change what getWord returns.
     */
    public HashMap<TranslationKeys, String> getTranslations(){
        return mTranslations;
    }

    public String getWord(TranslationKeys key){
        return mTranslations.get(key);
    }

    public void setTranslations(Map<TranslationKeys, String> translations) {
        this.mTranslations.putAll(translations);
    }

    public void resetTranslations() {
        for(TranslationKeys key: TranslationKeys.values()){
            mTranslations.put(key, getStringResourceByName(key.name()));
        }
    }

    /**
     * getIdentifier yields 0 when no resource matches, and Context.getString then throws, so every
     * key needs a matching string resource.
     */
    private String getStringResourceByName(String aString) {
        String packageName = SMDocumentScannerFactory.getSharedInstance().getContext().getPackageName();
        int resId = SMDocumentScannerFactory.getSharedInstance().getContext().getResources()
                .getIdentifier(aString, "string", packageName);
        return SMDocumentScannerFactory.getSharedInstance().getContext().getString(resId);
    }
}
