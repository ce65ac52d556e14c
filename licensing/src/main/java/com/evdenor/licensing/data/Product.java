/*
 * JPA entity and JAXB root element for a sellable item keyed by its code, with a description and a
 * type that defaults to PRODUCT.
 */
package com.evdenor.licensing.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity implementation class for Entity: Product
 * 
 */
@Entity
@XmlRootElement
public class Product implements Serializable {
    
    private String code;
    private String description;
    
    public enum ProductType {
        PRODUCT,
        UPGRADE,
        SUPPORT 
    }
    
    private ProductType type = ProductType.PRODUCT;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Annotations sit on getters, so JPA uses property access here; the key is the code, up to 50
     * characters, and must be set before persisting since nothing generates it.
     */
    @Id
    @Column(length=50)
    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }   
    public void setDescription(String description) {
        this.description = description;
    }
    @Column(length=4000)
    public String getDescription() {
        return this.description;
    }
    
    public void setType(ProductType type) {
        this.type = type;
    }
    
    /**
     * Stored by constant name and required, so setType(null) makes a persist fail.
     */
    @Enumerated(EnumType.STRING)
    @Column(length=50, nullable=false)
    public ProductType getType() {
        return this.type;
    }
}
