/*
 * Holds the method table for the HelloServer interface in the same layout as the client table: one
 * MethodInfo per method with id and name, argument name lists for each method, a Methods array
 * indexed by id and a lazily built name map. heartbeat, getVersion and hello are served through
 * invoke and produce a reply, while yell arrives only through notify and has no reply. Each
 * MethodInfo casts the skeleton to HelloServerSkeleton, so it must only be given skeletons of that
 * type.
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

public final class HelloServerIds
{
    public static final class Method
    {
        public static final class Info
        {
            /**
             * Ids 0 to 2 match the client table's heartbeat, getVersion and hello, but the
             * server's hello is an invoke with a reply.
             */
            public static final MethodInfo heartbeat = new MethodInfo(0,"heartbeat")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                    ((HelloServerSkeleton)skel).heartbeatInvoke(pe,pi);
                }
            };
            public static final MethodInfo getVersion = new MethodInfo(1,"getVersion")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                    ((HelloServerSkeleton)skel).getVersionInvoke(pe,pi);
                }
            };
            public static final MethodInfo hello = new MethodInfo(2,"hello")
            {
                // A notify for hello is ignored; only the invoke path reaches helloInvoke.
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                }
                @Override public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
                {
                    ((HelloServerSkeleton)skel).helloInvoke(pe,pi);
                }
            };
            /**
             * Id 3; yell is one-way, so its invoke override does nothing and only notify passes it
             * to yellNotify.
             */
            public static final MethodInfo yell = new MethodInfo(3,"yell")
            {
                @Override public void notify(ISkeletonObject skel, IPacketExtractor pe)
                {
                    ((HelloServerSkeleton)skel).yellNotify(pe);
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
                /**
                 * getVersion's single result sits in slot 0, as on the client side.
                 */
                public final static String[] Names = {"returnValue"};

                public static final class ID
                {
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
                    public final static int name = 0;
                }
            }

            public static final class OutArg
            {
                /**
                 * hello on the server returns a value in slot 0, unlike the client's hello, which
                 * has no out-arguments.
                 */
                public final static String[] Names = {"returnValue"};

                public static final class ID
                {
                    public final static int returnValue = 0;
                }
            }
        }

        public static final class yell
        {
            public static final class InArg
            {
                public final static String[] Names = {"name","client"};

                public static final class ID
                {
                    /**
                     * name and client are addressed by position, name in slot 0 and client in slot
                     * 1, matching their order in Names.
                     */
                    public final static int name = 0;
                    public final static int client = 1;
                }
            }

            public static final class OutArg
            {
                /**
                 * yell sends no reply, so its out-scope lists no names.
                 */
                public final static String[] Names = {};

                public static final class ID
                {
                }
            }
        }
    }

    /**
     * Each entry sits at the index equal to its id (0 to 3), so a lookup by id can index the array
     * directly.
     */
    public final static MethodInfo[] Methods =
    {
        Method.Info.heartbeat,
        Method.Info.getVersion,
        Method.Info.hello,
        Method.Info.yell
    };

    private static Map<String,MethodInfo> mapName2MethodInfo = null;
    /**
     * Builds the name map on the first call under the class lock, so concurrent first calls build
     * it only once; later calls only read it, and an unknown name gives null.
     */
    public synchronized static final MethodInfo getMethodInfo( String methodName )
    {
        if (mapName2MethodInfo==null)
        {
            // lazy initialization of methodinfo map
            mapName2MethodInfo = new HashMap<String,MethodInfo>();
            // All four names are distinct, so each one maps to its own entry.
            for (int i=0;i<Methods.length;i++)
            {
                MethodInfo m = Methods[i];
                mapName2MethodInfo.put(m.getName(),m);
            }
        }
        return mapName2MethodInfo.get(methodName);
    }
}
