/*
 * Root of the stored XML document. It holds the scheme beans, the single Greenhopper restriction
 * bean, a maxId value and a legacy-loaded flag.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RootBean {

	private long maxId;

	@XmlElementWrapper
	@XmlElement(name="scheme")
	public List<SchemeBean> schemes;

	@XmlElement(name="greenhopper")
	public GreenhopperBean ghBean;

	private boolean legacyLoaded;

	/**
	 * A fresh document starts with an empty synchronized scheme list, a default GreenhopperBean,
	 * maxId 1 and legacyLoaded false.
	 */
	public RootBean() {
		setLegacyLoaded(false);
		schemes = Collections.synchronizedList(new ArrayList<SchemeBean>());
		ghBean = new GreenhopperBean();
		maxId = 1L;
	}

	public void setMaxId(long maxId) {
		this.maxId = maxId;
	}

	public long getMaxId() {
		return maxId;
	}

	public void setLegacyLoaded(boolean legacyLoaded) {
		this.legacyLoaded = legacyLoaded;
	}

	public boolean isLegacyLoaded() {
		return legacyLoaded;
	}
}
