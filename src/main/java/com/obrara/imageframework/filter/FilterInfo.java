/*
 * Holds a title and a description string together with an integer id, assigned only in the
 * constructor and afterwards only read through the getters.
 */
package com.obrara.imageframework.filter;

public class FilterInfo {
	private String filterTitle;
	private String filterDesc;
	private int filterId;

	public FilterInfo(String filterTitle, String filterDesc, int filterId) {
		this.filterTitle = filterTitle;
		this.filterDesc = filterDesc;
		this.filterId = filterId;
	}

	public String getFilterTitle() {
		return filterTitle;
	}

	public String getFilterDesc() {
		return filterDesc;
	}

	public int getFilterId() {
		return filterId;
	}
}
