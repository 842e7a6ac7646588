/*
 * Runs Bean Validation on an object and turns any violations into a ValidationException that
 * carries one joined text message plus a per-property list of messages. Those per-property
 * messages are translated through I18nHelper, which is given either a message key taken from the
 * constraint's template or the already interpolated message.
 */
package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.common.exception.ValidationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidatorHelper
{
    private static final Logger log = LoggerFactory.getLogger(ValidatorHelper.class);
    /**
     * The dots are unescaped and match any character; the lazy group takes the shortest key, e.g.
     * "{javax.validation.constraints.NotNull.message}" yields "NotNull".
     */
    protected final Pattern MESSAGE_KEY_PATTERN = Pattern.compile("constraints.(.*?).message");

    protected final Validator mValidator = Validation.buildDefaultValidatorFactory().getValidator();
    protected final I18nHelper i18n;

    public ValidatorHelper(@Autowired I18nHelper i18n)
    {
        this.i18n = i18n;
    }

    /**
     * Validates the object without a specific locale for the error messages.
     */
    public <T> void validate(T object) throws ValidationException
    {
        validate(object, null);
    }

    public <T> void validate(T object, Locale locale) throws ValidationException
    {
        try
        {
            Set<ConstraintViolation<T>> violations = mValidator.validate(object);
            if (!violations.isEmpty())
            {
                // Example output: "name: must not be null; age: must be greater than 0", in the
                // set's iteration order.
                String message = violations.stream().map(c -> String.format("%s: %s", c.getPropertyPath(), c.getMessage())).collect(Collectors.joining("; "));
                // Several violations on the same property path end up in one list under that path.
                Map<String, List<String>> errorsGrouped = violations.stream()
                    .collect(Collectors.groupingBy(c -> c.getPropertyPath().toString(), Collectors.mapping(c -> resolveErrorMessage(c, locale), Collectors.toList())));
                throw new ValidationException(message, errorsGrouped);
            }
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            throw new ValidationException("Missing required param");
        }
    }

    public <T> String resolveErrorMessage(ConstraintViolation<T> violation, Locale locale)
    {
        // Passed to the translation so messages can refer to the field path and the rejected
        // value.
        Object[] arguments = { violation.getPropertyPath(), violation.getInvalidValue() };

        // With no locale, key extraction is skipped and the interpolated message itself goes to
        // translation.
        if (locale != null)
        {
        	Matcher matcher = MESSAGE_KEY_PATTERN.matcher(violation.getMessageTemplate());
        	if (matcher.find())
        	{
        		String messageKey = matcher.group(1);
        		return i18n.translate(messageKey, arguments, locale);
        	}
        }

        return i18n.translate(violation.getMessage(), arguments, locale);
    }

    protected <T> void printViolation(ConstraintViolation<T> violation)
    {
        log.info("violation: {}", violation);
        log.info("violation executable params: {}", violation.getExecutableParameters());
        log.info("violation invalid value: {}", violation.getInvalidValue());
        log.info("violation constraint descriptor: {}", violation.getConstraintDescriptor());
    }
}
