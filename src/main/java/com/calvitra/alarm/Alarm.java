/*
 * Holds an alarm's name, priority, status, tenant group and description, each set on its own; when
 * AlarmGeneratorUtil raises the alarm, it mails the name as the subject.
 */
package com.calvitra.alarm;

/**
 * A notice to be raised through AlarmGeneratorUtil.
 */
public class Alarm {

    private String name;
    private int priority;
    private int status;
    private int tenantGroupId;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenantGroupId(int tenantGroupId) {
        this.tenantGroupId = tenantGroupId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * AlarmGeneratorUtil sends this text as an HTML mail body with UTF-8 charset, so any markup in
     * it is rendered.
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
