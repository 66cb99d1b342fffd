/*
 * Holds one login entry (id, title, username, password, url) and orders entries by title, so a
 * list of them can be sorted alphabetically.
 */
package com.privavia.msafe.credentials;

public class Credential implements Comparable {
    private long id;
    private String title;
    private String username;
    private String password;
    private String url;

    public Credential(long id, String title, String username, String password, String url) {
        this.id = id;
        this.title = title;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    /**
     * Id -1 marks a credential that has not yet been given an id by the store or cache.
     */
    public Credential(String title, String username, String password, String url) {
        this(-1, title, username, password, url);
    }

    /**
     * A null title compares as the empty string, so two untitled credentials are equal and an
     * untitled one sorts before any titled one; String.compareTo is case-sensitive, so "Zeta"
     * sorts before "alpha".
     */
    public int compareTitle(Credential otherCredential) {
        String title = this.getTitle() != null? this.getTitle() : "";

        String otherTitle = otherCredential.getTitle() != null? otherCredential.getTitle() : "";

        return title.compareTo(otherTitle);
    }

    public String getUrl() {
        return url;
    }


    public void setId(long id) {
        this.id = id;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int compareTo(Object obj) {
        // Raw Comparable, so a non-Credential argument throws ClassCastException and null throws
        // NullPointerException.
        Credential cred = (Credential) obj;

        return this.compareTitle(cred);
    }

    public String getPassword() {
        return password;
    }

    public long getId() {
        return id;
    }
}
