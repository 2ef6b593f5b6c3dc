package com.ixvovex.armi;

public interface ISkeletonObject extends IObject
{
   void deactivate();
   ICore getCore(); // if it is in the correct core, for 'in process' communication
   boolean hasValidObjectID(); //Return true when getLocalObjectId() will return something meaningful
   /**
    * Records the id given by core. ICore.activate is what assigns a local id.
    */
   void setLocalObjectId(int newId, ICore core);
   // find method by name/ID
   MethodInfo getMethodInfo(String methodName);
   MethodInfo getMethodInfo(int methodID);

}
