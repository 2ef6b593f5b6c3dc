/*
 * Static entry point that builds an Engine core. The shorter createInstance overloads fill in a
 * DefaultResourceResolver, a fresh Config and the process environment, each delegating to the next
 * longer form.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.Config;
import com.ixvovex.armi.core.DefaultResourceResolver;
import com.ixvovex.armi.core.Engine;

import java.util.Map;

public class ARMI {

	public static IConfig createStandardConfig() { return new Config(); }

	public static IResourceResolver createDefaultResourceResolver() {
		return new DefaultResourceResolver();
	}

	public static ICore createInstance() {
		return createInstance(createDefaultResourceResolver());
	}

	public static ICore createInstance(IResourceResolver resourceResolver) {
		return createInstance(resourceResolver, createStandardConfig());
	}

	public static ICore createInstance(IResourceResolver resourceResolver, IConfig config) {
		return new Engine(resourceResolver, config, System.getenv());
	}

	/**
	 * This is the only overload that takes the environment map directly; the others pass
	 * System.getenv().
	 */
	public static ICore createInstance(IResourceResolver resourceResolver, IConfig config, final Map<String, String> env) {
		return new Engine(resourceResolver, config, env);
	}

}
