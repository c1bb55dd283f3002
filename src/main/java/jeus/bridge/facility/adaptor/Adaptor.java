/*
 * Contract every bridge endpoint offers: setup through initialize, validity tracking, transaction
 * handling by commit or an XAResource, and access to the connection name, provider URL, class
 * loader and processor.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;
import javax.transaction.xa.XAResource;

import jeus.bridge.facility.BridgeProcessor;

public interface Adaptor {
    
    boolean initialize();
    
    void commit() throws JMSException;
    
    boolean isValid();
    
    void setValid(boolean newValid);
    
    void invalidate(Exception e);
    
    boolean isXaSupport();
    
    void setXaSupport(boolean xaSupport);
    
    XAResource getXAResource();
    
    ClassLoader getClassLoader();
    
    String getConnectionName();
    
    String getProviderUrl();
    
    BridgeProcessor getBridgeProcessor();
}
