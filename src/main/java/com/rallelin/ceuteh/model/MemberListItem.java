/*
 * Mutable bean holding six strings for one delegate: name, two contact numbers, email, image and
 * education. It has only the default constructor, so each field stays null until its setter runs,
 * and no setter checks or changes its value.
 */
package com.rallelin.ceuteh.model;

/** A delegate of the directory, as a row of the delegates table. */
public class MemberListItem {

    private String name, contact, email, image, education, secondContact;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getSecondContact() {
        return secondContact;
    }

    public void setSecondContact(String secondContact) {
        this.secondContact = secondContact;
    }
}
