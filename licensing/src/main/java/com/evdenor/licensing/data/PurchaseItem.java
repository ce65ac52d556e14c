/*
 * JPA entity and JAXB root element for one line of a purchase: a product, quantity, price, support
 * months and an optional license. In XML the owning purchase appears only as its id through
 * PurchaseAdaptor.
 */
package com.evdenor.licensing.data;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Entity implementation class for Entity: PurchaseItem
 *
 */
@Entity
@XmlRootElement
public class PurchaseItem {
    @Id
    @GeneratedValue(strategy=GenerationType.TABLE)
    private int id;
    /**
     * Purchase and product are required; the license relation has no such flag and may stay null.
     */
    @ManyToOne(optional=false)
    private Purchase purchase;    
    @ManyToOne(optional=false)
    private Product product;
    @OneToOne
    private License license;
    private int amount;
    /**
     * BigDecimal keeps prices as exact decimals; the field starts null until setPrice is called.
     */
    private BigDecimal price;
    private int supportMonths;
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getId() {
        return this.id;
    }
    
    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }
    
    /**
     * Only the purchase id goes into XML, so an item does not embed its whole purchase.
     */
    @XmlJavaTypeAdapter(PurchaseAdaptor.class)
    public Purchase getPurchase() {
        return this.purchase;
    }
    
    
    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    
    public BigDecimal getPrice() {
        return this.price;
    }
    
    public void setAmount(int amount) {
        this.amount = amount;
    }
    
    public int getAmount() {
        return this.amount;
    }
    
    public void setProduct(Product product) {
        this.product = product;
    }
    
    public Product getProduct() {
        return this.product;
    }

    public void setSupportMonths(int supportMonths) {
        this.supportMonths = supportMonths;
    }
    
    public int getSupportMonths() {
        return this.supportMonths;
    }

    public void setLicense(License license) {
        this.license = license;
    }
    
    public License getLicense() {
        return this.license;
    }
}
