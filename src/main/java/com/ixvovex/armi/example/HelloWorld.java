/*
 * Runs the HelloWorld demo in one of four roles chosen by main. A server activates a HelloServer
 * and registers it under a fixed name; a client calls it over a URI and receives yell callbacks on
 * its own activated object; a parent launches another JVM running this class and calls the server
 * there; that child serves the same object through core.run. HelloServer answers calls directly or
 * calls back into the client object passed to it.
 */
package com.ixvovex.armi.example;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.DefaultRemoteObjectProvider;
import com.ixvovex.armi.IChildProcess;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IProcessStartInfo;
import com.ixvovex.armi.ISlaveProcess;
import com.ixvovex.armi.core.generated.HelloWorld.HelloClientSkeleton;
import com.ixvovex.armi.core.generated.HelloWorld.HelloServerSingleton;
import com.ixvovex.armi.core.generated.HelloWorld.HelloServerSkeleton;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloClient;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The HelloWorld example:
 * <pre>
 *   server &lt;bindURI&gt;             serves a hello server until standard input closes
 *   client &lt;serverURI&gt; &lt;name&gt;...  calls it, then yells and prints the callbacks
 *   child &lt;name&gt;...               starts this class as a child process and calls it there
 * </pre>
 * Settings come from the com.ixvovex.armi.* system properties.
 */
public class HelloWorld {

	/**
	 * Name under which the server and the child register the HelloServer and under which clients
	 * look it up.
	 */
	static final String ServerName = "HelloServer";

	static class HelloServer extends HelloServerSkeleton {
		@Override
		public String hello(String name) {
			return "Hello, " + name + "!";
		}

		@Override
		public void yell(String name, IHelloClient client) {
			// Calls back into the client object passed in, which runs in the calling process.
			client.hello(name.toUpperCase() + "!");
		}
	}

	static class HelloClient extends HelloClientSkeleton {
		/**
		 * Counts down once per callback; client waits on it.
		 */
		final CountDownLatch m_Latch;

		HelloClient(int nCallbacks) {
			m_Latch = new CountDownLatch(nCallbacks);
		}

		@Override
		public void hello(String name) {
			System.out.println("callback: " + name);
			m_Latch.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		// a child process started by the child command finds its master in these variables
		if (System.getenv("PDT_MASTER_URI") != null) {
			System.exit(runChild());
		}
		String strCommand = args.length > 0 ? args[0] : "";
		int nFirstName = strCommand.equals("child") ? 1 : 2;
		if (args.length < nFirstName || !Arrays.asList("server", "client", "child").contains(strCommand)) {
			System.err.println("usage: HelloWorld server <bindURI> | client <serverURI> <name>... | child <name>...");
			return;
		}
		List<String> names = Arrays.asList(args).subList(nFirstName, args.length);
		switch (strCommand) {
		case "server":
			server(args[1]);
			break;
		case "client":
			client(args[1], names);
			break;
		default:
			child(names);
		}
	}

	static void server(String strBindURI) throws Exception {
		ICore core = ARMI.createInstance();
		try {
			HelloServer server = new HelloServer();
			core.activate(server);
			core.getObjectRegistrar().registerObject(ServerName, server);
			IConnectionService service = core.startListenService(strBindURI);
			System.out.println("serving '" + ServerName + "' at " + service.getLocalURI() + " until standard input closes");
			// Reads and discards standard input until end of stream.
			while (System.in.read() != -1) {
			}
		} finally {
			core.flushAndShutdown();
		}
	}

	static void client(String strServerURI, List<String> names) throws Exception {
		ICore core = ARMI.createInstance();
		try {
			// The proxy reaches the object registered as ServerName at strServerURI.
			IHelloServer server = new HelloServerSingleton(ServerName, new DefaultRemoteObjectProvider(core, strServerURI));
			for (String name : names) {
				System.out.println(server.hello(name));
			}
			HelloClient client = new HelloClient(names.size());
			// Activated before the first yell, because the server calls hello back on it.
			core.activate(client);
			for (String name : names) {
				server.yell(name, client);
			}
			// Waits at most five seconds for one callback per name; the outcome is not checked, so
			// missing callbacks only shorten the output.
			client.m_Latch.await(5, TimeUnit.SECONDS);
		} finally {
			core.shutdown();
		}
	}

	static void child(List<String> names) throws Exception {
		ICore core = ARMI.createInstance();
		try {
			// Command line that starts this same class with the current JVM's java binary and the
			// current class path.
			String[] command = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), HelloWorld.class.getName() };
			IChildProcess child = core.getChildProcessFactory().createProcess(new IProcessStartInfo() {
				public int getNumberOfArguments() { return command.length; }
				public String getArgument(int nIndex) { return command[nIndex]; }
				// Inherits the parent's environment and adds no variables of its own.
				public boolean getMergeEnvironment() { return true; }
				public int getNumberOfEnvVars() { return 0; }
				public String getEnvVarsKey(int nIndex) { return null; }
				public String getEnvVarsVal(int nIndex) { return null; }
				public int getEnvVarsMode(int nIndex) { return 0; }
			});
			if (child == null) {
				System.out.println("the child process did not register in time");
				return;
			}
			System.out.println("child process started");
			// Looked up in the child's registry under the same name that runChild registers.
			IHelloServer server = IHelloServer.Factory.getInstance().create(child.getObjectRegister().lookupRemoteObject(ServerName));
			for (String name : names) {
				System.out.println(server.hello(name));
			}
			child.close();
			System.out.println("child process closed");
		} finally {
			core.shutdown();
		}
	}

	/**
	 * Serves a HelloServer through core.run, whose return value becomes the exit code passed to
	 * System.exit; the object is registered on activation and unregistered on deactivation, and
	 * heartbeat events are ignored.
	 */
	static int runChild() {
		ICore core = ARMI.createInstance();
		int nResult = core.run(new ISlaveProcess() {
			public void onActivateServices(ICore callDispatcher) {
				HelloServer server = new HelloServer();
				callDispatcher.activate(server);
				callDispatcher.getObjectRegistrar().registerObject(ServerName, server);
			}
			public void onDeactivateServices(ICore callDispatcher) {
				callDispatcher.getObjectRegistrar().unregisterObject(ServerName);
			}
			public void onMasterHeartbeat() {
			}
			public void onMasterHeartbeatFail() {
			}
		});
		core.shutdown();
		return nResult;
	}
}
