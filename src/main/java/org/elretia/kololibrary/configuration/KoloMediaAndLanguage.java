/*
 * Pairs a copied KoloMedia with a KoloLanguage; as text it shows the language name instead of
 * media details.
 */
package org.elretia.kololibrary.configuration;

public class KoloMediaAndLanguage extends KoloMedia
{
    public KoloLanguage language;

    public KoloMediaAndLanguage(KoloMedia media, KoloLanguage language)
    {
        super(media);
        this.language = language;
    }

    @Override
    public String toString()
    {
        return language.name;
    }
}
