/*
 * Lazily creates one shared EntityManagerFactory for the "quis.licensing" unit and hands out a new
 * EntityManager on each call.
 */
package com.evdenor.licensing.data;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;

public class EMUtils {
    
    static EntityManagerFactory emf = null;
    static Logger log = Logger.getLogger(EMUtils.class);
    
    public static EntityManager getManager() {
        
        if (emf == null) {
            try {
                // On failure emf stays null, so the next call tries again; callers must handle the
                // null return.
                emf = Persistence.createEntityManagerFactory("quis.licensing");
            } catch (Exception e) {
                log.info(e.getLocalizedMessage());
                return null;
            }
        }
        
        return emf.createEntityManager();
    }
}
