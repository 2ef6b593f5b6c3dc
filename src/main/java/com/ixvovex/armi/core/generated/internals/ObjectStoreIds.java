/*
 * Method table for the object-store interface: each MethodInfo pairs a numeric id and name with an
 * invoke that casts the skeleton to ObjectStoreSkeleton and calls its matching Invoke adapter,
 * while notify does nothing for all three. Nested per-method classes hold the in- and out-argument
 * name arrays used as packet scopes and the index constants for them. Methods lists the
 * descriptors in id order, and getMethodInfo resolves names through a map built on first use.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.HashMap;
import java.util.Map;

public final class ObjectStoreIds
{
	
	public static final class Method
	{
		public static final class Info
		{
			/**
			 * Id 0; invoke throws ClassCastException if the skeleton is not an
			 * ObjectStoreSkeleton.
			 */
			public static final MethodInfo heartbeat = new MethodInfo(0,"heartbeat" )
			{
				// Empty body, so a notify-style call of this method has no effect.
				public void notify(ISkeletonObject skel, IPacketExtractor pe)
				{
					
				}

				public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
				{
					((ObjectStoreSkeleton)skel).heartbeatInvoke(pe,pi);
				}
				
			};
			public static final MethodInfo getVersion = new MethodInfo(1,"getVersion" )
			{
				public void notify(ISkeletonObject skel, IPacketExtractor pe)
				{
					
				}

				public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
				{
					((ObjectStoreSkeleton)skel).getVersionInvoke(pe,pi);
				}
				
			};
			public static final MethodInfo getObjectId = new MethodInfo(2,"getObjectId" )
			{
				public void notify(ISkeletonObject skel, IPacketExtractor pe)
				{
					
				}

				public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
				{
					((ObjectStoreSkeleton)skel).getObjectIdInvoke(pe,pi);
				}
				
			};
		}
	
		public static final class heartbeat
			{
				public static final class InArg
				{
					/**
					 * An empty names array gives a scope with no fields for a method without
					 * inputs.
					 */
					public static final String[] Names = new String[]{
						
					};
					public static final class ID
					{
						
					}
				}

				public static final class OutArg
				{
					public static final String[] Names = new String[]{
						
					};
					public static final class ID
					{
						
					}
				}
			}
		
		public static final class getVersion
			{
				public static final class InArg
				{
					public static final String[] Names = new String[]{
						
					};
					public static final class ID
					{
						
					}
				}

				public static final class OutArg
				{
					/**
					 * Single output named returnValue, at the index given by ID.returnValue, 0.
					 */
					public static final String[] Names = new String[]{
						"returnValue"
					};
					public static final class ID
					{
						public static final int returnValue = 0;
					}
				}
			}
		
		public static final class getObjectId
			{
				public static final class InArg
				{
					/**
					 * The one input, objectName, sits at index 0.
					 */
					public static final String[] Names = new String[]{
						"objectName"
					};
					public static final class ID
					{
						public static final int objectName = 0;
					}
				}

				public static final class OutArg
				{
					public static final String[] Names = new String[]{
						"returnValue"
					};
					public static final class ID
					{
						public static final int returnValue = 0;
					}
				}
			}
		
	}
	
	/**
	 * Entries are in id order, so Methods[2] is getObjectId, built with id 2; a new method must be
	 * appended with the next id to keep position and id equal.
	 */
	public static final MethodInfo[] Methods = new MethodInfo[]{
		
					Method.Info.heartbeat,
				
					Method.Info.getVersion,
				
					Method.Info.getObjectId
				
	};
	
	/**
	 * Built on first getMethodInfo call and guarded by that method's synchronization.
	 */
	private static Map<String, MethodInfo> mapName2MethodInfo;
	
	/**
	 * Synchronized so the map is built once even under concurrent first calls; an unknown name
	 * returns null, and "getObjectId" returns Methods[2].
	 */
	public static final synchronized MethodInfo getMethodInfo(String methodName)
	{
		if (mapName2MethodInfo==null)
		{
			mapName2MethodInfo = new HashMap<String, MethodInfo>();
			for(int i=0; i<Methods.length; i++)
			{
				MethodInfo m=Methods[i];
				// Keys are method names, so a duplicate name would keep only the later entry.
				mapName2MethodInfo.put(m.getName(), m);
			}
			
		}
		return mapName2MethodInfo.get(methodName);
	}
	
}
