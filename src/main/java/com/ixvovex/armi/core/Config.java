/*
 * Holds the IConfig settings in plain fields. Each field starts from a JVM system property under
 * the com.ixvovex.armi. prefix and falls back to a built-in default; its setter or load can change
 * it later. store writes all sixteen settings into one JSON object, and load reads them back by
 * the same keys, so load(store()) restores every value. Keys missing from the text leave fields as
 * they are, and setters store values without any checks.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.jsonenc.Packet;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config implements IConfig
{
   /**
    * Entries logged here appear under the logger of the JSON Packet class, not under Config.
    */
   private static Logger logger = LoggerFactory.getLogger(Packet.class);
   /**
    * Integer.parseInt runs when the object is built. A property such as
    * -Dcom.ixvovex.armi.invocationTimeout=2000 gives 2000 ms, while a non-numeric value makes the
    * constructor throw NumberFormatException.
    */
   private int m_InvocationTimeout = Integer.parseInt(System.getProperty("com.ixvovex.armi.invocationTimeout","5000")); // ms
   private int m_ConnectTimeout    = Integer.parseInt(System.getProperty("com.ixvovex.armi.connectTimeout","15000")); // ms
   private int m_DispatcherThreads = Integer.parseInt(System.getProperty("com.ixvovex.armi.dispatcherThreads","3"));
   /**
    * The defaults are 1048576 = 1024×1024 here and 262144 = 256×1024 on the next line.
    */
   private int m_ForwardBufferSize = Integer.parseInt(System.getProperty("com.ixvovex.armi.forwardBufferSize","1048576"));
   private int m_SocketBufferSize = Integer.parseInt(System.getProperty("com.ixvovex.armi.socketBufferSize","262144"));
   /**
    * These two are filled in the constructor body, which runs after the field initializers above;
    * either way, every field is set before the constructor returns.
    */
   private int m_SlaveRegisterTimeout;
   private int m_SlaveUnregisterTimeout;
   private int m_HeartbeatPollDelay = Integer.parseInt(System.getProperty("com.ixvovex.armi.heartbeatPollDelay","30000"));
   private int m_HeartbeatInvokeTimeout = Integer.parseInt(System.getProperty("com.ixvovex.armi.heartbeatInvokeTimeout","1000"));
   private boolean m_bJSONAllowed;
   private boolean m_bBinaryAllowed;
   private boolean m_bTCPAllowed;
   private boolean m_bSSLAllowed;
   private int m_BinaryPacketBufferSize;
   private int sslHandshakeTimeoutMs;
   private boolean m_bJSONByteSequenceBase64;

   public Config() {
       m_SlaveRegisterTimeout   = Integer.parseInt(System.getProperty("com.ixvovex.armi.slaveRegisterTimeout","1000"));
       m_SlaveUnregisterTimeout = Integer.parseInt(System.getProperty("com.ixvovex.armi.slaveUnregisterTimeout","1000"));
       // Boolean.parseBoolean ignores case, so the default "True" yields true. Any other text,
       // such as "yes" or "1", yields false rather than an error.
       m_bJSONAllowed           = Boolean.parseBoolean(System.getProperty("com.ixvovex.armi.JSONAllowed","True"));
       m_bJSONByteSequenceBase64 = Boolean.parseBoolean(System.getProperty("com.ixvovex.armi.JSONByteSequenceBase64","True"));
       m_bBinaryAllowed         = Boolean.parseBoolean(System.getProperty("com.ixvovex.armi.BinaryAllowed","True"));
       m_bTCPAllowed            = Boolean.parseBoolean(System.getProperty("com.ixvovex.armi.TCPAllowed","True"));
       m_bSSLAllowed            = Boolean.parseBoolean(System.getProperty("com.ixvovex.armi.SSLAllowed","True"));
       // The default 16384 has the same value as ByteBufferPool.kDefaultBufferSize.
       m_BinaryPacketBufferSize = Integer.parseInt(System.getProperty("com.ixvovex.armi.binaryPacketBufferSize","16384"));
       sslHandshakeTimeoutMs    = Integer.parseInt(System.getProperty("com.ixvovex.armi.sslHandshakeTimeoutMs","10000"));
   }

   @Override
   public int getInvocationTimeout() { return m_InvocationTimeout; }
   @Override
   public void setInvocationTimeout(int newInvocationTimeout) { m_InvocationTimeout = newInvocationTimeout; }
   @Override
   public int getConnectTimeout() { return m_ConnectTimeout; }
   @Override
   public void setConnectTimeout(int newConnectTimeout) { m_ConnectTimeout = newConnectTimeout; }
   @Override
   public int getDispatcherThreads() { return m_DispatcherThreads; }
   /**
    * No range check is made: a value of 0 or a negative count is stored as given.
    */
   @Override
   public void setDispatcherThreads(int newDispatcherThreads) { m_DispatcherThreads = newDispatcherThreads; }
   @Override
   public int getForwardBufferSize() { return m_ForwardBufferSize; }
   @Override
   public void setForwardBufferSize(int newForwardBufferSize) { m_ForwardBufferSize = newForwardBufferSize; }
   @Override
   public int getSocketBufferSize() { return m_SocketBufferSize; }
   @Override
   public void setSocketBufferSize(int newSocketBufferSize) { m_SocketBufferSize = newSocketBufferSize; }
   @Override
   public int getHeartbeatPollDelay() { return m_HeartbeatPollDelay; }
   @Override
   public int getHeartbeatInvokeTimeout() { return m_HeartbeatInvokeTimeout; }
   @Override
   public void setHeartbeatPollDelay(int newHeartbeatPollDelay) { m_HeartbeatPollDelay = newHeartbeatPollDelay; }
   @Override
   public void setHeartbeatInvokeTimeout(int newHeartbeatInvokeTimeout) { m_HeartbeatInvokeTimeout = newHeartbeatInvokeTimeout; }
   @Override
   public int getSlaveRegisterTimeout() { return m_SlaveRegisterTimeout; }
   @Override
   public void setSlaveRegisterTimeout(int newSlaveRegisterTimeout) { m_SlaveRegisterTimeout = newSlaveRegisterTimeout; }
   @Override
   public int getSlaveUnregisterTimeout() { return m_SlaveUnregisterTimeout; }
   @Override
   public void setSlaveUnregisterTimeout(int newSlaveUnregisterTimeout) { m_SlaveUnregisterTimeout = newSlaveUnregisterTimeout; }
   @Override
   public boolean isJSONAllowed() { return m_bJSONAllowed; }
   @Override
   public void setJSONAllowed(boolean newJSONAllowed) { m_bJSONAllowed = newJSONAllowed; }
   @Override
   public boolean isBinaryAllowed() { return m_bBinaryAllowed; }
   @Override
   public void setBinaryAllowed(boolean newBinaryAllowed) { m_bBinaryAllowed = newBinaryAllowed; }
   @Override
   public boolean isTCPAllowed() { return m_bTCPAllowed; }
   @Override
   public void setTCPAllowed(boolean newTCPAllowed) { m_bTCPAllowed = newTCPAllowed; }
   @Override
   public boolean isSSLAllowed() { return m_bSSLAllowed; }
   @Override
   public void setSSLAllowed(boolean newSSLAllowed) { m_bSSLAllowed = newSSLAllowed; }
   @Override
   public int getBinaryPacketBufferSize() { return m_BinaryPacketBufferSize; }
   @Override
   public void setBinaryPacketBufferSize(int newBinaryPacketBufferSize) { m_BinaryPacketBufferSize = newBinaryPacketBufferSize; }

   /**
    * Writes every setting, so load(store()) carries each one across.
    */
   @Override
   public String store()
   {
      // A JSONException raised while building the object is logged and rethrown as
      // InvalidUseException, with the original exception as its cause.
      try {
          JSONObject params = new JSONObject();

          // Each key here must match the key read for the same field in load. If the two differ,
          // load finds no key and quietly keeps the current value instead of failing.
          params.put("InvocationTimeout", m_InvocationTimeout);
          params.put("ConnectTimeout", m_ConnectTimeout);
          params.put("ForwardBufferSize", m_ForwardBufferSize);
          params.put("DispatcherThreads", m_DispatcherThreads);
          params.put("HeartbeatPollDelay", m_HeartbeatPollDelay);
          params.put("SocketBufferSize", m_SocketBufferSize);
          params.put("HeartbeatInvokeTimeout", m_HeartbeatInvokeTimeout);
          params.put("SlaveRegisterTimeout", m_SlaveRegisterTimeout);
          params.put("SlaveUnregisterTimeout", m_SlaveUnregisterTimeout);
          params.put("JSONAllowed", m_bJSONAllowed);
          params.put("TCPAllowed", m_bTCPAllowed);
          params.put("SSLAllowed", m_bSSLAllowed);
          params.put("BinaryAllowed", m_bBinaryAllowed);
          params.put("BinaryPacketBufferSize", m_BinaryPacketBufferSize);
          params.put("SSLHandshakeTimeoutMs", sslHandshakeTimeoutMs);
          params.put("JSONByteSequenceBase64", m_bJSONByteSequenceBase64);
          // Yields compact JSON text; load does not depend on the order of keys in it.
          return params.toString();
      }
      catch (JSONException ex) { logger.error("store: ", ex); throw new InvalidUseException("store:", ex); }
   }

   @Override
   public void load(String configText)
   {
      // Only the JSONObject constructor below can raise JSONException here, because the opt
      // methods return the fallback instead of throwing. So malformed text is logged and changes
      // no setting, while parsed text applies every key it contains.
      try {
          JSONObject params = new JSONObject(configText);

          // Each opt call passes the current value as its fallback. Text such as
          // {"ConnectTimeout":2000} therefore sets the connect timeout to 2000 and leaves the
          // other fifteen settings unchanged.
          m_InvocationTimeout = params.optInt("InvocationTimeout", m_InvocationTimeout);
          m_ConnectTimeout = params.optInt("ConnectTimeout", m_ConnectTimeout);
          m_ForwardBufferSize = params.optInt("ForwardBufferSize", m_ForwardBufferSize);
          m_DispatcherThreads = params.optInt("DispatcherThreads", m_DispatcherThreads);
          m_HeartbeatPollDelay = params.optInt("HeartbeatPollDelay", m_HeartbeatPollDelay);
          m_SocketBufferSize = params.optInt("SocketBufferSize", m_SocketBufferSize);
          m_HeartbeatInvokeTimeout = params.optInt("HeartbeatInvokeTimeout", m_HeartbeatInvokeTimeout);
          m_SlaveRegisterTimeout = params.optInt("SlaveRegisterTimeout", m_SlaveRegisterTimeout);
          m_SlaveUnregisterTimeout = params.optInt("SlaveUnregisterTimeout", m_SlaveUnregisterTimeout);
          // A missing key, or a value that optBoolean cannot read as true or false, keeps the
          // current flag.
          m_bJSONAllowed = params.optBoolean("JSONAllowed", m_bJSONAllowed);
          m_bTCPAllowed = params.optBoolean("TCPAllowed", m_bTCPAllowed);
          m_bSSLAllowed = params.optBoolean("SSLAllowed", m_bSSLAllowed);
          m_bBinaryAllowed = params.optBoolean("BinaryAllowed", m_bBinaryAllowed);
          m_BinaryPacketBufferSize = params.optInt("BinaryPacketBufferSize", m_BinaryPacketBufferSize);
          sslHandshakeTimeoutMs = params.optInt("SSLHandshakeTimeoutMs", sslHandshakeTimeoutMs);
          m_bJSONByteSequenceBase64 = params.optBoolean("JSONByteSequenceBase64", m_bJSONByteSequenceBase64);
      }
      catch (JSONException ex) { logger.error("load: ", ex); /* ignore */ }
   }

    /**
     * Set by the property com.ixvovex.armi.JSONByteSequenceBase64 (default true) and by the JSON
     * key of the same name.
     */
    @Override
    public boolean isJSONByteSequenceBase64() {
        return m_bJSONByteSequenceBase64;
    }

    @Override
    public void setJSONByteSequenceBase64(boolean newJSONByteSequenceBase64) {
        m_bJSONByteSequenceBase64 = newJSONByteSequenceBase64;
    }

   /**
    * Milliseconds, default 10000, from the property com.ixvovex.armi.sslHandshakeTimeoutMs. The
    * property name starts with lowercase ssl, while the JSON key is SSLHandshakeTimeoutMs.
    */
   @Override
   public int getSSLHandshakeTimeoutMs() { return sslHandshakeTimeoutMs; }
   @Override
   public void setSSLHandshakeTimeoutMs(int handshakeTimeoutMs) { sslHandshakeTimeoutMs = handshakeTimeoutMs; }

} // end Config
