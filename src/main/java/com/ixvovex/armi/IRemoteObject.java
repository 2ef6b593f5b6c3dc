package com.ixvovex.armi;

public interface IRemoteObject
{
   IRemoteRequest createRequest(MethodInfo method, ICompletionHandler completion) throws TimeOutException; // local resource, just queued
   /**
    * msTimeout is in milliseconds. The two-argument form takes no timeout argument.
    */
   IRemoteRequest createRequest(MethodInfo method, ICompletionHandler completion, int msTimeout) throws TimeOutException; // local resource, just queued
   boolean refersToSame(IRemoteObject obj); // locally determined
   int getLocalObjectId();
   IConnection getConnection();
   String getUri(); //the URI+ObjectName
}
