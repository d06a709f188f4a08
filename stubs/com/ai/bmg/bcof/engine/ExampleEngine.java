// Example that does the service engine's part: finds the service.restjson invoker by a component
// scan and invokes it once. Arguments: URL METHOD HEADERS_JSON [name=value ...] (the params).
package com.ai.bmg.bcof.engine;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import unnamed.DomainInterfaceModel;

public class ExampleEngine {
	public static void main(String[] args) throws Exception {
		DomainInterfaceModel model = new DomainInterfaceModel();
		model.setIntfUrl(args[0]);
		model.setIntfMethod(args[1]);
		model.setIntfHeader(args[2]);
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 3; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			params.put(pair[0], pair[1]);
		}
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt")) {
			for (IServiceInvoker invoker : ctx.getBeansOfType(IServiceInvoker.class).values()) {
				if ("service.restjson".equals(invoker.getKey())) {
					System.out.println(invoker.invokeService("service.restjson", model, params, null));
				}
			}
		}
	}
}
