/*
 * One shared in-memory list of credentials, reached through INSTANCE. Every caller sees the same
 * static list until clear. Entries are stored as copies whose id is their position, and lookups by
 * id walk the list.
 */
package com.privavia.msafe.credentials;

import java.util.ArrayList;
import java.util.List;

public final class CredentialCache {

    public static final CredentialCache INSTANCE = new CredentialCache();

    private static final ArrayList<Credential> credentials = new ArrayList();

    private CredentialCache() {
    }

    public final List<Credential> getAll(){
        // Returns the live list itself, so a caller's changes alter the cache.
        return credentials;
    }

    /**
     * Linear search; when no entry has the id it throws NullPointerException instead of returning
     * null.
     */
    public final Credential findById(final long id){
        for (Credential c : credentials) {
            if(c.getId() == id){
                return c;
            }
        }

        throw new NullPointerException();
    }

    public final List<Credential> findByIds(String[] selection) {
        List<Credential> selectedCreds = new ArrayList();

        for (String item : selection) {
            // Each string is parsed as an Integer, so a non-numeric item throws
            // NumberFormatException, and one unknown id aborts the whole call.
            selectedCreds.add(findById(Integer.valueOf(item)));
        }

        return selectedCreds;
    }

    // the cached copy gets its position in the cache as id
    public final void add(Credential credential) {
        // For example, adding to a cache of three entries gives id 3; the incoming id is ignored,
        // and numbering restarts at 0 after clear.
        credentials.add(new Credential(credentials.size(), credential.getTitle(),
                credential.getUsername(), credential.getPassword(), credential.getUrl()));
    }

    public final void clear() {
        credentials.clear();
    }
}
