package com.ellefen.jdbc.rightnowbase;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The driver's message texts, from a resource bundle keyed by message number; {0}, {1}, ... in
 * a text are filled from the parameters.
 */
public class BaseMessages {
    static final String BUNDLE = "com.ellefen.jdbc.lanlaren.CloudLocal";

    private ResourceBundle bundle;

    public BaseMessages() {
        bundle = ResourceBundle.getBundle(BUNDLE);
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The text of a message; a number the bundle lacks throws MissingResourceException. */
    public String getMessage(int code, String[] params) throws MissingResourceException {
        String text = bundle.getString(String.valueOf(code));
        return params == null || params.length == 0 ? text : MessageFormat.format(text, (Object[]) params);
    }

    /**
     * The text of a message. For a number the bundle lacks, throwMissing decides between
     * MissingResourceException and a text that names the number.
     */
    public String getMessage(int code, String[] params, boolean throwMissing) {
        try {
            return getMessage(code, params);
        } catch (MissingResourceException e) {
            if (throwMissing)
                throw e;
            return "Message " + code + " is not available.";
        }
    }
}
