/*
 * Stand-in for the mail client's search sort option: an engine's sort key, its label, and whether it is the
 * engine's default order.
 */
package com.ibm.rcp.search.engines.data;

public class SearchSortOption {
    private final String key;
    private final String label;
    private final boolean isDefault;

    public SearchSortOption(String key, String label, boolean isDefault) {
        this.key = key;
        this.label = label;
        this.isDefault = isDefault;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
