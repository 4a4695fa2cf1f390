/*
 * Entry point of a Dubbo generic service. It unwraps the single DubboGenericParams argument and
 * restores the caller's NDC on the current thread. It then passes the service name, Locale and
 * parameters to the subclass's doInvoke.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.common.util.NDC;

import com.alibaba.dubbo.rpc.service.GenericException;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.util.Locale;
import java.util.Map;

/**
 * 以 LOS 名为方法名、以一个 DubboGenericParams 为参数的 Dubbo 泛化服务
 */
public abstract class DubboGenericService implements GenericService {

	@Override
	public Object $invoke(String method, String[] parameterTypes, Object[] args) throws GenericException {
		// Only args[0] is read and parameterTypes is ignored; any other argument type fails the
		// cast.
		DubboGenericParams params = (DubboGenericParams) args[0];
		NDC.copy(params.getNdc());
		try {
			return doInvoke(method, params.getLocale(), params.getParams());
		} finally {
			// Clearing in finally keeps this request's NDC out of later work on the same thread,
			// even when doInvoke throws.
			NDC.clear();
		}
	}

	protected abstract DubboGenericResult doInvoke(String serviceName, Locale locale, Map<?, ?> params);
}
