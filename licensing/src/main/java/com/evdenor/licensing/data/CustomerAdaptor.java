/*
 * JAXB adapter that writes a Customer as its integer id and, on reading, loads the Customer with
 * that id from a fresh EntityManager, yielding null when none can be made.
 */
package com.evdenor.licensing.data;

import javax.persistence.EntityManager;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class CustomerAdaptor extends XmlAdapter<Integer, Customer> {
    @Override
    public Customer unmarshal(Integer id) throws Exception {
        EntityManager em = EMUtils.getManager();
        
        return em == null ? null : (Customer) em.find(Customer.class, id);
    }
    
    @Override
    public Integer marshal(Customer c) throws Exception {
        return c == null ? null : Integer.valueOf(c.getId());
    }
}
