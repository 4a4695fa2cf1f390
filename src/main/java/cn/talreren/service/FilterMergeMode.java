package cn.talreren.service;

/**
 * Decides how a client's interceptor lists combine with the gear's own lists; getValue returns the
 * lowercase name.
 */
public enum FilterMergeMode {

    /**
     * use the specify filters only
     */
    OVERRIDE("override"),
    /**
     * combine the global filters and the specify filters together. ordered by the priority
     */
    MERGE("merge");

    private String value;

    FilterMergeMode (String value) {
        this.value = value;
    }

    public String getValue () {
        return value;
    }
}
