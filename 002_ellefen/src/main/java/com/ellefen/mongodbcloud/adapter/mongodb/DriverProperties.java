package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.AdapterProperties;
import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.sql.AdapterSQLException;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DriverProperties:
 *      Extends the base properties. Loads the following MongoDB-specific properties:
 *      <pre>         
 *         Sampling_______________________________________
 *         columndiscoverysamplesize   	Default: 1000
 *         												size of data sample to use when creating column metadata
 *         	
 *         Character Sizes________________________________
 *         defaultvarcharsize     		Default: 1.5x
 *        				   	 			Expressed as a multiplier followed by the literal "x",
 *                          			or as a number of characters.
 *         minvarcharsize:				Default: 255
 *         maxvarcharsize:				Default: 4000
 *         leadingunderscorereplacement	Default _
 *        				   	 			replacement used for a leading underscore
 *         
 *         sampleset					Default: empty
 *         schemaformat					Default: normalizeAll
 *     </pre>                             
 **/
public class DriverProperties extends AdapterProperties {
    private static String revision = "$Revision: #3 $";

    static HashMap<String, String> propertyDefaults = new HashMap<String, String>();

    /** 
     * Property keys related to variable length columns.
     **/
    // Property to set the default VARCHAR size; Value can be a Numeric followed by literal "x"
    public static final String DEFAULT_VARCHAR_SIZE_KEY = "defaultvarcharsize";
    public static final String MIN_VARCHAR_SIZE_KEY = "minvarcharsize";
    public static final String MAX_VARCHAR_SIZE_KEY = "maxvarcharsize";

    // Default varchar size value
    public static final String DEFAULT_VARCHAR_SIZE_VALUE = "1.5x";

    // Default varchar multiplier value
    public static final Double DEFAULT_VARCHAR_MULTIPLIER = 1.5;

    // Default minimum varchar size 
    public static final int DEFAULT_MIN_VARCHAR_SIZE = 255;

    // Default maximum varchar size
    public static final int DEFAULT_MAX_VARCHAR_SIZE = 4000;

    /**
     * Property name for the replacement of a leading underscore.
     */
    public static final String LEADING_UNDERSCORE_REPLACEMENT_KEY = "leadingunderscorereplacement";

    /** Default replacement for a leading underscore. */
    public static final String DEFAULT_UNDERSCORE_REPLACEMENT = "_";

    /** Property name used to describe the sample size for schema discovery. */
    public static final String COLUMN_DISCOVERY_SAMPLE_SIZE_KEY = "columndiscoverysamplesize";

    /** Default sample size for schema discovery. */
    public static final int DEFAULT_SAMPLE_SIZE = 1000;

    /** 
     * Property name for the schema format.
     */
    public static final String SCHEMA_FORMAT_KEY = "schemaformat";

    /** Schema format value "normalizeAll". */
    public static final String NORMALIZE_ALL_VALUE = "normalizeAll";

    /** Schema format value "flatten". */
    public static final String FLATTEN_VALUE = "flatten";

    /** Default schema format. */
    public static final String NORMALIZE_ALL_FORMAT = "normalizeAll";

    /**
     * Property name for the sample set.
     **/
    public static final String SAMPLE_SET_KEY = "sampleset";

    public static final String EMPTY_STRING = "";

    private int sampleSize;

    private double defaultVarcharMultiplier;
    /** True when defaultVarcharMultiplier is a multiplier ("1.5x"), false for a character count. */
    private boolean suffixMultiplier = true;
    private int minVarcharSize;
    private int maxVarcharSize;

    private String leadingUnderscoreReplacement;
    private String schemaFormat;
    private String sampleSet;

    private String baseProperties;
    private String propertiesString;

    /**
     * Initialize default properties.
     */
    static {
        // Base keys go into the shared map first and the MongoDB keys follow. This same map is
        // handed to the superclass constructor.
        registerBaseProperties(propertyDefaults);

        registerProperty(propertyDefaults, COLUMN_DISCOVERY_SAMPLE_SIZE_KEY);
        registerProperty(propertyDefaults, DEFAULT_VARCHAR_SIZE_KEY);
        registerProperty(propertyDefaults, LEADING_UNDERSCORE_REPLACEMENT_KEY);
        registerProperty(propertyDefaults, SCHEMA_FORMAT_KEY);
        registerProperty(propertyDefaults, SAMPLE_SET_KEY);
        registerProperty(propertyDefaults, MIN_VARCHAR_SIZE_KEY);
        registerProperty(propertyDefaults, MAX_VARCHAR_SIZE_KEY);
    }

    /**
     * Create a DriverProperties object based on the given URI.
     */
    protected DriverProperties(String uri, ErrorFactory errors)
            throws AdapterSQLException {
        super(propertyDefaults, uri, errors);

        // Settings must be loaded before anything is appended, because appendProperties writes
        // schemaFormat and the lines below write the other loaded fields.
        loadSettings();

        StringBuilder properties = new StringBuilder();

        appendProperties(properties);

        // Cache the properties string
        baseProperties = properties.toString();
        // baseProperties was captured just above, so it holds the base keys plus schemaformat.
        // Everything appended from here on appears only in propertiesString.
        properties.append(COLUMN_DISCOVERY_SAMPLE_SIZE_KEY);
        properties.append("=");
        properties.append(sampleSize);
        properties.append(";");

        properties.append(DEFAULT_VARCHAR_SIZE_KEY);
        properties.append("=");
        properties.append(defaultVarcharMultiplier);

        // The suffix is written back so the string reads the same way again. "2x" comes out as
        // "defaultvarcharsize=2.0x;" and a count of 300 as "defaultvarcharsize=300.0;".
        if (suffixMultiplier) {
            properties.append("x");
        }
        properties.append(";");

        properties.append(MIN_VARCHAR_SIZE_KEY);
        properties.append("=");
        properties.append(minVarcharSize);
        properties.append(";");

        properties.append(MAX_VARCHAR_SIZE_KEY);
        properties.append("=");
        properties.append(maxVarcharSize);
        properties.append(";");

        properties.append(LEADING_UNDERSCORE_REPLACEMENT_KEY);
        properties.append("=");
        properties.append(leadingUnderscoreReplacement);
        properties.append(";");

        propertiesString = properties.toString();

    }

    /**
     * Appends the schema format property to the given builder.
     *
     * @see com.ellefen.mongodbcloud.adapter.AdapterProperties#appendProperties(java.lang.StringBuilder)
     */
    @Override
    protected void appendProperties(StringBuilder properties) {
        // Base keys come first, then schemaformat. The constructor caches this output as
        // baseProperties.
        super.appendProperties(properties);

        properties.append(SCHEMA_FORMAT_KEY);
        properties.append("=");
        properties.append(schemaFormat);
        properties.append(";");
    }

    /**
     * Load settings from the URI's properties.
     *
     * @see com.ellefen.mongodbcloud.adapter.AdapterProperties#loadSettings()
     */
    @Override
    protected void loadSettings() throws AdapterSQLException {
        // load the base property settings
        super.loadSettings();

        // load mongodb property settings
        // Sampling
        sampleSize = getIntProperty(COLUMN_DISCOVERY_SAMPLE_SIZE_KEY, -1);
        // Any negative value, including the -1 passed as the default, becomes 1000. Zero is kept
        // as given.
        if (sampleSize < 0) {
            sampleSize = DEFAULT_SAMPLE_SIZE;
        }

        // Character sizes
        //  Parsing the property DEFAULT_VARCHAR_SIZE_KEY
        String varchartSize = getStringProperty(DEFAULT_VARCHAR_SIZE_KEY, DEFAULT_VARCHAR_SIZE_VALUE);
        // Only a whole value that starts with a digit and ends in a lowercase "x" is read as a
        // multiplier. "1.8x" gives 1.8 and "2x" gives 2.0. "1.5X" or "x2" falls to the
        // character-count branch below, where Double.parseDouble rejects it with the invalid
        // property error.
        Pattern p = Pattern.compile("([\\d].*)(x)");
        Matcher m = p.matcher(varchartSize);

        // Group 1 always begins with a digit, so the parsed multiplier is never negative. A group
        // such as "1..5" is rejected the same way.
        try {
            if (m.matches()) {
                // Matches the pattern like 1.8x or like 2x etc
                double multiplier = Double.parseDouble(m.group(1));
                String suffix = m.group(2);
                if (multiplier >= 0 && suffix.equalsIgnoreCase("x")) {
                    defaultVarcharMultiplier = multiplier;
                    suffixMultiplier = true;
                }
            } else {
                // does not have literal 'x' which means a number of characters
                defaultVarcharMultiplier = Double.parseDouble(getStringProperty(DEFAULT_VARCHAR_SIZE_KEY, DEFAULT_VARCHAR_SIZE_VALUE));
                // Without the suffix, the value is a character count kept in the same field. "300"
                // stores 300.0 and clears suffixMultiplier.
                suffixMultiplier = false;
                // Counts below 1 fall back to the 1.5 multiplier and set the suffix again, so "0.5" is
                // treated like "1.5x".
                if (defaultVarcharMultiplier < 1.0) {
                    defaultVarcharMultiplier = DEFAULT_VARCHAR_MULTIPLIER;
                    suffixMultiplier = true;
                }
            }
        } catch (NumberFormatException e) {
            throw errors.invalidPropertyValue(DEFAULT_VARCHAR_SIZE_KEY, varchartSize);
        }

        minVarcharSize = getIntProperty(MIN_VARCHAR_SIZE_KEY, DEFAULT_MIN_VARCHAR_SIZE);
        maxVarcharSize = getIntProperty(MAX_VARCHAR_SIZE_KEY, DEFAULT_MAX_VARCHAR_SIZE);

        leadingUnderscoreReplacement = getStringProperty(LEADING_UNDERSCORE_REPLACEMENT_KEY,
                DEFAULT_UNDERSCORE_REPLACEMENT);

        // normalize
        schemaFormat = getStringProperty(SCHEMA_FORMAT_KEY, NORMALIZE_ALL_FORMAT);

        // An absent sample set yields the empty string rather than null.
        sampleSet = getStringProperty(SAMPLE_SET_KEY, EMPTY_STRING);
    }

    //EXPOSED PROPERTIES

    /* (non-Javadoc)
     * @see com.ellefen.mongodbcloud.adapter.AdapterProperties#getBaseProperties()
     */
    @Override
    public String getBaseProperties() {
        return baseProperties;
    }

    /* (non-Javadoc)
     * @see com.ellefen.mongodbcloud.adapter.AdapterProperties#getProperties()
     */
    @Override
    public String getProperties() {
        // This string holds the base keys, schemaformat and the sizing and underscore keys.
        // sampleset is not written into it.
        return propertiesString;
    }

    /**
     * @return the sampleSize
     */
    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * @return the defaultVarcharMultiplier
     */
    public double getDefaultVarcharMultiplier() {
        return defaultVarcharMultiplier;
    }

    public boolean isSuffixMultiplier() {
        return suffixMultiplier;
    }

    /**
     * @return the minVarcharSize
     */
    public int getMinVarcharSize() {
        return minVarcharSize;
    }

    /**
     * @return the maxVarcharSize
     */
    public int getMaxVarcharSize() {
        return maxVarcharSize;
    }

    /**
     * @return the leadingUnderscoreReplacement
     */
    public String getLeadingUnderscoreReplacement() {
        return leadingUnderscoreReplacement;
    }

    /**
     * @return the schemaFormat
     */
    public String getSchemaFormat() {
        return schemaFormat;
    }

    /**
     * @return the sampleSet
     */
    public String getSampleSet() {
        return sampleSet;
    }

    /**
     * @return the propertyDefaults
     */
    public static HashMap<String, String> getPropertyDefaults() {
        return propertyDefaults;
    }

}
