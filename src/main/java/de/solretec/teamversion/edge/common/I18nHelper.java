/*
 * Translates messages through Spring's MessageSource. A message's default text is treated as the
 * lookup key, and String[] arguments are joined into one comma-separated string before formatting.
 */
package de.solretec.teamversion.edge.common;

import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class I18nHelper {
    
    private final static Logger log = LoggerFactory.getLogger(I18nHelper.class);

    protected final MessageSource messageSource;

    /**
     * Translates the message of the given object error message.
     */
    public String translate(final MessageSourceResolvable error, final Locale locale) {
        // The default message is tried as a key first. If no entry exists for it, MessageSource
        // resolves the resolvable's own codes and default message instead.
        if (error.getDefaultMessage() != null) {
            try {
                return messageSource.getMessage(error.getDefaultMessage(), stringifyArguments(error.getArguments()), locale);
            } catch (final NoSuchMessageException e) { /* ignore */ }
        }

        return messageSource.getMessage(error, locale);
    }

    /**
     * Translates the given message
     */
    public String translate(final String defaultMessage, final Locale locale) {
        return translate(defaultMessage, new Object[0], locale);
        
    }

    /**
     * Translates the given message
     */
    public String translate(final String defaultMessage, final Object[] arguments, final Locale locale) {
        // A key with no entry is returned unchanged as the text, and a null key yields null, so
        // this method does not pass on NoSuchMessageException.
        if (defaultMessage != null) {
            try {
                return messageSource.getMessage(defaultMessage, stringifyArguments(arguments), locale);
            } catch (final NoSuchMessageException e) {
                return defaultMessage;
            }
        }

        return defaultMessage;
    }

    /**
     * Joins each String[] argument with ", ", so {"a", "b"} formats as "a, b". Other arguments
     * pass through unchanged, and a null array stays null.
     */
    protected Object[] stringifyArguments(final Object[] arguments) {
        if (arguments == null) {
            return null;
        }

        return Stream.of(arguments).map(arg -> {
            if (arg instanceof String[] stringArray) {
                return String.join(", ", stringArray);
            }
            
            return arg;
        }).toArray(Object[]::new);
    }

    public I18nHelper(final MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
