package com.ixvovex.armi;

public abstract class MethodInfo {
    protected int    ID; // Wil only be set for user-defined functions, not for internal functions
    protected String Name;

    public MethodInfo()
    {
        // -1 and an empty name mark a method with no user-defined ID, such as an internal
        // function.
        ID   = -1;
        Name = "";
    }

    public MethodInfo(int id, String name)
    {
        ID = id;
        Name = name;
    }

    public int getId() { return ID; }
    public String getName() { return Name; }
    /**
     * notify gets no response body. invoke writes its result into responseBody.
     */
    public abstract void notify(ISkeletonObject caller, IPacketExtractor requestBody);

    public abstract void invoke(ISkeletonObject caller, IPacketExtractor requestBody,
            IPacketInserter responseBody) throws UserException, TimeOutException;
} // end class MethodInfo
