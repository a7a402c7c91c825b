/*
 * Wraps a Spring MessageSource with a locale taken from spring.application.ui.language and also
 * exposes it as a ResourceBundle for code that needs one. Both routes resolve keys through get,
 * which returns the key itself when no message is found.
 */
package cz.velvavik.simpletimer.common;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class Messages {

    private final MessageSource messageSource;
    private final Locale locale;
    private final SpringResourceBundle bundle;

    public Messages(MessageSource messageSource,
                    @Value("${spring.application.ui.language}") String language) {
        this.messageSource = messageSource;
        // A language code such as "cs" becomes the matching Locale.
        this.locale = Locale.of(language);
        this.bundle = new SpringResourceBundle(this);
    }

    public String get(String key, Object ... args) {
        // Passing the key as default message means a missing key returns its own text, e.g.
        // "timer.start"; args fill {0}-style placeholders.
        return messageSource.getMessage(key, args, key, locale);
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Delegates every lookup to the owning Messages, so bundle and direct calls give the same
     * text.
     */
    public static class SpringResourceBundle extends ResourceBundle {

        private final Messages messages;

        public SpringResourceBundle(Messages messages) {
            this.messages = messages;
        }

        @Override
        protected Object handleGetObject(String key) {
            return messages.get(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return null;
        }

        @Override
        public boolean containsKey(String key) {
            // Reports every key as present, matching get, which always yields a string.
            return true;
        }

        @Override
        public Locale getLocale() {
            return messages.locale;
        }
    }
}
