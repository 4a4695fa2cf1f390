/*
 * Sets per-name limits of 0 for gear callouts, callees and callers through JSON, records one call
 * of each kind, then asserts that none of the three is throttled.
 */
package cn.talreren.box;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * the thread limits of a JSON configuration
 */
public class BoxRuntimeResourceControllerTest {

	@Test
	public void jsonLimitsApplyToTheirOwnKind() {
		// gearThreadsNum and serviceThreadsNum are present but left empty.
		BoxRuntimeResourceController.configureByJson("{\"gearThreadsNum\":{},\"serviceThreadsNum\":{},"
				+ "\"gearCalloutThreadsNum\":{\"gear\":0},\"calleeThreadsNum\":{\"callee\":0},\"callerThreadsNum\":{\"caller\":0}}");
		BoxRuntimeResourceController.onGearCallout("gear");
		BoxRuntimeResourceController.onCalleeCallin("callee");
		BoxRuntimeResourceController.onCallerCallout("caller");
		assertFalse(BoxRuntimeResourceController.throttlingGearCallout("gear"));
		assertFalse(BoxRuntimeResourceController.throttlingCallee("callee"));
		assertFalse(BoxRuntimeResourceController.throttlingCaller("caller"));
	}
}
