package com.ibm.rmi.util;

/**
 * Gives the class loader that a copier's worker proxy is defined in.
 */
public interface LoaderRetriever {
    /**
     * ProxyUtil passes one that returns ProxyUtil's own loader.
     */
    ClassLoader getUserDefinedLoader();
}
