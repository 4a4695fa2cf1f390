/*
 * Drives a LifecycleBase subclass through init, start, stop and destroy. Each internal hook logs
 * the state it sees, and a listener logs every event type into the same list, so the full order of
 * events and hooks can be compared as one string. The second test checks that a refused transition
 * leaves the state unchanged and that a failed start leaves FAILED, from which destroy still
 * works.
 */
package cn.talreren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LifecycleException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LifecycleBaseTest {

	/**
	 * Each hook appends "step:state" to log, and failStart makes startInternal throw after
	 * logging.
	 */
	private static class Component extends LifecycleBase {
		private final List<String> log = new ArrayList<String>();

		private boolean failStart;

		@Override
		protected void initInternal() throws LOException {
			log.add("init:" + getState());
		}

		@Override
		protected void startInternal() throws LOException {
			log.add("start:" + getState());
			if (failStart) {
				throw new LOException("start fails");
			}
		}

		@Override
		protected void stopInternal() throws LOException {
			log.add("stop:" + getState());
		}

		@Override
		protected void destroyInternal() throws LOException {
			log.add("destroy:" + getState());
		}
	}

	private static Component component() {
		final Component component = new Component();
		// The listener writes into the component's own log, so event types interleave with the
		// hook entries in the order they occur.
		component.addLifecycleListener(event -> component.log.add(event.getType()));
		return component;
	}

	@Test
	public void statesAndEventsInOrder() throws Exception {
		Component component = component();
		// init() is never called, yet the expected log starts with before_init, so start() must
		// run initialisation first.
		component.start();
		assertTrue(component.getState().isAvailable());
		component.stop();
		assertFalse(component.getState().isAvailable());
		component.destroy();
		assertEquals(LifecycleState.DESTROYED, component.getState());
		// Each hook is expected to run between its before_ and after_ events while the state is
		// the matching -ING value.
		assertEquals(String.join(",", "before_init", "init:INITIALIZING", "after_init", "before_start", "start:STARTING", "after_start",
				"before_stop", "stop:STOPPING", "after_stop", "before_destroy", "destroy:DESTROYING", "after_destroy"), String.join(",", component.log));
	}

	@Test
	public void refusedTransitionAndFailure() throws Exception {
		Component component = component();
		component.start();
		try {
			// Destroying straight from STARTED must be refused, and the catch checks the state did
			// not move, so stop is required first.
			component.destroy();
			fail();
		} catch (LifecycleException expected) {
			assertEquals(LifecycleState.STARTED, component.getState());
		}

		Component failing = component();
		failing.failStart = true;
		try {
			// startInternal throws LOException, and start() is expected to report it as
			// LifecycleException and leave the state FAILED.
			failing.start();
			fail();
		} catch (LifecycleException expected) {
			assertEquals(LifecycleState.FAILED, failing.getState());
		}
		// Destroy is expected to be allowed from FAILED.
		failing.destroy();
		assertEquals(LifecycleState.DESTROYED, failing.getState());
	}
}
