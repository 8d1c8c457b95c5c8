package org.elretia.kololibrary.gcm.database;

/**
 * One cached row of the Ministries table: the ministry's refId and name.
 */
public class UserMinistry {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
