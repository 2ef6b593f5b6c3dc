/*
 * Holds the fixed method table for the HelloClient interface: a MethodInfo for each method, with
 * its numeric id and name, plus per-method argument name lists used to scope packet reads and
 * writes. Each MethodInfo routes an incoming call to the matching HelloClientSkeleton helper.
 * heartbeat and getVersion go only through invoke, and hello only through notify; the other
 * override is left empty. Lookup works by id through the Methods array or by name through a lazily
 * built map.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.HashMap;
import java.util.Map;

public final class HelloClientIds
{
    public static final class Method
    {
        public static final class Info
        {
            /**
             * Id 0; invoke unmarshals through heartbeatInvoke, while a notify for heartbeat is
             * ignored.
             */
            public static final MethodInfo heartbeat = new MethodInfo(0,"heartbeat")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                    ((HelloClientSkeleton)skel).heartbeatInvoke(pe,pi);
                }
            };
            /**
             * Id 1; like heartbeat it is served only through invoke, and a reply carries the
             * version string.
             */
            public static final MethodInfo getVersion = new MethodInfo(1,"getVersion")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                    ((HelloClientSkeleton)skel).getVersionInvoke(pe,pi);
                }
            };
            /**
             * Id 2; hello is one-way: notify delivers it, while invoke does nothing and writes no
             * reply.
             */
            public static final MethodInfo hello = new MethodInfo(2,"hello")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                    ((HelloClientSkeleton)skel).helloNotify(pe);
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                }
            };
        }

        public static final class heartbeat
        {
            public static final class InArg
            {
                /**
                 * The skeleton and stub still enter and leave a scope with these lists when they
                 * are empty.
                 */
                public final static String[] Names = {};

                public static final class ID
                {
                }
            }

            public static final class OutArg
            {
                public final static String[] Names = {};

                public static final class ID
                {
                }
            }
        }

        public static final class getVersion
        {
            public static final class InArg
            {
                public final static String[] Names = {};

                public static final class ID
                {
                }
            }

            public static final class OutArg
            {
                public final static String[] Names = {"returnValue"};

                public static final class ID
                {
                    /**
                     * Each ID constant is the position of its name in the matching Names array,
                     * here index 0 of {"returnValue"}.
                     */
                    public final static int returnValue = 0;
                }
            }
        }

        public static final class hello
        {
            public static final class InArg
            {
                public final static String[] Names = {"name"};

                public static final class ID
                {
                    /**
                     * Slot 0 of hello's input, the position at which the stub inserts the name and
                     * helloNotify extracts it.
                     */
                    public final static int name = 0;
                }
            }

            public static final class OutArg
            {
                public final static String[] Names = {};

                public static final class ID
                {
                }
            }
        }
    }

    /**
     * Array order matches the ids 0, 1 and 2, so Methods[id] gives the MethodInfo for that id.
     */
    public final static MethodInfo[] Methods =
    {
        Method.Info.heartbeat,
        Method.Info.getVersion,
        Method.Info.hello
    };

    private static Map<String,MethodInfo> mapName2MethodInfo = null;
    /**
     * synchronized guards the one-time build of the map, so concurrent first calls build it only
     * once; an unknown name returns null.
     */
    public synchronized static final MethodInfo getMethodInfo( String methodName )
    {
        if (mapName2MethodInfo==null)
        {
            // lazy initialization of methodinfo map
            mapName2MethodInfo = new HashMap<String,MethodInfo>();
            // If two methods shared a name, the later one would win, but the three names here are
            // distinct.
            for (int i=0;i<Methods.length;i++)
            {
                MethodInfo m = Methods[i];
                mapName2MethodInfo.put(m.getName(),m);
            }
        }
        return mapName2MethodInfo.get(methodName);
    }
}
