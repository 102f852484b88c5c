/*
 * Parses and holds the adapter's own settings on top of the base settings: audit column mode,
 * custom prefix mode, a custom object package list, two 0/1 mapping flags and a metadata
 * last-change time. The static block hands the six keys to registerKey when the class loads. The
 * constructor runs loadSettings, then builds a fixed settings string from the base settings text
 * followed by the parsed values, and getSettingsString returns that string. The change time is
 * appended only by getSettingsStringWithTime. It can be replaced after construction, and
 * updateMetadataLastChangeTime also marks the settings changed and dirty.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.ArrayList;
import java.util.List;

public class RightNowSettings extends BaseSettings 
{
	private static String revision = "$Revision: #3 $";

	/**
	 * AUDIT_STANDARD_DEFAULT and AUDIT_CUSTOM_DEFAULT share 0 with AUDIT_NONE, and AUDIT_ALL_FLAG
	 * shares 1 with AUDIT_ALL. loadSettings assigns only AUDIT_NONE, AUDIT_ALL, AUDIT_STANDARD and
	 * AUDIT_CUSTOM.
	 */
	public static final int AUDIT_NONE = 0;
	public static final int AUDIT_ALL = 1;               // Default
	public static final int AUDIT_STANDARD_DEFAULT = 0;
	public static final int AUDIT_CUSTOM_DEFAULT = 0;
	public static final int AUDIT_ALL_FLAG = 1;
	public static final int AUDIT_STANDARD = 2;           // Standard -> Standard Audit Columns 
	public static final int AUDIT_CUSTOM = 3;             // Custom   -> Custom Audit Columns   

	private static final String NONE_VALUE = "none";
	private static final String ALL_VALUE = "all";
	private static final String STANDARD_VALUE = "standard";
	private static final String CUSTOM_VALUE = "custom";

	static final String CUSTOM_PREFIX_KEY = "customprefix";
	private static final String INCLUDE_VALUE = "include";
	private static final String STRIP_VALUE = "strip";
	public static final int PREFIX_STRIP = 0;
	public static final int PREFIX_INCLUDE = 1;

	// Values used when setting default value when no value is specified.
	public static final int MAP_DISABLED = 0; // False
	public static final int MAP_ENABLED = 1;  // True
	static final String CUSTOM_OBJECT_PACKAGES_KEY = "customobjectpackages";
	static final String METADATA_LAST_CHANGE_TIME_KEY = "metadatalastchangetime";
	static final String AUDIT_COLUMNS_KEY = "auditcolumns";
	static final String MAP_SYSTEM_COLUMN_NAMES_KEY = "mapsystemcolumnnames";
	static final String MAP_CUSTOM_NAMED_ID_FIELDS_KEY = "mapcustomnamedidfields";

	static
	{
		registerKey(AUDIT_COLUMNS_KEY);
		registerKey(CUSTOM_PREFIX_KEY);
		registerKey(CUSTOM_OBJECT_PACKAGES_KEY);
		registerKey(MAP_SYSTEM_COLUMN_NAMES_KEY);
		registerKey(METADATA_LAST_CHANGE_TIME_KEY);
		registerKey(MAP_CUSTOM_NAMED_ID_FIELDS_KEY);
	}
	
	private int auditMode;
	private int prefixMode;
	private String settingsString;	
	private List<String> customObjectPackages;
	private int mapSystemColumnNames;
	private int mapCustomNamedIdFields;
	private String metadataLastChangeTime;

	protected RightNowSettings(String settings, AdapterImpl context)throws AdapterException
	{
		super(settings, context);
		
		// loadSettings sets the fields before the settings string below is built from them.
		loadSettings();
		
		StringBuilder sb = new StringBuilder(128);
		appendSettings(sb);
		
		// The base text from appendSettings is followed directly by auditcolumns, with no
		// separator added here. Example tail:
		// auditcolumns=all;customprefix=strip;customobjectpackages=Sales,Ops;mapsystemcolumnnames=0;mapcustomnamedidfields=1.
		sb.append(AUDIT_COLUMNS_KEY).append("=");
		String value;
		switch (auditMode)
		{
		case AUDIT_NONE:
			value = NONE_VALUE;
			break;
		case AUDIT_STANDARD:
			value = STANDARD_VALUE;
			break;
		case AUDIT_CUSTOM:
			value = CUSTOM_VALUE;
			break;
		// Any other mode is written as all; since loadSettings sets only four modes, only
		// AUDIT_ALL reaches this branch.
		default:
			value = ALL_VALUE;
		}
		sb.append(value).append(";");

		sb.append(CUSTOM_PREFIX_KEY).append("=");
		if (prefixMode == PREFIX_INCLUDE)
		{
			sb.append(INCLUDE_VALUE);
		}
		else
		{
			sb.append(STRIP_VALUE);
		}
		
		int packageCount = customObjectPackages.size();
		// The package key is written only for a non-empty list, with its own leading semicolon,
		// because customprefix ends without one.
		if(packageCount > 0)
		{
			sb.append(';').append(CUSTOM_OBJECT_PACKAGES_KEY).append('=');
			for(int i = 0; i < packageCount; i++)
			{
				if(i > 0)
					sb.append(',');
				sb.append(customObjectPackages.get(i));
			}
		}
		
		sb.append(";");
		sb.append(MAP_SYSTEM_COLUMN_NAMES_KEY).append("=").append(mapSystemColumnNames);
		sb.append(";");
		sb.append(MAP_CUSTOM_NAMED_ID_FIELDS_KEY).append("=").append(mapCustomNamedIdFields);
		settingsString = sb.toString();
	}
	
	@Override
	protected void loadSettings() throws AdapterException
	{
		super.loadSettings();

		// Matched without regard to case, so NONE and None both give AUDIT_NONE. Any other text is
		// rejected with invalidSettingError.
		String auditColsStr = getString(AUDIT_COLUMNS_KEY, (String)null);
		if (auditColsStr != null)
		{
			String auditColsStrLC = auditColsStr.toLowerCase();
			if (auditColsStrLC.equals(NONE_VALUE))
			{
				auditMode = AUDIT_NONE;
			}
			else if (auditColsStrLC.equals(ALL_VALUE))
			{
				auditMode = AUDIT_ALL;
			}
			else if (auditColsStrLC.equals(CUSTOM_VALUE))
			{
				auditMode = AUDIT_CUSTOM;
			}
			else if (auditColsStrLC.equals(STANDARD_VALUE))
			{
				auditMode = AUDIT_STANDARD;
			}
			else
			{
				throw adapter.invalidSettingError(AUDIT_COLUMNS_KEY);
			}
		}
		else
		{
			// RN default is to show audit columns if none are specified.
			auditMode = AUDIT_ALL;
		}

		// customprefix=include, in any case, keeps the package prefix; anything else strips it.
		prefixMode = INCLUDE_VALUE.equalsIgnoreCase(getString(CUSTOM_PREFIX_KEY, STRIP_VALUE)) ? PREFIX_INCLUDE : PREFIX_STRIP;
		
		// The list is split on commas and each name is trimmed, so " Sales , Ops " gives Sales and
		// Ops. Inner empty entries are kept, while split drops trailing ones.
		String packageListStr = getString(CUSTOM_OBJECT_PACKAGES_KEY, (String)null);
		// A new list is built on every load, so it is never null and is empty when the key is
		// absent.
		this.customObjectPackages = new ArrayList<String>();
		if(packageListStr != null)
		{
			String[] packageNames = packageListStr.split(",");
			for(int i = 0; i < packageNames.length; i++)
			{
				customObjectPackages.add(packageNames[i].trim());
			}
		}
		// The defaults differ: 0 for system column names and 1 for custom named ID fields. Any
		// value other than 0 or 1 is rejected.
		mapSystemColumnNames = getInt(MAP_SYSTEM_COLUMN_NAMES_KEY, MAP_DISABLED);
		if(mapSystemColumnNames != MAP_DISABLED && mapSystemColumnNames != MAP_ENABLED)
		{
			throw adapter.invalidSettingError(MAP_SYSTEM_COLUMN_NAMES_KEY); 
		}

		mapCustomNamedIdFields = getInt(MAP_CUSTOM_NAMED_ID_FIELDS_KEY, MAP_ENABLED); 
		if(mapCustomNamedIdFields != MAP_DISABLED && mapCustomNamedIdFields != MAP_ENABLED)
		{
			throw adapter.invalidSettingError(MAP_CUSTOM_NAMED_ID_FIELDS_KEY); 
		}
		// Stays null when the key is absent, and is never part of settingsString.
		metadataLastChangeTime = getString(METADATA_LAST_CHANGE_TIME_KEY, (String)null);
		
	}

	@Override
	protected void appendSettings(StringBuilder out)
	{
		super.appendSettings(out);
	}
	
	@Override
	public String getSettingsString()
	{
		// Built once in the constructor; it never includes the metadata change time.
		return settingsString;
	}
	
	@Override
	public String getSettingsStringWithTime()
	{
		StringBuilder ss = new StringBuilder(settingsString);
		// Example: a settings string S with time T gives S;metadatalastchangetime=T, and without a
		// time the result equals S.
		if(metadataLastChangeTime != null)
		{
			ss.append(";").append(METADATA_LAST_CHANGE_TIME_KEY).append("=").append(metadataLastChangeTime);
		}
		return ss.toString();
	}
	
	public int getAuditMode()
	{
		return auditMode;
	}
	public int getPrefixMode()
	{
		return prefixMode;
	}
	public List<String> getCustomObjectPackages()
	{
		// Returns the internal list itself, so changes made by a caller alter this list but not
		// the settings string already built from it.
		return customObjectPackages;
	}
	public int getMapSystemColumnNames()
	{
		return mapSystemColumnNames;
	}
	public int getMapCustomNamedIdFields()
	{
		return mapCustomNamedIdFields;
	}
	public String getMetadataLastChangeTime()
	{
		return metadataLastChangeTime;
	}
	public void setMetadataLastChangeTime(String metadataLastChangeTime)
	{
		this.metadataLastChangeTime = metadataLastChangeTime;
	}
	/**
	 * Unlike setMetadataLastChangeTime, this also marks the settings changed and dirty through the
	 * base class.
	 */
	public void updateMetadataLastChangeTime(String metadataLastChangeTime)
	{
		setMetadataLastChangeTime(metadataLastChangeTime);
		setChanged(true);
		setDirty(true);
	}	
}
