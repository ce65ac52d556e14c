/*
 * JAXB adapter that writes a Purchase as its id and reads it back by loading that id through a new
 * EntityManager, giving null when none is available.
 */
package com.evdenor.licensing.data;

import javax.persistence.EntityManager;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PurchaseAdaptor extends XmlAdapter<Integer, Purchase>  {

    @Override
    public Integer marshal(Purchase p) throws Exception {
        return p == null ? null : Integer.valueOf(p.getId());
    }

    @Override
    public Purchase unmarshal(Integer id) throws Exception {
        EntityManager em = EMUtils.getManager();
        return em == null ? null : (Purchase) em.find(Purchase.class, id);
    }

}
