/*
 * Each @LOS method is a service published under its name, limited to the protocols it lists, and
 * each @Bean adds a validator, an HTTP filter or a Recorder to the gear's Spring context. Services
 * report what reached them through the static RECEIVED queue, which tests can poll. With
 * proxyBeanMethods=false the bean methods are plain factories, and none of them calls another.
 */
package cn.talreren.box.testgear.callee;

import cn.talreren.box.testgear.Recorder;
import cn.talreren.common.util.NDC;
import cn.talreren.protocol.LocaleHolder;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.HttpFilters;
import cn.talreren.service.HttpOutboundServiceFilter;
import cn.talreren.service.LOS;
import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;
import cn.talreren.service.validation.VCustom;
import cn.talreren.service.validation.VCustomValidator;
import cn.talreren.service.validation.Valid;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * the test callee gear: its LOS, the "even" custom validator and the recording filters named in gear/callee.properties
 */
@Configuration(proxyBeanMethods = false)
public class CalleeService {

	/** texts that callee.echo received */
	public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

	/**
	 * texts flaky has already seen; a concurrent key set, so deliveries on several threads can add
	 * to it.
	 */
	private static final Set<String> FLAKY_SEEN = ConcurrentHashMap.newKeySet();

	@LOS(name = "callee.echo", enableProtocols = {Protocol.HTTP, Protocol.LOCAL, Protocol.DUBBO, Protocol.MQ}, canBeInvokeByJMX = true)
	public Map<String, Object> echo(Map<String, Object> params) {
		// String.valueOf records a missing text as the string null.
		RECEIVED.add(String.valueOf(params.get("text")));
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("echo", params.get("text"));
		result.put("locale", LocaleHolder.get().toLanguageTag());
		List<String> ndc = NDC.asList();
		// the last NDC entry becomes requestId, or null when NDC is empty; with entries [a, b] it
		// is b.
		result.put("requestId", ndc.isEmpty() ? null : ndc.get(ndc.size() - 1));
		return result;
	}

	@LOS(name = "callee.check", enableProtocols = {Protocol.HTTP, Protocol.LOCAL}, canBeInvokeByJMX = false)
	public String check(@Valid CheckForm form) {
		// the body only answers; the checks are the annotations CheckForm declares, run through
		// @Valid.
		return "checked";
	}

	@LOS(name = "callee.upload", enableProtocols = {Protocol.HTTP})
	public Map<String, Object> upload(Map<String, Object> params) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> file = (Map<String, Object>) params.get("doc");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("note", params.get("note"));
		result.put("filename", file.get("filename"));
		// reads the whole uploaded file as UTF-8 text.
		result.put("content", new String(Files.readAllBytes(((File) file.get("file")).toPath()), "UTF-8"));
		return result;
	}

	/** holds its caller for a second, so that a gear stop finds it in progress */
	@LOS(name = "callee.slow", enableProtocols = {Protocol.LOCAL})
	public void slow(Map<String, Object> params) throws InterruptedException {
		Thread.sleep(1000);
	}

	/** over HTTP: the attachment filter answers with a file of the name that the request gives */
	@LOS(name = "callee.download", enableProtocols = {Protocol.HTTP})
	@HttpFilters(customList = "attachment")
	public Object download(Map<String, Object> params) {
		// the returned name becomes response.getModel(), which the attachment filter puts into
		// Content-Disposition.
		return params.get("name");
	}

	/** over MQ: LOS_mqBatchSize hands the messages on as one list */
	@LOS(name = "callee.batch", enableProtocols = {Protocol.MQ}, properties = "LOS_mqBatchSize=5")
	public void batch(Map<String, Object> params) {
		// records the size of paramsList; five messages handed on together give batch 5.
		RECEIVED.add("batch " + ((List<?>) params.get("paramsList")).size());
	}

	/** over MQ: only the tag red reaches it */
	@LOS(name = "callee.tagged", enableProtocols = {Protocol.MQ}, properties = "LOS_mqTags=red")
	public void tagged(Map<String, Object> params) {
		RECEIVED.add("tagged " + params.get("tag"));
	}

	/** over MQ: fails the first delivery of each message, so that it is delivered again */
	@LOS(name = "callee.flaky", enableProtocols = {Protocol.MQ})
	public void flaky(Map<String, Object> params) {
		// Set.add is true only for a text not yet seen: for text a, the first delivery records
		// flaky fails and throws, and the next records flaky again and returns.
		boolean first = FLAKY_SEEN.add(String.valueOf(params.get("text")));
		RECEIVED.add("flaky " + (first ? "fails" : "again"));
		if (first) {
			throw new IllegalStateException("first delivery fails");
		}
	}

	@Bean
	public VCustomValidator evenValidator() {
		return new VCustomValidator() {
			@Override
			public boolean validate(VCustom vCustom, Object value) {
				// 2 and -4 pass and 3 fails; a value that is not an integer throws
				// NumberFormatException.
				return Integer.parseInt(value.toString()) % 2 == 0;
			}

			@Override
			public String getName() {
				// the name that @VCustom(name = "even") on CheckForm.even refers to.
				return "even";
			}
		};
	}

	@Bean
	public HttpOutboundServiceFilter attachment() {
		return new HttpOutboundServiceFilter() {
			@Override
			public void doFilter(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServiceRequest request, ServiceResponse response, ServiceContext context) {
				// for name a.txt the reply is the 8 bytes of attached, sent as a download named
				// a.txt.
				byte[] content = "attached".getBytes(StandardCharsets.UTF_8);
				httpResponse.setContentType("application/octet-stream");
				httpResponse.setHeader("Content-Disposition", "attachment; filename=\"" + response.getModel() + "\"");
				httpResponse.setContentLength(content.length);
				try {
					httpResponse.getOutputStream().write(content);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public int getOrder() {
				return 1;
			}
		};
	}

	@Bean
	public Recorder calleeHttpIn() {
		return new Recorder("calleeHttpIn", 1);
	}

	@Bean
	public Recorder calleeIn1() {
		// calleeIn1 and calleeIn2 differ only in order, 1 and 2, so a chain that holds both shows
		// in RECORDED how orders are ranked.
		return new Recorder("calleeIn1", 1);
	}

	@Bean
	public Recorder calleeIn2() {
		return new Recorder("calleeIn2", 2);
	}

	@Bean
	public Recorder calleeOut() {
		return new Recorder("calleeOut", 1);
	}
}
