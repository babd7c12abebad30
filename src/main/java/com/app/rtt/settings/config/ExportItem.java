/*
 * Holder for one node of the export selection: name and parent identify it, and
 * RttConfig.getFieldsValues matches an item's parent against its section's serializedName. Only
 * the checked state and the pref name, field type and description change after construction.
 */
package com.app.rtt.settings.config;

/**
 * One menu or field of the config template as shown in the export selection.
 */
public class ExportItem {
    private final String name;
    private final String parent;
    private final String type;          // "menu" or "item"
    /**
     * Any nonzero state counts as selected in RttConfig, so a partly checked menu (2) exports like
     * a checked one.
     */
    private int checkedState = 1;       // 0 - unchecked; 1 - checked; 2 - partly checked menu
    private String prefName;
    private String fieldType;
    private String description;

    public ExportItem(String name, String parent, String type) {
        this.name = name;
        this.parent = parent;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getType() {
        return type;
    }

    public int getCheckedState() {
        return checkedState;
    }

    public void setCheckedState(int checkedState) {
        this.checkedState = checkedState;
    }

    public String getPrefName() {
        return prefName;
    }

    public void setPrefName(String prefName) {
        this.prefName = prefName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
