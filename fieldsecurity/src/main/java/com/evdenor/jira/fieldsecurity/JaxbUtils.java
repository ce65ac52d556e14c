/*
 * Builds JAXB marshallers and unmarshallers, and Jersey JSON marshallers, for a given class,
 * creating a new context on every call. Each method first uses the thread's current context
 * classloader. On any exception it retries once with the class's own loader, then restores the
 * previous loader. The settings implementation uses the XML pair to save and load its file.
 */
package com.evdenor.jira.fieldsecurity;

import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.json.impl.JSONMarshaller;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Utility class to create JAXBContexts, falling back to the class's own classloader
 * as the context classloader when the first attempt fails.
 */
public class JaxbUtils
{
	
    public static Marshaller createMarshaller(Class<?> clazz )
    throws JAXBException
    {
        try {
        	return JAXBContext.newInstance(clazz).createMarshaller();
        } catch (Exception e) {
        	Thread thread = Thread.currentThread();
        	ClassLoader cl = thread.getContextClassLoader();
        	thread.setContextClassLoader(clazz.getClassLoader());
        	try {
        		return JAXBContext.newInstance(clazz).createMarshaller();
        	} finally {
        		// Restoring in finally keeps the caller's thread from holding the class's loader,
        		// even when the retry throws.
        		thread.setContextClassLoader(cl);
        	}
        }
    }

    public static Unmarshaller createUnmarshaller(Class<?> clazz )
    throws JAXBException
    {
        try {
        	return JAXBContext.newInstance(clazz).createUnmarshaller();
        } catch (Exception e) {
        	Thread thread = Thread.currentThread();
        	ClassLoader cl = thread.getContextClassLoader();
        	thread.setContextClassLoader(clazz.getClassLoader());
        	try {
        		return JAXBContext.newInstance(clazz).createUnmarshaller();
        	} finally {
        		thread.setContextClassLoader(cl);
        	}
        }
    }

    public static JSONMarshaller createJsonMarshaller(Class<?> clazz)
    	throws JAXBException
    {
    	JSONJAXBContext ctx = null;
        try {
        	ctx = new JSONJAXBContext(clazz);
        } catch (Exception ex) {
        	Thread thread = Thread.currentThread();
        	ClassLoader cl = thread.getContextClassLoader();
        	thread.setContextClassLoader(clazz.getClassLoader());
        	try {
        		ctx = new JSONJAXBContext(clazz);
        	} finally {
        		thread.setContextClassLoader(cl);
        	}
        }
        // The cast relies on JSONJAXBContext returning Jersey's JSONMarshaller; enabling JSON
        // makes it write JSON instead of XML.
        JSONMarshaller m = (JSONMarshaller)ctx.createMarshaller();
        m.setJsonEnabled(true);
        return m;
    }
    
}
