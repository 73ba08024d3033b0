/*
 * Immutable value for one exhibitor row: every field is final and set once in the constructor,
 * with no setters. isHeader derives the row kind from the exhibitor id alone.
 */
package com.rallelin.ceuteh.model;

/** An exhibitor from admin/product/list; a row without an exhibitor id is a section header. */
public class ExhibitorsData {

    private final String id, name, description, images, exhibitorId, url, keyword;
    /**
     * An ordering number chosen by the caller. The contact tests store 10 plus the insertion
     * index, so their rows come back in the order they were inserted.
     */
    private final int sequence;

    public ExhibitorsData(String id, String name, String description, String images, String exhibitorId,
                          String url, String keyword, int sequence) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.images = images;
        this.exhibitorId = exhibitorId;
        this.url = url;
        this.keyword = keyword;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The JSON array of image paths. */
    public String getImages() {
        return images;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public String getUrl() {
        return url;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * True only for the empty string. The tests insert "" as the exhibitor id for rows named Zone
     * and "9" for stalls, so a header is marked by an empty id and not by a missing one.
     */
    public boolean isHeader() {
        return exhibitorId.isEmpty();
    }
}
