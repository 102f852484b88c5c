/*
 * Named table of RightNowMetaDataField entries with a Long id that stays null until setId is
 * called.
 */
package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;

public class RightNowMetaDataTable extends MetaDataContainer {

	private static String revision = "$Revision: #1 $";

	public RightNowMetaDataTable(String name, RightNowMetaDataField[] fields) {
		this.name = name;
		setFields(fields);
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	private Long id;
}
