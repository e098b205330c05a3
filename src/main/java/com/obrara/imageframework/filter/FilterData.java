package com.obrara.imageframework.filter;

/**
 * The image framework's name for com.obrara.mhm.filter.FilterData.
 */
public class FilterData extends com.obrara.mhm.filter.FilterData {
}
