/*
 * Wraps an IHelloClient stub that is built lazily from the remote object the provider returns for
 * a fixed name. A call that fails is retried once on a rebuilt stub. All calls share the stub
 * field, guarded by the synchronized retrieveStub, and a reset drops the stub so the provider is
 * asked again.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public  class HelloClientSingleton implements IHelloClient { 

	private IHelloClient stub;
	private final String name;
	private final IRemoteObjectProvider provider;
    
	public HelloClientSingleton(String name, IRemoteObjectProvider provider) {
		this.name = name;
		this.provider = provider;		
	}
	
	public IHelloClient retrieveStub() throws InvalidUseException, TimeOutException {
		return retrieveStub(false);
	}

	public IHelloClient resetRetrieveStub() throws InvalidUseException, TimeOutException {
		return retrieveStub(true);
	}

	private synchronized  IHelloClient retrieveStub(boolean bReset) throws InvalidUseException, TimeOutException {
		if ( stub == null || bReset  ) {
 			// Cleared before the lookup, so if retrieve or create throws, the old stub is not
 			// returned by the next call.
 			stub = null; 
			IRemoteObject ro = provider.retrieve(name);
			stub = IHelloClient.Factory.getInstance().create(ro);
		}
		return stub;
	}
	
	public int getLocalObjectId() {
		// Any failure, including a failed stub build, is reported as id 0 rather than thrown.
		try {
			return retrieveStub().getLocalObjectId();
		}  catch (Exception ex) {
		    return 0;
		}
	}

	public boolean refersToSameObject(IObject otherObject) {
		// As with getLocalObjectId, any failure yields false rather than an exception.
		try {
			return retrieveStub().refersToSameObject(otherObject);
		} catch (Exception ex) {
		    return false;
		}
	}

	public void heartbeat() throws UserException, TimeOutException { 
		 try {
			 retrieveStub().heartbeat();
		 } catch (ConnectionException ex) { // try request due to a communication problem
			 // retry operation (once), and refresh local store
			 resetRetrieveStub().heartbeat(); // see above
		 } catch (TimeOutException ex) {
			 	// A timeout also triggers one retry on a fresh stub; if the retry fails, its
			 	// exception reaches the caller.
			 	resetRetrieveStub().heartbeat();
		 }
	};

	public String getVersion() throws UserException, TimeOutException { 
		 try {
			 return retrieveStub().getVersion();
		 } catch (ConnectionException ex) { // try request due to a communication problem
			 // retry operation (once), and refresh local store
			 return resetRetrieveStub().getVersion(); // see above
		 } catch (TimeOutException ex) {
			 return resetRetrieveStub().getVersion();
		 }
	};

	/**
	 * Only ConnectionException is declared: timeouts on the first try or on the retry are dropped,
	 * while a ConnectionException from the retry propagates.
	 */
	public void hello(String name) throws ConnectionException { 
		 try {
			 retrieveStub().hello(name);
		 } catch (ConnectionException conEx) { // try notify due to a communication problem
			 // retry operation (once), and refresh local store
			 try {
				 resetRetrieveStub().hello(name); // see above
			 } catch ( TimeOutException ex ) {
			 }
		 } catch (TimeOutException ex) {
		 }
	};

}
