/*
 * Declares a mutable set of runtime settings, each reached through a getter/setter pair: timeouts,
 * thread and buffer sizes, and flags that allow or forbid JSON, binary, TCP and SSL. It also
 * declares store and load, which turn the whole set into text and back.
 */
package com.ixvovex.armi;

public interface IConfig {
    /**
     * Returns the settings as text; in Config that text is a JSON object which load accepts.
     */
    String store();
    /**
     * Reads settings from text produced by store; in Config, keys absent from the text leave their
     * settings unchanged.
     */
    void load(String configText);
    // timeout in milliseconds
    public int getInvocationTimeout();
    // timeout in milliseconds
    public void setInvocationTimeout(int newInvocationTimeout);
    // timeout in milliseconds
    public int getConnectTimeout();
    // timeout in milliseconds
    public void setConnectTimeout(int newConnectTimeout);
    public int getDispatcherThreads();
    public void setDispatcherThreads(int newDispatcherThreads);
    public int getForwardBufferSize();
    public void setForwardBufferSize(int newForwardBufferSize);
    public int getSocketBufferSize();
    public void setSocketBufferSize(int newSocketBufferSize);
    public int getSlaveRegisterTimeout();
    public void setSlaveRegisterTimeout(int newSlaveRegisterTimeout);
    public int getSlaveUnregisterTimeout();
    public void setSlaveUnregisterTimeout(int newSlaveUnregisterTimeout);
    public int getHeartbeatPollDelay();
    public void setHeartbeatPollDelay(int newHeartbeatPollDelay);
    public int getHeartbeatInvokeTimeout();
    public void setHeartbeatInvokeTimeout(int newHeartbeatInvokeTimeout);
    public boolean isJSONAllowed();
    public void setJSONAllowed(boolean newJSONAllowed);
    public boolean isJSONByteSequenceBase64();
    public void setJSONByteSequenceBase64(boolean newJSONByteSequenceBase64);
    public boolean isBinaryAllowed();
    public void setBinaryAllowed(boolean newBinaryAllowed);
    public boolean isTCPAllowed();
    public void setTCPAllowed(boolean newTCPAllowed);
    public boolean isSSLAllowed();
    public void setSSLAllowed(boolean newSSLAllowed);
    public int getBinaryPacketBufferSize();
    public void setBinaryPacketBufferSize(int newBinaryPacketBufferSize);

    /**
     * Handshake timeout in milliseconds, as the name says; Config stores it in JSON under the key
     * SSLHandshakeTimeoutMs.
     */
    public int getSSLHandshakeTimeoutMs();

    public void setSSLHandshakeTimeoutMs(int handshakeTimeoutMs);
}
