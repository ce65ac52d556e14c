/*
 * Builds TrueLicense managers for the JFS subject, and converts License entities to and from XML
 * strings with JAXB. serialize and deserialize share one pattern: create a JAXB context for
 * License, and if that throws, retry once with License's class loader as the thread's context
 * loader, then restore the old loader. deserialize also reads through a StAX reader with DTD
 * support and external entities switched off.
 */
package com.evdenor.licensing;

import com.evdenor.licensing.data.License;
import com.evdenor.licensing.jfs.JFSLicenseParam;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class LicensingUtils {
    /**
     * Subject that every JFSLicenseParam passes to TrueLicense, which compares it with the subject
     * stored in license content.
     */
    public static final String JFS_SUBJECT = "ATLAS-JFS";
    public static final String CONSUMER_TYPE_JIRA_INSTANCE = "JIRA_INSTANCE";
    
    public static LicenseManager getManager(Class<? extends KeyStoreParam> keyStoreParamClass)
            throws InstantiationException, IllegalAccessException {
        // The class needs a public no-argument constructor, and reflection failures propagate as
        // the declared exceptions; a new manager is built on every call.
        KeyStoreParam keyStoreParam = keyStoreParamClass.newInstance();
        LicenseParam parameter = new JFSLicenseParam(keyStoreParam);
        LicenseManager manager = new LicenseManager(parameter);
        return manager;
    }
    
    public static String serialize(License license) throws JAXBException {
        Marshaller m; //find a marshaller
        try {
            m = JAXBContext.newInstance(License.class).createMarshaller();
        } catch (Exception e) { //retry with the License class loader as context class loader
            // Saved so the finally block can put it back even when the retry fails, in which case
            // that JAXBException reaches the caller.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(com.evdenor.licensing.data.License.class.getClassLoader());
            try {
                m = JAXBContext.newInstance(License.class).createMarshaller();
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        StringWriter sw = new StringWriter();
        m.marshal(license, sw);
        return sw.toString();
    }
    
    public static License deserialize(String data) throws JAXBException {
        Unmarshaller um; //find an unmarshaller
        try {
            um = JAXBContext.newInstance(License.class).createUnmarshaller();
        } catch (Exception e) { //retry with the License class loader as context class loader
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(com.evdenor.licensing.data.License.class.getClassLoader());
            try {
                um = JAXBContext.newInstance(License.class).createUnmarshaller();
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        //parse without DTDs and external entities
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try {
            // A stream error is wrapped so callers only handle JAXBException; the cast assumes the
            // root element maps to License, and a ClassCastException escapes otherwise.
            return (License) um.unmarshal(xif.createXMLStreamReader(new StringReader(data)));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
    
}
