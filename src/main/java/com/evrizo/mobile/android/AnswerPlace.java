package com.evrizo.mobile.android;

/**
 * A place where callback calls can be answered, from the user config.
 */
public class AnswerPlace {
    private final String id;
    private final String name;

    public AnswerPlace(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
