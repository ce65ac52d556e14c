/*
 * JPA entity and JAXB root element for an issued license, tying a Customer and Product to licensee
 * name, server id, license data text and three dates. setSupportedFor and setValidFor derive the
 * end dates from licenseGeneratedAt, so that date must be set first. In XML the customer is
 * reduced to its id by CustomerAdaptor.
 */
package com.evdenor.licensing.data;

import com.evdenor.licensing.LicenseType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Entity implementation class for Entity: License
 *
 */
@Entity
@XmlRootElement
public class License implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy=GenerationType.TABLE)
    private int id;
    /**
     * Both relations are required; persisting a license without a customer or product fails.
     */
    @ManyToOne(optional=false)
    private Customer customer;
    @ManyToOne(optional=false)
    private Product product;
    @Column(length=200)
    private String licenseeName;
    @Column(length=100)
    private String serverId;
    @Column(length=50000)
    private String licenseData;
    /**
     * DATE temporal type keeps only the calendar day, so any time of day is lost after a round
     * trip through the database.
     */
    @Temporal(TemporalType.DATE)
    private Date licenseGeneratedAt;
    @Temporal(TemporalType.DATE)
    private Date supportedTill;
    @Temporal(TemporalType.DATE)
    private Date validTill;
    /**
     * Stored by constant name, and a null type is rejected by the column constraint.
     */
    @Enumerated(EnumType.STRING)
    @Column(length=50, nullable=false)
    private LicenseType licenseType;
    @Column(name="eval_mail_sent")
    private boolean isEvalMailSent;
  
    public int getId() {
        return id;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
    
    @XmlJavaTypeAdapter(CustomerAdaptor.class)
    public Customer getCustomer() {
        return customer;
    }
    
    public void setProduct(Product product) {
        this.product = product;
    }
    
    public Product getProduct() {
        return product;
    }
    
    public void setLicenseeName(String licenseeName) {
        this.licenseeName = licenseeName;
    }
    
    public String getLicenseeName() {
        return licenseeName;
    }   

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
    public String getServerId() {
        return serverId;
    }   

    public void setLicenseData(String licenseData) {
        this.licenseData = licenseData;
    }
    
    public String getLicenseData() {
        return licenseData;
    }

    public void setLicenseGeneratedAt(Date licenseGeneratedAt) {
        this.licenseGeneratedAt = licenseGeneratedAt;
    }
    
    public Date getLicenseGeneratedAt() {
        return licenseGeneratedAt;
    }

    public void setSupportedTill(Date supportedTill) {
        this.supportedTill = supportedTill;
    }
    
    /**
     * Adds amount units of the Calendar field to licenseGeneratedAt in the default time zone; e.g.
     * (Calendar.MONTH, 12) gives the generation date plus twelve months, and a negative amount
     * moves it earlier. Throws NullPointerException when licenseGeneratedAt is null.
     */
    public void setSupportedFor(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(getLicenseGeneratedAt());
        c.add(field, amount);
        setSupportedTill(c.getTime());
    }
    

    public Date getSupportedTill() {
        return supportedTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }
    
    /**
     * Same calculation as setSupportedFor but written to validTill; the two are independent, so
     * calling one leaves the other date unchanged.
     */
    public void setValidFor(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(getLicenseGeneratedAt());
        c.add(field, amount);
        setValidTill(c.getTime());
    }

    public Date getValidTill() {
        return validTill;
    }
    
    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }
    
    public LicenseType getLicenseType() {
        return licenseType;
    }
    
    public boolean isEvalMailSent() {
        return isEvalMailSent;
    }

    public void setEvalMailSent(boolean isEvalMailSent) {
        this.isEvalMailSent = isEvalMailSent;
    }
}
