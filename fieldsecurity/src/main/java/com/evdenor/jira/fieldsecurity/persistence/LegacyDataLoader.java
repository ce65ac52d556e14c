/*
 * Rebuilds scheme data from the legacy XML store into a RootBean. Every node of type scheme
 * becomes a SchemeBean, and its projects, restrictions and conditions are filled in by XPath.
 * Projects are found through project nodes that reference the scheme. Restrictions and conditions
 * are found by following the text of child ref elements to nodes with matching type and id
 * anywhere in the document. Two static fields are shared by all the helpers: the XPath instance
 * set by load, and the running maximum id.
 */
package com.evdenor.jira.fieldsecurity.persistence;

import com.evdenor.jira.fieldsecurity.DocumentBuilderFactoryFactory;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RootBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The class is used to load scheme data from the legacy XML storage.
 */

public class LegacyDataLoader {

    /**
     * Assigned at the start of load, so the private helpers only work after load has set it.
     */
    private static XPath xpath;

    /**
     * Running maximum over scheme, restriction and condition ids, because all three share one id
     * space.
     */
    private static long maxId = 0L;


    public static RootBean load(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactoryFactory.getDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(file);
        xpath = XPathFactory.newInstance().newXPath();
        String schemesExpr = "//node[@type='scheme']";
        NodeList schemes = (NodeList) xpath.compile(schemesExpr).evaluate(doc, XPathConstants.NODESET);

        RootBean bean = new RootBean();

        for(int i = 0; i < schemes.getLength(); i++) {
            Element scheme = (Element) schemes.item(i);
            String name = scheme.getAttribute("name");
            String description = scheme.getAttribute("description");
            String id = scheme.getAttribute("id");

            SchemeBean sb = new SchemeBean();
            // The id attribute must parse as a long. A missing attribute reads as an empty string
            // and throws NumberFormatException, which ends the whole load.
            sb.setId(Long.parseLong(id));
            updateMaxId(sb.getId());
            sb.setName(name);
            sb.setDescription(description);

            bean.schemes.add(sb);

            loadProjects(doc, sb);

            loadRestrictions(scheme, sb);

        }

        // Stores one past the highest id seen, so newly created beans get unused ids. For example,
        // ids 3, 7 and 12 give a max id of 13.
        bean.setMaxId(maxId + 1);

        return bean;
    }


    private static void updateMaxId(long id) {
        if(maxId < id) {
            maxId = id;
        }
    }


    private static void loadRestrictions(Element schemeNode, SchemeBean sb) throws XPathExpressionException {
        //load restrictions
        NodeList restrRefs = (NodeList) xpath.compile("ref").evaluate(schemeNode, XPathConstants.NODESET);
        for(int r = 0; r < restrRefs.getLength(); r++) {
            // The text of each ref child is the id of a restriction node that may sit anywhere in
            // the document, so the lookup runs against the owner document. If no node matches,
            // restrNode is null and the next line throws.
            String restrId = restrRefs.item(r).getFirstChild().getNodeValue();
            String refRestrExpr = String.format("//node[@type='%s' and @id='%s']",
                    NodeProperty.Value.TYPE_RESTRICTION, restrId);
            Element restrNode = (Element) xpath.compile(refRestrExpr).evaluate(schemeNode.getOwnerDocument(), XPathConstants.NODE);

            // The restriction's customField attribute becomes its field id.
            String fieldId = restrNode.getAttribute("customField");

            RestrictionBean rb = new RestrictionBean();
            rb.setId(Long.parseLong(restrId));
            updateMaxId(rb.getId());
            rb.setFieldId(fieldId);

            sb.getRestrictions().add(rb);

            loadConditions(restrNode, rb);
        }
    }


    private static void loadConditions(Element restrNode, RestrictionBean rb) throws XPathExpressionException {
        //load conditions
        NodeList cndRefs = (NodeList) xpath.compile("ref").evaluate(restrNode, XPathConstants.NODESET);
        for(int c = 0; c < cndRefs.getLength(); c++) {
            // Condition refs resolve the same way as restriction refs, this time against nodes of
            // type condition.
            String cndId = cndRefs.item(c).getFirstChild().getNodeValue();
            String refCndExpr = String.format("//node[@type='%s' and @id='%s']",
                    NodeProperty.Value.TYPE_CONDITION, cndId);
            Element cndNode = (Element) xpath.compile(refCndExpr).evaluate(restrNode.getOwnerDocument(), XPathConstants.NODE);

            ConditionBean cb = new ConditionBean();
            cb.setId(Long.parseLong(cndId));
            updateMaxId(cb.getId());
            // parseBoolean yields true only for "true", ignoring case, so a missing or misspelled
            // allow attribute gives false.
            cb.setAllow( Boolean.parseBoolean(cndNode.getAttribute("allow")) );
            cb.setConditionClass(cndNode.getAttribute("conditionClass"));

            NamedNodeMap attrs = cndNode.getAttributes();
            // Every attribute except id, allow, conditionClass and type is copied into the
            // condition's properties. For example, a node with conditionClass and group="devs"
            // ends with properties {group=devs}.
            for(int a = 0; a < attrs.getLength(); a++) {
                Attr attr = (Attr) attrs.item(a);
                List<String> skipNames = Arrays.asList(new String[]{"id", "allow", "conditionClass", "type"});
                if(!skipNames.contains(attr.getName())) {
                    cb.properties.put(attr.getName(), attr.getValue());
                }
            }

            rb.conditions.add(cb);
        }
    }


    private static void loadProjects(Document doc, SchemeBean sb) throws XPathExpressionException {
        //load projects
        String refProjectsExpr = String.format("//node[@type='project']/ref[text()='%s']", sb.getId());
        NodeList refProjectsNodes = (NodeList) xpath.compile(refProjectsExpr).evaluate(doc, XPathConstants.NODESET);
        for(int p = 0; p < refProjectsNodes.getLength(); p++) {
            Element prj = (Element) refProjectsNodes.item(p).getParentNode();
            String pid = prj.getAttribute("projectId");
            sb.projects.add(Long.parseLong(pid));
        }
    }


}
