/*
 * Checks which locale HttpLocaleResolverByAcceptHeader picks from an Accept-Language header, using
 * a dynamic-proxy request that answers only that header.
 */
package cn.talreren.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class HttpLocaleResolverByAcceptHeaderTest {

	private static Locale resolve(final String acceptLanguage) {
		// getHeader("Accept-Language") returns the given value and every other method returns
		// null; a method with a primitive return type would then throw, so the resolver may rely
		// only on this header.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getHeader".equals(method.getName()) && "Accept-Language".equals(args[0]) ? acceptLanguage : null);
		return new HttpLocaleResolverByAcceptHeader().resolveLocale(request);
	}

	private static ClassLoader getClassLoader() {
		return HttpLocaleResolverByAcceptHeaderTest.class.getClassLoader();
	}

	@Test
	public void highestWeightedLanguageWins() {
		// zh-CN has no q and so weighs 1, beating fr at 0.8 and en at 0.5 even though it is listed
		// second.
		assertEquals(Locale.SIMPLIFIED_CHINESE, resolve("en;q=0.5, zh-CN, fr;q=0.8"));
		assertEquals(Locale.ENGLISH, resolve("en"));
		// A missing header, a bare wildcard and an unparseable value are all expected to give
		// null, not a default locale.
		assertNull(resolve(null));
		assertNull(resolve("*"));
		assertNull(resolve("not a ; language"));
	}
}
