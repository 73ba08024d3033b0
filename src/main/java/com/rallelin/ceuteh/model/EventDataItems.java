/*
 * Mutable bean for one agenda row. Callers either fill it through setters after the no-argument
 * constructor, or build a header row with the two-argument constructor. That constructor sets only
 * the type and the key. Every other field keeps its Java default, null for strings and 0 for
 * numbers, so code reading a row has to check getType before trusting the event fields.
 */
package com.rallelin.ceuteh.model;

/**
 * One row of a day's agenda: a header (type 0, keyed by its start time in eventId) or an event
 * (type 1) with the columns of EventsDbAdapter.getEventDetails.
 */
public class EventDataItems {

    private int type;
    private String eventId;
    private String eventName;
    private String eventDescription;
    private String eventVenue;
    /**
     * The tests fill the start, end and date values from millisecond timestamps compared against
     * System.currentTimeMillis.
     */
    private long startTime;
    private long endTime;
    private long eventDate;
    private long dayId;
    private long hallId;
    /**
     * In the agenda tests an event saved with agenda status 0 is shown as Canceled, while 1 lets
     * its status follow the clock.
     */
    private int agendaStatus;
    /**
     * In the agenda tests this becomes 1 after the row's star is tapped and 0 after it is tapped
     * again.
     */
    private int favourite;
    private int reminderStatus;
    private String tags;
    private String hallName;
    /**
     * Text forms of the times, held apart from startTime and endTime; nothing in this class keeps
     * the text and numeric values in step.
     */
    private String startTimeText;
    private String endTimeText;
    private String speakerName;
    private String speakerDesignation;
    private String eventColor;
    private String speakers;

    public EventDataItems() {
    }

    /**
     * For a header, key carries the header's start time in eventId. With no event fields set, the
     * name, venue and time fields of such a row read as null or 0.
     */
    public EventDataItems(int type, String key) {
        this.type = type;
        this.eventId = key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getEventVenue() {
        return eventVenue;
    }

    public void setEventVenue(String eventVenue) {
        this.eventVenue = eventVenue;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEventDate() {
        return eventDate;
    }

    public void setEventDate(long eventDate) {
        this.eventDate = eventDate;
    }

    public void setDayId(long dayId) {
        this.dayId = dayId;
    }

    public void setHallId(long hallId) {
        this.hallId = hallId;
    }

    public int getAgendaStatus() {
        return agendaStatus;
    }

    public void setAgendaStatus(int agendaStatus) {
        this.agendaStatus = agendaStatus;
    }

    public int getFavourite() {
        return favourite;
    }

    public void setFavourite(int favourite) {
        this.favourite = favourite;
    }

    public int getReminderStatus() {
        return reminderStatus;
    }

    public void setReminderStatus(int reminderStatus) {
        this.reminderStatus = reminderStatus;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getHallName() {
        return hallName;
    }

    public void setHallName(String hallName) {
        this.hallName = hallName;
    }

    public String getStartTimeText() {
        return startTimeText;
    }

    public void setStartTimeText(String startTimeText) {
        this.startTimeText = startTimeText;
    }

    public String getEndTimeText() {
        return endTimeText;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public void setSpeakerName(String speakerName) {
        this.speakerName = speakerName;
    }

    public String getSpeakerDesignation() {
        return speakerDesignation;
    }

    public void setSpeakerDesignation(String speakerDesignation) {
        this.speakerDesignation = speakerDesignation;
    }

    public void setEventColor(String eventColor) {
        this.eventColor = eventColor;
    }

    public void setSpeakers(String speakers) {
        this.speakers = speakers;
    }
}
