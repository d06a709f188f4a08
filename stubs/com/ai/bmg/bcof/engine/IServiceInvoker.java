// Stand-in for the service engine's invoker interface; the engine is not part of this project.
package com.ai.bmg.bcof.engine;

import java.util.Map;

import unnamed.DomainInterfaceModel;

public interface IServiceInvoker {
	String getKey();

	Object invokeService(String invokeKey, DomainInterfaceModel model, Map params, Map extraParams) throws Exception;
}
