package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    /**
     * The context in the chosen language ("en", "pt-BR", "zh_CN" ...); an empty language keeps the
     * system's.
     */
    public static Context wrap(Context base, String language) {
        if (TextUtils.isEmpty(language)) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
