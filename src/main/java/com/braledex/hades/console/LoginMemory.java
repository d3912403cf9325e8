/*
 * Keeps a process-wide map from a reference string to an original reference, with each entry
 * stamped at its last store or successful lookup. Every method is synchronized on the single
 * instance, which keeps both maps holding the same keys. Entries leave only through remove or
 * removeExpiredReferences, which drops those idle for ten minutes or more.
 */
package com.braledex.hades.console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LoginMemory {
    
    // Private Instance Variables
    private volatile HashMap<String, String> hmap_refs = new HashMap<>();
    private volatile HashMap<String, Long> hmap_tstm = new HashMap<>();
    
    private LoginMemory() {}
    
    public synchronized void store(String ref, String orgref) {
        hmap_refs.put(ref, orgref);
        hmap_tstm.put(ref, System.currentTimeMillis());
    }
    
    public synchronized String retrieve(String ref) {
        String orgref = hmap_refs.get(ref);
        // Only a hit refreshes the timestamp; a miss adds nothing.
        if(orgref != null) hmap_tstm.put(ref, System.currentTimeMillis());
        return orgref;
    }
    
    public synchronized void remove(String ref) {
        hmap_refs.remove(ref);
        hmap_tstm.remove(ref);
    }
    
    public synchronized void removeExpiredReferences() {
        ArrayList<String> aToBeremoved = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<String> ikeys = hmap_refs.keySet().iterator();
        while(ikeys.hasNext()) {
            String k = ikeys.next();
            long tstm = hmap_tstm.get(k);
            // 1000*60*10 is 600000 ms, ten minutes; keys are gathered first and removed after the
            // loop, because removing during iteration would break the iterator.
            if(now - tstm >= 1000*60*10) {
                aToBeremoved.add(k);
            }
        }
        for(String ref : aToBeremoved) {
            hmap_refs.remove(ref);
            hmap_tstm.remove(ref);
        }
    }

    private static LoginMemory INSTANCE;
    public synchronized static final LoginMemory getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new LoginMemory();
        }
        return INSTANCE;
    }
}
