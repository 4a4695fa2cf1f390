/*
 * Wraps an ExecutorService so the box can refuse new work once it or one of its gears becomes
 * unavailable, while passing accepted tasks straight to the wrapped executor. Each execute,
 * submit, invoke and schedule method first calls checkAvailable, which throws
 * BoxRejectedExecutionException when the config enables rejection and either rejectBox has been
 * called or the task's class was loaded by the class loader of a gear in the reject set. shutdown,
 * shutdownNow and awaitTermination throw UnsupportedOperationException, while the status queries
 * forward to the wrapped executor. Scheduling works only when the wrapped executor is a
 * ScheduledExecutorService.
 */
package cn.talreren.box;

import cn.talreren.gear.Gear;
import cn.talreren.gear.GearClassLoader;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BoxExecutorService implements Executor, ExecutorService, ScheduledExecutorService {

	private String name;

	private BoxExecutorServiceConfig executorConfig;

	/**
	 * Volatile so a rejectBox call on one thread is seen by threads submitting tasks; only
	 * rejectBox writes it, and only ever to true.
	 */
	private volatile boolean rejectBox = false;

	/**
	 * A concurrent key set, so gears can be added or removed while submissions iterate it, without
	 * ConcurrentModificationException.
	 */
	private Set<Gear> rejectGearSet = ConcurrentHashMap.newKeySet();

	/**
	 * executorService.
	 */
	private ExecutorService executorService;

	/**
	 * Constructor for BoxExecutorService.
	 * 
	 * @param executorConfig
	 *            ExecutorConfig
	 * @param executorService
	 *            ExecutorService
	 */
	public BoxExecutorService(String name, BoxExecutorServiceConfig executorConfig, ExecutorService executorService) {
		this.name = name;
		this.executorConfig = executorConfig;
		this.executorService = executorService;
	}

	public String getName() {
		return name;
	}

	/**
	 * 获得执行器配置文件。
	 * 
	 * @return
	 */
	public BoxExecutorServiceConfig getExecutorConfig() {
		return executorConfig;
	}

	/**
	 * 获得被包装的执行器。
	 * 
	 * @return ExecutorService
	 */
	ExecutorService getExecutorService() {
		// Package-private, so only code in this package can reach the raw executor and its
		// shutdown methods.
		return executorService;
	}

	/**
	 * 是否支持定时触发功能。
	 * 
	 * @return
	 */
	public boolean scheduledEnable() {
		// Decided by the wrapped executor's runtime type; the config's scheduled flag is not read
		// here.
		if (executorService instanceof ScheduledExecutorService) {
			return true;
		}

		return false;
	}

	private void checkAvailable(Object task) {
		if (shouldReject(task)) {
			throw new BoxRejectedExecutionException(
					"Task " + task.toString() + " rejected from " + toString());
		}
	}

	/**
	 * A null collection fails here with NullPointerException. Every task is checked before the
	 * delegate call, so one rejected task refuses the whole batch and none of it is submitted.
	 */
	private void checkAvailable(Collection<?> tasks) {
		for (Object task : tasks) {
			checkAvailable(task);
		}
	}

	/**
	 * Null tasks are never rejected here and pass on to the wrapped executor, and with
	 * rejectOnNotAvailable off nothing is rejected. Otherwise the box flag decides first; failing
	 * that, a task is refused only when its class's loader equals a rejected gear's
	 * GearClassLoader. A class loaded by any other loader passes, and so does one with a null
	 * (bootstrap) loader.
	 */
	private boolean shouldReject(Object task) {
		boolean reject = false;
		if (task != null && executorConfig.isRejectOnNotAvailable()) {
			if (rejectBox) {
				return true;
			} else {
				if (!rejectGearSet.isEmpty()) {

					final ClassLoader taskClassLoader = task.getClass().getClassLoader();

					for (Gear gear : rejectGearSet) {
						GearClassLoader gearClassLoader = gear.getGearClassLoader();
						if (taskClassLoader != null && taskClassLoader.equals(gearClassLoader)) {
							return true;
						}
					}
				}
			}
		}

		return reject;
	}

	/**
	 * Adding a gear twice has no extra effect, and false for a gear not in the set does nothing;
	 * membership relies on Gear's equals and hashCode.
	 */
	public void rejectGear(Gear gear, boolean reject) {
		if (reject) {
			rejectGearSet.add(gear);
		} else {
			rejectGearSet.remove(gear);
		}
	}

	/**
	 * One-way: no method clears the flag, so while rejectOnNotAvailable is true every later
	 * non-null task is refused.
	 */
	public void rejectBox() {
		rejectBox = true;
	}

	@Override
	public void execute(Runnable command) {
		checkAvailable(command);
		executorService.execute(command);
	}

	@Override
	public void shutdown() {
		// Holders of this wrapper cannot stop the wrapped executor; stopping it needs a direct
		// reference such as the one from getExecutorService.
		throw new UnsupportedOperationException("shutdown() is not supported by BoxExecutorService.");
	}

	@Override
	public List<Runnable> shutdownNow() {
		throw new UnsupportedOperationException("shutdownNow() is not supported by BoxExecutorService.");
	}

	@Override
	public boolean isShutdown() {
		// Status queries still forward, so callers can see when the underlying executor has been
		// stopped elsewhere.
		return executorService.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return executorService.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		throw new UnsupportedOperationException(
				"awaitTermination(long timeout, TimeUnit unit) is not supported by BoxExecutorService.");
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		checkAvailable(task);
		return executorService.submit(task);
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		checkAvailable(task);
		return executorService.submit(task, result);
	}

	@Override
	public Future<?> submit(Runnable task) {
		checkAvailable(task);
		return executorService.submit(task);
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		checkAvailable(tasks);
		return executorService.invokeAll(tasks);
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		checkAvailable(tasks);
		return executorService.invokeAll(tasks, timeout, unit);
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		checkAvailable(tasks);
		return executorService.invokeAny(tasks);
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		checkAvailable(tasks);
		return executorService.invokeAny(tasks, timeout, unit);
	}

	/**
	 * 
	 * @throws UnsupportedOperationException
	 *             如果{@link #executorService}类型不是{@code ScheduledExecutorService}。
	 */
	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		// The availability check runs before the type check, so a rejected task gets
		// BoxRejectedExecutionException even where scheduling is unsupported.
		checkAvailable(command);
		if (executorService instanceof ScheduledExecutorService) {
			return ((ScheduledExecutorService) executorService).schedule(command, delay, unit);
		}
		throw new UnsupportedOperationException("The executorService is not 'scheduled' enable.");
	}

	/**
	 * 
	 * @throws UnsupportedOperationException
	 *             如果{@link #executorService}类型不是{@code ScheduledExecutorService}。
	 */
	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		checkAvailable(callable);
		if (executorService instanceof ScheduledExecutorService) {
			return ((ScheduledExecutorService) executorService).schedule(callable, delay, unit);
		}
		throw new UnsupportedOperationException("The executorService is not 'scheduled' enable.");
	}

	/**
	 * 
	 * @throws UnsupportedOperationException
	 *             如果{@link #executorService}类型不是{@code ScheduledExecutorService}。
	 */
	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		// The check happens only when scheduling; runs of a periodic task already scheduled keep
		// firing after its gear is added to the reject set.
		checkAvailable(command);
		if (executorService instanceof ScheduledExecutorService) {
			return ((ScheduledExecutorService) executorService).scheduleAtFixedRate(command, initialDelay, period, unit);
		}
		throw new UnsupportedOperationException("The executorService is not 'scheduled' enable.");
	}

	/**
	 * 
	 * @throws UnsupportedOperationException
	 *             如果{@link #executorService}类型不是{@code ScheduledExecutorService}。
	 */
	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		checkAvailable(command);
		if (executorService instanceof ScheduledExecutorService) {
			return ((ScheduledExecutorService) executorService).scheduleWithFixedDelay(command, initialDelay, delay, unit);
		}
		throw new UnsupportedOperationException("The executorService is not scheduled enable.");
	}

}
