package com.obrara.imageframework.filter;

/**
 * The image framework's names for com.obrara.mhm.filter.FilterManager, which FilterManagerWrapper
 * hands the work to.
 */
public class FilterManager {
	/**
	 * Callers pass this wherever com.obrara.mhm.filter.FilterManager expects its own listener
	 * type.
	 */
	public interface FilterProcessListener extends com.obrara.mhm.filter.FilterManager.FilterManagerListener {
	}
}
