/*
 * Reads vendor, product, version and build date from a manifest found by the class loader, once,
 * when the object is constructed. The getters then return those cached values.
 */
package com.selsario.sra;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRAInfo {
    private final Logger logger = LoggerFactory.getLogger(SRAInfo.class);
	private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    private final String VENDOR = "Implementation-Vendor";
    private final String PRODUCT = "Specification-Title";
    private final String BUILD_DATE = "Build-Date";
    private final String VERSION = "Specification-Version";
    
    private String vendor = "";
    private String product =  "";
    private String version = "";
    private String buildDate = "";

    public SRAInfo() {
        readManifest();
    }

    private void readManifest() {
        // getResource returns the first match on the class path, which may come from another jar.
        // If there is none, resource is null and openStream throws, which the catch below handles.
        URL resource = getClass().getClassLoader().getResource(MANIFEST_PATH);
        try (InputStream in = resource.openStream()) {
            Manifest manifest = new Manifest(in);
            Attributes attrs = manifest.getMainAttributes();
            // getValue returns null for an absent attribute, so that field becomes null rather
            // than keeping its empty default.
            vendor = attrs.getValue(VENDOR);
            product = attrs.getValue(PRODUCT);
            version = attrs.getValue(VERSION);
            buildDate = attrs.getValue(BUILD_DATE);
        } catch(Exception e) {
            logger.error("Failed to read MANIFEST file.", e);
        }
    }

    public String getVendor() {
        return vendor;
    }

    public String getProduct() {
        return product;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getVersion() {
        return version;
    }
}
