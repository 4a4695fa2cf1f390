package cn.talreren.example.hello;

import cn.talreren.protocol.Protocol;
import cn.talreren.service.LOS;
import cn.talreren.service.validation.Valid;

import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * the example gear: one LOS, example.hello, over HTTP, LOCAL and DUBBO
 */
@Component
public class HelloService {

	@LOS(name = "example.hello", enableProtocols = {Protocol.HTTP, Protocol.LOCAL, Protocol.DUBBO})
	public Map<String, String> hello(@Valid HelloForm form) {
		// e.g. name "gear test" gives {greeting=Hello, gear test}; the map has this one entry
		return Collections.singletonMap("greeting", "Hello, " + form.getName());
	}
}
