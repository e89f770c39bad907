/*
 * Reads an XML command from a stream, keeps both its raw text and a parsed dom4j document, and
 * answers field lookups by XPath. parseRawCommand must run before any getter: it parses, rejects
 * commands that lack any of five required fields, and then extracts the connection list. While
 * extracting, it overwrites each connection's username and password in the document with a mask.
 * After that, getSraServiceCommand serializes only masked credentials, while getRawCommand still
 * returns the original text. Connection carries the values taken out before masking.
 */
package com.selsario.sra;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

public class CommandRequest {
    /**
     * Text written over the username and password elements once their values have been copied into
     * a Connection.
     */
    private static final String MASK = "xxxxxxxx";
    private static final String PASSWORD = "Password";
    private static final String USERNAME = "Username";
    private static final String ADDRESS = "Address";
    private static final String ADDRESSES = "Addresses";

    public static final String ENCODING = "UTF-8";

    /**
     * The prefix is only a local alias: getNode binds it to whatever namespace the root element
     * uses, so the XPaths below match commands in any namespace.
     */
    private static String NS = "srm";
    private static String NAME_XPATH = "/" + NS + ":Command" + "/" + NS + ":Name";
    private static String OUTPUT_FILE_XPATH = "/" + NS + ":Command" + "/" + NS + ":OutputFile";
    private static String STATUS_FILE_XPATH = "/" + NS + ":Command" + "/" + NS + ":StatusFile";
    private static String LOG_LEVEL_XPATH = "/" + NS + ":Command" + "/" + NS + ":LogLevel";
    private static String LOG_DIRECTORY_XPATH = "/" + NS + ":Command" + "/" + NS + ":LogDirectory";
    private static String CONNECTIONS_XPATH = "/" + NS + ":Command" + "/" + NS + ":Connections";

    /**
     * Replaced by the stream contents in parseRawCommand, even when parsing that text then fails.
     */
    private String rawCommand = "UNINITIALIZED";
    private Document cmdDoc;
    private Command cmdContext;
    private List<Connection> connections;
    
    public CommandRequest() {
        
    }
    
    public CommandRequest(Command cmdContext) {
        this.cmdContext = cmdContext;
    }
    
    public Command getCommandContext() {
    	return cmdContext;
    }

    /**
     * Returns false when reading or parsing fails, or when a required element is absent or has
     * empty text. An absent element makes getNode return null, and getText then throws, which the
     * second catch turns into false.
     */
    public boolean parseRawCommand(InputStream is) {
        try {
			rawCommand = IOUtils.toString(is, ENCODING);
			// parse without resolving external entities
			SAXReader reader = new SAXReader();
			// External general and parameter entities are switched off, so a document that
			// declares them does not pull in outside content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			cmdDoc = reader.read(new StringReader(rawCommand));
        } catch (Exception e) {
			return false;
        }
        
        try {
            if (getCmdName().isEmpty() || getStatusFile().isEmpty() || 
                getOutputFile().isEmpty()  || getLogLevel().isEmpty() || 
                getLogDirectory().isEmpty()) 
                return false;
        } catch(Exception e) {
            return false;
        }

        // Reached only for accepted commands, so masking and the connection list happen only after
        // validation passes.
        parseConnectionList();
    	return true;
    }
    
    /**
     * Builds a new XPath on each call and returns the first matching node, or null when none
     * matches.
     */
    private Node getNode( String xpath ){
        XPath xp = cmdDoc.createXPath( xpath );
        Map<String, String> nm = new HashMap<String, String>();
        nm.put(NS, cmdDoc.getRootElement().getNamespaceURI());
        xp.setNamespaceURIs(nm);
        return xp.selectSingleNode( cmdDoc ); 
    }
    
    private String getValue(String xpath) {
        return getNode(xpath).getText();
    }

    public String getCmdName() {
        return getValue(NAME_XPATH);
    }
    
    public String getOutputFile() {
        return getValue(OUTPUT_FILE_XPATH);
    }
    
    public String getStatusFile() {
        return getValue(STATUS_FILE_XPATH);
    }

    public String getLogLevel() {
        return getValue(LOG_LEVEL_XPATH);
    }

    public String getLogDirectory() {
        return getValue(LOG_DIRECTORY_XPATH);
    }
    
    public String getRawCommand() {
        return rawCommand;
    }

    /**
     * Serializes the current document, which after parseConnectionList holds the mask instead of
     * real credentials.
     */
    public String getSraServiceCommand() {
        return cmdDoc.asXML();
    }

    /**
     * Null until parseRawCommand succeeds; an empty list when the command has no Connections
     * element.
     */
    public List<Connection> getConnectionList() {
        return connections;
    }
    
    private void parseConnectionList() {
        connections = new ArrayList<Connection>();
        
        // retrieve connections
        Node node = getNode(CONNECTIONS_XPATH);
        // The instanceof test also covers null, so a missing Connections element leaves the list
        // empty.
        if (null != node && node instanceof Element) {
            Element consElement = (Element) node;
            // Every child element of Connections is read as one connection, whatever its element
            // name.
            Iterator<Element> ei = consElement.elementIterator();
            while (ei.hasNext()) {
                Element e = ei.next();
                // Connection
                Connection con = new Connection();
                // Takes the text of the first Address inside Addresses, so any further addresses
                // are not kept.
                con.ipAddress = e.element(ADDRESSES).elementText(ADDRESS);
                
                // username and password
                Element userEl = e.element(USERNAME);
                con.username = userEl.getText();
                Element pwEl = e.element(PASSWORD);
                con.password = pwEl.getText();

                // mask sensitive information
                userEl.setText(MASK);
                pwEl.setText(MASK);
                
                connections.add(con);
            }
        }
    }

    /**
     * Fields are package-private and filled directly by parseConnectionList; each getter returns
     * exactly what was copied there.
     */
    public static class Connection {
        String ipAddress;
        String username;
        String password;
        
        public String getIpAddress() {
            return ipAddress;
        }
        public String getUsername() {
            return username;
        }
        public String getPassword() {
            return password;
        }
    }
}
