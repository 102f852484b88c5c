/*
 * Field of a metadata table built from a name and position, whose ordinal and index are set
 * afterwards; it reports kind 0 and no display name.
 */
package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;

public class RightNowMetaDataField extends MetaDataFieldBase {

	private static String revision = "$Revision: #1 $";

	public RightNowMetaDataField(String name, int position) {
		this.name = name;
		this.position = position;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public void setIndex(int index) {
		this.index = index;
    }

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public String getDisplayName(int dir) {
		return null;
	}

}
