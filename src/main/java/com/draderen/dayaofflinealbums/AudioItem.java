/*
 * Plain mutable record of one track; the constructor sets four fields, while albumTitle and length
 * stay null and 0 until assigned elsewhere.
 */
package com.draderen.dayaofflinealbums;

public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String type;
    public String albumTitle;
    public long length;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
