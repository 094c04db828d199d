package org.eclipse.eclipselink.xsds.persistence.orm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for additional-criteria complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="additional-criteria">
 *   &lt;complexContent>
 *     &lt;restriction base="http://www.w3.org/2001/XMLSchema#anyType">
 *       &lt;sequence>
 *         &lt;element name="criteria" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "additional-criteria", propOrder = {
    "criteria"
})
public class AdditionalCriteria {

    // Marks the element as mandatory for the schema binding. The setter still accepts null, and
    // getCriteria returns null until a value is set.
    @XmlElement(required = true)
    protected String criteria;

    /**
     * Gets the value of the criteria property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCriteria() {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCriteria(String value) {
        this.criteria = value;
    }

}
