/*
 * JPA entity holding only an int id that is generated through a table strategy; with no setter,
 * the id comes from that generation.
 */
package com.evdenor.licensing.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Entity implementation class for Entity: Customer
 *
 */
@Entity
public class Customer implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy=GenerationType.TABLE)
    private int id;
  
    public int getId() {
        return id;
    }
}
