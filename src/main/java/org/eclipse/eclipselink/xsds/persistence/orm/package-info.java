/**
 * Binds this package's JAXB classes to the ORM XML namespace, with namespace-qualified elements.
 */
@XmlSchema(namespace = "http://www.eclipse.org/eclipselink/xsds/persistence/orm", elementFormDefault = XmlNsForm.QUALIFIED)
package org.eclipse.eclipselink.xsds.persistence.orm;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
