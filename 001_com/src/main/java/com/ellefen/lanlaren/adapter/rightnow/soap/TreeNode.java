/*
 * Data holder for a tree node with an optional id, a name and child references; nothing here
 * parses XML.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	protected Long id;
	protected String name;
	protected List<NamedReference> children = new ArrayList<NamedReference>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list, so callers add children through it.
	 */
	public List<NamedReference> getChildren() {
		return children;
	}
}
